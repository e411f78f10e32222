/*
 * The start ends on the sound prompt, state 7. The left soft key turns sound on at volume 80 and
 * goes to state 0, and forty frames later fire reaches the title, state 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Play {

    @Test
    public void loadsAsksForSoundAndShowsTheTitleMenu() throws Exception {
        assertEquals(7, firstState);
        GameScreen.requestState(7);
        frame();
        key(-6, 2);
        assertEquals(80, DataTable.volume);
        assertEquals(0, state());
        frames(40);
        key(-5, 2);
        assertEquals(2, state());
    }
}
