/*
 * Walks to the smith, the pawn shop and the apothecary, and trades through each shop list (scene
 * 16), checking the purse and bag against the prices. With 10 silver the smith's first item at 50
 * is refused, and it is bought once the purse holds 100. Pawning it returns a quarter of that, and
 * a potion costs 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends Drive {

    /**
     * Fire opens the confirm prompt (15), fire again answers it, and back(16) returns to the shop
     * list.
     */
    static void confirm(GameView w) throws Exception {
        key(-5, 3);
        assertEquals(15, w.sceneState);
        key(-5, 2);
        back(16);
    }

    @Test
    public void smithSellsPawnBuysAndApothecarySellsPotionsForWhatIsInThePurse() throws Exception {
        GameView w = newGame();
        BattleScene p = w.party;
        go(-4, 2);
        go(-1, 2);
        hold(-1, 1);
        speak();
        assertEquals(16, w.sceneState);
        assertEquals(1, p.listText.charAt(0));
        // With only 10 silver the 50-silver item is refused, leaving the purse and the bag
        // unchanged.
        confirm(w);
        assertEquals(10, p.money);
        assertEquals(0, p.inventory.length());
        p.money = 100;
        confirm(w);
        assertEquals(100 - 50, p.money);
        assertEquals(1, p.entryField(0, 0));
        key(-7, 2);
        go(-4, 1);
        hold(-1, 1);
        speak();
        assertEquals(16, w.sceneState);
        confirm(w);
        // Pawning item 1 pays 50 / 4 = 12, taking the purse from 50 to 62.
        assertEquals(50 + 50 / 4, p.money);
        assertEquals(0, p.inventory.length());
        key(-7, 2);
        hold(-2, 1);
        go(-2, 1);
        go(-3, 7);
        go(-1, 2);
        hold(-1, 1);
        key(-5, 2);
        settle();
        assertEquals(2, Audio.currentMap);
        go(-1, 7);
        go(-3, 3);
        hold(-1, 1);
        speak();
        assertEquals(16, w.sceneState);
        assertEquals(4, p.listText.charAt(0));
        confirm(w);
        // Potion 4 costs 8, so 62 - 8 = 54. With only 7 silver the same buy is refused.
        assertEquals(62 - 8, p.money);
        assertEquals(1, p.itemCounts[4]);
        p.money = 7;
        confirm(w);
        assertEquals(7, p.money);
        assertEquals(1, p.itemCounts[4]);
    }


    /**
     * Buys at the cursor and returns the message shown, either "purchase succeeded" or "not enough
     * silver", before closing it.
     */
    static String buy() throws Exception {
        key(-5, 2);
        key(-5, 1);
        String message = text(world());
        talk();
        frames(3);
        return message;
    }

    @Test
    public void potionsCostTheirPriceNeedTheMoneyAndStopAt99() throws Exception {
        GameView w = enterHouse();
        go(-1, 8);
        go(-3, 2);
        key(-3, 1);
        assertEquals(5 * 16, w.heroes[0].getHeroX());
        key(-5, 2);
        talk();
        assertEquals(16, w.sceneState);
        BattleScene p = w.party;
        assertEquals("\4\5\6\7\10\11", p.listText.toString());
        frames(3);
        // From the starting 10 silver one potion leaves 2, so a second one is refused.
        assertEquals("购买成功", buy());
        assertEquals(1, p.itemCounts[4]);
        assertEquals(2, p.money);
        assertEquals("你的银子不够", buy());
        assertEquals(1, p.itemCounts[4]);
        assertEquals(2, p.money);
        p.money = 200;
        // Seven downs leave the cursor on row 5, item 9, whose price of 98 takes 200 down to 102.
        for (int i = 0; i < 7; i++)
            key(-2, 1);
        assertEquals(5, w.cursor);
        buy();
        assertEquals(1, p.itemCounts[9]);
        assertEquals(102, p.money);
        p.itemCounts[4] = 99;
        buy();
        assertEquals(99, p.itemCounts[4]);
        key(-7, 2);
        assertEquals(0, w.sceneState);
    }
}
