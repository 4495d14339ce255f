/*
 * Builds and runs the game's menus, in-game dialogs and startup intro on the element tree
 * inherited from BaseScreen. open() turns an entry code and an option code into a screen id.
 * showScreen keeps a back history, and when onAction receives event 30 it builds that screen
 * through createMenuScreen or createGameScreen. Later events reach onAction, which routes them by
 * the current screen id to handleMenuEvent (ids 0-7 and 10-17) or handleGameEvent (ids 20-35),
 * most ending in gameMain.launch calls. Screens 8 and 9 bypass the tree: tick() advances the intro
 * state machine and paint() draws it. Sound, vibration and language persist in one record, and
 * custom element types 13, 16, 17 and 18 are painted and keyed here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One instance serves every screen it builds, so element-id fields such as levelLabel, modeText or
 * scoreText refer to the screen built last and are only meaningful while that screen is shown.
 */
public final class RollMenuScreen extends BaseScreen {
    /**
     * Record name for the options alone; progress is saved separately under getSaveName().
     */
    private static final String OPTIONS_STORE = "opt_roll";

    /**
     * Selects the demo on screen 24: title text 73+demoType, body text 77+demoType, and the
     * demoUnitsN/demoScriptN pair with N from 0 to 3. Any other value gives zero units and a null
     * script.
     */
    public int demoType = -1;
    /**
     * Stays 0 in this class; onAction's back handling calls goBack only while it is 0.
     */
    private int backMode;
    /**
     * Indices returned by addStyle. paintStyle reads styles[index], where entry 0 is a sprite id
     * (-1 draws nothing), entry 1 a frame, and entries 4-6 the left, tiled middle and right
     * widths.
     */
    private int itemStyle;
    private int itemFocusStyle;
    private int itemDisabledStyle;
    private int wideItemStyle;
    private int wideItemFocusStyle;
    private int wideItemDisabledStyle;
    /**
     * Item last painted with focus, set in paintItem. On event 38 it becomes trailItem, and
     * paint() then ages trailItem into fadingItem and clears it one paint later, so paintHighlight
     * shows states 0, 1 and 2 as the focus moves away.
     */
    public int lastSel = -1;
    /**
     * Both are reset to -1 in createMenuScreen so a rebuilt screen starts without leftover
     * highlights.
     */
    public int trailItem = -1;
    public int fadingItem = -1;
    public GameScreen gameMain;
    /**
     * Cached in open(). footerH is the height of sprite 8, the left soft-key image, and shortens
     * the content area of screens 1 and 7.
     */
    private int screenW;
    private int screenH;
    private int footerH;
    /**
     * Set by showDetail for screen 3. A detailTextId of 2 shows the scrolling credits; any other
     * value is a string id in table 33+languageIndex.
     */
    private int detailTitleId;
    private int detailTextId;
    /**
     * Mode 0-3 chosen on screen 10 and passed as an Integer with launch 102. createMenuScreen also
     * sets it to id-11 for screens 12-14.
     */
    private int selectedMode = -1;
    /**
     * Cursor value chosen on screens 12-14, from which handleMenuEvent derives the launch code.
     */
    private int selectedLevel = -1;
    /**
     * Saved and loaded together with soundOn through setVibeOn.
     */
    private boolean vibeOn = true;
    public boolean soundOn = true;
    /**
     * While true, entry 2 sends the player to language screen 1 instead of loading text. It is
     * stored in the options record.
     */
    public boolean askLanguage = true;
    /**
     * Slot offset used for text groups 2+languageIndex and 9+languageIndex, string table
     * 33+languageIndex, and item firstLanguageId()+languageIndex on the language menus.
     */
    public int languageIndex = 0;
    /**
     * Makes open() load the options only on the first entry 2 or 3.
     */
    public boolean optionsPending = true;
    /**
     * Title string and body text id for the dialog screens that share one layout in
     * createGameScreen.
     */
    private String dialogTitle;
    private int dialogTextId = 0;
    /**
     * Screen reopened when the pause menu resumes. It is -1 when pause came from entry 7, and
     * resumeGame then launches 111 instead.
     */
    private int returnTo;
    /**
     * Wall time of the previous updateIntro, from which each tick's delta is measured.
     */
    private long introTickMs = 0L;
    /**
     * Accumulated, capped intro time in milliseconds. The loading phase ends when it reaches 3000.
     */
    private int introTimer;
    /**
     * -1 before any intro, 0 while the loading image shows, 1 during the logo animation.
     * handleCommand and updateIntro act only on 0 and 1.
     */
    private int splashState = -1;
    /**
     * Stage 0-10 of the logo animation; updateIntro decides when each stage ends.
     */
    private int introStep = 0;
    /**
     * A timestamp in timed stages but a plain tick counter in stages 5 and 7, where updateIntro
     * first resets it to 0.
     */
    private long stepTime;
    /**
     * Each array must hold 19 entries before the logo animation starts, because paintIntro indexes
     * 0-18. dotDelays counts down once per paint until a dot appears, dotX and dotY offset each
     * dot from the screen center, and bounceOffsets needs at least 8 entries for stage 5.
     */
    public int[] dotDelays;
    public int[] dotX;
    public int[] dotY;
    public int[] bounceOffsets;
    /**
     * Animation frame per dot: -1 not shown yet, 0 the first 22-pixel image, 1-3 frames of sprite
     * 25.
     */
    private int[] dotFrames = new int[19];
    private boolean dotsSettled = false;
    /**
     * Cycles 0, 1, 2 on each paint of stage 9 to animate the flash.
     */
    private int flashFrame = 0;
    /**
     * Element ids on screens 10 and 12-14. They are -1 until those screens are built.
     */
    private int levelLabel = -1;
    private int lockedLabel = -1;
    private int lockedText = -1;
    private int totalLabel = -1;
    private int bestLabel = -1;
    private int modeText = -1;
    public int languageLabel = -1;
    public int contentPanel;
    /**
     * Element ids of the blinking score row on screen 26.
     */
    private int scoreIcon = 0;
    private int scoreText = 0;
    private int scoreTarget = 0;
    /**
     * Tip number. Entry 12 titles the dialog with text 98 plus tipIndex+1 and shows body text
     * 95+tipIndex.
     */
    public int tipIndex = 0;
    /**
     * Set when the tutorial is launched from screen 4 and cleared on other game starts. It changes
     * back handling on screens 20 and 26 and what option 2 opens in open().
     */
    public boolean tutorialMode = false;
    /**
     * Credits scroller state: scrollY is the first visible line's offset in the element,
     * scrollLine that line's index, scrollSpeed the pixels moved per paint (2-10), and scrollFast
     * whether a key is held.
     */
    public int scrollY;
    public int scrollLine;
    public int scrollSpeed;
    public boolean scrollFast;
    /**
     * Level selector state: slide frame 0-2, direction -1 (none), 0 (left) or 1 (right), and the
     * shown level 0-5.
     */
    private int slideFrame = 0;
    private int slideDirection = -1;
    private int levelCursor = 0;
    /**
     * Each array needs at least 7 entries when addDemo builds the waypoints.
     */
    public int[] waypointX = null;
    public int[] waypointY = null;
    public Waypoint[] waypoints;
    public Unit[] units;
    /**
     * Current demo scene, step within that scene, and the time the current wait action started.
     */
    private int demoScene = 0;
    private int demoStep = 0;
    private long demoStepTime = 0L;
    /**
     * Unit count per scene of demo 0. It is indexed by demoScene, so each demoUnitsN needs one
     * entry per scene of the matching script, which is indexed [scene][step][action][field].
     */
    private int[] demoUnits0 = {3, 5, 5};
    public int[][][][] demoScript0;
    private int[] demoUnits1 = {5, 5};
    public int[][][][] demoScript1;
    private int[] demoUnits2 = {6};
    public int[][][][] demoScript2;
    private int[] demoUnits3 = {4, 5, 5};
    public int[][][][] demoScript3;

    /**
     * The order of the addStyle calls fixes the indices stored here. Only itemStyle and
     * wideItemStyle name a sprite (11 and 189), while the other four have -1, so paintStyle draws
     * nothing for them. The wide styles use left 0, middle 5 and right 0, so one 5-pixel column is
     * tiled over the whole width.
     */
    public RollMenuScreen(GameScreen gameScreen) {
        super(gameScreen);
        backMode = 0;
        this.gameMain = gameScreen;
        itemFocusStyle = addStyle(-1, 0, 1, 0, -1, -1, -1);
        itemStyle = addStyle(11, 0, 1, 2, -1, -1, -1);
        itemDisabledStyle = addStyle(-1, 0, 1, 1, -1, -1, -1);
        wideItemFocusStyle = addStyle(-1, 0, 1, 3, 0, 5, 0);
        wideItemStyle = addStyle(189, 0, 1, 3, 0, 5, 0);
        wideItemDisabledStyle = addStyle(-1, 0, 1, 3, 0, 5, 0);
    }

    /**
     * Record name under which gameMain saves progress.
     */
    public static String getSaveName() {
        return "roll_sav";
    }

    /**
     * The record is written before the music changes. Music plays only on screens 7 and 6; on any
     * other screen, even when turning sound on from pause screen 20, sounds are stopped.
     */
    private void setSoundOn(boolean on) {
        this.soundOn = on;
        saveOptions();

        int id = this.screenId;
        if (this.soundOn && (id == 7 || id == 6)) {
            GameScreen.playMainTheme();
            return;
        }
        GameScreen.stopSounds();
    }

    /**
     * Like setSoundOn, rewrites the whole options record.
     */
    private void setVibeOn(boolean on) {
        vibeOn = on;
        saveOptions();
    }

