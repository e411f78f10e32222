/*
 * Drives the in-game main menu (scene 8) and its pages: status 9, items 10, party 11 and system
 * 12. The tests set up the party's bag, purse and joined heroes directly, press keys, then check
 * the scene, the cursor, the list text and the party fields. The key codes are the usual MIDP
 * phone ones: -1 to -4 are up, down, left and right, -5 is fire, and -6 and -7 are the left and
 * right soft keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends WorldPlay {

    /**
     * The main menu opens on entry 0, so entry right presses pick the page: 0 status, 1 items, 2
     * party, 3 system.
     */
    static void mainMenu(int entry) {
        key(-7, 4);
        for (int i = 0; i < entry; i++)
            key(-4, 1);
        key(-5, 4);
    }

    @Test
    public void mainMenuOpensStatusItemsPartyAndSystem() throws Exception {
        GameView w = newGame();
        int[] opens = {9, 10, 11, 12};
        for (int i = 0; i < 4; i++) {
            mainMenu(i);
            assertEquals(opens[i], w.sceneState);
            // Each right soft key backs out one level, from the page to the main menu (8) and then
            // to the world (0).
            key(-7, 4);
            assertEquals(8, w.sceneState);
            key(-7, 2);
            assertEquals(0, w.sceneState);
        }
    }

    @Test
    public void changingAWeaponPutsTheOldOneBackInTheBag() throws Exception {
        GameView w = newGame();
        BattleScene p = w.party;
        p.joinedHeroes[1] = 1;
        p.addEntry(2, 5, 0);
        int attack = w.heroes[0].calcAttack();
        mainMenu(0);
        assertEquals(0, w.selectedHero);
        // Right steps through the two joined heroes and wraps, from 0 to 1 and back to 0.
        key(-4, 2);
        assertEquals(1, w.selectedHero);
        key(-4, 2);
        assertEquals(0, w.selectedHero);
        key(-5, 4);
        assertEquals(13, w.sceneState);
        assertEquals("2", ids(p));
        key(-5, 4);
        assertEquals(9, w.sceneState);
        assertEquals(2, w.heroes[0].equipIds[0]);
        // Each bag entry takes four chars, so exactly one entry is left, and its id 1 is the
        // weapon hero 0 wore before the swap.
        assertEquals(1, p.inventory.length() / 4);
        assertEquals(1, p.entryField(0, 0));
        assertTrue(w.heroes[0].calcAttack() > attack);
    }

    @Test
    public void inventoryTabsAndForging() throws Exception {
        GameView w = newGame();
        BattleScene p = w.party;
        p.addEntry(2, 5, 0);
        p.addEntry(14, 0, 0);
        // 600 silver covers one forge, which costs 500 here and leaves 100.
        p.money = 600;
        mainMenu(1);
        assertEquals(10, w.sceneState);
        assertEquals("\0\2", p.listText.toString());
        key(-4, 4);
        assertEquals("2", ids(p));
        key(-5, 4);
        assertEquals(15, w.sceneState);
        key(-5, 4);
        assertEquals(1, p.entryField(0, 3));
        assertEquals(100, p.money);
        talk();
        assertEquals(10, w.sceneState);
        frames(3);
        // A second forge on the same entry shows scene 2 and changes neither field 3 nor the
        // purse.
        key(-4, 4);
        key(-5, 2);
        assertEquals(2, w.sceneState);
        assertEquals(1, p.entryField(0, 3));
        assertEquals(100, p.money);
        talk();
        frames(3);
        key(-4, 4);
        key(-4, 4);
        assertEquals("14", ids(p));
    }

    @Test
    public void partyMembersJoinAndLeaveButRowZeroStays() throws Exception {
        GameView w = newGame();
        BattleScene p = w.party;
        p.joinedHeroes[1] = 1;
        mainMenu(2);
        assertEquals(11, w.sceneState);
        assertEquals("\0\1", p.listText.toString());
        // Fire on row 0 leaves heroSlots[0] at 1, because the lead hero cannot be taken out. Row 1
        // toggles in and then out.
        key(-5, 2);
        assertEquals(1, p.heroSlots[0]);
        key(-2, 1);
        key(-5, 2);
        assertEquals(1, p.heroSlots[1]);
        key(-5, 2);
        assertEquals(0, p.heroSlots[1]);
        assertEquals(1, p.heroSlots[0]);
    }

    @Test
    public void aFourthMemberIsRefused() throws Exception {
        // DataTable.store is static and shared by every test in this JVM, so it is copied here and
        // restored in finally.
        byte[] saved = DataTable.store.clone();
        try {
            // With 1 at key 115105 the new game starts with every hero, giving eight party rows.
            DataTable.writeValue(1, 115105, 0);
            GameView w = newGame();
            BattleScene p = w.party;
            mainMenu(2);
            assertEquals(8, p.listText.length());
            for (int i = 0; i < 3; i++) {
                key(-2, 1);
                key(-5, 2);
            }
            assertEquals(2, w.sceneState);
            // The refusal message says the party is full.
            assertEquals("队伍已满", text(w));
            assertEquals(1, p.heroSlots[1]);
            assertEquals(1, p.heroSlots[2]);
            assertEquals(0, p.heroSlots[3]);
        } finally {
            DataTable.store = saved;
        }
    }

    @Test
    public void downMovesToTheNextRowAndWrapsOnlyWhereTheMenuWraps() throws Exception {
        GameView w = newGame();
        key(-7, 4);
        key(-3, 1);
        assertEquals(3, w.cursor);
        key(-5, 4);
        assertEquals(12, w.sceneState);
        // The system page has three rows and wraps: down goes 0, 1, 2 and back to 0, and up from 0
        // goes to 2.
        key(-2, 1);
        assertEquals(1, w.cursor);
        key(-2, 1);
        key(-2, 1);
        assertEquals(0, w.cursor);
        key(-1, 1);
        assertEquals(2, w.cursor);
        key(-7, 4);
        key(-4, 1);
        key(-5, 4);
        assertEquals(10, w.sceneState);
        // The items page does not wrap: down stops at row 1, up stops at row 0, and left on tab 0
        // stays on tab 0.
        key(-2, 1);
        assertEquals(1, w.cursor);
        key(-2, 1);
        assertEquals(1, w.cursor);
        key(-1, 1);
        key(-1, 1);
        assertEquals(0, w.cursor);
        key(-3, 1);
        assertEquals(0, w.inventoryTab);
    }

    @Test
    public void onlyPiecesTheHeroCanWearAreOffered() throws Exception {
        GameView w = newGame();
        BattleScene p = w.party;
        p.joinedHeroes[1] = 1;
        p.addEntry(4, 5, 0);
        p.addEntry(5, 5, 0);
        p.addEntry(8, 5, 0);
        p.addEntry(14, 0, 0);
        mainMenu(0);
        key(-5, 4);
        assertEquals(13, w.sceneState);
        assertEquals("", ids(p));
        key(-5, 4);
        assertEquals(13, w.sceneState);
        key(-7, 4);
        // Down selects the next equipment slot, where hero 0 is offered only item 8. Hero 1, one
        // right press later, is offered only item 5.
        key(-2, 1);
        key(-5, 4);
        assertEquals("8", ids(p));
        key(-7, 4);
        key(-4, 2);
        key(-5, 4);
        assertEquals("5", ids(p));
        key(-7, 4);
    }
}
