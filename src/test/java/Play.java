import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once in MicroEmulator, in this JVM and class loader, stops its frame
 * thread, and lets a test play frames and keys itself.
 */
public abstract class Play {

    /**
     * Written to `keyState` after every paint, as the frame loop does.
     */
    static final int NONE = 268435455;
    static DataTable display;
    static GameScreen screen;
    static Image shot;
    static int firstState;     // The state the start reached after its first frames

    @BeforeClass
    public static void startMidlet() throws Exception {
        // `@BeforeClass` runs for every test class, but the MIDlet is started only once per JVM
        // and shared by all of them.
        if (display != null)
            return;
        // The system class loader lets the tests read the same static fields the MIDlet uses.
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--device", "device/240x320.xml", "GameMIDlet"});
        // Waits at most 200 × 20 ms = 4 s for the MIDlet to publish its display.
        for (int i = 0; i < 200 && GameMIDlet.display == null; i++)
            Thread.sleep(20);
        display = GameMIDlet.display;
        // Frames come only from `frame()` from here on. The sleep gives the stopped thread time to
        // end.
        display.stop();
        Thread.sleep(200);
        java.lang.reflect.Field f = DataTable.class.getDeclaredField("screen");
        f.setAccessible(true);
        screen = (GameScreen) f.get(display);
        // Same size as the 240x320 device, so `pixel()` coordinates match the screen.
        shot = Image.createImage(240, 320);
        frames(12);        // loading, then the sound prompt
        firstState = state();
    }

    /** One frame, as the frame loop plays it, drawn into shot. */
    static void frame() {
        screen.applyPendingState();
        display.paint(shot.getGraphics());
        DataTable.keyState = NONE;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++)
            frame();
    }

    /** Presses and releases a key, then plays frames. */
    static void key(int code, int n) {
        display.keyPressed(code);
        display.keyReleased(code);
        frames(n);
    }

    /** Holds a key down for n frames. */
    static void hold(int code, int n) {
        display.keyPressed(code);
        frames(n);
        display.keyReleased(code);
    }

    static int state() throws Exception {
        return field(GameScreen.class, null, "currentState");
    }

    static GameView world() throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("world");
        f.setAccessible(true);
        return (GameView) f.get(screen);
    }

    static int field(Class c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** From wherever the game is: the title menu, entry 0, and on through the opening scene. */
    static GameView newGame() throws Exception {
        Camera.setMode(0);
        // Title state 2. Fire picks entry 0, then fire is pressed through the opening until scene
        // 0, at most 400 presses.
        GameScreen.requestState(2);
        frames(2);
        key(-5, 2);
        for (int i = 0; i < 400 && world().sceneState != 0; i++)
            key(-5, 3);
        return world();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so results compare with plain 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }
}
