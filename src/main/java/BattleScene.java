import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BattleScene {
    GameView game;
    private int mapCount;
    public byte[] mapEventCounts;
    public short[] mapOffsets;
    public byte[] eventCells;
    public byte[] eventFlags;
    public int money;
    private short eventCount = 0;
    public StringTable equipNames;
    public StringTable potionNames;
    private int equipCount;
    public int itemCount;
    public static short[] attackBonus;
    public static short[] defenseBonus;
    public static short[] hpBonus;
    public static short[] mpBonus;
    private static short[] critBonus;
    public static byte[] critRateBonus;
    public static byte[] rootBonus;
    private static byte[] dropLevels;
    public static byte[] tiers;
    private static byte[] categories;
    private static short[] hpGains;
    private static short[] mpGains;
    private static short[] atkGains;
    private static byte[] targetsAll;
    public static byte[] priceBases;
    private static byte[] itemKindsRaw;
    private boolean heroTurn;
    private byte[] enemyIds;
    private int[] enemyHp;
    private byte[] enemyLevels;
    private byte[] enemyStates;
    private boolean[] enemyActed;
    public byte[] joinedHeroes;
    public byte[] heroSlots;
    public byte[] partnerSlots;
    public byte[] unitIds;
    public int[] unitHp;
    public int[] unitMp;
    private byte[] unitStates;
    public byte[] unitIsHero;
    private boolean[] unitHasActed;
    public int selected = -1;
    private int[] expGain;
    private byte[] oldLevels;
    private byte[] newLevels;
    private int moneyGain;
    private int dropEquipId;
    private int dropEquipQuality;
    private int dropEquipBonus;
    private int dropPotionId;
    private int levelUpFlag = 0;
    private StringBuffer equipPool = new StringBuffer();
    private StringBuffer logBuffer = new StringBuffer();
    private StringBuffer drawOrder;
    boolean showingMessage = false;
    private int activeUnit = 0;
    private int targetIndex = 0;
    private int allyCursor = 0;
    private byte[] itemTargets;
    private int menuIndex = 0;
    private int mode = 0;
    public int frame = 0;
    private int hitTimer = 0;
    private int hpShowFrames = 0;
    private int mpShowFrames = 0;
    private int[] damageDealt;
    private int[] damageTaken;
    private int[] hpDelta;
    private int[] hpDeltaShown;
    private int[] mpDelta;
    private int[] mpDeltaShown;
    private int selEnemy = 0;
    private int actingEnemy = 0;
    private boolean multiTarget = false;
    private int prevMode;
    private short[] posX = {45, 63, 63, 27, 27};
    private short[] posY = {187, 157, 217, 157, 217};
    private short[] anchorX = {180, 198, 198, 162, 162};
    private short[] anchorY = {187, 157, 217, 157, 217};
    private StringBuffer banner;
    private int resultStep;
    private boolean resultDone;
    private int[] barX = {38, 55, 75, 135, 120, 120, 120, 120, 106, 74, 47, 0};
    private int[] barLengths = {60, 102, 152, 240};
    private int[] barHeights = {32, 24, 16, 8};
    public boolean castReady = false;
    private int skillId = -1;
    public int skillCursor = 0;
    public StringBuffer listText = new StringBuffer();
    public int[] equipSlotMasks = {31, 32, 64, 128};
    public int itemCursor;
    public int lastCursor;
    public StringBuffer inventory;
    int selItem = 0;
    private int potionCursor = 0;
    public byte[] itemCounts;
    private int selItemId = 0;
    private int shopCursor;
    int weatherKind = 0;
    int particleCount;
    int[] partX;
    int[] partY;
    int[] partKind;

    public BattleScene(GameView game) {
        this.game = game;
        drawOrder = new StringBuffer();
        enemyIds = new byte[5];
        enemyHp = new int[5];
        enemyLevels = new byte[5];
        enemyStates = new byte[5];
        damageDealt = new int[5];
        hpDelta = new int[5];
        mpDelta = new int[5];
        enemyActed = new boolean[5];
        unitIds = new byte[5];
        unitHp = new int[5];
        unitMp = new int[5];
        unitStates = new byte[5];
        unitIsHero = new byte[5];
        damageTaken = new int[5];
        hpDeltaShown = new int[5];
        mpDeltaShown = new int[5];
        unitHasActed = new boolean[5];
        itemTargets = new byte[5];
        joinedHeroes = new byte[8];
        heroSlots = new byte[8];
        partnerSlots = new byte[4];
        banner = new StringBuffer();
        listText = new StringBuffer();
    }

    public final void loadEvents(DataInputStream stream) {
        try {
            mapCount = stream.readByte();
            mapEventCounts = new byte[mapCount];
            mapOffsets = new short[mapCount];
            for (int idx = 0; idx < mapCount; idx++) {
                mapEventCounts[idx] = stream.readByte();
                mapOffsets[idx] = eventCount;
                eventCount += mapEventCounts[idx];
            }
            resetEventFlags();
            eventCells = new byte[eventCount << 1];
            stream.readFully(eventCells);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void resetEventFlags() {
        eventFlags = null;
        eventFlags = new byte[eventCount];
        for (int idx = 0; idx < eventCount; idx++) {
            eventFlags[idx] = 1;
        }
    }

    public final void loadItems(DataInputStream stream) {
        try {
            equipCount = stream.readByte();
            attackBonus = new short[equipCount];
            defenseBonus = new short[equipCount];
            hpBonus = new short[equipCount];
            mpBonus = new short[equipCount];
            critBonus = new short[equipCount];
            critRateBonus = new byte[equipCount];
            rootBonus = new byte[equipCount];
            categories = new byte[equipCount];
            dropLevels = new byte[equipCount];
            tiers = new byte[equipCount];
            inventory = new StringBuffer();
            for (int idx = 0; idx < equipCount; idx++) {
                categories[idx] = stream.readByte();
                attackBonus[idx] = stream.readShort();
                defenseBonus[idx] = stream.readShort();
                critRateBonus[idx] = stream.readByte();
                rootBonus[idx] = stream.readByte();
                hpBonus[idx] = stream.readShort();
                mpBonus[idx] = stream.readShort();
                dropLevels[idx] = stream.readByte();
                tiers[idx] = stream.readByte();
                critBonus[idx] = stream.readShort();
            }
            itemCount = stream.readByte();
            hpGains = new short[itemCount];
            mpGains = new short[itemCount];
            atkGains = new short[itemCount];
            itemKindsRaw = new byte[itemCount];
            priceBases = new byte[itemCount];
            targetsAll = new byte[itemCount];
            itemCounts = new byte[itemCount];
            for (int idx = 0; idx < itemCount; idx++) {
                itemKindsRaw[idx] = stream.readByte();
                hpGains[idx] = stream.readShort();
                mpGains[idx] = stream.readShort();
                targetsAll[idx] = stream.readByte();
                priceBases[idx] = stream.readByte();
                atkGains[idx] = stream.readShort();
                itemCounts[idx] = -1;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    final String nameOf(int id) {
        if (id < 0) {
            return "\u65e0";
        }
        return equipNames.lookup(id);
    }

    // Each inventory entry is four chars: id, category, bonus, quality.
    public final void addEntry(int id, int bonus, int quality) {
        inventory.append((char) id);
        inventory.append((char) categories[id]);
        inventory.append((char) bonus);
        inventory.append((char) quality);
    }

    public final void removeEntry(int id) {
        inventory.delete(id << 2, (id << 2) + 4);
    }

    public final int entryField(int id, int field) {
        return inventory.charAt((id << 2) + field);
    }

    public final void startBattle(int firstEnemy, int firstCount, int secondEnemy, int secondCount, int level) {
        this.game.releaseImages();
        if (level == 0) {
            level = 1;
        }
        for (int idx = 0; idx < 5; idx++) {
            enemyIds[idx] = -1;
            enemyStates[idx] = 0;
        }
        for (int idx = 0; idx < firstCount; idx++) {
            enemyIds[idx] = (byte) firstEnemy;
            enemyLevels[idx] = (byte) (Role.startLevel[firstEnemy] + level);
            enemyHp[idx] = Role.hpForLevel(firstEnemy, enemyLevels[idx]);
        }
        if (secondCount > 0) {
            for (int idx = 0; idx < secondCount; idx++) {
                if (idx + firstCount < 5) {
                    enemyIds[idx + firstCount] = (byte) secondEnemy;
                    enemyLevels[idx + firstCount] = (byte) (Role.startLevel[secondEnemy] + level);
                    enemyHp[idx + firstCount] = Role.hpForLevel(secondEnemy, enemyLevels[idx + firstCount]);
                }
            }
        }
        initUnits();
        expGain = null;
        expGain = new int[5];
        moneyGain = 0;
        dropEquipId = -1;
        dropPotionId = -1;
        int aliveCount = 0;
        for (int idx = 0; idx < 5; idx++) {
            if (unitIsHero[idx] == 1 && unitIds[idx] >= 0) {
                aliveCount++;
            }
        }
        byte maxLevel = 0;
        int totalExp = 0;
        for (int idx = 0; idx < 5; idx++) {
            byte id;
            if ((id = enemyIds[idx]) >= 0) {
                totalExp += Role.expForLevel(id, enemyLevels[idx]);
                moneyGain += Role.rootForLevel(id, enemyLevels[idx]);
                if (maxLevel < enemyLevels[idx]) {
                    maxLevel = enemyLevels[idx];
                }
                if (dropPotionId < 0 && DataTable.randomInt(0, 99) < 50) {
                    dropPotionId = Role.dropItem[id];
                }
            }
        }
        if (DataTable.readValue(115252, 5) > 0) {
            totalExp <<= 1;
        }
        int share = totalExp / aliveCount;
        for (int idx = 0; idx < 5; idx++) {
            if (unitIsHero[idx] == 1 && unitIds[idx] >= 0) {
                expGain[idx] = share;
            }
        }
        if (DataTable.readValue(115252, 6) > 0) {
            moneyGain <<= 2;
        }
        collectEquipment(maxLevel - maxLevel % 5, true);
        int length;
        if ((length = equipPool.length()) > 0) {
            dropEquipId = equipPool.charAt(DataTable.randomInt(0, length - 1));
            dropEquipBonus = maxLevel % 5;
            int rnd = DataTable.randomInt(0, 1000);
            if (DataTable.readValue(115252, 7) > 0) {
                rnd >>= 2;
            }
            dropEquipQuality = 0;
            if (rnd < 5) {
                dropEquipQuality = 4;
            } else if (rnd < 20) {
                dropEquipQuality = 3;
            } else if (rnd < 50) {
                dropEquipQuality = 2;
            } else if (rnd < 100) {
                dropEquipQuality = 1;
            }
        } else {
            dropEquipId = -1;
        }
        castReady = false;
        multiTarget = false;
        this.game.setState(3);
        setMode(10);
        DataTable.resetInput();
    }

    public final void initUnits() {
        int count = 0;
        for (int idx = 0; idx < 5; idx++) {
            unitIds[idx] = -1;
            itemTargets[idx] = 0;
            unitIsHero[idx] = 0;
        }
        for (int idx = 0; idx < 8; idx++) {
            if (heroSlots[idx] > 0 && count < 5) {
                unitIds[count] = (byte) idx;
                unitStates[count] = 0;
                game.heroes[unitIds[count]].setState((byte) 0);
                unitIsHero[count] = 1;
                unitHasActed[count] = false;
                unitHp[count] = game.heroes[idx].currentHp;
                unitMp[count] = game.heroes[idx].currentMp;
                count++;
            }
        }
        for (int idx = 0; idx < 4; idx++) {
            if (partnerSlots[idx] > 0 && count < 5) {
                unitIds[count] = partnerSlots[idx];
                unitStates[count] = 0;
                unitIsHero[count] = 0;
                unitHasActed[count] = false;
                unitHp[count] = Role.hpForLevel(partnerSlots[idx], 0);
                unitMp[count] = -1;
                count++;
            }
        }
        heroTurn = true;
    }

    private boolean advanceTurn() {
        castReady = false;
        if (heroTurn) {
            for (int idx = 0; idx < unitHasActed.length; idx++) {
                if (isAlive(idx) && !unitHasActed[idx]) {
                    activeUnit = idx;
                    allyCursor = idx;
                    return true;
                }
            }
            heroTurn = false;
            for (int idx = 0; idx < enemyActed.length; idx++) {
                if (enemyIds[idx] >= 0) {
                    enemyActed[idx] = false;
                }
            }
            for (int idx = 0; idx < enemyActed.length; idx++) {
                if (enemyIds[idx] >= 0) {
                    actingEnemy = idx;
                }
            }
            return false;
        }
        for (int idx = 0; idx < enemyActed.length; idx++) {
            if (enemyIds[idx] >= 0 && !enemyActed[idx]) {
                actingEnemy = idx;
                enemyStates[idx] = 2;
                frame = 0;
                enemyActed[idx] = true;
                return true;
            }
        }
        heroTurn = true;
        for (int idx = 0; idx < unitHasActed.length; idx++) {
            if (isAlive(idx)) {
                unitHasActed[idx] = false;
            }
        }
        return false;
    }

    private boolean checkBattleEnd() {
        if (heroTurn) {
            for (int idx = 0; idx < 5; idx++) {
                if (enemyIds[idx] >= 0 && enemyHp[idx] > 0) {
                    return false;
                }
            }
            finishBattle(true);
            return true;
        }
        for (int idx = 0; idx < 5; idx++) {
            if (isAlive(idx)) {
                return false;
            }
        }
        finishBattle(false);
        return true;
    }

    private void finishBattle(boolean won) {
        if (won) {
            oldLevels = new byte[5];
            newLevels = new byte[5];
            logBuffer.delete(0, logBuffer.length());
            levelUpFlag = 0;
            for (int idx = 0; idx < 5; idx++) {
                if (unitIds[idx] >= 0 && unitIsHero[idx] > 0) {
                    byte id = unitIds[idx];
                    this.game.heroes[id].currentHp = unitHp[idx];
                    this.game.heroes[id].currentMp = unitMp[idx];
                    if (this.game.heroes[id].currentHp == 0) {
                        this.game.heroes[unitIds[idx]].currentHp = 1;
                    }
                    this.game.heroes[id].currentMp += this.game.heroes[id].calcMaxMp() / 5;
                    if (this.game.heroes[id].currentMp >= this.game.heroes[id].calcMaxMp()) {
                        this.game.heroes[id].currentMp = this.game.heroes[id].calcMaxMp();
                    }
                    if (unitStates[idx] != 3) {
                        oldLevels[idx] = (byte) this.game.heroes[id].level;
                        Role hero = this.game.heroes[id];
                        hero.experience += expGain[idx];
                        int newLevel = hero.level;
                        while (true) {
                            int threshold = newLevel * 24 + 5;
                            if (hero.experience < threshold) {
                                break;
                            }
                            newLevel++;
                            hero.experience -= threshold;
                            hero.levelUp();
                        }
                        if (newLevel > hero.level && newLevel < 50) {
                        }
                        newLevels[idx] = (byte) this.game.heroes[id].level;
                        if (DataTable.readValue(115252, 12) == 0 && newLevels[idx] > 15) {
                            this.game.heroes[id].level = 15;
                            newLevels[idx] = 15;
                            this.game.heroes[id].experience = 0;
                            levelUpFlag = 1;
                        }
                        if (DataTable.readValue(115252, 13) == 0 && newLevels[idx] > 30) {
                            this.game.heroes[id].level = 30;
                            newLevels[idx] = 30;
                            this.game.heroes[id].experience = 0;
                            levelUpFlag = 2;
                        }
                    }
                }
            }
            if (dropEquipId > 0) {
                addEntry(dropEquipId, dropEquipBonus, dropEquipQuality);
            }
            if (moneyGain > 0) {
                money += moneyGain;
            }
            if (dropPotionId > 0) {
                itemCounts[dropPotionId]++;
                if (itemCounts[dropPotionId] > 99) {
                    itemCounts[dropPotionId] = 99;
                }
            }
            if (selected >= 0) {
                this.game.heroes[16 + selected].active = false;
            }
            setMode(8);
            DataTable.resetInput();
            return;
        }
        this.game.ui.painter.switchScene(14, false, false);
    }

    private void collectEquipment(int dropLevel, boolean usableOnly) {
        equipPool.delete(0, equipPool.length());
        for (int idx = 1; idx < equipCount; idx++) {
            if ((!usableOnly || (joinedHeroes[1] != 0 || categories[idx] != 2) && (joinedHeroes[2] != 0 || categories[idx] != 1) && (joinedHeroes[6] != 0 || categories[idx] != 4)
                    && (joinedHeroes[7] != 0 || categories[idx] != 3)) && dropLevels[idx] == dropLevel) {
                equipPool.append((char) idx);
            }
        }
    }

    private boolean isAlive(int idx) {
        if (idx >= 0 && idx < 5) {
            if (unitIds[idx] < 0) {
                return false;
            }
            if (unitHp[idx] <= 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final void render(Graphics graphics) {
        if (showingMessage) {
            game.drawMessage(graphics);
            if (game.textTick > game.messageFrames) {
                showingMessage = false;
            }
            return;
        }
        frame++;
        DataTable.fillScreen(0);
        graphics.drawImage(game.ui.backdrops.get(4 + Audio.battleBackdrops[Audio.currentMap]), 0, 0, 20);
        graphics.drawImage(game.imageBank.get(76), 0, 320, 36);
        drawOrder.delete(0, drawOrder.length());
        for (int idx = 0; idx < 5; idx++) {
            byte id;
            if ((id = enemyIds[idx]) >= 0) {
                drawOrder.append('\0');
                drawOrder.append((char) idx);
                drawOrder.append((char) posY[idx]);
            }
        }
        for (int idx = 0; idx < 5; idx++) {
            if (unitIds[idx] >= 0) {
                if (unitIsHero[idx] == 0) {
                    drawOrder.append('\u0002');
                    drawOrder.append((char) idx);
                    drawOrder.append((char) (anchorY[idx] + 4));
                } else {
                    drawOrder.append('\u0001');
                    drawOrder.append((char) idx);
                    drawOrder.append((char) anchorY[idx]);
                }
            }
        }
        // Sort the three-char draw entries by their y value so lower units are drawn last.
        int count;
        if ((count = drawOrder.length() / 3) >= 2) {
            for (int i = count - 1; i >= 1; i--) {
                for (int j = i - 1; j >= 0; j--) {
                    if (drawOrder.charAt(j * 3 + 2) > drawOrder.charAt((j + 1) * 3 + 2)) {
                        char kindCh = drawOrder.charAt(j * 3);
                        char slotCh = drawOrder.charAt(j * 3 + 1);
                        char depthCh = drawOrder.charAt(j * 3 + 2);
                        drawOrder.delete(j * 3, j * 3 + 3);
                        drawOrder.insert(j * 3 + 3, kindCh);
                        drawOrder.insert(j * 3 + 4, slotCh);
                        drawOrder.insert(j * 3 + 5, depthCh);
                    }
                }
            }
        }
        int total = drawOrder.length() / 3;
        for (int idx = 0; idx < total; idx++) {
            char kind = drawOrder.charAt(idx * 3);
            char unit = drawOrder.charAt(idx * 3 + 1);
            switch (kind) {
                case '\0':
                    {
                        byte id;
                        if (unit >= '\0' && unit < '\u0005' && (id = enemyIds[unit]) > 0) {
                            game.battleFigures.get(38 - Role.battleFigure[id]);
                            if (id >= 0) {
                                switch (enemyStates[unit]) {
                                    case 0:
                                        graphics.drawImage(game.battleFigures.image, posX[unit], posY[unit], 33);
                                        break;
                                    case 1:
                                        {
                                            int shake = 0;
                                            if (damageDealt[unit] > 0) {
                                                shake = (frame & 1) * 3;
                                            }
                                            graphics.drawImage(game.battleFigures.image, posX[unit] - shake, posY[unit], 33);
                                            break;
                                        }
                                    case 2:
                                        {
                                            int shake = 0;
                                            if (frame < 4 && actingEnemy == unit) {
                                                shake = 4;
                                            }
                                            graphics.drawImage(game.battleFigures.image, posX[unit] + shake, posY[unit], 33);
                                            break;
                                        }
                                    case 3:
                                        {
                                            int fw = game.battleFigures.imageWidth(38 - Role.battleFigure[id]);
                                            int fh = game.battleFigures.imageHeight(38 - Role.battleFigure[id]);
                                            DataTable.drawImageRegion(game.battleFigures.image, posX[unit] - (hitTimer << 1) - (fw >> 1), posY[unit] - fh, 0,
                                                    0, fw, fh >> 1);
                                            DataTable.drawImageRegion(game.battleFigures.image, posX[unit] + (hitTimer << 2) - (fw >> 1),
                                                    posY[unit] + (fh >> 1) - fh, 0, fh >> 1, fw, fh >> 1);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            int fh = game.battleFigures.imageHeight(38 - Role.battleFigure[id]);
                            drawBar(graphics, posX[unit] - 9, posY[unit] - fh - 4, 18, 4, Role.hpForLevel(id, enemyLevels[unit]), enemyHp[unit],
                                    15649843, 15619396);
                        }
                        break;
                    }
                case '\u0001':
                    {
                        byte id;
                        if ((id = unitIds[unit]) >= 0) {
                            switch (unitStates[unit]) {
                                case 0:
                                    if (unit == activeUnit && frame % 3 == 0) {
                                        game.heroes[id].face.advance();
                                    }
                                    game.heroes[id].drawFace(DataTable.canvas, anchorX[unit] - 6, anchorY[unit]);
                                    break;
                                case 1:
                                    {
                                        byte id2 = enemyIds[selEnemy];
                                        int fw = game.battleFigures.imageWidth(38 - Role.battleFigure[id2]);
                                        game.heroes[id].drawFace(DataTable.canvas, posX[selEnemy] + (fw >> 1), posY[selEnemy]);
                                        if (hitTimer == 0 && game.heroes[id].face.advance()) {
                                            hitTimer = 1;
                                            performAttack(activeUnit);
                                            unitStates[unit] = 0;
                                            game.heroes[id].setState((byte) 0);
                                        }
                                        break;
                                    }
                                case 2:
                                    game.heroes[id].drawFace(DataTable.canvas, anchorX[unit] - 6, anchorY[unit]);
                                    if (hitTimer == 0) {
                                        if (!castReady) {
                                            if (game.heroes[id].face.advance()) {
                                                beginSkill();
                                            }
                                            break;
                                        }
                                        if (game.actors[0].advance()) {
                                            hitTimer = 1;
                                            int attacker = activeUnit;
                                            int skill = skillId;
                                            DataTable.resetInput();
                                            if (Role.skillType[skill] == 0) {
                                                int dmg = calcSkillDamage(attacker, skill, selEnemy);
                                                damageDealt[selEnemy] = dmg;
                                            } else {
                                                for (int target = 0; target < damageDealt.length; target++) {
                                                    if (enemyIds[target] >= 0) {
                                                        damageDealt[target] = calcSkillDamage(attacker, skill, target);
                                                    }
                                                }
                                            }
                                            unitHasActed[attacker] = true;
                                            unitStates[unit] = 0;
                                            game.heroes[id].setState((byte) 0);
                                        }
                                    }
                                    break;
                                case 3:
                                    game.heroes[id].drawFace(DataTable.canvas, anchorX[unit] - 6, anchorY[unit]);
                                    break;
                                case 5:
                                    if (damageTaken[unit] > 0) {
                                        game.heroes[id].drawFace(DataTable.canvas, anchorX[unit] - 6 + 4, anchorY[unit]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case '\u0002':
                    {
                        byte id = unitIds[unit];
                        if (isAlive(unit)) {
                            game.battleFigures.get(38 - Role.battleFigure[id]);
                            switch (unitStates[unit]) {
                                case 0:
                                    DataTable.drawSprite(game.battleFigures.image, anchorX[unit], anchorY[unit] + 4, 33, 2);
                                    break;
                                case 1:
                                    {
                                        int shake = 0;
                                        if (frame < 4 && activeUnit == unit) {
                                            shake = 4;
                                        }
                                        DataTable.drawSprite(game.battleFigures.image, anchorX[unit] - shake, anchorY[unit] + 4, 33, 2);
                                        break;
                                    }
                                case 5:
                                    DataTable.drawSprite(game.battleFigures.image, anchorX[unit] + 4, anchorY[unit] + 4, 33, 2);
                                    break;
                                default:
                                    break;
                            }
                            int height = game.battleFigures.image.getHeight();
                            drawBar(DataTable.canvas, anchorX[unit] - 9, posY[unit] - height - 4, 18, 4, Role.hpForLevel(id, 0), unitHp[unit], 15649843,
                                    15619396);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        if (banner.length() != 0) {
            drawPanel(graphics, 0, 0, 240, 28);
            graphics.setColor(801553);
            graphics.drawString(banner.toString(), 120, 5, 17);
        }
        drawUnitBars(graphics);
        renderMode(graphics);
    }

    public final void setMode(int newMode) {
        prevMode = this.mode;
        this.mode = newMode;
        frame = 0;
        switch (this.mode) {
            case 0:
                menuIndex = 0;
                return;
            case 1:
                for (int idx = 0; idx < enemyIds.length; idx++) {
                    if (enemyIds[idx] >= 0) {
                        selEnemy = idx;
                    }
                }
                return;
            case 2:
            case 6:
                hitTimer = 0;
                for (int idx = 0; idx < 5; idx++) {
                    damageDealt[idx] = -1;
                }
                return;
            case 3:
                hitTimer = 0;
                for (int idx = 0; idx < 5; idx++) {
                    damageTaken[idx] = -1;
                }
                return;
            case 4:
                {
                    int remaining = 0;
                    for (int idx = 0; idx < unitHasActed.length; idx++) {
                        if (isAlive(idx) && !unitHasActed[idx]) {
                            remaining++;
                        }
                    }
                    for (int idx = 0; idx < unitHasActed.length; idx++) {
                        itemTargets[idx] = 0;
                        if (isAlive(idx) && multiTarget) {
                            itemTargets[idx] = 1;
                        }
                    }
                    for (int idx = 0; idx < unitHasActed.length; idx++) {
                        if (isAlive(idx) && !unitHasActed[idx]) {
                            activeUnit = idx;
                            allyCursor = idx;
                            if (remaining == 1 && prevMode != 11) {
                                setMode(0);
                            }
                            return;
                        }
                    }
                    return;
                }
            case 5:
                {
                    String title = "\u5f00\u59cb\u6218\u6597";
                    if (banner.length() > 0) {
                        banner.delete(0, banner.length());
                    }
                    banner.append(title);
                    return;
                }
            case 7:
                skillCursor = 0;
                return;
            case 8:
                resultStep = 0;
                resultDone = false;
                return;
            case 11:
                hpShowFrames = 0;
                mpShowFrames = 0;
                for (int idx = 0; idx < 5; idx++) {
                    hpDelta[idx] = -1;
                    mpDelta[idx] = -1;
                }
                for (int idx = 0; idx < 5; idx++) {
                    hpDeltaShown[idx] = -1;
                    mpDeltaShown[idx] = -1;
                }
                potionCursor = 0;
                buildFilteredList(itemCounts);
                return;
            case 12:
                for (int idx = 0; idx < 5; idx++) {
                    if (hpGains[selItemId] > 0 && hpDeltaShown[idx] >= 0) {
                        hpShowFrames = 8;
                    }
                    if (mpGains[selItemId] > 0 && mpDeltaShown[idx] >= 0) {
                        mpShowFrames = 8;
                    }
                }
                break;
            case 13:
                {
                    listText.delete(0, listText.length());
                    for (int idx = 4; idx < itemCounts.length; idx++) {
                        listText.append((char) idx);
                    }
                    shopCursor = 0;
                    return;
                }
            default:
                break;
        }
    }

    private void renderMode(Graphics graphics) {
        modeSwitch: switch (mode) {
            case 0:
                {
                    for (int idx = 0; idx < 4; idx++) {
                        if (unitIsHero[activeUnit] != 0 || idx != 1) {
                            int x = anchorX[activeUnit] - 45;
                            int y = anchorY[activeUnit] - 11;
                            switch (idx) {
                                case 0:
                                    y -= 22;
                                    break;
                                case 1:
                                    x -= 22;
                                    break;
                                case 2:
                                    y += 22;
                                    break;
                                case 3:
                                    x += 22;
                                    break;
                                default:
                                    break;
                            }
                            if (menuIndex == idx) {
                                graphics.drawImage(game.imageBank.get(22), x, y, 3);
                            } else {
                                graphics.drawImage(game.imageBank.get(21), x, y, 3);
                            }
                            graphics.drawImage(game.imageBank.get(idx + 17), x, y, 3);
                        }
                    }
                    if (frame > 2) {
                        menuSwitch: switch (DataTable.keyState) {
                            case -7:
                                setMode(4);
                                break modeSwitch;
                            case -6:
                            case -5:
                            case 53:
                                DataTable.resetInput();
                                switch (menuIndex) {
                                    case 0:
                                        setMode(1);
                                        break;
                                    case 1:
                                        setMode(7);
                                        break;
                                    case 2:
                                        setMode(11);
                                        break;
                                    case 3:
                                        setMode(13);
                                        break menuSwitch;
                                    default:
                                        break menuSwitch;
                                }
                                break modeSwitch;
                            case -4:
                            case 54:
                                DataTable.resetInput();
                                menuIndex = 3;
                                break modeSwitch;
                            case -3:
                            case 52:
                                if (unitIsHero[activeUnit] != 0) {
                                    DataTable.resetInput();
                                    menuIndex = 1;
                                    break modeSwitch;
                                }
                                break;
                            case -2:
                            case 56:
                                menuIndex = 2;
                                DataTable.resetInput();
                                break modeSwitch;
                            case -1:
                            case 50:
                                menuIndex = 0;
                                break modeSwitch;
                            case 57:
                                break modeSwitch;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 1:
                renderTarget(graphics);
                return;
            case 2:
            case 6:
                {
                    if (unitIsHero[activeUnit] == 0) {
                        if (frame >= 4 && hitTimer == 0) {
                            game.actors[0].offset = 0;
                            game.actors[0].start(0 + Role.attackEffect[unitIds[activeUnit]]);
                            hitTimer = 1;
                            performAttack(activeUnit);
                            unitStates[activeUnit] = 0;
                        }
                    } else if (mode == 6 && unitStates[activeUnit] == 2 && hitTimer == 0 && castReady) {
                        renderHeroSkillEffect(DataTable.canvas, anchorX[activeUnit], anchorY[activeUnit], posX[selEnemy], posY[selEnemy]);
                    }
                    int shown = 0;
                    for (int idx = 0; idx < 5; idx++) {
                        byte id;
                        if ((id = enemyIds[idx]) >= 0 && damageDealt[idx] >= 0) {
                            int fh = game.battleFigures.imageHeight(38 - Role.battleFigure[id]);
                            drawNumber(graphics, damageDealt[idx], hitTimer, posX[idx], posY[idx] - fh, 16711680, 16777215);
                            if (shown == 0) {
                                hitTimer++;
                                shown = 1;
                            }
                            if (unitIsHero[activeUnit] == 0 && hitTimer < game.actors[0].frameCount() + 2) {
                                game.actors[0].drawAt(graphics, posX[idx], posY[idx], false, true);
                                game.actors[0].advance();
                            }
                        }
                    }
                    if (hitTimer == 6) {
                        for (int idx = 0; idx < 5; idx++) {
                            if (enemyStates[idx] == 1) {
                                enemyStates[idx] = 0;
                            }
                            if (enemyStates[idx] == 3) {
                                enemyIds[idx] = -1;
                            }
                            damageDealt[idx] = -1;
                        }
                        if (checkBattleEnd()) {
                            return;
                        }
                        if (advanceTurn()) {
                            setMode(4);
                            return;
                        }
                        setMode(3);
                        return;
                    }
                    break;
                }
            case 3:
                updateEnemyTurn();
                break;
            case 4:
                renderAllyTarget(graphics);
                return;
            case 5:
                {
                    int step;
                    if ((step = frame) > 11) {
                        setMode(4);
                        break;
                    }
                    int barIdx = step > 3 ? 3 : 0;
                    int barH = step >= 8 ? barHeights[step - 8] : 32;
                    int barY = 134 + (32 - barH >> 1);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, barY, barLengths[barIdx], barH);
                    graphics.setColor(12545703);
                    graphics.fillRect(0, barY, barLengths[barIdx], 2);
                    graphics.fillRect(0, barY + barH - 2, barLengths[barIdx], 2);
                    graphics.setColor(16103655);
                    graphics.fillRect(0, barY + 2, barLengths[barIdx], 2);
                    graphics.fillRect(0, barY + barH - 4, barLengths[barIdx], 2);
                    graphics.drawImage(game.imageBank.get(32), barX[step] * 240 / 240, 138, 17);
                    return;
                }
            case 7:
                renderSkillMenu(graphics);
                return;
            case 8:
                renderResult(graphics);
                return;
            case 10:
                {
                    graphics.setColor(0);
                    graphics.setColor(0);
                    int bar = 15 * (8 - frame);
                    graphics.fillRect(0, 0, bar, 320);
                    graphics.fillRect(240 - bar, 0, bar, 320);
                    if (frame > 7) {
                        setMode(5);
                        return;
                    }
                    break;
                }
            case 11:
                renderItemMenu(graphics);
                return;
            case 12:
                renderItemGains(graphics);
                return;
            case 13:
                {
                    int length = listText.length();
                    if (frame > 2) {
                        switch (DataTable.keyState) {
                            case -7:
                                setMode(0);
                                break modeSwitch;
                            case -6:
                            case -5:
                            case 53:
                                {
                                    char ch;
                                    int price = GameView.calcItemPrice(ch = listText.charAt(shopCursor));
                                    if (money >= price) {
                                        itemCounts[ch]++;
                                        if (itemCounts[ch] > 99) {
                                            itemCounts[ch] = 99;
                                        }
                                        money -= price;
                                        game.showMessage("\u8d2d\u4e70\u6210\u529f", 3);
                                        return;
                                    }
                                    game.showMessage("\u4f60\u7684\u94f6\u5b50\u4e0d\u591f", 3);
                                    break modeSwitch;
                                }
                            case -2:
                            case 56:
                                if (length > 0) {
                                    shopCursor = DataTable.next(shopCursor, length, false);
                                }
                                break;
                            case -1:
                            case 50:
                                if (length > 0) {
                                    shopCursor = DataTable.previous(shopCursor, length, false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    int boxH = length < 3 ? 20 + length * 18 : 92;
                    if (length == 0) {
                        boxH = 38;
                    }
                    int boxY = 320 - boxH >> 1;
                    game.drawWindow(graphics, 0, boxY, 240, boxH);
                    int first = 0;
                    if (shopCursor >= 4) {
                        first = shopCursor - 4 + 1;
                    }
                    int shown = length - first > 4 ? 4 : length - first;
                    for (int idx = 0; idx < shown; idx++) {
                        char ch = listText.charAt(idx + first);
                        graphics.setColor(5113350);
                        if (idx + first == shopCursor) {
                            graphics.setColor(255);
                        }
                        graphics.drawString(potionNames.lookup(ch), 20, boxY + 10 + idx * 18, 20);
                        graphics.drawImage(game.imageBank.get(65), 230, boxY + idx * 18 + 18, 40);
                        graphics.drawString(new StringBuffer().append(GameView.calcItemPrice(ch)).append("").toString(),
                                212, boxY + 10 + idx * 18, 24);
                    }
                    if (shopCursor > 0) {
                        DataTable.drawSprite(game.imageBank.get(0), 120, boxY + 4, 17, 1);
                    }
                    if (shopCursor < length - 1) {
                        DataTable.canvas.drawImage(game.imageBank.get(0), 120, boxY + boxH - 4, 33);
                    }
                    renderPotionInfo(graphics, boxY + boxH + 20, listText.charAt(shopCursor));
                    return;
                }
            default:
                break;
        }
    }

    public final void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(15263977);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(1708037);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(14066267);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(1708037);
        graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
        game.imageBank.get(23);
        int width = game.imageBank.image.getWidth();
        int height = game.imageBank.image.getHeight();
        graphics.drawImage(game.imageBank.image, x, y, 20);
        DataTable.drawSprite(game.imageBank.image, x + w - width, y, 20, 2);
        DataTable.drawSprite(game.imageBank.image, x, y + h - height, 20, 1);
        DataTable.drawTransformed(game.imageBank.image, x + w - width, y + h - height, 3);
    }

    private void drawUnitBars(Graphics graphics) {
        int slot = 0;
        for (int idx = 0; idx < unitIds.length; idx++) {
            if (unitIsHero[idx] == 1) {
                byte id = unitIds[idx];
                int bx = slot * 76;
                int tx = bx + 40;
                graphics.drawImage(game.imageBank.get(id + 24), bx + 4, 259, 20);
                graphics.drawImage(game.imageBank.get(51), tx, 254, 20);
                drawText(new StringBuffer().append(unitHp[idx]).append("/").append(game.heroes[id].calcMaxHp()).toString(), tx, 267);
                int hpW;
                if ((hpW = scaleValue(game.heroes[id].calcMaxHp(), unitHp[idx], 38)) < 38 && hpW >= 0) {
                    graphics.setColor(0);
                    graphics.fillRect(tx + 2 + hpW, 260, 38 - hpW, 3);
                }
                graphics.drawImage(game.imageBank.get(63), tx, 280, 20);
                drawText(new StringBuffer().append(unitMp[idx]).append("/").append(game.heroes[id].calcMaxMp()).toString(), tx, 293);
                int mpW;
                if ((mpW = scaleValue(game.heroes[id].calcMaxMp(), unitMp[idx], 38)) < 38 && mpW >= 0) {
                    graphics.setColor(0);
                    graphics.fillRect(tx + 2 + mpW, 286, 38 - mpW, 3);
                }
                slot++;
            }
        }
    }

    public static int scaleValue(int max, int value, int full) {
        if (max == 0) {
            return 0;
        }
        return value * full / max;
    }

    public final void drawText(String text, int x, int y) {
        int length = text.length();
        int cx = x;
        for (int idx = 0; idx < length; idx++) {
            char ch;
            switch (ch = text.charAt(idx)) {
                case '+':
                    DataTable.drawImageRegion(game.imageBank.get(66), cx, y, 66, 0, 6, 10);
                    cx += 5;
                    break;
                case '-':
                    DataTable.drawImageRegion(game.imageBank.get(66), cx, y, 72, 0, 6, 10);
                    cx += 5;
                    break;
                case '/':
                    DataTable.drawImageRegion(game.imageBank.get(66), cx, y, 60, 0, 6, 10);
                    cx += 5;
                    break;
                default:
                    DataTable.drawImageRegion(game.imageBank.get(66), cx, y, (ch - 48) * 6, 0, 6, 10);
                    cx += 5;
                    break;
            }
        }
    }

    private void renderResult(Graphics graphics) {
        switch (DataTable.keyState) {
            case -7:
            case -6:
            case -5:
            case 53:
                if (resultDone) {
                    if (levelUpFlag == 1) {
                        this.game.ui.painter.switchScene(12, false, false);
                        return;
                    }
                    if (levelUpFlag == 2) {
                        this.game.ui.painter.switchScene(13, false, false);
                        return;
                    }
                    this.game.sequencer.step();
                    return;
                }
                resultStep++;
                if (resultStep > 12) {
                    resultDone = true;
                }
                return;
            default:
                {
                    int y = 137;
                    this.game.drawWindow(graphics, 0, 137, 240, 46);
                    int row = 0;
                    graphics.setColor(5113350);
                    for (int idx = 0; idx < 5; idx++) {
                        if (unitIsHero[idx] == 1 && unitIds[idx] >= 0) {
                            if (row == resultStep) {
                                if (newLevels[idx] > oldLevels[idx]) {
                                    y += 5;
                                } else {
                                    y += 14;
                                }
                                graphics.setColor(5113350);
                                graphics.drawString(new StringBuffer().append(this.game.heroNames.lookup(unitIds[idx])).append("\u83b7\u5f97")
                                        .append(expGain[idx]).append("\u7ecf\u9a8c").toString(), 120, y, 17);
                                y += 18;
                                if (newLevels[idx] > oldLevels[idx]) {
                                    graphics.drawString(new StringBuffer().append(oldLevels[idx]).append("\u7ea7-->")
                                            .append(newLevels[idx]).append("\u7ea7").toString(), 120, y, 17);
                                }
                                return;
                            }
                            row++;
                        }
                    }
                    if (row == resultStep) {
                        graphics.setColor(5113350);
                        graphics.drawString(new StringBuffer().append("\u83b7\u5f97\u94f6\u4e24:").append(moneyGain).toString(),
                                120, 146, 17);
                        if (dropEquipId < 0 && dropPotionId < 0) {
                            resultDone = true;
                        }
                    }
                    row++;
                    if (dropEquipId >= 0) {
                        if (row == resultStep) {
                            graphics.setColor(5113350);
                            graphics.drawString("\u83b7\u5f97:", 12, 146, 20);
                            this.game.drawEquipName(dropEquipId, dropEquipBonus, dropEquipQuality, 228, 146, 24);
                            if (dropPotionId < 0) {
                                resultDone = true;
                            }
                        }
                    } else if (row == resultStep) {
                        resultStep++;
                    }
                    row++;
                    if (dropPotionId >= 0 && row == resultStep) {
                        graphics.drawString(new StringBuffer().append("\u83b7\u5f97:").append(potionNames.lookup(dropPotionId)).toString(), 120,
                                146, 17);
                        resultDone = true;
                    }
                    return;
                }
        }
    }

    private void renderTarget(Graphics graphics) {
        byte id = enemyIds[selEnemy];
        int h = 30;
        if (id >= 0) {
            h = game.battleFigures.imageHeight(38 - Role.battleFigure[id]);
        }
        int bob = 0;
        if (frame % 4 < 2) {
            bob = 2;
        }
        graphics.drawImage(game.imageBank.get(71), posX[selEnemy], posY[selEnemy] - h - 4 + bob, 33);
        switch (DataTable.keyState) {
            case -7:
                setMode(prevMode);
                return;
            case -6:
            case -5:
            case 53:
                if (menuIndex == 0) {
                    setMode(2);
                    if (unitIsHero[activeUnit] == 1) {
                        game.heroes[unitIds[activeUnit]].setState((byte) 1);
                    }
                    unitStates[activeUnit] = 1;
                }
                if (menuIndex == 1) {
                    setMode(6);
                    game.heroes[unitIds[activeUnit]].setState(Role.skillPose[skillId]);
                    unitStates[activeUnit] = 2;
                    unitMp[activeUnit] -= Role.skillPower[skillId] / 2;
                }
                break;
            case -4:
            case -2:
            case 54:
            case 56:
                {
                    int count = 0;
                    for (int idx = 0; idx < enemyIds.length; idx++) {
                        if (enemyIds[idx] >= 0) {
                            count++;
                        }
                    }
                    if (count > 1) {
                        selEnemy = findNextTarget(selEnemy, enemyIds, 0, 127);
                        return;
                    }
                    break;
                }
            case -3:
            case -1:
            case 50:
            case 52:
                {
                    int count = 0;
                    for (int idx = 0; idx < enemyIds.length; idx++) {
                        if (enemyIds[idx] >= 0) {
                            count++;
                        }
                    }
                    if (count > 1) {
                        selEnemy = findPrevTarget(selEnemy, enemyIds, 0, 127);
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void beginSkill() {
        castReady = true;
        game.actors[0].offset = 0;
        if (skillId < 0) {
            return;
        }
        if (mode == 6) {
            game.actors[0].start(Role.skillEffect[skillId]);
            return;
        }
        game.actors[0].start(skillId);
    }

    private void renderEnemyEffect(Graphics graphics, int x1, int y1, int x2, int y2) {
        byte id = enemyIds[actingEnemy];
        switch (Role.attackStyle[id]) {
            case 0:
                game.actors[0].drawAt(graphics, x2, y2, false, true);
                return;
            case 1:
                {
                    int ny = (y2 - y1) * (game.actors[0].startPos - game.actors[0].currentFrame()) / 128 + y1;
                    game.actors[0].drawAt(graphics, x1, ny, false, true, 2);
                    return;
                }
            case 2:
                {
                    int off = game.actors[0].offset;
                    for (int idx = 0; idx < 12; idx++) {
                        int px = idx / 4 * 80 + off * 240 / 8;
                        int py = idx % 4 * 53 + 53;
                        game.actors[0].drawAt(graphics, px, py, false, false, 2);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void renderHeroSkillEffect(Graphics graphics, int x1, int y1, int x2, int y2) {
        switch (Role.skillStyle[skillId]) {
            case 0:
                game.actors[0].drawAt(graphics, x2, y2, false, true);
                return;
            case 1:
                {
                    int ny = (y2 - y1) * (game.actors[0].startPos - game.actors[0].currentFrame()) / 128 + y1;
                    game.actors[0].drawAt(graphics, x1, ny, false, true);
                    return;
                }
            case 2:
                {
                    int off = game.actors[0].offset;
                    for (int idx = 0; idx < 12; idx++) {
                        int px = 240 - idx / 4 * 80 - off * 240 / 8;
                        int py = idx % 4 * 53 + 53;
                        game.actors[0].drawAt(graphics, px, py, false, false);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void renderAllyTarget(Graphics graphics) {
        int bob = 0;
        if (frame % 4 < 2) {
            bob = 2;
        }
        if (multiTarget) {
            for (int idx = 0; idx < 5; idx++) {
                if (itemTargets[idx] > 0) {
                    graphics.drawImage(this.game.imageBank.get(71), anchorX[idx] - 7, anchorY[idx] - 22 - 14 + bob, 33);
                }
            }
        } else {
            graphics.drawImage(this.game.imageBank.get(71), anchorX[allyCursor] - 7, anchorY[allyCursor] - 22 - 14 + bob, 33);
        }
        switch (DataTable.keyState) {
            case -7:
                if (prevMode == 11) {
                    setMode(prevMode);
                    return;
                }
                break;
            case -6:
            case -5:
            case 53:
                if (prevMode == 11) {
                    if (!multiTarget) {
                        itemTargets[allyCursor] = 1;
                    }
                    for (int idx = 0; idx < itemTargets.length; idx++) {
                        byte id = unitIds[idx];
                        if (itemTargets[idx] > 0 && isAlive(idx)) {
                            int oldHp = unitHp[idx];
                            int oldMp = unitMp[idx];
                            int maxHp;
                            int maxMp;
                            if (unitIsHero[idx] == 1) {
                                maxHp = game.heroes[id].calcMaxHp();
                                maxMp = game.heroes[id].calcMaxMp();
                            } else {
                                maxHp = Role.hpForLevel(id, 1);
                                maxMp = Role.mpForLevel(id, 1);
                            }
                            unitHp[idx] += hpGains[selItemId];
                            unitMp[idx] += mpGains[selItemId];
                            if (unitHp[idx] >= maxHp) {
                                unitHp[idx] = maxHp;
                            }
                            if (unitMp[idx] >= maxMp) {
                                unitMp[idx] = maxMp;
                            }
                            hpDeltaShown[idx] = unitHp[idx] - oldHp;
                            mpDeltaShown[idx] = unitMp[idx] - oldMp;
                        }
                    }
                    itemCounts[selItemId]--;
                    multiTarget = false;
                    for (int idx = 0; idx < 5; idx++) {
                        itemTargets[idx] = 0;
                    }
                    setMode(12);
                    return;
                }
                setMode(0);
                break;
            case -4:
            case -2:
            case 54:
            case 56:
                if (prevMode == 11) {
                    if (!multiTarget) {
                        int next = findNextTarget(activeUnit, unitIds, 0, 127);
                        while (next != activeUnit) {
                            if (isAlive(next)) {
                                activeUnit = next;
                            } else {
                                next = findNextTarget(next, unitIds, 0, 127);
                            }
                            allyCursor = activeUnit;
                        }
                    }
                    break;
                }
                if (!multiTarget) {
                    int next = findNextTarget(activeUnit, unitIds, 0, 127);
                    while (next != activeUnit) {
                        if (isAlive(next) && !unitHasActed[next]) {
                            activeUnit = next;
                        } else {
                            next = findNextTarget(next, unitIds, 0, 127);
                        }
                        allyCursor = activeUnit;
                    }
                }
                break;
            case -3:
            case -1:
            case 50:
            case 52:
                {
                    DataTable.resetInput();
                    if (prevMode == 11) {
                        if (!multiTarget) {
                            int prev = findPrevTarget(activeUnit, unitIds, 0, 127);
                            while (prev != activeUnit) {
                                if (isAlive(prev)) {
                                    activeUnit = prev;
                                } else {
                                    prev = findPrevTarget(prev, unitIds, 0, 127);
                                }
                                allyCursor = activeUnit;
                            }
                        }
                        break;
                    }
                    if (!multiTarget) {
                        int prev = findPrevTarget(activeUnit, unitIds, 0, 127);
                        while (prev != activeUnit) {
                            if (isAlive(prev) && !unitHasActed[prev]) {
                                activeUnit = prev;
                            } else {
                                prev = findPrevTarget(prev, unitIds, 0, 127);
                            }
                            allyCursor = activeUnit;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void renderItemGains(Graphics graphics) {
        if (hpShowFrames > 0) {
            for (int idx = 0; idx < 5; idx++) {
                if (hpDeltaShown[idx] >= 0) {
                    drawNumber(graphics, hpDeltaShown[idx], 8 - hpShowFrames, anchorX[idx], anchorY[idx] - 31, 65280, 16777215);
                }
            }
            hpShowFrames--;
            return;
        }
        if (mpShowFrames > 0) {
            for (int idx = 0; idx < 5; idx++) {
                if (mpDeltaShown[idx] >= 0) {
                    drawNumber(graphics, mpDeltaShown[idx], 8 - mpShowFrames, anchorX[idx], anchorY[idx] - 31, 255, 16777215);
                }
            }
            mpShowFrames--;
            return;
        }
        if (advanceTurn()) {
            setMode(4);
            return;
        }
        setMode(3);
    }

    private void performAttack(int attacker) {
        DataTable.resetInput();
        byte id = unitIds[attacker];
        if (Role.attackRange[id] == 0) {
            int dmg = calcPhysicalDamage(attacker, selEnemy);
            damageDealt[selEnemy] = dmg;
        } else {
            for (int idx = 0; idx < damageDealt.length; idx++) {
                if (enemyIds[idx] >= 0) {
                    damageDealt[idx] = calcPhysicalDamage(attacker, idx);
                }
            }
        }
        unitHasActed[attacker] = true;
    }

    private void updateEnemyTurn() {
        byte id = enemyIds[this.actingEnemy];
        byte kind = 0;
        if (id >= 0) {
            kind = Role.attackRange[id];
        }
        if (frame >= 4 && hitTimer == 0) {
            if (!castReady) {
                skillId = Role.attackEffect[id];
                beginSkill();
                int fallback = 0;
                for (int idx = 0; idx < unitIds.length; idx++) {
                    if (isAlive(idx)) {
                        fallback = idx;
                    }
                }
                for (int idx = 0; idx < unitIds.length; idx++) {
                    if (isAlive(idx) && DataTable.randomInt(0, 3) < 2) {
                        fallback = idx;
                    }
                }
                targetIndex = fallback;
            } else {
                int figureHeight = this.game.battleFigures.imageHeight(38 - Role.battleFigure[enemyIds[this.actingEnemy]]);
                if (kind == 0) {
                    renderEnemyEffect(DataTable.canvas, posX[this.actingEnemy], posY[this.actingEnemy] - figureHeight / 2, anchorX[targetIndex], anchorY[targetIndex]);
                } else {
                    for (int idx = 0; idx < 5; idx++) {
                        if (isAlive(idx)) {
                            renderEnemyEffect(DataTable.canvas, posX[this.actingEnemy], posY[this.actingEnemy] - figureHeight / 2, anchorX[idx], anchorY[idx]);
                        }
                    }
                }
                if (this.game.actors[0].advance()) {
                    hitTimer = 1;
                    DataTable.resetInput();
                    if (Role.attackRange[enemyIds[actingEnemy]] == 0) {
                        int dmg = applyEnemyAttack(actingEnemy, targetIndex);
                        damageTaken[targetIndex] = dmg;
                    } else {
                        for (int idx = 0; idx < damageTaken.length; idx++) {
                            if (isAlive(idx)) {
                                damageTaken[idx] = applyEnemyAttack(actingEnemy, idx);
                            }
                        }
                    }
                    enemyActed[actingEnemy] = true;
                    enemyStates[this.actingEnemy] = 0;
                }
            }
        }
        if (hitTimer > 0) {
            for (int idx = 0; idx < 5; idx++) {
                if (isAlive(idx) && damageTaken[idx] >= 0) {
                    drawNumber(DataTable.canvas, damageTaken[idx], hitTimer, anchorX[idx], anchorY[idx] - 22 - (hitTimer << 1), 16711680, 16777215);
                }
            }
            hitTimer++;
            if (hitTimer == 6) {
                for (int idx = 0; idx < 5; idx++) {
                    if (unitIds[idx] >= 0) {
                        if (unitStates[idx] == 5) {
                            unitStates[idx] = 0;
                        }
                        if (unitStates[idx] == 3 && unitIsHero[idx] == 1) {
                            this.game.heroes[unitIds[idx]].setState((byte) 3);
                        }
                        damageTaken[idx] = -1;
                    }
                }
                if (checkBattleEnd()) {
                    return;
                }
                if (advanceTurn()) {
                    setMode(3);
                    return;
                }
                setMode(4);
            }
        }
    }

    private int calcPhysicalDamage(int attacker, int target) {
        int atk = getAttack(attacker);
        int def = Role.defenseForLevel(enemyIds[target], enemyLevels[target]);
        int dmg = atk > def ? atk - def : 1;
        int crit = getCritChance(attacker);
        if (DataTable.randomInt(0, 99) < crit) {
            dmg <<= 1;
        }
        enemyHp[target] -= dmg;
        if (enemyHp[target] <= 0) {
            enemyHp[target] = 0;
            enemyStates[target] = 3;
        } else {
            enemyStates[target] = 1;
        }
        return dmg;
    }

    private int calcSkillDamage(int attacker, int skill, int target) {
        byte id = unitIds[attacker];
        int bonus;
        if (unitIsHero[attacker] == 1) {
            bonus = game.heroes[id].calcSkillBonus();
        } else {
            bonus = Role.skillForLevel(id, 1);
        }
        int total = getAttack(attacker) + Role.skillPower[skill] + bonus;
        int crit = getCritChance(attacker);
        if (DataTable.randomInt(0, 99) < crit) {
            total <<= 1;
        }
        enemyHp[target] -= total;
        if (enemyHp[target] <= 0) {
            enemyHp[target] = 0;
            enemyStates[target] = 3;
        } else {
            enemyStates[target] = 1;
        }
        return total;
    }

    private int getAttack(int unit) {
        byte id = unitIds[unit];
        int value;
        if (unitIsHero[unit] == 1) {
            value = game.heroes[id].calcAttack();
        } else {
            value = Role.attackForLevel(id, 1);
        }
        return value;
    }

    private int getCritChance(int unit) {
        byte id = unitIds[unit];
        int value;
        if (unitIsHero[unit] == 1) {
            value = game.heroes[id].calcCritRate();
        } else {
            value = Role.baseCrit[id];
        }
        return value;
    }

    private int applyEnemyAttack(int attacker, int target) {
        int power = Role.attackForLevel(enemyIds[attacker], enemyLevels[attacker]);
        byte id2 = unitIds[target];
        int defense;
        if (unitIsHero[target] == 1) {
            defense = game.heroes[id2].calcRoot();
        } else {
            defense = Role.defenseForLevel(id2, 1);
        }
        int dmg = power > defense ? power - defense : 1;
        if (DataTable.randomInt(0, 99) < 5) {
            dmg <<= 1;
        }
        unitHp[target] -= dmg;
        if (unitHp[target] <= 0) {
            unitHp[target] = 0;
            unitStates[target] = 3;
            if (unitIsHero[target] == 1) {
                game.heroes[unitIds[target]].setState((byte) 3);
            }
        } else {
            unitStates[target] = 5;
        }
        return dmg;
    }

    private static void drawNumber(Graphics graphics, int value, int shift, int x, int y, int color, int shadow) {
        graphics.setColor(shadow);
        graphics.drawString(new StringBuffer().append(value).append("").toString(), x - 1, y - (shift << 2), 17);
        graphics.drawString(new StringBuffer().append(value).append("").toString(), x + 1, y - (shift << 2), 17);
        graphics.drawString(new StringBuffer().append(value).append("").toString(), x, y - 1 - (shift << 2), 17);
        graphics.drawString(new StringBuffer().append(value).append("").toString(), x, y + 1 - (shift << 2), 17);
        graphics.setColor(color);
        graphics.drawString(new StringBuffer().append(value).append("").toString(), x, y - (shift << 2), 17);
    }

    private void drawBar(Graphics graphics, int x, int y, int w, int h, int max, int value, int borderColor, int fillColor) {
        if (max <= 0) {
            return;
        }
        if (value < 0) {
            return;
        }
        int fill = scaleValue(max, value, 18);
        graphics.setColor(0);
        graphics.fillRect(x, y, 18, 4);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, fill, 4);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, 18, 4);
    }

    public static int findNextTarget(int from, byte[] list, int minValue, int maxValue) {
        if (list.length == 0) {
            return 0;
        }
        for (int idx = (from + 1) % list.length; idx != from; idx = (idx + 1) % list.length) {
            if (list[idx] >= minValue && list[idx] <= 127) {
                return idx;
            }
        }
        return 0;
    }

    public static int findPrevTarget(int from, byte[] list, int minValue, int maxValue) {
        if (list.length == 0) {
            return 0;
        }
        int start = from;
        if (--from < 0) {
            from += list.length;
        }
        while (from != start) {
            if (list[from] >= minValue && list[from] <= 127) {
                return from;
            }
            if (--from < 0) {
                from += list.length;
            }
        }
        return 0;
    }

    private void renderSkillMenu(Graphics graphics) {
        byte id = unitIds[activeUnit];
        int count = game.heroes[id].knownSkillCount;
        if (frame > 2) {
            switch (DataTable.keyState) {
                case -7:
                    setMode(0);
                    break;
                case -6:
                case -5:
                case 53:
                    if (count > 0) {
                        skillId = game.heroes[id].knownSkills[skillCursor];
                        if (unitMp[activeUnit] >= Role.skillPower[skillId] / 2) {
                            setMode(1);
                        }
                    }
                    return;
                case -2:
                case 56:
                    skillCursor = DataTable.next(skillCursor, count, true);
                    break;
                case -1:
                case 50:
                    skillCursor = DataTable.previous(skillCursor, count, true);
                    break;
                default:
                    break;
            }
        }
        int boxH = count < 3 ? 20 + count * 18 : 92;
        if (count == 0) {
            boxH = 38;
        }
        int boxY = 320 - boxH >> 1;
        game.drawWindow(graphics, 0, boxY, 240, boxH);
        if (count == 0) {
            graphics.setColor(5113350);
            graphics.drawString("\u4e0d\u4f1a\u4efb\u4f55\u62db\u6570", 120, boxY + 10, 17);
            return;
        }
        int first = 0;
        if (skillCursor >= 4) {
            first = skillCursor - 4 + 1;
        }
        int shown = count - first > 4 ? 4 : count - first;
        for (int idx = 0; idx < shown; idx++) {
            byte skill = game.heroes[id].knownSkills[idx + first];
            graphics.setColor(5113350);
            if (unitMp[activeUnit] < Role.skillPower[skill] / 2) {
                graphics.setColor(8947848);
            }
            if (idx + first == skillCursor) {
                graphics.setColor(255);
            }
            graphics.drawString(game.skillNames.lookup(skill), 20, boxY + 10 + idx * 18, 20);
            graphics.drawString(new StringBuffer().append("\u6d88\u8017").append(Role.skillPower[skill] / 2).toString(), 220,
                    boxY + 10 + idx * 18, 24);
        }
        if (skillCursor > 0) {
            DataTable.drawSprite(game.imageBank.get(0), 120, boxY, 33, 1);
        }
        if (skillCursor < count - 1) {
            DataTable.canvas.drawImage(game.imageBank.get(0), 120, boxY + boxH, 17);
        }
    }

    public final void buildList(int kind, int type) {
        listText.delete(0, listText.length());
        switch (kind) {
            case 0:
                collectEquipment(type, false);
                for (int idx = 0; idx < equipPool.length(); idx++) {
                    listText.append(equipPool.charAt(idx));
                }
                return;
            case 1:
                for (int idx = 4; idx < itemCounts.length; idx++) {
                    listText.append((char) idx);
                }
                return;
            case 2:
                filterList(-1, 255);
                break;
            default:
                break;
        }
    }

    public final void buildFilteredList(byte[] source) {
        listText.delete(0, listText.length());
        for (int idx = 0; idx < source.length; idx++) {
            if (source[idx] > 0) {
                listText.append((char) idx);
            }
        }
    }

    public final void filterList(int heroIndex, int mask) {
        listText.delete(0, listText.length());
        int bits;
        if (heroIndex >= 0) {
            bits = Role.equipMask[heroIndex];
        } else {
            bits = 65535;
        }
        if (mask >= 0) {
            bits &= mask;
        }
        for (int idx = 0; idx < inventory.length() / 4; idx++) {
            char id = inventory.charAt(idx << 2);
            char entryCategory = inventory.charAt((idx << 2) + 1);
            if (id > '\0' && (bits & 1 << entryCategory) > 0) {
                listText.append((char) idx);
            }
        }
    }

    public final void renderEquipList(int top, Graphics graphics, int cursor) {
        switch (DataTable.keyState) {
            case -6:
            case -5:
            case 53:
                if (game.inventoryTab == 1 && game.sceneState == 10) {
                    selItem = listText.charAt(cursor);
                    if (entryField(selItem, 3) == 4) {
                        game.showMessage("\u5df2\u7ecf\u662f\u6700\u597d\u54c1\u8d28", 2);
                        break;
                    }
                    if (money >= 500) {
                        game.menuType = 8;
                        game.setState(15);
                        break;
                    }
                    game.showMessage("\u6253\u9020\u9700\u8981\uff15\uff10\uff10\u4e24\u94f6\u5b50\uff0c\u60a8\u7684\u94b1\u4e0d\u591f", 2);
                }
                break;
            default:
                break;
        }
        int length;
        if ((length = listText.length()) == 0) {
            graphics.setColor(5113350);
            graphics.drawString("\u6ca1\u6709\u6b64\u7c7b\u578b\u88c5\u5907", 120, 142, 17);
        } else {
            int first = 0;
            if (cursor >= 11) {
                first = cursor - 11 + 1;
            }
            int shown = length - first > 11 ? 11 : length - first;
            graphics.setColor(15049564);
            graphics.fillRect(0, top + (cursor - first) * 18, 240, 18);
            graphics.setColor(8937785);
            graphics.drawRect(0, top + (cursor - first) * 18, 240, 18);
            for (int idx = 0; idx < shown; idx++) {
                char ch = listText.charAt(idx + first);
                graphics.setColor(5113350);
                if (idx + first == itemCursor) {
                    graphics.setColor(255);
                }
                short shownId = (short) entryField(ch, 0);
                short shownBonus = (short) entryField(ch, 2);
                short shownQuality = (short) entryField(ch, 3);
                game.drawEquipName(shownId, shownBonus, shownQuality, 20, top + idx * 18, 20);
                if (game.sceneState == 16) {
                    graphics.drawImage(game.imageBank.get(65), 230, top + idx * 18 + 18, 40);
                    graphics.drawString(new StringBuffer().append(GameView.calcEquipPrice(shownId, shownBonus, shownQuality) / 4).append("").toString(), 212,
                            top + idx * 18, 24);
                }
            }
            if (cursor > 0) {
                DataTable.drawSprite(game.imageBank.get(0), 120, top, 33, 1);
            }
            if (cursor < length - 1) {
                DataTable.canvas.drawImage(game.imageBank.get(0), 120, top + 18 * shown, 17);
            }
            char ch = listText.charAt(cursor);
            renderEquipInfo(graphics, top + (cursor - first) * 18 + 18, (short) entryField(ch, 0), (short) entryField(ch, 2), (short) entryField(ch, 3));
        }
        if (game.inventoryTab == 1 && length != 0 && game.sceneState == 10) {
            GameScreen.drawLeftLabel("\u6253\u9020", 0);
        }
    }

    public final void renderPotionList(Graphics graphics, int cursor) {
        frame++;
        int length = listText.length();
        if (frame > 2) {
            switch (DataTable.keyState) {
                case -6:
                case -5:
                case 53:
                    if (length > 0) {
                        selItemId = listText.charAt(potionCursor);
                        if (targetsAll[selItemId] == 1) {
                            multiTarget = true;
                            break;
                        }
                        multiTarget = false;
                    }
                    break;
                default:
                    break;
            }
        }
        if (length == 0) {
            graphics.setColor(5113350);
            graphics.drawString("\u6ca1\u6709\u4efb\u4f55\u836f\u54c1", 120, 160, 17);
            return;
        }
        int first = 0;
        if (cursor >= 11) {
            first = cursor - 11 + 1;
        }
        int shown = length - first > 11 ? 11 : length - first;
        graphics.setColor(15049564);
        graphics.fillRect(0, 70 + (cursor - first) * 18, 240, 18);
        graphics.setColor(8937785);
        graphics.drawRect(0, 70 + (cursor - first) * 18, 240, 18);
        for (int idx = 0; idx < shown; idx++) {
            char ch = listText.charAt(idx + first);
            graphics.setColor(5113350);
            graphics.drawString(potionNames.lookup(ch), 20, 70 + idx * 18, 20);
            if (game.sceneState != 16 && game.sceneState != 15) {
                graphics.drawString(new StringBuffer().append("\u6570\u91cf").append(itemCounts[ch]).toString(), 220,
                        70 + idx * 18, 24);
            } else {
                graphics.drawImage(game.imageBank.get(65), 230, 70 + idx * 18 + 18, 40);
                graphics.drawString(new StringBuffer().append(GameView.calcItemPrice(ch)).append("").toString(), 212, 70 + idx * 18, 24);
            }
        }
        if (cursor > 0) {
            DataTable.drawSprite(game.imageBank.get(0), 120, 70, 33, 1);
        }
        if (cursor < length - 1) {
            DataTable.canvas.drawImage(game.imageBank.get(0), 120, 70 + shown * 18, 17);
        }
        renderPotionInfo(graphics, 70 + (cursor - first) * 18 + 18, listText.charAt(cursor));
    }

    private void renderItemMenu(Graphics graphics) {
        int length = listText.length();
        if (frame > 2) {
            switch (DataTable.keyState) {
                case -7:
                    setMode(0);
                    return;
                case -6:
                case -5:
                case 53:
                    if (length > 0) {
                        selItemId = listText.charAt(potionCursor);
                        if (targetsAll[selItemId] == 1) {
                            multiTarget = true;
                        } else {
                            multiTarget = false;
                        }
                        setMode(4);
                    }
                    return;
                case -2:
                case 56:
                    if (length > 0) {
                        potionCursor = DataTable.next(potionCursor, length, false);
                    }
                    break;
                case -1:
                case 50:
                    if (length > 0) {
                        potionCursor = DataTable.previous(potionCursor, length, false);
                    }
                    break;
                default:
                    break;
            }
        }
        int boxH = length < 3 ? 20 + length * 18 : 92;
        if (length == 0) {
            boxH = 38;
        }
        int boxY = 320 - boxH >> 1;
        game.drawWindow(graphics, 0, boxY, 240, boxH);
        if (length == 0) {
            graphics.setColor(5113350);
            graphics.drawString("\u6ca1\u6709\u4efb\u4f55\u836f\u54c1", 120, boxY + 10, 17);
            return;
        }
        int first = 0;
        if (potionCursor >= 4) {
            first = potionCursor - 4 + 1;
        }
        int shown = length - first > 4 ? 4 : length - first;
        for (int idx = 0; idx < shown; idx++) {
            char ch = listText.charAt(idx + first);
            graphics.setColor(5113350);
            if (idx + first == potionCursor) {
                graphics.setColor(255);
            }
            graphics.drawString(potionNames.lookup(ch), 20, boxY + 10 + idx * 18, 20);
            graphics.drawString(new StringBuffer().append("\u6570\u91cf").append(itemCounts[ch]).toString(), 220,
                    boxY + 10 + idx * 18, 24);
        }
        if (potionCursor > 0) {
            DataTable.drawSprite(game.imageBank.get(0), 120, boxY, 33, 1);
        }
        if (potionCursor < length - 1) {
            DataTable.canvas.drawImage(game.imageBank.get(0), 120, boxY + boxH, 17);
        }
        renderPotionInfo(graphics, boxY + boxH + 20, listText.charAt(potionCursor));
    }

    public final void renderEquipInfo(Graphics graphics, int y, int id, int bonus, int quality) {
        if (id < 0) {
            return;
        }
        if (categories[id] == 8) {
            return;
        }
        graphics.drawImage(game.imageBank.get(75), 120, y, 17);
        graphics.setColor(0);
        short atk;
        if ((atk = attackBonus[id]) > 0) {
            int v = atk + (bonus + (quality << 1) + tiers[id]);
            GameScreen.drawOutlined(graphics, new StringBuffer().append("\u653b\u51fb+").append(v).toString(), 60, y + 5, 16645980,
                    5113350, 17);
        }
        short def;
        if ((def = defenseBonus[id]) > 0) {
            int v = def + (bonus + (quality << 1) + tiers[id]);
            GameScreen.drawOutlined(graphics, new StringBuffer().append("\u9632\u5fa1+").append(v).toString(), 60, y + 5, 16645980,
                    5113350, 17);
        }
        byte root;
        if ((root = rootBonus[id]) > 0) {
            int v = root + (bonus + (quality << 1) + tiers[id]);
            GameScreen.drawOutlined(graphics, new StringBuffer().append("\u6839\u9aa8+").append(v).toString(), 180, y + 5, 16645980,
                    5113350, 17);
        }
        byte crit;
        if ((crit = critRateBonus[id]) > 0) {
            int v;
            if ((v = crit + (quality + tiers[id] / 2)) > 80) {
                v = 80;
            }
            GameScreen.drawOutlined(graphics, new StringBuffer().append("\u66b4\u51fb+").append(v).append("%").toString(), 60, y + 5 + 18,
                    16645980, 5113350, 17);
        }
        short hpb;
        if ((hpb = hpBonus[id]) > 0) {
            GameScreen.drawOutlined(graphics, new StringBuffer().append("\u547d+").append(hpb + ((bonus << 2) + (quality << 2 << 1))).toString(), 60,
                    y + 5 + 18, 16645980, 5113350, 17);
        }
        short mpb;
        if ((mpb = mpBonus[id]) > 0) {
            GameScreen.drawOutlined(graphics,
                    new StringBuffer().append("\u6cd5\u529b+").append(mpb + ((bonus << 1) + (quality << 1 << 1))).toString(),
                    180, y + 5 + 18, 16645980, 5113350, 17);
        }
    }

    private void renderPotionInfo(Graphics graphics, int y, int id) {
        graphics.drawImage(game.imageBank.get(75), 120, y, 17);
        graphics.setColor(0);
        short hp = hpGains[id];
        short mp = mpGains[id];
        byte whole = targetsAll[id];
        String head = "";
        String tail = "";
        String line1;
        if (whole == 0) {
            line1 = new StringBuffer().append(head).append("\u5355\u4f53+").toString();
        } else {
            line1 = new StringBuffer().append(head).append("\u5168\u4f53+").toString();
        }
        if (hp > 0) {
            tail = new StringBuffer().append(tail).append(hp).append("\u751f\u547d").toString();
        }
        if (mp > 0) {
            tail = new StringBuffer().append(tail).append(mp).append("\u6cd5\u529b").toString();
        }
        GameScreen.drawOutlined(graphics, line1, 120, y + 5, 16645980, 5113350, 17);
        GameScreen.drawOutlined(graphics, tail, 120, y + 5 + 18, 16645980, 5113350, 17);
    }

    public final void setWeather(int kind) {
        weatherKind = kind;
        switch (weatherKind) {
            case 1:
                particleCount = 1;
                partX = new int[particleCount];
                partY = new int[particleCount];
                partKind = new int[particleCount];
                for (int idx = 0; idx < particleCount; idx++) {
                    partX[idx] = 240;
                    partY[idx] = DataTable.randomInt(106, 213);
                    partKind[idx] = DataTable.randomInt(0, 1);
                }
                return;
            case 2:
            case 3:
                particleCount = 20;
                partX = new int[particleCount];
                partY = new int[particleCount];
                partKind = new int[particleCount];
                for (int idx = 0; idx < particleCount; idx++) {
                    partX[idx] = DataTable.randomInt(0, 160);
                    partY[idx] = DataTable.randomInt(0, 213);
                    partKind[idx] = DataTable.randomInt(0, 1);
                }
                break;
            default:
                break;
        }
    }

    public final void saveState(int slot) {
        DataTable.writeValue(1, 1, slot);
        DataTable.writeValue(money, 50, slot);
        DataTable.writeValue(Audio.currentMap, 145, slot);
        for (int idx = 0; idx < 8; idx++) {
            DataTable.writeValue(game.heroes[idx].currentHp, 1634, idx + (slot << 3));
        }
        for (int idx = 0; idx < 8; idx++) {
            DataTable.writeValue(joinedHeroes[idx], 25153, idx + (slot << 3));
        }
        for (int idx = 0; idx < 8; idx++) {
            DataTable.writeValue(heroSlots[idx], 25537, idx + (slot << 3));
        }
        for (int idx = 0; idx < 8; idx++) {
            DataTable.writeValue(game.heroes[idx].knownSkillCount, 32449, idx + (slot << 3));
        }
        for (int idx = 0; idx < 8; idx++) {
            DataTable.writeValue(game.heroes[idx].currentMp, 2402, idx + (slot << 3));
        }
        for (int idx = 0; idx < 8; idx++) {
            DataTable.writeValue(game.heroes[idx].level, 3169, idx + (slot << 3));
        }
        for (int idx = 0; idx < 30; idx++) {
            DataTable.writeValue(game.heroes[idx].experience, 3553, idx + slot * 30);
        }
        for (int idx = 0; idx < 30; idx++) {
            if (game.heroes[idx].active) {
                DataTable.writeValue(1, 193, idx + slot * 30);
            } else {
                DataTable.writeValue(0, 193, idx + slot * 30);
            }
        }
        for (int idx = 0; idx < 30; idx++) {
            DataTable.writeValue(game.heroes[idx].roleIndex, 4993, idx + slot * 30);
        }
        for (int idx = 0; idx < 30; idx++) {
            DataTable.writeValue(game.heroes[idx].getHeroX(), 6434, idx + slot * 30);
        }
        for (int idx = 0; idx < 30; idx++) {
            DataTable.writeValue(game.heroes[idx].getHeroY(), 9314, idx + slot * 30);
        }
        for (int idx = 0; idx < 30; idx++) {
            DataTable.writeValue(game.heroes[idx].getHeroStatus(), 12193, idx + slot * 30);
        }
        for (int idx = 0; idx < 8; idx++) {
            for (int j = 0; j < 30; j++) {
                DataTable.writeValue(game.heroes[idx].knownSkills[j], 13633, idx * 30 + j + slot * 240);
            }
        }
        for (int idx = 0; idx < 8; idx++) {
            for (int j = 0; j < 4; j++) {
                DataTable.writeValue(game.heroes[idx].equipIds[j], 25921, (idx << 2 << 2) + (j << 2) + (slot << 7));
                DataTable.writeValue(game.heroes[idx].equipLevels[j], 25921, (idx << 2 << 2) + (j << 2) + 1 + (slot << 7));
                DataTable.writeValue(game.heroes[idx].equipBonus[j], 25921, (idx << 2 << 2) + (j << 2) + 2 + (slot << 7));
                DataTable.writeValue(game.heroes[idx].equipQuality[j], 25921, (idx << 2 << 2) + (j << 2) + 3 + (slot << 7));
            }
        }
        for (int idx = 0; idx < 4; idx++) {
            DataTable.writeValue(partnerSlots[idx], 32065, idx + (slot << 3));
        }
        for (int idx = 0; idx < itemCounts.length; idx++) {
            DataTable.writeValue(itemCounts[idx], 32833, idx + slot * 30);
        }
        DataTable.writeValue(inventory.length() / 4, 34274, slot);
        for (int idx = 0; idx < inventory.length(); idx++) {
            DataTable.writeValue(inventory.charAt(idx), 34369, idx + slot * 1200);
        }
        for (int idx = 0; idx < game.sequencer.vars.length; idx++) {
            DataTable.writeValue(game.sequencer.vars[idx], 91969, idx + slot * 30);
        }
        for (int idx = 0; idx < eventFlags.length; idx++) {
            DataTable.writeValue(eventFlags[idx], 93409, idx + (slot << 8));
        }
        for (int idx = 0; idx < Audio.tiles.length; idx++) {
            DataTable.writeValue(Audio.tiles[idx], 105698, idx + slot * 65);
        }
        for (int idx = 0; idx < Audio.flags.length; idx++) {
            DataTable.writeValue(Audio.flags[idx], 111937, idx + slot * 65);
        }
        DataTable.writeValue(weatherKind, 115057, slot);
        DataTable.commit();
        DataTable.resetInput();
    }

    public final void loadState(int slot) {
        if (DataTable.readValue(1, slot) == 0) {
            return;
        }
        this.game.initHeroes();
        money = DataTable.readValue(50, slot);
        weatherKind = DataTable.readValue(115057, slot);
        Audio.currentMap = DataTable.readValue(145, slot);
        for (int idx = 0; idx < 8; idx++) {
            game.heroes[idx].currentHp = DataTable.readValue(1634, idx + (slot << 3));
        }
        for (int idx = 0; idx < 8; idx++) {
            game.heroes[idx].currentMp = DataTable.readValue(2402, idx + (slot << 3));
        }
        for (int idx = 0; idx < 8; idx++) {
            game.heroes[idx].level = DataTable.readValue(3169, idx + (slot << 3));
        }
        for (int idx = 0; idx < 30; idx++) {
            game.heroes[idx].experience = DataTable.readValue(3553, idx + slot * 30);
        }
        for (int idx = 0; idx < 8; idx++) {
            joinedHeroes[idx] = (byte) DataTable.readValue(25153, idx + (slot << 3));
        }
        for (int idx = 0; idx < 8; idx++) {
            this.heroSlots[idx] = (byte) DataTable.readValue(25537, idx + (slot << 3));
        }
        for (int idx = 0; idx < 8; idx++) {
            game.heroes[idx].knownSkillCount = DataTable.readValue(32449, idx + (slot << 3));
        }
        for (int idx = 0; idx < 30; idx++) {
            if (DataTable.readValue(193, idx + slot * 30) == 1) {
                game.heroes[idx].active = true;
                game.heroes[idx].mapIndex = Audio.currentMap;
            } else {
                game.heroes[idx].active = false;
            }
        }
        for (int idx = 0; idx < 30; idx++) {
            game.heroes[idx].roleIndex = DataTable.readValue(4993, idx + slot * 30);
        }
        try {
            for (int idx = 8; idx < 30; idx++) {
                game.heroes[idx].selectRole(game.heroes[idx].roleIndex);
            }
        } catch (Exception e) {
        }
        for (int idx = 0; idx < 30; idx++) {
            game.heroes[idx].setHeroX(DataTable.readValue(6434, idx + slot * 30));
        }
        for (int idx = 0; idx < 30; idx++) {
            game.heroes[idx].setHeroY(DataTable.readValue(9314, idx + slot * 30));
        }
        for (int idx = 0; idx < 30; idx++) {
            game.heroes[idx].setHeroDirection(DataTable.readValue(12193, idx + slot * 30));
        }
        for (int idx = 0; idx < 8; idx++) {
            for (int j = 0; j < 30; j++) {
                game.heroes[idx].knownSkills[j] = (byte) DataTable.readValue(13633, idx * 30 + j + slot * 240);
                DataTable.writeValue(game.heroes[idx].knownSkills[j], 13633, idx * 30 + j + slot * 240);
            }
        }
        for (int idx = 0; idx < 8; idx++) {
            for (int j = 0; j < 4; j++) {
                game.heroes[idx].equipIds[j] = (byte) DataTable.readValue(25921, (idx << 2 << 2) + (j << 2) + (slot << 7));
                game.heroes[idx].equipLevels[j] = (byte) DataTable.readValue(25921, (idx << 2 << 2) + (j << 2) + 1 + (slot << 7));
                game.heroes[idx].equipBonus[j] = (byte) DataTable.readValue(25921, (idx << 2 << 2) + (j << 2) + 2 + (slot << 7));
                game.heroes[idx].equipQuality[j] = (byte) DataTable.readValue(25921, (idx << 2 << 2) + (j << 2) + 3 + (slot << 7));
            }
        }
        for (int idx = 0; idx < 4; idx++) {
            partnerSlots[idx] = (byte) DataTable.readValue(32065, idx + (slot << 3));
        }
        for (int idx = 0; idx < itemCounts.length; idx++) {
            itemCounts[idx] = (byte) DataTable.readValue(32833, idx + slot * 30);
        }
        int count = DataTable.readValue(34274, slot);
        for (int idx = 0; idx < count << 2; idx++) {
            char ch = (char) DataTable.readValue(34369, idx + slot * 1200);
            inventory.append(ch);
        }
        for (int idx = 0; idx < game.sequencer.vars.length; idx++) {
            game.sequencer.vars[idx] = (byte) DataTable.readValue(91969, idx + slot * 30);
        }
        for (int idx = 0; idx < this.eventFlags.length; idx++) {
            this.eventFlags[idx] = (byte) DataTable.readValue(93409, idx + (slot << 8));
        }
        for (int idx = 0; idx < Audio.tiles.length; idx++) {
            Audio.tiles[idx] = (short) DataTable.readValue(105698, idx + slot * 65);
        }
        for (int idx = 0; idx < Audio.flags.length; idx++) {
            Audio.flags[idx] = (byte) DataTable.readValue(111937, idx + slot * 65);
        }
        game.releaseImages();
        GameScreen.requestState(16);
        game.loadMap(Audio.currentMap - 1, game.heroes[0].getHeroX() >> 4, game.heroes[0].getHeroY() >> 4);
        game.setState(0);
        showingMessage = false;
        game.heroes[0].consumeAction();
        DataTable.resetInput();
        setWeather(weatherKind);
    }
}
