/*
 * Helpers for the world tests, built on Play's input and frame calls. They read private fields by
 * reflection, walk a number of cells, step scripted scenes until play resumes, enter the house
 * from a new game, and scan screen pixels or battle list entries.
 */
import java.lang.reflect.Field;

abstract class WorldPlay extends Play {

    /**
     * Only finds fields declared on c itself, not inherited ones, so c must be the declaring
     * class; o is null for a static field.
     */
    static Object get(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String text(GameView w) throws Exception {
        return (String) get(GameView.class, w, "text");
    }

    /**
     * Holds the key four ticks per cell, so go(k, 3) holds it for 12.
     */
    static void go(int key, int cells) {
        hold(key, cells * 4);
    }

    /** Plays dialogues, messages, fades, waits and glides until the game asks for something else. */
    static GameView talk() throws Exception {
        GameView w = world();
        // The 600-step cap ends the loop even if a scene never settles; state 1 is answered with a
        // key press, and the other busy states only advance a frame.
        for (int i = 0; i < 600 && busy(w.sceneState); i++)
            if (w.sceneState == 1)
                key(-5, 2);
            else
                frame();
        return w;
    }

    static boolean busy(int s) {
        return s == 1 || s == 2 || s == 5 || s == 6 || s == 7 || s == 19;
    }

    static GameView enterHouse() throws Exception {
        newGame();
        go(-1, 1);
        go(-3, 4);
        go(-1, 2);
        key(-5, 2);
        return talk();
    }

    /**
     * Scans the half-open box [x0, x1) by [y0, y1) and returns at the first match; an empty box
     * gives false.
     */
    static boolean shows(int color, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (pixel(x, y) == color)
                    return true;
        return false;
    }

    /**
     * Joins entryField(c, 0) for each char of listText; trim drops the trailing space, and an
     * empty listText yields "".
     */
    static String ids(BattleScene p) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < p.listText.length(); i++)
            b.append(p.entryField(p.listText.charAt(i), 0)).append(' ');
        return b.toString().trim();
    }
}