    /**
     * Writes all four option fields as one record. Any exception, including one from saveRecord,
     * is caught and dropped, so the in-memory values still hold the change.
     */
    private void saveOptions() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeBoolean(soundOn);
            out.writeBoolean(vibeOn);
            // The record holds four fields in this order: sound, vibration, languageIndex as one
            // byte, askLanguage. loadOptions reads them back in the same order. writeByte keeps
            // only the low 8 bits and readByte sign-extends, so languageIndex comes back unchanged
            // only within -128..127.
            out.writeByte(this.languageIndex);
            out.writeBoolean(askLanguage);
            GameCanvas.saveRecord(OPTIONS_STORE, bytes.toByteArray());
            out.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * A missing record (null) keeps the defaults: sound and vibration on, slot 0, askLanguage
     * true. A record too short for all four fields throws before setSoundOn, so the two flags are
     * not applied, but a languageIndex that was already read stays.
     */
    private void loadOptions() {
        try {
            byte[] data = GameCanvas.loadRecord(OPTIONS_STORE);
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // setSoundOn and setVibeOn each call saveOptions, so loading writes the record
                // twice more. languageIndex and askLanguage are read first, so those writes keep
                // them.
                // setSoundOn also starts or stops music depending on the current screen.
                boolean sound = in.readBoolean();
                boolean vibe = in.readBoolean();
                languageIndex = in.readByte();
                askLanguage = in.readBoolean();
                setSoundOn(sound);
                setVibeOn(vibe);
                in.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * After the special handling below, any branch that does not return falls to the dispatch at
     * the end. That dispatch reads screenId again, so it reaches the handler of whichever screen
     * is current after the branch ran.
     */
    public final void onAction(int event, int value) {
        switch (event) {
            // Event 3 is handled only on screen 26, where it drives the blinking score; on other
            // screens it is ignored.
            case 3:
                if (this.screenId == 26) {
                    handleGameEvent(this.screenId, event, value);
                }
                return;
            // The screen named by value is built, then the fall-through passes event 30 to that
            // screen's handler; no handler in this class acts on 30.
            case 30:
                {
                    int id = value;
                    if (isMenuScreen(value)) {
                        createMenuScreen(id);
                        break;
                    }
                    if (isGameScreen(id)) {
                        createGameScreen(id);
                    }
                    break;
                }
            case 31:
                // On game screens 22-34, event 31 goes straight to handleGameEvent and returns, so
                // it is handled exactly once. On screen 17 it goes to handleMenuEvent. Every other
                // screen reaches the shared dispatch.
                if (this.screenId != 23 && this.screenId != 22 && this.screenId != 24 && this.screenId != 25
                        && this.screenId != 26 && this.screenId != 27 && this.screenId != 28 && this.screenId != 29
                        && this.screenId != 30 && this.screenId != 31 && this.screenId != 33 && this.screenId != 34
                        && this.screenId != 32) {
                    if (this.screenId == 17) {
                        handleMenuEvent(this.screenId, event, value);
                        return;
                    }
                    break;
                }
                handleGameEvent(this.screenId, event, value);
                return;
            // Event 32 is back. Example: on screen 11 it shows screen 10 with item 14 focused, and
            // the shared dispatch then calls handleMenuEvent(10, 32, value), which does nothing
            // with 32.
            case 32:
                {
                    if (this.screenId == 0) {
                        showScreen(5);
                        break;
                    }
                    if (this.screenId == 17) {
                        handleMenuEvent(this.screenId, event, value);
                        break;
                    }
                    if (this.screenId == 7) {
                        gameMain.onExit();
                        break;
                    }
                    if (this.screenId == 1) {
                        gameMain.onExit();
                        break;
                    }
                    // From pause screen 20, back during a mode-4 tutorial calls finish(false, 2);
                    // otherwise it launches 113 with 0.
                    if (this.screenId == 20) {
                        if (gameMain.playScreen.mode == 4 && tutorialMode) {
                            gameMain.playScreen.finish(false, new Integer(2));
                            break;
                        }
                        gameMain.launch(113, 0, null);
                        break;
                    }
                    if (this.screenId == 21) {
                        gameMain.launch(113, 1, null);
                        break;
                    }
                    if (this.screenId == 35) {
                        gameMain.launch(113, 0, null);
                        break;
                    }
                    // Sub-menus 11, 12, 13 and 14 return to mode screen 10 with their own item
                    // focused (14, 15, 16 and 17), and screen 10 returns to the title with item 4
                    // focused.
                    if (this.screenId == 10) {
                        showScreenFocused(0, 4);
                        break;
                    }
                    if (this.screenId == 11) {
                        showScreenFocused(10, 14);
                        break;
                    }
                    if (this.screenId == 13) {
                        showScreenFocused(10, 16);
                        break;
                    }
                    if (this.screenId == 12) {
                        showScreenFocused(10, 15);
                        break;
                    }
                    if (this.screenId == 14) {
                        showScreenFocused(10, 17);
                        break;
                    }
                    // Any other game screen records itself in returnTo, suspends play and opens
                    // pause screen 20; resumeGame later reopens the recorded screen.
                    if (isGameScreen(this.screenId)) {
                        returnTo = this.screenId;
                        gameMain.playScreen.suspended = true;
                        showScreen(20);
                        break;
                    }
                    // Remaining menu screens step back through the history that showScreen keeps.
                    if (backMode == 0 && !isGameScreen(this.screenId)) {
                        goBack();
                    }
                    break;
                }
            default:
                break;
        }
        int current;
        if (isMenuScreen(current = this.screenId)) {
            handleMenuEvent(current, event, value);
            return;
        }
        if (isGameScreen(current)) {
            handleGameEvent(current, event, value);
        }
    }

    /**
     * Entry selects a screen or dialog. When entry matches none of those, option picks one of the
     * mode screens, and if neither matches the title is shown. Example: open(2, 0) with
     * askLanguage false loads the two language groups and calls open(3, 0), which clears history
     * and shows screen 7.
     */
    public final void open(int entry, int option) {
        screenW = GameCanvas.screenWidth;
        screenH = GameCanvas.screenHeight;
        footerH = sprite(8).height;
        // The main theme starts only for entries outside this list, such as 4 or the entries that
        // fall through to option.
        if (entry != 3 && entry != 2 && entry != 7 && entry != 8 && entry != 16 && entry != 10 && entry != 9
                && entry != 13 && entry != 11 && entry != 12 && entry != 14 && entry != 15 && entry != 17
                && entry != 18 && entry != 19) {
            GameScreen.playMainTheme();
        }
        // Options are loaded only once, on the first entry 2 or 3.
        if ((entry == 3 || entry == 2) && optionsPending) {
            loadOptions();
            optionsPending = false;
        }
        if (entry == 3) {
            clearHistory();
            showScreen(7);
            return;
        }
        // askLanguage true sends the player to language screen 1 with the stored slot focused.
        // After a choice there, handleMenuEvent clears askLanguage, so later starts load resources
        // 2+languageIndex and 9+languageIndex directly (languageIndex 2 loads 4 and 11).
        if (entry == 2) {
            if (askLanguage) {
                clearHistory();
                showScreenFocused(1, GameScreen.firstLanguageId() + languageIndex);
                return;
            }
            gameMain.loadGroup(2 + languageIndex, true);
            gameMain.loadGroup(9 + languageIndex, true);
            gameMain.buildTitleImage(text(34));
            open(3, 0);
            return;
        }
        // Entries 7-19 each open one game screen or dialog; dialogs get their title string and
        // body text id through showDialog first.
        if (entry == 7) {
            openPauseMenu();
            return;
        }
        if (entry == 8) {
            showScreen(21);
            return;
        }
        if (entry == 16) {
            showScreen(35);
            return;
        }
        if (entry == 9) {
            showScreen(23);
            return;
        }
        if (entry == 13) {
            showDialog(22, text(71), 72);
            return;
        }
        if (entry == 11) {
            showDialog(25, text(85), 86);
            return;
        }
        if (entry == 12) {
            // Example: tipIndex 0 gives text 98 followed by " 1" as the title and text 95 as the
            // body.
            showDialog(27, new StringBuffer().append(text(98)).append(" ").append(tipIndex + 1).toString(),
                    95 + tipIndex);
            return;
        }
        if (entry == 10) {
            showScreen(24);
            return;
        }
        if (entry == 14) {
            showDialog(29, text(110), 111);
            return;
        }
        if (entry == 15) {
            showDialog(32, text(16), 117);
            return;
        }
        if (entry == 17) {
            showDialog(31, text(115), 116);
            return;
        }
        if (entry == 18) {
            showDialog(33, text(15), 113);
            return;
        }
        if (entry == 19) {
            showDialog(34, text(17), 114);
            return;
        }
        if (entry == 4) {
            showScreen(17);
            return;
        }
        // From here the choice depends on option; entry 4 was already sent to credits screen 17
        // above.
        if (option == 5) {
            showScreen(11);
            return;
        }
        // Option 1 redisplays the current screen, or mode screen 10 when the current screen is
        // confirm screen 16.
        if (option == 1) {
            if (screenId == 16) {
                showScreen(10);
                return;
            }
            // The focus index is read before setScreen and reapplied after it, so the same item is
            // focused again.
            int focus = this.focused;
            setScreen(screenId);
            setFocus(focus);
            return;
        }
        // Option 2 returns to screen 4, the one that launches the tutorial, after a tutorial game,
        // and to mode screen 10 otherwise.
        if (option == 2) {
            if (tutorialMode) {
                showScreen(4);
                return;
            }
            showScreen(10);
            return;
        }
        if (option == 3) {
            showScreen(13);
            return;
        }
        if (option == 4) {
            showScreen(12);
            return;
        }
        showTitle();
    }

    private void showTitle() {
        showScreen(0);
    }

    /**
     * History is pushed only when moving between two non-game screens, so game screens and the
     * pause menu never enter it. For ids 0, 10-14 and 17 the history is cleared right after, so
     * back navigation cannot go past those screens.
     */
    private void showScreen(int id) {
        if (!isGameScreen(screenId) && !isGameScreen(id)) {
            pushScreen();
        }
        if (id == 0 || id == 17 || id == 10 || id == 11 || id == 12 || id == 14 || id == 13) {
            clearHistory();
        }
        setScreen(id);
    }

    /**
     * findItem returns -1 when the item id is not on the new screen, and focus then stays as the
     * screen set it. Mode screen 10 also refreshes its description for the new focus.
     */
    private void showScreenFocused(int id, int itemToFocus) {
        showScreen(id);
        int item;
        if ((item = findItem(itemToFocus)) != -1) {
            setFocus(item);
        }
        if (id == 10) {
            updateModeDescription();
        }
    }

    /**
     * Example with wideItemStyle {189, 0, 1, 3, 0, 5, 0}: left and right are 0, so only fillRegion
     * runs, tiling the 5-pixel column at source x 0 over the whole width. A style with -1 in entry
     * 0 returns before any sprite is fetched.
     */
    public final void paintStyle(Graphics graphics, int style, int x, int y, int width) {
        int[] def;
        if ((def = styles[style])[0] == -1) {
            return;
        }
        Sprite image;
        (image = sprite(def[0])).setFrame(def[1]);
        int left = def[4];
        int middle = def[5];
        int right = def[6];
        int height = image.height;
        if (left > 0) {
            image.drawRegion(graphics, x, y, 0, 0, left, height);
        }
        if (middle > 0) {
            image.fillRegion(graphics, x + left, y, width - left - right, height, left, 0, middle, height);
        }
        if (right > 0) {
            image.drawRegion(graphics, x + width - right, y, left + middle, 0, right, height);
        }
    }

    /**
     * Screen 3 reads both ids when createMenuScreen builds it.
     */
    private void showDetail(int titleId, int textId) {
        this.detailTitleId = titleId;
        this.detailTextId = textId;
        showScreen(3);
    }

    /**
     * Intro screens 8 and 9 are in neither this list nor isGameScreen, so onAction's shared
     * dispatch does nothing for them.
     */
    private static boolean isMenuScreen(int id) {
        if (id != 0 && id != 1 && id != 2 && id != 3 && id != 4 && id != 5 && id != 6 && id != 7 && id != 10
                && id != 11 && id != 13 && id != 12 && id != 14 && id != 15 && id != 16 && id != 17) {
            return false;
        }
        return true;
    }

    /**
     * Covers every id from 20 to 35.
     */
    public static boolean isGameScreen(int id) {
        if (id != 20 && id != 21 && id != 35 && id != 23 && id != 22 && id != 24 && id != 25 && id != 26
                && id != 27 && id != 28 && id != 29 && id != 30 && id != 31 && id != 33 && id != 34 && id != 32) {
            return false;
        }
        return true;
    }

    /**
     * On intro screens 8 and 9, command 0 is a key press: the back key quits, and any other key
     * skips ahead, from the logo to the title or from loading to the logo. With splashState -1
     * nothing happens, and super is not called.
     */
    public final void handleCommand(int command, int value, Object data) {
        if (command == 0 && (screenId == 9 || screenId == 8)) {
            if (value == GameCanvas.backKey) {
                gameMain.onExit();
                return;
            }
            if (splashState == 1) {
                finishIntro();
                return;
            }
            if (splashState == 0) {
                advanceIntro();
                return;
            }
        } else {
            if (command == 3 && screenId == 26) {
                onAction(command, value);
                return;
            }
            // Commands 145-148 reach onAction, which has no case for them, so they go through its
            // shared dispatch to the current screen's handler. Command 30 switches with setScreen
            // directly and leaves the history alone.
            if (command == 145 || command == 146 || command == 147 || command == 148) {
                onAction(command, value);
                return;
            }
            if (command == 30) {
                setScreen(value);
                return;
            }
            super.handleCommand(command, value, data);
        }
    }

    private void showDialog(int id, String title, int textId) {
        this.dialogTitle = title;
        dialogTextId = textId;
        showScreen(id);
    }

    /**
     * Pause opened from entry 7 sets returnTo to -1, so resuming relaunches 111 instead of
     * reopening a screen.
     */
    private void openPauseMenu() {
        returnTo = -1;
        showScreen(20);
    }

    /**
     * When a game screen is reopened, play stays suspended while that screen is shown.
     */
    private void resumeGame() {
        if (returnTo == -1) {
            gameMain.launch(111, 0, null);
            return;
        }
        gameMain.playScreen.suspended = true;
        showScreen(returnTo);
    }

    /**
     * Starts the logo animation at stage 0 with all 19 dots hidden; introTimer is put at the
     * finished loading value of 3000.
     */
    private void startIntro() {
        splashState = 1;
        introStep = 0;
        for (int i = 0; i < 19; i++) {
            dotFrames[i] = -1;
        }
        dotsSettled = false;
        introTickMs = System.currentTimeMillis();
        setScreen(9);
        introTimer = 3000;
    }

    /**
     * Called from tick(). The delta is capped at 200 ms, so a one-second stall adds only 200 ms to
     * introTimer. Stages end as follows: 0 when paintIntro reports the dots settled, 1 and 2 after
     * 500 ms each, 3 and 4 after one tick, 5 after 8 ticks, 6 after 300 ms, 7 after 6 ticks, 8
     * after 300 ms, 9 after 2000 ms, and 10 calls finishIntro after 2000 ms.
     */
    private void updateIntro() {
        long now;
        int delta;
        if ((delta = (int) ((now = System.currentTimeMillis()) - introTickMs)) > 200) {
            delta = 200;
        }
        introTickMs = now;
        introTimer += delta;
        if (splashState == 1) {
            switch (introStep) {
                case 0:
                    if (dotsSettled) {
                        introStep = 1;
                        stepTime = now;
                    }
                    break;
                case 1:
                    if (now - stepTime > 500L) {
                        introStep = 2;
                        stepTime = now;
                    }
                    break;
                case 2:
                    if (now - stepTime > 500L) {
                        introStep = 3;
                        stepTime = now;
                    }
                    break;
                case 3:
                case 4:
                    introStep++;
                    // stepTime restarts at 0 as a tick counter for stage 5, whose value indexes
                    // bounceOffsets 0-7 while painting.
                    stepTime = 0L;
                    break;
                case 5:
                    stepTime += 1L;
                    if (stepTime >= 8L) {
                        introStep++;
                        // Back to a timestamp for the timed stage 6.
                        stepTime = now;
                    }
                    break;
                case 6:
                    if (now - stepTime > 300L) {
                        introStep++;
                        stepTime = 0L;
                    }
                    break;
                case 7:
                    stepTime += 1L;
                    if (stepTime >= 6L) {
                        introStep++;
                        stepTime = now;
                    }
                    break;
                case 8:
                    if (now - stepTime > 300L) {
                        introStep++;
                        stepTime = now;
                    }
                    break;
                case 9:
                    if (now - stepTime > 2000L) {
                        introStep++;
                        stepTime = now;
                    }
                    break;
                case 10:
                    if (now - stepTime > 2000L) {
                        finishIntro();
                    }
                    break;
                default:
                    break;
            }
        }
        // Loading ends once 3000 ms of capped time have built up, then the logo animation starts.
        if (splashState == 0 && introTimer >= 3000) {
            advanceIntro();
        }
    }

    /**
     * Releases the intro arrays and resource group 8, then shows title screen 0. The arrays stay
     * null afterwards.
     */
    private void finishIntro() {
        dotFrames = null;
        dotDelays = null;
        dotX = null;
        dotY = null;
        bounceOffsets = null;
        gameMain.unloadGroup(8);
        showTitle();
    }

    /**
     * Clears the screen to black, then draws the stage chosen by splashState and introStep. While
     * loading, the percentage is introTimer*100/3000, so 1500 ms gives 50.
     */
    private void paintIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, screenH);
        if (splashState == 0) {
            paintLoading(graphics, 31, introTimer * 100 / 3000);
            return;
        }
        if (splashState == 1) {
            switch (introStep) {
                // Stage 0 also computes dotsSettled for updateIntro. It starts true and is cleared
                // by any shown dot whose frame was still below 3 before this paint; dots still at
                // -1 are skipped and do not clear it. A dot starting at frame 0 is drawn at frames
                // 0, 1, 2 and 3 on four paints and counts as settled from the fourth.
                case 0:
                    dotsSettled = true;
                    for (int i = 0; i < 19; i++) {
                        if (dotDelays[i] == 0) {
                            dotFrames[i] = 0;
                        }
                        dotDelays[i]--;
                        if (dotFrames[i] != -1) {
                            paintDot(graphics, i);
                            dotFrames[i]++;
                            if (dotFrames[i] > 3) {
                                dotFrames[i] = 3;
                            } else {
                                dotsSettled = false;
                            }
                        }
                    }
                    return;
                case 1:
                    paintDots(graphics);
                    return;
                // The curtains close linearly: width is (screenW/2 - 6) * elapsed / 500. With
                // screenW 240 and 250 ms elapsed that is 114 * 250 / 500 = 57 pixels on each side.
                case 2:
                    {
                        paintDots(graphics);
                        int elapsed = (int) (System.currentTimeMillis() - stepTime);
                        paintCurtains(graphics, ((screenW >> 1) - 6) * elapsed / 500);
                        return;
                    }
                // Stages 3 and 4 draw a 200-pixel circle over the closed curtains, black in stage
                // 3 and the second color in stage 4, each for one tick.
                case 3:
                case 4:
                    {
                        paintCurtains(graphics, (screenW >> 1) - 6);
                        if (introStep == 3) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        graphics.fillArc((screenW >> 1) - 100, (screenH >> 1) - 100, 200, 200, 0, 360);
                        return;
                    }
                // Stage 5 shifts the logo by bounceOffsets[stepTime] for ticks 0-7; stage 6 holds
                // it at the center.
                case 5:
                case 6:
                    {
                        int centerX = screenW >> 1;
                        int centerY = screenH >> 1;
                        paintCurtains(graphics, centerX - 6);
                        int y = centerY;
                        if (introStep == 5) {
                            y += bounceOffsets[(int) stepTime];
                        }
                        paintLogo(graphics, y, 0);
                        return;
                    }
                // Stage 7 widens each curtain by one pixel per tick (stepTime 0-5) while cycling
                // logo frames stepTime % 3. Stage 8 holds the +5 width with frame 0. With screenW
                // 240 the space between the curtains narrows from 12 pixels to 2.
                case 7:
                case 8:
                    {
                        int centerX = screenW >> 1;
                        int centerY = screenH >> 1;
                        int gap = centerX - 6;
                        if (introStep == 7) {
                            gap += (int) stepTime;
                        } else {
                            gap += 5;
                        }
                        paintCurtains(graphics, gap);
                        int frame = (int) (stepTime % 3L);
                        if (introStep == 8) {
                            frame = 0;
                        }
                        paintLogo(graphics, centerY, frame);
                        return;
                    }
                // Stage 9 sweeps a vertical line from x 0 to screenW+60 over 2000 ms. Left of the
                // line sprite 30 shows. Sprite 49 shows frame 0 more than 60 pixels behind the
                // line, frame 1 in the band 60 to 30 pixels behind, and frame 2 in the last 30, so
                // the mark changes in steps as the line passes. The flash sprite holds three
                // frames side by side, each width/3 wide, drawn twice at the line with transforms
                // 0 and 2.
                case 9:
                    {
                        int centerX = screenW >> 1;
                        int centerY = screenH >> 1;
                        paintCurtains(graphics, centerX - 1);
                        paintLogo(graphics, centerY, 0);
                        Sprite flash;
                        int flashWidth = (flash = sprite(29)).width / 3;
                        int elapsed = (int) (System.currentTimeMillis() - stepTime);
                        int sweepX = (screenW + 60) * elapsed / 2000;
                        graphics.setClip(0, 0, sweepX, screenH);
                        sprite(30).draw(graphics, centerX, centerY, 3);
                        Sprite mark;
                        (mark = sprite(49)).setFrame(0);
                        graphics.setClip(0, 0, sweepX - 60, screenH);
                        mark.draw(graphics, centerX, centerY, 3);
                        mark.setFrame(1);
                        graphics.setClip(sweepX - 60, 0, 30, screenH);
                        mark.draw(graphics, centerX, centerY, 3);
                        mark.setFrame(2);
                        graphics.setClip(sweepX - 30, 0, 30, screenH);
                        mark.draw(graphics, centerX, centerY, 3);
                        graphics.setClip(0, 0, screenW, screenH);
                        graphics.setColor(64764);
                        graphics.drawLine(sweepX - 1, 0, sweepX - 1, screenH);
                        graphics.drawLine(sweepX + 1, 0, sweepX + 1, screenH);
                        graphics.setColor(16777215);
                        graphics.drawLine(sweepX, 0, sweepX, screenH);
                        flash.setTransform(0);
                        flash.drawRegion(graphics, sweepX, centerY, flashFrame * flashWidth, 0, flashWidth,
                                flash.height, 33);
                        flash.setTransform(2);
                        flash.drawRegion(graphics, sweepX, centerY, flashFrame * flashWidth, 0, flashWidth,
                                flash.height, 17);
                        flashFrame++;
                        if (flashFrame >= 3) {
                            flashFrame = 0;
                            return;
                        }
                        break;
                    }
                // Stage 10 holds the finished picture until updateIntro ends the intro.
                case 10:
                    {
                        int centerX = screenW >> 1;
                        int centerY = screenH >> 1;
                        paintCurtains(graphics, centerX - 1);
                        paintLogo(graphics, centerY, 0);
                        sprite(30).draw(graphics, centerX, centerY, 3);
                        Sprite mark;
                        (mark = sprite(49)).setFrame(0);
                        mark.draw(graphics, centerX, centerY, 3);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Each curtain covers width pixels from its own screen edge. Frame 1 draws the left curtain's
     * inner edge at x width, and a line marks the right curtain's inner edge. With screenW 240 and
     * width 114 they cover 0-113 and 126-239, leaving 12 pixels between them.
     */
    private void paintCurtains(Graphics graphics, int width) {
        Sprite curtain;
        (curtain = sprite(14)).setFrame(0);
        curtain.fill(graphics, 0, 0, width, screenH);
        curtain.setFrame(1);
        curtain.drawAt(graphics, width, 0);
        curtain.setFrame(0);
        curtain.fill(graphics, screenW - width, 0, width, screenH);
        graphics.setColor(16777215);
        graphics.drawLine(screenW - width - 1, 0, screenW - width - 1, screenH);
    }

    /**
     * Sprite 27 is drawn twice around centerX, plain with anchor 10 and with transform 1 and
     * anchor 6, giving two halves. Sprite 28 holds 128-pixel frames side by side, and frame picks
     * the column at frame*128.
     */
    private void paintLogo(Graphics graphics, int y, int frame) {
        int centerX = screenW >> 1;
        Sprite ring;
        (ring = sprite(27)).setTransform(0);
        ring.draw(graphics, centerX, y, 10);
        ring.setTransform(1);
        ring.draw(graphics, centerX, y, 6);
        sprite(28).drawRegion(graphics, centerX, y, frame * 128, 0, 128, 128, 3);
    }

    private void paintDots(Graphics graphics) {
        for (int i = 0; i < 19; i++) {
            paintDot(graphics, i);
        }
    }

    /**
     * Frame 0 draws the 22-pixel image from sprite 26. Frames 1-3 take 26-pixel columns of sprite
     * 25 starting at (frame-1)*26, so frame 3 reads from x 52.
     */
    private void paintDot(Graphics graphics, int index) {
        int frame = dotFrames[index];
        int centerX = screenW >> 1;
        int centerY = screenH >> 1;
        if (frame == 0) {
            sprite(26).drawRegion(graphics, centerX + dotX[index], centerY + dotY[index], 0, 0, 22,
                    22, 3);
            return;
        }
        sprite(25).drawRegion(graphics, centerX + dotX[index], centerY + dotY[index],
                (frame - 1) * 26, 0, 26, 26, 3);
    }

    /**
     * From loading it starts the logo animation; from the logo animation it goes to the title.
     */
    private void advanceIntro() {
        if (splashState == 0) {
            startIntro();
            return;
        }
        finishIntro();
    }

    /**
     * introTimer starts at 0, so the loading phase lasts 3000 ms of capped updateIntro time.
     */
    private void startLoading() {
        splashState = 0;
        introTickMs = System.currentTimeMillis();
        setScreen(9);
        introTimer = 0;
    }

    /**
     * Draws the centered image, then black horizontal bands every 6 pixels across its width. Below
     * 25 percent the gap is 8 - percent/5 (0 gives 8, 20 gives 4). From 25 to 74 no bands are
     * drawn. From 75 to 99 the gap is (percent-60)/5 (75 gives 3, 95 gives 7). lineHeight keeps
     * odd gaps and lowers even ones by one, so 8 becomes 7 and 3 stays 3, and bands thin out at
     * the start and thicken near the end.
     */
    private void paintLoading(Graphics graphics, int spriteId, int percent) {
        Sprite image = sprite(spriteId);
        int x = screenW - image.width >> 1;
        int y = screenH - image.height >> 1;
        int height = image.height;
        int width = image.width;
        image.drawAt(graphics, x, y);
        int gap = 0;
        if (percent < 25) {
            gap = 8 - percent / 5;
        } else {
            if (percent < 75) {
                return;
            }
            if (percent < 100) {
                gap = (percent - 60) / 5;
            }
        }
        int lineHeight = gap + (gap % 2 - 1);
        graphics.setColor(0);
        for (int lineY = 0; lineY < y + height + 6; lineY += 6) {
            graphics.fillRect(x, lineY - (lineHeight >> 1), width, lineHeight);
        }
    }

    /**
     * Intro screens skip the element tree. On menu screens each paint ages the highlight trail:
     * the fading item is repainted once more and dropped, and the trail item is repainted and
     * becomes the fading one. An item therefore leaves the trail two paints after losing focus.
     */
    public final void paint(Graphics graphics) {
        if (screenId != 9 && screenId != 8) {
            super.paint(graphics);
        } else {
            paintIntro(graphics);
        }
        if (!isGameScreen(screenId)) {
            if (fadingItem != -1) {
                invalidate(fadingItem);
                fadingItem = -1;
            }
            if (trailItem != -1) {
                invalidate(trailItem);
                fadingItem = trailItem;
                trailItem = -1;
            }
        }
    }

    /**
     * Only the intro needs per-tick updates here; menu screens change through events.
     */
    public final void tick() {
        if (screenId == 9 || screenId == 8) {
            updateIntro();
        }
    }

    /**
     * For event 20 the value is the chosen item's id, matching the ids createMenuScreen passes to
     * addMenu. On screens 12-14 it is the level cursor passed by levelSelectorKey.
     */
    private void handleMenuEvent(int screen, int event, int value) {
        if (event == 38) {
            // On event 38 the previously focused item becomes trailItem for the trail, and lastSel
            // then takes the current focus.
            if (lastSel != -1) {
                trailItem = lastSel;
            }
            lastSel = focused;
        }
        switch (screen) {
            case 0:
                // On the title menu, item 4 launches the tutorial (109) the first time and records
                // playedBefore in the save; after that it opens mode screen 10.
                if (event == 20) {
                    if (value == 3) {
                        gameMain.launch(104, 0, null);
                        return;
                    }
                    if (value == 4) {
                        if (!gameMain.playedBefore) {
                            tutorialMode = false;
                            gameMain.launch(109, -1, null);
                            gameMain.playedBefore = true;
                            gameMain.saveProgress(getSaveName());
                            return;
                        }
                        showScreen(10);
                        return;
                    }
                    if (value == 8) {
                        showScreen(4);
                        return;
                    }
                    if (value == 9) {
                        showScreen(5);
                        return;
                    }
                    if (value == 5) {
                        showScreen(6);
                        return;
                    }
                }
                break;
            // The language name below the menu follows focus. Its index is languageNameBase() plus
            // the focused item's offset from firstLanguageId().
            case 1:
                if (event == 38) {
                    setText(languageLabel, gameMain.texts(2)
                            .get(GameScreen.languageNameBase() + (itemId(focused) - GameScreen.firstLanguageId())));
                    relayout();
                    return;
                }
                if (event == 20) {
                    clearHistory();
                    // languageIndex is the item id minus firstLanguageId. It is saved with
                    // askLanguage false before the resources are loaded.
                    languageIndex = value - GameScreen.firstLanguageId();
                    askLanguage = false;
                    saveOptions();
                    gameMain.loadGroup(2 + languageIndex, true);
                    gameMain.loadGroup(9 + languageIndex, true);
                    gameMain.buildTitleImage(text(34));
                    open(3, 0);
                    return;
                }
                break;
            // Language screen 2, reached from the options, updates its label the same way as
            // screen 1.
            case 2:
                if (event == 38) {
                    setText(languageLabel, gameMain.texts(2)
                            .get(GameScreen.languageNameBase() + (itemId(focused) - GameScreen.firstLanguageId())));
                    relayout();
                    return;
                }
                if (event == 20) {
                    int language;
                    // The old slot's two resources are unloaded before languageIndex is
                    // overwritten, because the unload ids are computed from it. Choosing the
                    // current slot skips the reload and only goes back.
                    if ((language = value - GameScreen.firstLanguageId()) != languageIndex) {
                        gameMain.unloadGroup(2 + languageIndex);
                        gameMain.unloadGroup(9 + languageIndex);
                        languageIndex = language;
                        gameMain.loadGroup(2 + languageIndex, true);
                        gameMain.loadGroup(9 + languageIndex, true);
                        gameMain.buildTitleImage(text(34));
                        // askLanguage is set true again, so the next start through entry 2 shows
                        // language screen 1 once more.
                        askLanguage = true;
                        saveOptions();
                    }
                    goBack();
                    return;
                }
                break;
            // Item 84 launches the tutorial in tutorialMode; items 119 and 120 open screen 3 with
            // detail texts 1 and 0.
            case 4:
                if (event == 20) {
                    if (value == 84) {
                        tutorialMode = true;
                        gameMain.launch(109, -1, null);
                        return;
                    }
                    if (value == 119) {
                        showDetail(119, 1);
                        return;
                    }
                    if (value == 120) {
                        showDetail(120, 0);
                        return;
                    }
                }
                break;
            // Confirm screen: item 1 quits, and any other choice goes back.
            case 5:
                if (event == 20) {
                    if (value == 1) {
                        gameMain.onExit();
                        return;
                    }
                    goBack();
                    return;
                }
                break;
            // Item 27 toggles sound on events 20, 21 and 22, then relabels itself. Item 33 opens
            // language screen 2 at the current slot, and item 30 shows the credits on screen 3.
            case 6:
                if ((event == 20 || event == 21 || event == 22) && value == 27) {
                    setSoundOn(!soundOn);
                    updateSoundLabel();
                }
                if (event == 20) {
                    if (value == 33) {
                        showScreenFocused(2, GameScreen.firstLanguageId() + languageIndex);
                    }
                    if (value == 30) {
                        showDetail(30, 2);
                    }
                }
                break;
            // Item 1 turns sound on and any other item turns it off, then the loading intro starts
            // with empty history.
            case 7:
                if (event == 20) {
                    setSoundOn(value == 1);
                    clearHistory();
                    startLoading();
                    return;
                }
                break;
            // Item 14 with no saved level (savedLevel <= 0) launches a new game (107) at once;
            // with one, it asks on screen 11. Items 15 and 17 do nothing while unlockedLevel is
            // negative, matching their disabled look in paintItem.
            case 10:
                if (event == 38) {
                    updateModeDescription();
                }
                if (event == 20) {
                    if (value == 14 && gameMain.savedLevel <= 0) {
                        selectedMode = 0;
                        tutorialMode = false;
                        gameMain.launch(107, -1, null);
                        return;
                    }
                    if (value == 14) {
                        selectedMode = 0;
                        showScreen(11);
                    }
                    if (value == 16) {
                        selectedMode = 2;
                        showScreen(13);
                    }
                    if (value == 15 && gameMain.unlockedLevel >= 0) {
                        selectedMode = 1;
                        showScreen(12);
                    }
                    if (value == 17 && gameMain.unlockedLevel >= 0) {
                        selectedMode = 3;
                        showScreen(14);
                        return;
                    }
                }
                break;
            // Item 24 launches 102 with code savedLevel*100 and the mode. Item 25 asks on screen
            // 16 before a new game when savedLevel is above 0.
            case 11:
                if (event == 20) {
                    if (value == 24) {
                        gameMain.launch(102, gameMain.savedLevel * 100, new Integer(selectedMode));
                        return;
                    }
                    if (value == 25) {
                        if (gameMain.savedLevel > 0) {
                            showScreen(16);
                            return;
                        }
                        tutorialMode = false;
                        gameMain.launch(107, -1, null);
                        return;
                    }
                }
                break;
            case 12:
                if (event == 20) {
                    selectedLevel = value;
                    // The launch code is level*100+1 on screens 12 and 14, so level 2 gives 201.
                    gameMain.launch(102, selectedLevel * 100 + 1, new Integer(selectedMode));
                    return;
                }
                break;
            case 13:
                if (event == 20) {
                    selectedLevel = value;
                    // Screen 13 maps level 1 to 600 and level 5 to 700, and any other level to
                    // level*100, so level 3 gives 300.
                    if (selectedLevel == 1) {
                        gameMain.launch(102, 600, new Integer(selectedMode));
                        return;
                    }
                    if (selectedLevel == 5) {
                        gameMain.launch(102, 700, new Integer(selectedMode));
                        return;
                    }
                    gameMain.launch(102, selectedLevel * 100, new Integer(selectedMode));
                    return;
                }
                break;
            case 14:
                if (event == 20) {
                    selectedLevel = value;
                    gameMain.launch(102, selectedLevel * 100 + 1, new Integer(selectedMode));
                    return;
                }
                break;
            // Item 1 confirms the new game, and any other choice goes back.
            case 16:
                if (event == 20) {
                    if (value == 1) {
                        tutorialMode = false;
                        gameMain.launch(107, -1, null);
                        return;
                    }
                    goBack();
                    return;
                }
                break;
            // The credits leave for the title on event 31 or 32.
            case 17:
                if (event != 31 && event != 32) {
                    break;
                }
                showScreen(0);
                return;
            default:
                break;
        }
    }

    /**
     * Handles the menus and dialogs shown over the game. Dialog screens 22-34 react only to event
     * 31. Most launch a code or open the next dialog with play suspended: 22 leads to 23, 25 to
     * 26, 26 to 28 and 29 to 30.
     */
    private void handleGameEvent(int screen, int event, int value) {
        switch (screen) {
            // Item 42 resets playScreen.mode to 0 before launch 103, item 3 resumes, items 40 and
            // 41 launch 112 and 113, and item 38, offered instead of 41 in mode 4, finishes the
            // game.
            case 20:
                if ((event == 20 || event == 21 || event == 22) && value == 27) {
                    setSoundOn(!soundOn);
                    updateSoundLabel();
                }
                if (event == 20) {
                    if (value == 42) {
                        gameMain.playScreen.mode = 0;
                        gameMain.launch(103, 0, null);
                        return;
                    }
                    if (value == 3) {
                        resumeGame();
                        return;
                    }
                    if (value == 40) {
                        gameMain.launch(112, 0, null);
                        return;
                    }
                    if (value == 41) {
                        gameMain.launch(113, 0, null);
                        return;
                    }
                    if (value == 38) {
                        gameMain.playScreen.finish(false, new Integer(2));
                        return;
                    }
                }
                break;
            // On the score summary, item 60 launches 116 and item 9 launches 113 with value 1 and
            // Integer 4.
            case 21:
                if (event == 20) {
                    if (value == 60) {
                        gameMain.launch(116, 0, null);
                        return;
                    }
                    if (value == 9) {
                        gameMain.launch(113, 1, new Integer(4));
                        return;
                    }
                }
                break;
            case 22:
                if (event == 31) {
                    gameMain.playScreen.suspended = true;
                    showScreen(23);
                    return;
                }
                break;
            case 23:
                if (event == 31) {
                    gameMain.launch(118, 0, null);
                    return;
                }
                break;
            case 24:
                if (event == 31) {
                    gameMain.launch(120, 0, null);
                }
                break;
            case 25:
                if (event == 31) {
                    gameMain.playScreen.suspended = true;
                    showScreen(26);
                    return;
                }
                break;
            case 26:
                if (event == 3) {
                    // The score row is visible while frameCount % 20 is 0-9 and hidden for 10-19;
                    // frame 25 gives 5 and shows it.
                    boolean blink = GameCanvas.frameCount % 20 < 10;
                    setVisible(scoreText, blink);
                    invalidate(scoreText);
                    setVisible(scoreIcon, blink);
                    invalidate(scoreIcon);
                    setVisible(scoreTarget, blink);
                    invalidate(scoreTarget);
                }
                if (event == 31) {
                    // In tutorial mode this dialog ends the game instead of moving on to dialog
                    // 28.
                    if (tutorialMode) {
                        gameMain.playScreen.finish(false, new Integer(2));
                        return;
                    }
                    gameMain.playScreen.suspended = true;
                    showDialog(28, text(99), 100);
                    return;
                }
                break;
            case 27:
                if (event == 31) {
                    gameMain.launch(123, 0, null);
                    return;
                }
                break;
            case 28:
                if (event == 31) {
                    gameMain.playScreen.mode = 0;
                    gameMain.launch(103, 0, null);
                    return;
                }
                break;
            case 29:
                if (event == 31) {
                    gameMain.playScreen.suspended = true;
                    showDialog(30, text(110), 112);
                    return;
                }
                break;
            // Clears the saved state, finishes the game with null, then sets showCredits.
            case 30:
                if (event == 31) {
                    gameMain.clearSavedState();
                    gameMain.playScreen.finish(false, null);
                    gameMain.showCredits = true;
                    return;
                }
                break;
            case 31:
                if (event == 31) {
                    gameMain.launch(127, 0, null);
                    return;
                }
                break;
            // After level 6 the bonus is unlocked, progress is saved and dialog 31 is shown, which
            // itself launches 127; other levels launch 127 directly.
            case 32:
                if (event == 31) {
                    if (gameMain.playScreen.level == 6) {
                        gameMain.bonusUnlocked = true;
                        gameMain.saveProgress(getSaveName());
                        showDialog(31, text(115), 116);
                        return;
                    }
                    gameMain.launch(127, 0, null);
                    return;
                }
                break;
            case 33:
            case 34:
                if (event == 31) {
                    gameMain.launch(132, 0, null);
                    return;
                }
                break;
            // On the time summary, item 60 launches 128 and item 9 launches 113 with Integer 3.
            case 35:
                if (event == 20) {
                    if (value == 60) {
                        gameMain.launch(128, 0, null);
                        return;
                    }
                    if (value == 9) {
                        gameMain.launch(113, 0, new Integer(3));
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lays out the framed background used by menu screens other than 1 and 7. It adds a tiled
     * backdrop, a panel cut from the bottom of sprite 41, corners, edges and sides, and the logo
     * images when withLogo is set. The top edge sits at 61 with the logo and 27 without. Example:
     * screenH 320 with the logo gives panelHeight 320-21-64 = 235 starting at y 64, read from
     * sprite 41 rows height-235 onward. Returns the backdrop element.
     */
    private int buildFrame(boolean withLogo) {
        int background = addTiledImage(super.root, 14, screenW, screenH);
        alignHorizontal(background, super.root, super.root, 0, 0, 0, 128);
        Sprite panel = sprite(41);
        int panelHeight = screenH - 21;
        int top = 30;
        if (withLogo) {
            panelHeight -= 64;
            top = 64;
        } else {
            panelHeight -= 30;
        }
        int srcY = panel.height - panelHeight;
        int body = addImageRegion(super.root, 41, screenW - 42, panelHeight, 0, srcY, panel.width, panelHeight);
        alignVertical(body, super.root, -1, 0, top, 0, -1);
        alignHorizontal(body, super.root, super.root, 0, 0, 0, 128);
        int edgeTop;
        if (withLogo) {
            edgeTop = 61;
        } else {
            edgeTop = 27;
        }
        int topLeft = addImage(super.root, 45);
        alignVertical(topLeft, super.root, super.root, 0, edgeTop, 0, 0);
        alignHorizontal(topLeft, super.root, -1, 0, 0, 0, -1);
        setImageTransform(topLeft, 0);
        int topRight = addImage(super.root, 45);
        alignVertical(topRight, super.root, super.root, 0, edgeTop, 0, 0);
        alignHorizontal(topRight, -1, super.root, 0, 0, 0, -1);
        setImageTransform(topRight, 1);
        Sprite topCorner = sprite(45);
        Sprite topEdge = sprite(42);
        int topBar = addTiledImage(super.root, 42, screenW - topCorner.width * 2, topEdge.height);
        alignVertical(topBar, super.root, super.root, 0, edgeTop, 0, 0);
        alignHorizontal(topBar, super.root, super.root, 0, 0, 0, 128);
        int bottomLeft = addImage(super.root, 46);
        alignVertical(bottomLeft, -1, super.root, 0, 0, 12, -1);
        alignHorizontal(bottomLeft, super.root, -1, 0, 13, 0, -1);
        setImageTransform(bottomLeft, 0);
        int bottomRight = addImage(super.root, 46);
        alignVertical(bottomRight, -1, super.root, 0, 0, 12, -1);
        alignHorizontal(bottomRight, -1, super.root, 0, 0, 13, -1);
        setImageTransform(bottomRight, 1);
        Sprite bottomCorner = sprite(46);
        Sprite bottomEdge = sprite(44);
        int bottomBar = addTiledImage(super.root, 44, screenW - bottomCorner.width * 2 - 26, bottomEdge.height);
        alignVertical(bottomBar, -1, super.root, 0, 0, 12, -1);
        alignHorizontal(bottomBar, super.root, super.root, 0, 0, 0, 128);
        Sprite side = sprite(43);
        int sideTop = edgeTop + topCorner.height;
        // The sides fill the height between the top corners and the bottom corners, which sit 12
        // pixels above the bottom, and their rows come from the bottom of sprite 43.
        int sideHeight = screenH - edgeTop - topCorner.height - bottomCorner.height - 12;
        int sideSrcY = side.height - sideHeight;
        int leftSide = addImageClip(super.root, 43, 0, sideSrcY, side.width, sideHeight);
        alignVertical(leftSide, super.root, -1, 0, sideTop, 0, -1);
        alignHorizontal(leftSide, super.root, -1, 0, 13, 0, -1);
        setImageTransform(leftSide, 0);
        int rightSide = addImageClip(super.root, 43, 0, sideSrcY, side.width, sideHeight);
        alignVertical(rightSide, super.root, -1, 0, sideTop, 0, -1);
        alignHorizontal(rightSide, -1, super.root, 0, 0, 13, -1);
        setImageTransform(rightSide, 1);
        if (withLogo) {
            int logo = addImage(super.root, 47);
            alignVertical(logo, super.root, super.root, 0, 61, 0, 0);
            alignHorizontal(logo, super.root, super.root, 0, (screenW >> 1) - 90, 0, 0);
            int mark = addImage(super.root, 49);
            alignVertical(mark, super.root, super.root, 0, 1, 0, 0);
            alignHorizontal(mark, super.root, super.root, 0, (screenW >> 1) - 86, 0, 0);
        }
        return background;
    }

    /**
     * The text id is 18 + item id - 14, with 19 replaced by 22, so items 14, 15, 16 and 17 give
     * texts 18, 22, 20 and 21. While no level is unlocked, items 15 and 17 show text 23 instead.
     */
    private void updateModeDescription() {
        if (gameMain.unlockedLevel < 0 && (itemId(focused) == 15 || itemId(focused) == 17)) {
            setText(modeText, text(23));
        } else {
            int textId;
            if ((textId = 18 + itemId(focused) - 14) == 19) {
                textId = 22;
            }
            setText(modeText, text(textId));
        }
        relayout();
    }

    /**
     * Screens 1 and 7 get a plain full-screen rectangle and a content area down to the footer.
     * Title 0 gets the logo frame with content from y 75, and other screens get the frame with
     * content from y 30. Framed content is screenW-42 wide at x 21 and ends 21 pixels above the
     * bottom, so screen 10 on 240×320 gets a 198×269 area at (21, 30).
     */
    private void createMenuScreen(int id) {
        trailItem = -1;
        fadingItem = -1;
        if (id != 7 && id != 1) {
            buildFrame(id == 0);
        } else {
            addRect(super.root, screenW, screenH, 8818842);
        }
        int rootPanel = super.root;
        if (id == 0) {
            contentPanel = addContainer(rootPanel, screenW - 42, screenH - 75 - 21);
            setPosition(contentPanel, 21, 75);
        } else if (id != 7 && id != 1) {
            contentPanel = addContainer(rootPanel, screenW - 42, screenH - 30 - 21);
            setPosition(contentPanel, 21, 30);
        } else {
            contentPanel = addContainer(rootPanel, screenW, screenH - footerH);
        }
        switch (id) {
            case 0:
                {
                    // addMenuStates stops at the -1 marker. With a saved state six of the seven
                    // slots are used (3, 4, 5, 8, 9, -1); without one, five.
                    int[] items = new int[7];
                    int count = 0;
                    if (gameMain.hasSavedState()) {
                        items[0] = 3;
                        count++;
                    }
                    items[count++] = 4;
                    items[count++] = 5;
                    items[count++] = 8;
                    items[count++] = 9;
                    items[count] = -1;
                    centerIn(addMenu(contentPanel, items, false), contentPanel);
                    break;
                }
            case 1:
                {
                    // Labels come from table 2 (see addMenuStates), and the name below the menu
                    // starts at the stored slot.
                    int menu = addMenu(contentPanel, new int[]{3, 4, 5, 6, 7}, false);
                    languageLabel = addText(contentPanel,
                            gameMain.texts(2).get(GameScreen.languageNameBase() + languageIndex), 39, 0,
                            screenW - 42);
                    setAlignment(languageLabel, 128, 128);
                    alignHorizontal(languageLabel, contentPanel, contentPanel, 0, 0, 0, 128);
                    alignHorizontal(menu, contentPanel, contentPanel, 0, 0, 0, 128);
                    setLayout(contentPanel, -1, -1, false);
                    break;
                }
            case 2:
                {
                    addTitle(33);
                    int menu = addMenu(contentPanel, new int[]{3, 4, 5, 6, 7}, false);
                    languageLabel = addText(contentPanel,
                            gameMain.texts(2).get(GameScreen.languageNameBase() + languageIndex), 39, 0,
                            screenW - 42);
                    setAlignment(languageLabel, 128, 128);
                    alignHorizontal(languageLabel, contentPanel, contentPanel, 0, 0, 0, 128);
                    alignHorizontal(menu, contentPanel, contentPanel, 0, 0, 0, 128);
                    setLayout(contentPanel, -1, -1, false);
                    break;
                }
            case 3:
                {
                    addTitle(detailTitleId);
                    int body;
                    // Detail text 2 becomes the credits scroller. Other ids come from table
                    // 33+languageIndex, wrapped to a width 54 pixels narrower than the screen.
                    if (detailTextId == 2) {
                        body = addCredits(contentPanel);
                    } else {
                        int table = 33 + languageIndex;
                        String s = gameMain.texts(table).get(detailTextId);
                        body = addTextBox(contentPanel, menuFont().wrap(s, screenW - 54));
                    }
                    centerIn(body, contentPanel);
                    break;
                }
            case 4:
                addTitle(8);
                centerIn(addMenu(contentPanel, new int[]{84, 119, 120}, false), contentPanel);
                break;
            case 5:
                {
                    addTitle(9);
                    int question = addText(contentPanel, text(10), 39, 0, screenW - 42);
                    setAlignment(question, 128, 128);
                    int menu = addMenu(contentPanel, new int[]{1, 2}, false);
                    setFocus(findItem(2));
                    alignHorizontal(question, contentPanel, contentPanel, 0, 0, 0, 128);
                    alignHorizontal(menu, contentPanel, contentPanel, 0, 0, 0, 128);
                    setLayout(contentPanel, -1, -1, false);
                    break;
                }
            case 6:
                {
                    addTitle(5);
                    // updateSoundLabel then appends the current on or off text to item 27.
                    int menu = addMenuStates(contentPanel, new int[]{27, 33, 30}, new boolean[]{true, true, true, true},
                            false);
                    updateSoundLabel();
                    centerIn(menu, contentPanel);
                    break;
                }
            case 7:
                {
                    int box = addContainer(contentPanel, 0, 0);
                    int icon = addImage(box, 32);
                    int label = addText(box, text(0), 1, 0, -1);
                    alignHorizontal(label, icon, icon, 0, 0, 0, 128);
                    alignVertical(label, icon, -1, 0, 5, 0, -1);
                    setPadding(box, 0, 0, 0, 0);
                    alignHorizontal(box, contentPanel, contentPanel, 0, 0, 0, 128);
                    int menu = addMenu(contentPanel, new int[]{1, 2}, false);
                    // Focus starts on item 1 when sound is on and on item 2 when it is off, the
                    // two choices handled for screen 7.
                    setFocus(findItem(soundOn ? 1 : 2));
                    alignHorizontal(menu, contentPanel, contentPanel, 0, 0, 0, 128);
                    setLayout(contentPanel, -1, -1, false);
                    break;
                }
            case 10:
                {
                    addTitle(13);
                    alignHorizontal(addMenu(contentPanel, new int[]{14, 16, 15, 17}, false), contentPanel,
                            contentPanel, 0, 0, 0, 128);
                    // The description is created with whichever of texts 18-21 measures widest in
                    // the menu font; updateModeDescription then swaps in the focused mode's text.
                    int widest = 0;
                    int widestText = 18;
                    for (int i = 0; i < 4; i++) {
                        int width;
                        if ((width = menuFont().stringWidth(text(18 + i))) > widest) {
                            widest = width;
                            widestText = 18 + i;
                        }
                    }
                    modeText = addText(contentPanel, text(widestText), 39, 0, screenW - 42 - 4);
                    setAlignment(modeText, 128, 0);
                    alignHorizontal(modeText, contentPanel, contentPanel, 0, 0, 0, 128);
                    setLayout(contentPanel, -1, -1, false);
                    // A lastMode below 0 is stored as 0. Modes 0, 1, 2 and 3 focus items 14, 15,
                    // 16 and 17.
                    if (gameMain.lastMode < 0) {
                        gameMain.lastMode = 0;
                    }
                    int lastMode = gameMain.lastMode;
                    int item = 14;
                    if (lastMode == 1) {
                        item = 15;
                    } else if (lastMode == 2) {
                        item = 16;
                    } else if (lastMode == 3) {
                        item = 17;
                    }
                    setFocus(findItem(item));
                    updateModeDescription();
                    break;
                }
            case 11:
                addTitle(14);
                centerIn(addMenu(contentPanel, new int[]{24, 25}, false), contentPanel);
                break;
            case 12:
            case 13:
            case 14:
                {
                    // Titles 15, 16 and 17 for screens 12, 13 and 14.
                    addTitle(15 + id - 12);
                    int row = addContainer(contentPanel, getWidth(contentPanel), 0);
                    levelLabel = addText(row, new StringBuffer().append(text(81)).append(" 1").toString(), 1, 0, -1);
                    alignHorizontal(levelLabel, row, row, 0, 0, 0, 128);
                    int highest;
                    // Screen 13 always offers level 0 (see isLevelAvailable), so a negative
                    // unlockedLevel is passed as 0 there.
                    if ((highest = gameMain.unlockedLevel) < 0 && id == 13) {
                        highest = 0;
                    }
                    alignHorizontal(addLevelSelector(row, highest, 0), row, row, 0, 0, 0, 128);
                    setLayout(row, 5, 5, false);
                    setPadding(row, 0, 0, 0, 0);
                    alignHorizontal(row, contentPanel, contentPanel, 0, 0, 0, 128);
                    // addLevelSelector has just reset levelCursor to 0. It is restored from
                    // lastLevel only when the last mode played is this screen's mode, id - 11:
                    // screen 12 is 1, 13 is 2 and 14 is 3.
                    if (id - 11 == gameMain.lastMode) {
                        levelCursor = gameMain.lastLevel;
                    }
                    lockedText = addText(contentPanel, text(82), 39, 0, screenW - 42);
                    setAlignment(lockedText, 128, 0);
                    alignHorizontal(lockedText, contentPanel, contentPanel, 0, 0, 0, 128);
                    setLayout(contentPanel, -1, -1, false);
                    lockedLabel = addText(contentPanel, new StringBuffer().append(text(81)).append(" 1").toString(), 1,
                            1, -1);
                    alignHorizontal(lockedLabel, contentPanel, contentPanel, 0, 0, 0, 128);
                    // lockedLabel sits on levelLabel's spot and bestLabel on lockedText's line,
                    // with totalLabel one small-font line lower, so updateLevelInfo can swap the
                    // visible labels in place.
                    setScreenPosition(lockedLabel, getX(levelLabel), getY(levelLabel));
                    bestLabel = addText(contentPanel, new StringBuffer().append(text(63)).append(" ")
                            .append(gameMain.bestScores[0]).toString(), 1, 0, -1);
                    alignHorizontal(bestLabel, contentPanel, contentPanel, 0, 0, 0, 128);
                    setScreenPosition(bestLabel, getX(bestLabel), getY(lockedText));
                    totalLabel = addText(contentPanel, new StringBuffer().append(text(64)).append(" ")
                            .append(gameMain.totalScore()).toString(), 1, 0, -1);
                    alignHorizontal(totalLabel, contentPanel, contentPanel, 0, 0, 0, 128);
                    setScreenPosition(totalLabel, getX(totalLabel), getY(lockedText) + smallFont().lineHeight);
                    selectedMode = id - 11;
                    // Direction -1 fills the labels for the starting cursor without a slide
                    // animation.
                    updateLevelInfo(-1);
                    break;
                }
            case 16:
                {
                    addTitle(25);
                    int question = addText(contentPanel, text(26), 39, 0, screenW - 42);
                    setAlignment(question, 128, 128);
                    int menu = addMenu(contentPanel, new int[]{1, 2}, false);
                    setFocus(findItem(2));
                    alignHorizontal(question, contentPanel, contentPanel, 0, 0, 0, 128);
                    alignHorizontal(menu, contentPanel, contentPanel, 0, 0, 0, 128);
                    setLayout(contentPanel, -1, -1, false);
                    break;
                }
            case 17:
                centerIn(addCredits(contentPanel), contentPanel);
                break;
            default:
                break;
        }
        // Detail screen 3 gets no left soft key; every other menu screen gets both.
        addSoftKeys(super.root, id != 3, true);
    }

    /**
     * Screens 20, 21 and 35 are a band across the middle above a 24-pixel bottom strip. The others
     * share the dialog layout: header, title row, message body and a bar behind them. The bars are
     * sized last, from the panel's top and height once the panel is placed.
     */
    private void createGameScreen(int id) {
        int rootPanel = super.root;
        switch (id) {
            case 20:
                {
                    alignBottomCenter(addRect(rootPanel, screenW, 24, 2766151), rootPanel);
                    int panel = addContainer(rootPanel, screenW, 0);
                    int bar = addBar(panel, 1);
                    int[] items;
                    // Mode 4 offers item 38, which finishes the game, in place of item 41.
                    if (gameMain.playScreen.mode == 4) {
                        items = new int[]{3, 40, 27, 38};
                    } else {
                        items = new int[]{3, 40, 27, 41};
                    }
                    centerIn(addMenu(panel, items, true), panel);
                    updateSoundLabel();
                    setPadding(panel, 0, 3, 0, 3);
                    centerIn(panel, rootPanel);
                    setPosition(bar, 0, getTop(panel));
                    setSize(bar, screenW, getHeight(panel));
                    break;
                }
            case 21:
            case 35:
                {
                    alignBottomCenter(addRect(rootPanel, screenW, 24, 2766151), rootPanel);
                    int panel = addContainer(rootPanel, screenW, 0);
                    int bar = addBar(panel, 1);
                    int lines = addContainer(panel, screenW, 0);
                    int first;
                    int second;
                    if (id == 21) {
                        first = addText(lines, new StringBuffer().append(text(62)).append(" ")
                                .append(gameMain.playScreen.score).toString(), 1, 3, -1);
                        second = addText(lines, new StringBuffer().append(text(63)).append(" ")
                                .append(gameMain.bestScores[gameMain.playScreen.level]).toString(), 1, 3, -1);
                    } else {
                        // Levels 7 and 6 read best-time slots 5 and 1, the same slots for which
                        // screen 13 launches codes 700 and 600.
                        int level;
                        if ((level = gameMain.playScreen.level) == 7) {
                            level = 5;
                        }
                        if (level == 6) {
                            level = 1;
                        }
                        first = addText(lines, new StringBuffer().append(text(66)).append(" ")
                                .append(GameScreen.formatTime((int) gameMain.playScreen.elapsedTime)).toString(), 1, 3,
                                -1);
                        second = addText(lines, new StringBuffer().append(text(67)).append(" ")
                                .append(GameScreen.formatTime(gameMain.bestTimes[level])).toString(), 1, 3, -1);
                    }
                    setLayout(lines, 2, 2, false);
                    setPadding(lines, 0, 0, 0, 0);
                    alignHorizontal(first, lines, lines, 0, 0, 0, 128);
                    alignHorizontal(second, lines, lines, 0, 0, 0, 128);
                    alignHorizontal(lines, panel, panel, 0, 0, 0, 128);
                    centerIn(addMenu(panel, new int[]{60, 9}, true), panel);
                    setLayout(panel, 7, 7, false);
                    setPadding(panel, 0, 2, 0, 2);
                    centerIn(panel, rootPanel);
                    setPosition(bar, 0, getTop(panel));
                    setSize(bar, screenW, getHeight(panel));
                    break;
                }
            case 22:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                {
                    // Dialog 28 uses header text 59; the rest use 58.
                    if (id == 28) {
                        addHeader(rootPanel, 59);
                    } else {
                        addHeader(rootPanel, 58);
                    }
                    int panel = addContainer(rootPanel, screenW, 0);
                    int bar = addBar(panel, 0);
                    int titleRow = addContainer(panel, screenW, 0);
                    addRect(titleRow, screenW, 30, 42231);
                    setPadding(titleRow, 0, 0, 0, 0);
                    centerIn(addText(titleRow, this.dialogTitle, 1, 3, -1), titleRow);
                    int body = addContainer(panel, screenW, 0);
                    int strip = addContainer(body, screenW, 0);
                    int stripRect = addRect(strip, screenW, 1, 25791);
                    int content = addContainer(body, screenW, 0);
                    int message = addText(content, text(dialogTextId), 1, 3, screenW - 10);
                    setLayout(content, 3, 3, false);
                    setPadding(content, 0, 0, 0, 0);
                    setAlignment(message, 128, 0);
                    alignHorizontal(message, content, content, 0, 0, 0, 128);
                    setPadding(body, 0, 0, 0, 10);
                    centerIn(content, body);
                    setPadding(strip, 0, 0, 0, 10);
                    setLayout(panel, 0, 0, false);
                    setPadding(panel, 0, 0, 0, 0);
                    alignHorizontal(body, panel, panel, 0, 0, 0, 128);
                    setPosition(stripRect, 0, getTop(body));
                    setSize(stripRect, screenW, getHeight(body));
                    // The bar reaches 2 pixels above and 2 below the panel.
                    setPosition(bar, 0, getTop(panel) - 2);
                    setSize(bar, screenW, getHeight(panel) + 4);
                    setPadding(panel, 0, 0, 0, 0);
                    centerIn(panel, rootPanel);
                    break;
                }
            case 23:
                {
                    addHeader(rootPanel, 58);
                    int panel = addContainer(rootPanel, screenW, 0);
                    int bar = addBar(panel, 0);
                    int titleRow = addContainer(panel, screenW, 0);
                    addRect(titleRow, screenW, 30, 42231);
                    setPadding(titleRow, 0, 0, 0, 0);
                    centerIn(addText(titleRow, text(69), 1, 3, -1), titleRow);
                    int body = addContainer(panel, screenW, 0);
                    int strip = addContainer(body, screenW, 0);
                    int stripRect = addRect(strip, screenW, 1, 25791);
                    int content = addContainer(body, screenW, 0);
                    // The icon is sprite 15+iconIndex, the same range levelSprite uses for level
                    // images.
                    int icon = addImage(content, 15 + gameMain.playScreen.iconIndex);
                    int message = addText(content, text(70), 1, 3, screenW - 10);
                    setLayout(content, 3, 3, false);
                    setPadding(content, 0, 0, 0, 0);
                    alignHorizontal(icon, content, content, 0, 0, 0, 128);
                    setAlignment(message, 128, 0);
                    alignHorizontal(message, content, content, 0, 0, 0, 128);
                    setPadding(body, 0, 0, 0, 10);
                    centerIn(content, body);
                    setPadding(strip, 0, 0, 0, 10);
                    setLayout(panel, 0, 0, false);
                    setPadding(panel, 0, 0, 0, 0);
                    alignHorizontal(body, panel, panel, 0, 0, 0, 128);
                    setPosition(stripRect, 0, getTop(body));
                    setSize(stripRect, screenW, getHeight(body));
                    setPosition(bar, 0, getTop(panel) - 2);
                    setSize(bar, screenW, getHeight(panel) + 4);
                    setPadding(panel, 0, 0, 0, 0);
                    centerIn(panel, rootPanel);
                    break;
                }
            case 24:
                {
                    addHeader(rootPanel, 58);
                    int panel = addContainer(rootPanel, screenW, 0);
                    int bar = addBar(panel, 0);
                    int titleRow = addContainer(panel, screenW, 0);
                    addRect(titleRow, screenW, 30, 42231);
                    setPadding(titleRow, 0, 0, 0, 0);
                    // The demo screen uses title 73+demoType and body 77+demoType, and addDemo
                    // builds the animated board for demoType.
                    centerIn(addText(titleRow, text(73 + demoType), 1, 3, -1), titleRow);
                    int body = addContainer(panel, screenW, 0);
                    int strip = addContainer(body, screenW, 0);
                    int stripRect = addRect(strip, screenW, 1, 25791);
                    int content = addContainer(body, screenW, 0);
                    int demo = addDemo(content, demoType);
                    int message = addText(content, text(77 + demoType), 1, 3, screenW - 10);
                    setLayout(content, 3, 3, false);
                    setPadding(content, 0, 0, 0, 0);
                    alignHorizontal(demo, content, content, 0, 0, 0, 128);
                    setAlignment(message, 128, 0);
                    alignHorizontal(message, content, content, 0, 0, 0, 128);
                    setPadding(body, 0, 0, 0, 10);
                    centerIn(content, body);
                    setPadding(strip, 0, 0, 0, 10);
                    setLayout(panel, 0, 0, false);
                    setPadding(panel, 0, 0, 0, 0);
                    alignHorizontal(body, panel, panel, 0, 0, 0, 128);
                    setPosition(stripRect, 0, getTop(body));
                    setSize(stripRect, screenW, getHeight(body));
                    setPosition(bar, 0, getTop(panel) - 2);
                    setSize(bar, screenW, getHeight(panel) + 4);
                    setPadding(panel, 0, 0, 0, 0);
                    centerIn(panel, rootPanel);
                    break;
                }
            case 26:
                {
                    addHeader(rootPanel, 58);
                    int panel = addContainer(rootPanel, screenW, 0);
                    int bar = addBar(panel, 0);
                    int titleRow = addContainer(panel, screenW, 0);
                    addRect(titleRow, screenW, 30, 42231);
                    setPadding(titleRow, 0, 0, 0, 0);
                    centerIn(addText(titleRow, text(87), 1, 3, -1), titleRow);
                    int body = addContainer(panel, screenW, 0);
                    int strip = addContainer(body, screenW, 0);
                    int stripRect = addRect(strip, screenW, 1, 25791);
                    int content = addContainer(body, screenW, 0);
                    int scoreRow = addContainer(content, 0, 0);
                    // Sprite 192 and the fixed texts "1500/" and "1500" form the row that
                    // handleGameEvent blinks on event 3.
                    scoreIcon = addImage(scoreRow, 192);
                    scoreText = addText(scoreRow, "1500/", 1, 3, -1);
                    scoreTarget = addText(scoreRow, "1500", 186, 6, -1);
                    setLayout(scoreRow, 0, 0, true);
                    setPadding(scoreRow, 0, 0, 0, 0);
                    alignVertical(scoreIcon, -1, scoreRow, 0, 0, 1, -1);
                    alignVertical(scoreText, -1, scoreRow, 0, 0, -1, -1);
                    alignVertical(scoreTarget, -1, scoreRow, 0, 0, 1, -1);
                    int message = addText(content, text(88), 1, 3, screenW - 10);
                    setLayout(content, 3, 3, false);
                    setPadding(content, 0, 0, 0, 0);
                    alignHorizontal(scoreRow, content, content, 0, 0, 0, 128);
                    setAlignment(message, 128, 0);
                    alignHorizontal(message, content, content, 0, 0, 0, 128);
                    setPadding(body, 0, 0, 0, 10);
                    centerIn(content, body);
                    setPadding(strip, 0, 0, 0, 10);
                    setLayout(panel, 0, 0, false);
                    setPadding(panel, 0, 0, 0, 0);
                    alignHorizontal(body, panel, panel, 0, 0, 0, 128);
                    setPosition(stripRect, 0, getTop(body));
                    setSize(stripRect, screenW, getHeight(body));
                    setPosition(bar, 0, getTop(panel) - 2);
                    setSize(bar, screenW, getHeight(panel) + 4);
                    setPadding(panel, 0, 0, 0, 0);
                    centerIn(panel, rootPanel);
                    break;
                }
            default:
                break;
        }
        addSoftKeys(super.root, true, true);
    }

    /**
     * Builds a 24-pixel strip aligned to the bottom of parent. One row holds string 57 formatted
     * with a single empty argument, icon 196 and the titleId text, spaced 3 pixels apart and each
     * 2 pixels from the top.
     */
    private void addHeader(int parent, int titleId) {
        int header = addContainer(parent, screenW, 24);
        addRect(header, screenW, 24, 2766151);
        setPadding(header, 0, 0, 0, 0);
        int row = addContainer(header, screenW, 24);
        int name = addText(row, gameMain.texts(GameScreen.textTable()).format(57, new String[]{""}), 1,
                3, -1);
        int icon = addImage(row, 196);
        int title = addText(row, text(titleId), 1, 3, -1);
        setLayout(row, 3, 3, true);
        alignVertical(name, row, -1, 0, 2, 0, -1);
        alignVertical(icon, row, -1, 0, 2, 0, -1);
        alignVertical(title, row, -1, 0, 2, 0, -1);
        setPadding(row, 0, 0, 0, 0);
        centerIn(row, header);
        alignBottomCenter(header, parent);
    }

    /**
     * The label is text 27 followed by text 31 when sound is on or text 32 when it is off. Only
     * screens 6 and 20 have item 27.
     */
    private void updateSoundLabel() {
        setItemLabel(findItem(27), new StringBuffer().append(text(27)).append(soundOn ? text(31) : text(32)).toString());
    }

    /**
     * The title sits 5 pixels below the top of the root and is centered horizontally.
     */
    private void addTitle(int textId) {
        int title = addText(super.root, text(textId), 1, 2, -1);
        alignVertical(title, super.root, -1, 0, 5, 0, -1);
        alignHorizontal(title, super.root, super.root, 0, 0, 0, 128);
    }

    /**
     * The height leaves out the frame's 30 pixels at the top, 21 at the bottom and 23 more.
     */
    private int addTextBox(int parent, String[] lines) {
        return addTextBoxSized(parent, lines, screenH - 30 - 21 - 23);
    }

    /**
     * The width is 4 pixels narrower than the framed content area.
     */
    private int addTextBoxSized(int parent, String[] lines, int height) {
        return super.addScrollText(parent, screenW - 46, height, lines, menuFont().lineHeight, 36, 39, 0, 40, 4,
                2, 5, 2);
    }

    private void centerIn(int element, int parent) {
        alignHorizontal(element, parent, parent, 0, 0, 0, 128);
        alignVertical(element, parent, parent, 0, 0, 0, 128);
    }

    private void alignBottomCenter(int element, int parent) {
        alignVertical(element, -1, parent, 0, 0, 0, -1);
        alignHorizontal(element, parent, parent, 0, 0, 0, 128);
    }

    /**
     * Custom types 16, 17 and 18 are the credits, demo and level selector; every other type goes
     * to BaseScreen.
     */
    public final boolean handleKey(int element, int action, int key, Object data) {
        switch (getType(element)) {
            case 16:
                return creditsKey(element, action, key);
            case 17:
                return demoKey(element, action);
            case 18:
                return levelSelectorKey(element, action, key);
            default:
                return super.handleKey(element, action, key, data);
        }
    }

    /**
     * Type 13 is the bar created by addBar.
     */
    public final void paintElement(Graphics graphics, int element) {
        switch (getType(element)) {
            case 13:
                paintBar(graphics, element);
                return;
            case 16:
                paintCredits(graphics, element);
                return;
            case 17:
                paintDemo(graphics, element);
                return;
            case 18:
                paintLevelSelector(graphics, element);
                return;
            default:
                super.paintElement(graphics, element);
                return;
        }
    }

    /**
     * The credits are string 2 of table 33+languageIndex, formatted with the MIDlet-Version
     * property and a second build property. scrollY starts at the element's height, so the first
     * line enters from the bottom.
     */
    private int addCredits(int parent) {
        int height = screenH - 30 - 21;
        int width = screenW - 46;
        String version = RollIt.instance.getAppProperty("MIDlet-Version");
        String build = RollIt.instance.getAppProperty("Reaxion-Build");
        int table = 33 + languageIndex;
        String s = gameMain.texts(table).format(2, new String[]{version, build});
        String[] lines = menuFont().wrap(s, screenW - 54);
        scrollY = height;
        scrollLine = 0;
        scrollSpeed = 2;
        scrollFast = false;
        return addCustom(16, parent, width, height, 15, lines);
    }

    /**
     * Action 3 only repaints, which keeps the scroller moving each time it arrives.
     */
    private boolean creditsKey(int element, int action, int key) {
        if (action == 0) {
            // Pressing any key other than FIRE or the back key speeds up the scroll until action 1
            // arrives for it. Those two keys are left unhandled.
            if (gameMain.getGameAction(key) != Canvas.FIRE && key != GameCanvas.backKey) {
                scrollFast = true;
                return true;
            }
        } else if (action == 1) {
            if (gameMain.getGameAction(key) != Canvas.FIRE && key != GameCanvas.backKey) {
                scrollFast = false;
                return true;
            }
        } else if (action == 3) {
            invalidate(element);
            return true;
        }
        return false;
    }

    private void paintCredits(Graphics graphics, int element) {
        String[] lines = (String[]) getData(element);
        int lineHeight = smallFont().lineHeight;
        if (scrollFast && scrollSpeed < 10) {
            scrollSpeed += 2;
        } else if (!scrollFast && scrollSpeed > 2) {
            scrollSpeed -= 2;
        }
        if (scrollSpeed < 2) {
            scrollSpeed = 2;
        }
        scrollY -= scrollSpeed;
        if (scrollY <= -lineHeight) {
            scrollY += lineHeight;
            scrollLine++;
            if (scrollLine >= lines.length) {
                scrollLine = 0;
                scrollY = getHeight(element);
            }
        }
        int y = scrollY + getY(element);
        int bottom = getY(element) + getHeight(element);
        int line = scrollLine;
        int centerX = getX(element) + getWidth(element) / 2;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip is narrowed to the element and restored afterwards, so lines outside the box
        // are not drawn.
        graphics.clipRect(getLeft(element), getTop(element), getWidth(element), getHeight(element));
        for (; y < bottom; y += lineHeight) {
            menuFont().drawString(graphics, lines[line], centerX, y, 17);
            line++;
            if (line >= lines.length) {
                break;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The highest unlocked level is stored as element data; the cursor starts at cursor with no
     * slide.
     */
    private int addLevelSelector(int parent, int unlocked, int cursor) {
        int element = addCustom(18, parent, screenW - 42, 80, 15, new Integer(unlocked));
        levelCursor = cursor;
        slideFrame = 0;
        slideDirection = -1;
        return element;
    }

    /**
     * Screen 13 uses sprites 21 and 22 for levels 1 and 5; every other case uses sprite 15+level.
     */
    private Sprite levelSprite(int level) {
        if (screenId == 13 && level == 1) {
            return sprite(21);
        }
        if (screenId == 13 && level == 5) {
            return sprite(22);
        }
        return sprite(15 + level);
    }

    /**
     * Draws the cursor level in the middle, its neighbors 120 pixels to each side with arrows at
     * 50, and any level past unlocked as sprite 23. After a move, three frames play, one per
     * paint: overlay frame 0 of sprite 52 with trail and streak and the arrow on the moving side
     * pushed out 12 pixels, then the level with overlay 1 and a short streak at 6, then overlay 2
     * at 2, then idle. Direction 1 mirrors the sprites and anchors them right instead of left.
     */
    private void paintLevelSelector(Graphics graphics, int element) {
        int centerX = getX(element) + (getWidth(element) >> 1);
        int centerY = getY(element) + (getHeight(element) >> 1);
        graphics.setClip(getX(element), getY(element), getWidth(element), getHeight(element));
        int leftShift = 0;
        int rightShift = 0;
        int shift = 0;
        int unlocked = ((Integer) getData(element)).intValue();
        Sprite current;
        if (levelCursor <= unlocked) {
            current = levelSprite(levelCursor);
        } else {
            current = sprite(23);
        }
        if (slideDirection == -1) {
            sprite(51).draw(graphics, centerX, centerY, 3);
            current.draw(graphics, centerX, centerY, 3);
        } else {
            int transform = 0;
            int sign = 1;
            int anchor = 4;
            if (slideDirection == 1) {
                transform = 1;
                sign = -1;
                anchor = 8;
            }
            if (slideFrame == 0) {
                sprite(52).drawRegion(graphics, centerX, centerY, slideFrame * 80, 0, 80, 80, 3);
                Sprite trail;
                (trail = sprite(53)).setTransform(transform);
                trail.draw(graphics, centerX + sign * 8, centerY, anchor | 2);
                Sprite streak;
                (streak = sprite(54)).setTransform(transform);
                streak.draw(graphics, centerX + sign * 25, centerY, anchor | 2);
                shift = 12;
            } else if (slideFrame == 1) {
                current.draw(graphics, centerX, centerY, 3);
                shift = 6;
                sprite(52).drawRegion(graphics, centerX, centerY, slideFrame * 80, 0, 80, 80, 3);
                Sprite streak;
                (streak = sprite(54)).setTransform(transform);
                streak.draw(graphics, centerX + sign * 3, centerY, anchor | 2);
            } else if (slideFrame == 2) {
                current.draw(graphics, centerX, centerY, 3);
                sprite(52).drawRegion(graphics, centerX, centerY, slideFrame * 80, 0, 80, 80, 3);
                shift = 2;
            }
            if (slideDirection == 1) {
                rightShift = shift;
            } else {
                leftShift = shift;
            }
            slideFrame++;
            if (slideFrame > 2) {
                slideFrame = 0;
                slideDirection = -1;
            }
        }
        Sprite arrow = sprite(50);
        if (levelCursor > 0) {
            arrow.setTransform(1);
            arrow.draw(graphics, centerX - 50 - leftShift, centerY, 10);
            Sprite previous;
            if (levelCursor - 1 <= unlocked) {
                previous = levelSprite(levelCursor - 1);
            } else {
                previous = sprite(23);
            }
            previous.draw(graphics, centerX - 120, centerY, 3);
        }
        if (levelCursor < 5) {
            arrow.setTransform(0);
            arrow.draw(graphics, centerX + 50 + rightShift, centerY, 6);
            Sprite next;
            if (levelCursor + 1 <= unlocked) {
                next = levelSprite(levelCursor + 1);
            } else {
                next = sprite(23);
            }
            next.draw(graphics, centerX + 120, centerY, 3);
        }
        graphics.setClip(0, 0, screenW, screenH);
    }

    /**
     * Action 3 repaints the selector without consuming the key.
     */
    private boolean levelSelectorKey(int element, int action, int key) {
        if (action == 0) {
            int gameAction;
            // FIRE selects only an available level. The method returns false after the selection,
            // leaving the key unconsumed.
            if ((gameAction = gameMain.getGameAction(key)) == Canvas.FIRE && isLevelAvailable(levelCursor)) {
                handleMenuEvent(screenId, 20, levelCursor);
                return false;
            }
            // UP and LEFT step left and RIGHT and DOWN step right, within 0 to 5. Locked levels can
            // be browsed but not chosen.
            if ((gameAction == Canvas.LEFT || gameAction == Canvas.UP) && levelCursor > 0) {
                levelCursor--;
                updateLevelInfo(0);
                invalidate(element);
                return true;
            }
            if ((gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN) && levelCursor < 5) {
                levelCursor++;
                updateLevelInfo(1);
                invalidate(element);
                return true;
            }
        }
        if (action == 3) {
            invalidate(element);
        }
        return false;
    }

    /**
     * For an available level it shows text 81 with the number level+1 (cursor 2 shows 3) and the
     * best value for the mode. That is the time on screen 13 (text 68 when the stored time is 0),
     * the moves on screen 14, and otherwise the best score plus the total label. For a locked
     * level only lockedLabel and lockedText are shown.
     */
    private void updateLevelInfo(int direction) {
        slideDirection = direction;
        slideFrame = 0;
        int level = levelCursor;
        if (isLevelAvailable(level)) {
            setText(levelLabel, new StringBuffer().append(text(81)).append(" ").append(level + 1).toString());
            setVisible(levelLabel, true);
            setVisible(lockedLabel, false);
            setVisible(lockedText, false);
            if (screenId == 13) {
                if (gameMain.bestTimes[level] == 0) {
                    setText(bestLabel, new StringBuffer().append(text(67)).append(" ").append(text(68)).toString());
                } else {
                    setText(bestLabel, new StringBuffer().append(text(67)).append(" ")
                            .append(GameScreen.formatTime(gameMain.bestTimes[level])).toString());
                }
                setVisible(totalLabel, false);
            } else if (screenId == 14) {
                setText(bestLabel, new StringBuffer().append(text(65)).append(" ").append(gameMain.bestMoves[level])
                        .toString());
                setVisible(totalLabel, false);
            } else {
                setText(bestLabel, new StringBuffer().append(text(63)).append(" ").append(gameMain.bestScores[level])
                        .toString());
                setVisible(totalLabel, true);
                alignHorizontal(totalLabel, contentPanel, contentPanel, 0, 0, 0, 128);
            }
            setVisible(bestLabel, true);
            alignHorizontal(bestLabel, contentPanel, contentPanel, 0, 0, 0, 128);
            return;
        }
        setText(lockedLabel, new StringBuffer().append(text(81)).append(" ").append(level + 1).toString());
        setVisible(lockedLabel, true);
        setVisible(levelLabel, false);
        setVisible(lockedText, true);
        setVisible(bestLabel, false);
        setVisible(totalLabel, false);
    }

    /**
     * Example: with unlockedLevel -1, level 0 is unavailable on screens 12 and 14 but available on
     * screen 13.
     */
    private boolean isLevelAvailable(int level) {
        if (level > gameMain.unlockedLevel && (screenId != 13 || level != 0)) {
            return false;
        }
        return true;
    }

    /**
     * Unit count for the current scene of the chosen demo, or 0 for an unknown demoType.
     */
    private int demoUnitCount() {
        switch (demoType) {
            case 0:
                return demoUnits0[demoScene];
            case 1:
                return demoUnits1[demoScene];
            case 2:
                return demoUnits2[demoScene];
            case 3:
                return demoUnits3[demoScene];
            default:
                return 0;
        }
    }

    private int[][][][] demoScript() {
        switch (demoType) {
            case 0:
                return demoScript0;
            case 1:
                return demoScript1;
            case 2:
                return demoScript2;
            case 3:
                return demoScript3;
            default:
                return null;
        }
    }

    /**
     * Creates 7 waypoints from waypointX and waypointY and starts scene 0 before the element
     * exists, so the units are ready for the first paint. The element takes the size of board
     * sprite 24.
     */
    private int addDemo(int parent, int type) {
        waypoints = new Waypoint[7];
        for (int i = 0; i < 7; i++) {
            waypoints[i] = new Waypoint(waypointX[i], waypointY[i]);
        }
        demoScene = 0;
        startDemoScene();
        Sprite board = sprite(24);
        int element;
        return element = addCustom(17, parent, board.width, board.height, 11, new Integer(type));
    }

    /**
     * Advances the demo once per paint, then draws the board and every unit around its center.
     */
    private void paintDemo(Graphics graphics, int element) {
        updateDemo();
        Sprite board = sprite(24);
        int centerX = getX(element) + (getWidth(element) >> 1);
        int centerY = getY(element) + (getHeight(element) >> 1);
        board.draw(graphics, centerX, centerY, 3);
        for (int i = 0; i < units.length; i++) {
            units[i].drawAt(graphics, centerX, centerY);
        }
    }

    /**
     * Each scene gets new units, all starting in motion 2, then the actions of step 0 are applied.
     * demoStepTime records the scene start.
     */
    private void startDemoScene() {
        demoStep = 0;
        demoStepTime = GameCanvas.now;
        int count = demoUnitCount();
        units = new Unit[count];
        for (int i = 0; i < count; i++) {
            units[i] = new Unit(gameMain.playScreen);
            units[i].motion = 2;
        }
        startDemoStep();
    }

    // Each step entry is {action, unit, args...}; action 6 only waits a fixed time.
    private void startDemoStep() {
        // Entry layouts: 0 is {0, unit, kind, variant, waypoint} and places the unit with
        // animation 3, with kind 4 starting at stage 3 so that action 4 can lower it. 1 is {1,
        // unit, waypoint} and starts a move. 2 and 3 start animations 5 and 4 and set motion 1 and
        // 2. 4 lowers stage with animation 7. 5 sets nextColor from field 2 with animation 8. 6
        // restarts the wait timer.
        int[][] actions = demoScript()[demoScene][demoStep];
        for (int i = 0; i < actions.length; i++) {
            switch (actions[i][0]) {
                case 0:
                    {
                        int unit = actions[i][1];
                        int kind = actions[i][2];
                        int variant = actions[i][3];
                        int point = actions[i][4];
                        units[unit].place(waypoints[point], kind, variant);
                        units[unit].motion = 0;
                        units[unit].startAnimation(3, -1);
                        if (kind == 4) {
                            units[unit].stage = 3;
                        }
                        break;
                    }
                case 1:
                    {
                        int unit = actions[i][1];
                        int point = actions[i][2];
                        units[unit].moveToWithStart(waypoints[point], GameCanvas.now);
                        break;
                    }
                case 2:
                    {
                        int unit = actions[i][1];
                        units[unit].startAnimation(5, 0);
                        units[unit].motion = 1;
                        break;
                    }
                case 3:
                    {
                        int unit = actions[i][1];
                        units[unit].startAnimation(4, -1);
                        units[unit].motion = 2;
                        break;
                    }
                case 4:
                    {
                        int unit = actions[i][1];
                        units[unit].stage--;
                        units[unit].startAnimation(7, 0);
                        break;
                    }
                case 5:
                    {
                        int unit = actions[i][1];
                        units[unit].nextColor = actions[i][2];
                        units[unit].startAnimation(8, 0);
                        break;
                    }
                case 6:
                    demoStepTime = GameCanvas.now;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The step stays current while any unit it names reports work left, or while a wait is under
     * 250 ms. A wait entry assigns the flag outright rather than OR-ing it, so entries listed
     * before it in the same step no longer count.
     */
    private void updateDemo() {
        boolean busy = false;
        int[][] actions = demoScript()[demoScene][demoStep];
        for (int i = 0; i < actions.length; i++) {
            switch (actions[i][0]) {
                case 0:
                    {
                        int unit = actions[i][1];
                        busy |= units[unit].stepAnimation(true);
                        break;
                    }
                case 1:
                    {
                        int unit = actions[i][1];
                        busy |= units[unit].checkMove();
                        break;
                    }
                case 2:
                    {
                        int unit = actions[i][1];
                        busy |= units[unit].stepAnimation(true);
                        break;
                    }
                case 3:
                    {
                        int unit = actions[i][1];
                        busy |= units[unit].stepAnimation(true);
                        break;
                    }
                case 4:
                    {
                        int unit = actions[i][1];
                        busy |= units[unit].stepAnimation(true);
                        break;
                    }
                case 5:
                    {
                        int unit = actions[i][1];
                        busy |= units[unit].stepAnimation(true);
                        break;
                    }
                case 6:
                    busy = GameCanvas.now - demoStepTime <= 250L;
                    break;
                default:
                    break;
            }
        }
        // Steps advance within a scene, the scene advances after its last step, and after the last
        // scene the demo wraps to scene 0 with fresh units.
        if (!busy) {
            if (demoStep < demoScript()[demoScene].length - 1) {
                demoStep++;
                startDemoStep();
                return;
            }
            if (demoScene < demoScript().length - 1) {
                demoScene++;
            } else {
                demoScene = 0;
            }
            startDemoScene();
        }
    }

    /**
     * Action 3 repaints the demo so it keeps animating; no key is consumed.
     */
    private boolean demoKey(int element, int action) {
        if (action == 3) {
            invalidate(element);
        }
        return false;
    }

    /**
     * Passes straight through to BaseScreen, as does dispatch below.
     */
    public final int addCustom(int type, int parent, int width, int height, int flags, Object data) {
        return super.addCustom(type, parent, width, height, flags, data);
    }

    public final boolean dispatch(int element, int action, int key, Object data) {
        return super.dispatch(element, action, key, data);
    }

    private int addMenu(int parent, int[] items, boolean wide) {
        return addMenuStates(parent, items, null, wide);
    }

    /**
     * Items stop at the array end or at the first -1. Wide items use the current text table, and
     * screens 1 and 2 read labels from table 2. The layout spacing is -10; on title screen 0 it
     * becomes -17 below 250 pixels of screen height and -13 below 270.
     */
    private int addMenuStates(int parent, int[] items, boolean[] enabled, boolean wide) {
        int menu = addContainer(parent, getWidth(parent), getHeight(parent));
        for (int i = 0; i < items.length && items[i] != -1; i++) {
            int item;
            if (wide) {
                item = addWideItem(menu, items[i], text(items[i]));
            } else if (screenId != 1 && screenId != 2) {
                item = addItem(menu, items[i], text(items[i]));
            } else {
                item = addItem(menu, items[i], gameMain.texts(2).get(items[i]));
            }
            if (enabled != null) {
                setEnabled(item, enabled[i]);
            }
        }
        int spacing = -10;
        if (screenId == 0) {
            if (GameCanvas.screenHeight < 250) {
                spacing -= 7;
            } else if (GameCanvas.screenHeight < 270) {
                spacing -= 3;
            }
        }
        setLayout(menu, spacing, spacing, false);
        setPadding(menu, 0, 0, 0, 0);
        return menu;
    }

    /**
     * The width is screenW - 42 + 4 on framed screens and screenW + 4 on screens 7 and 1, so a
     * 240-pixel screen gives 202 or 244.
     */
    private int addItem(int parent, int id, String label) {
        return super.addMenuItem(parent, id, screenW - (screenId != 7 && screenId != 1 ? 42 : 0) + 4, label,
                itemStyle, itemFocusStyle, itemDisabledStyle);
    }

    private int addWideItem(int parent, int id, String label) {
        return super.addMenuItem(parent, id, screenW, label, this.wideItemStyle, wideItemFocusStyle,
                wideItemDisabledStyle);
    }

    /**
     * Focused, trail and fading items get highlight states 0, 1 and 2. Painting the focused item
     * also records it in lastSel for the next focus change.
     */
    public final void paintItem(Graphics graphics, int item) {
        if (!isGameScreen(screenId)) {
            int left = getLeft(item);
            int top = getTop(item);
            int width = getWidth(item);
            if (item == focused) {
                lastSel = item;
                paintHighlight(graphics, left, top, width, 0);
            } else if (trailItem == item) {
                paintHighlight(graphics, left, top, width, 1);
            } else if (fadingItem == item) {
                paintHighlight(graphics, left, top, width, 2);
            }
            if (screenId != 10 || gameMain.unlockedLevel >= 0 || itemId(item) != 15 && itemId(item) != 17) {
                super.paintItem(graphics, item);
                return;
            }
            // Modes still locked are drawn with the disabled style.
            int slot;
            // Slot 1 of the item's data is swapped when it is focused and slot 2 otherwise, only
            // for this paint, and is then set to itemStyle.
            if (item == focused) {
                slot = 1;
            } else {
                slot = 2;
            }
            Object[] data;
            (data = (Object[]) getData(item))[slot] = new Integer(itemDisabledStyle);
            super.paintItem(graphics, item);
            data[slot] = new Integer(itemStyle);
        } else {
            super.paintItem(graphics, item);
        }
    }

    /**
     * Sprite 12 holds 2-pixel edge columns and sprite 11 holds 11-pixel fill columns, one per
     * state. Example: width 200 at x 10 puts the edges at 10 and 208 and the fill from 12 across
     * 196 pixels.
     */
    private void paintHighlight(Graphics graphics, int x, int y, int width, int state) {
        Sprite fill = sprite(11);
        Sprite edge = sprite(12);
        int edgeX = x;
        edge.drawRegion(graphics, edgeX, y, state * 2, 0, 2, edge.height, 20);
        edgeX += 2;
        fill.fillRegion(graphics, edgeX, y, width - 4, fill.height, state * 11, 0, 11, fill.height);
        edge.drawRegion(graphics, edgeX + (width - 4), y, state * 2, 0, 2, edge.height, 20);
    }

    /**
     * Custom element type 13, drawn by paintBar across the full screen width.
     */
    private int addBar(int parent, int height) {
        return addCustom(13, parent, screenW, height, 11, null);
    }

    /**
     * Fills the full screen width from the element's y, then draws two lines one pixel inside its
     * top and bottom.
     */
    private void paintBar(Graphics graphics, int element) {
        int y = getY(element);
        int height = getHeight(element);
        graphics.setColor(2766151);
        graphics.fillRect(0, y, screenW, height);
        graphics.setColor(16777215);
        graphics.drawLine(0, y + 1, screenW, y + 1);
        graphics.drawLine(0, y + height - 2, screenW, y + height - 2);
    }

    /**
     * The left key image (sprite 8) appears on menu screens and on game screens 20, 21 and 35,
     * labeled with text 35, or with string 2 of table 2 on screen 1. The right key uses sprite 195
     * on dialog screens and sprite 9 elsewhere. Its label is text 9 on screens 0, 7, 8 and 9,
     * string 0 of table 2 on screen 1, text 38 on game screens and text 36 otherwise. A false
     * argument clears that side's label.
     */
    private void addSoftKeys(int parent, boolean left, boolean right) {
        if (left) {
            if (!isGameScreen(screenId) || screenId == 20 || screenId == 21 || screenId == 35) {
                int key = addImage(parent, 8);
                alignVertical(key, -1, parent, 0, 0, 1, -1);
                alignHorizontal(key, parent, -1, 0, 1, 0, -1);
            }
            if (screenId == 1) {
                gameMain.setLeftSoftkey(gameMain.texts(2).get(2));
            } else {
                gameMain.setLeftSoftkey(text(35));
            }
        } else {
            gameMain.setLeftSoftkey(null);
        }
        if (right) {
            if (isGameScreen(screenId) && screenId != 20 && screenId != 21 && screenId != 35) {
                int key = addImage(parent, 195);
                alignVertical(key, -1, parent, 0, 0, 2, -1);
                alignHorizontal(key, -1, parent, 0, 0, 2, -1);
            } else {
                int key = addImage(parent, 9);
                alignVertical(key, -1, parent, 0, 0, 1, -1);
                alignHorizontal(key, -1, parent, 0, 0, 1, -1);
            }
            int label;
            switch (screenId) {
                case 0:
                case 7:
                case 8:
                case 9:
                    label = 9;
                    break;
                case 1:
                    label = 0;
                    break;
                case 20:
                    label = 38;
                    break;
                default:
                    if (isGameScreen(screenId)) {
                        label = 38;
                        break;
                    }
                    label = 36;
                    break;
            }
            if (screenId != 1) {
                gameMain.setRightSoftkey(text(label));
                return;
            }
            gameMain.setRightSoftkey(gameMain.texts(2).get(label));
        } else {
            gameMain.setRightSoftkey(null);
        }
    }

    /**
     * Resource helpers: sprites come from gameMain, text from the current text table, and fonts 1
     * (small) and 39 (menu).
     */
    private Sprite sprite(int id) {
        return gameMain.getSprite(id);
    }

    private String text(int id) {
        return gameMain.texts(GameScreen.textTable()).get(id);
    }

    private BitmapFont smallFont() {
        return gameMain.getFont(1);
    }

    private BitmapFont menuFont() {
        return gameMain.getFont(39);
    }
}
