/*
 * Checks the paid extras, each shown as an overlay offering an item number: the extras store
 * opened with the left soft key (scene 23), the guard gate, battle bonuses and extra save slots.
 * Billing.setPaid(true) lets an offer be accepted, and buy(n, 1) marks an item as bought
 * beforehand. An item that is bought is no longer offered and takes effect in play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PurchaseTest extends Drive {

    /**
     * Reads Camera's private item field only while an overlay is showing, so 0 means nothing is
     * being offered.
     */
    static int offered() throws Exception {
        return Camera.overlayFrames > 0 ? field(Camera.class, null, "item") : 0;
    }

    @Test
    public void extrasStoreOffersOnlyWhatIsNotBoughtAndRefusesLevelsAtTheTop() throws Exception {
        GameView w = newGame();
        // The declined count at key 115188 is read first, so the later check holds whatever
        // earlier tests left in the shared store.
        int declined = DataTable.readValue(115188, 0);
        key(-6, 3);
        assertEquals(23, w.sceneState);
        key(-5, 2);
        assertEquals(3, offered());
        // Declining with the right soft key closes the offer, adds one to that count, keeps the
        // starting 10 silver and stays in the store.
        key(-7, 2);
        assertEquals(0, offered());
        assertEquals(declined + 1, DataTable.readValue(115188, 0));
        assertEquals(10, w.party.money);
        assertEquals(23, w.sceneState);
        // At hero level 49 the levels row, one down, offers nothing and shows scene 2.
        w.heroes[0].level = 49;
        key(-2, 1);
        key(-5, 2);
        assertEquals(0, offered());
        assertEquals(2, w.sceneState);
        back(23);
        // Up from there reaches the row offering item 8. Once buy(8, 1) has marked it bought, fire
        // on that row offers nothing.
        key(-1, 1);
        key(-5, 2);
        assertEquals(8, offered());
        key(-7, 2);
        buy(8, 1);
        key(-5, 2);
        assertEquals(0, offered());
    }

    static GameView guard() throws Exception {
        go(-2, 2);
        go(-3, 1);
        hold(-3, 1);
        return speak();
    }

    @Test
    public void guardGateStopsTheScriptUnpaidAndLetsLiuQingJoinWhenPaid() throws Exception {
        GameView w = newGame();
        guard();
        // Unpaid, fire closes the offer for item 1 but the gate stays shut: role 12 is still
        // active, flag 7 is still set and hero 3 has not joined.
        assertEquals(1, offered());
        key(-5, 2);
        assertEquals(0, offered());
        assertEquals(0, w.sceneState);
        assertTrue(w.heroes[12].active);
        assertEquals(1, w.party.eventFlags[7]);
        assertEquals(0, w.party.joinedHeroes[3]);
        // With payment on, the same talk buys item 1, removes role 12, clears flag 7 and joins
        // hero 3.
        Billing.setPaid(true);
        speak();
        key(-5, 2);
        assertEquals(1, bought(1));
        assertFalse(w.heroes[12].active);
        assertEquals(0, w.party.eventFlags[7]);
        assertEquals(1, w.party.joinedHeroes[3]);
    }

    @Test
    public void aBoughtGatePassesWithoutAnOffer() throws Exception {
        // Item 1 is marked bought before the new game, so the gate opens on the first talk without
        // an offer.
        buy(1, 1);
        GameView w = newGame();
        guard();
        assertEquals(0, offered());
        assertEquals(1, w.party.joinedHeroes[3]);
        assertFalse(w.heroes[12].active);
    }

    @Test
    public void paidSilverLevelsAndHorseTakeEffect() throws Exception {
        GameView w = newGame();
        Billing.setPaid(true);
        key(-6, 3);
        key(-5, 2);
        key(-5, 2);
        // The silver row adds 1000 to the starting 10.
        assertEquals(1010, w.party.money);
        settle();
        key(-6, 3);
        key(-2, 1);
        key(-5, 2);
        key(-5, 2);
        // The levels row raises hero 0 from 1 to 2, while hero 1 stays at 1.
        assertEquals(2, w.heroes[0].level);
        assertEquals(1, w.heroes[1].level);
        back(23);
        key(-1, 1);
        key(-5, 2);
        key(-5, 2);
        assertEquals(1, bought(8));
        assertEquals(1, bought(3));
        assertEquals(1, bought(4));
        back(23);
        key(-7, 2);
        // Key 57 is the MIDP code for the 9 key. With the horse bought, each press toggles
        // mounted.
        key(57, 2);
        assertTrue(w.mounted);
        key(57, 2);
        assertFalse(w.mounted);
    }

    /**
     * Returns the silver gained in one battle, started by dogs() and played by fight().
     */
    static int win() throws Exception {
        GameView w = dogs();
        int money = w.party.money;
        fight();
        return w.party.money - money;
    }

    @Test
    public void doubleExperienceAndFourfoldSilverPayOutInBattle() throws Exception {
        buy(5, 1);
        buy(6, 1);
        int silver = win();
        GameView w = world();
        assertEquals(3, w.heroes[0].level);
        // The expected experience after reaching level 3 is 2 * 2 * 30 - 29 - 53 = 38.
        assertEquals(2 * 2 * 30 - 29 - 53, w.heroes[0].experience);
        assertEquals(4 * 2 * 20, silver);
    }

    @Test
    public void fourfoldTreasureMakesAFinerDrop() throws Exception {
        dice(30);
        buy(7, 1);
        win();
        BattleScene p = world().party;
        assertEquals(4, p.inventory.length());
        // The one four-char entry dropped has 3 in field 3, the field that forging raises.
        assertEquals(3, p.entryField(0, 3));
    }

    @Test
    public void paidSaveAndSlotsTwoAndThreeSave() throws Exception {
        GameView w = newGame();
        // Clears the used marker of each of the three slots (key 1, index = slot).
        for (int i = 0; i < 3; i++)
            DataTable.writeValue(0, 1, i);
        Billing.setPaid(true);
        systemMenu();
        key(-5, 2);
        key(-5, 2);
        assertEquals(18, w.sceneState);
        frames(3);
        for (int slot = 1; slot < 3; slot++) {
            for (int k = 0; k < slot; k++)
                key(-2, 1);
            key(-5, 2);
            key(-5, 2);
            // Slots 2 and 3 are items 10 and 11, and paying for one writes its used marker.
            assertEquals(1, bought(9 + slot));
            assertEquals(1, DataTable.readValue(1, slot));
            back(18);
        }
    }
}
