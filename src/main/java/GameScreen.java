/*
 * Runs the top-level state machine of a MIDP canvas, where state decides which screen gets update,
 * paint and commands: the menu (0), play (1), a progress bar (2 to 6) and a pause notice (10).
 * Every command first goes through handleCommand, which changes state, starts level loads through
 * playScreen and, on command 6, picks the next state from the loading state it was in. It also
 * builds sprites, fonts, sounds and level data by resource index, and reads packed tables from a
 * resource stream into menuScreen, playScreen and LevelData. Progress is kept as one record whose
 * write and read order must match. initialize must run first, because it creates soundManager,
 * menuScreen and playScreen, which most other methods use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Methods called here but not defined in this class, such as loadGroup, getFont, texts,
 * getResource, saveRecord and launch, are inherited from GameCanvas.
 */
public final class GameScreen extends GameCanvas {

    /**
     * Static so that static helpers such as playSound and textTable can reach it. It is null until
     * initialize creates it, and those helpers use it without a null check.
     */
    public static RollMenuScreen menuScreen = null;
    public GameHost playScreen = null;

    /**
     * Values used here: 0 menu, 1 play, 2 to 6 progress bar, 10 pause notice. Values with no
     * branch in update, paint or setState do nothing in them.
     */
    public int state;
    /**
     * Filled in by onPause just before it switches to state 10. onCommand restores it when command
     * 0 with intParam 42 arrives.
     */
    public int previousState;

    /**
     * Set by commands 4 and 5, and forced to 100 by command 6. paintProgressBar treats 0 as empty
     * and exactly 100 as full, and clamps a negative fill width to 0.
     */
    private int progressPercent;
    /**
     * Rebuilt by buildTitleImage and drawn just above the bar in every progress state except 2.
     */
    private Image titleImage = null;
    /**
     * Read only when font 1 is built in loadResource. initialize and state 4 set it to true, and
     * states 3, 5 and 6 set it to false.
     */
    private boolean allFontPalettes = true;
    /**
     * When loading finishes in state 4, true opens menu screen 4 and false opens menu screen 0.
     */
    public boolean showCredits = false;

    private static Random random = new Random();
    public static SoundManager soundManager;

    /**
     * Passed to menuScreen.open on every switch to state 0. Entering state 4 overwrites it with
     * the Integer extra, or with 0.
     */
    public int selectedIndex = -1;

    /**
     * Snapshot bytes from playScreen.saveState. Null and zero length both mean there is no
     * snapshot, and saveProgress writes either one as length 0.
     */
    private byte[] savedState;
    private byte[] savedExtra;

    /**
     * Commands 104 reload the level given by these two values. Both are -1 after any reset.
     */
    public int currentCode = -1;
    public int currentMode = -1;
    public int savedLevel = 0;
    public int unlockedLevel = 0;
    public int lastMode = 0;
    public int lastLevel = 0;
    public boolean playedBefore = false;
    public boolean hasTutorial = false;
    public boolean isPaused = false;
    public boolean isMuted = false;
    public boolean bonusUnlocked = false;
    public boolean isLocked = false;
    /**
     * These three arrays must keep six entries. totalScore sums exactly six, and the record layout
     * stores six of each, so a different length would break older records.
     */
    public int[] bestScores = new int[6];
    public int[] bestTimes = new int[6];
    public long[] bestMoves = new long[6];

    /**
     * Paired by index with soundPriorities, so both arrays must keep the same length and order.
     * 38, 200, 201 and 202 share the top precedence value 0.
     */
    public static int[] soundIds = {38, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209};
    /**
     * A lower value takes precedence. A new sound is refused while one plays if its value is
     * greater than lastSoundPriority. For example, 203 (5) cannot cut in over 207 (1), but 208 (0)
     * can cut in over 203 (5).
     */
    public static int[] soundPriorities = {0, 0, 0, 0, 5, 4, 3, 2, 1, 0, 1};
    /**
     * Priority of the last sound that started. It starts at 0 and is updated only when playSound
     * actually plays.
     */
    private static int lastSoundPriority;

    public GameScreen() {
        setFrameRate(60);
    }

    /**
     * Startup sequence whose order matters: sound, then base groups, then the screens, then the
     * packed tables and the saved progress, then the language and late groups.
     */
    public final void initialize() {
        // Created first, because loadResource builds type 7 resources through soundManager while
        // groups load.
        soundManager = new SoundManager();

        loadGroup(1, true);
        loadGroup(7, true);

        // Set before group 0 loads, so a font 1 built during that load gets the three-palette
        // list.
        allFontPalettes = true;
        loadGroup(0, true);

        // Uses fixed table 2 rather than textTable(), because textTable reads menuScreen, which
        // does not exist yet.
        setRightSoftkey(texts(2).get(0));
        setLeftSoftkey("");

        buildTitleImage(texts(2).get(1).toUpperCase());

        // State 2 has no branch in setState, so this only switches paint to the progress bar
        // without a title and does not touch the still-null menuScreen.
        setState(2, 0, null);
        preload(27);

        menuScreen = new RollMenuScreen(this);
        repaintNow();

        playScreen = new GameHost(this);
        repaintNow();

        // Must come after both screens are created, because it writes straight into their fields.
        loadResources();
        loadProgress(RollMenuScreen.getSaveName());
        repaintNow();

        loadGroup(14, false);
        // The language group chosen here is the same one that states 3, 5 and 6 unload, so both
        // must use the same formula.
        loadGroup(9 + menuScreen.languageIndex, false);
        loadGroup(8, false);
    }

