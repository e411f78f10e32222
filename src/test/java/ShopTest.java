import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends WorldPlay {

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
        assertEquals("购买成功", buy());
        assertEquals(1, p.itemCounts[4]);
        assertEquals(2, p.money);
        assertEquals("你的银子不够", buy());
        assertEquals(1, p.itemCounts[4]);
        assertEquals(2, p.money);
        p.money = 200;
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
