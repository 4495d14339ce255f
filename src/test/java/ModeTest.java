import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ModeTest extends PlayRun {

    @Test
    public void modesAndLevelsOpenOnlyWhenUnlocked() {
        toModes();
        // No campaign level is won yet (unlockedLevel < 0): score attack and fewest moves stay
        // locked.
        assertTrue(game.unlockedLevel < 0);
        press(DOWN);
        press(DOWN);
        assertEquals(15, menu.itemId(menu.focused));
        assertTrue(shows(text(23)));
        press(FIRE);
        choose(17);
        frames(5);
        assertEquals(10, menu.screenId);

        // Time trial: only its first level can be chosen.
        choose(16);
        waitScreen(13);
        press(RIGHT);
        press(FIRE);
        frames(5);
        assertEquals(13, menu.screenId);
        assertEquals(0, game.state);
        press(LEFT);
        playFirstLevel(32, 2);
    }
}
