import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;

import static org.junit.Assert.assertNull;

/**
 * Play on real level boards: the title reached once, a level launched as the level lists launch
 * it (command 102), boards put in through GameHost's saved-board layout while the pause menu
 * stops play, and read back the same way. Waypoint w of level 0's 7x7 board is row w / 7,
 * column w % 7; the cursor starts on 24, the middle.
 */
public abstract class BoardRun extends GameRun {
    static final int BALL = 0, BOMB = 1, PAINT = 2, ARMOUR = 4;

    static GameHost host;

    @BeforeClass
    public static void reachTitle() {
        toTitle();
        host = game.playScreen;
    }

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

    /** Pauses, loads these pieces (score, no moves, clock) as a saved board, and continues. */
    static void setBoard(int score, long clock, int[]... pieces) throws Exception {
        press(RIGHT_SOFT);
        waitScreen(20);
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

    static DataInputStream saved() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        host.saveState(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    static int moves() throws Exception {
        DataInputStream in = saved();
        in.skipBytes(12);
        return in.readInt();
    }

    /** Pieces as board() shows them. */
    static Map<Integer, String> pieces(int[]... pieces) {
        Map<Integer, String> board = new TreeMap<>();
        for (int[] p : pieces) {
            board.put(p[0], p[1] + "," + p[2] + "," + p[3]);
        }
        return board;
    }

    /** The board as saveState writes it: waypoint -> "type,colour,stage". */
    static Map<Integer, String> board() throws Exception {
        DataInputStream in = saved();
        in.skipBytes(24);
        Map<Integer, String> board = new TreeMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            int w = in.readShort();
            String p = in.readByte() + "," + in.readByte() + "," + in.readByte();
            assertNull("one piece on waypoint " + w, board.put(w, p));
        }
        return board;
    }
}
