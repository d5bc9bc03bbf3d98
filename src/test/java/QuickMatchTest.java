import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The quick match, first with the demo that comes before the first match ever, then the cheat
 * code of the main menu and the debug menu it opens in a match. One program, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickMatchTest extends Harness {

   @Test
   public void a_quickMatchPlaysTheDemoThenTheMatchAndCountsTheResult() {
      mainMenu();
      mainMenuEntry(0);
      waitMenu(104);
      int[] teams = (int[]) get("selection");
      byte[] kits = (byte[]) get("kitColors");
      assertNotEquals("two different teams", teams[0], teams[1]);
      assertNotEquals("kits that differ", kits[0], kits[1]);
      byte[] stats = (byte[]) get("teamStats");
      byte[] before = stats.clone();
      press(FIRE);
      waitFor("the loader", 5000, () -> GameCanvas.screenState == 6);
      waitFor("the demo", 30000, () -> GameCanvas.screenState == 4);
      assertEquals("the first match ever starts with the demo", 5, GameCanvas.gameMode);
      press(OK);
      kickOff();
      assertEquals(0, GameCanvas.gameMode);
      assertSame("the human plays the home side", Match.homeTeam, Unit.activeUnit.team);
      endPeriod();
      endPeriod(2, 0);
      waitMenu(106);
      press(OK);
      waitMenu(101);
      assertEquals("one more win for the home team", before[4 * teams[0]] + 1, stats[4 * teams[0]]);
      assertEquals(before[4 * teams[0] + 1], stats[4 * teams[0] + 1]);
      assertEquals(before[4 * teams[0] + 2], stats[4 * teams[0] + 2]);
   }

   @Test
   public void b_cheatCodeOpensTheDebugMenuInAMatch() {
      waitMenu(101);
      press('0', '4', '1');
      assertFalse((Boolean) get("cheatEnabled"));
      press('7');
      assertTrue("0, 4, 1, 7 on the main menu", (Boolean) get("cheatEnabled"));
      mainMenuEntry(0);
      waitMenu(104);
      press(FIRE);
      kickOff();
      assertEquals("no demo after the first match", 0, GameCanvas.gameMode);
      openDebugMenu();
      int minutes = GameCanvas.minutes;
      int seconds = GameCanvas.seconds;
      frames(20);
      assertEquals("the match waits under the menu", minutes * 60 + seconds, GameCanvas.minutes * 60 + GameCanvas.seconds);
      int home = Match.homeTeam.goals;
      press('2');
      assertEquals("2 scores for the home side", home + 1, Match.homeTeam.goals);
      assertEquals(1, Match.state);
      skipReplay();
      Match.invaderDue = false;
      openDebugMenu();
      press('4');
      assertTrue("4 sends the streaker", Match.invaderDue);
      openDebugMenu();
      press('1');
      waitFor("the power cut", 5000, () -> GameCanvas.screenState != 4);
      assertEquals(4, GameCanvas.matchPeriod);
      waitFor("the menus", 20000, () -> GameCanvas.screenState == 2);
   }

   /** The star opens the debug menu in open play; a throw-in that comes first can take a try. */
   private static void openDebugMenu() {
      for (int i = 0; i < 3 && !(Boolean) get("debugVisible"); i++) {
         playOn();
         press('*');
      }
      assertTrue((Boolean) get("debugVisible"));
   }

   /** A goal of a human match shows its replay; fire ends it. */
   private static void skipReplay() {
      waitMenu(50);
      press(FIRE);
      waitFor("the match after the replay", 5000, () -> GameCanvas.screenState == 4);
   }
}
