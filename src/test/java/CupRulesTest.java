/*
 * Checks the cup's private rules by calling them directly through the harness, without its menus.
 * The program is launched once and, before each test, the cup is reset with the player in slot 0
 * holding team 0 and a 1-0 win for the player's side as the result of every match. Tests then play
 * group rounds or knock-out rounds and read the draw, the fixtures, the group tables and the
 * bracket. The bracket is checked as a flat array of 31 slots: 16 for the last 16, then 8, 4, 2
 * and the winner at index 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The cup's draw, its group fixtures and tables, and the knock-out bracket. */
public class CupRulesTest extends Harness {

   @BeforeClass
   public static void program() {
      load();
   }

   /**
    * Runs before each test so that no test sees the cup left by another.
    */
   @Before
   public void openCup() {
      set("careerType", 1);
      set("competitionIndex", 0);
      set("competitionSize", 32);
      set("playerSlot", 0);
      ((int[]) get("selection"))[0] = 0;
      set("lastResult", (byte) 3);
      Match.homeTeam.goals = 1;
      Match.awayTeam.goals = 0;
      call("resetCup");
   }

   @Test
   public void openCupDrawsThirtyTwoDifferentTeamsWithTheChosenOne() {
      set("competitionIndex", 2);
      set("cursor", 40);
      // With competition index 2 the draw picks 32 teams from 48 and must keep the team under the
      // cursor, here 40.
      call("shuffleOrder", true, 32, 48);
      byte[] teams = (byte[]) get("slotTeams");
      Set<Byte> drawn = new HashSet<>();
      for (int i = 0; i < 32; i++) {
         assertTrue(teams[i] >= 0 && teams[i] < 48);
         drawn.add(teams[i]);
      }
      assertEquals("all different", 32, drawn.size());
      assertTrue("the chosen team takes part", drawn.contains((byte) 40));
   }

   @Test
   public void classBCupDrawsItsSixteenTeamsInOrderWithoutShuffle() {
      set("competitionIndex", 1);
      // Without shuffling, class B's sixteen teams are the block from team 32 to 47.
      call("shuffleOrder", false, 16, 16);
      byte[] teams = (byte[]) get("slotTeams");
      for (int i = 0; i < 16; i++) {
         assertEquals(32 + i, teams[i]);
      }
   }

   @Test
   public void groupRoundsPairEveryTeamWithTheOtherThreeOnce() {
      Set<String> pairs = new HashSet<>();
      for (int round = 0; round < 3; round++) {
         set("currentRound", round);
         call("buildCupFixtures");
         // Each match takes four bytes, the two slots first, giving 16 matches for 32 teams per
         // round.
         byte[] fixtures = (byte[]) get("matchResults");
         Set<Integer> playing = new HashSet<>();
         for (int m = 0; m < 16; m++) {
            int a = fixtures[m * 4];
            int b = fixtures[m * 4 + 1];
            assertEquals("same group", a / 4, b / 4);
            assertTrue("once a round", playing.add(a) && playing.add(b));
            pairs.add(Math.min(a, b) + "-" + Math.max(a, b));
         }
      }
      // Eight groups of four have six pairs each, so three rounds cover 8 × 6 = 48 distinct pairs.
      assertEquals("6 pairs in each of 8 groups", 48, pairs.size());
   }

