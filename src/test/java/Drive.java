import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;

/** Helpers for the rule tests: walking, talking, fighting, the store and the dice. */
public abstract class Drive extends WorldPlay {

    static byte[] kept;
    static Random dice0;

    @Before
    public void keepStore() throws Exception {
        // The store is restored after each test, so play leaves no saves. The zeroed range covers
        // the purchase counts from 7203 up.
        kept = DataTable.store.clone();
        Arrays.fill(DataTable.store, 7194, 7263, (byte) 0);
        Billing.setPaid(false);
        dice0 = (Random) get(DataTable.class, null, "random");
    }

    @After
    public void putStoreBack() throws Exception {
        Billing.setPaid(false);
        world().mounted = false;
        set(DataTable.class, null, "random", dice0);
        DataTable.store = kept;
        // Writes the restored store back to the record.
        DataTable.commit();
        Camera.setMode(0);
    }

    static void set(Class c, Object o, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /** Every random number the game draws becomes v, or the top of its range when smaller. */
    static void dice(final int v) throws Exception {
        set(DataTable.class, null, "random", new Random() {
            public int nextInt(int n) {
                // Clamped into nextInt's 0..n-1, so randomInt(lo, hi) returns lo + min(v, hi -
                // lo). dice(99) on 1..100 gives 100.
                return Math.min(v, n - 1);
            }
        });
    }

    static int bought(int item) {
        // Key 115252 is offset 7203 with width 4: purchase item is at 7203 + 4 * item.
        return DataTable.readValue(115252, item);
    }

    static void buy(int item, int n) {
        DataTable.writeValue(n, 115252, item);
    }

    /** Fire facing or on an event, then every page of the dialogue, stopping at an offer. */
    static GameView speak() throws Exception {
        GameView w = world();
        key(-5, 2);
        // The loop limit stops a dialogue that never ends from hanging the test.
        for (int i = 0; i < 40 && w.sceneState == 1 && Camera.overlayFrames == 0; i++)
            key(-5, 3);
        return w;
    }

    /** Frames until the world is back to walking (messages and fades run out). */
    static void settle() throws Exception {
        for (int i = 0; i < 80 && world().sceneState != 0 && Camera.overlayFrames == 0; i++)
            frame();
    }

    /** Frames until the world shows scene again and takes keys. */
    static void back(int scene) throws Exception {
        for (int i = 0; i < 40 && world().sceneState != scene; i++)
            frame();
        frames(3);
    }

    static int mode() throws Exception {
        return field(BattleScene.class, world().party, "mode");
    }

    static int[] enemyHp() throws Exception {
        return (int[]) get(BattleScene.class, world().party, "enemyHp");
    }

    /** Attacks until the battle has a result screen or an offer is shown. */
    static void fight() throws Exception {
        // The 600-frame limit ends a fight that never reaches a result.
        for (int i = 0; i < 600 && world().sceneState == 3 && mode() != 8 && Camera.overlayFrames == 0; i++)
            if (mode() == 0 || mode() == 1)
                key(-5, 1);
            else
                frame();
    }

    /** Pages through the result screen until the script goes on or an offer is shown. */
    static void results() throws Exception {
        for (int i = 0; i < 30 && world().sceneState == 3 && Camera.overlayFrames == 0; i++)
            key(-5, 2);
    }

    /** A new game and a fight with the two wild dogs of the tall grass (14,18). */
    static GameView dogs() throws Exception {
        GameView w = newGame();
        go(-2, 3);
        speak();
        return w;
    }

    /** Main menu, entry 3: the system menu. */
    static void systemMenu() {
        key(-7, 3);
        for (int i = 0; i < 3; i++)
            key(-4, 1);
        key(-5, 3);
    }
}
