import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The play screen. It is never shown: GameScreen hands it the frames (updateLogic, updateView,
 * paint), the keys of state 1 and the commands 102-132, and it launches the dialogs through
 * GameScreen. The board is the level's waypoints; pieces (Unit) stand on them.
 *
 * Sounds (GameScreen.playSound): 200 level won, 201 level lost, 202 new record, 203 cursor moved,
 * 204 ball selected or arrow turned, 205 roll, 206 new balls, 207 group popped, 208 bomb,
 * 209 armour hit or ball painted.
 */
public final class GameHost extends GameCanvas {

    // Play tables of /666 (GameScreen.loadResources). scoreTable[row] lists {group size, score in
    // tens}: a popping group scores the entry with the largest size not above its own. The row is
    // LevelData.row. The other tables are not read by any rule (empty in /666).
    public int[][][] scoreTable;
    public int[] tileIds;
    public int[] tileOffsets;
    public int[][] tileRows;
    public int[][] spriteGrid;
    public int[][] frameMaps;
    public int[][][] frameCubes;
    public int[][] animMatrix;
    public int[] animSpeeds;
    public int[] animOffsets;
    public int[][] alphaGrid;
    public int[] lightLevels;
    public int[] lightOffsets;
    public int[] soundLevels;
    public int[][] pieceCounts;
    public int[][] pieceBits;
    public int[][] pieceRows;
    public int[][] pieceCols;

    // Whether the selected ball shows its arrow (false while a dialog or the pause menu is up).
    public boolean aimVisible = false;
    // Set when play was interrupted: the next frame of play restarts the clock from there.
    public boolean suspended = false;
    // 0 campaign, 1 score, 2 against the clock, 3 fewest moves, 4 tutorial.
    public int mode;
    // 0..5, or 6 and 7 for the two extra time levels.
    public int level;
    public int score;
    // Time played in the level, in ms (the clock stops while play is stopped).
    public long elapsedTime;
    // The level whose icon dialog 23 shows (sprite 15 + iconIndex).
    public int iconIndex;
    // Unit reports event 2 (an armoured ball lost its last stage) as eventStates[2] = -1 at
    // eventTimes[2] = gameTime; the settling board then finds any group that ball completes.
    public int[] eventStates = new int[3];
    public int[] eventTimes = new int[3];
    // elapsedTime as an int.
    public int gameTime;
    // The time of the current frame (Unit times its moves with it).
    public static long currentTime;

    private static final int OVER = 0;    // nothing runs: dialogs, loading, level over
    private static final int IDLE = 1;    // the player moves the cursor, selects, aims
    private static final int ROLL = 2;    // a ball rolls
    private static final int SETTLE = 3;  // pieces animate; groups pop; new balls appear

    private static final int STEP_MS = 60; // one animation step of the pieces

    private GameScreen gameScreen;
    private Vector waypoints = new Vector();
    private Vector pieces = new Vector();  // int[] {waypoint, type, colour} from the level file
    private Vector units = new Vector();
    private int loadedGroup = -1;
    private int phase = OVER;
    private Waypoint cursor;
    private Unit selected;
    private Unit rolling;
    private int rollX;
    private int rollY;
    private boolean spawnPending;
    private boolean popped;
    private int moves;
    private int tutorialStep;
    private long lastTick;
    private long lastStep;

    // Colours of the play screen, read from resource 110 (names in COLOUR_NAMES).
    private static final String[] COLOUR_NAMES = {"background", "line", "spot", "cursor", "hud"};
    private int[] colours = {0x18304A, 0x4C6C8C, 0x7090B0, 0xFFE040, 0x0C1826};

    public GameHost(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
    }

    // ---- levels and flows ----

    // Loads the level's data in the background (command 6 ends it). The flag asks for the fonts
    // (group 0) too; every caller passes true.
    public final void loadLevel(int code, int mode, boolean fonts) {
        this.level = code / 100;
        this.mode = mode;
        LevelData.row = mode == 4 ? 8 : level;
        if (mode != 4) {
            gameScreen.currentCode = code;
            gameScreen.currentMode = mode;
        }
        phase = OVER;
        aimVisible = false;
        selected = null;
        rolling = null;
        units.removeAllElements();
        waypoints = new Vector();
        pieces = new Vector();
        loadedGroup = levelGroup();
        if (fonts) {
            gameScreen.loadGroup(0, false);
        }
        gameScreen.loadGroup(loadedGroup, false);
    }

