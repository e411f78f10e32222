/*
 * Checks the system page's save, volume and quit rows, and the save and load round trip through
 * the store. Slot s keeps its used marker at key 1, index s, and its money at key 50, index s.
 * Saving to an empty slot writes at once, a used slot asks first (scene 15), and slots after the
 * first must be paid for. Loading from the title restores the map, the hero's position and look,
 * the party and the story state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest extends Drive {

    @Test
    public void systemMenuAsksForSaveThenSetsVolumeAndRestsToTitle() throws Exception {
        GameView w = newGame();
        systemMenu();
        assertEquals(12, w.sceneState);
        // With item 9 not bought, fire on the save row shows offer 9, and fire again closes it
        // while staying on page 12.
        key(-5, 2);
        assertEquals(9, field(Camera.class, null, "item"));
        key(-5, 2);
        assertEquals(0, Camera.overlayFrames);
        assertEquals(12, w.sceneState);
        key(-2, 1);
        key(-5, 3);
        assertEquals(14, w.sceneState);
        // Right on the volume page adds 16, taking it from 32 to 48.
        DataTable.volume = 32;
        key(-4, 1);
        assertEquals(48, DataTable.volume);
        key(-5, 3);
        assertEquals(12, w.sceneState);
        key(-2, 1);
        key(-2, 1);
        // The third row asks to quit (scene 15), and fire goes to the title, state 2.
        key(-5, 3);
        assertEquals(15, w.sceneState);
        key(-5, 2);
        assertEquals(2, state());
    }

    /**
     * Marks item 9 bought, empties all three slots and opens the slot list, scene 18.
     */
    static GameView saveSlots() throws Exception {
        buy(9, 1);
        for (int i = 0; i < 3; i++)
            DataTable.writeValue(0, 1, i);
        GameView w = world();
        systemMenu();
        key(-5, 3);
        assertEquals(18, w.sceneState);
        return w;
    }

    /**
     * Saves into empty slot 0, then three right soft presses back out to the world.
     */
    static void saveFirstSlot() throws Exception {
        saveSlots();
        key(-5, 2);
        back(18);
        key(-7, 3);
        key(-7, 3);
        key(-7, 3);
    }

    /**
     * From the title, the second entry opens the slot list (state 22), fire loads slot 0, and one
     * frame applies it.
     */
    static void loadFirstSlot() throws Exception {
        GameScreen.requestState(2);
        frame();
        key(-2, 1);
        key(-5, 2);
        assertEquals(22, state());
        key(-5, 2);
        frame();
    }

    @Test
    public void savesToThreeSlotsAskingBeforeOverwritingAndForSlotTwo() throws Exception {
        GameView w = newGame();
        saveSlots();
        // Slot 0 is empty, so fire saves straight away: marker 1 and the starting 10 silver.
        key(-5, 2);
        assertEquals(1, DataTable.readValue(1, 0));
        assertEquals(10, DataTable.readValue(50, 0));
        back(18);
        w.party.money = 77;
        // Slot 0 is used now, so fire asks first (15), and the second fire overwrites it with 77.
        key(-5, 2);
        assertEquals(15, w.sceneState);
        key(-5, 2);
        assertEquals(77, DataTable.readValue(50, 0));
        back(18);
        // Slot 1 is item 10. Declining it writes nothing and keeps the slot list open.
        key(-2, 1);
        key(-5, 2);
        assertEquals(10, field(Camera.class, null, "item"));
        key(-7, 2);
        assertEquals(0, DataTable.readValue(1, 1));
        assertEquals(18, w.sceneState);
    }

    @Test
    public void loadingFromTheTitleGivesBackTheSavedGame() throws Exception {
        GameView w = newGame();
        go(-1, 1);
        go(-3, 4);
        go(-1, 2);
        hold(-1, 1);
        key(-5, 2);
        settle();
        assertEquals(2, Audio.currentMap);
        BattleScene p = w.party;
        p.money = 4321;
        p.joinedHeroes[2] = 1;
        p.heroSlots[2] = 1;
        w.heroes[2].level = 7;
        p.itemCounts[5] = 9;
        p.addEntry(3, 1, 2);
        p.eventFlags[4] = 0;
        w.sequencer.vars[1] = 1;
        Audio.flags[1] = 1;
        p.setWeather(3);
        int x = w.heroes[0].getHeroX(), y = w.heroes[0].getHeroY();
        String bag = p.inventory.toString();
        saveFirstSlot();
        w = newGame();
        // Audio.flags is static. Clearing it after the new game means the final check passes only
        // if loading writes it back.
        Audio.flags[1] = 0;
        p = w.party;
        // The checks below use the w and p taken before loading, so loading must fill these same
        // objects.
        loadFirstSlot();
        assertEquals(16, state());
        assertEquals(0, w.sceneState);
        assertEquals(2, Audio.currentMap);
        assertEquals(x, w.heroes[0].getHeroX());
        assertEquals(y, w.heroes[0].getHeroY());
        assertEquals(4321, p.money);
        assertEquals(1, p.joinedHeroes[2]);
        assertEquals(1, p.heroSlots[2]);
        assertEquals(7, w.heroes[2].level);
        assertEquals(9, p.itemCounts[5]);
        assertEquals(2, p.itemCounts[0]);
        assertEquals(bag, p.inventory.toString());
        assertEquals(1, w.heroes[0].equipIds[0]);
        assertEquals(0, p.eventFlags[4]);
        assertEquals(1, w.sequencer.vars[1]);
        assertEquals(1, Audio.flags[1]);
        assertEquals(3, p.weatherKind);
    }

    @Test
    public void anEmptySlotLoadsNothing() throws Exception {
        GameView w = newGame();
        w.party.money = 55;
        // Clearing slot 0's marker makes it empty: loading keeps the purse at 55 and stays on the
        // slot list.
        DataTable.writeValue(0, 1, 0);
        loadFirstSlot();
        assertEquals(22, state());
        assertEquals(55, w.party.money);
        key(-7, 2);
        assertEquals(2, state());
    }

    static int heroPixel(GameView w) {
        Role h = w.heroes[0];
        // Screen x is world x plus the camera offset minus cellX * 16, then 8 across and 4 down
        // into the sprite.
        return pixel(h.getHeroX() + Audio.cameraX - Audio.cellX * 16 + 8, h.getHeroY() + Audio.cameraY - Audio.cellY * 16 + 4);
    }

    @Test
    public void theLoadedHeroIsDrawnOnItsMap() throws Exception {
        GameView w = newGame();
        frame();
        int body = heroPixel(w);
        assertTrue(body == 0x2060E0 || body == 0x1848A8);
        saveFirstSlot();
        w = newGame();
        loadFirstSlot();
        frame();
        // Compared as hex strings, so a mismatch prints readable colours.
        assertEquals(Integer.toHexString(body), Integer.toHexString(heroPixel(w)));
    }
}
