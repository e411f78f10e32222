import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest extends Play {

    @Test
    public void newGameShowsTheWorldAndTheHeroWalks() throws Exception {
        GameView w = newGame();
        assertEquals(16, state());
        assertEquals(1, Audio.mode);
        int x = w.heroes[0].getHeroX();
        hold(-3, 4);
        assertEquals(x - 16, w.heroes[0].getHeroX());
    }
}
