/*
 * Holds per-role stat tables, read once from binary streams into static parallel arrays, and
 * per-character instances that combine one table row, a level and four equipment slots into
 * derived stats. loadRoleTable and loadSkillTable must run before selectRole or any calc or
 * ForLevel method, because those index the static arrays by row. selectRole fills a character from
 * its row and builds body and face Actor objects from the game's animation bank. The calc methods
 * add item bonuses from BattleScene tables to the level-scaled base. Movement and drawing go
 * through the body Actor, and tryMove checks the game map before keeping a step.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Role
{

    /**
     * Number of rows read by loadRoleTable; every role array below has this length and is indexed
     * by role row.
     */
    private static int  rowCount;
    /**
     * Parallel role arrays: entry i of each belongs to role row i and is filled in stream order by
     * loadRoleTable.
     */
    private static int  baseHp[];
    private static short baseMp[];
    private static short baseAttack[];
    private static short baseDefense[];
    public static byte  baseCrit[];
    private static byte  baseRoot[];
    private static byte  bodyAnimTable[];
    public static byte   faceAnimTable[];
    public static byte   battleFigure[];
    public static int   equipMask[];
    public static byte   startLevel[];
    private static short baseExp[];
    private static short baseSkill[];
    public static byte  attackStyle[];
    private static byte  skillSlot2[];
    private static byte  skillSlot3[];
    public static byte   dropItem[];
    public static byte   attackRange[];
    public static byte   attackEffect[];
    /**
     * drawHero skips inactive characters; ScriptRunner sets this through showHero and clears it
     * with opcode 18.
     */
    public boolean active;
    /**
     * Skill ids; ScriptRunner opcode 21 writes into the first negative slot and bumps
     * knownSkillCount for each skill it adds.
     */
    public byte knownSkills[];
    public int knownSkillCount;
    public int level;
    /**
     * drawHero shows this character only while this equals Audio.currentMap.
     */
    public int mapIndex;
    /**
     * Parallel skill arrays of this length, indexed by skill id and filled by loadSkillTable.
     */
    private static int  skillCount;
    public static short skillEffect[];
    public static byte   skillType[];
    private static byte   skillRange[];
    private static byte   skillTarget[];
    public static byte   skillPose[];
    public static byte   skillStyle[];
    public static byte   skillPower[];
    private static byte   skillCost[];
    private static byte   skillTimer[];
    /**
     * Compared with game.currentHero in tryMove and consumeAction; tryMove also treats 0 and
     * values of 16 or more specially.
     */
    public int heroIndex;
    public int roleIndex;
    private byte bodyAnim;
    private byte faceAnim;
    public Actor body;
    public Actor face;
    /**
     * Set through setState, where state 0 rewinds the body animation.
     */
    public byte state;
    public int currentHp;
    public int currentMp;
    /**
     * Four equipment slots kept as parallel arrays; a negative equipIds entry marks an empty slot,
     * and the other three arrays are read only for filled slots.
     */
    public short equipIds[];
    public short equipLevels[];
    public short equipBonus[];
    public short equipQuality[];
    public int experience;

    /**
     * Reads a one-byte row count, then each row field by field in a fixed order: int, three
     * shorts, five bytes, int, byte, two shorts, six bytes, which is 30 bytes per row. Any
     * exception is caught and ignored, and because the arrays are allocated before the loop, a
     * short stream leaves the remaining entries at zero.
     */
    public static void loadRoleTable(DataInputStream in)
    {
        try
        {
            // Read as unsigned, so the table holds at most 255 rows.
            rowCount = in.readUnsignedByte();
            baseHp = new int[rowCount];
            baseMp = new short[rowCount];
            baseAttack = new short[rowCount];
            baseDefense = new short[rowCount];
            baseCrit = new byte[rowCount];
            baseRoot = new byte[rowCount];
            bodyAnimTable = new byte[rowCount];
            faceAnimTable = new byte[rowCount];
            battleFigure = new byte[rowCount];
            equipMask = new int[rowCount];
            startLevel = new byte[rowCount];
            baseExp = new short[rowCount];
            baseSkill = new short[rowCount];
            attackStyle = new byte[rowCount];
            skillSlot2 = new byte[rowCount];
            skillSlot3 = new byte[rowCount];
            dropItem = new byte[rowCount];
            attackRange = new byte[rowCount];
            attackEffect = new byte[rowCount];
            for(int i = 0; i < rowCount; i++)
            {
                baseHp[i] = in.readInt();
                baseMp[i] = in.readShort();
                baseAttack[i] = in.readShort();
                baseDefense[i] = in.readShort();
                baseCrit[i] = in.readByte();
                baseRoot[i] = in.readByte();
                bodyAnimTable[i] = in.readByte();
                faceAnimTable[i] = in.readByte();
                battleFigure[i] = in.readByte();
                equipMask[i] = in.readInt();
                startLevel[i] = in.readByte();
                baseExp[i] = in.readShort();
                baseSkill[i] = in.readShort();
                attackStyle[i] = in.readByte();
                skillSlot2[i] = in.readByte();
                skillSlot3[i] = in.readByte();
                dropItem[i] = in.readByte();
                attackRange[i] = in.readByte();
                attackEffect[i] = in.readByte();
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Unsigned-byte count, then one short and eight bytes per skill (10 bytes each); as in
     * loadRoleTable, read failures are swallowed after allocation.
     */
    public static void loadSkillTable(DataInputStream in)
    {
        try
        {
            skillCount = in.readUnsignedByte();
            skillEffect = new short[skillCount];
            skillType = new byte[skillCount];
            skillRange = new byte[skillCount];
            skillTarget = new byte[skillCount];
            skillPose = new byte[skillCount];
            skillStyle = new byte[skillCount];
            skillPower = new byte[skillCount];
            skillCost = new byte[skillCount];
            skillTimer = new byte[skillCount];
            for(int i = 0; i < skillCount; i++)
            {
                skillEffect[i] = in.readShort();
                skillType[i] = in.readByte();
                skillRange[i] = in.readByte();
                skillTarget[i] = in.readByte();
                skillPose[i] = in.readByte();
                skillStyle[i] = in.readByte();
                skillPower[i] = in.readByte();
                skillCost[i] = in.readByte();
                skillTimer[i] = in.readByte();
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Shared game object, used for the animation bank, map, frame counter, mount flag and current
     * hero.
     */
    GameView game;
    int offsetX;
    int offsetY;

    /**
     * Known skills hold 30 slots and equipment four slots; callers treat a negative entry as
     * empty, but new arrays start at zero, so slots must be filled before use.
     */
    public Role(GameView v)
    {
        active = false;
        knownSkillCount = 0;
        level = 1;
        mapIndex = 0;
        experience = 0;
        game = v;
        knownSkills = new byte[30];
        equipIds = new short[4];
        equipLevels = new short[4];
        equipBonus = new short[4];
        equipQuality = new short[4];
    }

    /**
     * Rebinds this character to a role row and resets level to the row's start level and
     * experience to zero. A negative animation id leaves that actor null. IOException from the
     * bank propagates to the caller; ScriptRunner opcode 17 catches and ignores it.
     */
    public final void selectRole(int roleIndex)
        throws IOException
    {
        this.roleIndex = roleIndex;
        level = startLevel[this.roleIndex];
        experience = 0;
        bodyAnim = bodyAnimTable[roleIndex];
        faceAnim = faceAnimTable[roleIndex];
        // Old actors are released before being replaced, and both references are nulled so that a
        // negative id below leaves no stale actor.
        if(body != null)
            body.release();
        if(face != null)
            face.release();
        body = null;
        face = null;
        if(bodyAnim >= 0)
        {
            // Each actor reads its own stream, which is closed right after construction.
            DataInputStream stream = game.animBank.openStream(bodyAnim);
            body = new Actor(stream, bodyAnim, game);
            stream.close();
        }
        if(faceAnim >= 0)
        {
            DataInputStream stream = game.animBank.openStream(faceAnim);
            face = new Actor(stream, faceAnim, game);
            stream.close();
        }
        // currentHp and currentMp are set from base values here, not from level or equipment;
        // callers recompute with calcMaxHp and calcMaxMp when those matter.
        currentHp = baseHp[roleIndex];
        currentMp = baseMp[roleIndex];
        experience = 0;
        // The animation bank is closed once both actors are built, so this method owns its open and
        // close.
        game.animBank.close();
    }

    /**
     * Level value plus, for each filled slot, the item bonus and four times the slot's bonus plus
     * eight times its quality; with base 100, level 3, item bonus 10, bonus 1, quality 2 the
     * result is 100+26+10+4+16 = 156.
     */
    public final int calcMaxHp()
    {
        int max = hpForLevel(roleIndex, level);
        for(int i = 0; i < 4; i++)
        {
            short item;
            // A negative id marks an empty slot; otherwise the id indexes the BattleScene per-item
            // tables.
            if((item = equipIds[i]) >= 0)
                max += BattleScene.hpBonus[item] + (equipBonus[i] << 2) + (equipQuality[i] << 2 << 1);
        }

        return max;
    }

    /**
     * Same shape as calcMaxHp with smaller weights: item bonus plus two times the bonus plus four
     * times the quality per filled slot.
     */
    public final int calcMaxMp()
    {
        int max = mpForLevel(roleIndex, level);
        for(int i = 0; i < 4; i++)
        {
            short item;
            if((item = equipIds[i]) >= 0)
                max += BattleScene.mpBonus[item] + (equipBonus[i] << 1) + (equipQuality[i] << 1 << 1);
        }

        return max;
    }

    /**
     * Only items with a positive attack bonus add anything, and they add the bonus, the tier, the
     * slot's bonus and twice its quality.
     */
    public final int calcAttack()
    {
        int attack = attackForLevel(roleIndex, level);
        for(int i = 0; i < 4; i++)
        {
            short item;
            if((item = equipIds[i]) >= 0 && BattleScene.attackBonus[item] > 0)
                attack += BattleScene.attackBonus[item] + BattleScene.tiers[item] + (equipBonus[i] + (equipQuality[i] << 1));
        }

        return attack;
    }

    /**
     * Starts from defenseForLevel, which ignores level, and adds items with a positive defense bonus
     * in the same way as attack.
     */
    public final int calcDefense()
    {
        int defense = defenseForLevel(roleIndex, level);
        for(int i = 0; i < 4; i++)
        {
            short item;
            if((item = equipIds[i]) >= 0 && BattleScene.defenseBonus[item] > 0)
                defense += BattleScene.defenseBonus[item] + BattleScene.tiers[item] + (equipBonus[i] + (equipQuality[i] << 1));
        }

        return defense;
    }

    /**
     * The crit rate is capped at 80 after the equipment sum; half the tier is added, rounded
     * toward zero by integer division.
     */
    public final int calcCritRate()
    {
        int critRate = baseCrit[roleIndex];
        for(int i = 0; i < 4; i++)
        {
            short item;
            if((item = equipIds[i]) >= 0 && BattleScene.critRateBonus[item] > 0)
                critRate += BattleScene.critRateBonus[item] + BattleScene.tiers[item] / 2 + equipQuality[i];
        }

        if(critRate > 80)
            critRate = 80;
        return critRate;
    }

    /**
     * Equipment has no effect here; only the level-scaled row base counts.
     */
    public final int calcSkillBonus()
    {
        return skillForLevel(roleIndex, level);
    }

    /**
     * Uses the same equipment rule as calcAttack, applied to rootBonus. With base root 5, level 4,
     * and one item with rootBonus 3, tier 2, slot bonus 1 and quality 1, the result is 5+3+3+2+1+2
     * = 16.
     */
    public final int calcRoot()
    {
        int speed = rootForLevel(roleIndex, level);
        for(int i = 0; i < 4; i++)
        {
            short item;
            if((item = equipIds[i]) >= 0 && BattleScene.rootBonus[item] > 0)
                speed += BattleScene.rootBonus[item] + BattleScene.tiers[item] + (equipBonus[i] + (equipQuality[i] << 1));
        }

        return speed;
    }

    /**
     * Grows 13 per level above 1; a row base of 100 at level 10 gives 100 + 9*13 = 217.
     */
    public static int hpForLevel(int roleIndex, int level)
    {
        return baseHp[roleIndex] + (level - 1) * 13;
    }

    /**
     * Grows 5 per level above 1.
     */
    public static int mpForLevel(int roleIndex, int level)
    {
        return baseMp[roleIndex] + (level - 1) * 5;
    }

    /**
     * Grows 3 per level above 1.
     */
    public static int attackForLevel(int roleIndex, int level)
    {
        return baseAttack[roleIndex] + (level - 1) * 3;
    }

    /**
     * The level term is multiplied by zero, so defense equals the row base at every level.
     */
    public static int defenseForLevel(int roleIndex, int level)
    {
        return baseDefense[roleIndex] + 0 * (level - 1);
    }

    /**
     * Grows 1 per level above 1.
     */
    public static int rootForLevel(int roleIndex, int level)
    {
        return baseRoot[roleIndex] + (level - 1);
    }

    public static int skillForLevel(int roleIndex, int level)
    {
        return baseSkill[roleIndex] + (level - 1);
    }

    /**
     * Adds 20 per level above 1 below level 20, 1.5 times that from 20 to 29 (the shift adds
     * half), and double from 30 on. With base 50, level 25 gives 50 + 480 + 240 = 770, and level
     * 30 gives 50 + 1160 = 1210.
     */
    public static int expForLevel(int i, int level)
    {
        int exp = 0;
        if(level < 20)
            exp = baseExp[i] + (level - 1) * 20;
        else
        if(level < 30)
            exp = baseExp[i] + ((level - 1) * 20 + ((level - 1) * 20 >> 1));
        else
            exp = baseExp[i] + ((level - 1) * 20 << 1);
        return exp;
    }

    /**
     * Position lives on the body actor; with no body, reads return 0 and writes are dropped.
     */
    public final int getHeroX()
    {
        if(body == null)
            return 0;
        else
            return body.x;
    }

    public final int getHeroY()
    {
        if(body == null)
            return 0;
        else
            return body.y;
    }

    public final void setHeroX(int x)
    {
        if(body != null)
            body.x = x;
    }

    public final void setHeroY(int y)
    {
        if(body != null)
            body.y = y;
    }

    /**
     * Drawn only when active, on the map shown, and holding a body; maps 3 and 2 (currentMap) use
     * an offset draw, and map 2 currently passes zero offset.
     */
    public final void drawHero(Graphics g)
    {
        if(!active)
            return;
        if(mapIndex != Audio.currentMap)
            return;
        if(body == null)
            return;
        if(Audio.currentMap == 3)
        {
            body.drawOffset(g, true, 0, 0);
        } else
        if(Audio.currentMap == 2)
        {
            int yy = 0;
            body.drawOffset(g, true, 0, yy * (240 - body.y) / 320);
        } else
        {
            body.draw(g, true, false);
        }
    }

    /**
     * Moves the face actor to the given point before drawing, so its stored position is
     * overwritten on every call.
     */
    public final void drawFace(Graphics g, int x, int y)
    {
        if(face == null)
        {
            return;
        } else
        {
            face.x = x;
            face.y = y;
            face.draw(g, false, false);
            return;
        }
    }

    /**
     * Only state 0 has a side effect; body is not null-checked here, so a body must exist when 0
     * is passed.
     */
    public final void setState(byte state)
    {
        this.state = state;
        switch(state)
        {
        case 0:
            body.frame = 0;
            break;
        }
    }

    /**
     * Requires a face actor; the animation restarts at frame 0 for the new action.
     */
    public final void setFaceAction(byte action)
    {
        face.setAction(action);
        face.frame = 0;
    }

    public final void setHeroDirection(int direction)
    {
        if(body == null)
            return;
        body.setAction(direction);
    }

    /**
     * Acts only for the current hero: it clears the game's mounted flag and, if the body is on an
     * action of 4 or above (tryMove adds 4 to the direction while mounted), subtracts 4 and
     * rewinds to frame 0.
     */
    public final void consumeAction()
    {
        if(heroIndex != game.currentHero)
            return;
        game.mounted = false;
        if(body == null)
            return;
        if(body.action >= 4)
        {
            body.frame = 0;
            body.setAction(body.action - 4);
        }
    }

    public final int getHeroStatus()
    {
        if(body == null)
            return 0;
        else
            return body.getStatus();
    }

    /**
     * Moves one axis by steps pixels, then reverts on a blocked tile unless a map was just loaded;
     * that flag is cleared every call.
     */
    public final boolean tryMove(int dir, int steps)
    {
        if(body == null)
            return false;
        // The mounted offset of 4 keeps the mounted and walking animations apart, and
        // consumeAction undoes it.
        if(heroIndex == game.currentHero && game.mounted)
            setHeroDirection(dir + 4);
        else
            setHeroDirection(dir);
        int dirCode;
        // Direction 2 maps to code 8 (y grows), 3 to 4 (x shrinks), 1 to 6 (x grows), and 0 or any
        // other value to 2 (y shrinks). For example, code 4 moves x by steps*(0-1) and leaves y
        // alone, since (4-4)>>2 is 0.
        if(dir != 0)
        {
            if(dir == 2)
                dirCode = 8;
            else
            if(dir == 3)
                dirCode = 4;
            else
            if(dir == 1)
                dirCode = 6;
            else
                dirCode = 2;
        } else
        {
            dirCode = 2;
        }
        int code = dirCode;
        int oldX = body.x;
        int oldY = body.y;
        // bit 2 of the code selects horizontal movement, bit 1 the sign
        body.x += ((code & 4) >> 2) * steps * ((code & 2) - 1);
        body.y += (4 - (code & 4) >> 2) * steps * (1 - (code & 2));
        // Converts pixels to 16-pixel tiles; only the tile under the new position is checked.
        int tileX = body.x >> 4;
        int tileY = body.y >> 4;
        boolean canMove = true;
        // Walkability is checked only for the current hero and for characters with heroIndex 16 or
        // above.
        if(heroIndex == game.currentHero || heroIndex >= 16)
        {
            if(!game.map.isWalkable(tileX, tileY, body))
                canMove = false;
            else
                canMove = true;
        }
        // The current hero is also tested for blocking tiles, except while game.sceneState is 7.
        if(heroIndex == game.currentHero && game.sceneState != 7 && game.map.isBlocked(tileX, tileY, body))
            canMove = false;
        if(canMove)
        {
            setState((byte)1);
            // The character with heroIndex 0 animates every third game frame; everyone else animates
            // every frame.
            if(heroIndex == 0)
            {
                if(game.frameCounter % 3 == 0)
                    body.nextFrame();
            } else
            {
                body.nextFrame();
            }
        } else
        if(!game.mapJustLoaded)
        {
            setState((byte)0);
            body.x = oldX;
            body.y = oldY;
        }
        // Clearing the flag here limits the exemption to the first move after ScriptRunner opcode
        // 3 loads a map.
        game.mapJustLoaded = false;
        return canMove;
    }

    /**
     * Level stops rising at 49; HP and MP are refilled to the new maxima, which include equipment.
     */
    public final void levelUp()
    {
        if(level < 49)
        {
            level++;
            currentHp = calcMaxHp();
            currentMp = calcMaxMp();
        }
    }
}
