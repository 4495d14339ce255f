import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContinueTest extends PlayRun {

    @Test
    public void continueOnTheTitleResumesTheSavedBoard() throws Exception {
        startCampaign();
        // A board from the middle of the level: score, 42 s played, a ball, armour, paint, a bomb.
        pause();
        setBoard(700, 42000, ball(3, 2), piece(17, ARMOUR, 1, 3), piece(30, PAINT, 3, 0), bomb(45));
        Map<Integer, String> left = board(saved());
        choose(41);
        waitScreen(0);

        choose(3);
        waitPlay();
        assertEquals(0, host.level);
        assertEquals(0, host.mode);
        assertTrue(host.elapsedTime >= 42000);
        pause();
        assertEquals("700 0", tally(saved()));
        assertEquals(left, board(saved()));
    }
}
