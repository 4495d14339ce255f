import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CampaignEndTest extends PlayRun {

    @Test
    public void winningTheLastLevelEndsTheCampaignWithTheCredits() throws Exception {
        startCampaign();
        for (int level = 1; level <= 5; level++) {
            winNewLevel();
            choose(60);
            playLevel(level);
        }

        winLevel();
        waitScreen(29);
        assertTrue(shows(text(111)));
        press(FIRE);
        waitScreen(30);
        assertTrue(shows(text(112)));
        press(FIRE);
        waitScreen(17);
        // Every level is open, every best score kept, and a new campaign would start at the first.
        assertEquals(5, game.unlockedLevel);
        assertEquals(0, game.savedLevel);
        assertArrayEquals(new int[] {1500, 2000, 2500, 3000, 3000, 4000}, game.bestScores);
        assertEquals(0, progress().readInt());
        press(RIGHT_SOFT);
        waitScreen(0);
        // Later trips back to the menus no longer end on the credits.
        choose(4);
        waitScreen(10);
        choose(14);
        waitPlay();
        pause();
        choose(41);
        waitScreen(0);
    }
}
