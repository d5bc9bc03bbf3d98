/*
 * Starts the game once and walks through the main-menu entries that need no competition. The tests
 * run in name order and share one program, so each must leave the game on menu 101 for the next.
 * The menu numbers and entry indexes asserted here are what the game shows. The last test ends the
 * MIDlet, so no test can follow it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the main menu's entries that need no competition: training, options with the
 * demo, more games, about, and exit last. The tests share one program and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends Harness {

   @Test
   public void a_startShowsLogoLoadingMusicQuestionTitleAndMenu() {
      start();
      // start() records the screens it passed through in startScreens.
      assertEquals("logo, loading, then the music question", "1 5 9", startScreens);
      press(DOWN);
      // DOWN moves the music question's cursor to 1, and FIRE on it leaves music off.
      assertEquals(1, getInt("cursor"));
      press(FIRE);
      waitFor("the title", 5000, () -> GameCanvas.screenState == 8);
      assertFalse("no music when the answer is no", (Boolean) get("musicEnabled"));
      frames(10);
      // Ten frames later the title screen is still showing, so it moves on only when a key is
      // pressed.
      assertEquals("the title waits for a key", 8, GameCanvas.screenState);
      press(FIRE);
      waitMenu(101);
      press(UP);
      // UP from entry 0 lands on entry 9, so the main menu's cursor runs from 0 to 9 and wraps.
      assertEquals("the menu cursor wraps to the last entry", 9, getInt("cursor"));
      press(DOWN);
      assertEquals(0, getInt("cursor"));
   }

   @Test
   public void b_trainingPlaysAgainstTheKeeperWithoutAClock() {
      mainMenuEntry(4);
      kickOff();
      assertEquals(2, GameCanvas.gameMode);
      for (int i = 1; i < 11; i++) {
         assertTrue("away outfield player " + i + " stays off", Match.awayTeam.players[i].absent());
      }
      assertFalse(Match.awayTeam.keeper.absent());
      // An elapsed time far beyond any period would end a timed match, yet the state and the
      // minutes stay at 0.
      GameCanvas.elapsedMillis = 100000000L;
      frames(20);
      assertEquals("no clock, no whistle", 0, Match.state);
      assertEquals(0, GameCanvas.minutes);
      // OK opens menu 3; its entry 2 leads to the confirmation menu 124, where UP then FIRE
      // returns to the main menu.
      press(OK);
      waitMenu(3);
      choose(2);
      waitMenu(124);
      press(UP, FIRE);
      waitMenu(101);
   }

   @Test
   public void c_optionsSwitchMusicShowControlsAndPlayTheDemoWithHints() {
      mainMenuEntry(6);
      waitMenu(120);
      // On menu 120, RIGHT switches music on and LEFT switches it off again.
      press(RIGHT);
      assertTrue((Boolean) get("musicEnabled"));
      press(LEFT);
      assertFalse((Boolean) get("musicEnabled"));
      choose(1);
      waitMenu(121);
      press(BACK);
      waitMenu(120);
      choose(2);
      // Entry 2 of the options starts the demo, which runs with gameMode 5.
      waitFor("the demo", 30000, () -> GameCanvas.screenState == 4 && Match.state == 0);
      assertEquals(5, GameCanvas.gameMode);
      // 200 ticks of open play; a goal of the demo puts it off by some seconds.
      waitFor("the first hint", 40000, () -> Match.messageShown);
      assertEquals(1, Match.hintLevel);
      frames(22);
      press(FIRE);
      assertFalse("fire closes the hint", Match.messageShown);
      press(OK);
      waitMenu(120);
      press(BACK);
      waitMenu(101);
   }

   @Test
   public void d_moreGamesShowsNoLinkWithoutUrlProperties() {
      mainMenuEntry(7);
      waitMenu(127);
      frames(3);
      // With no URL properties set, every link label stays null.
      for (String label : GameCanvas.linkUrls) {
         assertNull(label);
      }
      // FIRE on an entry with no link leaves entryChosen false.
      press(FIRE);
      assertFalse("nothing to open", GameCanvas.entryChosen);
      press(RIGHT);
      assertEquals(1, GameCanvas.entryIndex);
      press(OK);
      waitMenu(128);
      choose(1);
      waitMenu(101);
   }

   @Test
   public void e_aboutReturnsToTheMenu() {
      mainMenuEntry(8);
      waitMenu(119);
      press(BACK);
      waitMenu(101);
   }

   @Test
   public void f_exitAsksThenDestroysTheMidlet() {
      mainMenuEntry(9);
      waitMenu(124);
      // On menu 124, FIRE alone goes back to the main menu; UP then FIRE ends the MIDlet.
      press(FIRE);
      waitMenu(101);
      mainMenuEntry(9);
      waitMenu(124);
      press(UP);
      // The game thread ends with the MIDlet, so no frame comes to wait for after this key.
      GloftRF05.canvas.keyPressed(FIRE);
      waitFor("the MIDlet's end", 5000, () -> GloftRF05.instance == null);
      assertNull(GloftRF05.canvas);
      assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GloftRF05);
      // If frameTime stays the same over 300 ms, no frame has run since the MIDlet ended.
      long frame = GameCanvas.frameTime;
      sleep(300);
      assertEquals("the game thread has stopped", frame, GameCanvas.frameTime);
   }
}
