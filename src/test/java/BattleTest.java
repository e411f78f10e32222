/*
 * Battle rules checked end to end: dogs() and cave() walk a new game into a fight, fight() and
 * results() press keys until a result screen or purchase offer appears, and each test then reads
 * party, hero and the private BattleScene fields (mode, enemyHp, damageDealt, resultStep) through
 * reflection. dice fixes every random draw, so damage, crits and drops come out as exact numbers.
 * Drive clears the store's purchase bytes before each test and puts the whole store back after it,
 * so bought() starts at 0 in every test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest extends Drive {

    @Test
    public void dogsAreBeatenForExperienceSilverAndADropAndTheScriptGoesOn() throws Exception {
        GameView w = dogs();
        assertEquals(3, w.sceneState);
        assertEquals(10, mode());
        fight();
        assertEquals(8, mode());
        assertTrue(w.party.unitHp[0] < 60);
        assertEquals(2, w.heroes[0].level);
        // Worked number: the two dogs give 2 * 30; level 1 takes 1 * 24 + 5 = 29 of it, leaving 31
        // at level 2.
        assertEquals(2 * 30 - 29, w.heroes[0].experience);
        // The new game's 10 silver plus 20 for each dog.
        assertEquals(10 + 2 * 20, w.party.money);
        assertEquals(4, w.party.inventory.length());
        results();
        assertEquals(2, w.sceneState);
        settle();
        assertEquals(0, w.sceneState);
    }

    @Test
    public void aWinWithoutADropHoldsTheSilverLineUntilAKey() throws Exception {
        GameView w = dogs();
        // With both drops cleared, the result screen only has the silver line, so four fire
        // presses leave it on step 1 and the next ones move the scene on.
        fight();
        set(BattleScene.class, w.party, "dropEquipId", -1);
        set(BattleScene.class, w.party, "dropPotionId", -1);
        key(-5, 4);
        assertEquals(1, field(BattleScene.class, w.party, "resultStep"));
        key(-5, 2);
        assertEquals(2, w.sceneState);
    }

    /**
     * Presses fire while the command menu is up (mode below 2) and otherwise lets frames run,
     * until enemy slot's hp changes; then it waits for mode 0 again.
     */
    static void strike(int slot) throws Exception {
        int hp = enemyHp()[slot];
        for (int i = 0; i < 200 && enemyHp()[slot] == hp; i++)
            if (mode() < 2)
                key(-5, 1);
            else
                frame();
        for (int i = 0; i < 200 && mode() != 0; i++)
            frame();
    }

    @Test
    public void anAttackTakesAttackLessDefenceDoubledOnACrit() throws Exception {
        dice(0);
        GameView w = dogs();
        // Hero attack 15 less defence 5 gives a hit of 10.
        int hit = w.heroes[0].calcAttack() - Role.defenseForLevel(14, 1);
        assertEquals(15 - 5, hit);
        strike(1);
        // dice(0) makes the strike a crit: 20 - 2 * 10 leaves the dog at 0, and the dogs'
        // counterattack also doubles 7 - 3.
        assertEquals(20 - 2 * hit, enemyHp()[1]);
        assertEquals(60 - 2 * (7 - 3), w.party.unitHp[0]);
        // A draw of 99 gives no crit, so both sides deal plain damage.
        dice(99);
        strike(0);
        assertEquals(20 - hit, enemyHp()[0]);
        assertEquals(60 - 2 * (7 - 3) - (7 - 3), w.party.unitHp[0]);
    }

    /**
     * Waits for the command menu, moves with arrow, then confirms with fire.
     */
    static void command(int arrow) throws Exception {
        for (int i = 0; i < 200 && mode() != 0; i++)
            frame();
        frames(3);
        key(arrow, 1);
        key(-5, 1);
        frames(3);
    }

    @Test
    public void skillSpendsManaPotionHealsToTheMaximumAndPotionsCostSilver() throws Exception {
        dice(99);
        GameView w = newGame();
        w.heroes[0].knownSkills[0] = 0;
        w.heroes[0].knownSkillCount = 1;
        go(-2, 3);
        speak();
        command(-3);
        assertEquals(7, mode());
        key(-5, 1);
        assertEquals(1, mode());
        key(-7, 4);
        assertEquals(7, mode());
        key(-7, 1);
        assertEquals(0, mode());
        command(-3);
        key(-5, 1);
        key(-5, 1);
        // The skill takes 16 / 2 = 8 of the 20 mana.
        assertEquals(20 - 16 / 2, w.party.unitMp[0]);
        for (int i = 0; i < 200 && enemyHp()[1] == 20; i++)
            frame();
        // Attack 15 plus skill power 16 plus 5 gives 36.
        assertEquals(15 + 16 + 5, ((int[]) get(BattleScene.class, w.party, "damageDealt"))[1]);
        command(-2);
        assertEquals(56, w.party.unitHp[0]);
        key(-5, 1);
        key(-5, 1);
        assertEquals(w.heroes[0].calcMaxHp(), w.party.unitHp[0]);
        assertEquals(1, w.party.itemCounts[0]);
        command(-4);
        // Mode 13 is the shop; 8 silver buys a potion, and a second try with 2 silver left buys
        // nothing.
        assertEquals(13, mode());
        key(-5, 1);
        assertEquals(10 - 8, w.party.money);
        assertEquals(1, w.party.itemCounts[4]);
        frames(30);
        key(-5, 1);
        assertEquals(2, w.party.money);
    }

    @Test
    public void experienceRaisesALevelAtEachLevelTimes24Plus5() throws Exception {
        GameView w = dogs();
        // 22 + 60 = 82 crosses 29 (level 1) and then 53 (level 2 = 2 * 24 + 5), ending at 0.
        w.heroes[0].experience = 29 + 53 - 2 * 30;
        fight();
        assertEquals(3, w.heroes[0].level);
        assertEquals(0, w.heroes[0].experience);
        assertEquals(w.heroes[0].calcMaxHp(), w.heroes[0].currentHp);
    }

    static GameView winAt(int level, boolean offer) throws Exception {
        GameView w = dogs();
        w.heroes[0].level = level;
        // One point short of level * 24 + 5, so any win crosses the threshold.
        w.heroes[0].experience = level * 24 + 5 - 1;
        fight();
        results();
        assertEquals(offer, Camera.overlayFrames > 0);
        return w;
    }

    @Test
    public void levelsStopAt15And30UntilPurchases12And13() throws Exception {
        GameView w = winAt(15, true);
        assertEquals(15, w.heroes[0].level);
        assertEquals(0, w.heroes[0].experience);
        // Declining the level-15 offer records no purchase 12 and the level stays capped.
        key(-7, 2);
        assertEquals(0, bought(12));
        assertEquals(2, w.sceneState);
        buy(12, 1);
        w = winAt(15, false);
        assertEquals(16, w.heroes[0].level);
        w = winAt(30, true);
        assertEquals(30, w.heroes[0].level);
        // A paying billing service makes fire buy item 13, which lifts the 30 cap.
        Billing.setPaid(true);
        key(-5, 2);
        assertEquals(1, bought(13));
        assertEquals(2, w.sceneState);
        w = winAt(30, false);
        assertEquals(31, w.heroes[0].level);
    }

    static GameView cave() throws Exception {
        GameView w = newGame();
        go(-2, 3);
        go(-4, 3);
        hold(-2, 1);
        speak();
        assertEquals(3, w.sceneState);
        fight();
        // The cave fight is lost, so the offer shown is item 14, the revival.
        assertEquals(14, field(Camera.class, null, "item"));
        return w;
    }

    @Test
    public void defeatOffersARevivalAndRefusingItEndsTheGame() throws Exception {
        GameView w = cave();
        key(-5, 2);
        assertEquals(0, Camera.overlayFrames);
        assertEquals(20, w.sceneState);
        // Refusing shows a dark red screen; the back key then leaves to state 2.
        assertEquals(0x800000, pixel(120, 150));
        key(-7, 2);
        assertEquals(2, state());
    }

    @Test
    public void aPaidRevivalFillsThePartyAndGivesThreePills() throws Exception {
        GameView w = cave();
        Billing.setPaid(true);
        key(-5, 2);
        assertEquals(1, bought(14));
        assertEquals(3, w.sceneState);
        assertEquals(3, w.party.itemCounts[9]);
        assertEquals(w.heroes[0].calcMaxHp(), w.party.unitHp[0]);
        assertEquals(0, mode());
    }
}
