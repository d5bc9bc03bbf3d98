import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;

/**
 * Runs GloftRF05 as the phone does, in MicroEmulator's headless host with an in-memory record
 * store, and works it through the keys of the canvas the MIDlet made. One program per JVM: the
 * game keeps its state in statics.
 */
abstract class Harness {
   static final int FIRE = -5, BACK = -6, OK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   private static boolean launched;

   /** The screens seen from the launch to the music question, in order. */
   static String startScreens = "";

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }

   /** Starts the MIDlet once and waits for the question about music (screen 9). */
   static void start() {
      launch();
      waitFor("the music question", 40000, () -> {
         String screen = " " + GameCanvas.screenState;
         if (!startScreens.endsWith(screen)) {
            startScreens += screen;
         }
         return GameCanvas.screenState == 9;
      });
      startScreens = startScreens.trim();
   }

   /** Starts the MIDlet once and waits until it has loaded all that the tests of the rules need. */
   static void load() {
      launch();
      waitFor("the data and images", 40000, () -> GameCanvas.screenState == 9);
   }

   private static void launch() {
      if (!launched) {
         launched = true;
         org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
               new File("football.jad").getAbsolutePath(), "GloftRF05"});
      }
   }

   /** From the music question (answered no) past the title to the main menu. */
   static void mainMenu() {
      start();
      press(DOWN);
      press(FIRE);
      waitFor("the title", 5000, () -> GameCanvas.screenState == 8);
      press(FIRE);
      waitMenu(101);
   }

   /** Presses a key and holds it until the game has read it in a frame, then lets it go. */
   static void press(int key) {
      hold(key, 2);
   }

   static void press(int... keys) {
      for (int key : keys) {
         press(key);
      }
   }

   static void hold(int key, int frames) {
      GloftRF05.canvas.keyPressed(key);
      frames(frames);
      GloftRF05.canvas.keyReleased(key);
      frames(2);
   }

   /** Waits until the game has run n more frames. */
   static void frames(int n) {
      long end = GameCanvas.frameTime + n;
      waitFor(n + " frames", 20000, () -> GameCanvas.frameTime >= end);
   }

   /**
    * Waits for the start of a frame and then for its paint to be over, so that what the test
    * sets next is read by the whole of the next frame.
    */
   static void betweenFrames() {
      frames(1);
      sleep(30);
   }

   /** Moves the cursor of the menu on screen down to entry n and chooses it with fire. */
   static void choose(int n) {
      for (int i = 0; i < 12 && getInt("cursor") != n; i++) {
         press(DOWN);
      }
      if (getInt("cursor") != n) {
         fail("no entry " + n + "; " + describe());
      }
      press(FIRE);
   }

   /** Backs out of the menus to the main menu. */
   static void backToMainMenu() {
      for (int i = 0; i < 5 && !(GameCanvas.screenState == 2 && GameCanvas.menuState == 101); i++) {
         press(BACK);
      }
      waitMenu(101);
   }

   /** Chooses entry n of the main menu. */
   static void mainMenuEntry(int n) {
      waitMenu(101);
      choose(n);
   }

   static void waitFor(String what, long millis, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("waited " + millis + " ms for " + what + "; " + describe());
         }
         sleep(10);
      }
   }

   /** Waits for menu state s (screen 2). */
   static void waitMenu(int s) {
      waitFor("menu " + s, 20000, () -> GameCanvas.screenState == 2 && GameCanvas.menuState == s);
   }

   static String describe() {
      return "screen " + GameCanvas.screenState + "/" + GameCanvas.menuState + ", match state " + Match.state + " phase "
            + Match.phase + ", period " + GameCanvas.matchPeriod + ", mode " + GameCanvas.gameMode
            + (Match.homeTeam == null ? "" : ", score " + Match.homeTeam.goals + "-" + Match.awayTeam.goals);
   }

   /** From the loader to open play: fire skips the line-ups and takes the kick-off. */
   static void kickOff() {
      waitFor("the match", 30000, () -> GameCanvas.screenState == 4);
      waitFor("the end of the line-ups", 30000, () -> {
         if (Match.state > 100) {
            press(FIRE);
         }
         return Match.state <= 100;
      });
      playOn();
   }

   /** Waits for open play, taking a kick-off or set piece of the human side with fire. */
   static void playOn() {
      waitFor("open play", 30000, () -> {
         if (Match.state == 2 && Match.stateTimer > 30 || Match.state >= 3 && Match.state <= 5 && Match.phase != 0) {
            press(FIRE);
         }
         return Match.state == 0 && GameCanvas.screenState == 4;
      });
   }

   /** Runs the clock of this period out and takes the whistle: the next period or the result. */
   static void endPeriod() {
      endPeriod(-1, -1);
   }

   /** The same, with the score set at the whistle unless home is -1. */
   static void endPeriod(int home, int away) {
      int period = GameCanvas.matchPeriod;
      playOn();
      waitFor("the whistle", 30000, () -> {
         if (Match.state == 0) {
            GameCanvas.elapsedMillis = 100000000L;
         }
         return Match.state == 9 || Match.state >= 3 && Match.state <= 5 && Match.phase != 0;
      });
      if (Match.state != 9) {
         endPeriod(home, away);
         return;
      }
      if (home >= 0) {
         Match.homeTeam.goals = home;
         Match.awayTeam.goals = away;
      }
      waitFor("the end of period " + period, 30000, () -> {
         if (Match.state == 9 && Match.stateTimer > 12) {
            press(FIRE);
         }
         return GameCanvas.matchPeriod != period || GameCanvas.screenState != 4;
      });
   }

   static Object get(String field) {
      try {
         return field(field).get(null);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static int getInt(String field) {
      return ((Number) get(field)).intValue();
   }

   static void set(String field, Object value) {
      try {
         field(field).set(null, value);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   /** Runs a private rule of GameCanvas. */
   static Object call(String method, Object... args) {
      try {
         for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
               m.setAccessible(true);
               return m.invoke(null, args);
            }
         }
         throw new AssertionError("no method " + method);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private static Field field(String name) {
      try {
         Field f = GameCanvas.class.getDeclaredField(name);
         f.setAccessible(true);
         return f;
      } catch (NoSuchFieldException e) {
         throw new AssertionError(e);
      }
   }

   /** Record 1 of a record store, as the game left it. */
   static byte[] record(String store) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(store, false);
      try {
         return rs.getRecord(1);
      } finally {
         rs.closeRecordStore();
      }
   }
}
