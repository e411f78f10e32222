/*
 * Drives the screen flow of a MIDP game: the state number in currentState picks what paint() does
 * each frame. The states cover the title animation and menu, help pages, pause, a sound prompt, a
 * volume dialog, a staged loading screen, save slots and gameplay. Code requests a state change by
 * writing pendingState, directly or through the static requestState. The change takes effect only
 * when applyPendingState() runs, which also resets the frame counters and input. Startup either
 * runs init() then loadGraphics() in one go, or state 9 does the same reads spread over frames, in
 * the same fixed order from the 'r' bank. applyReward and declineReward update counters and game
 * state for a reward item, then commit through DataTable.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * State handled by paint(); changed only in applyPendingState, and set to -1 by the
     * constructor so no case matches until a state is applied.
     */
    private static int currentState;
    /**
     * Requested next state, -1 when none; static so requestState and other classes can set it
     * without an instance. A later request before the next applyPendingState overwrites an earlier
     * one.
     */
    private static int pendingState = -1;
    /**
     * State that help, volume and pause return to; see applyPendingState for when it is kept.
     */
    private static int lastState = -1;
    /**
     * Incremented only in drawTitle, so it keeps counting only in states that draw the title.
     */
    static int frameCount = 0;       // Frames since the last state change
    static int introFrame = 0;       // Title animation timer

    private int menuIndex;            // Selected entry of the title menu
    private GameView world;
    /**
     * Number of Actor objects created in the actor loop; actors take animation streams from 37 on.
     */
    private int actorCount;

    // X positions of the seven title sprites (frames 9..15), all drawn at y=187
    private short[] cloudOffsets =
            new short[]{118, 81, 151, 44, 191, 18, 221};

    // ── Scrolling help page state ──────────────────────────────────────────────
    private StringTable helpLines;  // Help page lines, 16 lines per page
    public StringTable menuLabels;     // Menu labels: title, system menu and store entries
    private int pageIndex;            // Current help page
    private int pageCount;             // Total help page count
    private int lineCount;             // Total help line count
    private static int glyphWidth;             // Width of one character, used for the menu panel
    /**
     * glyphWidth is assigned inside this initializer, so it must stay declared above menuWidth; the
     * width is seven characters plus 36 pixels of margin.
     */
    private static int menuWidth = (glyphWidth = DataTable.font.stringWidth("菜")) * 6 + glyphWidth + 26 + 10;

    /**
     * Advanced by one per load stage in state 9 and also sets the progress bar width.
     */
    private int loadStep = 0;    // Loading screen stage (0..7)
    /**
     * Stages 1 to 3 of state 9 read consecutive tables from the same open bank over three frames,
     * so the bank is held here between them; stage 3 closes and clears it.
     */
    private ImageBank loader;   // 'r' resource bank, held across load stages
    /**
     * Created by loadGraphics or load stage 6 and passed to DataTable.useLevel on entering states
     * 0 and 16, so one of those must run before either state is shown.
     */
    private static Level music;
    /**
     * Holds the title frames 3 to 16, the panel frame images 67 and 68 and the volume images 72 to
     * 74.
     */
    public ImageBank panelSprite;
    public ImageBank backdrops;
    public Camera painter;

    // ── Constructor ───────────────────────────────────────────────────────────
    public GameScreen(DataTable display) {
        // currentState is static, so constructing a screen resets it for every reader; the display
        // argument is not stored.
        currentState = -1;
    }

    /**
     * Creates the game objects and reads all tables from the 'r' resource bank.
     */
    public final void init() throws IOException {
        // The banner check and DataTable.prepare run before any game object is built, in the same
        // order as load stage 1.
        Banner banner = new Banner();
        banner.verify("85 004 59428786 3");
        DataTable.prepare();

        painter = new Camera(this);

        world = new GameView(this);

        // The 'r' bank is a sequence of tables taken with next(). Each call below takes the
        // following one, so the order of these reads must match the bank's layout and stay
        // identical to load stages 1 to 3.
        ImageBank bank = new ImageBank('r', 0, 0);
        painter.load(bank);

        // The sequencer and battle scene must exist before the reads below, which store tables
        // into them.
        world.sequencer = new ScriptRunner(world);
        world.party = new BattleScene(world);
        world.party.equipNames = new StringTable(bank.next());

        world.party.loadItems(bank.next());
        world.party.potionNames = new StringTable(bank.next());
        world.heroNames = new StringTable(bank.next());
        Role.loadRoleTable(bank.next());
        // The table must still be read to advance the bank; dropping this line would shift every
        // later read by one table.
        new StringTable(bank.next());  // read and discarded
        world.skillNames = new StringTable(bank.next());
        Role.loadSkillTable(bank.next());
        world.party.loadEvents(bank.next());
        Audio.loadMapTable(bank.next());
        Audio.loadTileTable(bank.next());

        world.sequencer.loadScript(bank.next());
        world.descTable  = new StringTable(bank.next());
        world.speakerNames = new StringTable(bank.next());
        world.readSceneData(bank.next());

        helpLines = new StringTable(bank.next());       // help pages
        lineCount = helpLines.count;              // total lines
        // Integer division plus the round-up below gives the ceiling of lines/16: 35 lines give
        // 35/16 = 2, remainder 3, so 3 pages; 32 lines give exactly 2.
        pageCount = helpLines.count / 16;

        if (lineCount % 16 != 0) pageCount++;       // round up

        menuLabels = new StringTable(bank.next());
        // Closed only after the last table, the menu labels, has been read.
        bank.close();

        panelSprite = new ImageBank('p', 83, 16);
        // The drawing code still calls get() on this and the other image banks after close().
        panelSprite.close();

        backdrops = new ImageBank('h', 11, 1);
        backdrops.close();

        // The view draws with the same panel sprite bank as the title and menus.
        world.imageBank = panelSprite;
    }

    /**
     * Loads the remaining image banks and creates the actors.
     */
    public final void loadGraphics() throws IOException {
        music = new Level(0);

        Audio.tileImages = new ImageBank('m', 32, 10);
        Audio.tileImages.close();

        world.frameImages = new ImageBank('b', 132, 32);
        world.frameImages.close();

        world.mapBank = new ImageBank('d', 0, 0);
        world.mapBank.close();

        world.battleFigures = new ImageBank('u', 59, 16);
        world.battleFigures.close();

        world.animBank = new ImageBank('s', 0, 0);
        // actorCount is set before the actors array is sized from it.
        actorCount = 2;
        world.animBank.close();
        world.actors = new Actor[actorCount];

        for (int i = 0; i < actorCount; i++) {
            // Actor i reads animation stream i+37 and gets the same number as its id, so actor 0
            // uses 37 and actor 1 uses 38.
            world.actors[i] = new Actor(world.animBank.openStream(i + 37), i + 37, world);
        }
    }

    /**
     * Switches to the requested state, if any, and resets the per-state counters.
     */
    public final void applyPendingState() {
        // With no request nothing is reset, so the frame counters keep running between changes.
        if (pendingState < 0) return;

        // Asking again for the state already shown (a second pause) keeps the state to return to.
        if (pendingState != currentState) lastState = currentState;
        // lastState was taken before this assignment, so pausing gameplay (16 to 6) records 16 for
        // the pause screen to resume into.
        currentState   = pendingState;
        pendingState   = -1;
        frameCount     = 0;
        introFrame     = 0;

        // Cleared so the key that caused the change is not read again by the new state.
        DataTable.resetInput();

        // Per-state setup: title and gameplay select the music level, the menu starts at entry 0,
        // help at page 0, and the save slot view resets the world cursor.
        switch (currentState) {
            case 0:    DataTable.useLevel(music);  break;
            case 2:    menuIndex = 0;       break;
            case 3:    break;
            case 4:    pageIndex = 0;       break;
            case 5:    break;
            case 16:     DataTable.useLevel(music);  break;
            case 22:   world.cursor = 0; break;
        }
    }

    /**
     * Draws text with a one-pixel outline in {@code shadowColor} and the text itself in {@code fillColor}.
     */
    public static void drawOutlined(Graphics canvas, String text,
        int x, int y, int fillColor, int shadowColor, int anchor) {
        // The shadow is drawn first at four one-pixel offsets and the fill last on top, giving a
        // one-pixel outline; reversing the order would cover the text with its outline.
        canvas.setColor(shadowColor);
        canvas.drawString(text, x + 1, y, anchor);
        canvas.drawString(text, x - 1, y, anchor);
        canvas.drawString(text, x, y + 1, anchor);
        canvas.drawString(text, x, y - 1, anchor);
        canvas.setColor(fillColor);
        canvas.drawString(text, x, y, anchor);
    }

    public static void requestState(int nextState) {
        // Only records the request; it takes effect at the next applyPendingState call.
        pendingState = nextState;
    }

    /**
     * Draws a softkey label at the bottom left (x=6, y=301, TOP|LEFT).
     * A color of -1 draws the label outlined in the default colors.
     */
    public static void drawLeftLabel(String text, int color) {
        // This color is used only by the plain branch; for -1 drawOutlined sets its own colors.
        DataTable.canvas.setColor(color);
        if (color == -1) {
            int textColor = 0xfffc00;
            int outlineColor = 0x8a4700;
            // Anchor 20 is Graphics.TOP|LEFT, so the label's top-left corner sits at (6, 301).
            drawOutlined(DataTable.canvas, text, 6, 301, textColor, outlineColor, 20); // TOP|LEFT
        } else {
            DataTable.canvas.drawString(text, 6, 301, 20);  // TOP|LEFT
        }
    }

    /**
     * Draws a softkey label at the bottom right (x=234, y=301, TOP|RIGHT).
     * A color of -1 draws the label outlined in the default colors.
     */
    public static void drawRightLabel(String text, int color) {
        DataTable.canvas.setColor(color);
        if (color == -1) {
            int textColor = 0xfffc00;
            int outlineColor = 0x8a4700;
            // Anchor 24 is Graphics.TOP|RIGHT, so the text ends at x=234.
            drawOutlined(DataTable.canvas, text, 234, 301, textColor, outlineColor, 24); // TOP|RIGHT
        } else {
            DataTable.canvas.drawString(text, 234, 301, 24);  // TOP|RIGHT
        }
    }

    /**
     * Handles input and draws the current state. Called every frame.
     */
    public final void paint(Graphics canvas) {
        // While Camera.overlayFrames is positive the camera draws the frame, and no state below
        // runs or reads input.
        if (Camera.overlayFrames > 0) {
            painter.paint(canvas);
            return;
        }
        switch (currentState) {
            case 0: {
                // State 0 only plays the title animation; drawTitle requests the menu once a key
                // is pressed after the animation ends.
                drawTitle(canvas);
                break;
            }
            case 2: {   // --- 2: Title menu ---
                // Forcing introFrame to 64 on every menu frame keeps the full title picture on
                // screen and satisfies every introFrame threshold in drawTitle().
                introFrame = 64; // skip the title animation
                // drawTitle increments frameCount, so the panel code below sees frameCount 1 on
                // the first menu frame, not 0.
                drawTitle(canvas);


                // action stays -1 unless a select key is pressed; it then holds the highlighted
                // entry, 0 to 5.
                int action = -1;
                switch (DataTable.keyState) {
                    case -6:
                    case -5:
                    case 53: /* '5' */
                        action = menuIndex;
                        break;
                    case -2:
                    case 56: /* '8' */
                        // Down and up step through the 6 entries through DataTable.next/previous
                        // with true as the last argument; the help pages pass false.
                        menuIndex = DataTable.next(menuIndex, 6, true);
                        break;
                    case -1:
                    case 50: /* '2' */
                        menuIndex = DataTable.previous(menuIndex, 6, true);
                        break;
                }
                switch (action) {
                    case 0: {           // New game
                        // The new game is set up before the switch to gameplay (16), which also
                        // selects the music level.
                        world.startNewGame();
                        pendingState = 16;
                        break;
                    }
                    case 1: {           // Save slots
                        pendingState = 22;
                        break;
                    }
                    case 2: {           // Help pages
                        pendingState = 4;
                        break;
                    }
                    case 3: {           // Volume
                        pendingState = 8;
                        break;
                    }
                    // Entries 4 and 5 both reset Camera.scroll and set camera mode 17413,
                    // differing only in scrollEnd (6 for entry 4, 262 for entry 5).
                    case 5: {
                        Camera.scroll = 0;
                        Camera.scrollEnd = 262;
                        Camera.setMode(17413);
                        break;
                    }
                }

                switch (action) {
                    case 4: {
                        Camera.scroll = 0;
                        Camera.scrollEnd = 6;
                        Camera.setMode(17413);
                        break;
                    }
                }

                // For frames 1 to 7 the panel grows from the center: its width is
                // (menuWidth>>3)*frameCount and its left edge moves left by half that. With
                // menuWidth 120, frame 4 gives x = 120 - 7*4 = 92 and width 15*4 = 60.
                if (frameCount < 8) {
                    // The panel opens from the screen center during the first 8 frames
                    drawPanel(canvas,
                            120 - (menuWidth >> 4) * frameCount,
                            187,
                            (menuWidth >> 3) * frameCount, 120);
                    canvas.setClip(0, 0, 240, 320);
                } else {
                    // Once open, the panel is centered and the six labels appear, 18 pixels apart
                    // from y=195, centered on x=120 (anchor 17, TOP|HCENTER).
                    drawPanel(canvas, (240 - menuWidth) >> 1, 187, menuWidth, 120);

                    for (int index = 0; index < 6; index++) {
                        int y = 195 + index * 18;
                        // Selected entry in blue, others in black
                        if (index == menuIndex) {
                            // 255 is pure blue in 0xRRGGBB.
                            canvas.setColor(255);
                        } else {
                            canvas.setColor(0);
                        }

                        canvas.drawString(menuLabels.lookup(index), 120, y, 17);
                    }
                }


                break;
            }
            case 3: {
                break;
            }
            case 4: {   // --- 4: Help — text pages, 16 lines each ---

                switch (DataTable.keyState) {
                    case -7: {
                        // Returns to the state help was opened from, which is 2 when opened from
                        // the title menu.
                        pendingState = lastState;
                        break;
                    }
                    case -4:
                    case 54: { /* '6' */
                        // Right and left page through pageCount pages.
                        pageIndex = DataTable.next(pageIndex, pageCount, false);
                        break;
                    }
                    case -3:
                    case 52: { /* '4' */
                        pageIndex = DataTable.previous(pageIndex, pageCount, false);
                        break;
                    }
                }

                world.drawWindow(canvas, 0, 0, 240, 320);

                canvas.setColor(0x4e0606);

                if (pageIndex > 0) {
                    // Left arrow when this is not the first page
                    canvas.drawLine(6, 160, 6, 154);
                    canvas.drawLine(5, 160, 2, 157);
                    canvas.drawLine(2, 157, 5, 154);
                }

                if (pageIndex < pageCount - 1) {
                    // Right arrow when this is not the last page
                    canvas.drawLine(233, 160, 233, 154);
                    canvas.drawLine(234, 160, 237, 157);
                    canvas.drawLine(237, 157, 234, 154);
                }

                int y = 7;
                int index = pageIndex << 4;

                for (int row = 0; row < 16 && index < lineCount; row++, index++) {
                    canvas.drawString(helpLines.lookup(index), 10, y, 20);
                    // Rows are 18 pixels apart, so the 16th row sits at y = 7 + 15*18 = 277, above
                    // the footer at 302.
                    y += 18;
                }

                // Footer "- page/pageCount -"
                canvas.drawString("- " + (pageIndex + 1)
                                + "/" + pageCount + " -", 120, 302, 17);

                drawRightLabel("返回", 0x4e0606);

                break;
            }
            case 5: {
                break;
            }
            case 6: {   // --- 6: Paused ---

                switch (DataTable.keyState) {
                    case -7: {
                        // -7 leaves the pause for the title menu (2); the select keys resume
                        // lastState.
                        pendingState = 2;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: { /* '5' */
                        pendingState = lastState;
                        break;
                    }
                }

                // Bars behind the title and the softkey labels
                canvas.setColor(0xe3d9b1);
                canvas.fillRect(0, 142, 240, 20);
                canvas.fillRect(0, 299, 240, 20);

                canvas.setColor(0x4e0606);
                canvas.drawString("暂        停", 120, 143, 17);

                drawLeftLabel("继续", 0x4e0606);
                drawRightLabel("退出", 0x4e0606);
                break;
            }
            case 7: {   // --- 7: Sound on/off prompt ---

                // Both answers set the volume, 0 or the maximum 80, and go on to the title state
                // 0.
                DataTable.fillScreen(0);
                switch (DataTable.keyState) {
                    case -7: {
                        DataTable.volume = 0;
                        pendingState = 0;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: { /* '5' */
                        DataTable.volume = 80;
                        pendingState = 0;
                        break;
                    }
                }

                world.party.drawPanel(canvas, 0, 142, 240, 38);

                canvas.setColor(0x4e0606);
                canvas.drawString("要打开音效吗?", 120, 152, 17);

                // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, putting the two labels in
                // the bottom corners.
                drawOutlined(canvas, "打开", 2, 317, 0xf6bf69, 0x8a4700, 36);  // BOTTOM|LEFT
                drawOutlined(canvas, "关闭", 237, 317, 0xf6bf69, 0x8a4700, 40);  // BOTTOM|RIGHT
                break;
            }
            case 8: {
                drawVolume(canvas);
                break;
            }
            case 9: {   // --- 9: Loading screen: one load stage per frame ---

                // Each frame repaints the loading text and progress bar, then runs at most one
                // stage, so the screen updates between the slow loads.
                DataTable.fillScreen(0);
                canvas.setColor(0x00ff00);
                canvas.drawString("载入中......", 120, 244, 17);
                try {
                    switch (loadStep) {
                        case 0: {
                            // Stage 0 loads nothing, so the first loading frame is shown before
                            // any work starts.
                            loadStep++;

                            break;
                        }
                        case 1: {
                            Banner banner = new Banner();
                            // Stages 1 to 3 repeat init()'s reads in the same order, split over
                            // three frames.
                            banner.verify("85 004 59428786 3");

                            DataTable.prepare();

                            painter = new Camera(this);
                            world = new GameView(this);
                            loader = new ImageBank('r', 0, 0);
                            painter.load(loader);
                            world.sequencer = new ScriptRunner(world);
                            world.party = new BattleScene(world);
                            world.party.equipNames = new StringTable(loader.next());
                            loadStep++;
                            break;
                        }
                        case 2: {
                            world.party.loadItems(loader.next());
                            world.party.potionNames = new StringTable(loader.next());
                            world.heroNames = new StringTable(loader.next());
                            Role.loadRoleTable(loader.next());
                            new StringTable(loader.next());  // read and discarded
                            world.skillNames = new StringTable(loader.next());
                            Role.loadSkillTable(loader.next());
                            loadStep++;
                            break;
                        }
                        case 3: {
                            world.party.loadEvents(loader.next());
                            Audio.loadMapTable(loader.next());
                            Audio.loadTileTable(loader.next());
                            world.sequencer.loadScript(loader.next());
                            world.descTable  = new StringTable(loader.next());
                            world.speakerNames = new StringTable(loader.next());
                            world.readSceneData(loader.next());
                            helpLines = new StringTable(loader.next());
                            lineCount = helpLines.count;
                            pageCount = helpLines.count / 16;
                            if (lineCount % 16 != 0) pageCount++;
                            menuLabels = new StringTable(loader.next());
                            loader.close();
                            loader = null;  // Clear loader after use
                            loadStep++;
                            break;
                        }
                        case 4: {
                            // Stages 4 and 5 together create the same image banks and actors as
                            // init() and loadGraphics(), split across two frames.
                            panelSprite = new ImageBank('p', 83, 16);
                            panelSprite.close();
                            backdrops = new ImageBank('h', 11, 1);
                            backdrops.close();
                            world.imageBank = panelSprite;

                            Audio.tileImages = new ImageBank('m', 32, 10);
                            Audio.tileImages.close();

                            world.frameImages = new ImageBank('b', 132, 32);
                            world.frameImages.close();

                            loadStep++;
                            break;
                        }
                        case 5: {
                            world.mapBank = new ImageBank('d', 0, 0);
                            world.mapBank.close();

                            world.battleFigures = new ImageBank('u', 59, 16);
                            world.battleFigures.close();

                            world.animBank = new ImageBank('s', 0, 0);
                            actorCount = 2;
                            world.animBank.close();
                            world.actors = new Actor[actorCount];

                            for (int i = 0; i < actorCount; i++) {
                                world.actors[i] = new Actor(world.animBank.openStream(i + 37), i + 37, world);
                            }
                            loadStep++;
                            break;
                        }
                        // Stage 6 creates the music, as loadGraphics() does, advances to 7 with
                        // a full bar and hands on to the sound prompt (state 7).
                        case 6: {
                            music = new Level(0);
                            loadStep++;
                            requestState(7);
                            break;
                        }
                    }
                } catch (Exception ex) {
                }
                // Progress bar: white frame, black fill growing with the load stage
                canvas.setColor(0xffffff);
                canvas.fillRect(75, 279, 92, 9);
                canvas.setColor(0x000000);
                // Integer division gives 90*loadStep/7 pixels: stage 3 gives 270/7 = 38, and stage
                // 7 gives the full 90.
                canvas.fillRect(76, 280, (90 * loadStep) / 7, 7);

                break;
            }
            case 16: { // Gameplay: update and draw the world
                // The world is updated before it is drawn, so each frame shows the result of that
                // frame's tick.
                world.tick();
                world.paint(canvas);
                break;
            }
            case 17: {
                break;
            }
            case 18: {
                break;
            }
            case 19: {
                break;
            }
            case 21: {
                break;
            }
            case 22: {
                // frameTick is advanced once per frame while the save slots are shown.
                world.drawSaveSlots(canvas, false);  // Save slots
                world.frameTick++;
                break;
            }
        }
    }

    /**
     * Draws the title as a timeline on introFrame: each element slides in or appears at set
     * frames, and from frame 36 the picture is complete. Both counters are incremented at the end
     * of each call.
     */
    private void drawTitle(Graphics canvas) {
        // Once the animation is complete, a key press opens the title menu
        if (DataTable.keyState != 268435455 && currentState != 2 && introFrame >= 36) {
            pendingState = 2;
        }

        DataTable.fillScreen(0);
        canvas.drawImage(backdrops.get(2), 120, 0, 17);

        // Frame 3 slides in from the left during the first 4 frames
        int logoX = introFrame < 4 ? introFrame * 19 : 76;
        canvas.drawImage(panelSprite.get(3), logoX, 0, 17);

        // Frame 16 slides in from the right during frames 4..8
        if (introFrame >= 4) {
            // (8 - introFrame)*19 puts the sprite at x = 240 at frame 4, down to 183 at frame 7,
            // then at 164.
            int offset = introFrame < 8 ? (8 - introFrame) * 19 : 0;
            canvas.drawImage(panelSprite.get(16), offset + 164, 3, 17);
        }

        // Frames 9..15 appear one pair after another
        if (introFrame >= 8) {
            for (int index = 6; index >= 0; index--) {
                // row = (index+2)/2 groups the sprites: indexes 0 and 1 form row 1, 2 and 3 row 2,
                // 4 and 5 row 3, and 6 row 4. A row appears once introFrame exceeds 8 + 5*row,
                // after frames 13, 18, 23 and 28; anchor 33 is BOTTOM|HCENTER.
                int row = (index + 2) / 2;
                if (introFrame > 8 + row * 5)
                    canvas.drawImage(panelSprite.get(index + 9), cloudOffsets[index], 187, 33);
            }
        }

        // Frame 6 slides in from the right during frames 28..32
        if (introFrame >= 28) {
            // At frame 28 the offset is 0 (x=220); it grows 55 per frame to 165 at frame 31
            // (x=55), and from frame 32 on 220 puts the sprite at x=0.
            int offset = introFrame < 32 ? (introFrame - 28) * 55 : 220;
            canvas.drawImage(panelSprite.get(6), 220 - offset, 185, 20);
        }

        // Frames 4/5 alternate; the sprite drops into place during frames 32..36
        int charFrame = 0;
        // charFrame follows frameCount, showing frame 5 on 3 of every 7 frames, and also lifts the
        // sprite one pixel, so the two frames alternate with a small bob.
        if (frameCount % 7 < 3) charFrame = 1;
        if (introFrame >= 32) {
            // The offset (36 - introFrame)*30 drops the sprite from y=319 at frame 32 to 229 at
            // frame 35, and it rests at 199 from frame 36.
            int offset = introFrame < 36 ? (36 - introFrame) * 30 : 0;
            canvas.drawImage(panelSprite.get(charFrame + 4), 120, (offset + 199) - charFrame, 17);
        }

        // Frames 7/8 alternate once the animation is complete
        int blink = 0;
        // blink uses introFrame rather than frameCount; frame 8 is drawn 13 pixels left of frame
        // 7.
        if (introFrame % 7 < 3) blink = 1;

        if (introFrame >= 36) {
            if (blink == 0)
                canvas.drawImage(panelSprite.get(7), 80 + 128, 80 + 159, 20);
            else
                canvas.drawImage(panelSprite.get(8), 67 + 128, 80 + 159, 20);
        }

        // --- "Press any key" prompt, blinking, outside the title menu ---
        // Drawn four times in black (offset ±1) as an outline, then once in white on top.
        if (currentState != 2 && (frameCount & 7) < 4
                && introFrame >= 36) {
            // The prompt shows on 4 of every 8 frames ((frameCount & 7) < 4) and never in the menu
            // state.
            int textColor = 0xffffff;  // White
            int anchor = 17;  // TOP|HCENTER
            int baseY = 284;
            int baseX = 120;
            String prompt = "按任意键开始";
            canvas.setColor(0);
            canvas.drawString(prompt, baseX - 1, baseY, anchor);
            canvas.drawString(prompt, baseX + 1, baseY, anchor);
            canvas.drawString(prompt, baseX, baseY - 1, anchor);
            canvas.drawString(prompt, baseX, baseY + 1, anchor);
            canvas.setColor(textColor);
            canvas.drawString(prompt, baseX, baseY, anchor);
        }

        // These per-call increments drive both the title timeline and the menu panel's opening
        // animation.
        frameCount++;
        introFrame++;
    }

    /**
     * Draws the menu panel: image frame (corners 67, edges 68) around a filled box.
     * The panel is always placed at y=187 with a height of 120; {@code y} and {@code height} are not used.
     */
    private void drawPanel(Graphics canvas, int x, int y,
                           int width, int height) {
        // The fixed top 187 and height 120 put the box from y=187 to 307; the image frame extends
        // 13 pixels beyond it on each side, starting at frameTop 174.
        int panelHeight = 120;
        int top = 187;

        // The result of get() is unused; the frame is drawn through panelSprite.image right after
        // get(67) and get(68), so each get must come before the images it selects are drawn.
        panelSprite.get(67);
        int cornerWidth = panelSprite.image.getWidth();
        int cornerHeight = panelSprite.image.getHeight();
        int frameTop = top - 13;
        canvas.drawImage(panelSprite.image, x - 13, frameTop, 20);
        // The right corner is placed so its outer edge lands 13 pixels right of the box.
        DataTable.drawTransformed(panelSprite.image, x + width - cornerWidth + 13, frameTop, 2);

        panelSprite.get(68);
        int edgeWidth = panelSprite.image.getWidth();
        int edgeHeight = panelSprite.image.getHeight();
        // Edge tiles are stacked below the top corner while a further tile would still end above
        // y=307. The extra tile after the loop is aligned to end at 307, covering any remaining
        // gap by overlapping the last tile.
        for (int edgeY = frameTop + cornerHeight; edgeY + edgeHeight < top + panelHeight; edgeY += edgeHeight) {
            canvas.drawImage(panelSprite.image, x - 13, edgeY, 20);
            DataTable.drawTransformed(panelSprite.image, x + width - edgeWidth + 13, edgeY, 2);
        }
        canvas.drawImage(panelSprite.image, x - 13, top + panelHeight - edgeHeight, 20);
        DataTable.drawTransformed(panelSprite.image, x + width - edgeWidth + 13, top + panelHeight - edgeHeight, 2);

        panelSprite.get(67);
        // The bottom corners use drawTransformed arguments 1 and 3, with their bottom edge 13
        // pixels below the box.
        DataTable.drawTransformed(panelSprite.image, x - 13, top + panelHeight - cornerHeight + 13, 1);
        DataTable.drawTransformed(panelSprite.image, x + width - cornerWidth + 13, top + panelHeight - cornerHeight + 13, 3);

        // Border
        canvas.setColor(0x5d5756);
        // The box is filled after the frame, so it overwrites any frame pixels inside it; the
        // interior is inset one pixel, leaving a one-pixel border.
        canvas.fillRect(x, 187, width, 120);

        // Interior
        canvas.setColor(0xf2e5cf);
        canvas.fillRect(x + 1, 188, width - 2, 118);
    }

    /**
     * Volume dialog: left/right change the volume in steps of 16 (0..80).
     */
    public final void drawVolume(Graphics g) {
        // The screen is cleared only when the dialog is its own state (8); called from elsewhere,
        // it draws over what is already shown.
        if (currentState == 8)
            DataTable.fillScreen(0);

        world.party.drawPanel(g, 0, 124, 240, 71);
        // Volume steps of 16 select 15-pixel rows of image 74: volume 48 gives 48/16 = 3, so
        // frameY is 45 and the 29x15 region at y 45 is drawn at (105, 144).
        int frameY = 15 * (DataTable.volume / 16);
        DataTable.drawImageRegion(
                panelSprite.get(74),
                105,
                144,
                0, frameY,
                29, 15);
        int iconX;
        iconX = 97;
        g.drawImage(panelSprite.get(72),
                iconX, 150, 24);

        iconX = 142;
        g.drawImage(panelSprite.get(73),
                iconX, 150, 20);

        drawOutlined(g, "确定", 2, 317, 0xf6bf69, 0x8a4700, 36);

        switch (DataTable.keyState) {
            case -6:
            case -5:
            case 53: { /* '5' */
                // In state 8, confirming returns to lastState; when called from elsewhere it sets
                // the world's state to 12 instead.
                if (currentState == 8) {
                    pendingState = lastState;
                } else
                    world.setState(12);
                break;
            }
            case -4:
            case 54: {
                // 80 + 16 = 96 is clamped back to 80, and anything below 0 is clamped to 0, so
                // starting from a multiple of 16 the volume stays at 0, 16, ..., 80.
                if ((DataTable.volume += 16) > 80) {
                    DataTable.volume = 80;
                }
                break;
            }
            case -3:
            case 52: {
                if ((DataTable.volume -= 16) < 0) {
                    DataTable.volume = 0;
                }
                break;
            }
        }
    }

    /**
     * Counts the reward and applies its effect.
     */
    public final void applyReward(int itemId) {
        // Two counts are raised in DataTable before the item's effect: a total at key 115124,
        // index 0, and a per-item count at 115252, indexed by itemId. This happens even for item
        // ids with no case below.
        DataTable.writeValue(DataTable.readValue(115124, 0) + 1, 115124, 0);
        DataTable.writeValue(DataTable.readValue(115252, itemId) + 1, 115252, itemId);

        switch (itemId) {
            case 1:
            case 2: {
                // Items 1, 2, 12 and 13 each step the script sequencer; for 1 and 2, declineReward
                // stops it instead.
                world.sequencer.step();
                break;
            }
            case 3: {
                world.showMessage("得到千两白银!", 1);
                world.party.money += 1000;
                break;
            }
            case 4: {
                // Only the hero slots among the first eight marked 1 in joinedHeroes level up.
                for (int i = 0; i < 8; i++)
                    if (world.party.joinedHeroes[i] == 1)
                        world.heroes[i].levelUp();
                world.showMessage("全员升级!", 2);
                break;
            }
            case 5: {
                world.showMessage("击败敌人经验加倍!", 2);
                break;
            }
            case 6: {
                world.showMessage("敌人掉落的金钱增加到4倍!", 2);
                break;
            }
            case 7: {
                world.showMessage("宝物掉落几率增加到四倍!", 2);
                break;
            }
            case 8: {
                world.showMessage("现在室外按9能召唤马匹了!", 2);
                break;
            }
            case 9: {
                world.setState(18);
                break;
            }
            case 10: { // save to slot 1
                world.party.saveState(1);
                world.showMessage("存储完成！", 2);
                break;
            }
            case 11: { // save to slot 2
                world.party.saveState(2);
                world.showMessage("存储完成！", 2);
                break;
            }
            case 12: {
                world.sequencer.step();
                break;
            }
            case 13: {
                world.sequencer.step();
                break;
            }
            case 14: {
                BattleScene party = world.party;
                // Item 14 adds 3 to the last item count and rebuilds the battle units. It then
                // refills HP and MP to maximum for each of the first five units that is a hero
                // with an id of 0 or more, and switches the battle to mode 4.
                party.itemCounts[party.itemCounts.length - 1] += 3;
                party.castReady = false;
                party.initUnits();
                for (int i = 0; i < 5; i++) {
                    byte member = party.unitIds[i];
                    if (party.unitIsHero[i] == 1 && member >= 0) {
                        party.unitHp[i] = party.game.heroes[member].calcMaxHp();
                        party.unitMp[i] = party.game.heroes[member].calcMaxMp();
                    }
                }
                party.setMode(4);
                break;
            }
        }

        // Runs after every item id, including those with no case, so the counts above are
        // committed too.
        DataTable.commit();
    }

    /**
     * Counts the declined reward and returns to the interrupted flow.
     */
    public final void declineReward(int itemId) {
        // Declines are counted at key 115188, apart from the counts kept in applyReward.
        DataTable.writeValue(DataTable.readValue(115188, 0) + 1, 115188, 0);
        // Camera mode 0 is set for every item id, before the item is handled.
        Camera.setMode(0);

        switch (itemId) {
            case 1:
            case 2: {
                world.sequencer.stop();
                break;
            }
            case 12: {
                world.sequencer.step();
                break;
            }
            case 13: {
                world.sequencer.step();
                break;
            }
            case 14: {
                // The world switches to state 20, and input is cleared so the key that declined is
                // not handled again there.
                world.setState(20);
                DataTable.resetInput();
                break;
            }
        }

        // Commits the decline count for every item id.
        DataTable.commit();
    }
}
