import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The /666 tables, a level's groups loaded in the background, and a load cancelled with the back key. */
public class LoaderTest extends PlayRun {

    @Test
    public void the666TablesAreReadToTheirEnd() {
        // counts is the last table with rows; every table after it is empty but read.
        assertArrayEquals(new int[][] {{6, 2}, {8, 3}, {10, 3}, {10, 3}, {6, 2}, {12, 4}, {6, 2}, {8, 3}, {0, 1}},
                LevelData.ballCounts);
        assertArrayEquals(new int[] {0, 14, 16, 16, 24, 14, 0, 16, 0}, LevelData.armourChance);
        assertEquals(0, LevelData.flagH.length);
        assertArrayEquals(new int[][] {{3, 10}, {4, 20}, {5, 35}, {6, 50}, {7, 80}, {8, 120}},
                host.scoreTable[8]);
    }

    @Test
    public void aLevelLoadsInTheBackgroundAndPlayStartsOnCommand6() throws Exception {
        Field percent = GameScreen.class.getDeclaredField("progressPercent");
        percent.setAccessible(true);
        List<Integer> seen = new ArrayList<>();
        waitScreen(0);
        game.launch(102, 100, new Integer(0));
        // The progress while the loading screen (state 3) shows, until play (state 1).
        long end = System.currentTimeMillis() + 15000;
        while (game.state != 1 && System.currentTimeMillis() < end) {
            int p = percent.getInt(game);
            if (game.state == 3 && (seen.isEmpty() || p != seen.get(seen.size() - 1))) {
                seen.add(p);
            }
            Thread.yield();
        }
        waitIdle();
        // The first value is the last load's. Then command 4 counts the 7 resources of groups 0
        // and 21 together (5 and 2 in r/index), rising.
        List<Integer> progress = seen.subList(1, seen.size());
        assertTrue(seen.toString(), progress.size() > 0 && progress.get(0) < 100
                && Arrays.asList(14, 28, 42, 57, 71, 85, 100).containsAll(progress));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(seen.toString(), progress.get(i - 1) < progress.get(i));
        }
        assertNotNull(game.getFont(1));
        // Level 1's own pieces, and 8 balls at random.
        Map<Integer, String> board = board(saved());
        assertEquals(12, board.size());
        assertTrue(board.toString(), board.entrySet().containsAll(
                pieces(piece(18, ARMOUR, 0, 3), piece(41, ARMOUR, 1, 3), ball(0, 2), ball(59, 3)).entrySet()));
        pause();
        choose(41);
        waitScreen(0);
    }

    @Test
    public void theBackKeyWhileALevelLoadsGoesBackToTheLevelList() {
        waitScreen(0);
        game.playedBefore = true;
        choose(4);
        waitScreen(10);
        choose(16);
        waitScreen(13);
        // As the list launches its first level, with the back key right behind.
        game.launch(102, 0, new Integer(2));
        game.launch(0, RIGHT_SOFT, null);
        frames(2);
        waitScreen(13);
        frames(30);
        assertEquals(0, game.state);
        assertEquals(13, menu.screenId);
        assertEquals(0, phase());
        assertEquals("the level's file is not read", 0, ((Vector<?>) hostField("waypoints")).size());
        assertNotNull(game.getFont(1));
        assertNotNull(game.getSprite(14));
    }
}
