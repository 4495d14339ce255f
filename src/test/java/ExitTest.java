import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class ExitTest extends GameRun {

    @Test
    public void exitAsksFirstThenEndsTheApp() {
        toTitle();
        choose(9);
        waitScreen(5);
        choose(2);
        waitScreen(0);
        choose(9);
        waitScreen(5);
        press(DOWN);
        assertEquals(1, menu.itemId(menu.focused));
        // The loop ends with the app, so the last key is not followed by frames.
        game.launch(0, FIRE, null);
        waitFor(() -> MIDletBridge.getMIDletContext(RollIt.instance) == null, "the MIDlet ends");
    }
}