   @Test
   public void theTopTwoOfEachGroupGoThroughInOppositeHalves() {
      for (int round = 0; round < 3; round++) {
         set("currentRound", round);
         call("playCupRound");
      }
      byte[][] table = (byte[][]) get("teamTable");
      byte[] bracket = (byte[]) get("bracketSlots");
      Set<Byte> through = new HashSet<>();
      for (int i = 0; i < 16; i++) {
         through.add(bracket[i]);
      }
      assertEquals(16, through.size());
      for (int g = 0; g < 8; g++) {
         int half = -1;
         int slots = 0;
         int lowest = Integer.MAX_VALUE;
         int best = Integer.MIN_VALUE;
         for (int s = g * 4; s < g * 4 + 4; s++) {
            // Points weigh a thousand times the two-byte value at offset 5, so points decide and
            // that value only breaks ties.
            int score = table[s][1] * 1000 + GameCanvas.readShort(table[s], 5);
            if (through.contains((byte) s)) {
               lowest = Math.min(lowest, score);
               // Dividing by 8 gives the half of the 16 places: 0 to 7 the first, 8 to 15 the
               // second.
               int h = indexOf(bracket, s) / 8;
               assertTrue("group " + g + " split between the halves", h != half);
               half = h;
               // Winners stand first in each pair and runners-up second, so no two meet.
               slots += indexOf(bracket, s) % 2;
            } else {
               best = Math.max(best, score);
            }
         }
         // The lowest team through must score at least as high as the best team left out.
         assertTrue("group " + g + " sends its top two", lowest >= best);
         assertEquals("group " + g + " sends a winner and a runner-up", 1, slots);
      }
      // Slot 0 is the player's, who wins all three group matches.
      assertTrue("three wins top the group", through.contains((byte) 0));
      assertFalse((Boolean) get("eliminated"));
   }

   @Test
   public void knockOutRoundsHalveTheFieldUntilTheWinner() {
      byte[] bracket = (byte[]) get("bracketSlots");
      for (int i = 0; i < 16; i++) {
         // Even slots 0 to 30 fill the last 16, so slot 0, the player's, starts at place 0.
         bracket[i] = (byte) (i * 2);
      }
      for (int round = 3; round < 7; round++) {
         set("currentRound", round);
         call("playCupRound");
      }
      int from = 0;
      for (int size = 16; size > 1; size /= 2) {
         for (int m = 0; m < size / 2; m++) {
            // The winners of a round of size n starting at from follow at from + n; with size 16
            // the winner of pair m sits at 16 + m, taken from places 2m and 2m + 1.
            int winner = bracket[from + size + m];
            assertTrue("a team of the pair goes on", winner == bracket[from + m * 2] || winner == bracket[from + m * 2 + 1]);
         }
         from += size;
      }
      assertEquals("the player's team won every match", 0, bracket[30]);
      assertFalse((Boolean) get("eliminated"));
   }

   @Test
   public void aKnockOutDefeatEndsThePlayersCup() {
      byte[] bracket = (byte[]) get("bracketSlots");
      for (int i = 0; i < 16; i++) {
         bracket[i] = (byte) (i * 2);
      }
      set("lastResult", (byte) 1);
      // The away side keeps its single goal from the reset, so the player's side loses 0-1.
      Match.homeTeam.goals = 0;
      set("currentRound", 3);
      call("playCupRound");
      // Slot 2 sits beside the player's slot 0 in the first pair and takes the first place of the
      // next round.
      assertEquals("the other team goes on", 2, bracket[16]);
      assertTrue((Boolean) get("eliminated"));
   }

   @Test
   public void sixteenTeamCupSeedsItsQuarterFinals() {
      set("competitionIndex", 1);
      set("competitionSize", 16);
      for (int round = 0; round < 3; round++) {
         set("currentRound", round);
         call("playCupRound");
      }
      byte[] bracket = (byte[]) get("bracketSlots");
      Set<Byte> through = new HashSet<>();
      // A sixteen-team cup starts its knock-outs at the quarter-finals, places 16 to 23.
      for (int i = 16; i < 24; i++) {
         assertTrue(bracket[i] >= 0 && bracket[i] < 16);
         through.add(bracket[i]);
      }
      assertEquals("two of each of four groups", 8, through.size());
      assertEquals("nothing in the last 16", -1, bracket[0]);
   }

   /**
    * Returns the first index holding v, or -1 when v is absent.
    */
   private static int indexOf(byte[] a, int v) {
      for (int i = 0; i < a.length; i++) {
         if (a[i] == v) {
            return i;
         }
      }
      return -1;
   }
}