    // Command 103: sets the board up, then plays or first opens the mode's dialog.
    public final void startGame() {
        if (loadedGroup != levelGroup()) {
            // After the tutorial the campaign starts on a board that is not loaded yet.
            gameScreen.launch(102, level * 100, new Integer(mode));
            return;
        }
        setupBoard();
        if (mode == 4) {
            tutorialStep = 0;
            gameScreen.launch(119, 0, null);
        } else if (mode == 1) {
            gameScreen.launch(130, 0, null);
        } else if (mode == 3) {
            gameScreen.launch(131, 0, null);
        } else if (mode == 2) {
            // Level 6 shows dialog 31 alone once dialog 32 has shown it (bonusUnlocked).
            gameScreen.launch(level == 6 && gameScreen.bonusUnlocked ? 126 : 125, 0, null);
        } else {
            play();
        }
    }

    // Command 105: the level reloaded by "Continue" goes on from the saved board.
    public final void resumeGame() {
        setupBoard();
        gameScreen.restoreSavedState();
        phase = SETTLE;
        aimVisible = true;
        suspended = true;
    }

    // Command 111: back from the pause menu; the stopped clock starts again.
    public final void returnToPlay() {
        aimVisible = true;
        suspended = true;
    }

    // Command 112: the level starts over.
    public final void restartLevel() {
        setupBoard();
        if (mode == 4) {
            tutorialStep = 0;
            gameScreen.launch(119, 0, null);
        } else {
            play();
        }
    }

    // Command 120: back to the tutorial's board after a demo.
    public final void continueLevel() {
        play();
    }

    // Command 118: after the unlocked-level dialogs, the results.
    public final void showResults() {
        gameScreen.launch(115, 0, null);
    }

    // Command 123: after a loss, the level again.
    public final void retryLevel() {
        setupBoard();
        play();
    }

    // Command 116: the next campaign level, or in modes 1 and 3 the next unlocked level.
    public final void nextLevel() {
        int next = level;
        if (mode == 0 || (level < 5 && level + 1 <= gameScreen.unlockedLevel)) {
            next = level + 1;
        }
        gameScreen.launch(102, next * 100 + (mode == 0 ? 0 : 1), new Integer(mode));
    }

    // Command 132 (modes 1 and 3) and 127 (mode 2): play starts after the dialog.
    public final void startPractice() {
        play();
    }

    public final void startBonus() {
        play();
    }

    // Leaves play for the menus (extra picks the menu screen, see RollMenuScreen.open). A board
    // whose level is over is not worth continuing, so then the old save is dropped instead; the
    // tutorial is never saved.
    public final void finish(boolean save, Object extra) {
        // Only the campaign's end (screen 30, which sets it after this call) opens the credits.
        gameScreen.showCredits = false;
        if (save && mode != 4) {
            if (phase != OVER) {
                gameScreen.saveCurrentState();
            } else {
                gameScreen.clearSavedState();
            }
        }
        phase = OVER;
        aimVisible = false;
        gameScreen.setState(4, 0, extra);
        gameScreen.loadGroup(0, false);
        gameScreen.loadGroup(14, false);
        gameScreen.loadGroup(9 + GameScreen.menuScreen.languageIndex, false);
    }

    // The slot of the level lists (0..5) that shows the level and keeps its records.
    private int slot() {
        return level == 6 ? 1 : level == 7 ? 5 : level;
    }

    private int levelGroup() {
        return mode == 4 ? 28 : 20 + level;
    }

    private void play() {
        phase = IDLE;
        aimVisible = true;
        suspended = true;
    }

