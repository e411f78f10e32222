/*
 * Interprets a bytecode script whose commands are grouped into segments. loadScript reads
 * per-command argument counts and the packed code, startSegment begins a segment, and runCommand
 * dispatches one command by its opcode byte. Most commands act on GameView and then call step,
 * which advances pc and runs the next command, so a run of such commands executes within one call.
 * Commands that hand control to the game, such as walks, battles, text, scenes and fades, return
 * without stepping and leave the next step to the caller. Segment calls, conditional skips and
 * jump tables are tracked through inCall, skipElse and inBranch, and stop resets all of them.
 */
import java.io.DataInputStream;

public final class ScriptRunner
{

    private GameView game;
    /**
     * Thirty byte variables: opcode 13 tests them, 44 indexes with them and 24 increments them;
     * byte addition wraps past 127.
     */
    public byte vars[];
    /**
     * pc and the segment bounds are command indices, not byte offsets; commandOffsets converts an
     * index to its position in code.
     */
    private int segStart;
    private int segEnd;
    private int pc;
    public boolean running;
    private int commandCount;
    private int numSegs;
    /**
     * First command index of each segment; a segment ends where the next begins, and the last ends
     * at commandCount.
     */
    private short segOffsets[];
    private byte argCounts[];
    private short commandOffsets[];
    private byte code[];
    /**
     * Set while a called segment runs; returnEnd and returnPc hold the caller's end and resume
     * point. Only one level is saved, so a nested call overwrites them.
     */
    public boolean inCall;
    public int returnEnd;
    public boolean skipElse;
    /**
     * Set by opcode 44 after jumping into a table entry, and cleared only by opcode 45 or stop.
     */
    public boolean inBranch;
    public int branchEnd;
    public int returnPc;
    public int hold;

    public ScriptRunner(GameView v)
    {
        running = false;
        inCall = false;
        returnEnd = 0;
        skipElse = false;
        inBranch = false;
        branchEnd = 0;
        returnPc = 0;
        hold = 0;
        game = v;
        vars = new byte[30];
    }

    /**
     * Reads the command and segment counts as signed shorts, the segment start indices, then one
     * argument count per command. Each command is one opcode byte plus its arguments, so offsets
     * are a running sum: counts 2, 0, 3 give offsets 0, 3, 4 and an 8-byte code array. Exceptions
     * are swallowed.
     */
    public final void loadScript(DataInputStream in)
    {
        try
        {
            commandCount = in.readShort();
            numSegs = in.readShort();
            segOffsets = new short[numSegs];
            argCounts = new byte[commandCount];
            commandOffsets = new short[commandCount];
            for(int i = 0; i < numSegs; i++)
                segOffsets[i] = in.readShort();

            short offset = 0;
            for(int i = 0; i < commandCount; i++)
            {
                argCounts[i] = in.readByte();
                commandOffsets[i] = offset;
                offset += argCounts[i] + 1;
            }

            code = new byte[offset];
            in.readFully(code);
        }
        catch(Exception exception) { }
    }

    /**
     * The segment's first command runs immediately, so the whole segment may run before this
     * returns.
     */
    public final void startSegment(int seg)
    {
        running = true;
        segStart = segOffsets[seg];
        pc = segStart;
        if(seg == numSegs - 1)
            segEnd = commandCount;
        else
            segEnd = segOffsets[seg + 1];
        runCommand(pc);
    }

    /**
     * When not running, this returns the game to state 0; this is how the script ends after opcode
     * 35 clears running.
     */
    public final void step()
    {
        if(!running)
        {
            game.setState(0);
            return;
        }
        // Inside a branch, pc goes back to the branch end unless a nested call is pending.
        if(!inCall && inBranch)
            pc = branchEnd;
        // At the segment end, a pending call restores the caller's end and resume point and runs
        // from there; otherwise the script stops.
        if(++pc >= segEnd)
        {
            if(inCall)
            {
                inCall = false;
                segEnd = returnEnd;
                pc = returnPc;
                if(pc < segEnd)
                    runCommand(pc);
                else
                    stop();
            } else
            {
                stop();
            }
            return;
        } else
        {
            runCommand(pc);
            return;
        }
    }

    /**
     * Resets every control field and returns the game to state 0, so the next startSegment begins
     * clean.
     */
    public final void stop()
    {
        skipElse = false;
        inBranch = false;
        branchEnd = 0;
        returnPc = 0;
        inCall = false;
        returnEnd = 0;
        segEnd = 0;
        segStart = 0;
        pc = 0;
        game.setState(0);
        running = false;
    }

