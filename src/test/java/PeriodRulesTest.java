/*
 * Checks what finishPeriod and canEndMatch decide at the end of each period, and what one
 * Match.update decides during a shoot-out. Before each test the score is 1-1, home kicks off and
 * attacks left to right, and extra time and penalties are both on. As the assertions show, periods
 * 1 and 2 are the halves, 3 and 4 the halves of extra time, and 99 the shoot-out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** How a period ends: half-time, full time, extra time, the shoot-out and the result. */
public class PeriodRulesTest extends Harness {

   @BeforeClass
   public static void program() {
      load();
   }

   @Before
   public void levelMatch() {
      Match.kickoffSide = 0;
      Match.homeTeam.leftToRight = true;
      Match.awayTeam.leftToRight = false;
      Match.homeTeam.goals = 1;
      Match.awayTeam.goals = 1;
      set("extraTimeEnabled", true);
      set("penalties", true);
   }

   @Test
   public void halfTimeChangesEndsAndKickOff() {
      GameCanvas.matchPeriod = 1;
      assertFalse(GameCanvas.canEndMatch());
      // Ending the first half swaps both teams' directions and the kick-off side, sets Match.state
      // to 2, and starts the clock at 45.
      GameCanvas.finishPeriod();
      assertEquals(2, GameCanvas.matchPeriod);
      assertEquals(1, Match.kickoffSide);
      assertFalse(Match.homeTeam.leftToRight);
      assertTrue(Match.awayTeam.leftToRight);
      assertEquals(2, Match.state);
      assertEquals("the clock starts at 45", 45, GameCanvas.minutes);
      assertEquals("a 45 minute half", 45, getInt("periodLength"));
   }

   @Test
   public void fullTimeEndsTheMatchUnlessLevelWithExtraTime() {
      GameCanvas.matchPeriod = 2;
      // At 1-1 with extra time on, the match cannot end; with it off, a level match ends; at 2-1
      // it always ends.
      assertFalse("level, extra time", GameCanvas.canEndMatch());
      set("extraTimeEnabled", false);
      assertTrue("level, no extra time", GameCanvas.canEndMatch());
      set("extraTimeEnabled", true);
      Match.homeTeam.goals = 2;
      assertTrue("a winner", GameCanvas.canEndMatch());
   }

   @Test
   public void extraTimeHasTwoHalvesOfFifteenMinutes() {
      GameCanvas.matchPeriod = 2;
      // Extra time starts with the clock at 0 and 15-minute periods; after its first half the
      // clock shows 15.
      GameCanvas.finishPeriod();
      assertEquals(3, GameCanvas.matchPeriod);
      assertEquals(15, getInt("periodLength"));
      assertEquals(0, GameCanvas.minutes);
      assertFalse(GameCanvas.canEndMatch());
      GameCanvas.finishPeriod();
      assertEquals(4, GameCanvas.matchPeriod);
      assertEquals(15, GameCanvas.minutes);
   }

   @Test
   public void levelAfterExtraTimeGoesToPenalties() {
      GameCanvas.matchPeriod = 4;
      assertFalse(GameCanvas.canEndMatch());
      // A level score after period 4 moves to period 99 and state 8, with no kicks taken and home
      // kicking first.
      GameCanvas.finishPeriod();
      assertEquals(99, GameCanvas.matchPeriod);
      assertEquals(8, Match.state);
      assertEquals(0, Match.penaltyCount);
      assertSame("home kicks first", Match.homeTeam, Match.kicker);
      assertTrue(GameCanvas.canEndMatch());
      set("penalties", false);
      GameCanvas.matchPeriod = 4;
      // With penalties off, a level match can end after period 4.
      assertTrue("no penalties: a draw", GameCanvas.canEndMatch());
   }

   @Test
   public void theShootOutEndsWhenOneSideCannotCatchUp() {
      // Each call takes one more away kick. With 5 kicks taken and 3-1, a miss leaves 3-1 after 6
      // kicks; away can still reach 3, so the state stays 8. At 3-0 away can reach at most 2, so
      // it is 9. After 11 kicks at 5-4, an away goal levels at 5-5 and play goes on (8); a miss
      // ends it at 5-4 (9).
      assertEquals("3-1 after 6 kicks, 2 each to come", 8, shootOutAfter(5, 3, 1, false));
      assertEquals("3-0 after 6 kicks", 9, shootOutAfter(5, 3, 0, false));
      assertEquals("sudden death: level after 12", 8, shootOutAfter(11, 5, 4, true));
      assertEquals("sudden death: ahead after 12", 9, shootOutAfter(11, 5, 4, false));
   }

   /** Match state after an away kick that scored or not, with the given kicks and goals before. */
   private static int shootOutAfter(int kicks, int home, int away, boolean scored) {
      // Sets up a finished away kick with the ball free, then runs one update with stateTimer at
      // 60 and returns the state it decides.
      GameCanvas.matchPeriod = 99;
      Match.homeTeam.goals = home;
      Match.awayTeam.goals = away;
      Match.penaltyCount = kicks;
      Match.kicker = Match.awayTeam;
      Match.goalScored = scored;
      Unit.ballHolder = null;
      Match.state = 0;
      Match.stateTimer = 60;
      Match.update();
      return Match.state;
   }
}