    // The level's pieces, random start balls that make no group, and a fresh score and clock.
    private void setupBoard() {
        units.removeAllElements();
        for (int i = 0; i < waypoints.size(); i++) {
            ((Waypoint) waypoints.elementAt(i)).unit = null;
        }
        for (int i = 0; i < pieces.size(); i++) {
            int[] p = (int[]) pieces.elementAt(i);
            if (p[0] < waypoints.size()) {
                place((Waypoint) waypoints.elementAt(p[0]), p[1], p[2]);
            }
        }
        int n = LevelData.get(LevelData.ballCounts, 0);
        for (int i = 0; i < n; i++) {
            Waypoint w = randomFree();
            if (w == null) {
                break;
            }
            Unit u = place(w, 0, GameScreen.randomInt(colourCount()));
            for (int k = 0; k < colourCount() && group(u).size() >= 3; k++) {
                u.color = (u.color + 1) % colourCount();
            }
        }
        score = 0;
        moves = 0;
        elapsedTime = 0;
        gameTime = 0;
        selected = null;
        rolling = null;
        spawnPending = false;
        popped = false;
        eventStates = new int[3];
        eventTimes = new int[3];
        cursor = home();
        phase = OVER;
    }

    private Unit place(Waypoint w, int type, int colour) {
        Unit u = new Unit(this);
        u.place(w, type, colour);
        // An armoured ball starts with 3 stages.
        u.stage = type == 4 ? 3 : 0;
        w.unit = u;
        units.addElement(u);
        return u;
    }

