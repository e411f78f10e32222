/*
 * Checks how DataTable packs values into its byte store and that commit and prepare keep them. It
 * then checks how StringTable wraps text whose colour letters take no width, and that red shows in
 * the opening's text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoreTest extends WorldPlay {

    @Test
    public void keysPackOffsetAndWidthBigEndianAndSurviveCommitAndPrepare() throws Exception {
        // store is static and shared, so the original bytes are restored and committed in finally.
        byte[] saved = DataTable.store.clone();
        try {
            // Key 115252 reads as offset 7203 and width 4 (7203 * 16 + 4). Index 14 lands at 7203
            // + 14 * 4 = 7259, the store grows to 7263 bytes, and -2 is written big-endian as ff
            // ff ff fe.
            DataTable.writeValue(-2, 115252, 14);
            assertEquals(-2, DataTable.readValue(115252, 14));
            assertEquals(7263, DataTable.store.length);
            assertEquals((byte) 0xfe, DataTable.store[7262]);
            assertEquals((byte) 0xff, DataTable.store[7259]);
            // Key 1 is offset 0 and width 1, so index 2 changes only byte 2.
            DataTable.writeValue(255, 1, 2);
            assertEquals(255, DataTable.readValue(1, 2));
            assertEquals(saved[1], DataTable.store[1]);
            assertEquals(saved[3], DataTable.store[3]);
            // Key 50 is offset 3 and width 2. Reads are unsigned, so -1 comes back as 65535.
            DataTable.writeValue(-1, 50, 1);
            assertEquals(65535, DataTable.readValue(50, 1));
            // 0x1234 at index 0 fills bytes 3 and 4, while byte 5 keeps the earlier -1.
            DataTable.writeValue(0x1234, 50, 0);
            assertEquals(0x12, DataTable.store[3]);
            assertEquals(0x34, DataTable.store[4]);
            assertEquals(-1, DataTable.store[5]);
            DataTable.commit();
            byte[] written = DataTable.store.clone();
            DataTable.writeValue(0, 50, 0);
            DataTable.prepare();
            assertArrayEquals(written, DataTable.store);
        } finally {
            DataTable.store = saved;
            DataTable.commit();
        }
    }

    @Test
    public void colourLettersTakeNoRoomWhenLinesWrap() throws Exception {
        int w = DataTable.font.charWidth('菜');
        // Lines are two '菜' wide. The expected arrays let A and B take no width, while E takes its
        // own.
        assertArrayEquals(new byte[]{2, 4, 1, 0}, StringTable.wrapLines("A菜菜B菜", 2 * w, 3));
        assertArrayEquals(new byte[]{2, 2, 2}, StringTable.wrapLines("菜菜菜菜菜", 2 * w, 2));
        int e = DataTable.font.charWidth('E');
        assertArrayEquals(new byte[]{2, 2, 1}, StringTable.wrapLines("EEE", 2 * e, 2));

        Camera.setMode(0);
        GameScreen.requestState(2);
        frames(2);
        key(-5, 2);
        GameView g = world();
        // Plays the opening only up to scene 1, where fire brings up text expected to show red.
        for (int i = 0; i < 40 && g.sceneState != 1; i++)
            frame();
        key(-5, 2);
        assertTrue(shows(0xff0000, 10, 256, 230, 274));
        talk();
    }
}
