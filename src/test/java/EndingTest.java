/*
 * Drives one run to both endings. Finishing scene 17 sets story variable 2 and removes role 8.
 * Scene 21 then leads to the closing scene 22, where the right soft key writes 1 to key 115105 and
 * leaves for state 0. A new game after that starts with heroes 1 to 7 joined, hero j knowing skill
 * j + 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest extends Drive {

    /**
     * Presses fire, one frame per press, until the scene moves on, up to 300 times, so a stuck
     * script fails the next assertion instead of looping forever.
     */
    static void play(GameView w, int scene) {
        for (int i = 0; i < 300 && w.sceneState == scene; i++)
            key(-5, 1);
    }

    @Test
    public void bothEndingsCloseTheStoryAndTheNextGameHasEveryHero() throws Exception {
        GameView w = newGame();
        go(-4, 4);
        hold(-1, 1);
        key(-5, 2);
        settle();
        go(-4, 4);
        hold(-1, 1);
        speak();
        assertEquals(17, w.sceneState);
        play(w, 17);
        settle();
        assertEquals(1, w.sequencer.vars[2]);
        assertFalse(w.heroes[8].active);
        go(-4, 3);
        hold(-4, 1);
        key(-5, 2);
        assertEquals(21, w.sceneState);
        play(w, 21);
        assertEquals(22, w.sceneState);
        assertEquals(0, DataTable.readValue(115105, 0));
        key(-7, 2);
        assertEquals(1, DataTable.readValue(115105, 0));
        assertEquals(0, state());
        w = newGame();
        for (int j = 1; j < 8; j++) {
            assertEquals(1, w.party.joinedHeroes[j]);
            assertEquals(j + 1, w.heroes[j].knownSkills[0]);
        }
    }
}
