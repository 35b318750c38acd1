/*
 * MIDlet entry point that creates one shared canvas at construction, starts its idle timer on
 * start, and requests the main menu before reporting destruction.
 */
import javax.microedition.midlet.MIDlet;

public class GloftCANI extends MIDlet {
    private static final long ID = -1L;
    public static GloftCANI instance;
    public static GameCanvas gameCanvas;

    public GloftCANI() {
        // Assigned before the canvas is built, so the static instance is already set while
        // GameCanvas is constructing.
        instance = this;
        gameCanvas = new GameCanvas();
    }

    public final void startApp() {
        GameCanvas.startIdleTimer();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        // Called before notifyDestroyed, after which the platform may reclaim the MIDlet.
        GameCanvas.requestMainMenu();
        notifyDestroyed();
    }
}
