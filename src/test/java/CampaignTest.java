import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CampaignTest extends PlayRun {

    /** Save and quit from the pause menu, then Play and Campaign on the title. */
    static void quitToCampaignMenu() {
        choose(41);
        waitScreen(0);
        choose(4);
        waitScreen(10);
        choose(14);
        waitScreen(11);
    }

    @Test
    public void newGameGoesThroughTheTutorialAndContinueFromLevelAndNewGameAskFirst() throws Exception {
        choose(4);
        assertTrue(game.playedBefore);
        byte[] record = GameCanvas.loadRecord("roll_sav");
        assertEquals(1, record[record.length - 6]);

        // The tutorial: a demo before each roll; the board is set to one ball on the cursor so
        // that each roll is sure (the cursor starts on 12 and follows the ball).
        for (int at : new int[] {12, 2, 4, 24}) {
            waitScreen(24);
            setBoard(0, 0, ball(at, 0));
            press(FIRE);
            waitPlay();
            press(FIRE);
            press(FIRE);
        }
        // Then its end, the target score and the campaign's first level.
        waitScreen(25);
        press(FIRE);
        waitScreen(26);
        press(FIRE);
        waitScreen(28);
        press(FIRE);
        playLevel(0);

        // A won level leads on to the next.
        winNewLevel();
        choose(60);
        playLevel(1);
        assertEquals(1, game.savedLevel);

        // Continue from level: the level reached, from its start (not the board left).
        pause();
        setBoard(500, 0, ball(HOME[1], 0));
        quitToCampaignMenu();
        choose(24);
        playLevel(1);
        assertEquals(0, host.score);
        assertFalse(game.hasSavedState());

        // New game asks first; no keeps the run, yes starts over from the first level.
        pause();
        quitToCampaignMenu();
        choose(25);
        waitScreen(16);
        choose(2);
        waitScreen(11);
        assertEquals(1, game.savedLevel);
        choose(25);
        waitScreen(16);
        choose(1);
        playLevel(0);
        assertEquals(0, game.savedLevel);
        assertEquals(0, game.unlockedLevel);
    }
}
