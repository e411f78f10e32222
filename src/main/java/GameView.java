/*
 * The game's central screen controller: a state machine keyed by sceneState, whose paint method
 * runs once per frame, reads DataTable.keyState and then updates and draws the current screen. The
 * screens are walking on the map, a paged dialogue box, timed messages, fades, the main,
 * equipment, inventory, party and system menus, shops with their confirm dialogs, save slots, two
 * endings and the loading screens. setState is the single entry to a new screen; it records the
 * previous one, restarts the per-screen frame count and resets that screen's cursor or list.
 * Dialogue text comes from the tables read by readSceneData together with the speakerNames and
 * descTable string tables. Game data lives in the shared BattleScene party, the Audio map and the
 * Role heroes. When a screen finishes a scripted step it hands control back through
 * sequencer.step.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameView {
    ImageBank imageBank;
    /**
     * Number of the screen paint draws this frame. In the shown code only setState writes it, and
     * it selects one case of paint's switch.
     */
    public int sceneState;
    GameScreen ui;
    public Actor[] actors;
    public StringBuffer buffer;
    /**
     * State that was current before the latest setState. Kind 2 messages return here when they
     * expire, so a message opened right after setState(16) goes back to 16.
     */
    private int prevState = 0;
    private int spareCount = 0;
    /**
     * Makes the loading screen (state 26) call party.loadState(0) only once, however many frames
     * that screen stays up.
     */
    private boolean mapLoaded = false;
    /**
     * Makes state 25 run startNewGame only once while its screen is shown.
     */
    private boolean newGameStarted = false;
    public int menuType = 0;
    /**
     * Riding flag. It raises the walking step and the camera step from 4 to 8 pixels and decides
     * which branch key 57 takes.
     */
    public boolean mounted = false;
    /**
     * Counts tick calls. drawWorld advances the map animation only when this value is even, which
     * is every other tick.
     */
    public int frameCounter;
    private long startTime;
    public ImageBank mapBank;
    public ImageBank frameImages;
    public ImageBank battleFigures;
    public ImageBank animBank;
    Audio map;
    /**
     * initHeroes fills 30 entries. Only the first 8 get a role, stats and equipment slots there.
     * Index 8 is the figure animated in ending state 17.
     */
    Role[] heroes;
    boolean[] heroActive;
    byte[] heroFlags;
    /**
     * Index into heroes of the hero the player walks with. The camera, the direction keys and the
     * main-menu portrait follow it.
     */
    public int currentHero = 0;
    public boolean mapJustLoaded = false;
    /**
     * Data for a scripted walk in state 7: walkingRole moves in walkDirection by 4 pixels a frame
     * for pendingSteps frames.
     */
    public int walkDirection;
    public int pendingSteps;
    public int walkingRole;
    private int sceneCount;
    private int speakerCount;
    /**
     * Indexed by speaker id. Each value plus 43 is an imageBank index for that speaker's portrait,
     * and a negative value means no portrait.
     */
    private byte[] speakerPortraits;
    private int entryCount;
    private byte[] entrySpeakers;
    private byte[] entryTypes;
    /**
     * sceneOffsets[s] is the index of scene s's first entry in entrySpeakers and descTable, and
     * sceneEntryCounts[s] is the number of consecutive entries in that scene. A scene with offset
     * 40 and count 3 uses entries 40, 41 and 42.
     */
    private short[] sceneOffsets;
    private byte[] sceneEntryCounts;
    private int entryIndex;
    private int sceneNum;
    public StringTable speakerNames;
    public StringTable descTable;
    public StringTable heroNames;
    public StringTable skillNames;
    /**
     * Index of the first wrapped line shown in the dialogue box. It advances by 3 per page because
     * the box has three rows.
     */
    private int firstLine;
    private int currentSpeaker;
    /**
     * Result of StringTable.wrapLines. Element 0 is the line count and element i + 1 is the
     * character length of line i; drawTextBox cuts text into those slices.
     */
    private byte[] lineLengths;
    private String text;
    /**
     * Frames since the current page or message began. In drawTextBox it is the number of
     * characters typed so far across the visible rows; in state 2 it is compared with
     * messageFrames.
     */
    int textTick = 0;
    /**
     * While true, a page is revealed one character per frame. A confirm press while the page is
     * still typing sets it false, and the whole page then shows at once.
     */
    private boolean typing = true;
    /**
     * Recomputed by every drawTextBox call. It becomes true once the last visible row of the page
     * is fully shown, and only then does confirm turn the page instead of ending the typing.
     */
    private boolean waitingInput = false;
    private int colorCurrent;
    /**
     * 0 draws the default text colour. 1 means a colour marker has opened a coloured run. 2 means
     * the page turned inside a run, so drawTextBox keeps colorCurrent instead of resetting it.
     */
    private int colorMode = 0;
    /**
     * RGB colours chosen by the markers 'A' to 'D' in dialogue text; a marker's offset from 'A' is
     * its index here.
     */
    private int[] colorPalette = { 16711680, 43520, 255, 5592405 };
    private int selectedActor = -1;
    /**
     * Kind passed to showMessage. 0 draws over a black screen, 1 over the map, 2 over backdrop 3
     * and then returns to prevState, and 3 only raises party.showingMessage and leaves the state
     * alone.
     */
    private int textKind = 0;
    /**
     * Frames a message stays up; state 2 ends the message once textTick reaches this value.
     */
    public int messageFrames = 0;
    /**
     * Width of one wide glyph in the shared font. It is the unit for message wrapping and for
     * spacing the save-slot rows.
     */
    private static int charWidthCjk = DataTable.font.stringWidth("菜");
    /**
     * Message characters per row: the glyphs that fit in 220 pixels, minus one. A 12-pixel glyph
     * gives 220 / 12 = 18, then 17.
     */
    private static int charsPerLine = 220 / charWidthCjk - 1;
    ScriptRunner sequencer;
    BattleScene party;
    /**
     * Hero and equipment slot (0 to 3) shown on the equipment screen; state 13 equips into this
     * pair.
     */
    int selectedHero;
    int selectedSlot;
    int inventoryTab;
    /**
     * shopKind chooses what state 16 offers: 0 equipment to buy, 1 potions to buy, 2 owned
     * equipment to sell. shopTier goes to party.buildList, and shopQuality is the quality given to
     * every bought piece.
     */
    public int shopKind;
    public int shopQuality;
    public int shopTier;
    /**
     * When set, the back key on the save slots returns to walking instead of the system menu, and
     * the flag is cleared.
     */
    boolean backToMap = false;
    /**
     * Frames since the last setState. Most menus ignore keys until it passes 2, and the endings
     * use it as their timeline.
     */
    int frameTick;
    /**
     * Row cursor shared by the main menu, the shop, party, system, save-slot and state 23 menus;
     * setState resets it for most of them.
     */
    int cursor;
    /**
     * fadeMode picks the fade drawn in state 6, fadeSteps counts its remaining frames down to -1,
     * and fadeBlack keeps 80-pixel bars on the map after fade mode 0.
     */
    private int fadeMode = 0;
    private int fadeSteps = 0;
    private boolean fadeBlack = false;

    /**
     * Only ui and buffer are set here. party, sequencer, the image banks and heroes must be
     * assigned before paint reaches a state that uses them.
     */
    public GameView(GameScreen ui) {
        this.ui = ui;
        buffer = new StringBuffer();
    }

    /**
     * Enters a new screen. It records prevState, restarts frameTick, clears both key fields, and
     * then the case for the new state resets its cursor or rebuilds the list it draws.
     */
    public final void setState(int state) {
        prevState = sceneState;
        sceneState = state;
        frameTick = 0;
        // 268435455 matches no key case in paint, so the key that caused the switch is not seen
        // again by the new screen.
        DataTable.keyState = 268435455;
        DataTable.keyHeld = 268435455;
        switch (state) {
            case 0:
                frameTick = 0;
                return;

            // Dialogue and message states restart at entry 0 with no page waiting and no colour
            // run open.
            case 1:
            case 2:
                entryIndex = 0;
                textTick = 0;
                waitingInput = false;
                colorMode = 0;
                return;

            // The inventory opens on tab 0 with the potion list built from itemCounts. It then
            // falls through to clear cursor the same way states 8 and 12 do.
            case 10:
                inventoryTab = 0;
                party.buildFilteredList(party.itemCounts);
                party.skillCursor = 0;
                // fall through

            case 8:
            case 12:
                cursor = 0;
                break;

            case 9:
                // The selection starts on the first hero whose joinedHeroes entry is above zero.
                for (int i = 0; i < 8; i++)
                    if (party.joinedHeroes[i] > 0) {
                        selectedHero = i;
                        break;
                    }

                selectedSlot = 0;
                return;

            // The party list is built from joinedHeroes, so its row 0 is hero 0.
            case 11:
                cursor = 0;
                party.buildFilteredList(party.joinedHeroes);
                return;

            case 13:
                party.itemCursor = 0;
                return;

            // The shop list depends on shopKind and shopTier and has to be built before state 16
            // reads party.listText.
            case 16:
                cursor = 0;
                party.buildList(shopKind, shopTier);
                return;

            case 18:
            case 23:
                cursor = 0;
                return;

            default:
                break;
        }
    }

    /**
     * Runs once per frame. It advances frameTick, and the current state's case then reads
     * DataTable.keyState, updates the game and draws. A case that calls setState or sequencer.step
     * partway through still finishes drawing with its own code for that frame.
     */
    public final void paint(Graphics graphics) {
        frameTick++;
        switch (sceneState) {
            case 1: {
                drawWorld(graphics);
                // The confirm keys (-5, -6 and the number key 5, code 53) either finish the page
                // being typed or turn the page once it is complete.
                switch (DataTable.keyState) {
                    case -5:
                    case -6:
                    case 53:
                        if (waitingInput) {
                            typing = true;
                            // A colour run still open when the page turns stays open on the new
                            // page (mode 2).
                            if (colorMode == 1)
                                colorMode = 2;
                            firstLine += 3;
                            textTick = 0;
                            // lineLengths[0] is the line count of the current entry.
                            if (firstLine >= lineLengths[0]) {
                                entryIndex++;
                                waitingInput = false;
                                // Next entry of the same scene: the text is the speaker's name,
                                // the separator and descTable line sceneOffsets[sceneNum] +
                                // entryIndex, wrapped again from its first line.
                                if (entryIndex < sceneEntryCounts[sceneNum]) {
                                    currentSpeaker = entrySpeakers[sceneOffsets[sceneNum] + entryIndex];
                                    text = speakerNames.lookup(currentSpeaker) + "："
                                    + descTable.lookup(sceneOffsets[sceneNum] + entryIndex);
                                    lineLengths = StringTable.wrapLines(text, 220, 7);
                                    firstLine = 0;
                                    waitingInput = false;
                                } else {
                                    // The scene is over. Control returns to the script, and the
                                    // box is not drawn this frame.
                                    sequencer.step();
                                    waitingInput = false;
                                    return;
                                }
                            }
                        } else {
                            typing = false;
                        }
                        break;
                }
                drawTextBox(graphics);
                return;
            }

            case 2:
                // drawMessage advances textTick, so a message ends by itself after messageFrames
                // frames without any key. After that, kind 3 only drops party.showingMessage, and
                // a message shown inside a script call resumes the script instead of leaving the
                // state.
                if (textTick < messageFrames) {
                    if (textKind == 1) {
                        drawWorld(graphics);
                    } else if (textKind == 2) {
                        graphics.drawImage(ui.backdrops.get(3), 0, 0, 20);
                    } else if (textKind == 0) {
                        DataTable.fillScreen(0);
                    }
                    drawMessage(graphics);
                } else if (textKind == 3)
                    party.showingMessage = false;
                else if (sequencer.inCall)
                    sequencer.step();
                else {
                    // Kind 2 returns to the screen that opened the message and other kinds return
                    // to walking. text is cleared only on this path.
                    if (textKind == 2)
                        setState(prevState);
                    else
                        setState(0);
                    text = null;
                }
                return;

            case 10:
                drawInventory(graphics);
                return;

            case 8:
                drawWorld(graphics);
                drawMainMenu(graphics);
                return;

            case 12:
                drawSystemMenu(graphics);
                return;

            case 3:
                party.render(graphics);
                return;

            case 24:
                return;

            // Walking. The camera eases toward the hero at the walking speed and the world is
            // drawn. Then one key moves the hero or opens a menu; with no key, the map gets a
            // chance to fire an event.
            case 0: {
                if (mounted)
                    scrollMap(heroes[currentHero].getHeroX(), heroes[currentHero].getHeroY(), 8);
                else
                    scrollMap(heroes[currentHero].getHeroX(), heroes[currentHero].getHeroY(), 4);
                drawWorld(graphics);

                // a held direction key wins over a pressed one
                int key = DataTable.keyState;
                switch (DataTable.keyHeld) {
                    case -1:
                    case -2:
                    case -3:
                    case -4:
                    case 50:
                    case 56:
                    case 52:
                    case 54:
                        key = DataTable.keyHeld;
                        break;
                }

                int stepPixels = mounted ? 8 : 4;
                // The number keys 2, 8, 4 and 6 are paired with -1, -2, -3 and -4 and map to
                // directions 0, 2, 3 and 1, so 0 is up, 1 right, 2 down and 3 left. The hero moves
                // only while its state is 0 or 1.
                switch (key) {
                    case -1:
                    case 50:
                        switch (heroes[currentHero].state) {
                            case 0:
                            case 1:
                                moveHero(currentHero, 0, stepPixels);
                                break;
                        }
                        break;

                    case -2:
                    case 56:
                        switch (heroes[currentHero].state) {
                            case 0:
                            case 1:
                                moveHero(currentHero, 2, stepPixels);
                                break;
                        }
                        break;

                    case -3:
                    case 52:
                        switch (heroes[currentHero].state) {
                            case 0:
                            case 1:
                                moveHero(currentHero, 3, stepPixels);
                                break;
                        }
                        break;

                    case -4:
                    case 54:
                        switch (heroes[currentHero].state) {
                            case 0:
                            case 1:
                                moveHero(currentHero, 1, stepPixels);
                                break;
                        }
                        break;

                    // Riding toggle. It is refused while not riding on a map whose outdoorFlags
                    // entry is 0. Otherwise it needs a positive value at (115252, 8); without one,
                    // switchScene(8) runs instead.
                    case 57:
                        if (!mounted && Audio.outdoorFlags[Audio.currentMap] == 0) {
                            showMessage("这里不能骑马", 1);
                        } else if (DataTable.readValue(115252, 8) > 0) {
                            // Already riding: the hero's consumeAction is called.
                            if (mounted)
                                heroes[currentHero].consumeAction();
                            else {
                                Role r;
                                if ((r = heroes[currentHero]).heroIndex == r.game.currentHero) {
                                    r.game.mounted = true;
                                    // Mounting moves a body action below 4 up by 4 and restarts
                                    // its frame, so actions 0 to 3 become 4 to 7.
                                    if (r.body != null && r.body.action < 4) {
                                        r.body.frame = 0;
                                        r.body.setAction(r.body.action + 4);
                                    }
                                }
                            }
                        } else {
                            ui.painter.switchScene(8, false, false);
                        }
                        break;

                    // -7 opens the main menu (state 8) and -6 opens the state 23 menu.
                    case -7:
                        setState(8);
                        break;

                    case -6:
                        setState(23);
                        break;

                    // No movement key: a walking hero (state 1) is set back to 0, and
                    // map.fireEvent receives the hero's body on every such frame.
                    default:
                        switch (heroes[currentHero].state) {
                            case 1:
                                heroes[currentHero].setState((byte) 0);
                                break;
                        }
                        map.fireEvent(heroes[currentHero].body);
                        return;
                }
                return;
            }

            // Equipment screen for selectedHero. Up and down choose one of four slots. Left and
            // right step selectedHero through party.joinedHeroes via findPrevTarget and
            // findNextTarget. Confirm lists the items that fit the slot's mask and opens state 13.
            case 9: {
                if (frameTick > 2) {
                    switch (DataTable.keyState) {
                        case -5:
                        case -6:
                        case 53:
                            DataTable.resetInput();
                            party.filterList(selectedHero, party.equipSlotMasks[selectedSlot]);
                            setState(13);
                            break;

                        case -2:
                        case 56:
                            DataTable.resetInput();
                            selectedSlot = DataTable.next(selectedSlot, 4, true);
                            break;

                        case -1:
                        case 50:
                            DataTable.resetInput();
                            selectedSlot = DataTable.previous(selectedSlot, 4, true);
                            break;

                        case -3:
                        case 52:
                            DataTable.resetInput();
                            selectedHero = BattleScene.findPrevTarget(selectedHero, party.joinedHeroes, 1, 127);
                            break;

                        case -4:
                        case 54:
                            DataTable.resetInput();
                            selectedHero = BattleScene.findNextTarget(selectedHero, party.joinedHeroes, 1, 127);
                            break;

                        case -7:
                            setState(8);
                            break;

                        default:
                            break;
                    }

                }
                graphics.drawImage(ui.backdrops.get(3), 0, 0, 20);
                // The portrait is clipped to the 60 by 70 frame at (20, 10), and the clip goes
                // back to the full 240 by 320 screen before anything else is drawn.
                graphics.setClip(20, 10, 60, 70);
                graphics.drawImage(imageBank.get(43 + selectedHero), 50, 10, 17);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(12532227);
                graphics.drawRect(20, 10, 60, 70);
                graphics.setColor(16769113);
                graphics.drawRect(21, 11, 58, 68);
                DataTable.drawSprite(imageBank.get(0), 18, 16, 24, 5);
                DataTable.drawSprite(imageBank.get(0), 82, 16, 20, 6);

                graphics.setColor(5113350);
                graphics.drawString(heroNames.lookup(selectedHero), 85, 44, 20);
                graphics.drawString("等级" + heroes[selectedHero].level, 85, 62, 20);

                graphics.drawImage(imageBank.get(65), 235, 20, 24);
                graphics.drawString(party.money + "", 217, 28, 40);

                graphics.drawImage(imageBank.get(51), 170, 24, 20);
                party.drawText("" + heroes[selectedHero].currentHp + "/" + heroes[selectedHero].calcMaxHp(), 170, 37);
                int hpBar;
                // HP bar: scaleValue maps current HP onto 38 pixels, and the part right of the
                // fill is blacked out. If it returns 19, a 19-pixel black strip starts at x 191.
                if ((hpBar = BattleScene.scaleValue(heroes[selectedHero].calcMaxHp(), heroes[selectedHero].currentHp, 38)) < 38) {
                    graphics.setColor(0);
                    graphics.fillRect(hpBar + 172, 30, 38 - hpBar, 3);
                }
                graphics.drawImage(imageBank.get(63), 170, 50, 20);
                party.drawText("" + heroes[selectedHero].currentMp + "/" + heroes[selectedHero].calcMaxMp(), 170, 63);
                int mpBar;
                if ((mpBar = BattleScene.scaleValue(heroes[selectedHero].calcMaxMp(), heroes[selectedHero].currentMp, 38)) < 38) {
                    graphics.setColor(0);
                    graphics.fillRect(mpBar + 172, 56, 38 - mpBar, 3);
                }

                graphics.setColor(5113350);
                graphics.drawString("攻击" + heroes[selectedHero].calcAttack(), 10, 90, 20);
                graphics.drawString("防御" + heroes[selectedHero].calcDefense(), 130, 90, 20);
                graphics.drawString("根骨" + heroes[selectedHero].calcRoot(), 10, 112, 20);
                graphics.drawString("爆击率" + heroes[selectedHero].calcCritRate() + "%", 130, 112, 20);

                graphics.setColor(15049564);
                // Rows are 22 pixels apart from y 144, so slot 2 is highlighted at y 188.
                graphics.fillRect(0, 144 + selectedSlot * 22, 240, 18);
                graphics.setColor(8937785);
                graphics.drawRect(0, 144 + selectedSlot * 22, 240, 18);

                graphics.setColor(5113350);
                graphics.drawString("武器", 10, 144, 20);
                drawEquipSlot(selectedHero, 0, 130, 144, 20);

                graphics.setColor(5113350);
                graphics.drawString("衣服", 10, 166, 20);
                drawEquipSlot(selectedHero, 1, 130, 166, 20);

                graphics.setColor(5113350);
                graphics.drawString("鞋子", 10, 188, 20);
                drawEquipSlot(selectedHero, 2, 130, 188, 20);

                graphics.setColor(5113350);
                graphics.drawString("饰品", 10, 210, 20);
                drawEquipSlot(selectedHero, 3, 130, 210, 20);

                // The equipped piece's details are drawn just below the highlighted row.
                int infoY = 144 + selectedSlot * 22 + 18;
                short bonus = heroes[selectedHero].equipBonus[selectedSlot];
                short quality = heroes[selectedHero].equipQuality[selectedSlot];
                short itemId = heroes[selectedHero].equipIds[selectedSlot];
                party.renderEquipInfo(graphics, infoY, itemId, bonus, quality);

                GameScreen.drawLeftLabel("更换装备", 0);
                GameScreen.drawRightLabel("返回", 0);
                return;
            }

            // Item picker for the chosen slot. Each char of party.listText is an inventory entry
            // index, and party.frame delays key handling for the first frames the way frameTick
            // does elsewhere.
            case 13: {
                int length = party.listText.length();
                if (party.frame > 2) {
                    switch (DataTable.keyState) {
                        case -7: {
                            // setState(9) moves selectedHero to the first joined hero, so the
                            // hero being equipped is restored afterwards.
                            int saved = selectedHero;
                            setState(9);
                            selectedHero = saved;
                            return;
                        }

                        case -5:
                        case -6:
                        case 53:
                            // Confirm does nothing when no item fits the slot.
                            if (length > 0) {
                                party.selItem = party.listText.charAt(party.itemCursor);
                                Role hero = heroes[selectedHero];
                                // the piece worn so far goes back into the bag
                                if (hero.equipIds[selectedSlot] >= 0) {
                                    party.addEntry(hero.equipIds[selectedSlot], hero.equipBonus[selectedSlot],
                                            hero.equipQuality[selectedSlot]);
                                }
                                // The chosen entry's four fields become the slot's id, level,
                                // bonus and quality, and the entry then leaves the bag.
                                hero.equipIds[selectedSlot] = (short) party.entryField(party.selItem, 0);
                                hero.equipLevels[selectedSlot] = (short) party.entryField(party.selItem, 1);
                                hero.equipBonus[selectedSlot] = (short) party.entryField(party.selItem, 2);
                                hero.equipQuality[selectedSlot] = (short) party.entryField(party.selItem, 3);
                                party.removeEntry(party.selItem);
                                int saved = selectedHero;
                                setState(9);
                                selectedHero = saved;
                                return;
                            }
                            break;

                        case -2:
                        case 56:
                            if (length > 0)
                                party.itemCursor = DataTable.next(party.itemCursor, length, true);
                            break;

                        case -1:
                        case 50:
                            if (length > 0)
                                party.itemCursor = DataTable.previous(party.itemCursor, length, true);
                            break;

                        default:
                            break;
                    }
                } else {
                    party.frame++;
                }
                graphics.drawImage(ui.backdrops.get(3), 0, 0, 20);
                graphics.drawString("选择装备", 120, 20, 17);
                party.renderEquipList(56, graphics, party.itemCursor);
                GameScreen.drawLeftLabel("装备", -1);
                GameScreen.drawRightLabel("返回", -1);
                return;
            }

            case 14:
                graphics.drawImage(ui.backdrops.get(3), 0, 0, 20);
                ui.drawVolume(graphics);
                return;

            case 7:
                // The scripted walk moves the hero one step per frame in direction walkDirection
                // until pendingSteps runs out, then the script resumes.
                if (pendingSteps > 0) {
                    // The camera follows the walking role rather than currentHero.
                    moveHero(walkingRole, walkDirection, 4);
                    scrollMap(heroes[walkingRole].getHeroX(), heroes[walkingRole].getHeroY(), 4);
                    pendingSteps--;
                } else {
                    heroes[walkingRole].setState((byte) 0);
                    sequencer.step();
                }
                drawWorld(graphics);
                return;

            // Script wait: the world is drawn while sequencer.hold counts down. A hold of 3 draws
            // 4 frames (3, 2, 1, 0) before the script steps on the next frame.
            case 5:
                if (sequencer.hold >= 0) {
                    drawWorld(graphics);
                    sequencer.hold--;
                } else {
                    sequencer.step();
                }
                return;

            // Fade chosen by setFadeMode. Each mode ends on the frame fadeSteps drops below 0,
            // which returns to walking and steps the script.
            case 6: {
                drawWorld(graphics);
                int band;
                switch (fadeMode) {
                case 0:
                    graphics.setColor(0);
                    // Mode 0 draws top and bottom bars 10 pixels per remaining step. 16 steps give
                    // 160-pixel bars that meet in the middle, and they shrink to nothing over 17
                    // frames.
                    band = 10 * fadeSteps;
                    graphics.fillRect(0, 0, 240, band);
                    graphics.fillRect(0, 320 - band, 240, band);
                    fadeSteps--;
                    if (fadeSteps < 0) {
                        // setState(0) comes before sequencer.step, so any state the script sets in
                        // step is the one that remains.
                        setState(0);
                        sequencer.step();
                    }
                    break;

                case 1:
                    graphics.setColor(0);
                    // Mode 1 uses the same bars at 5 pixels a step, at most 80 pixels each.
                    band = 5 * fadeSteps;
                    graphics.fillRect(0, 0, 240, band);
                    graphics.fillRect(0, 320 - band, 240, band);
                    fadeSteps--;
                    if (fadeSteps < 0) {
                        setState(0);
                        sequencer.step();
                    }
                    break;

                case 2:
                    graphics.setColor(0);
                    // Mode 2 closes from the sides instead, at 7 pixels a step, up to 112 pixels
                    // from each edge.
                    band = 7 * fadeSteps;
                    graphics.fillRect(0, 0, band, 320);
                    graphics.fillRect(240 - band, 0, band, 320);
                    fadeSteps--;
                    if (fadeSteps < 0) {
                        setState(0);
                        sequencer.step();
                    }
                    break;

                case 3:
                    graphics.setColor(0);
                    // Mode 3 flashes full screen. With 5 steps, values 5 to 0 give white, black,
                    // white, black, white, black.
                    if (fadeSteps % 2 == 0)
                        DataTable.fillScreen(0);
                    else
                        DataTable.fillScreen(0xffffff);
                    fadeSteps--;
                    if (fadeSteps < 0) {
                        setState(0);
                        sequencer.step();
                    }
                    break;
                }
                return;
            }

            case 4:
                drawWorld(graphics);
                return;

            // Confirm box whose question and action depend on menuType: 8 forge, 9 sell, 10 buy a
            // potion, 11 buy equipment, 12 rest, 13 overwrite a save. Confirm keys act and -7
            // returns to the screen that opened the box.
            case 15: {
                int key = DataTable.keyState;
                switch (menuType) {
                case 8:
                    if (key == -6 || key == 53 || key == -5) {
                        // Forging raises field 3 of the entry by one. It is written at char
                        // (selItem << 2) + 3 of party.inventory, four chars per entry, so selItem
                        // 2 changes char 11.
                        int level = party.entryField(party.selItem, 3) + 1;
                        party.inventory.setCharAt((party.selItem << 2) + 3, (char) level);
                        // The 500 silver shown in the prompt is deducted; the prompt opens only
                        // when the balance holds it (BattleScene.renderEquipList).
                        party.money -= 500;
                        // The state is set before showMessage so that the kind 2 message returns
                        // to the inventory.
                        setState(10);
                        showMessage("打造成功！", 2);
                    }
                    if (key == -7)
                        setState(10);
                    break;

                case 9:
                    if (key == -6 || key == 53 || key == -5) {
                        char item = party.listText.charAt(cursor);
                        // A sale pays a quarter of the price formula, rounded down: a piece priced
                        // 68 gives 17.
                        int gain = calcEquipPrice(party.entryField(item, 0), party.entryField(item, 2),
                                party.entryField(item, 3)) / 4;
                        party.removeEntry(item);
                        // The list is rebuilt after the removal so that cursor indexes the current
                        // list.
                        party.buildList(shopKind, shopTier);
                        party.money += gain;
                        setState(16);
                        showMessage("卖出了装备", 2);
                    }
                    if (key == -7)
                        setState(16);
                    break;

                case 10:
                    if (key == -6 || key == 53 || key == -5) {
                        char itemToBuy = party.listText.charAt(cursor);
                        int i = calcItemPrice(itemToBuy);
                        if (party.money >= i) {
                            // The potion count rises by one and is capped at 99; the price is
                            // taken in either case.
                            party.itemCounts[itemToBuy]++;
                            if (party.itemCounts[itemToBuy] > 99)
                                party.itemCounts[itemToBuy] = 99;
                            party.money -= i;
                            setState(16);
                            showMessage("购买成功", 2);
                        } else {
                            setState(16);
                            showMessage("你的银子不够", 2);
                        }
                    }
                    if (key == -7)
                        setState(16);
                    break;

                case 11:
                    if (key == -6 || key == 53 || key == -5) {
                        char itemToBuy = party.listText.charAt(cursor);
                        int quality = shopQuality;
                        int price = calcEquipPrice(itemToBuy, 5, quality);
                        if (party.money >= price) {
                            // Shop equipment is always added with attribute values 5 and the
                            // current shopQuality.
                            party.addEntry(itemToBuy, 5, quality);
                            party.money -= price;
                            setState(16);
                            showMessage("购买成功", 2);
                        } else {
                            setState(16);
                            showMessage("你的银子不够", 2);
                        }
                    }
                    if (key == -7)
                        setState(16);
                    break;

                case 12:
                    // Confirming a rest calls GameScreen.requestState(2); back returns to the
                    // system menu.
                    if (key == -6 || key == 53 || key == -5)
                        GameScreen.requestState(2);
                    if (key == -7)
                        setState(12);
                    break;

                case 13:
                    if (key == -6 || key == 53 || key == -5) {
                        // Overwrites save slot cursor, then returns to the slot list with a kind 2
                        // message.
                        party.saveState(cursor);
                        setState(18);
                        showMessage("存储完成！", 2);
                    }
                    if (key == -7)
                        setState(18);
                    break;
                }
                // The dialog occupies the bottom 100 pixels of the screen.
                drawWindow(graphics, 0, 220, 240, 100);
                graphics.setColor(5113350);
                switch (menuType) {
                case 9:
                    graphics.drawString("确定卖出么？", 120, 234, 17);
                    GameScreen.drawLeftLabel("卖出", 5113350);
                    GameScreen.drawRightLabel("取消", 5113350);
                    break;

                case 10:
                    graphics.drawString("确定购买么？", 120, 234, 17);
                    GameScreen.drawLeftLabel("购买", 5113350);
                    GameScreen.drawRightLabel("取消", 5113350);
                    break;

                case 11:
                    graphics.drawString("确定购买么？", 120, 234, 17);
                    GameScreen.drawLeftLabel("购买", 5113350);
                    GameScreen.drawRightLabel("取消", 5113350);
                    break;

                case 13:
                    graphics.drawString("要覆盖记录么？", 120, 234, 17);
                    GameScreen.drawLeftLabel("确定", 5113350);
                    GameScreen.drawRightLabel("取消", 5113350);
                    break;

                case 8:
                    graphics.drawString("打造装备", 120, 234, 17);
                    graphics.drawString("需要500两银子", 120, 252, 17);
                    GameScreen.drawLeftLabel("确定", 5113350);
                    GameScreen.drawRightLabel("取消", 5113350);
                    break;

                case 12:
                    graphics.drawString("想休息一下么？", 120, 234, 17);
                    GameScreen.drawLeftLabel("休息", 5113350);
                    GameScreen.drawRightLabel("返回", 5113350);
                    break;
                }

                return;
            }

            // Shop list. Confirm opens the confirm box for the shop's kind, but selling needs a
            // non-empty list. Up and down move the cursor.
            case 16: {
                int length = party.listText.length();
                if (frameTick > 2) {
                    switch (DataTable.keyState) {
                    case -5:
                    case -6:
                    case 53:
                        switch (shopKind) {
                        case 1:
                            menuType = 10;
                            setState(15);
                            break;

                        case 0:
                            menuType = 11;
                            setState(15);
                            break;

                        case 2:
                            if (length > 0) {
                                menuType = 9;
                                setState(15);
                            }
                            break;
                        }
                        break;

                    case -2:
                    case 56:
                        // Here the cursor does not wrap; the argument is false.
                        if (length > 0)
                            cursor = DataTable.next(cursor, length, false);
                        break;

                    case -1:
                    case 50:
                        if (length > 0)
                            cursor = DataTable.previous(cursor, length, false);
                        break;

                    // Leaving the shop goes straight back to walking.
                    case -7:
                        setState(0);
                        return;
                    }
                }
                graphics.drawImage(ui.backdrops.get(3), 0, 0, 20);
                graphics.drawString("选择物品", 120, 20, 17);
                graphics.drawImage(imageBank.get(65), 230, 20, 24);
                graphics.drawString(party.money + "", 212, 28, 40);
                switch (shopKind) {
                case 0:
                    drawShopEquipList(graphics, cursor, 56);
                    GameScreen.drawLeftLabel("购买", 0);
                    break;

                case 1:
                    party.renderPotionList(graphics, cursor);
                    GameScreen.drawLeftLabel("购买", 0);
                    break;

                case 2:
                    party.renderEquipList(70, graphics, cursor);
                    GameScreen.drawLeftLabel("卖出", 0);
                    break;
                }
                GameScreen.drawRightLabel("退出", 0);
                return;
            }

            // First ending, timed by frameTick. Frames 1 to 21 play drawTransition twice, 22 to 53
            // scroll the backdrop with two dialogue scenes, and from 54 the script resumes. Hero 8
            // animates in direction 4 on frames 14 to 22 and faces direction 2 afterwards.
            case 17:
                if (frameTick >= 14) {
                    if (frameTick < 23) {
                        if (heroes[8].getHeroStatus() != 4)
                            heroes[8].setHeroDirection(4);
                        if (frameTick % 2 == 1)
                            heroes[8].body.nextFrame();
                    } else {
                        heroes[8].setHeroDirection(2);
                    }
                }
                drawWorld(graphics);
                if (frameTick < 22) {
                    drawTransition(graphics, frameTick % 11);
                } else if (frameTick < 54) {
                    GameScreen.frameCount++;
                    drawEndingScroll(graphics, GameScreen.frameCount % 8);
                    // Scene 5 loads on frame 38 and scene 6 on frame 42, and their boxes are drawn
                    // during the hold frames.
                    if (frameTick == 38)
                        setScene(5);
                    if (frameTick == 42)
                        setScene(6);
                    // hold the frame counter while a dialogue is on screen
                    if ((frameTick <= 40 && frameTick > 38) || frameTick <= 45 && frameTick > 43) {
                        // paint adds one each frame and this line takes one away, so frameTick
                        // stays at 39 or 44 until the dialogue ends. It is then set to 41 or 46,
                        // and the next frame goes on to 42 (the second scene) or 47.
                        frameTick--;
                        switch (DataTable.keyState) {
                        case -5:
                        case -6:
                        case 53:
                            if (waitingInput) {
                                typing = true;
                                if (colorMode == 1)
                                    colorMode = 2;
                                firstLine += 3;
                                textTick = 0;
                                if (firstLine >= lineLengths[0]) {
                                    entryIndex++;
                                    waitingInput = false;
                                    if (entryIndex < sceneEntryCounts[sceneNum]) {
                                        currentSpeaker = entrySpeakers[sceneOffsets[sceneNum] + entryIndex];
                                        text = speakerNames.lookup(currentSpeaker) + "："
                                        + descTable.lookup(sceneOffsets[sceneNum] + entryIndex);
                                        lineLengths = StringTable.wrapLines(text, 220, 7);
                                        firstLine = 0;
                                    } else if (frameTick < 41)
                                        frameTick = 41;
                                    else
                                        frameTick = 46;
                                    waitingInput = false;
                                }
                            } else {
                                typing = false;
                            }
                            break;
                        }
                        drawTextBox(graphics);
                    }
                } else {
                    // From frame 54 the script takes over, and nothing is drawn.
                    sequencer.step();
                }
                return;

            // Party selection. Each row is a joined hero, and the team holds at most three members
            // with heroSlots equal to 1.
            case 11: {
                // key codes from 34400 on pick a list row directly
                int picked = DataTable.keyState - 34400;
                // A direct pick on the row already under the cursor toggles it the way confirm
                // does; on another row it only moves the cursor. This path does not wait for
                // frameTick.
                if (picked < 10 && picked >= 0)
                    if (cursor == picked) {
                        // Row 0 is the fixed member and cannot be toggled.
                        if (cursor != 0)
                            if (party.heroSlots[party.listText.charAt(cursor)] == 0) {
                                // A join is refused with a message when three of the eight
                                // heroSlots are already 1.
                                int members = 0;
                                for (int i = 0; i < 8; i++)
                                    if (party.heroSlots[i] == 1)
                                        members++;
                                if (members < 3)
                                    party.heroSlots[party.listText.charAt(cursor)] = 1;
                                else
                                    showMessage("队伍已满", 2);
                            } else {
                                party.heroSlots[party.listText.charAt(cursor)] = 0;
                            }
                    } else {
                        cursor = picked;
                    }
                // Key input is handled after the first two frames, as in the other menus.
                if (frameTick > 2)
                    switch (DataTable.keyState) {
                    case -5:
                    case -6:
                    case 53:
                        if (cursor != 0) {
                            if (party.heroSlots[party.listText.charAt(cursor)] == 0) {
                                int members = 0;
                                for (int i = 0; i < 8; i++)
                                    if (party.heroSlots[i] == 1)
                                        members++;
                                if (members < 3)
                                    party.heroSlots[party.listText.charAt(cursor)] = 1;
                                else
                                    showMessage("队伍已满", 2);
                            } else {
                                party.heroSlots[party.listText.charAt(cursor)] = 0;
                            }
                        }
                        break;

                    case -2:
                    case 56:
                        // Down wraps around the list but up does not.
                        cursor = DataTable.next(cursor, party.listText.length(), true);
                        break;

                    case -1:
                    case 50:
                        cursor = DataTable.previous(cursor, party.listText.length(), false);
                        break;

                    case -7:
                        setState(8);
                        break;
                    }
                graphics.drawImage(ui.backdrops.get(3), 0, 0, 20);
                graphics.drawString("选择成员", 120, 20, 17);
                // One 18-pixel row per joined hero. The cursor row is drawn blue, and team members
                // are marked.
                for (int i = 0; i < party.listText.length(); i++) {
                    graphics.setColor(5113350);
                    if (i == cursor)
                        graphics.setColor(255);
                    graphics.drawString(heroNames.lookup(party.listText.charAt(i)), 20, 56 + i * 18, 20);
                    if (party.heroSlots[party.listText.charAt(i)] == 1)
                        graphics.drawString("队伍中", 120, 56 + i * 18, 20);
                }

                if (cursor == 0)
                    GameScreen.drawLeftLabel("固定成员", 0);
                else if (party.heroSlots[party.listText.charAt(cursor)] == 0)
                    GameScreen.drawLeftLabel("加入队伍", 0);
                else
                    GameScreen.drawLeftLabel("移出队伍", 0);
                GameScreen.drawRightLabel("返回", 0);
                return;
            }

            // Shows image 33 on black; -7 calls GameScreen.requestState(2).
            case 20:
                switch (DataTable.keyState) {
                case -7:
                    GameScreen.requestState(2);
                    break;
                }
                DataTable.fillScreen(0);
                graphics.drawImage(imageBank.get(33), 120, 140, 17);
                GameScreen.drawRightLabel("重新来过", 0xff8800);
                return;

            // Final screen of the second ending.
            case 22:
                switch (DataTable.keyState) {
                case -7:
                    DataTable.writeValue(1, 115105, 0);
                    DataTable.commit();
                    GameScreen.requestState(0);
                    return;

                default:
                    DataTable.fillScreen(0);
                    graphics.setColor(0xff8800);
                    graphics.drawString("全剧终", 120, 140, 17);
                    // The notice is shown while (115105, 0) reads 0. Leaving with -7 writes 1
                    // there and commits it, and initHeroes then starts new games with heroes 1 to
                    // 7 joined.
                    if(DataTable.readValue(115105, 0)==0){
                        graphics.setColor(0xffff);
                        graphics.drawString("开启新要素", 120, 158, 17);
                        graphics.drawString("重新游戏可在开始", 120, 176, 17);
                        graphics.drawString("时拥有全部角色", 120, 194, 17);
                    }
                    GameScreen.drawRightLabel("结束", 0xff8800);
                    return;
                }

            // Save-slot list in saving mode.
            case 18:
                drawSaveSlots(graphics, true);
                return;

            // Second ending, on the same timeline as state 17 but with scenes 7 and 8 and the row
            // of heroes. It ends in state 22 instead of stepping the script.
            case 21:
                drawWorld(graphics);
                if (frameTick < 22) {
                    drawTransition(graphics, frameTick % 11);
                } else if (frameTick < 54) {
                    GameScreen.frameCount++;
                    drawEndingScroll(graphics, GameScreen.frameCount % 8);
                    if (frameTick == 38)
                        setScene(7);
                    if (frameTick == 42)
                        setScene(8);
                    if ((frameTick <= 40 && frameTick > 38) || frameTick <= 45 && frameTick > 43) {
                        frameTick--;
                        switch (DataTable.keyState) {
                        case -5:
                        case -6:
                        case 53:
                            if (waitingInput) {
                                typing = true;
                                if (colorMode == 1)
                                    colorMode = 2;
                                firstLine += 3;
                                textTick = 0;
                                if (firstLine >= lineLengths[0]) {
                                    entryIndex++;
                                    waitingInput = false;
                                    if (entryIndex < sceneEntryCounts[sceneNum]) {
                                        currentSpeaker = entrySpeakers[sceneOffsets[sceneNum] + entryIndex];
                                        text = speakerNames.lookup(currentSpeaker) + "："
                                        + descTable.lookup(sceneOffsets[sceneNum] + entryIndex);
                                        lineLengths = StringTable.wrapLines(text, 220, 7);
                                        firstLine = 0;
                                    } else if (frameTick < 41)
                                        frameTick = 41;
                                    else
                                        frameTick = 46;
                                    waitingInput = false;
                                }
                            } else {
                                typing = false;
                            }
                            break;
                        }
                        drawTextBox(graphics);
                    }
                } else {
                    setState(22);
                }
                return;

            // Six-row menu labelled by menuLabels entries 10 to 15. Rows 0 and 1 look at the
            // joined heroes' levels; rows 2 to 5 open scenes 5 to 8.
            case 23:
                if (frameTick > 2) {
                    switch (DataTable.keyState) {
                    case -2:
                    case 56:
                        cursor = DataTable.next(cursor, 6, true);
                        break;

                    case -1:
                    case 50:
                        cursor = DataTable.previous(cursor, 6, true);
                        break;

                    case -5:
                    case -6:
                    case 53:
                        if (cursor < 2) {
                            // Highest and lowest level among joined heroes; the lowest starts from
                            // hero 0's level.
                            int maxLevel = 0;
                            int minLevel = heroes[0].level;
                            for (int i = 0; i < 8; i++) {
                                if (party.joinedHeroes[i] != 0) {
                                    if (heroes[i].level > maxLevel)
                                        maxLevel = heroes[i].level;
                                    if (minLevel > heroes[i].level)
                                        minLevel = heroes[i].level;
                                }
                            }
                            if(cursor == 0)
                                ui.painter.switchScene(3+cursor, false, false);
                            if(cursor==1){
                                // Row 1 works only while the lowest level is below 49. With a
                                // highest level of 20, scene 12 runs if (115252, 12) is 0,
                                // otherwise scene 4; scene 13 needs a highest level of at least 30
                                // and flag 13 at 0.
                                if(minLevel<49){
                                    if(maxLevel>=15 && DataTable.readValue(115252, 12)==0)
                                        ui.painter.switchScene(12, false, false);
                                    else if(maxLevel>=30 && DataTable.readValue(115252, 13)==0)
                                        ui.painter.switchScene(13, false, false);
                                    else
                                        ui.painter.switchScene(4, false , false);
                                    return;
                                }
                                showMessage("等级已满", 2);
                            }
                        }else{
                            // Rows 2 to 5 open scene 3 + cursor only while their (115252, 3 +
                            // cursor) value is 0.
                            if(DataTable.readValue(115252, 3+cursor)==0)
                                ui.painter.switchScene(3+cursor, false, false);
                        }
                        return;

                    case -7:
                        setState(0);
                        break;
                    }
                }
                graphics.drawImage(ui.backdrops.get(3), 0, 0, 20);
                for (int i = 0; i < 6; i++) {
                    int rowY = 72 + i * 26;
                    if (i == cursor)
                        graphics.setColor(0xff);
                    else
                        graphics.setColor(0);
                    graphics.drawString(ui.menuLabels.lookup(i + 10), 120, rowY, 17);
                }
                GameScreen.drawLeftLabel("确定", 5113350);
                GameScreen.drawRightLabel("返回", 5113350);
                return;

            case 19:
                map.drawFrame(graphics);
                return;

            // Loading screen with a bar. The load runs on frame 3, after the screen has been drawn
            // in earlier frames, and mapLoaded keeps it to one call.
            case 26:
                DataTable.fillScreen(0);
                graphics.setColor(0xffffff);
                graphics.drawString("载入地图中..", 120, 244, 17);
                graphics.setColor(0xffffff);
                graphics.fillRect(75, 279, 92, 9);
                graphics.setColor(0);
                graphics.fillRect(76, 281 - 1, 12, 7);
                if (frameTick > 2) {
                    if (!mapLoaded) {
                        mapLoaded = true;
                        party.loadState(0);
                    }
                }
                return;

            // New-game screen; startNewGame runs once, on frame 3.
            case 25:
                graphics.setColor(0xffffff);
                graphics.fillRect(75, 279, 92, 9);
                graphics.setColor(0);
                graphics.fillRect(76, 281 - 1, 12, 7);
                if (!newGameStarted) {
                    if (frameTick > 2) {
                        startNewGame();
                        newGameStarted = true;
                    }
                }
                return;

            default:
                break;
        }
    }

    /**
     * Advances frameCounter. startTime is taken from the clock on the first call, while it is
     * still 0.
     */
    public final void tick() {
        frameCounter++;
        if (startTime == 0L)
            startTime = System.currentTimeMillis();
    }

    /**
     * Resets every hero and the inventory through initHeroes, then gives the starting kit: hero 0
     * gets item 1 in slot 0 (+1, quality 0), plus two each of items 0 and 2 and 10 silver. It
     * clears the weather and starts script segment 131.
     */
    public final void startNewGame() {
        releaseImages();
        initHeroes();
        heroes[0].equipIds[0] = 1;
        heroes[0].equipLevels[0] = 0;
        heroes[0].equipBonus[0] = 1;
        heroes[0].equipQuality[0] = 0;
        party.itemCounts[0] = 2;
        party.itemCounts[2] = 2;
        party.money = 10;
        party.weatherKind = 0;
        sequencer.startSegment(131);
    }

    /**
     * Builds 30 fresh Role objects and clears the party, inventory, map tile state and script
     * variables. Only hero 0 is joined, unless the post-ending value is set.
     */
    public final void initHeroes() {
        heroes = new Role[30];
        heroActive = new boolean[30];
        heroFlags = new byte[30];
        // All 30 roles start inactive and know no skills: -1 in each of their 30 skill entries.
        for (int i = 0; i < 30; i++) {
            heroes[i] = new Role(this);
            heroes[i].heroIndex = i;
            heroes[i].active = false;
            for (int k = 0; k < 30; k++)
                heroes[i].knownSkills[k] = -1;
            heroes[i].knownSkillCount = 0;
        }
        try {
            // Only the first 8 get a role, full HP and MP, a starting level, no membership and
            // empty (-1) equipment in all four slots.
            for (int i = 0; i < 8; i++) {
                heroes[i].selectRole(i);
                heroes[i].currentHp = heroes[i].calcMaxHp();
                heroes[i].currentMp = heroes[i].calcMaxMp();
                heroes[i].level = Role.startLevel[i];
                party.joinedHeroes[i] = 0;
                party.heroSlots[i] = 0;
                for (int k = 0; k < 4; k++) {
                    heroes[i].equipIds[k] = -1;
                    heroes[i].equipLevels[k] = -1;
                    heroes[i].equipBonus[k] = -1;
                    heroes[i].equipQuality[k] = -1;
                }
            }
        } catch (Exception exception) {
        }
        // Map tile state and flags get fresh arrays; Audio.flags keeps its previous length.
        Audio.tiles = new short[64];
        Audio.flags = new byte[Audio.flags.length];
        for (int j = 0; j < 4; j++)
            party.partnerSlots[j] = 0;

        for (int j = 0; j < party.itemCount; j++)
            party.itemCounts[j] = 0;

        party.inventory.delete(0, party.inventory.length());
        for (int j = 0; j < 30; j++)
            sequencer.vars[j] = 0;

        // Hero 0 becomes the active hero.
        heroes[currentHero].active = false;
        currentHero = 0;
        heroes[currentHero].active = true;
        // Branch, call and return state of the script runner is cleared so no old script position
        // survives.
        sequencer.skipElse = false;
        sequencer.inBranch = false;
        sequencer.branchEnd = 0;
        sequencer.returnPc = 0;
        sequencer.inCall = false;
        sequencer.returnEnd = 0;
        // Hero 0 is always joined and in the team.
        party.joinedHeroes[0] = 1;
        party.heroSlots[0] = 1;
        // With (115105, 0) at 1, heroes 1 to 7 join at once and each knows skill j + 1: hero 3
        // knows skill 4.
        if(DataTable.readValue(115105, 0)==1)
            for (int j = 1; j < 8; j++) {
                party.joinedHeroes[j] = 1;
                heroes[j].knownSkills[0] = (byte)(j+1);
                heroes[j].knownSkillCount = 1;
            }
        party.resetEventFlags();
    }

    public final void releaseImages() {
        ui.panelSprite.release();
        ui.backdrops.release();
        Audio.tileImages.release();
        frameImages.release();
        battleFigures.release();
    }

    /**
     * Frees images and closes the current map before opening map mapIdx from mapBank. The Audio
     * constructor reads the stream and mapBank is closed afterwards. If an exception is thrown
     * here, it is caught and the method returns.
     */
    final void loadMap(int mapIdx, int x, int y) {
        releaseImages();
        if (map != null)
            map.close();
        try {
            Audio.cache = null;
            DataInputStream stream = mapBank.openStream(mapIdx);
            map = new Audio(this, stream, mapIdx);
            // The origin is placed 7 and 10 units before the requested x and y.
            map.setOrigin(x - 7, y - 10);
            mapBank.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Walking and scripted walks both go through Role.tryMove, with a direction of 0 to 3 and a
     * step of 4 or 8.
     */
    private void moveHero(int heroIdx, int dir, int steps) {
        heroes[heroIdx].tryMove(dir, steps);
    }

    /**
     * Keeps the hero inside a box on screen by scrolling the map at most steps pixels per axis
     * each call. Returns 1 when the camera did not move and 0 when it did or when the map never
     * scrolls.
     */
    private int scrollMap(int x, int y, int steps) {
        // On maps 2 and 3 (currentMap) the camera never follows the hero.
        if (Audio.currentMap == 3 || Audio.currentMap == 2)
            return 0;
        int camX = Audio.cameraX;
        int camY = Audio.cameraY;
        // dx and dy are the hero's position on screen. The allowed box is x 104 to 135 and y 136
        // to 183, around the middle of the 240 by 320 screen.
        int dx = (x + Audio.cameraX) - Audio.cellX * Audio.tileWidth;
        int dy = (y + Audio.cameraY) - Audio.cellY * Audio.tileHeight;
        // At dx 100 with steps 4 the map scrolls 4 pixels; at dx 102 it scrolls only the 2 pixels
        // needed.
        if (dx < 104)
            map.scrollLeft(Math.min(104 - dx, steps));
        if (dx >= 136)
            map.scrollRight(Math.min(dx - 136, steps));
        if (dy < 136)
            map.scrollUp(Math.min(136 - dy, steps));
        if (dy >= 184)
            map.scrollDown(Math.min(dy - 184, steps));
        if (camX == Audio.cameraX && camY == Audio.cameraY)
            return 1;
        return 0;
    }

    /**
     * Reads the dialogue tables in this order: a speaker count byte and one portrait byte per
     * speaker, then the scene and entry counts as shorts, one offset short per scene, one
     * entry-count byte per scene, and a speaker and type byte for each entry.
     */
    public final void readSceneData(DataInputStream stream) throws IOException {
        // The count is read as a signed byte, so the layout holds at most 127 speakers.
        speakerCount = stream.readByte();
        speakerPortraits = new byte[speakerCount];
        stream.readFully(speakerPortraits);
        sceneCount = stream.readShort();
        entryCount = stream.readShort();
        entrySpeakers = new byte[entryCount];
        entryTypes = new byte[entryCount];
        sceneOffsets = new short[sceneCount];
        sceneEntryCounts = new byte[sceneCount];
        for (int i = 0; i < sceneCount; i++)
            sceneOffsets[i] = stream.readShort();

        stream.readFully(sceneEntryCounts);
        for (int i = 0; i < entryCount; i++) {
            entrySpeakers[i] = stream.readByte();
            entryTypes[i] = stream.readByte();
        }
    }

    /**
     * Draws up to three rows of the current page inside a 74-pixel box at the bottom, typing them
     * out with textTick. It recomputes waitingInput, applies the colour markers and draws the
     * speaker's portrait.
     */
    private void drawTextBox(Graphics graphics) {
        drawWindow(graphics, 0, 246, 240, 74);
        this.textTick++;
        waitingInput = false;
        int lineStart = 0;
        graphics.setColor(5113350);
        int typedBefore = 0;
        // Each frame starts in the default colour unless a run was carried over a page turn (mode
        // 2).
        if (colorMode != 2) {
            colorMode = 0;
            colorCurrent = 5113350;
        }
        int line = 0;
        int row = 0;
        // up to three lines, starting at the first line not yet paged away
        while (row < 3 && line < lineLengths[0]) {
            // Lines before firstLine were paged away but are still walked so that lineStart advances
            // to the right character offset.
            if (line >= firstLine) {
                int count;
                if (typing) {
                    // With rows of 10 and 8 characters and textTick 13, the first row shows 10 and
                    // the second 13 - 10 = 3.
                    if (textTick - typedBefore < lineLengths[line + 1]) {
                        count = textTick - typedBefore;
                    } else {
                        count = lineLengths[line + 1];
                        // The page is complete once the third row or the text's last line is fully
                        // shown.
                        if (row == 2 || line == lineLengths[0] - 1)
                            waitingInput = true;
                    }
                } else {
                    count = lineLengths[line + 1];
                    if (row == 2 || line == lineLengths[0] - 1)
                        waitingInput = true;
                }
                // Rows the typing has not reached yet come out negative and are drawn empty.
                if (count < 0)
                    count = 0;
                String lineText;
                // A slice past the end of text draws nothing instead of failing.
                if (lineStart <= text.length() && lineStart + count <= text.length())
                    lineText = text.substring(lineStart, lineStart + count);
                else
                    lineText = "";
                // Rows are 18 pixels apart, starting at y 256.
                int textY = 256 + row * 18;
                if (lineText.length() != 0) {
                    int charX = 10;
                    for (int charIdx = 0; charIdx < lineText.length(); charIdx++) {
                        char ch;
                        int colorIndex;
                        // letters from 'A' on switch the text colour on and off
                        if ((colorIndex = (ch = lineText.charAt(charIdx)) - 65) >= 0 && colorIndex < colorPalette.length) {
                            // Each marker toggles the colour. The first opens a run in
                            // colorPalette[ch - 'A'] and the next one restores the default.
                            // Markers are not drawn and take no width.
                            colorMode = colorMode != 0 ? colorMode == 1 ? 0 : 0 : 1;
                            if (colorMode != 0)
                                colorCurrent = colorPalette[colorIndex];
                            else
                                colorCurrent = 5113350;
                        } else {
                            graphics.setColor(colorCurrent);
                            graphics.drawChar(ch, charX, textY, 20);
                            // x advances by the font's width for each drawn character.
                            charX += DataTable.font.charWidth(ch);
                        }
                    }

                }
                // Lines before firstLine never reach here, so typedBefore counts only the visible
                // rows that textTick reveals.
                typedBefore += lineLengths[line + 1];
                row++;
            }
            line++;
            // line has already moved on here, so lineLengths[line] is the length of the line just
            // passed.
            lineStart += lineLengths[line];
        }

        byte portrait;
        // A negative entry in speakerPortraits means no portrait is drawn for this speaker.
        if ((portrait = speakerPortraits[currentSpeaker]) >= 0)
            graphics.drawImage(imageBank.get(portrait + 43), 0, 246, 36);
    }

    /**
     * All boxes are drawn through party.drawPanel.
     */
    public final void drawWindow(Graphics graphics, int x, int y, int w, int h) {
        party.drawPanel(graphics, x, y, w, h);
    }

    /**
     * Loads entry 0 of scene sceneNo into the dialogue box and opens state 1. OR with entryIndex 0
     * leaves the offset unchanged.
     */
    public final void startScene(int sceneNo, int entry) {
        sceneNum = sceneNo;
        entryIndex = 0;
        currentSpeaker = entrySpeakers[sceneOffsets[sceneNo]];
        text = speakerNames.lookup(currentSpeaker) + "："
        + descTable.lookup(sceneOffsets[sceneNum] | entryIndex);
        lineLengths = StringTable.wrapLines(text, 220, 7);
        firstLine = 0;
        waitingInput = false;
        setState(1);
    }

    /**
     * Loads a scene the same way startScene does but keeps the current state. The endings use it
     * because they draw the box themselves.
     */
    private void setScene(int sceneNo) {
        sceneNum = sceneNo;
        entryIndex = 0;
        currentSpeaker = entrySpeakers[sceneOffsets[sceneNo]];
        text = speakerNames.lookup(currentSpeaker) + "："
        + descTable.lookup(sceneOffsets[sceneNum] | entryIndex);
        lineLengths = StringTable.wrapLines(text, 220, 7);
        firstLine = 0;
        waitingInput = false;
    }

    /**
     * Shows a scene's first descTable line as a timed message, with entry as the message kind.
     */
    public final void showSceneText(int sceneNo, int entry) {
        showMessage(descTable.lookup(sceneOffsets[sceneNo]), entry);
    }

    public final void showMessage(String message, int kind) {
        text = message;
        textTick = 0;
        textKind = kind;
        messageFrames = text.length();
        // messageFrames is how many frames the message stays up. Text longer than charsPerLine is
        // held for a flat 24 frames. Shorter text gets its length plus 6, so a 5-character message
        // lasts 11 frames.
        if (messageFrames > charsPerLine)
            messageFrames = 24;
        else
            messageFrames = text.length() + 6;
        // Kind 3 does not change state; every other kind opens state 2 and records the current
        // state as prevState.
        if (kind == 3)
            party.showingMessage = true;
        else
            setState(2);
    }

    /**
     * Centres a message box sized to the text. Full rows are centred, and a last partial row is
     * left-aligned at x 10. A single row is typed out.
     */
    public final void drawMessage(Graphics graphics) {
        textTick++;
        int rem = text.length();
        // With 17 characters per row and 40 characters of text, rows = 6 and lines = 2, so the box
        // is (2 + 3) * 18 = 90 pixels high at y 115.
        int rows = rem % charsPerLine;
        int lines = (rem - rows) / charsPerLine;
        // Text exactly one row long counts as a single row instead of one full line.
        if(rem == charsPerLine){
            rows = rem;
            lines = 0;
        }
        int boxW,boxH;
        if(lines==0){
            boxW = 260;
            boxH = 54;
        }else{
            boxW = 240;
            boxH = (lines + 3) * 18;
        }
        // Shifting binds more loosely than subtraction here, so a 260-pixel single-row box sits at
        // x -10 and overhangs both edges.
        drawWindow(graphics, 240 - boxW >> 1, 320 - boxH >> 1, boxW, boxH);
        graphics.setColor(5113350);
        if (lines > 0) {
            // Full rows are centred at x 120. In the 90-pixel example they sit at y 133 and 151,
            // and the remainder at 169.
            for(int i=0;i<lines;i++)
                graphics.drawSubstring(text, i*charsPerLine, charsPerLine, 120, (320 - boxH >> 1) + (i+1) * 18, 17);
            if (rows > 0)
                graphics.drawSubstring(text, lines*charsPerLine, rows, 10, (320 - boxH >> 1) + (lines + 1) * 18, 20);
        } else if (rows != 0) {
            // a single line is typed out one character per frame
            int shown = rows;
            // A single row shows textTick characters, at most all of them.
            if (lines == 0 && (shown = textTick) >= rows)
                shown = rows;
            graphics.drawSubstring(text, lines*charsPerLine, shown, 240 - DataTable.font.stringWidth(text) >> 1, (320 - boxH >> 1) + (lines + 1) * 18, 20);
        }
    }

    /**
     * One frame of the flash shown before both endings, chosen by a step of 0 to 10. Steps 3 to 5
     * flash black, white and black; the others show the tiled background with one of images 78 to
     * 81.
     */
    private void drawTransition(Graphics graphics, int step) {
        switch (step) {
            case 0:
                drawBackground(graphics);
                return;
            case 1:
                drawBackground(graphics);
                graphics.drawImage(imageBank.get(78), 73, -10, 20);
                return;
            case 2:
                drawBackground(graphics);
                graphics.drawImage(imageBank.get(79), 26, -6, 20);
                return;
            case 3:
                DataTable.fillScreen(0);
                return;
            case 4:
                DataTable.fillScreen(0xffffff);
                return;
            case 5:
                DataTable.fillScreen(0);
                return;
            case 6:
                drawBackground(graphics);
                graphics.drawImage(imageBank.get(80), 191, -20, 20);
                return;
            case 7:
                drawBackground(graphics);
                graphics.drawImage(imageBank.get(81), 106, 3, 20);
                return;
            case 8:
                drawBackground(graphics);
                graphics.drawImage(imageBank.get(78), 104, -6, 20);
                return;
            case 9:
                drawBackground(graphics);
                graphics.drawImage(imageBank.get(79), 75, -11, 20);
                return;
            case 10:
                drawBackground(graphics);
                graphics.drawImage(imageBank.get(78), 104, -6, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Tiles image 64 in a 40-pixel grid: 6 columns by 8 rows fill the 240 by 320 screen.
     */
    public final void drawBackground(Graphics graphics) {
        for (int y = 0; y < 320; y += 40) {
            for (int x = 0; x < 240; x += 40) {
                graphics.drawImage(imageBank.get(64), x, y, 20);
            }
        }
    }

    /**
     * Ending backdrop scrolling sideways, with bars closing, figures and falling heroes. col
     * selects the scroll position.
     */
    private void drawEndingScroll(Graphics graphics, int col) {
        DataTable.fillScreen(0);
        // Backdrop 10 is drawn twice, clipped at split, so it wraps around. col 3 puts the seam at
        // x 90, and the eight values of col move it across the full 240 pixels.
        int split = col * 30;
        graphics.setClip(split, 0, 240 - split, 320);
        graphics.drawImage(ui.backdrops.get(10), split, 160, 6);
        graphics.setClip(0, 0, split, 320);
        graphics.drawImage(ui.backdrops.get(10), split - 240, 160, 6);
        graphics.setClip(0, 0, 240, 320);
        // The bars shrink as the frames pass: frame 30 gives 80-pixel bars top and bottom, and
        // frame 22 gives 160 each, which covers the whole screen.
        if (frameTick < 38) {
            int band = 10 * (38 - frameTick);
            graphics.fillRect(0, 0, 240, band);
            graphics.fillRect(0, 320 - band, 240, band);
        }
        // From frame 43 actor 1 is drawn and animated near the bottom.
        if (frameTick > 42) {
            actors[1].drawAt(graphics, 120, 226, false, false);
            actors[1].nextFrame();
        }
        // From frame 46 the figures drop by (frameTick - 46) squared pixels, accelerating: 16
        // pixels at frame 50.
        if (sceneState == 17)
            if (frameTick < 46)
                heroes[8].body.drawAt(graphics, 120, 160, false, false);
            else
                heroes[8].body.drawAt(graphics, 120, 160 + (frameTick - 46) * (frameTick - 46), false, false);
        else if (sceneState == 21)
            for (int i = 1; i < 8; i++) {
                if (frameTick < 46)
                    heroes[i].body.drawAt(graphics, -24 + i * 36, 119, false, false);
                else
                    heroes[i].body.drawAt(graphics, -24 + i * 36, 119 + (frameTick - 46) * (frameTick - 46), false, false);
                if (frameTick < 46)
                    heroes[0].body.drawAt(graphics, 120, 160, false, false);
                else
                    heroes[0].body.drawAt(graphics, 120, 160 + (frameTick - 46) * (frameTick - 46), false, false);
            }
    }

    /**
     * Draws the map and its overlays. It does nothing until a map is loaded.
     */
    private void drawWorld(Graphics graphics) {
        if (map == null)
            return;
        map.drawMap(graphics);
        // After fade mode 0 the map keeps 80-pixel black bars at the top and bottom.
        if (fadeBlack) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 80);
            graphics.fillRect(0, 240, 240, 80);
        }
        if (selectedActor >= 0)
            actors[selectedActor].draw(graphics, true, false);
        // The map animation follows tick, not paint.
        if (frameCounter % 2 == 0)
            map.animate();
        // weather particles over the map
        if (Audio.outdoorFlags[Audio.currentMap] != 0) {
            switch (party.weatherKind) {
            case 1:
                // Weather 1: particles drift left by (5 + 4 * kind) >> 1, which is 4 pixels for
                // kind 1, and down 1 pixel. When a particle wraps around the left edge, its y is
                // reduced modulo 106 so it stays in the top band.
                for (int i = 0; i < party.particleCount; i++) {
                    party.partY[i]++;
                    party.partX[i] -= 5 + (party.partKind[i] << 2) >> 1;
                    if (party.partX[i] < 0) {
                        party.partX[i] += 240;
                        party.partY[i] %= 106;
                    }
                    graphics.drawImage(party.game.imageBank.get(1 + party.partKind[i]), party.partX[i],
                            party.partY[i], 3);
                }
                break;

            // Weather 2 draws the tiled background and moves particles down and right by 5 + 4 *
            // kind, wrapping both axes.
            case 2:
                party.game.drawBackground(graphics);
                for (int i = 0; i < party.particleCount; i++) {
                    party.partY[i] += 5 + (party.partKind[i] << 2);
                    party.partX[i] += 5 + (party.partKind[i] << 2);
                    if (party.partX[i] > 240)
                        party.partX[i] -= 240;
                    party.partY[i] %= 320;
                    graphics.drawImage(party.game.imageBank.get(69 + party.partKind[i]), party.partX[i],
                            party.partY[i], 3);
                }
                break;

            // Weather 3 moves particles down by 5 + 4 * kind and left by twice that: 10 pixels
            // left and 5 down for kind 0.
            case 3:
                for (int i = 0; i < party.particleCount; i++) {
                    party.partY[i] += 5 + (party.partKind[i] << 2);
                    party.partX[i] -= 5 + (party.partKind[i] << 2) << 1;
                    if (party.partX[i] < 0)
                        party.partX[i] += 240;
                    party.partY[i] %= 320;
                    graphics.drawImage(party.game.imageBank.get(58 + party.partKind[i]), party.partX[i],
                            party.partY[i], 3);
                }
                break;

            case 4:
                party.game.drawBackground(graphics);
                break;

            default:
                break;
            }
        }
        // Soft-key labels are drawn outlined in the bottom corners, anchored bottom-left and
        // bottom-right.
        GameScreen.drawOutlined(graphics, "菜单", 2, 317, 16170857, 9062144, 36);
        GameScreen.drawOutlined(graphics, "属性", 237, 317, 16170857, 9062144, 40);
    }

    /**
     * Shop equipment list, 11 rows at a time with the cursor row highlighted. It also draws arrows
     * when there are more rows above or below, and the details of the item under the cursor.
     */
    private void drawShopEquipList(Graphics graphics, int cursorPos, int baseY) {
        int total = party.listText.length();
        int offset = 0;
        // The list scrolls once the cursor passes row 10: cursor 14 gives offset 4, so rows 4 to
        // 14 show and the highlight sits on the last visible row.
        if (cursorPos >= 11)
            offset = cursorPos - 11 + 1;
        int visible;
        if (total - offset > 11)
            visible = 11;
        else
            visible = total - offset;
        graphics.setColor(15049564);
        graphics.fillRect(0, baseY + (cursorPos-offset) * 18, 240, 18);
        graphics.setColor(8937785);
        graphics.drawRect(0, baseY + (cursorPos-offset) * 18, 240, 18);
        for (int i = 0; i < visible; i++) {
            int id = party.listText.charAt(i + offset);
            graphics.setColor(5113350);
            // Shop pieces are shown and priced with bonus 5 and the shop's quality.
            drawEquipName(id, 5, shopQuality, 20, baseY + i * 18, 20);
            graphics.drawImage(imageBank.get(65), 230, baseY + i * 18 + 18, 40);
            graphics.drawString(calcEquipPrice(id, 5, shopQuality) + "", 212, baseY + i * 18, 24);
        }

        // The up arrow shows when the cursor is not on the first item, and the down arrow when it
        // is not on the last.
        if (cursorPos > 0)
            DataTable.drawSprite(imageBank.get(0), 120, baseY, 33, 3);
        if (cursorPos < total - 1)
            DataTable.canvas.drawImage(imageBank.get(0), 120, baseY+visible*18, 17);
        int sel = party.listText.charAt(cursorPos);
        party.renderEquipInfo(graphics, baseY + (cursorPos - offset) * 18 + 18, sel, 5, shopQuality);
    }

    /**
     * Shared price formula for equipment in the shop list, for buying and, divided by four, for
     * selling.
     */
    public static int calcEquipPrice(int equipId, int bonus, int quality) {
        int price;
        // Equipment price is tier squared over 2, plus 10 per bonus, plus 100 per quality, and
        // never less than 8. Tier 6 with bonus 5 and quality 0 costs 18 + 50 = 68.
        if ((price = (BattleScene.tiers[equipId] * BattleScene.tiers[equipId]) / 2 + bonus * 10 + quality * 100) < 8)
            price = 8;
        return price;
    }

    /**
     * A potion costs its priceBases value squared over 2, at least 8. Base 3 gives 9 / 2 = 4,
     * raised to 8; base 10 gives 50.
     */
    public static int calcItemPrice(int potionId) {
        int price;
        if ((price = (BattleScene.priceBases[potionId] * BattleScene.priceBases[potionId]) / 2) < 8)
            price = 8;
        return price;
    }

    /**
     * Inventory screen with three tabs. Up and down move the cursor without wrapping, and left and
     * right change the tab and rebuild its list.
     */
    private void drawInventory(Graphics graphics) {
        int optCount = party.listText.length();
        if (frameTick > 2)
            switch (DataTable.keyState) {
            case -2:
            case 56:
                DataTable.resetInput();
                if (optCount > 0)
                    cursor = DataTable.next(cursor, optCount, false);
                break;

            case -1:
            case 50:
                DataTable.resetInput();
                if (optCount > 0)
                    cursor = DataTable.previous(cursor, optCount, false);
                break;

            case -7:
                setState(8);
                break;

            case -3:
            case 52:
                DataTable.resetInput();
                // Left steps to the previous tab and right to the next one. Each change rebuilds
                // the list and resets the cursor.
                inventoryTab = DataTable.previous(inventoryTab, 3, false);
                cursor = 0;
                buildTabList(inventoryTab);
                break;

            case -4:
            case 54:
                DataTable.resetInput();
                inventoryTab = DataTable.next(inventoryTab, 3, false);
                cursor = 0;
                buildTabList(inventoryTab);
                break;
            }
        graphics.drawImage(ui.backdrops.get(3), 0, 0, 20);
        graphics.drawImage(imageBank.get(61), 36, 9, 20);
        graphics.drawImage(imageBank.get(62), 24, 34, 20);
        graphics.drawImage(imageBank.get(65), 235, 20, 24);
        graphics.drawString(party.money + "", 217, 28, 40);
        // The current tab's highlighted icon is shown for 3 of every 7 frames, so it blinks.
        for (int i = 0; i < 3; i++)
            if (inventoryTab == i && frameTick % 7 < 3)
                graphics.drawImage(imageBank.get(i + 52), 48 + i * 30, 47, 33);
            else
                graphics.drawImage(imageBank.get(i + 55), 48 + i * 30, 47, 33);

        switch (inventoryTab) {
        case 0:
            party.renderPotionList(graphics, cursor);
            break;

        case 1:
            party.renderEquipList(70, graphics, cursor);
            break;

        case 2:
            party.renderEquipList(70, graphics, cursor);
            break;
        }
        GameScreen.drawRightLabel("返回", 0);
    }

    /**
     * Builds party.listText for a tab: tab 0 lists potions from itemCounts, and tabs 1 and 2 list
     * equipment through filterList with masks 255 and 256.
     */
    private void buildTabList(int option) {
        switch (option) {
        case 0:
            party.buildFilteredList(party.itemCounts);
            break;

        case 1:
            party.filterList(-1, 255);
            break;

        case 2:
            party.filterList(-1, 256);
            break;
        }
    }

    /**
     * Draws the name of the piece in a hero's slot at x 130 using its bonus and quality.
     */
    private void drawEquipSlot(int heroIdx, int slot, int unusedC, int y, int unusedD) {
        short bonus = heroes[heroIdx].equipBonus[slot];
        short quality = heroes[heroIdx].equipQuality[slot];
        drawEquipName(heroes[heroIdx].equipIds[slot], bonus, quality, 130, y, 20);
    }

    /**
     * Draws an item name coloured by its quality (0 to 4), prefixed with +bonus when the bonus is
     * positive. Any other quality keeps the current colour, and an id below 0 draws the empty-slot
     * text.
     */
    public final void drawEquipName(int itemId, int bonus, int colorKind, int x, int y, int align) {
        if (itemId >= 0) {
            switch (colorKind) {
            case 0:
                DataTable.canvas.setColor(0);
                break;

            case 1:
                DataTable.canvas.setColor(4426009);
                break;

            case 2:
                DataTable.canvas.setColor(1580214);
                break;

            case 3:
                DataTable.canvas.setColor(0xff00ff);
                break;

            case 4:
                DataTable.canvas.setColor(16407309);
                break;
            }
            if (bonus > 0)
                DataTable.canvas.drawString("+" + bonus + " " + party.nameOf(itemId), x, y, align);
            else
                DataTable.canvas.drawString(party.nameOf(itemId), x, y, align);
            return;
        } else {
            DataTable.canvas.setColor(5113350);
            DataTable.canvas.drawString("无", x, y, align);
            return;
        }
    }

    /**
     * System menu with three rows labelled by menuLabels 7 to 9: save, volume (state 14) and rest
     * (the confirm box with menuType 12).
     */
    private void drawSystemMenu(Graphics graphics) {
        if (frameTick > 2) {
            switch (DataTable.keyState) {
                case -7:
                    setState(8);
                    break;
                case -6:
                case -5:
                case 53:
                    switch (cursor) {
                        case 0:
                            // Saving opens the slot list only when (115252, 9) is positive;
                            // otherwise switchScene(9) runs.
                            if (DataTable.readValue(115252, 9) > 0) {
                                setState(18);
                                break;
                            }
                            ui.painter.switchScene(9, false, false);
                            break;
                        case 1:
                            setState(14);
                            break;
                        case 2:
                            menuType = 12;
                            setState(15);
                            break;
                        default:
                            break;
                    }
                    break;
                case -2:
                case 56:
                    cursor = DataTable.next(cursor, 3, true);
                    break;
                case -1:
                case 50:
                    cursor = DataTable.previous(cursor, 3, true);
                    break;
                default:
                    break;
            }
        }
        graphics.drawImage(ui.backdrops.get(3), 0, 0, 20);
        for (int i = 0; i < 3; i++) {
            int rowY = 119 + i * 18;
            if (i == cursor) {
                graphics.setColor(255);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(ui.menuLabels.lookup(i + 7), 120, rowY, 17);
        }
        GameScreen.drawLeftLabel("确定", 5113350);
        GameScreen.drawRightLabel("返回", 5113350);
    }

    /**
     * Save-slot list of three 50-pixel rows from y 67. Confirm saves when saving is true and loads
     * the slot when it is false.
     */
    public final void drawSaveSlots(Graphics graphics, boolean saving) {
        if (frameTick > 2) {
            switch (DataTable.keyState) {
                case -7:
                    // Back returns to walking when backToMap is set, otherwise to the system menu.
                    if (saving) {
                        if (backToMap) {
                            setState(0);
                            backToMap = false;
                            break;
                        }
                        setState(12);
                        break;
                    }
                    GameScreen.requestState(2);
                    break;
                case -6:
                case -5:
                case 53:
                    if (saving) {
                        // A slot already in use asks for confirmation first (menuType 13).
                        if (DataTable.readValue(1, cursor) == 1) {
                            menuType = 13;
                            setState(15);
                            break;
                        }
                        // Slot 0 can always be saved to directly; slots 1 and 2 need a value of 1
                        // at (115252, 10) or (115252, 11), and otherwise switchScene(10) or (11)
                        // runs.
                        if (cursor == 0) {
                            party.saveState(cursor);
                            showMessage("存储完成！", 2);
                            break;
                        }
                        if (DataTable.readValue(115252, 10 + (cursor - 1)) == 1) {
                            party.saveState(cursor);
                            showMessage("存储完成！", 2);
                            break;
                        }
                        ui.painter.switchScene(10 + (cursor - 1), false, false);
                        break;
                    }
                    // With saving false, confirm loads the chosen slot.
                    party.loadState(cursor);
                    break;
                case -2:
                case 56:
                    cursor = DataTable.next(cursor, 3, true);
                    break;
                case -1:
                case 50:
                    cursor = DataTable.previous(cursor, 3, true);
                    break;
                default:
                    break;
            }
        }
        graphics.drawImage(ui.backdrops.get(3), 0, 0, 20);
        graphics.setColor(5113350);
        graphics.drawString("选择存档", 120, 4, 17);
        for (int i = 0; i < 3; i++) {
            int rowY = 67 + i * 50;
            if (i == cursor) {
                graphics.setColor(15049564);
                graphics.fillRect(0, rowY, 240, 50);
                graphics.setColor(8937785);
                graphics.drawRect(0, rowY, 240, 50);
                graphics.setColor(255);
            } else {
                graphics.setColor(0);
            }
            // An empty slot shows its number; a used slot shows the portrait and level of each
            // hero stored in it.
            if (DataTable.readValue(1, i) == 0) {
                graphics.drawString("存档 " + (i + 1), 120, rowY + 25 - 9, 17);
            } else {
                // portraits and levels of the heroes kept in this slot
                int x = 0;
                for (int k = 0; k < 8; k++) {
                    int owned;
                    // Per-slot data is stored eight heroes apart: slot 1, hero 3 reads index 11.
                    if ((owned = DataTable.readValue(25537, k + (i << 3))) > 0) {
                        graphics.drawImage(imageBank.get(k + 24), x, rowY + 50, 36);
                        int textX = x + imageBank.image.getWidth();
                        int level = DataTable.readValue(3169, k + (i << 3));
                        graphics.setColor(5113350);
                        graphics.drawString(level + "级", textX + 2, rowY + 50 - 18 - 2, 20);
                        // The next portrait starts after this one's image width plus three wide
                        // glyphs, less 12 pixels.
                        x = textX + (3 * charWidthCjk - 12);
                    }
                }
            }
        }
        GameScreen.drawLeftLabel("确定", 5113350);
        GameScreen.drawRightLabel("返回", 5113350);
    }

    /**
     * Main menu bar over the map with four icons. Left and right wrap the cursor, and confirm
     * opens equipment (9), inventory (10), party (11) or system (12). -7 returns to walking.
     */
    private void drawMainMenu(Graphics graphics) {
        int selected = -1;
        graphics.drawImage(imageBank.get(76), 0, 320, 36);
        if (currentHero >= 0)
            graphics.drawImage(imageBank.get(43 + currentHero), 0, 240, 36);
        for (int i = 0; i < 4; i++) {
            // Icon centres are 57 pixels apart: x 32, 89, 146 and 203, all at y 280.
            int x = i * 57 + 30 + 2;
            graphics.drawImage(imageBank.get(i + 34), x, 280, 3);
            if (i == cursor) {
                graphics.drawImage(imageBank.get(38), x, 280, 3);
                graphics.drawImage(imageBank.get(i + 39), x, 280, 3);
            } else {
                graphics.setColor(0);
            }
        }
        // Keys are read after drawing, so a cursor move appears on the next frame, while a confirm
        // switches state in the same frame.
        if (frameTick > 2)
            switch (DataTable.keyState) {
            case -4:
            case 54:
                DataTable.resetInput();
                cursor = DataTable.next(cursor, 4, true);
                break;

            case -3:
            case 52:
                DataTable.resetInput();
                cursor = DataTable.previous(cursor, 4, true);
                break;

            case -7:
                setState(0);
                break;

            case -5:
            case -6:
            case 53:
                DataTable.resetInput();
                selected = cursor;
                break;
            }
        switch (selected) {
        case 0:
            setState(9);
            break;

        case 1:
            setState(10);
            break;

        case 2:
            setState(11);
            break;

        case 3:
            setState(12);
            break;
        }
    }

    /**
     * Arms a fade for state 6. Modes 0 to 2 run 16 steps and mode 3 runs 5. Mode 0 turns fadeBlack
     * on and mode 1 turns it off; modes 2 and 3 leave it unchanged.
     */
    public final void setFadeMode(int mode) {
        fadeMode = mode;
        switch (mode) {
            case 0:
                fadeSteps = 16;
                fadeBlack = true;
                return;

            case 1:
                fadeSteps = 16;
                fadeBlack = false;
                return;

            case 2:
                fadeSteps = 16;
                return;

            case 3:
                fadeSteps = 5;
                return;
        }
    }
}
