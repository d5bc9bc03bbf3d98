import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** A competition and the settings saved to the record store and read back. */
public class SaveRulesTest extends Harness {

   @BeforeClass
   public static void program() {
      load();
   }

   @Test
   public void theFirstLoadOfAnEmptySlotCreatesIt() throws Exception {
      set("careerType", 2);
      set("bitPos", 0);
      call("syncRecordStore", false, "league_sav1");
      RecordStore rs = RecordStore.openRecordStore("league_sav1", false);
      assertEquals(1, rs.getNumRecords());
      assertEquals("a league record holds its fixtures", 1393, rs.getRecordSize(1));
      rs.closeRecordStore();
   }

   @Test
   public void aCupIsReadBackAsItWasSaved() throws Exception {
      set("careerType", 1);
      call("syncRecordStore", false, "cup_sav2");
      set("bitPos", 4);
      set("playerSlot", 9);
      set("boardSize", 32);
      set("coachName", "ZED");
      set("cupFinished", true);
      byte[][] table = (byte[][]) get("boardCells");
      table[9][1] = 7;
      table[9][5] = -1;
      table[9][6] = -3;
      byte[] bracket = (byte[]) get("boardState");
      bracket[20] = 9;
      byte[] teams = (byte[]) get("inputBuffer");
      teams[9] = 41;
      call("syncRecordStore", true, "cup_sav2");
      byte[] saved = record("cup_sav2");
      assertEquals(369, saved.length);
      assertEquals(4, saved[0]);
      assertEquals(9, saved[1]);

      call("resetRound");
      set("playerSlot", 0);
      set("coachName", "");
      set("cupFinished", false);
      teams[9] = 0;
      call("syncRecordStore", false, "cup_sav2");
      assertEquals(4, getInt("bitPos"));
      assertEquals(9, getInt("playerSlot"));
      assertEquals(9, ((int[]) get("selection"))[0]);
      assertEquals("ZED", get("coachName"));
      assertTrue((Boolean) get("cupFinished"));
      assertEquals(7, table[9][1]);
      assertEquals(-3, GameCanvas.readShort(table[9], 5));
      assertEquals(9, bracket[20]);
      assertEquals(41, teams[9]);
   }

   @Test
   public void aLeagueKeepsItsFixtures() {
      set("careerType", 2);
      set("boardSize", 32);
      call("allocateBoard");
      call("buildMoveTable");
      call("syncRecordStore", false, "league_sav2");
      byte[][] fixtures = (byte[][]) get("moveTable");
      byte[] row = fixtures[5].clone();
      call("syncRecordStore", true, "league_sav2");
      fixtures[5][6] = 0;
      call("syncRecordStore", false, "league_sav2");
      assertArrayEquals(row, ((byte[][]) get("moveTable"))[5]);
   }

   @Test
   public void resultsOfEveryTeamAndTheHallOfFameAreKept() {
      byte[] stats = (byte[]) get("teamStats");
      byte[][] fame = (byte[][]) get("highScores");
      // Wins of team 2 and draws of team 35, the last one whose results are saved.
      stats[8] = 5;
      stats[4 * 35 + 1] = 6;
      fame[0][2] = 'Q';
      set("highScoreCount", 1);
      set("delayTicks", 3);
      call("setFlag", true);
      stats[8] = 0;
      stats[4 * 35 + 1] = 0;
      fame[0][2] = 0;
      set("highScoreCount", 0);
      set("delayTicks", 0);
      call("setFlag", false);
      assertEquals(5, stats[8]);
      assertEquals(6, stats[4 * 35 + 1]);
      assertEquals('Q', fame[0][2]);
      assertEquals(1, getInt("highScoreCount"));
      assertEquals(3, getInt("delayTicks"));
   }
}