    /**
     * Draws the text once into an offscreen image sized to font 1's line height and string width,
     * so each progress frame needs only one drawImage.
     */
    public final void buildTitleImage(String text) {
        // Drops the old image and requests collection before allocating the new one, so both are
        // not held at once.
        if (titleImage != null) {
            titleImage = null;
            System.gc();
        }

        int height = getFont(1).lineHeight;
        int width = getFont(1).stringWidth(text);
        titleImage = Image.createImage(width, height);

        Graphics g = titleImage.getGraphics();
        // Same fill colour as the progress screen background, so the image's empty pixels blend
        // in.
        g.setColor(8818842);
        g.fillRect(0, 0, width, height);

        getFont(1).setPalette(0);
        // Anchor 20 is TOP | LEFT in MIDP Graphics, so the text starts at the image's top-left
        // corner.
        getFont(1).drawString(g, text, 0, 0, 20);
    }

    /**
     * The sound manager ticks every frame in every state, but game or menu logic advances only in
     * states 0 and 1.
     */
    public final void update() {
        if (soundManager != null) {
            soundManager.tick();
        }

        switch (state) {
            case 0:
                menuScreen.update();
                break;
            case 1:
                // Logic runs before the view update, so the view reflects this frame's logic.
                playScreen.updateLogic();
                playScreen.updateView();
                break;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        switch (state) {
            case 0:
                if (menuScreen != null) {
                    // When the menu sits over a game screen, the play view is painted first as the
                    // background, and the menu is refreshed and drawn on top every frame.
                    if (RollMenuScreen.isGameScreen(menuScreen.screenId)) {
                        playScreen.paint(g);
                        menuScreen.refresh();
                    }
                    menuScreen.paint(g);
                    return;
                }
                // A null menuScreen falls through to break, so nothing is drawn for that frame.
                break;

            case 1:
                if (playScreen != null) {
                    playScreen.paint(g);
                    return;
                }
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                paintProgressBar(g);
                return;

            // Pause notice: a black screen with strings 11 and 12 of the current language table
            // around the middle.
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                BitmapFont font = getFont(1);
                font.setPalette(0);
                StringTable strings = texts(textTable());

                font.setPalette(0);
                // Anchor 33 is HCENTER | BOTTOM and anchor 17 is HCENTER | TOP, so the first line
                // ends 3 pixels above centre and the second starts 3 pixels below it.
                font.drawString(g, strings.get(11), screenWidth >> 1, (screenHeight >> 1) - 3, 33);
                font.drawString(g, strings.get(12), screenWidth >> 1, (screenHeight >> 1) + 3, 17);
                break;
        }
    }

    /**
     * Draws a three-piece bar: a 3-pixel left cap, a body and a 3-pixel right cap, all taken from
     * sprite 10. Sprite 9 is drawn in the bottom-right corner. If either sprite is missing, only
     * the background is drawn.
     */
    private void paintProgressBar(Graphics g) {
        g.setColor(8818842);
        g.fillRect(0, 0, screenWidth, screenHeight);

        Sprite barFrame = getSprite(10);
        Sprite barFill = getSprite(9);

        if (barFrame != null && barFill != null) {
            // The bar sits 10 pixels plus both sprite heights above the bottom edge.
            int barY = screenHeight - 10 - barFrame.height - barFill.height;
            int barX = 10;
            int totalWidth = screenWidth - barX * 2;
            int filledWidth;

            // Each piece picks one of two 3x9 regions of barFrame: the one at offset 0 where the
            // bar is filled, the one at offset 9 where it is not. The left cap shows as filled as
            // soon as progress is above 0.
            if (progressPercent > 0) {
                barFrame.drawRegion(g, barX, barY, 0, 0, 3, 9);
            } else {
                barFrame.drawRegion(g, barX, barY, 0, 9, 3, 9);
            }

            // The body excludes both caps. With screenWidth 240, totalWidth is 220 and fillLen is
            // 214, so 50 percent gives filledWidth 107, and the empty part starts at x 120 with
            // width 107.
            int fillLen = totalWidth - 6;
            filledWidth = fillLen * progressPercent / 100;

            if (filledWidth < 0) {
                filledWidth = 0;
            }

            barFrame.fillRegion(g, barX + 3, barY, filledWidth, 9, 3, 0, 3, 9);
            barFrame.fillRegion(g, barX + 3 + filledWidth, barY, fillLen - filledWidth, 9, 3, 9, 3, 9);

            // The right cap shows as filled only at exactly 100, not at any lower value.
            if (progressPercent == 100) {
                barFrame.drawRegion(g, barX + totalWidth - 3, barY, 6, 0, 3, 9);
            } else {
                barFrame.drawRegion(g, barX + totalWidth - 3, barY, 6, 9, 3, 9);
            }

            if (state != 2) {
                g.drawImage(titleImage, barX, barY - titleImage.getHeight(), 20);
            }

            if (state != 4) {
                barFill.drawAt(g, screenWidth - barFill.width - 1, screenHeight - barFill.height - 1);
            }
        }
    }

    /**
     * state is assigned before the switch, so code called from the branches already sees the new
     * state. param is used only for state 0, where it picks the menu screen, and for states 3, 5
     * and 6, where 0 also unloads group 0.
     */
    public final void setState(int newState, int param, Object extra) {
        state = newState;

        switch (state) {
            case 0:
                menuScreen.open(param, selectedIndex);
                break;

            case 1:
                setLeftSoftkey("");
                // During play the right softkey shows string 38 of the current language table, and
                // the left one is blank.
                setRightSoftkey(texts(textTable()).get(38));
                break;

            case 3:
            case 5:
            case 6:
                setLeftSoftkey("");
                // Loading states show string 36 on the right softkey. Clearing allFontPalettes
                // makes any font 1 rebuilt from now on carry only palette 3.
                setRightSoftkey(texts(textTable()).get(36));
                allFontPalettes = false;

                // Param 0 also unloads group 0. Groups 14 and 9+languageIndex, loaded at the end of
                // initialize, are always unloaded.
                if (param == 0) {
                    unloadGroup(0);
                }

                unloadGroup(14);
                unloadGroup(9 + menuScreen.languageIndex);
                soundManager.stopAll();
                break;

            case 4:
                setLeftSoftkey("");
                setRightSoftkey("");

                if (extra != null) {
                    // extra must be an Integer here, or the cast throws. A null extra selects
                    // index 0.
                    selectedIndex = (Integer) extra;
                } else {
                    selectedIndex = 0;
                }

                allFontPalettes = true;
                break;
        }
    }

    /**
     * handleCommand runs first for every state, including 10. The active screen then gets the
     * command only if handleCommand returns false.
     */
    public final void onCommand(int cmd, int intParam, Object objParam) {
        boolean handled = handleCommand(cmd, intParam, objParam);

        if (!handled) {
            switch (state) {
                case 0:
                    menuScreen.handleCommand(cmd, intParam, objParam);
                    break;

                case 1:
                    playScreen.handleInput(cmd, intParam);
                    break;

                // In the pause notice, only command 0 with intParam 42 leaves it. Sound resumes
                // only if the menu has sound on, because onPause paused it.
                case 10:
                    if (cmd == 0 && intParam == 42) {
                        state = previousState;

                        if (menuScreen.soundOn) {
                            soundManager.resume();
                        }

                        if (state == 0) {
                            menuScreen.refresh();
                        }
                    }
                    break;
            }
        }
    }

    // Handles the screen-level commands; always lets the active screen see the command afterwards.
    private boolean handleCommand(int cmd, int intParam, Object objParam) {
        int mode;

        switch (cmd) {
            case 102:
                stopSounds();
                // objParam must be an Integer holding the mode, or the cast throws before any
                // state changes.
                mode = ((Integer) objParam).intValue();
                lastMode = mode;
                // lastLevel is the hundreds part of intParam, and 6 and 7 are folded onto 1 and
                // 5. For example, 612 gives 6, which becomes 1. objParam must be an Integer.
                lastLevel = intParam / 100;

                if (lastLevel == 6) {
                    lastLevel = 1;
                }

                if (lastLevel == 7) {
                    lastLevel = 5;
                }

                // The saved snapshot is dropped and the record rewritten before the new level
                // loads, so an old snapshot cannot be resumed into it.
                clearSavedState();
                // The loading state is entered before loadLevel, so the softkeys, group unloading
                // and stopped sounds of states 3, 5 and 6 happen first.
                setState(3, 0, null);
                playScreen.loadLevel(intParam, mode, true);
                break;

            // Each of the following play commands calls its playScreen method first and then
            // enters state 1, except 118, which leaves the state as it is.
            case 103:
                playScreen.startGame();
                setState(1, 0, null);
                break;

            case 105:
                playScreen.resumeGame();
                setState(1, 0, null);
                break;

            case 111:
                playScreen.returnToPlay();
                setState(1, 0, null);
                break;

            case 112:
                playScreen.restartLevel();
                setState(1, 0, null);
                break;

            case 120:
                playScreen.continueLevel();
                setState(1, 0, null);
                break;

            case 118:
                playScreen.showResults();
                break;

            case 123:
                playScreen.retryLevel();
                setState(1, 0, null);
                break;

            case 116:
                playScreen.nextLevel();
                setState(1, 0, null);
                break;

            case 117:
                // Commands that only open a menu screen pass its id as the param of setState(0,
                // ...).
                setState(0, 9, null);
                break;

            case 124:
                setState(0, 13, null);
                break;

            case 107:
                // Starts a fresh game from level code 0, mode 0.
                setState(3, 0, null);
                lastMode = 0;
                // Keeps unlockedLevel, scores, times and flags, and clears only the saved blobs and
                // the current code, mode and savedLevel.
                resetProgress(false);
                clearSavedState();
                playScreen.loadLevel(0, 0, true);
                break;

            case 104:
                stopSounds();
                // State 5 reloads the last level with currentCode and currentMode. When command 6
                // later finishes that load, state 5 leads to command 105, which resumes the game.
                setState(5, 0, null);
                playScreen.loadLevel(currentCode, currentMode, true);
                break;

            case 110:
                setState(0, 7, null);
                break;

            case 108:
                setState(0, 14, null);
                break;

            case 109:
                setState(3, 0, null);
                // Loads level code 0 in mode 4 under state 3, so finishing the load starts the
                // game through command 103.
                playScreen.loadLevel(0, 4, true);
                break;

            case 113:
                playScreen.finish(true, objParam);
                break;

            case 115:
                setState(0, 8, null);
                break;

            case 121:
                setState(0, 11, null);
                break;

            case 126:
                setState(0, 17, null);
                break;

            case 129:
                setState(0, 16, null);
                break;

            case 119:
                // demoType is set before setState, so it is already in place when menuScreen.open
                // runs.
                menuScreen.demoType = intParam;
                setState(0, 10, null);
                break;

            case 128:
                // Same as command 103, except that the aim is hidden before the game starts.
                playScreen.aimVisible = false;
                playScreen.startGame();
                setState(1, 0, null);
                break;

            case 131:
                setState(0, 19, null);
                break;

            case 132:
                // Unlike command 103, state 1 is entered before the playScreen call here, and the
                // same holds for command 127.
                setState(1, 0, null);
                playScreen.startPractice();
                break;

            case 0:
                // isInputBlocked always returns false, so this early return never happens.
                if (isInputBlocked()) {
                    return true;
                }

                // The back key during a loading state cancels it. Startup (2) is cancelled
                // outright. States 3 and 5 abort and finish with code 1, and state 6 finishes with
                // code 5.
                if (intParam == backKey) {
                    if (state == 2) {
                        cancelStartup();
                    } else if (state == 3 || state == 5) {
                        abortLoading();
                        playScreen.finish(false, new Integer(1));
                    } else if (state == 6) {
                        abortLoading();
                        playScreen.finish(false, new Integer(5));
                    }
                }
                break;

            case 125:
                setState(0, 15, null);
                break;

            case 122:
                menuScreen.tipIndex = intParam;
                setState(0, 12, null);
                break;

            case 127:
                setState(1, 0, null);
                playScreen.startBonus();
                break;

            case 130:
                setState(0, 18, null);
                break;

            // Commands 5 and 4 both set progress directly to intParam.
            case 5:
                progressPercent = intParam;
                break;

            case 4:
                progressPercent = intParam;
                break;

            // Load completion: progress is forced to 100, and the next step depends on which
            // loading state was active. States not listed here stay unchanged.
            case 6:
                progressPercent = 100;
                finishLoading();

                if (state == 2) {
                    setState(0, 2, null);
                } else if (state == 3 || state == 6) {
                    // The load is handed to launch with code 103, the same code that the startGame
                    // branch above handles.
                    launch(103, 0, null);
                } else if (state == 5) {
                    launch(105, 0, null);
                } else if (state == 4) {
                    if (showCredits) {
                        setState(0, 4, null);
                    } else {
                        setState(0, 0, null);
                    }
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * In play, only sound is paused. In state 10, nothing is done, since sound is already paused.
     * In the menu with sound on, and with no game shown under it, the pause notice is shown and
     * the old state is saved.
     */
    public final void onPause() {
        if (state != 1) {
            if (state == 10) {
                return;
            }

            if (state == 0 && menuScreen.soundOn && !RollMenuScreen.isGameScreen(menuScreen.screenId)) {
                previousState = state;
                state = 10;
            }
        }

        if (soundManager != null) {
            soundManager.pause();
        }
    }

    /**
     * A menu over a game and active play both mark playScreen as suspended. Play also goes through
     * launch with code 110, which in handleCommand opens menu screen 7.
     */
    public final void onResume() {
        if (state == 0) {
            if (RollMenuScreen.isGameScreen(menuScreen.screenId)) {
                playScreen.suspended = true;
            }

            // Clears the menu's trail and fading items before refreshing, so no item animation
            // continues from before the pause.
            menuScreen.trailItem = -1;
            menuScreen.fadingItem = -1;
            menuScreen.refresh();
        } else if (state == 1) {
            playScreen.suspended = true;
            launch(110, 0, null);
        }

        // In state 10, sound stays paused until the notice is dismissed by command 0 with intParam
        // 42.
        if (soundManager != null && state != 10) {
            soundManager.resume();
        }
    }

    public final void onExit() {
        if (soundManager != null) {
            soundManager.stop();
        }

        RollIt.instance.exit();
    }

    /**
     * Dispatches on type. Type 1 streams level data or colours into playScreen and returns null.
     * Type 2 builds sprites, and type 3 builds fonts. Type 7 builds sounds. Any index not matched
     * here, or any exception, falls through to the superclass loader.
     */
    public final Object loadResource(InputStream stream, int index, int offset, int type) {
        try {
            switch (type) {
                case 1:
                    if (index == 61 || index == 105 || index == 134 || index == 94 || index == 68 ||
                        index == 101 || index == 75 || index == 86 || index == 87) {
                        playScreen.loadLevelData(stream);
                        return null;
                    } else if (index == 110) {
                        playScreen.loadColours(stream);
                        return null;
                    }
                    break;

                case 2:
                    if (index == -1) {
                        // Several sprites take another resource from getResource as the fourth
                        // argument. For example, index 14 takes resource 13 and index 49 takes
                        // resource 48.
                        return new Sprite(stream, offset, 0, getResource(-1), false);
                    }

                    if (index == 50 || index == 53 || index == 54) {
                        return new Sprite(stream, offset, 1, null, false);
                    }

                    if (index == 14) {
                        return new Sprite(stream, offset, 0, getResource(13), false);
                    }

                    if (index == 27) {
                        return new Sprite(stream, offset, 1, null, false);
                    }

                    if (index == 29) {
                        return new Sprite(stream, offset, 2, null, false);
                    }

                    if (index == 49) {
                        return new Sprite(stream, offset, 0, getResource(48), false);
                    }

                    if (index == 184) {
                        return new Sprite(stream, offset, 0, getResource(183), false);
                    }

                    if (index == 191) {
                        return new Sprite(stream, offset, 0, getResource(187), false);
                    }

                    if (index == 190) {
                        return new Sprite(stream, offset, 0, getResource(188), false);
                    }

                    if (index == 198) {
                        return new Sprite(stream, offset, 1, null, false);
                    }

                    if (index == 180) {
                        return new Sprite(stream, offset, 3, getResource(179), false);
                    }

                    if (index == 181) {
                        return new Sprite(stream, offset, 0, getResource(179), false);
                    }

                    if (index == 137 || index == 138 || index == 140) {
                        return new Sprite(stream, offset, 0, getResource(135), true);
                    }

                    if (index == 161) {
                        return new Sprite(stream, offset, 0, getResource(155), false);
                    }

                    if (index == 162) {
                        return new Sprite(stream, offset, 0, getResource(156), false);
                    }

                    if (index == 163) {
                        return new Sprite(stream, offset, 0, getResource(157), false);
                    }

                    if (index == 167) {
                        return new Sprite(stream, offset, 0, getResource(158), false);
                    }

                    if (index == 55 || index == 56 || index == 57 || index == 58 ||
                        index == 59 || index == 60 || index == 62 || index == 63 ||
                        index == 64 || index == 65 || index == 66 || index == 67 ||
                        index == 88 || index == 89 || index == 90 || index == 91 ||
                        index == 92 || index == 93 || index == 76 || index == 77 ||
                        index == 78 || index == 79 || index == 80 || index == 81 ||
                        index == 82 || index == 83 || index == 84 || index == 85 ||
                        index == 69 || index == 70 || index == 71 || index == 72 ||
                        index == 73 || index == 74 || index == 95 || index == 96 ||
                        index == 97 || index == 98 || index == 99 || index == 100) {
                        return new Sprite(stream, offset, 3, null, false);
                    }

                    if (index == 102 || index == 103) {
                        return new Sprite(stream, offset, 3, null, false);
                    }

                    if (index == 106 || index == 107 || index == 108 || index == 109) {
                        return new Sprite(stream, offset, 3, null, false);
                    }

                    if (index == 104) {
                        return new Sprite(stream, offset, 1, null, false);
                    }

                    if (index == 115 || index == 116 || index == 117 || index == 118 || index == 119) {
                        return new Sprite(stream, offset, 3, null, false);
                    }

                    if (index == 120 || index == 126) {
                        return new Sprite(stream, offset, 1, null, false);
                    }

                    if (index == 121 || index == 122 || index == 123 || index == 124 || index == 125) {
                        return new Sprite(stream, offset, 3, null, false);
                    }

                    if (index == 127) {
                        return new Sprite(stream, offset, 2, null, false);
                    }

                    if (index == 133) {
                        return new Sprite(stream, offset, 1, null, false);
                    }

                    if (index == 128 || index == 129 || index == 130 || index == 131 || index == 132) {
                        return new Sprite(stream, offset, 3, null, false);
                    }

                    if (index == 136) {
                        return new Sprite(stream, offset, 1, null, false);
                    }

                    if (index == 141 || index == 148) {
                        return new Sprite(stream, offset, 2, null, false);
                    }

                    if (index == 142 || index == 149 || index == 143 || index == 150 || index == 144 || index == 151 || index == 145 || index == 152 || index == 146 || index == 153) {
                        return new Sprite(stream, offset, 3, null, false);
                    }

                    if (index == 147 || index == 154) {
                        return new Sprite(stream, offset, 1, null, false);
                    }

                    if (index == 111) {
                        return new Sprite(stream, offset, 2, null, false);
                    }

                    if (index == 112) {
                        return new Sprite(stream, offset, 1, null, false);
                    }

                    if (index == 113 || index == 114) {
                        return new Sprite(stream, offset, 3, null, false);
                    }

                    if (index == 159) {
                        return new Sprite(stream, offset, 3, null, false);
                    }

                    // After all the checks above, only 43, 45 and 46 remain as sprites with
                    // argument 1. Every other type 2 index goes to the superclass.
                    if (index != 43 && index != 45 && index != 46) {
                        break;
                    }

                    return new Sprite(stream, offset, 1, null, false);

                case 3:
                    if (index == 1) {
                        // The palette list is fixed when font 1 is built. A reload while the
                        // loading states have cleared allFontPalettes gives only palette 3.
                        if (allFontPalettes) {
                            // The palette array is passed when the font is built, so changing
                            // allFontPalettes later has no effect until font 1 is built again.
                            return new BitmapFont(stream, getResource(0), new int[]{0, 2, 1});
                        }

                        return new BitmapFont(stream, getResource(0), new int[]{3});
                    }

                    if (index == 186) {
                        return new BitmapFont(stream, getResource(185));
                    }
                    break;

                case 7:
                    // Relies on initialize creating soundManager before any group loads.
                    return soundManager.loadSound(stream, offset);

                default:
                    break;
            }
        } catch (Exception e) {
        }

        // Also reached after a swallowed exception, so a failed build here is retried by the
        // superclass loader.
        return super.loadResource(stream, index, offset, type);
    }

    // Reads the packed menu, play and level tables from the "/666" resource.
    private void loadResources() {
        DataInputStream dis = null;

        try {
            // The reads below must keep this exact order, because the stream has no markers. Any
            // exception stops reading silently, and every field after the failing read keeps its
            // previous value.
            dis = new DataInputStream(getClass().getResourceAsStream("/666"));

            menuScreen.dotDelays = readByteArray(dis);
            menuScreen.dotX = readByteArray(dis);
            menuScreen.dotY = readByteArray(dis);
            menuScreen.bounceOffsets = readByteArray(dis);
            menuScreen.waypointX = readByteArray(dis);
            menuScreen.waypointY = readByteArray(dis);

            menuScreen.demoScript0 = readByteQuad(dis);
            menuScreen.demoScript1 = readByteQuad(dis);
            menuScreen.demoScript2 = readByteQuad(dis);
            menuScreen.demoScript3 = readByteQuad(dis);

            playScreen.tileIds = readByteArray(dis);
            playScreen.tileOffsets = readByteArray(dis);
            playScreen.tileRows = readShortMatrix(dis);
            playScreen.spriteGrid = readByteMatrix(dis);
            playScreen.frameMaps = readByteMatrix(dis);
            playScreen.frameCubes = readByteCube(dis);
            playScreen.animMatrix = readByteMatrix(dis);
            playScreen.animSpeeds = readShortArray(dis);
            playScreen.animOffsets = readByteArray(dis);
            playScreen.alphaGrid = readShortMatrix(dis);
            playScreen.lightLevels = readByteArray(dis);
            playScreen.lightOffsets = readShortArray(dis);
            playScreen.soundLevels = readByteArray(dis);
            playScreen.pieceCounts = readByteMatrix(dis);
            playScreen.pieceBits = readByteMatrix(dis);
            playScreen.pieceRows = readByteMatrix(dis);
            playScreen.pieceCols = readByteMatrix(dis);
            playScreen.scoreTable = readByteCube(dis);

            LevelData.bonuses = readShortArray(dis);
            LevelData.timeLimit = readByteArray(dis);
            LevelData.startX = readByteArray(dis);
            LevelData.startY = readByteArray(dis);
            LevelData.targetScore = readByteArray(dis);
            LevelData.rows = readShortArray(dis);
            LevelData.cols = readByteArray(dis);
            LevelData.gravity = readByteArray(dis);
            LevelData.speed = readByteArray(dis);
            LevelData.density = readByteArray(dis);
            LevelData.colorCount = readByteArray(dis);
            LevelData.bombChance = readByteArray(dis);
            LevelData.paintChance = readByteArray(dis);
            LevelData.armourChance = readByteArray(dis);

            LevelData.ballCounts = readByteMatrix(dis);
            LevelData.spawnMin = readByteMatrix(dis);
            LevelData.spawnMax = readByteMatrix(dis);
            LevelData.weightA = readByteMatrix(dis);
            LevelData.weightB = readByteMatrix(dis);
            LevelData.weightC = readByteMatrix(dis);
            LevelData.weightD = readByteMatrix(dis);
            LevelData.rateA = readByteMatrix(dis);
            LevelData.rateB = readByteMatrix(dis);
            LevelData.rateC = readByteMatrix(dis);
            LevelData.rateD = readByteMatrix(dis);
            LevelData.flagA = readByteMatrix(dis);
            LevelData.flagB = readByteMatrix(dis);
            LevelData.flagC = readByteMatrix(dis);
            LevelData.flagD = readByteMatrix(dis);
            LevelData.flagE = readByteMatrix(dis);
            LevelData.flagF = readByteMatrix(dis);
            LevelData.flagG = readByteMatrix(dis);
            LevelData.flagH = readByteMatrix(dis);
        } catch (Exception e) {
        } finally {
            try {
                // If opening the stream failed, dis is null. Closing it then throws, and that
                // exception is swallowed like any other.
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The length is one signed byte, so the array holds at most 127 entries, and a negative length
     * throws. Elements are filled from last to first, so bytes 3, 10, 20, 30 give {30, 20, 10}.
     * Each value is signed, from -128 to 127.
     */
    private static int[] readByteArray(DataInputStream dis) throws Exception {
        int len = dis.readByte();
        int[] arr = new int[len];

        for (int i = arr.length; i-- > 0;) {
            arr[i] = dis.readByte();
        }

        return arr;
    }

    /**
     * Row count and per-row lengths are signed bytes. Rows are filled from last to first, as are
     * the elements in each row, so the stream stores everything in reverse.
     */
    private static int[][] readByteMatrix(DataInputStream dis) throws Exception {
        int rows = dis.readByte();
        int[][] mat = new int[rows][];

        for (int r = mat.length; r-- > 0;) {
            int cols = dis.readByte();
            mat[r] = new int[cols];

            for (int c = mat[r].length; c-- > 0;) {
                mat[r][c] = dis.readByte();
            }
        }

        return mat;
    }

    /**
     * Same layout as readByteMatrix with one more level: a layer count, then each layer as a
     * matrix, with every level filled from its last index to its first.
     */
    private static int[][][] readByteCube(DataInputStream dis) throws Exception {
        int layers = dis.readByte();
        int[][][] cube = new int[layers][][];

        for (int l = cube.length; l-- > 0;) {
            int rows = dis.readByte();
            cube[l] = new int[rows][];

            for (int r = cube[l].length; r-- > 0;) {
                int cols = dis.readByte();
                cube[l][r] = new int[cols];

                for (int c = cube[l][r].length; c-- > 0;) {
                    cube[l][r][c] = dis.readByte();
                }
            }
        }

        return cube;
    }

    /**
     * Four nested levels, each with a signed-byte count and filled in reverse. The rows and cols
     * locals are bytes but widen to int when the arrays are created.
     */
    private static int[][][][] readByteQuad(DataInputStream dis) throws Exception {
        int planes = dis.readByte();
        int[][][][] quad = new int[planes][][][];

        for (int p = quad.length; p-- > 0;) {
            int layers = dis.readByte();
            quad[p] = new int[layers][][];

            for (int l = quad[p].length; l-- > 0;) {
                byte rows = dis.readByte();
                quad[p][l] = new int[rows][];

                for (int r = quad[p][l].length; r-- > 0;) {
                    byte cols = dis.readByte();
                    quad[p][l][r] = new int[cols];

                    for (int c = quad[p][l][r].length; c-- > 0;) {
                        quad[p][l][r][c] = dis.readByte();
                    }
                }
            }
        }

        return quad;
    }

    /**
     * The length is still one signed byte, but each element is a signed 16-bit big-endian short,
     * filled from last to first.
     */
    private static int[] readShortArray(DataInputStream dis) throws Exception {
        int len = dis.readByte();
        int[] arr = new int[len];

        for (int i = arr.length; i-- > 0;) {
            arr[i] = dis.readShort();
        }

        return arr;
    }

    /**
     * Signed-byte row and column counts, with signed 16-bit big-endian values, filled from the
     * last index back.
     */
    private static int[][] readShortMatrix(DataInputStream dis) throws Exception {
        int rows = dis.readByte();
        int[][] mat = new int[rows][];

        for (int r = mat.length; r-- > 0;) {
            int cols = dis.readByte();
            mat[r] = new int[cols];

            for (int c = mat[r].length; c-- > 0;) {
                mat[r][c] = dis.readShort();
            }
        }

        return mat;
    }

    /**
     * Sums exactly six entries of bestScores.
     */
    public final int totalScore() {
        int total = 0;

        for (int i = 0; i < 6; i++) {
            total += bestScores[i];
        }

        return total;
    }

    /**
     * round must be 0 to 5, or the array access throws. The record is rewritten on every call,
     * even if the score did not improve.
     */
    public final void updateBestScore(int round, int value) {
        bestScores[round] = Math.max(bestScores[round], value);
        saveProgress(RollMenuScreen.getSaveName());
    }

    public final void saveProgress(String slot) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // Record layout: an int length plus the bytes for savedState, then the same for
            // savedExtra. After those come savedLevel, currentCode, currentMode and unlockedLevel,
            // then six bestScores ints, six bestTimes ints, six bestMoves longs, lastMode and
            // lastLevel, and six booleans. With no blobs the record is 8+16+24+24+48+8+6 = 134
            // bytes. Any change here must be mirrored in loadProgress.
            if (savedState == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(savedState.length);
                dos.write(savedState);
            }

            if (savedExtra == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(savedExtra.length);
                dos.write(savedExtra);
            }

            dos.writeInt(savedLevel);
            dos.writeInt(currentCode);
            dos.writeInt(currentMode);
            dos.writeInt(unlockedLevel);

            int i;
            for (i = 0; i < bestScores.length; i++) {
                dos.writeInt(bestScores[i]);
            }

            for (i = 0; i < bestTimes.length; i++) {
                dos.writeInt(bestTimes[i]);
            }

            for (i = 0; i < bestMoves.length; i++) {
                dos.writeLong(bestMoves[i]);
            }

            dos.writeInt(lastMode);
            dos.writeInt(lastLevel);
            dos.writeBoolean(playedBefore);
            dos.writeBoolean(hasTutorial);
            dos.writeBoolean(isPaused);
            dos.writeBoolean(isMuted);
            dos.writeBoolean(isLocked);
            dos.writeBoolean(bonusUnlocked);
            dos.close();

            byte[] data = bos.toByteArray();
            // Any exception while building or storing the record is swallowed, so a failure leaves
            // the stored record as it was.
            saveRecord(slot, data);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the fields in the same order saveProgress writes them. A missing record does a full
     * reset. If reading fails partway, the fields read so far keep their new values and the rest
     * keep their old ones.
     */
    private void loadProgress(String slot) {
        try {
            byte[] data = loadRecord(slot);

            if (data == null) {
                resetProgress(true);
                return;
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);

            int len = dis.readInt();
            // Length 0 maps back to null, so a zero-length snapshot and no snapshot load the same
            // way.
            if (len == 0) {
                savedState = null;
            } else {
                savedState = new byte[len];
                dis.read(savedState);
            }

            len = dis.readInt();
            if (len == 0) {
                savedExtra = null;
            } else {
                savedExtra = new byte[len];
                dis.read(savedExtra);
            }

            savedLevel = dis.readInt();
            currentCode = dis.readInt();
            currentMode = dis.readInt();
            unlockedLevel = dis.readInt();

            int i;
            for (i = 0; i < bestScores.length; i++) {
                bestScores[i] = dis.readInt();
            }

            for (i = 0; i < bestTimes.length; i++) {
                bestTimes[i] = dis.readInt();
            }

            for (i = 0; i < bestMoves.length; i++) {
                bestMoves[i] = dis.readLong();
            }

            lastMode = dis.readInt();
            lastLevel = dis.readInt();
            playedBefore = dis.readBoolean();
            hasTutorial = dis.readBoolean();
            isPaused = dis.readBoolean();
            isMuted = dis.readBoolean();
            isLocked = dis.readBoolean();
            bonusUnlocked = dis.readBoolean();
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Always clears both saved blobs, currentCode, currentMode and savedLevel. Everything else is
     * cleared only when full is true.
     */
    public final void resetProgress(boolean full) {
        savedState = null;
        savedExtra = null;
        currentCode = -1;
        currentMode = -1;
        savedLevel = 0;

        if (full) {
            // A full reset sets unlockedLevel to -1, not 0. This is also the state after a missing
            // record.
            unlockedLevel = -1;
            lastMode = 0;
            lastLevel = 0;

            int i;
            for (i = 0; i < bestScores.length; i++) {
                bestScores[i] = 0;
            }

            for (i = 0; i < bestTimes.length; i++) {
                bestTimes[i] = 0;
            }

            for (i = 0; i < bestMoves.length; i++) {
                bestMoves[i] = 0L;
            }

            playedBefore = false;
            hasTutorial = false;
            isPaused = false;
            isMuted = false;
            isLocked = false;
            bonusUnlocked = false;
        }
    }

    /**
     * Only savedState is dropped. savedExtra and every other field are written back unchanged.
     */
    public final void clearSavedState() {
        savedState = null;
        System.gc();
        saveProgress(RollMenuScreen.getSaveName());
    }

    /**
     * Snapshots only during play, or while the menu is open over a game screen. In any other state
     * it does nothing.
     */
    public final void autoSave() {
        if (state == 1 || (state == 0 && RollMenuScreen.isGameScreen(menuScreen.screenId))) {
            saveCurrentState();
        }
    }

    public final void saveCurrentState() {
        try {
            // 1500 is only the starting buffer size, and the stream grows past it if needed.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1500);
            DataOutputStream dos = new DataOutputStream(bos);
            playScreen.saveState(dos);
            savedState = bos.toByteArray();
            bos.close();
        } catch (Exception e) {
        }

        // Runs even if saveState threw. In that case savedState keeps its previous snapshot and
        // the record is rewritten with it.
        saveProgress(RollMenuScreen.getSaveName());
    }

    public final void restoreSavedState() {
        // Null or empty snapshots leave playScreen untouched.
        if (savedState == null || savedState.length <= 0) {
            return;
        }

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(savedState));
            playScreen.loadState(dis);
            dis.close();
        } catch (Exception e) {
        }
    }

    public final boolean hasSavedState() {
        return savedState != null && savedState.length > 0;
    }

    private static boolean isInputBlocked() {
        return false;
    }

    /**
     * Skips the call when sound 38 is already current, so the looping theme is not restarted.
     */
    public static void playMainTheme() {
        if (soundManager.currentSound != 38) {
            playSound(38);
        }
    }

    /**
     * Plays nothing if menu sound is off. An id of -1 is a no-op. getResource(soundId) must return
     * an Integer index, and a negative index means there is nothing to play. Otherwise, the
     * priority gate may still refuse the sound while another one is playing.
     */
    public static void playSound(int soundId) {
        if (!menuScreen.soundOn) {
            return;
        }

        boolean loop = false;

        if (soundId != -1) {
            int soundIndex = ((Integer) ((GameCanvas) RollIt.canvas).getResource(soundId)).intValue();

            if (soundIndex < 0) {
                return;
            }

            int priority = getSoundPriority(soundId);

            if (soundManager.isPlaying() && priority > lastSoundPriority) {
                return;
            }

            lastSoundPriority = priority;

            // Only the theme, id 38, loops. Every other sound plays once.
            if (soundId == 38) {
                loop = true;
            }

            soundManager.play(soundIndex, loop);
        }
    }

    /**
     * Linear lookup in soundIds. Ids not in the table get -1, which is never greater than any
     * stored value, so they always pass the priority gate.
     */
    private static int getSoundPriority(int soundId) {
        for (int i = 0; i < soundIds.length; i++) {
            if (soundIds[i] == soundId) {
                return soundPriorities[i];
            }
        }

        return -1;
    }

    public static void stopSounds() {
        if (soundManager != null) {
            soundManager.stopAll();
        }
    }

    /**
     * Language text tables start at 3. For example, languageIndex 2 selects table 5.
     */
    public static int textTable() {
        return 3 + menuScreen.languageIndex;
    }

    public static int firstLanguageId() {
        return 3;
    }

    public static int languageNameBase() {
        return 8;
    }

    /**
     * Formats as mm:ss with minutes padded to two digits but not capped. 65000 gives "01:05",
     * 754000 gives "12:34", and 6000000 gives "100:00".
     */
    public static String formatTime(int ms) {
        String result = "";
        int minutes = ms / 60000;
        int seconds = ms / 1000 % 60;

        if (minutes < 10) {
            result = new StringBuffer().append(result).append("0").toString();
        }

        result = new StringBuffer().append(result).append(minutes).append(":").toString();

        if (seconds < 10) {
            result = new StringBuffer().append(result).append("0").toString();
        }

        result = new StringBuffer().append(result).append(seconds).toString();
        return result;
    }

    /**
     * For a positive max, returns a value from 0 to max - 1. A max of 0 returns 0 instead of
     * dividing by zero.
     */
    public static int randomInt(int max) {
        if (max == 0) {
            return 0;
        }

        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Triangular number 1 + 2 + ... + n. For example, n = 4 gives 10, and n of 0 or less gives 0.
     */
    public static int sumUpTo(int n) {
        int sum = 0;

        for (int i = 1; i <= n; i++) {
            sum += i;
        }

        return sum;
    }
}
