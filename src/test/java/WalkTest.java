/*
 * Starts a new game and moves the hero with held keys. Four frames of left move one 16-pixel tile,
 * and a standing role and then a wall stop the hero.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest extends Play {

    @Test
    public void newGameShowsTheWorldAndTheHeroWalks() throws Exception {
        GameView w = newGame();
        assertEquals(16, state());
        assertEquals(1, Audio.currentMap);
        int x = w.heroes[0].getHeroX();
        hold(-3, 4);
        assertEquals(x - 16, w.heroes[0].getHeroX());
    }

    @Test
    public void aStandingRoleAndAWallStopTheHero() throws Exception {
        GameView w = newGame();
        hold(-3, 10);
        assertEquals(12 * 16, w.heroes[0].getHeroX());
        key(-5, 2);
        for (int i = 0; i < 100 && w.sceneState != 0; i++)
            key(-5, 3);
        // Once the fire presses have played the role's scene, role 13 is gone and partner slot 0
        // holds 12. Held left then runs to x 16.
        assertFalse(w.heroes[13].active);
        assertEquals(12, w.party.partnerSlots[0]);
        hold(-3, 60);
        assertEquals(16, w.heroes[0].getHeroX());
        assertEquals(15 * 16, w.heroes[0].getHeroY());
    }
}
