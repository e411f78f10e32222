/*
 * Checks that the rain (weather kind 3) set in the village draws drops there, and that entering
 * map 2 keeps the kind but draws no drops.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WeatherTest extends Drive {

    /**
     * Counts particles whose screen pixel has one of the two drop colours.
     */
    static int dropsShown(BattleScene p) {
        int n = 0;
        for (int i = 0; i < p.particleCount; i++) {
            int c = pixel(p.partX[i], p.partY[i]);
            if (c == 0x80A0FF || c == 0xB0C8FF)
                n++;
        }
        return n;
    }

    @Test
    public void rainFallsOverTheVillageButNotIndoors() throws Exception {
        GameView w = newGame();
        BattleScene p = w.party;
        go(-1, 1);
        go(-3, 2);
        hold(-1, 1);
        key(-5, 2);
        settle();
        assertEquals(3, p.weatherKind);
        frame();
        assertTrue(dropsShown(p) > 10);
        go(-3, 2);
        go(-1, 2);
        hold(-1, 1);
        key(-5, 2);
        settle();
        assertEquals(2, Audio.currentMap);
        assertEquals(3, p.weatherKind);
        frame();
        assertEquals(0, dropsShown(p));
    }
}
