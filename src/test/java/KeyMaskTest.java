/*
 * Checks how the canvas turns key codes into bit masks that it keeps in the game's keysDown value,
 * and that a press or release can be read for a single frame. load() starts the program once for
 * the class. Each test saves screenState and menuState beforehand and restores them afterwards,
 * then calls showNotify so the canvas paints again. The mask tests call hide() first, so a key
 * changes only the masks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The phone's key codes as the game's key masks, and a press seen for one frame. */
public class KeyMaskTest extends Harness {

   /**
    * Each pair is a key code and its expected mask. The joystick and the digits share bits: UP and
    * '2' are both 1, DOWN and '8' 16, LEFT and '4' 64, RIGHT and '6' 4, FIRE and '5' 256.
    */
   private static final int[][] MASKS = {{FIRE, 256}, {BACK, 4096}, {OK, 8192}, {UP, 1}, {DOWN, 16}, {LEFT, 64},
         {RIGHT, 4}, {'0', 1024}, {'1', 128}, {'2', 1}, {'3', 2}, {'4', 64}, {'5', 256}, {'6', 4}, {'7', 32},
         {'8', 16}, {'9', 8}, {'*', 2048}, {'#', 512}};

   @BeforeClass
   public static void program() {
      load();
   }

   private int screen;
   private int menu;

   @Before
   public void keepScreen() {
      screen = GameCanvas.screenState;
      menu = GameCanvas.menuState;
   }

   @After
   public void backToScreen() {
      GameCanvas.screenState = screen;
      GameCanvas.menuState = menu;
      GloftRF05.canvas.showNotify();
   }

   /** Keys go to the canvas while it paints nothing, so that no screen acts on them. */
   private static void hide() {
      GloftRF05.canvas.hideNotify();
      sleep(100);
   }

   @Test
   public void eachKeyHoldsItsMaskUntilLetGo() {
      hide();
      for (int[] key : MASKS) {
         GloftRF05.canvas.keyPressed(key[0]);
         // The key before this one has been released, so keysDown must hold exactly this key's
         // mask and no other bit.
         assertEquals("key " + key[0], key[1], getInt("keysDown"));
         GloftRF05.canvas.keyReleased(key[0]);
         assertFalse(GameCanvas.isHeld(key[1]));
      }
   }

   @Test
   public void theNameEntryGivesFireAndFourAndSixTheirOwnMasks() {
      hide();
      // With screenState 2 and menuState 117, FIRE gives 8192 instead of 256, and '4' and '6' give
      // 16384 and 32768, bits no key has in MASKS.
      GameCanvas.screenState = 2;
      GameCanvas.menuState = 117;
      int[][] keys = {{FIRE, 8192}, {'4', 16384}, {'6', 32768}};
      for (int[] key : keys) {
         GloftRF05.canvas.keyPressed(key[0]);
         assertTrue("key " + key[0], GameCanvas.isHeld(key[1]));
         GloftRF05.canvas.keyReleased(key[0]);
         assertEquals(0, getInt("keysDown"));
      }
   }

   @Test
   public void aPressShowsForOneFrameAndSoDoesTheRelease() {
      // The canvas is not hidden here, so the game's frames run and turn the held bit into a press
      // that waitFor polls for up to a second.
      GloftRF05.canvas.keyPressed('0');
      waitFor("the press", 1000, () -> GameCanvas.wasPressed(1024));
      frames(2);
      assertFalse("no second press while held", GameCanvas.wasPressed(1024));
      assertTrue(GameCanvas.isHeld(1024));
      GloftRF05.canvas.keyReleased('0');
      waitFor("the release", 1000, () -> GameCanvas.wasReleased(1024));
      frames(2);
      assertFalse(GameCanvas.wasReleased(1024));
   }
}
