import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PauseTest extends PlayRun {

    /** Another screen takes the display for a moment, as a call does (hideNotify, showNotify). */
    static void interrupt() {
        Display display = Display.getDisplay(RollIt.instance);
        Displayable view = display.getCurrent();
        display.setCurrent(new Form("call"));
        frames(3);
        display.setCurrent(view);
    }

    @Test
    public void pauseMenuContinuesRestartsTogglesSoundAndQuitsWithTheBoardSaved() throws Exception {
        // On a menu the system pause shows the pause screen until '*' is pressed.
        interrupt();
        waitFor(() -> game.state == 10, "the pause screen shows");
        game.launch(0, 42, null);
        waitScreen(0);

        // In play it opens the pause menu, where the clock stands still.
        startCampaign();
        interrupt();
        waitScreen(20);
        long stopped = host.elapsedTime;
        frames(30);
        assertEquals(stopped, host.elapsedTime);

        choose(27);
        assertFalse(menu.soundOn);
        assertEquals(text(27) + text(32), ((Object[]) menu.getData(menu.findItem(27)))[0]);
        assertEquals(0, GameCanvas.loadRecord("opt_roll")[0]);

        // Continue: the clock goes on from where it stood.
        long resumed = System.currentTimeMillis();
        choose(3);
        waitPlay();
        waitFor(() -> host.elapsedTime > stopped, "the clock runs");
        assertTrue(host.elapsedTime - stopped <= System.currentTimeMillis() - resumed);

        // Restart: the level's own start board, score and clock at 0.
        pause();
        setBoard(300, 60000, ball(HOME[0], 1));
        choose(40);
        waitPlay();
        // The MIDlet's own pause and start (a minimised window) stop the game and open the pause menu.
        RollIt.instance.pauseApp();
        frames(2);
        long hidden = host.elapsedTime;
        frames(30);
        assertEquals(hidden, host.elapsedTime);
        RollIt.instance.startApp();
        waitScreen(20);
        assertEquals(hidden, host.elapsedTime);
        assertEquals(0, host.score);
        assertTrue(host.elapsedTime < 60000);
        assertEquals("0 0", tally(saved()));
        Map<Integer, String> start = board(saved());
        assertEquals(10, start.size());
        assertTrue(start.toString(), start.entrySet().containsAll(
                pieces(ball(0, 0), ball(6, 1), ball(42, 2), ball(48, 3)).entrySet()));

        // Save and quit: the title offers Continue, and the record holds the board.
        choose(41);
        waitScreen(0);
        assertNotEquals(-1, menu.findItem(3));
        assertEquals("0 0", tally(recorded()));
        assertEquals(start, board(recorded()));
    }
}
