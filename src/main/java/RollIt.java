import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the start of the game. It builds the one GameScreen, shows it and runs its loop.
 */
public final class RollIt extends MIDlet {
    public static RollIt instance;
    public static Displayable canvas;

    public RollIt() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, so the screen is built only once.
        if (canvas == null) {
            canvas = new GameScreen();
            ((GameCanvas) canvas).start(Display.getDisplay(this));
        } else {
            ((GameCanvas) canvas).showNotify();
        }
    }

    protected void pauseApp() {
        ((GameCanvas) canvas).hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        ((GameCanvas) canvas).onExit();
    }

    public final void exit() {
        notifyDestroyed();
    }
}
