import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TreeMap;

/** Steps into play shared by the play tests. */
public abstract class PlayRun extends GameRun {
    // The waypoint each level's cursor starts on (the one nearest the middle of its board).
    static final int[] HOME = {24, 19, 36, 35, 22, 43};

    static void waitPlay() {
        waitFor(() -> game.state == 1 && game.playScreen.aimVisible, "play goes on");
    }

    /** From the title: the first Play starts the tutorial; quitting it leads to the mode choice. */
    static void toModes() {
        choose(4);
        waitScreen(24);
        press(RIGHT_SOFT);
        waitScreen(20);
        choose(38);
        waitScreen(10);
    }

    /** From the title: a new campaign, its first level in play. */
    static void startCampaign() {
        toModes();
        choose(14);
        waitPlay();
    }

    static void pause() {
        press(RIGHT_SOFT);
        waitScreen(20);
    }

    /**
     * Puts a board in through GameHost.loadState, in saveState's layout, while play is stopped:
     * score, clock, then pieces as triples {waypoint, type, colour} (armour with 3 stages).
     */
    static void setBoard(int score, long clock, int... pieces) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(game.playScreen.level);
            out.writeInt(game.playScreen.mode);
            out.writeInt(score);
            out.writeInt(0);
            out.writeLong(clock);
            out.writeInt(pieces.length / 3);
            for (int i = 0; i < pieces.length; i += 3) {
                out.writeShort(pieces[i]);
                out.writeByte(pieces[i + 1]);
                out.writeByte(pieces[i + 2]);
                out.writeByte(pieces[i + 1] == 4 ? 3 : 0);
            }
            game.playScreen.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The board as saveState writes it (read while play is stopped). */
    static String board() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            game.playScreen.saveState(new DataOutputStream(bytes));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return board(bytes.toByteArray());
    }

    /** A board in saveState's layout as "score moves | waypoint:type/colour/stage ...". */
    static String board(byte[] saved) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
            in.skipBytes(8);
            String s = in.readInt() + " " + in.readInt() + " |";
            in.readLong();
            TreeMap<Integer, String> pieces = new TreeMap<>();
            for (int n = in.readInt(); n > 0; n--) {
                int at = in.readShort();
                pieces.put(at, " " + at + ":" + in.readByte() + "/" + in.readByte() + "/" + in.readByte());
            }
            return s + String.join("", pieces.values());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wins the level in play. Reaching the target by play alone takes long, so the board is set
     * to one ball on the cursor and the score to the target; the roll of that ball ends the level.
     */
    static void winLevel() {
        pause();
        setBoard(LevelData.get(LevelData.goalX) * 100, 0, HOME[game.playScreen.level], 0, 0);
        choose(3);
        waitPlay();
        press(FIRE);
        press(FIRE);
    }

    /** The board saved in the progress record (roll_sav). */
    static String savedBoard() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord("roll_sav")));
        byte[] saved = new byte[in.readInt()];
        in.readFully(saved);
        return board(saved);
    }

    /** The progress record (roll_sav) read past its saved board: score, code, mode, coins, ... */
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