    /**
     * Arguments are read as unsigned bytes (0 to 255) from just after the opcode; commands without
     * arguments get a null array.
     */
    private void runCommand(int id)
    {
        byte command = code[commandOffsets[id]];
        byte argCount;
        int args[];
        if((argCount = argCounts[id]) > 0)
        {
            args = new int[argCount];
            for(int i = 0; i < argCount; i++)
                args[i] = code[commandOffsets[id] + 1 + i] & 0xff;

        } else
        {
            args = null;
        }
        label0:
        switch(command)
        {
        case 13:
            // compare a variable; when the test fails the next command is skipped
            byte value = vars[args[0]];
            boolean matched;
            // Test kinds: 0 is greater, 1 is equal, 2 is less, and any other value counts as a
            // match.
            switch(args[1])
            {
            case 0:
                matched = value > args[2];
                break;

            case 1:
                matched = value == args[2];
                break;

            case 2:
                matched = value < args[2];
                break;

            default:
                matched = true;
                break;
            }
            // On a match, skipElse lets a later opcode 14 skip the command after it; on a miss,
            // pc++ makes step skip the next command. At pc 5, a miss runs command 7 next.
            if(matched)
                skipElse = true;
            else
                pc++;
            step();
            break;

        // Else marker: after a matched test it skips the command that follows and clears the flag;
        // after a failed test it just continues.
        case 14:
            if(skipElse)
            {
                skipElse = false;
                pc++;
            }
            step();
            break;

        case 6:
        default:
            step();
            break;

        case 48:
            game.party.setWeather(args[0]);
            step();
            break;

        // Sets the flag for map args[0]+1; the map is refreshed only if that map is shown and the
        // flag is set to 1.
        case 47:
            Audio.flags[args[0] + 1] = (byte)args[1];
            if(Audio.currentMap == args[0] + 1 && args[1] == 1)
                game.map.refresh();
            step();
            // Jump table of n = args[1] entries. When the variable v is below n, command pc+v+1
            // runs; later steps resume just after branchEnd = pc+n until opcode 45 clears
            // inBranch. Otherwise the table is jumped over. At pc 10 with n 3 and v 1, command 12
            // runs, then step goes to 14.
            break;

        // When the DataTable value for this entry is not positive, the scene switches and the
        // script pauses without stepping.
        case 46:
            if(DataTable.readValue(115252, 0 + args[0]) <= 0)
            {
                game.ui.painter.switchScene(args[0], false, false);
                return;
            }
            step();
            break;

        case 45:
            branchEnd = 0;
            inBranch = false;
            step();
            break;

        case 44:
            byte varValue = vars[args[0]];
            branchEnd = pc + args[1];
            if(varValue < args[1])
            {
                pc += varValue + 1;
                inBranch = true;
                runCommand(pc);
                break;
            }
            pc = branchEnd;
            step();
            break;

        case 43:
            game.party.partnerSlots[args[0]] = (byte)args[1];
            step();
            break;

        // A value of 1 joins hero args[0] at full HP and MP, and also seats the hero in heroSlots
        // if fewer than three heroes were joined before this one. Any other value only clears the
        // seat and leaves joinedHeroes unchanged.
        case 42:
            if(args[1] == 1)
            {
                int count = 0;
                for(int i = 0; i < 8; i++)
                    if(game.party.joinedHeroes[i] != 0)
                        count++;

                if(count < 3)
                    game.party.heroSlots[args[0]] = 1;
                game.party.joinedHeroes[args[0]] = (byte)args[1];
                game.heroes[args[0]].currentHp = game.heroes[args[0]].calcMaxHp();
                game.heroes[args[0]].currentMp = game.heroes[args[0]].calcMaxMp();
            } else
            {
                game.party.heroSlots[args[0]] = 0;
            }
            step();
            break;

        // Opcodes with an empty body neither act nor step, so the script pauses on them.
        case 41:
            break;

        // Frees images and hands control to game state 17 or 21 without stepping.
        case 40:
            game.releaseImages();
            if(args[0] == 0)
                game.setState(17);
            else
                game.setState(21);
            break;

        case 39:
            break;

        case 38:
            break;

        case 37:
            break;

        case 36:
            break;

        // Opens the shop state; with one argument, tier and quality default to 0. Clearing running
        // makes the next step end the script.
        case 35:
            game.shopKind = args[0];
            if(argCount > 1)
            {
                game.shopTier = args[1];
                game.shopQuality = args[2];
            } else
            {
                game.shopTier = 0;
                game.shopQuality = 0;
            }
            game.setState(16);
            running = false;
            break;

        case 34:
            break;

        case 33:
            break;

        case 27:
            break;

        case 25:
            break;

        case 24:
            vars[args[0]] += args[1];
            step();
            break;

        case 23:
            break;

        case 22:
            break;

        // Teaches skill args[1] to hero args[0]. If the skill is already known, this only steps;
        // otherwise the skill goes into the first negative slot, and nothing is added if no slot
        // is negative. A nonzero args[2] shows a message with the skill's name instead of
        // stepping.
        case 21:
            for(int i = 0; i < 30; i++)
            {
                if(game.heroes[args[0]].knownSkills[i] == args[1])
                {
                    step();
                    break label0;
                }
                if(game.heroes[args[0]].knownSkills[i] < 0)
                {
                    game.heroes[args[0]].knownSkills[i] = (byte)args[1];
                    game.heroes[args[0]].knownSkillCount++;
                    break;
                }
            }

            if(args[2] != 0)
                game.showMessage((new StringBuffer()).append("\u5B66\u4F1A").append(game.skillNames.lookup(args[1])).toString(), 1);
            else
                step();
            break;

        case 20:
            game.party.eventFlags[args[0]] = 1;
            step();
            break;

        // An optional third argument supplies the high byte of the text id, so ids above 255 fit:
        // args 4, 1, 2 give 4 + 512 = 516.
        case 19:
            if(argCount == 2)
                game.showSceneText(args[0], args[1]);
            else
                game.showSceneText(args[0] + (args[2] << 8), args[1]);
            break;

        case 18:
            game.heroes[args[0]].active = false;
            step();
            break;

        // Four arguments place hero args[0]. Five bind role row args[1] to slot args[0]+8 first
        // and then place it; a failed role load is ignored and the hero is still shown.
        case 17:
            if(argCount == 4)
                showHero(args[0], args[1], args[2], args[3]);
            if(argCount == 5)
            {
                int roleSlot = args[0];
                int roleRow = args[1];
                int cx = args[2];
                int cy = args[3];
                int facingDir = args[4];
                try
                {
                    game.heroes[roleSlot + 8].selectRole(roleRow);
                }
                catch(Exception exception)
                {
                }
                showHero(roleSlot + 8, cx, cy, facingDir);
            }
            step();
            break;

        case 15:
            game.party.eventFlags[args[0]] = 0;
            step();
            break;

        case 12:
            // call another segment, then resume after this command
            inCall = true;
            returnEnd = segEnd;
            // Inside a jump table, the return point is just past the table end rather than past
            // this command.
            if(inBranch)
                returnPc = branchEnd + 1;
            else
                returnPc = pc + 1;
            startSegment(args[0]);
            break;

        case 10:
            game.heroes[args[0]].setHeroDirection(args[1]);
            step();
            break;

        case 9:
            hold = args[0];
            game.setState(5);
            break;

        case 8:
            game.map.focusTile(args[0] - 7, args[1] - 10);
            step();
            break;

        // Tile coordinates are shifted to pixels; the script waits here without stepping.
        case 7:
            game.map.moveCamera(args[0] << 4, args[1] << 4);
            break;

        case 4:
            game.setState(6);
            game.setFadeMode(args[0]);
            break;

        // mapJustLoaded lets the next Role.tryMove keep its step on the new map even if blocked.
        case 3:
            game.loadMap(args[0], args[1], args[2]);
            game.mapJustLoaded = true;
            step();
            break;

        // The form depends on the argument count; the two- and four-argument forms replace a zero
        // last argument with 1. Any other count starts nothing and still does not step.
        case 2:
            if(argCount == 2)
                game.party.startBattle(args[0], 1, 0, 0, args[1] == 0 ? 1 : args[1]);
            if(argCount == 4)
                game.party.startBattle(args[0], args[1], 0, 0, args[3] == 0 ? 1 : args[3]);
            if(argCount == 5)
                game.party.startBattle(args[0], args[1], args[2], args[3], args[4]);
            break;

        // Uses the same high-byte id encoding as opcode 19.
        case 1:
            if(argCount == 1)
                game.startScene(args[0], 0);
            else
                game.startScene(args[0] + (args[1] << 8), 0);
            break;

        // Scripted walk: pendingSteps is steps times a quarter of the tile width, so 3 steps with
        // a 16-pixel tile give 12. The long form targets slot args[0]+8 and ignores args[1]. The
        // script then waits in game state 7.
        case 0:
            if(argCount == 3)
            {
                int role = args[0];
                int direction = args[1];
                int steps = args[2];
                game.walkingRole = role;
                game.walkDirection = direction;
                game.pendingSteps = steps * Audio.tileWidth / 4;
            } else
            {
                int role = args[0];
                int direction = args[2];
                int steps = args[3];
                game.walkingRole = role + 8;
                game.walkDirection = direction;
                game.pendingSteps = steps * Audio.tileWidth / 4;
            }
            game.setState(7);
            break;
        }
    }

    /**
     * Tile coordinates become pixels by shifting by 4, and the hero is tied to the map shown
     * (currentMap) so drawHero will show it.
     */
    private void showHero(int heroId, int x, int y, int dir)
    {
        game.heroes[heroId].active = true;
        game.heroes[heroId].setHeroX(x << 4);
        game.heroes[heroId].setHeroY(y << 4);
        game.heroes[heroId].setHeroDirection(dir);
        game.heroes[heroId].mapIndex = Audio.currentMap;
    }
}
