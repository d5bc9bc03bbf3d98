import static org.junit.Assert.assertEquals;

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
      set("currentRound", 0);
      call("syncRecordStore", false, "league_sav1");
      RecordStore rs = RecordStore.openRecordStore("league_sav1", false);
      assertEquals(1, rs.getNumRecords());
      assertEquals("a league record holds its fixtures", 1393, rs.getRecordSize(1));
      rs.closeRecordStore();
   }

   @Test
   public void resultsOfEveryTeamAndTheHallOfFameAreKept() {
      byte[] stats = (byte[]) get("teamStats");
      byte[][] fame = (byte[][]) get("hallOfFame");
      // Wins of team 2 and draws of team 35, the last one whose results are saved.
      stats[8] = 5;
      stats[4 * 35 + 1] = 6;
      fame[0][2] = 'Q';
      // The tenth letter of a ten-letter coach name.
      fame[0][11] = 'Z';
      set("hallOfFameCount", 1);
      set("matchesPlayed", 3);
      call("syncSettings", true);
      stats[8] = 0;
      stats[4 * 35 + 1] = 0;
      fame[0][2] = 0;
      fame[0][11] = 0;
      set("hallOfFameCount", 0);
      set("matchesPlayed", 0);
      call("syncSettings", false);
      assertEquals(5, stats[8]);
      assertEquals(6, stats[4 * 35 + 1]);
      assertEquals('Q', fame[0][2]);
      assertEquals('Z', fame[0][11]);
      assertEquals(1, getInt("hallOfFameCount"));
      assertEquals(3, getInt("matchesPlayed"));
   }
}
