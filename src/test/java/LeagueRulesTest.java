/*
 * Checks the league's round-robin, the points of one played round and the order of the table,
 * using the game's fields and methods by name through the harness. Before each test a 32-team
 * league is built from scratch. The player's team is set to team 3, both as playerSlot and as the
 * first selection, and the round and ranking assertions depend on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The league's fixtures, the points of a round and the table's order. */
public class LeagueRulesTest extends Harness {

   @BeforeClass
   public static void program() {
      load();
   }

   @Before
   public void newLeague() {
      set("careerType", 2);
      set("competitionIndex", 0);
      set("competitionSize", 32);
      // The setup steps run only after careerType, competitionIndex and competitionSize have been
      // set.
      call("allocateLeagueTables");
      call("initLeagueTeams");
      call("buildLeagueSchedule");
      call("resetLeague");
      set("playerSlot", 3);
      ((int[]) get("selection"))[0] = 3;
   }

   @Test
   public void everyTeamMeetsEveryOtherOnceAndPlaysOnceARound() {
      // Only cells with i < j are read; each holds the round in which team i meets team j.
      byte[][] fixtures = (byte[][]) get("fixtureRounds");
      // Thirty-two teams have 31 opponents each, so the rounds run from 1 to 31.
      for (int round = 1; round < 32; round++) {
         int[] games = new int[32];
         for (int i = 0; i < 32; i++) {
            for (int j = i + 1; j < 32; j++) {
               assertTrue(fixtures[i][j] >= 1 && fixtures[i][j] <= 31);
               if (fixtures[i][j] == round) {
                  games[i]++;
                  games[j]++;
               }
            }
         }
         for (int t = 0; t < 32; t++) {
            // Together with the range check above, one game per team in each of 31 rounds means
            // every pair meets exactly once.
            assertEquals("team " + t + " in round " + round, 1, games[t]);
         }
      }
   }

   @Test
   public void aRoundGivesThreePointsForAWinAndOneForADraw() {
      set("currentRound", 1);
      set("lastResult", (byte) 3);
      Match.homeTeam.goals = 2;
      Match.awayTeam.goals = 0;
      call("playLeagueRound");
      byte[][] table = (byte[][]) get("teamTable");
      int difference = 0;
      for (int t = 0; t < 32; t++) {
         byte[] row = table[t];
         // Bytes 2, 3 and 4 of a row count games that add 3, 1 and 0 points to byte 1; exactly one
         // of them is 1 after a round.
         assertEquals("one game each", 1, row[2] + row[3] + row[4]);
         assertEquals("points of team " + t, 3 * row[2] + row[3], row[1]);
         difference += GameCanvas.readShort(row, 5);
      }
      assertEquals("goals for and against balance", 0, difference);
      assertEquals("the player's win", 3, table[3][1]);
      assertEquals(2, GameCanvas.readShort(table[3], 5));
   }

   @Test
   public void theTableRanksByPointsThenGoalDifference() {
      byte[][] table = (byte[][]) get("teamTable");
      table[7][1] = 6;
      table[3][1] = 4;
      // Byte 6 lies inside the short read at offset 5. Teams 3 and 12 are level on 4 points behind
      // team 7's 6, and 12's larger difference puts it second, so the player's team 3 is at index
      // 2.
      table[3][6] = 1;
      table[12][1] = 4;
      table[12][6] = 5;
      call("rankLeagueTable");
      byte[] order = (byte[]) get("rankOrder");
      assertEquals(7, order[0]);
      assertEquals("more goal difference first", 12, order[1]);
      assertEquals(3, order[2]);
      assertEquals("the player's place", 2, getInt("leaguePosition"));
   }
}
