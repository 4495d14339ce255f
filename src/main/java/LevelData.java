/**
 * The per-level tables that GameScreen.loadResources reads from /666. Each used table has one
 * entry per row: levels 0..7 (6 and 7 are the two time levels), then row 8 for the tutorial.
 * Tables that no rule reads are empty.
 */
public final class LevelData {

    // The row of the level being played; GameHost.loadLevel sets it.
    public static int row = 0;

    // The level's time limit in units of 10 s (0 = no limit).
    public static int[] timeLimit;
    // The board origin: the screen point of the level file's local 0,0.
    public static int[] startX;
    public static int[] startY;
    // The target score, in hundreds (0 = none).
    public static int[] targetScore;
    // How many ball colours the level uses (palettes 0..n-1 of the ball sprites).
    public static int[] colorCount;
    // A spawned piece is a bomb, a paint piece or an armoured ball with a chance of 1 in that many
    // (0 = never), tried in that order.
    public static int[] bombChance;
    public static int[] paintChance;
    public static int[] armourChance;
    // ballCounts[row] = {balls placed at random when the level starts, balls that appear after a
    // roll that popped nothing}.
    public static int[][] ballCounts;

    // Not read by any rule (empty in /666).
    public static int[] bonuses;
    public static int[] rows;
    public static int[] cols;
    public static int[] gravity;
    public static int[] speed;
    public static int[] density;
    public static int[][] spawnMin;
    public static int[][] spawnMax;
    public static int[][] weightA;
    public static int[][] weightB;
    public static int[][] weightC;
    public static int[][] weightD;
    public static int[][] rateA;
    public static int[][] rateB;
    public static int[][] rateC;
    public static int[][] rateD;
    public static int[][] flagA;
    public static int[][] flagB;
    public static int[][] flagC;
    public static int[][] flagD;
    public static int[][] flagE;
    public static int[][] flagF;
    public static int[][] flagG;
    public static int[][] flagH;

    // The current row's entry of a table, or 0 when the table has none.
    public static int get(int[] table) {
        if (table == null || row >= table.length) {
            return 0;
        }
        return table[row];
    }

    // Entry i of the current row of a table, or 0 when there is none.
    public static int get(int[][] table, int i) {
        if (table == null || row >= table.length || i >= table[row].length) {
            return 0;
        }
        return table[row][i];
    }
}
