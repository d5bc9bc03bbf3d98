/*
 * Plays one friendly from the main menu through its settings and into the match, then tests what
 * the player does in that match. The methods run in name order on one running program, each taking
 * up the match where the last left it. They press keys on the canvas, wait on frame counts and
 * game states, and place players and the ball by writing static fields between frames. The last
 * test ends the match with a penalty shoot-out and returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A friendly set up through its menus, and in its match the pause, the player's keys, a goal with
 * its replay, and the human's penalty when it is level after extra time. One program, in name
 * order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendlyMatchTest extends Harness {

   @Test
   public void a_friendlySetsLengthRulesTeamsKitsLineUpAndTactics() {
      mainMenu();
      mainMenuEntry(1);
      waitMenu(102);
      press(LEFT);
      // Left from the default length reaches the first, level 0.
      assertEquals("the shortest length", 0, getInt("difficulty"));
      press(DOWN, DOWN, RIGHT);
      // The right press is taken back by the left press below, so the friendly keeps extra time.
      assertEquals("without extra time", 1, getInt("extraTimeChoice"));
      press(LEFT, FIRE);
      waitMenu(103);
      // Level 0 gives 3 × 60000 = 180000 milliseconds a match.
      assertEquals("3 minutes a match", 180000, getInt("matchLengthMillis"));
      assertTrue("extra time", (Boolean) get("extraTimeEnabled"));
      assertTrue("penalties", (Boolean) get("penalties"));
      press(RIGHT, FIRE, RIGHT, RIGHT, FIRE);
      waitMenu(104);
      int[] teams = (int[]) get("selection");
      // The presses move each side one and two teams to the right of team 0 in turn.
      assertEquals(1, teams[0]);
      assertEquals(2, teams[1]);
      int kit = GameCanvas.kitChoice;
      press(RIGHT);
      // Kits cycle through four, so from kit 3 the right press gives kit 0.
      assertEquals((kit + 1) % 4, GameCanvas.kitChoice);
      press(FIRE);
      waitMenu(109);
      press(FIRE);
      waitMenu(108);
      choose(1);
      waitMenu(105);
      String first = GameCanvas.squadNames[0][1];
      String second = GameCanvas.squadNames[0][2];
      // Marking the first and second players of squad 0 with fire swaps them.
      press(DOWN, FIRE, DOWN, FIRE);
      assertEquals("the marked players swap", second, GameCanvas.squadNames[0][1]);
      assertEquals(first, GameCanvas.squadNames[0][2]);
      press(BACK);
      waitMenu(108);
      choose(2);
      waitMenu(107);
      int formation = GameCanvas.formation;
      press(RIGHT);
      assertEquals(formation + 1, GameCanvas.formation);
      press(DOWN, RIGHT, FIRE);
      waitMenu(108);
      // Down then right selects the tactics preset stored as an attack bias of -4.
      assertEquals("the attacking preset", -4, Match.homeTeam.attackBias);
      choose(0);
      waitFor("the demo", 30000, () -> GameCanvas.screenState == 4);
      // OK leaves the demo for the match with the chosen settings.
      press(OK);
      kickOff();
      // Mode 0 is expected once the kick-off has been taken.
      assertEquals(0, GameCanvas.gameMode);
   }

   @Test
   public void b_pauseMenuAndHidingStopTheMatch() {
      playOn();
      press(OK);
      waitMenu(3);
      // The clock is compared in whole seconds, minutes times sixty plus seconds.
      int clock = GameCanvas.minutes * 60 + GameCanvas.seconds;
      frames(20);
      assertEquals("the clock stops", clock, GameCanvas.minutes * 60 + GameCanvas.seconds);
      // Quit the match? No.
      choose(2);
      waitMenu(124);
      press(FIRE);
      waitMenu(3);
      choose(0);
      waitFor("play again", 5000, () -> GameCanvas.screenState == 4);
      // Hiding the canvas must pause the match by itself, showing pause menu 3 on screen 2.
      GloftRF05.canvas.hideNotify();
      assertEquals("hiding pauses", 3, GameCanvas.menuState);
      assertEquals(2, GameCanvas.screenState);
      sleep(100);
      long frame = GameCanvas.frameTime;
      sleep(300);
      // The frame counter stays the same for 300 ms, so no frame runs while hidden.
      assertEquals("no frames while hidden", frame, GameCanvas.frameTime);
      GloftRF05.canvas.showNotify();
      frames(3);
      assertEquals("still paused when shown", 3, GameCanvas.menuState);
      press(FIRE);
      waitFor("play again", 5000, () -> GameCanvas.screenState == 4);
   }

   @Test
   public void c_arrowsMoveFirePassesShootsAndTackles() {
      // An opponent may win the ball on the run, or the half may end: then play on and run again.
      int tries = 0;
      do {
         playOn();
         giveBall(Unit.activeUnit, 0, 0);
         hold(RIGHT, 6);
      } while ((Unit.activeUnit == null || Match.passTarget == null) && ++tries < 5);
      Unit player = Unit.activeUnit;
      // Direction 3 is the value for facing right after holding right.
      assertEquals("facing right", 3, player.direction);
      assertTrue("runs right on the screen", player.posX > 0 && player.posY > 0);
      Unit mate = Match.passTarget;
      assertSame("a team-mate is marked for the pass", Match.homeTeam, mate.team);
      press(FIRE);
      waitFor("the pass", 2000, () -> Unit.ballHolder != player);
      assertSame(player, Unit.lastTouch);
      assertTrue("a pass along the ground or a lob, not a shot", Entity.ballState == 4 || Entity.ballState == 1);
      Entity ball = Entity.matchBall;
      assertTrue("towards the marked team-mate",
            (long) ball.velX * (mate.posX - player.posX) + (long) ball.velY * (mate.posY - player.posY) > 0);

      // The passer is busy for some frames after his kick.
      frames(10);
      playOn();
      // Three tackles in four win the ball.
      Unit tackler = Match.homeTeam.players[5];
      // Up to eight tackles are tried, stopping once the tackler holds the ball.
      for (int i = 0; i < 8 && Unit.ballHolder != tackler; i++) {
         frames(12);
         // The keys pass to the player nearest the ball once the one under them is free.
         waitFor("the tackler under the keys", 5000, () -> {
            // The positions are written again on every poll, since the game keeps moving them
            // while the test waits.
            tackler.posX = 0;
            tackler.posY = -60000;
            giveBall(Match.awayTeam.players[9], 2048, -60000);
            return Unit.activeUnit == tackler;
         });
         press(FIRE);
         assertEquals("fire without the ball tackles", 5, tackler.action);
      }
      assertSame("a tackle wins the ball", tackler, Unit.ballHolder);
      int[] name = nameBox();

      frames(10);
      playOn();
      Unit shooter = Match.homeTeam.players[player == Match.homeTeam.players[9] ? 8 : 9];
      // The goal line lies at 135168 on the side the home team attacks; four fifths of it puts the
      // shooter at 108134.
      int goalLine = Match.homeTeam.leftToRight ? 135168 : -135168;
      giveBall(shooter, goalLine * 4 / 5, 0);
      assertFalse("the box under the stamina bar names the new player", Arrays.equals(name, nameBox()));
      // The key is pressed and released by hand to hold it across ten frames.
      GloftRF05.canvas.keyPressed(FIRE);
      frames(10);
      assertEquals("held fire charges a shot", 2, Unit.chargeState);
      int power = Unit.power;
      assertTrue(power > 0);
      GloftRF05.canvas.keyReleased(FIRE);
      frames(2);
      assertSame(shooter, Unit.lastTouch);
      // The ball's horizontal speed has the same sign as the goal line, so the shot heads for that
      // goal.
      assertTrue("at the goal", (long) Entity.matchBall.velX * goalLine > 0);
      // The power kept after release is at least the value read while charging.
      assertTrue(Unit.previousPower >= power);
   }

   @Test
   public void d_aGoalIsReplayedWithItsPlayersThenTheSideThatConcededKicksOff() {
      playOn();
      betweenFrames();
      // Freeing the ball and placing it at 138240, beyond the goal line at 135168, scores for the
      // home side.
      Unit.ballHolder = null;
      Entity.placeAt(Match.homeTeam.leftToRight ? 138240 : -138240, 0);
      waitFor("the goal", 2000, () -> Match.state == 1);
      waitMenu(50);
      frames(3);
      // More than three drawing commands are expected, so the replay frames carry more than a bare
      // frame.
      assertTrue("the replayed frames draw the players and the ball", getInt("commandLength") > 3);
      GloftRF05.canvas.hideNotify();
      // Hiding during the replay moves it to menu 52.
      assertEquals("hiding pauses the replay", 52, GameCanvas.menuState);
      GloftRF05.canvas.showNotify();
      choose(1);
      waitMenu(53);
      press(DOWN, FIRE);
      waitMenu(52);
      choose(0);
      waitMenu(50);
      press(FIRE);
      waitFor("the match after the replay", 5000, () -> GameCanvas.screenState == 4);
      waitFor("the kick-off", 10000, () -> Match.state == 2 && Match.taker != null);
      // The away side conceded, so it takes the kick-off.
      assertEquals("the side that conceded kicks off", Match.awayTeam, Match.taker.team);
   }

   @Test
   public void e_levelAfterExtraTimeTheHumanTakesHisPenaltyWithFire() {
      playOn();
      betweenFrames();
      // Setting the period to 4 makes the whistle below end extra time with the score at 1-1.
      GameCanvas.matchPeriod = 4;
      endPeriod(1, 1);
      waitFor("the first kicker", 5000, () -> Match.state == 8 && Match.phase == 8);
      assertSame(Match.homeTeam, Match.kicker);
      // Holding fire for eight frames takes the human side's first penalty.
      hold(FIRE, 8);
      waitFor("the first kick", 10000, () -> Match.penaltyCount == 1);
      // Six goals ahead, the home side has won once the away side has taken its next kick.
      Match.homeTeam.goals = Match.awayTeam.goals + 6;
      // A lead of six cannot be caught, so the shoot-out ends and the result screen follows.
      waitMenu(106);
      press(OK);
      waitMenu(101);
   }

   /** The pixels of the box under the stamina bar. */
   private static int[] nameBox() {
      // The box is 100 by 9 pixels, so 900 values are read from its top-left corner.
      int[] rgb = new int[900];
      ((Image) get("playerNameImage")).getRGB(rgb, 0, 100, 0, 0, 100, 9);
      return rgb;
   }

   private static void giveBall(Unit u, int x, int y) {
      // Waiting for the gap between frames lets the next frame read the new positions whole.
      betweenFrames();
      u.posX = x;
      u.posY = y;
      Unit.ballHolder = u;
      Unit.lastTouch = u;
      // A fresh possession: the computer does not pass at once.
      Unit.touchCount = 0;
      // Two frames let the game take up the ball holder before the test carries on.
      frames(2);
   }
}
