/*
 * Checks the sound prompt and the title's entries: the help pages (state 4), the volume page
 * (state 8) and two scrolling text overlays, plus the in-game volume page. Some checks read pixels
 * of the drawn frame, such as the page-turn colour and the volume bar.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest extends WorldPlay {

    /**
     * Reads the private player field of the Level held in DataTable's private playing field.
     */
    static Object player() throws Exception {
        return get(Level.class, get(DataTable.class, null, "playing"), "player");
    }

    /**
     * Forces the title, state 2, then moves down n entries and confirms.
     */
    static void titleEntry(int n) {
        Camera.setMode(0);
        GameScreen.requestState(2);
        frames(2);
        for (int i = 0; i < n; i++)
            key(-2, 1);
        key(-5, 2);
    }

    @Test
    public void soundPromptTurnsTheMusicOffOrOn() throws Exception {
        GameScreen.requestState(7);
        frame();
        key(-7, 2);
        assertEquals(0, state());
        assertEquals(0, DataTable.volume);
        // Declining sound sets volume 0 and leaves the title music as the playing track, with no
        // player made for it.
        assertSame(get(GameScreen.class, null, "music"), get(DataTable.class, null, "playing"));
        assertNull(player());
        GameScreen.requestState(7);
        frame();
        key(-6, 2);
        assertEquals(0, state());
        assertEquals(80, DataTable.volume);
        assertNotNull(player());
    }

    @Test
    public void helpPagesTurnWithoutWrappingAndGoBack() throws Exception {
        titleEntry(2);
        assertEquals(4, state());
        frame();
        // On page 0 this colour shows at the right edge and not the left, and on page 1 it is the
        // other way round.
        assertEquals(0x4e0606, pixel(233, 157));
        assertFalse(pixel(6, 157) == 0x4e0606);
        // Two rights stop at page 1 and two lefts stop at page 0, so the pages do not wrap.
        key(-4, 1);
        key(-4, 1);
        assertEquals(1, field(GameScreen.class, screen, "pageIndex"));
        assertEquals(0x4e0606, pixel(6, 157));
        assertFalse(pixel(233, 157) == 0x4e0606);
        key(-3, 1);
        key(-3, 1);
        assertEquals(0, field(GameScreen.class, screen, "pageIndex"));
        key(-7, 2);
        assertEquals(2, state());
    }

    @Test
    public void volumeStepsBy16Within0To80() throws Exception {
        titleEntry(3);
        assertEquals(8, state());
        // Six lefts hold the volume at 0. Each right adds 16, and five more reach the top value of
        // 80.
        for (int i = 0; i < 6; i++)
            key(-3, 1);
        assertEquals(0, DataTable.volume);
        key(-4, 2);
        assertEquals(16, DataTable.volume);
        assertEquals(0x305030, pixel(110, 150));
        for (int i = 0; i < 5; i++)
            key(-4, 2);
        assertEquals(80, DataTable.volume);
        assertEquals(0x30e030, pixel(110, 150));
        key(-5, 2);
        assertEquals(2, state());

        GameView w = newGame();
        key(-7, 4);
        key(-3, 1);
        key(-5, 4);
        key(-2, 1);
        key(-5, 4);
        assertEquals(14, w.sceneState);
        // Left on the in-game volume page takes 16 off, from 80 to 64.
        key(-3, 2);
        assertEquals(64, DataTable.volume);
        key(-5, 2);
        assertEquals(12, w.sceneState);
    }

    @Test
    public void aboutAndStoryPagesScrollAndCloseOnAKey() throws Exception {
        titleEntry(4);
        assertTrue(Camera.overlayFrames > 0);
        frames(10);
        assertEquals(6, Camera.scroll);
        assertTrue(shows(0xffffff, 10, 14, 230, 30));
        // Any key closes the overlay, and the title keeps entry 4 selected, so one more down opens
        // entry 5.
        key(-2, 1);
        assertEquals(0, Camera.overlayFrames);
        assertEquals(2, state());
        assertEquals(4, field(GameScreen.class, screen, "menuIndex"));
        key(-2, 1);
        key(-5, 1);
        frames(20);
        assertEquals(20, Camera.scroll);
        assertEquals(262, Camera.scrollEnd);
        assertTrue(shows(0xffffff, 10, 0, 230, 14));
        key(-5, 1);
        assertEquals(0, Camera.overlayFrames);
    }
}
