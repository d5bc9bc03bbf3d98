/*
 * Starts the game on the first startApp by creating one GameCanvas, showing it and running it on
 * its own thread. Later calls, such as a resume after pauseApp, reuse that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RealFootball extends MIDlet {

    public static long protect = 1161981756646125696L;

    static RealFootball instance;

    static GameCanvas gameScreen;

    public RealFootball() {
        instance = this;
        protect++;
    }

    public final void startApp() {
        // Without this check, each resume would start a second canvas and thread.
        if (gameScreen == null) {
            gameScreen = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameScreen);
            new Thread(gameScreen).start();
        }
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();

        // Clearing the shared reference lets a later startApp build a fresh canvas.
        gameScreen = null;
    }
}
