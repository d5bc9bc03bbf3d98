/*
 * MIDlet entry point: startApp creates a GameCanvas, shows it and runs it on its own thread, and
 * destroyApp clears the display and drops that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF05 extends MIDlet {
   public static GameCanvas canvas;
   public static GloftRF05 instance;
   public static long buildStamp = 1161981756646125696L;

   public GloftRF05() {
      instance = this;
      ++buildStamp;
   }

   public final void startApp() {
      // The null check stops a resume after pauseApp from starting a second canvas and thread.
      if(canvas == null) {
         canvas = new GameCanvas();
         Display.getDisplay(this).setCurrent(canvas);
         (new Thread(canvas)).start();
      }
   }

   public final void pauseApp() {
      this.notifyPaused();
   }

   public final void destroyApp(boolean unconditional) {
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
      canvas = null;
   }
}
