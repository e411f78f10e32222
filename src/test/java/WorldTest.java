/*
 * JUnit tests drive the game with key presses and frames and check world state, shown text and
 * screen pixels. They cover the opening scene, a cutscene event, the house door, riding and its
 * purchase, the elder's branching script, a script runner fed in small reads, role switching, and
 * a world flag not carrying into the next new game. Tests that change shared data restore it in
 * finally blocks.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class WorldTest extends WorldPlay {

    @Test
    public void newGameSetsUpHeroesRunsTheOpeningAndShowsTheVillage() throws Exception {
        Camera.setMode(0);
        GameScreen.requestState(2);
        frames(2);
        key(-5, 2);
        assertEquals(16, state());
        GameView w = world();
        // Waits up to 40 frames for the dialogue state so the opening text is set before it is
        // read.
        for (int i = 0; i < 40 && w.sceneState != 1; i++)
            frame();
        assertTrue(text(w).startsWith("林风：A青石村A"));
        talk();
        assertEquals(0, w.sceneState);
        assertEquals(1, Audio.currentMap);
        assertEquals(14 * 16, w.heroes[0].getHeroX());
        assertEquals(15 * 16, w.heroes[0].getHeroY());
        assertEquals(1, w.heroes[0].equipIds[0]);
        assertEquals(10, w.party.money);
        assertEquals(2, w.party.itemCounts[0]);
        assertEquals(2, w.party.itemCounts[2]);
        assertEquals(1, w.party.joinedHeroes[0]);
        assertEquals(0, w.party.joinedHeroes[1]);
        assertTrue(w.heroes[9].active);
        assertEquals(14 * 16, w.heroes[9].getHeroX());
        // 0x2060e0 is hero 0's body colour and 0x5daa45 the grass tile colour in the generated
        // image banks.
        assertEquals(0x2060e0, pixel(112 + 8, 160));
        assertEquals(0x5daa45, pixel(2, 2));
    }

    @Test
    public void tabletEventFadesGlidesWaitsWalksAndTalks() throws Exception {
        GameView w = newGame();
        go(-2, 3);
        go(-4, 2);
        key(-1, 1);
        key(-5, 1);
        Set<Integer> seen = new HashSet<Integer>();
        int portrait = -1;
        String speaker = null;
        // Records every state seen; at the first dialogue it draws one frame before sampling the
        // text and the portrait pixel.
        for (int i = 0; i < 400 && w.sceneState != 0; i++) {
            seen.add(w.sceneState);
            if (w.sceneState == 1) {
                if (speaker == null) {
                    frame();
                    speaker = text(w);
                    portrait = pixel(5, 240);
                }
                key(-5, 1);
            } else {
                frame();
            }
        }
        assertTrue(seen.toString(), seen.contains(6) && seen.contains(19) && seen.contains(5) && seen.contains(7));
        assertTrue(speaker.startsWith("林风：石碑上写着"));
        assertEquals(0x2060e0, portrait);
        // The tablet script walks the hero two cells right from cell 16, so x = 18 * 16 = 288.
        assertEquals(18 * 16, w.heroes[0].getHeroX());
        assertFalse(w.sequencer.running);
    }

    @Test
    public void houseDoorLoadsTheIndoorMap() throws Exception {
        GameView w = enterHouse();
        assertEquals(0, w.sceneState);
        assertEquals(2, Audio.currentMap);
        assertEquals(7 * 16, w.heroes[0].getHeroX());
        assertEquals(18 * 16, w.heroes[0].getHeroY());
        assertTrue(w.heroes[11].active);
        assertFalse(w.heroes[9].active);
        frame();
        // 0xb07840 is the wooden floor tile colour, so after one frame the indoor map is on
        // screen.
        assertEquals(0xb07840, pixel(20, 20));
        go(-2, 1);
        key(-5, 2);
        talk();
        assertEquals(1, Audio.currentMap);
        assertFalse(w.heroes[11].active);
        assertTrue(w.heroes[9].active && w.heroes[12].active && w.heroes[13].active);
    }

    @Test
    public void ridingAsksForItsPurchaseAndIsRefusedIndoors() throws Exception {
        // The store is restored and committed in finally, so the writeValue below does not carry
        // into other tests.
        byte[] saved = DataTable.store.clone();
        try {
            GameView w = newGame();
            key(57, 2);
            // Without the purchase, the riding key opens the offer overlay for item 8 instead of
            // mounting.
            assertTrue(Camera.overlayFrames > 0);
            assertEquals(8, field(Camera.class, null, "item"));
            key(-7, 2);
            assertEquals(0, Camera.overlayFrames);
            assertFalse(w.mounted);
            // After this write the same key mounts instead of showing the offer.
            DataTable.writeValue(1, 115252, 8);
            key(57, 1);
            assertTrue(w.mounted);
            assertEquals(6, w.heroes[0].body.action);
            int x = w.heroes[0].getHeroX();
            hold(-4, 2);
            // While mounted, two held ticks move a full cell, 16 pixels.
            assertEquals(x + 16, w.heroes[0].getHeroX());
            key(57, 1);
            assertFalse(w.mounted);
            enterHouse();
            key(57, 1);
            assertFalse(w.mounted);
            // Indoors the key leaves the hero unmounted and raises the refusal as a message.
            assertEquals(2, w.sceneState);
            assertEquals("这里不能骑马", text(w));
        } finally {
            DataTable.store = saved;
            DataTable.commit();
        }
    }

    @Test
    public void elderBranchesOnHisCounterAndCallsTheJoiningSegment() throws Exception {
        GameView w = newGame();
        go(-1, 3);
        key(-5, 2);
        assertEquals(1, w.sceneState);
        assertTrue(text(w).startsWith("村长：林风"));
        key(-5, 1);
        key(-5, 1);
        // Two presses into the four-entry first-talk dialogue leave it on its second page.
        assertEquals(3, field(GameView.class, w, "firstLine"));
        assertEquals(0, field(GameView.class, w, "entryIndex"));
        talk();
        assertEquals(1, w.party.joinedHeroes[1]);
        assertEquals(1, w.party.heroSlots[1]);
        assertEquals(2, w.heroes[1].knownSkills[0]);
        // Each talk adds 1 to vars[0], so the talks give 1, 2, 3: the first brings the joining,
        // the second the grass hint, the third only the message.
        assertEquals(1, w.sequencer.vars[0]);
        key(-5, 2);
        assertTrue(text(w).startsWith("村长：南边草丛"));
        talk();
        assertEquals(2, w.sequencer.vars[0]);
        key(-5, 2);
        assertEquals(2, w.sceneState);
        assertEquals("村长：路上小心，早去早回。", text(w));
        talk();
        assertEquals(3, w.sequencer.vars[0]);

        go(-3, 1);
        key(-5, 2);
        talk();
        // The rain stone sets weatherKind 3 and vars[1] 1; the second use adds 255 to the byte
        // vars[1], which wraps 1 to 0.
        assertEquals(3, w.party.weatherKind);
        assertEquals(1, w.sequencer.vars[1]);
        key(-5, 2);
        assertEquals("雨停了。", text(w));
        talk();
        assertEquals(0, w.party.weatherKind);
        assertEquals(0, w.sequencer.vars[1]);
        assertFalse(w.sequencer.running);
    }

    @Test
    public void aCalledSegmentEndingItsCallerStopsAndATrickledScriptLoadsWhole() throws Exception {
        newGame();
        // Layout: 4 commands, 3 segments starting at commands 0, 2 and 3, arg counts 2 1 2 2, then
        // {24 1 9}, {12 2}, {24 0 7}, {24 2 5}. Segment 0 sets vars[1] to 9 and calls segment 2,
        // which sets vars[2] to 5; command 2, the only one in segment 1, never runs, so vars[0]
        // stays 0.
        byte[] script = {0, 4, 0, 3, 0, 0, 0, 2, 0, 3, 2, 1, 2, 2,
                24, 1, 9, 12, 2, 24, 0, 7, 24, 2, 5};
        ScriptRunner r = new ScriptRunner(world());
        r.loadScript(new DataInputStream(new ByteArrayInputStream(script) {
            public int read(byte[] b, int off, int len) {
                // Each read returns at most 3 bytes, so loading works only if the reader keeps
                // reading until each part is filled.
                return super.read(b, off, Math.min(len, 3));
            }
        }));
        r.startSegment(0);
        assertArrayEquals(new byte[] {0, 9, 5}, Arrays.copyOf(r.vars, 3));
        assertFalse(r.running);
    }

    @Test
    public void aShownRoleSwitchedToOneWithoutABodyIsNoLongerDrawn() throws Exception {
        GameView w = newGame();
        // Role row 14 has body -1, so after a frame heroes[9] holds no body.
        w.heroes[9].selectRole(14);
        frame();
        assertNull(w.heroes[9].body);
    }

    @Test
    public void aNewGameStartsWithoutTheLastGamesBridge() throws Exception {
        try {
            GameView w = newGame();
            go(-4, 3);
            go(-1, 1);
            key(-4, 1);
            key(-5, 2);
            assertEquals("咔嚓一声，河上出现了一座木桥。", text(w));
            talk();
            assertEquals(1, Audio.flags[1]);
            w = newGame();
            go(-4, 6);
            // Without the bridge the river at cell 19 stops the six-cell walk from cell 14 at cell
            // 18.
            assertEquals(18, w.heroes[0].getHeroX() >> 4);
        } finally {
            // Clears the flag and refreshes the map so later tests do not start with the bridge.
            Audio.flags[1] = 0;
            world().map.refresh();
        }
    }
}
