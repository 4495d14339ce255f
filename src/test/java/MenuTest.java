/*
 * Drives the options screen from the title: it turns sound off, changes the language and opens the
 * credits. After each step it checks the menu state, the opt_roll bytes and the texts shown.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameRun {

    @Test
    public void optionsSaveSoundAndLanguageAndShowTheCredits() {
        toTitle();
        choose(5);
        waitScreen(6);
        choose(27);
        assertFalse(menu.soundOn);
        assertEquals(-1, GameScreen.soundManager.currentSound);
        assertEquals(0, GameCanvas.loadRecord("opt_roll")[0]);

        String english = text(27);
        choose(33);
        waitScreen(2);
        choose(5);
        waitScreen(6);
        // After item 5 is chosen on screen 2, the options screen comes back with language 2. Byte
        // 2 of opt_roll holds that index, and item 27's label no longer matches the one read
        // before the change.
        assertEquals(2, menu.languageIndex);
        assertEquals(2, GameCanvas.loadRecord("opt_roll")[2]);
        assertEquals(game.texts(5).get(27), text(27));
        assertNotEquals(english, text(27));

        choose(30);
        waitScreen(3);
        String[] lines = (String[]) menu.getData(findType(16));
        assertTrue(String.join(" ", lines).contains("1.0.0"));
        assertTrue(String.join(" ", lines).contains("Build 1"));
        press(RIGHT_SOFT);
        waitScreen(6);
    }
}