    // The waypoint nearest the middle of the board.
    private Waypoint home() {
        int n = waypoints.size();
        if (n == 0) {
            return null;
        }
        int sx = 0;
        int sy = 0;
        for (int i = 0; i < n; i++) {
            Waypoint w = (Waypoint) waypoints.elementAt(i);
            sx += w.localX;
            sy += w.localY;
        }
        sx /= n;
        sy /= n;
        Waypoint best = null;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            Waypoint w = (Waypoint) waypoints.elementAt(i);
            int d = (w.localX - sx) * (w.localX - sx) + (w.localY - sy) * (w.localY - sy);
            if (d < bestD) {
                bestD = d;
                best = w;
            }
        }
        return best;
    }

    // ---- frames ----

    public final void updateLogic() {
        currentTime = GameCanvas.now;
        long delta = currentTime - lastTick;
        lastTick = currentTime;
        if (phase == OVER) {
            return;
        }
        if (suspended) {
            suspended = false;
            delta = 0;
        }
        elapsedTime += delta;
        gameTime = (int) elapsedTime;

        if (phase == ROLL) {
            if (rolling.updateMove(false) == 0) {
                Waypoint next = straight(rolling.waypoint, rollX, rollY);
                if (next != null && next.unit == null) {
                    moveUnit(rolling, next);
                } else {
                    rolling.motion = 0;
                    if (next != null) {
                        applyPaint(rolling, next.unit);
                    }
                    cursor = rolling.waypoint;
                    rolling = null;
                    phase = SETTLE;
                }
            }
        } else if (phase == SETTLE) {
            if (busy() || popGroups()) {
                return;
            }
            if (spawnPending) {
                spawnPending = false;
                if (!popped) {
                    spawn();
                }
                return;
            }
            endOfMove();
        } else if (phase == IDLE && mode != 4) {
            long limit = LevelData.get(LevelData.timeLimit) * 10000L;
            if (limit > 0 && elapsedTime >= limit) {
                elapsedTime = limit;
                gameTime = (int) limit;
                boardOver();
            }
        }
    }

    // Steps the pieces' animations, one step every STEP_MS.
    public final void updateView() {
        if (currentTime - lastStep < STEP_MS) {
            return;
        }
        lastStep = currentTime;
        for (int i = 0; i < units.size(); i++) {
            ((Unit) units.elementAt(i)).stepAnimation(false);
        }
        for (int i = units.size() - 1; i >= 0; i--) {
            if (((Unit) units.elementAt(i)).animation == -1) {
                units.removeElementAt(i);
            }
        }
    }

    // Unit calls this when a painted ball has its new colour.
    public final void onUnitConverted() {
        popGroups();
    }

    // ---- keys ----

    public final void handleInput(int cmd, int key) {
        if (cmd != 0 || phase == OVER) {
            return;
        }
        if (key == GameCanvas.backKey) {
            suspended = true;
            aimVisible = false;
            gameScreen.launch(110, 0, null);
            return;
        }
        if (phase != IDLE || cursor == null) {
            return;
        }
        int action = 0;
        try {
            action = gameScreen.getGameAction(key);
        } catch (Exception e) {
        }
        int dx = 0;
        int dy = 0;
        if (action == UP) {
            dy = -1;
        } else if (action == DOWN) {
            dy = 1;
        } else if (action == LEFT) {
            dx = -1;
        } else if (action == RIGHT) {
            dx = 1;
        }

        if (selected == null) {
            if (dx != 0 || dy != 0) {
                Waypoint w = towards(cursor, dx, dy);
                if (w != null) {
                    cursor = w;
                    GameScreen.playSound(203);
                }
            } else if (action == FIRE) {
                select(cursor.unit);
            }
        } else if (dx != 0 || dy != 0) {
            // Left and up turn the arrow anticlockwise, right and down clockwise.
            Waypoint[] links = selected.waypoint.links;
            int i = selected.waypoint.indexOf(selected.target) + (dx + dy < 0 ? -1 : 1);
            selected.target = links[(i + links.length) % links.length];
            GameScreen.playSound(204);
        } else if (action == FIRE) {
            roll();
        } else {
            // Any other key drops the selection.
            deselect();
        }
    }

    // A plain idle ball with somewhere to go is selected; its arrow points at the first free link.
    private void select(Unit u) {
        if (u == null || u.type != 0 || u.animation != 0 || u.waypoint.links.length == 0) {
            return;
        }
        Waypoint[] links = u.waypoint.links;
        u.target = links[0];
        for (int i = 0; i < links.length; i++) {
            if (links[i].unit == null) {
                u.target = links[i];
                break;
            }
        }
        u.selected = true;
        u.aiming = true;
        selected = u;
        GameScreen.playSound(204);
    }

    private void deselect() {
        selected.selected = false;
        selected.aiming = false;
        selected = null;
    }

    // Fire on an aimed ball: it rolls if the target is free, or takes the colour of a paint piece
    // it faces; any other blocked target drops the selection.
    private void roll() {
        Unit ball = selected;
        Waypoint t = ball.target;
        deselect();
        if (t.unit == null) {
            rollX = t.localX - ball.waypoint.localX;
            rollY = t.localY - ball.waypoint.localY;
            moveUnit(ball, t);
            ball.motion = 1;
            rolling = ball;
            phase = ROLL;
            GameScreen.playSound(205);
        } else if (applyPaint(ball, t.unit)) {
            phase = SETTLE;
        } else {
            return;
        }
        moves++;
        popped = false;
        spawnPending = true;
    }

    // A ball that runs into a paint piece of another colour takes that colour (animation 8;
    // Unit then calls onUnitConverted).
    private boolean applyPaint(Unit ball, Unit piece) {
        if (piece == null || piece.type != 2 || piece.color == ball.color) {
            return false;
        }
        ball.nextColor = piece.color;
        ball.startAnimation(8, 0);
        GameScreen.playSound(209);
        return true;
    }

    private void moveUnit(Unit u, Waypoint w) {
        u.waypoint.removeUnit(u);
        u.moveTo(w);
        w.unit = u;
    }

    // ---- rules ----

    private boolean busy() {
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.moveState == 1 || (u.animation != 0 && u.animation != -1)) {
                return true;
            }
        }
        return false;
    }

    // The connected plain idle balls of u's colour, u first.
    private Vector group(Unit u) {
        Vector g = new Vector();
        g.addElement(u);
        for (int i = 0; i < g.size(); i++) {
            Waypoint[] links = ((Unit) g.elementAt(i)).waypoint.links;
            for (int k = 0; k < links.length; k++) {
                Unit v = links[k].unit;
                if (v != null && v.type == 0 && v.color == u.color && v.animation == 0
                        && v.moveState == 0 && !g.contains(v)) {
                    g.addElement(v);
                }
            }
        }
        return g;
    }

    // Pops every group of three or more plain balls of one colour; true if any popped.
    private boolean popGroups() {
        boolean any = false;
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.type == 0 && u.animation == 0 && u.moveState == 0) {
                Vector g = group(u);
                if (g.size() >= 3) {
                    pop(g);
                    any = true;
                }
            }
        }
        if (any) {
            popped = true;
        }
        return any;
    }

    // The group pops and scores; armour beside it loses a stage and bombs beside it explode,
    // taking their own neighbours with them.
    private void pop(Vector g) {
        score += points(g.size());
        GameScreen.playSound(207);
        for (int i = 0; i < g.size(); i++) {
            Unit u = (Unit) g.elementAt(i);
            u.startAnimation(4, 0);
            u.motion = 2;
        }
        for (int i = 0; i < g.size(); i++) {
            Waypoint[] links = ((Unit) g.elementAt(i)).waypoint.links;
            for (int k = 0; k < links.length; k++) {
                Unit v = links[k].unit;
                if (v == null || v.animation != 0) {
                    continue;
                }
                if (v.type == 4) {
                    v.stage--;
                    v.startAnimation(7, 0);
                    GameScreen.playSound(209);
                } else if (v.type == 1) {
                    v.startAnimation(9, 0);
                    GameScreen.playSound(208);
                    Waypoint[] around = v.waypoint.links;
                    for (int m = 0; m < around.length; m++) {
                        if (around[m].unit != null) {
                            around[m].unit.startAnimation(10, 0);
                        }
                    }
                }
            }
        }
    }

    private int points(int size) {
        int best = 0;
        int bestSize = 0;
        if (scoreTable != null && LevelData.row < scoreTable.length) {
            int[][] pairs = scoreTable[LevelData.row];
            for (int i = 0; i < pairs.length; i++) {
                if (pairs[i][0] <= size && pairs[i][0] >= bestSize) {
                    bestSize = pairs[i][0];
                    best = pairs[i][1] * 10;
                }
            }
        }
        return best;
    }

    // New pieces appear on free waypoints after a roll that popped nothing.
    private void spawn() {
        int n = LevelData.get(LevelData.ballCounts, 1);
        boolean any = false;
        for (int i = 0; i < n; i++) {
            Waypoint w = randomFree();
            if (w == null) {
                break;
            }
            int type = 0;
            if (chance(LevelData.bombChance)) {
                type = 1;
            } else if (chance(LevelData.paintChance)) {
                type = 2;
            } else if (chance(LevelData.armourChance)) {
                type = 4;
            }
            Unit u = place(w, type, type == 1 ? 0 : GameScreen.randomInt(colourCount()));
            u.startAnimation(3, 0);
            any = true;
        }
        if (any) {
            GameScreen.playSound(206);
        }
    }

    private static boolean chance(int[] odds) {
        int oneIn = LevelData.get(odds);
        return oneIn > 0 && GameScreen.randomInt(oneIn) == 0;
    }

    private Waypoint randomFree() {
        Vector free = new Vector();
        for (int i = 0; i < waypoints.size(); i++) {
            Waypoint w = (Waypoint) waypoints.elementAt(i);
            if (w.unit == null) {
                free.addElement(w);
            }
        }
        if (free.size() == 0) {
            return null;
        }
        return (Waypoint) free.elementAt(GameScreen.randomInt(free.size()));
    }

    private int colourCount() {
        return Math.max(1, LevelData.get(LevelData.colorCount));
    }

    private int target() {
        return LevelData.get(LevelData.targetScore) * 100;
    }

    // The board has settled after a move: the next tutorial demo, a win, or a full board.
    private void endOfMove() {
        phase = IDLE;
        if (mode == 4) {
            tutorialStep++;
            phase = OVER;
            aimVisible = false;
            if (tutorialStep < 4) {
                gameScreen.launch(119, tutorialStep, null);
            } else {
                gameScreen.launch(121, 0, null);
            }
        } else if (mode != 1 && target() > 0 && score >= target()) {
            win();
        } else if (randomFree() == null) {
            boardOver();
        }
    }

    // The board is full or the time ran out: in mode 1 the score decides, elsewhere it is lost.
    private void boardOver() {
        if (mode == 1 && score >= target()) {
            win();
        } else {
            phase = OVER;
            aimVisible = false;
            GameScreen.playSound(201);
            gameScreen.clearSavedState();
            gameScreen.launch(122, GameScreen.randomInt(3), null);
        }
    }

    private void win() {
        phase = OVER;
        aimVisible = false;
        GameScreen.playSound(200);
        GameScreen gs = gameScreen;
        int cmd = 115;
        // Levels 6 and 7 keep their records in the slots of the list that launches them.
        int slot = slot();
        if (mode == 0 || mode == 1 || mode == 3) {
            if (score > gs.bestScores[slot]) {
                gs.bestScores[slot] = score;
                GameScreen.playSound(202);
            }
        }
        if (mode == 0) {
            boolean unlocked = level > gs.unlockedLevel;
            if (unlocked) {
                gs.unlockedLevel = level;
                iconIndex = level;
                cmd = 124;
            }
            gs.savedLevel = level + 1;
            if (level >= 5) {
                // The campaign is over; a new one starts from the first level.
                gs.savedLevel = 0;
                cmd = 108;
            }
        } else if (mode == 2) {
            if (gs.bestTimes[slot] == 0 || elapsedTime < gs.bestTimes[slot]) {
                gs.bestTimes[slot] = (int) elapsedTime;
                GameScreen.playSound(202);
            }
            cmd = 129;
        } else if (mode == 3) {
            if (gs.bestMoves[slot] == 0 || moves < gs.bestMoves[slot]) {
                gs.bestMoves[slot] = moves;
                GameScreen.playSound(202);
            }
        }
        // Saves the records too.
        gs.clearSavedState();
        gs.launch(cmd, 0, null);
    }

    // ---- geometry ----

    // The linked neighbour best in line with the direction dx,dy (one of them 0), or null.
    private static Waypoint towards(Waypoint from, int dx, int dy) {
        Waypoint best = null;
        long bestScore = 0;
        for (int i = 0; i < from.links.length; i++) {
            Waypoint w = from.links[i];
            int lx = w.localX - from.localX;
            int ly = w.localY - from.localY;
            long dot = lx * dx + ly * dy;
            if (dot <= 0) {
                continue;
            }
            // cos^2 of the angle, scaled.
            long s = dot * dot * 1000 / (lx * lx + ly * ly);
            if (s > bestScore) {
                bestScore = s;
                best = w;
            }
        }
        return best;
    }

    // The linked neighbour straight on in the direction dx,dy, or null.
    private static Waypoint straight(Waypoint from, int dx, int dy) {
        for (int i = 0; i < from.links.length; i++) {
            Waypoint w = from.links[i];
            int lx = w.localX - from.localX;
            int ly = w.localY - from.localY;
            if (lx * dy == ly * dx && lx * dx + ly * dy > 0) {
                return w;
            }
        }
        return null;
    }

    // A clockwise angle 0..3999 from straight up (screen y grows downward), without trigonometry.
    private static int angle(int x, int y) {
        int a;
        if (x == 0 && y == 0) {
            return 0;
        }
        if (y >= 0) {
            a = x >= 0 ? y * 1000 / (x + y) : 1000 + -x * 1000 / (-x + y);
        } else {
            a = x < 0 ? 2000 + -y * 1000 / (-x - y) : 3000 + x * 1000 / (x - y);
        }
        return (a + 1000) % 4000;
    }

    private static void sortLinks(Waypoint w) {
        Waypoint[] links = w.links;
        for (int i = 1; i < links.length; i++) {
            Waypoint v = links[i];
            int a = angle(v.localX - w.localX, v.localY - w.localY);
            int k = i - 1;
            while (k >= 0 && angle(links[k].localX - w.localX, links[k].localY - w.localY) > a) {
                links[k + 1] = links[k];
                k--;
            }
            links[k + 1] = v;
        }
    }

    // ---- drawing ----

    public final void paint(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;
        g.setColor(colours[0]);
        g.fillRect(0, 0, w, h);

        Vector list = waypoints;
        g.setColor(colours[1]);
        for (int i = 0; i < list.size(); i++) {
            Waypoint p = (Waypoint) list.elementAt(i);
            for (int k = 0; k < p.links.length; k++) {
                if (p.links[k].index > p.index) {
                    g.drawLine(p.getX(false), p.getY(false), p.links[k].getX(false), p.links[k].getY(false));
                }
            }
        }
        g.setColor(colours[2]);
        for (int i = 0; i < list.size(); i++) {
            Waypoint p = (Waypoint) list.elementAt(i);
            g.fillRect(p.getX(false) - 2, p.getY(false) - 2, 5, 5);
        }
        if (cursor != null && phase != OVER) {
            int x = cursor.getX(false);
            int y = cursor.getY(false);
            g.setColor(colours[3]);
            g.drawRect(x - 13, y - 13, 26, 26);
            g.drawRect(x - 14, y - 14, 28, 28);
        }

        // The selected ball last, so that its arrow is on top.
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u != selected) {
                u.draw(g, aimVisible);
            }
        }
        if (selected != null) {
            selected.draw(g, aimVisible);
            // The target is marked too, because the arrow sprite is a flat placeholder.
            if (selected.aiming && aimVisible) {
                g.setColor(colours[3]);
                g.fillRect(selected.target.getX(false) - 3, selected.target.getY(false) - 3, 7, 7);
            }
        }
        paintHud(g, w);
    }

    // Two rows: score (and target), time; moves, level. Font 1, palette 3.
    private void paintHud(Graphics g, int w) {
        BitmapFont font = gameScreen.getFont(1);
        StringTable texts = gameScreen.texts(GameScreen.textTable());
        if (font == null || texts == null) {
            return;
        }
        font.setPalette(3);
        int lh = font.lineHeight;
        g.setColor(colours[4]);
        g.fillRect(0, 0, w, 2 * lh + 6);

        StringBuffer s = new StringBuffer().append(texts.get(62)).append(" ").append(score);
        if (target() > 0) {
            s.append("/").append(target());
        }
        font.drawString(g, s.toString(), 4, 3, Graphics.TOP | Graphics.LEFT);

        // The time left when the level has a limit, except against the clock (mode 2), where the
        // time played counts.
        long limit = LevelData.get(LevelData.timeLimit) * 10000L;
        long time = elapsedTime;
        if (limit > 0 && mode != 2) {
            time = limit - elapsedTime;
        }
        font.drawString(g, new StringBuffer().append(texts.get(66)).append(" ")
                .append(GameScreen.formatTime((int) time)).toString(), w - 4, 3, Graphics.TOP | Graphics.RIGHT);
        font.drawString(g, new StringBuffer().append(texts.get(65)).append(" ").append(moves).toString(),
                4, 3 + lh, Graphics.TOP | Graphics.LEFT);
        if (mode != 4) {
            // Levels 6 and 7 are numbered as the slots that launch them (2 and 6).
            font.drawString(g, new StringBuffer().append(texts.get(81)).append(" ").append(slot() + 1).toString(),
                    w - 4, 3 + lh, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // ---- level data (resources of type 1) ----

    /**
     * A level file: UTF-8 text, one item a line, '#' starts a comment line.
     * "w x y": a waypoint at local x,y (the centre of a piece, px from the board origin), numbered
     * from 0 in file order; "l a b c ...": links a-b, b-c, ... both ways; "p w type colour": a
     * starting piece on waypoint w (0 ball, 1 bomb, 2 paint, 4 armoured ball).
     */
    public final void loadLevelData(InputStream in) {
        Vector list = new Vector();
        Vector start = new Vector();
        try {
            String[] lines = GameCanvas.readLines(in);
            for (int i = 0; i < lines.length; i++) {
                char kind = lines[i].length() > 0 ? lines[i].charAt(0) : '#';
                if (kind != 'w' && kind != 'l' && kind != 'p') {
                    continue;
                }
                int[] v = numbers(lines[i]);
                if (kind == 'w' && v.length >= 2) {
                    Waypoint w = new Waypoint(v[0], v[1]);
                    w.index = list.size();
                    list.addElement(w);
                } else if (kind == 'l') {
                    for (int k = 0; k + 1 < v.length; k++) {
                        if (v[k] < list.size() && v[k + 1] < list.size()) {
                            ((Waypoint) list.elementAt(v[k])).link((Waypoint) list.elementAt(v[k + 1]));
                        }
                    }
                } else if (kind == 'p' && v.length >= 3) {
                    start.addElement(new int[]{v[0], v[1], v[2]});
                }
            }
        } catch (Exception e) {
        }
        for (int i = 0; i < list.size(); i++) {
            sortLinks((Waypoint) list.elementAt(i));
        }
        waypoints = list;
        pieces = start;
    }

    // Resource 110, shared by all levels: the colours of the play screen, one "name 0xRRGGBB" a line.
    public final void loadColours(InputStream in) {
        try {
            String[] lines = GameCanvas.readLines(in);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                int space = line.indexOf(' ');
                int hex = line.indexOf("0x");
                if (line.startsWith("#") || space < 0 || hex < 0) {
                    continue;
                }
                String name = line.substring(0, space);
                for (int k = 0; k < COLOUR_NAMES.length; k++) {
                    if (COLOUR_NAMES[k].equals(name)) {
                        colours[k] = Integer.parseInt(line.substring(hex + 2).trim(), 16);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // The numbers of a line after its first word.
    private static int[] numbers(String line) {
        Vector v = new Vector();
        int i = line.indexOf(' ');
        while (i >= 0 && i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int end = line.indexOf(' ', i);
            if (end < 0) {
                end = line.length();
            }
            if (end > i) {
                v.addElement(new Integer(Integer.parseInt(line.substring(i, end))));
            }
            i = end;
        }
        int[] result = new int[v.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = ((Integer) v.elementAt(k)).intValue();
        }
        return result;
    }

    // ---- saved board ----

    // level, mode, score, moves, clock, then each piece staying on the board:
    // waypoint, type, colour, stage.
    public final void saveState(DataOutputStream out) throws Exception {
        out.writeInt(level);
        out.writeInt(mode);
        out.writeInt(score);
        out.writeInt(moves);
        out.writeLong(elapsedTime);
        Vector staying = new Vector();
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.animation != -1 && u.animation != 4 && u.animation != 9 && u.animation != 10) {
                staying.addElement(u);
            }
        }
        out.writeInt(staying.size());
        for (int i = 0; i < staying.size(); i++) {
            Unit u = (Unit) staying.elementAt(i);
            // A running animation is saved as its end: armour at stage 0 is a ball, paint is done.
            out.writeShort(u.waypoint.index);
            out.writeByte(u.type == 4 && u.stage <= 0 ? 0 : u.type);
            out.writeByte(u.animation == 8 ? u.nextColor : u.color);
            out.writeByte(u.stage);
        }
    }

    // Reads what saveState wrote; a board of another level or mode is left alone.
    public final void loadState(DataInputStream in) throws Exception {
        if (in.readInt() != level || in.readInt() != mode) {
            return;
        }
        int newScore = in.readInt();
        int newMoves = in.readInt();
        long clock = in.readLong();
        int n = in.readInt();
        units.removeAllElements();
        for (int i = 0; i < waypoints.size(); i++) {
            ((Waypoint) waypoints.elementAt(i)).unit = null;
        }
        for (int i = 0; i < n; i++) {
            int w = in.readShort();
            int type = in.readByte();
            int colour = in.readByte();
            int stage = in.readByte();
            if (w >= 0 && w < waypoints.size()) {
                place((Waypoint) waypoints.elementAt(w), type, colour).stage = stage;
            }
        }
        score = newScore;
        moves = newMoves;
        elapsedTime = clock;
        gameTime = (int) clock;
    }
}
