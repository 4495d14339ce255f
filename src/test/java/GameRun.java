import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game as the phone does (RollIt in MicroEmulator's window-less device, records in
 * memory) once per test class; each test class runs in a JVM of its own. Keys go in as the view
 * passes them on: command 0 (pressed) and 1 (released) with MicroEmulator's key codes.
 */
public abstract class GameRun {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameScreen game;
    static RollMenuScreen menu;

    @BeforeClass
    public static void startGame() {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", "rollit.jad",
            "--appclassloader", "system", "RollIt"});
        waitFor(() -> RollIt.canvas != null && GameScreen.menuScreen != null, "the game is built");
        game = (GameScreen) RollIt.canvas;
        menu = GameScreen.menuScreen;
        waitFor(() -> game.state == 0, "startup ends in the menus");
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;

        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the loop run the given number of frames. */
    static void frames(int n) {
        int target = GameCanvas.frameCount + n;
        waitFor(() -> GameCanvas.frameCount >= target, n + " frames pass");
    }

    static void press(int key) {
        game.launch(0, key, null);
        game.launch(1, key, null);
        frames(2);
    }

    /** Moves the focus down to the menu item with this id, as a player would, and chooses it. */
    static void choose(int itemId) {
        for (int i = 0; i < 12 && menu.itemId(menu.focused) != itemId; i++) {
            press(DOWN);
        }

        assertTrue("item " + itemId + " is on screen " + menu.screenId, menu.itemId(menu.focused) == itemId);
        press(FIRE);
    }

    /** Waits for the screen, then one more frame: the loop sets the id before it builds the screen. */
    static void waitScreen(int id) {
        waitFor(() -> game.state == 0 && menu.screenId == id, "screen " + id + " shows (now " + menu.screenId + ")");
        frames(1);
    }

    /** First run: the language (English), the sound question (yes), the intro skipped, the title. */
    static void toTitle() {
        waitScreen(1);
        choose(3);
        waitScreen(7);
        choose(1);
        waitScreen(9);
        press(FIRE);
        press(FIRE);
        waitScreen(0);
    }

    /** The first element of this type on the current screen, or -1. */
    static int findType(int type) {
        for (int el = 0; el < 300; el++) {
            if (menu.getType(el) == type) {
                return el;
            }
        }

        return -1;
    }

    static String text(int id) {
        return game.texts(GameScreen.textTable()).get(id);
    }
}
