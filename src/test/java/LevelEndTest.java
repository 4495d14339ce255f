import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelEndTest extends PlayRun {

    @Test
    public void aLostLevelGivesATipAndARetryAndAWonOneItsResultsAndRecords() throws Exception {
        startCampaign();

        // Lost: the clock, put just short of the level's limit rather than waited out, runs out.
        pause();
        host.elapsedTime = LevelData.get(LevelData.timeLimit) * 10000L - 200;
        choose(3);
        waitScreen(27);
        int tip = menu.tipIndex;
        assertTrue(shows(text(98) + " " + (tip + 1)));
        assertTrue(shows(text(95 + tip)));
        press(FIRE);
        waitPlay();
        assertTrue(host.elapsedTime < 10000);

        // Won: the results.
        winNewLevel();
        assertTrue(shows(text(62) + " 1500"));
        assertTrue(shows(text(63) + " 1500"));
        // Saved: the campaign goes on at level 2 (savedLevel 1), level 1 is open (unlockedLevel 0),
        // its best.
        DataInputStream saved = progress();
        assertEquals(1, saved.readInt());
        saved.skipBytes(8);
        assertEquals(0, saved.readInt());
        assertEquals(1500, saved.readInt());

        // The menu shows the score attack list, where the level can now be played.
        choose(9);
        waitScreen(12);
        playFirstLevel(33, 1);

        // Fewest moves: a win above the old best makes it the best; the moves record is kept too.
        game.bestScores[0] = 900;
        game.bestMoves[0] = 5;
        game.launch(102, 0, new Integer(3));
        waitScreen(34);
        press(FIRE);
        waitPlay();
        winLevel();
        waitScreen(21);
        assertTrue(shows(text(63) + " 1500"));
        assertEquals(1, game.bestMoves[0]);
    }
}
