import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: runs the frame loop, holds the keys of the frame, the drawing helpers, the
 * saved store and the music that plays.
 */
public final class DataTable extends Canvas implements Runnable {

    public static int keyState = 268435455;   // Key pressed this frame, 268435455 = none
    public static int keyHeld = 268435455;    // Key held down
    public static Graphics canvas;            // Graphics of the frame being painted
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int volume = 0;             // Music volume, 0..80

    // A key packs the offset (key >> 4) and the width (key & 15) of its entries; the highest key,
    // 115252, ends the store at 7203 + 15 * 4 = 7263 bytes.
    static byte[] store = new byte[7263];
    private static Random random = new Random();
    private static Level playing;

    private GameScreen screen;
    private Thread loop;

    public DataTable() {
        setFullScreenMode(true);
        screen = new GameScreen(this);
        GameScreen.requestState(9);
        loop = new Thread(this);
        loop.start();
    }

    /**
     * Every 80 ms: applies the pending state, paints the frame and clears the key of the frame.
     */
    public void run() {
        // stop, or a new loop thread, ends this one.
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            frame();
            // Frames aim at 80 ms. A slow frame still sleeps 10 ms.
            long wait = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    final void frame() {
        screen.applyPendingState();
        repaint();
        serviceRepaints();
        // Cleared after painting, so a press counts for one frame only. keyHeld stays set until
        // release.
        keyState = 268435455;
    }

    final void stop() {
        loop = null;
    }

    protected void paint(Graphics g) {
        canvas = g;
        g.setFont(font);
        screen.paint(g);
    }

    protected void keyPressed(int key) {
        keyState = key;
        keyHeld = key;
    }

    protected void keyReleased(int key) {
        keyHeld = 268435455;
    }

    protected void hideNotify() {
        GameScreen.requestState(6);
    }

    public static void resetInput() {
        keyState = 268435455;
        keyHeld = 268435455;
    }

    public static void fillScreen(int color) {
        canvas.setColor(color);
        canvas.fillRect(0, 0, 240, 320);
    }

    /** Index after i among n entries; past the end it wraps to 0 or stays on the last. */
    public static int next(int i, int n, boolean wrap) {
        if (++i >= n)
            i = wrap ? 0 : n - 1;
        return i;
    }

    /** Index before i among n entries; before the start it wraps to the last or stays on 0. */
    public static int previous(int i, int n, boolean wrap) {
        if (--i < 0)
            i = wrap ? n - 1 : 0;
        return i;
    }

    /** A random number from lo to hi, both included. */
    public static int randomInt(int lo, int hi) {
        // hi must not be below lo. Equal bounds return lo.
        return lo + random.nextInt(hi - lo + 1);
    }

    public static void drawSprite(Image img, int x, int y, int anchor, int transform) {
        canvas.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static void drawTransformed(Image img, int x, int y, int transform) {
        drawSprite(img, x, y, 20, transform);
    }

    public static void drawImageRegion(Image img, int x, int y, int sx, int sy, int w, int h) {
        canvas.drawRegion(img, sx, sy, w, h, 0, x, y, 20);
    }

    /** Entry index of the values under key, big-endian; widths 1 and 2 read unsigned. */
    public static int readValue(int key, int index) {
        int width = key & 15;
        // Example: key 115252, index 12 reads the four bytes at 7203 + 48 = 7251.
        int offset = (key >> 4) + index * width;
        int value = 0;
        for (int i = 0; i < width; i++)
            value = (value << 8) | (store[offset + i] & 0xff);
        return value;
    }

    public static void writeValue(int value, int key, int index) {
        int width = key & 15;
        int offset = (key >> 4) + index * width;
        for (int i = width - 1; i >= 0; i--) {
            // Only width bytes are kept: 300 written at width 1 stores 44.
            store[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    /** Loads the store from its record, or starts it at zero. */
    public static void prepare() {
        // A fresh zeroed array: a short or missing record leaves zeros past its end, and a longer
        // record is cut off.
        store = new byte[store.length];
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                System.arraycopy(data, 0, store, 0, Math.min(data.length, store.length));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void commit() {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // The whole store lives in record 1.
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, store, 0, store.length);
            else
                rs.addRecord(store, 0, store.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Stops the music that plays and plays level at the current volume. */
    public static void useLevel(Level level) {
        // The old player stops first, so only one piece plays at a time.
        if (playing != null)
            playing.stop();
        playing = level;
        if (level != null)
            level.play(volume);
    }
}
