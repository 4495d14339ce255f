import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The progress and options records, written and read back by the game's own save and load. */
public class RecordsTest extends PlayRun {

    /** The load the game runs at startup (private there). */
    static void load(Object on, String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getClass();
        }
        Method m = on.getClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(on, args);
    }

    @Test
    public void everyProgressFieldComesBackAfterAReload() throws Exception {
        game.score = 3;
        game.selectedBoard = 201;
        game.currentLevel = 1;
        game.coins = 4;
        game.roundScores = new int[] {100, 200, 300, 400, 500, 600};
        game.bestTimes = new int[] {11, 12, 13, 14, 15, 16};
        game.recordTimes = new long[] {21, 22, 23, 24, 25, 26};
        game.roundResult = 2;
        game.difficulty = 5;
        game.hasCompletedIntro = true;
        game.isPaused = true;
        game.isLocked = true;
        // The board blob goes first in the record; the fields after it must still line up.
        game.saveCurrentState();

        game.resetProgress(true);
        load(game, "loadProgress", RollMenuScreen.getSaveName());
        assertTrue(game.hasSavedState());
        assertEquals(3, game.score);
        assertEquals(201, game.selectedBoard);
        assertEquals(1, game.currentLevel);
        assertEquals(4, game.coins);
        assertArrayEquals(new int[] {100, 200, 300, 400, 500, 600}, game.roundScores);
        assertArrayEquals(new int[] {11, 12, 13, 14, 15, 16}, game.bestTimes);
        assertArrayEquals(new long[] {21, 22, 23, 24, 25, 26}, game.recordTimes);
        assertEquals(2, game.roundResult);
        assertEquals(5, game.difficulty);
        boolean[] flags = {game.hasCompletedIntro, game.hasTutorial, game.isPaused, game.isMuted,
            game.isLocked, game.isFinished};
        assertArrayEquals(new boolean[] {true, false, true, false, true, false}, flags);
    }

    @Test
    public void aMissingProgressRecordGivesTheResetDefaults() throws Exception {
        game.coins = 3;
        game.roundScores[2] = 500;
        game.hasCompletedIntro = true;
        game.saveProgress(RollMenuScreen.getSaveName());
        RecordStore.deleteRecordStore(RollMenuScreen.getSaveName());

        load(game, "loadProgress", RollMenuScreen.getSaveName());
        assertEquals(-1, game.coins);
        assertEquals(-1, game.selectedBoard);
        assertArrayEquals(new int[6], game.roundScores);
        assertFalse(game.hasCompletedIntro);
        assertFalse(game.hasSavedState());
    }

    @Test
    public void theOptionsRecordIsReadBackAsTheOptionsScreenWroteIt() throws Exception {
        waitScreen(0);
        choose(5);
        waitScreen(6);
        choose(27);
        press(RIGHT_SOFT);
        waitScreen(0);
        assertArrayEquals(new byte[] {0, 1, 0, 0}, GameCanvas.loadRecord("opt_roll"));

        menu.soundOn = true;
        menu.hintsOn = true;
        load(menu, "loadOptions");
        assertFalse(menu.soundOn);
        assertFalse(menu.hintsOn);
        assertEquals(0, menu.slotOffset);
        // Reading does not write the in-memory values back over the record.
        assertArrayEquals(new byte[] {0, 1, 0, 0}, GameCanvas.loadRecord("opt_roll"));
    }
}
