/*
 * Checks what happens when the ball leaves the pitch in open play, and two cases where a restart
 * is taken or the ball is handed on. Before each test the positions are reset and the match is in
 * period 1, in state 0, with no ball holder and a home player as the last to touch. As the
 * assertions show, state 3 is a throw-in, 4 a goal kick, 5 a corner and 1 a goal. Each test reads
 * the taker, the spot, the phase or the ball's velocity after the moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the ball's move decides when it leaves the pitch in open play: a throw-in, a goal kick, a
 * corner or a goal. The home side attacks +x and touched the ball last.
 */
public class RestartRulesTest extends Harness {

   @BeforeClass
   public static void program() {
      load();
   }

   @Before
   public void openPlay() {
      GameCanvas.matchPeriod = 1;
      Match.kickoffSide = 0;
      Match.homeTeam.leftToRight = true;
      Match.awayTeam.leftToRight = false;
      Match.homeTeam.goals = 0;
      Match.awayTeam.goals = 0;
      Match.resetPositions();
      Match.state = 0;
      Unit.ballHolder = null;
      Unit.lastTouch = Match.homeTeam.players[9];
   }

   /** The ball comes from the middle and stays at (x, y) for some moves. */
   private static void ballAt(int x, int y, int moves) {
      // One move from (0, 0) gives the ball an earlier position inside the pitch before it is put
      // at (x, y).
      Entity.placeAt(0, 0);
      Entity.matchBall.move();
      Entity.placeAt(x, y);
      for (int i = 0; i < moves; i++) {
         Entity.matchBall.move();
      }
   }

   @Test
   public void overTheTouchLineTheOtherSideThrowsIn() {
      // At y 90000 the ball is past the touch line. The throw is taken at y 87040, inside that
      // line.
      ballAt(20000, 90000, 2);
      assertEquals(3, Match.state);
      assertSame(Match.awayTeam, Match.taker.team);
      assertEquals(87040, Match.spotY);
   }

   @Test
   public void overTheGoalLineItAttacksTheKeeperKicksOut() {
      // At x 140000 and y 30000 the ball is past the goal line home attacks but wide of the goal,
      // so the away keeper takes the kick.
      ballAt(140000, 30000, 2);
      assertEquals(4, Match.state);
      assertSame(Match.awayTeam.keeper, Match.taker);
   }

   @Test
   public void overItsOwnGoalLineTheOtherSideTakesACorner() {
      // Home touched the ball last behind its own goal line, so away takes the corner from
      // (-134400, 85248).
      ballAt(-140000, 30000, 2);
      assertEquals(5, Match.state);
      assertSame(Match.awayTeam, Match.taker.team);
      assertEquals(-134400, Match.spotX);
      assertEquals(85248, Match.spotY);
   }

   @Test
   public void inTheGoalItScoresAndTheOtherSideKicksOffNext() {
      // At (138000, 0) the ball is in the goal home attacks. The state turns to 1, home's goals
      // rise to 1 and scorer reads 0.
      ballAt(138000, 0, 2);
      assertEquals(1, Match.state);
      assertEquals(1, Match.homeTeam.goals);
      assertEquals(0, Match.scorer);
   }

   @Test
   public void theHumansTakerWaitsOnTheBallWithTheCursorsShownTheComputersPlaysOn() {
      Match.homeTeam.controller = 0;
      Match.awayTeam.controller = 1;
      for (int side = 0; side < 2; side++) {
         Match.state = 0;
         Unit.ballHolder = null;
         // The other side touched the ball last, so team `side` takes the throw. Its taker is put
         // on the spot before one update.
         Unit.lastTouch = Match.teams[1 - side].players[9];
         ballAt(20000, 90000, 2);
         Match.taker.posX = Match.spotX;
         Match.taker.posY = Match.spotY;
         Match.update();
         // Home, with controller 0, reaches phase 6; away, with controller 1, reaches phase 1.
         assertEquals(side == 0 ? 6 : 1, Match.phase);
      }
   }

   @Test
   public void aSlowBallOffThePostBouncesWithoutAFault() {
      // A ball placed at this point with ballState 4 and velX 200 has a changed velX after one
      // physics step.
      Entity.placeAt(135040, -9728);
      Entity.ballState = 4;
      Entity.matchBall.velX = 200;
      Entity.matchBall.updatePhysics();
      assertTrue("off the post", Entity.matchBall.velX != 200);
   }

   @Test
   public void oneMoveOutsideIsNotYetOut() {
      // One move outside leaves the state at 0; the earlier tests need two.
      ballAt(20000, 90000, 1);
      assertEquals(0, Match.state);
   }

   @Test
   public void inTheShootOutOnlyTheGoalCounts() {
      // In period 99, three moves past the touch line still leave state 0. A ball in the goal sets
      // goalScored but adds nothing to home's goals.
      GameCanvas.matchPeriod = 99;
      Match.goalScored = false;
      ballAt(20000, 90000, 3);
      assertEquals(0, Match.state);
      ballAt(138000, 0, 2);
      assertEquals(0, Match.state);
      assertTrue(Match.goalScored);
      assertEquals("the shoot-out counts its own goals", 0, Match.homeTeam.goals);
   }

   @Test
   public void theKeeperHoldsACaughtBallASecondThenThrowsItOutAlsoWithoutTeamMates() {
      Unit keeper = Match.awayTeam.keeper;
      Match.awayTeam.controller = 1;
      // As a match sets it.
      GameCanvas.speedScale = 256;
      // Team-mates on the pitch, then none as in training.
      for (int absent = 0; absent < 2; absent++) {
         for (int i = 1; i < 11; i++) {
            // Timer 0 leaves the outfield players on the pitch; timer 1 makes them absent.
            Match.awayTeam.players[i].timer = absent;
         }
         keeper.posX = 130000;
         keeper.posY = 0;
         keeper.action = 7;
         Unit.ballHolder = keeper;
         for (int i = 0; i < 10; i++) {
            // Ten updates after the catch the keeper still holds the ball, and twenty more release
            // it with a negative velX, since away attacks toward -x.
            keeper.update();
         }
         assertSame("held", keeper, Unit.ballHolder);
         for (int i = 0; i < 20; i++) {
            keeper.update();
         }
         assertNull("thrown out", Unit.ballHolder);
         assertTrue("up the pitch", Entity.matchBall.velX < 0);
      }
      // Restores timer 0 so the away players are back on the pitch for the tests that follow.
      for (int i = 1; i < 11; i++) {
         Match.awayTeam.players[i].timer = 0;
      }
   }
}
