import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Play from the title, reached once per test class. Boards are put in through GameHost.loadState
 * and read back through saveState, in its layout: level, mode, score, moves, clock, pieces.
 * Waypoint w of level 0's 7x7 board is row w / 7, column w % 7.
 */
public abstract class PlayRun extends GameRun {
    static final int BALL = 0, BOMB = 1, PAINT = 2, ARMOUR = 4;
    // The waypoint each level's cursor starts on (the one nearest the middle of its board).
    static final int[] HOME = {24, 19, 36, 35, 22, 43};

    static GameHost host;

    @BeforeClass
    public static void reachTitle() {
        toTitle();
        host = game.playScreen;
    }

    /** Launches a level as the level lists launch it (command 102). */
    static void startLevel(int code, int mode) {
        game.launch(102, code, new Integer(mode));
        frames(2);
        waitIdle();
    }

    /** A private field of GameHost (the tests wait on its phase). */
    static Object hostField(String name) {
        try {
            Field f = GameHost.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(host);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** 0 nothing runs, 1 the player's turn, 2 rolling, 3 settling. */
    static int phase() {
        return (Integer) hostField("phase");
    }

    static void waitIdle() {
        waitFor(() -> game.state == 1 && phase() == 1, "the player's turn");
    }

    static void waitPlay() {
        waitFor(() -> game.state == 1 && host.aimVisible, "play goes on");
    }

    static void pause() {
        press(RIGHT_SOFT);
        waitScreen(20);
    }

    /** From the title: the first Play starts the tutorial; quitting it leads to the mode choice. */
    static void toModes() {
        choose(4);
        waitScreen(24);
        pause();
        choose(38);
        waitScreen(10);
    }

    /** From the title: a new campaign, its first level in play. */
    static void startCampaign() {
        toModes();
        choose(14);
        waitPlay();
    }

    /** Waits for this campaign level in play. */
    static void playLevel(int level) {
        waitFor(() -> host.level == level && host.mode == 0, "level " + level);
        waitPlay();
    }

    /** {waypoint, type, colour, stage} */
    static int[] piece(int w, int type, int colour, int stage) {
        return new int[] {w, type, colour, stage};
    }

    static int[] ball(int w, int colour) {
        return piece(w, BALL, colour, 0);
    }

    static int[] bomb(int w) {
        return piece(w, BOMB, 0, 0);
    }

    /** Loads these pieces (score, no moves, clock) as a saved board, while play is stopped. */
    static void setBoard(int score, long clock, int[]... pieces) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(host.level);
        out.writeInt(host.mode);
        out.writeInt(score);
        out.writeInt(0);
        out.writeLong(clock);
        out.writeInt(pieces.length);
        for (int[] p : pieces) {
            out.writeShort(p[0]);
            out.writeByte(p[1]);
            out.writeByte(p[2]);
            out.writeByte(p[3]);
        }
        host.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /** Pauses, sets this board, and continues to the player's turn. */
    static void playBoard(int score, long clock, int[]... pieces) throws Exception {
        pause();
        setBoard(score, clock, pieces);
        choose(3);
        waitIdle();
    }

    /** Fire selects the ball under the cursor, the keys turn its arrow, fire rolls it; waits until the board settles. */
    static void roll(int... turns) {
        press(FIRE);
        for (int key : turns) {
            press(key);
        }
        press(FIRE);
        waitFor(() -> phase() <= 1, "the board settles");
    }

    /** The board as saveState writes it now. */
    static DataInputStream saved() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        host.saveState(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** The board saved in the progress record (roll_sav). */
    static DataInputStream recorded() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord("roll_sav")));
        in.readInt();
        return in;
    }

    /** A saved board's score and moves: "score moves". */
    static String tally(DataInputStream saved) throws Exception {
        saved.skipBytes(8);
        return saved.readInt() + " " + saved.readInt();
    }

    /** A saved board's pieces: waypoint -> "type,colour,stage". */
    static Map<Integer, String> board(DataInputStream saved) throws Exception {
        saved.skipBytes(24);
        Map<Integer, String> board = new TreeMap<>();
        for (int n = saved.readInt(); n > 0; n--) {
            int w = saved.readShort();
            String p = saved.readByte() + "," + saved.readByte() + "," + saved.readByte();
            assertNull("one piece on waypoint " + w, board.put(w, p));
        }
        return board;
    }

    /** Pieces as board() shows them. */
    static Map<Integer, String> pieces(int[]... pieces) {
        Map<Integer, String> board = new TreeMap<>();
        for (int[] p : pieces) {
            board.put(p[0], p[1] + "," + p[2] + "," + p[3]);
        }
        return board;
    }

    /**
     * Wins the level in play. Reaching the target by play alone takes long, so the board is set
     * to one ball on the cursor and the score to the target; the roll of that ball ends the level.
     */
    static void winLevel() throws Exception {
        playBoard(LevelData.get(LevelData.targetScore) * 100, 0, ball(HOME[host.level], 0));
        press(FIRE);
        press(FIRE);
    }

    /** Wins a level not won before: it is new in the lists (dialogs 22 and 23), then the results. */
    static void winNewLevel() throws Exception {
        winLevel();
        waitScreen(22);
        press(FIRE);
        waitScreen(23);
        press(FIRE);
        waitScreen(21);
    }

    /** Fire on a level list's first level: the mode's dialog, then play on level 0 in that mode. */
    static void playFirstLevel(int dialog, int mode) {
        press(FIRE);
        waitScreen(dialog);
        press(FIRE);
        waitPlay();
        assertEquals(mode, host.mode);
        assertEquals(0, host.level);
    }

    /**
     * The progress record (roll_sav) read past its saved board: savedLevel, code, mode,
     * unlockedLevel, ...
     */
    static DataInputStream progress() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord("roll_sav")));
        in.skipBytes(in.readInt());
        in.skipBytes(in.readInt());
        return in;
    }

    /** Whether a text element on the current screen reads exactly this. */
    static boolean shows(String text) {
        for (int el = 0; menu.getType(el) != -1; el++) {
            if (menu.getType(el) == 1 && text.equals(menu.getData(el))) {
                return true;
            }
        }
        return false;
    }
}
