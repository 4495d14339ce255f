import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest extends PlayRun {

    @Test
    public void helpShowsItsPagesAndStartsTheTutorial() {
        choose(8);
        waitScreen(4);
        int[][] pages = {{119, 1}, {120, 0}};
        for (int[] page : pages) {
            choose(page[0]);
            waitScreen(3);
            assertTrue(shows(text(page[0])));
            String[] lines = (String[]) menu.getData(findType(8));
            String body = game.texts(33 + menu.languageIndex).get(page[1]);
            assertEquals(body.replaceAll("\\s", ""), String.join("", lines).replaceAll("\\s", ""));
            press(RIGHT_SOFT);
            waitScreen(4);
        }

        // The tutorial opens with the first demo, then play on its board.
        choose(84);
        waitScreen(24);
        assertEquals(4, host.mode);
        assertEquals(0, menu.demoType);
        assertTrue(shows(text(73)));
        press(FIRE);
        waitPlay();
        assertEquals(4, host.mode);

        // Leaving it from its pause menu goes back to the help menu.
        pause();
        choose(38);
        waitScreen(4);
    }
}
