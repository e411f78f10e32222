/*
 * Hiding the display and playing one frame moves the screen to state 6. From there fire returns to
 * the world, state 16, with scene 0 kept, and the right soft key goes to the title, state 2
 * instead. A second hide before any key still resumes on fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest extends Drive {

    @Test
    public void hidingPausesThenFireContinuesAndRightSoftKeyQuits() throws Exception {
        GameView w = newGame();
        display.hideNotify();
        frame();
        assertEquals(6, state());
        key(-5, 2);
        assertEquals(16, state());
        assertEquals(0, w.sceneState);
        display.hideNotify();
        frame();
        key(-7, 2);
        assertEquals(2, state());
    }

    @Test
    public void hiddenTwiceStillContinuesTheGame() throws Exception {
        newGame();
        display.hideNotify();
        frame();
        display.hideNotify();
        frame();
        key(-5, 2);
        assertEquals(16, state());
    }
}
