import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * GameHost's rules on the campaign's first level (4 colours, 2 new balls after a roll that pops
 * nothing, groups of 3 score 100 and of 4 score 200, 300 s). In most boards the ball on 24 rolls
 * up over 17 and stops on 10 below the piece on 3; 10's other neighbours are 9, 11 and 17.
 */
public class RulesTest extends PlayRun {

    @Test
    public void aRollStopsAtTheEdgeCountsAMoveAndNewBallsComeOnFreeWaypoints() throws Exception {
        startLevel(0, 0);
        // The bombs keep the rolled ball from meeting the new ones; the one on 25 blocks the right.
        int[][] start = {ball(24, 0), bomb(25), bomb(2), bomb(4), bomb(9), bomb(11), bomb(16), bomb(18)};
        playBoard(0, 0, start);
        roll(RIGHT);
        assertEquals(pieces(start), board(saved()));
        assertEquals("0 0", tally(saved()));

        roll();
        Map<Integer, String> kept = pieces(start);
        kept.remove(24);
        kept.put(3, "0,0,0");
        Map<Integer, String> after = board(saved());
        assertTrue(after.toString(), after.entrySet().containsAll(kept.entrySet()));
        after.keySet().removeAll(kept.keySet());
        assertEquals(2, after.size());
        for (String p : after.values()) {
            assertTrue(p, p.matches("0,[0-3],0"));
        }
        assertEquals("0 1", tally(saved()));
        assertEquals(0, host.score);
    }

    @Test
    public void fourOfOneColourPopAndScoreTwoDoNotAndOtherColoursStayOut() throws Exception {
        startLevel(0, 0);
        playBoard(0, 0, ball(24, 0), ball(9, 0), ball(8, 0), ball(11, 0), ball(3, 1), ball(2, 2),
                ball(40, 0), ball(41, 0));
        roll();
        assertEquals(200, host.score);
        assertEquals(pieces(ball(3, 1), ball(2, 2), ball(40, 0), ball(41, 0)), board(saved()));
    }

    @Test
    public void armourBesideAPopLosesAStageAndAtZeroIsAPlainBallThatCanPop() throws Exception {
        startLevel(0, 0);
        playBoard(0, 0, ball(24, 0), ball(9, 0), ball(8, 0), ball(3, 1),
                piece(11, ARMOUR, 2, 1), ball(12, 2), ball(13, 2), piece(2, ARMOUR, 3, 3));
        roll();
        assertEquals(-1, host.eventStates[2]);
        // 11, now a plain ball, pops with 12 and 13.
        assertEquals(200, host.score);
        assertEquals(pieces(ball(3, 1), piece(2, ARMOUR, 3, 2)), board(saved()));
    }

    @Test
    public void paintRecoloursTheBallThatRunsIntoItBeforeItsGroupIsFound() throws Exception {
        startLevel(0, 0);
        playBoard(0, 0, ball(24, 0), piece(3, PAINT, 1, 0), ball(9, 1), ball(8, 1), ball(11, 0), ball(12, 0));
        roll();
        assertEquals(100, host.score);
        assertEquals(pieces(piece(3, PAINT, 1, 0), ball(11, 0), ball(12, 0)), board(saved()));
    }

    @Test
    public void aBombBesideAPopExplodesAndTakesItsNeighbours() throws Exception {
        startLevel(0, 0);
        playBoard(0, 0, ball(24, 0), ball(9, 0), ball(8, 0), ball(3, 1), bomb(2), ball(1, 2), ball(11, 1));
        roll();
        assertEquals(100, host.score);
        assertEquals(pieces(ball(11, 1)), board(saved()));
    }

    @Test
    public void aFullBoardAfterTheNewBallsLosesTheLevel() throws Exception {
        startLevel(0, 0);
        // Bombs everywhere but 17 and 48: the ball stops on 17 before the bomb on 10, and the two
        // new balls fill 24 and 48.
        int[][] start = new int[47][];
        start[0] = ball(24, 0);
        for (int w = 0, i = 1; w < 49; w++) {
            if (w != 17 && w != 24 && w != 48) {
                start[i++] = bomb(w);
            }
        }
        playBoard(0, 0, start);
        roll();
        waitScreen(27);
        Map<Integer, String> after = board(saved());
        assertEquals(49, after.size());
        assertEquals("0,0,0", after.get(17));
        assertTrue(after.get(24).matches("0,[0-3],0") && after.get(48).matches("0,[0-3],0"));
        assertEquals("0 1", tally(saved()));
        assertFalse(game.hasSavedState());
    }

    @Test
    public void theClockRunningOutLosesTheLevel() throws Exception {
        startLevel(0, 0);
        playBoard(0, 299900, ball(24, 0));
        waitScreen(27);
        assertEquals(300000, host.elapsedTime);
    }
}
