/*
 * Checks that the game's own private save and load round-trip its records. Every progress field
 * survives a save and reload, and a deleted progress record loads as the reset defaults. The bytes
 * the options screen writes also read back into the menu without being written again. The private
 * loaders are reached by reflection, so these tests run the same code the game runs at startup.
 */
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
        // The parameter types come from the arguments' runtime classes, so each argument must
        // match the private method's declared parameter type exactly for getDeclaredMethod to find
        // it.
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
        // Each field gets a distinct value, so a read taken from a shifted position in the record
        // shows up as a wrong number.
        game.savedLevel = 3;
        game.currentCode = 201;
        game.currentMode = 1;
        game.unlockedLevel = 4;
        game.bestScores = new int[] {100, 200, 300, 400, 500, 600};
        game.bestTimes = new int[] {11, 12, 13, 14, 15, 16};
        game.bestMoves = new long[] {21, 22, 23, 24, 25, 26};
        game.lastMode = 2;
        game.lastLevel = 5;
        game.playedBefore = true;
        game.isPaused = true;
        game.isLocked = true;
        // The board blob goes first in the record; the fields after it must still line up.
        game.saveCurrentState();

        // The in-memory progress is reset before the load, so the checks below can pass only if
        // loadProgress really restored each value.
        game.resetProgress(true);
        load(game, "loadProgress", RollMenuScreen.getSaveName());
        assertTrue(game.hasSavedState());
        assertEquals(3, game.savedLevel);
        assertEquals(201, game.currentCode);
        assertEquals(1, game.currentMode);
        assertEquals(4, game.unlockedLevel);
        assertArrayEquals(new int[] {100, 200, 300, 400, 500, 600}, game.bestScores);
        assertArrayEquals(new int[] {11, 12, 13, 14, 15, 16}, game.bestTimes);
        assertArrayEquals(new long[] {21, 22, 23, 24, 25, 26}, game.bestMoves);
        assertEquals(2, game.lastMode);
        assertEquals(5, game.lastLevel);
        // hasTutorial, isMuted and bonusUnlocked were never set before saving and must come back
        // false, next to the three flags that were set.
        boolean[] flags = {game.playedBefore, game.hasTutorial, game.isPaused, game.isMuted,
            game.isLocked, game.bonusUnlocked};
        assertArrayEquals(new boolean[] {true, false, true, false, true, false}, flags);
    }

    @Test
    public void aMissingProgressRecordGivesTheResetDefaults() throws Exception {
        game.unlockedLevel = 3;
        game.bestScores[2] = 500;
        game.playedBefore = true;
        // The progress is written and then its whole store is deleted, so the load finds no record
        // and must fall back to the reset defaults, not the values set just above.
        game.saveProgress(RollMenuScreen.getSaveName());
        RecordStore.deleteRecordStore(RollMenuScreen.getSaveName());

        load(game, "loadProgress", RollMenuScreen.getSaveName());
        assertEquals(-1, game.unlockedLevel);
        assertEquals(-1, game.currentCode);
        assertArrayEquals(new int[6], game.bestScores);
        assertFalse(game.playedBefore);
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

        // Both fields are set to the opposite of what the record holds, so the asserts below show
        // that loadOptions overwrote them.
        menu.soundOn = true;
        menu.askLanguage = true;
        load(menu, "loadOptions");
        assertFalse(menu.soundOn);
        assertFalse(menu.askLanguage);
        assertEquals(0, menu.languageIndex);
        // Reading does not write the in-memory values back over the record.
        assertArrayEquals(new byte[] {0, 1, 0, 0}, GameCanvas.loadRecord("opt_roll"));
    }
}
