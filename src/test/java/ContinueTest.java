import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContinueTest extends PlayRun {

    @Test
    public void continueOnTheTitleResumesTheSavedBoard() {
        toTitle();
        startCampaign();
        // A board from the middle of the level: score, 42 s played, a ball, armour, paint, a bomb.
        pause();
        setBoard(700, 42000, 3, 0, 2, 17, 4, 1, 30, 2, 3, 45, 1, 0);
        String left = board();
        choose(41);
        waitScreen(0);

        choose(3);
        waitPlay();
        GameHost host = game.playScreen;
        assertEquals(0, host.level);
        assertEquals(0, host.mode);
        assertTrue(host.elapsedTime >= 42000);
        pause();
        assertEquals(left, board());
    }
}
