/*
 * Drives a single cup and then a single league through the game's own menus, reading its static
 * state and saved records by reflection through the harness. The methods run in name order and
 * each starts where the last one stopped, so they share one running program and one set of record
 * stores. Saving is checked by reading record 1 of each store, and a restart is imitated by
 * clearing the fields the menus would otherwise still hold. The cup is played to its end so that
 * the last test finds its winner in the hall of fame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cup and the league through their menus, each with a match, its saved progress found again,
 * the cup won and the hall of fame that the coach's name fills. One program, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompetitionTest extends Harness {

   @Test
   public void a_cupDrawsGroupsPlaysAMatchAndSavesTheRound() throws Exception {
      mainMenu();
      mainMenuEntry(2);
      waitMenu(123);
      choose(0);
      newGameAs("AD");
      // Above the easy level the teams keep their order in the draw: team 9 plays in group C.
      press(DOWN, RIGHT, FIRE);
      waitMenu(113);
      // Slot 9 lies in group C because groups are four slots each: 9 / 4 = 2, the third group.
      assertEquals(9, getInt("playerSlot"));
      assertEquals(9, ((byte[]) get("slotTeams"))[9]);
      press(FIRE);
      waitMenu(114);
      // Round 1 pairs each slot with its neighbour in the pair: 9 ^ 1 = 8.
      assertEquals("round 1: the other team of the pair", 8, getInt("opponentSlot"));
      assertEquals("group C on show", 2, getInt("cursor"));
      playMatch(true);
      waitMenu(115);
      // Record layout read here: byte 0 the round just played, byte 1 the player's slot, then
      // seven bytes per slot from byte 3 with points second, so slot 9's points sit at 3 + 63 + 1
      // = 67.
      byte[] saved = record("cup_sav0");
      assertEquals("round saved", 1, saved[0]);
      assertEquals(9, saved[1]);
      assertEquals("three points saved", 3, saved[3 + 9 * 7 + 1]);
      press(FIRE);
      waitMenu(114);
      // Slot 9 meets slot 11 (9 + 2) in round 2, after meeting slot 8 in round 1.
      assertEquals("round 2: two places away in the group", 11, getInt("opponentSlot"));
   }

   @Test
   public void b_cupProgressIsFoundAgainAfterARestart() {
      backToMainMenu();
      // A new start of the program knows nothing of the cup.
      call("resetCup");
      set("playerSlot", 0);
      set("groupIndex", 0);
      set("coachName", null);
      // Clearing the draw and the chosen team makes the values checked below come only from the
      // save.
      java.util.Arrays.fill((byte[]) get("slotTeams"), (byte) 0);
      ((int[]) get("selection"))[0] = 0;
      mainMenuEntry(2);
      waitMenu(123);
      choose(0);
      waitMenu(110);
      assertEquals("the round comes back from the save", 1, getInt("currentRound"));
      assertEquals(9, getInt("playerSlot"));
      assertEquals("the player's team", 9, ((int[]) get("selection"))[0]);
      assertEquals(9, ((byte[]) get("slotTeams"))[9]);
      assertEquals("AD", get("coachName"));
      // Column 1 of the team table holds the points, three for the win in round 1.
      assertEquals(3, ((byte[][]) get("teamTable"))[9][1]);
      // Entry 1 continues the saved cup instead of starting a new one.
      choose(1);
      waitMenu(114);
      assertEquals(11, getInt("opponentSlot"));
   }

   @Test
   public void c_cupLastGroupMatchLeadsToTheGroupTablesAndTheLastSixteen() throws Exception {
      continueCupFrom(2);
      waitMenu(114);
      // Round 3 leaves slot 10, the last of the group 8 to 11 still unplayed by slot 9.
      assertEquals("round 3: the last one of the group", 10, getInt("opponentSlot"));
      playMatch(true);
      waitMenu(115);
      assertEquals(3, record("cup_sav0")[0]);
      press(FIRE);
      // After the last group round the group tables are shown, opening on the player's group.
      waitMenu(126);
      assertEquals("the player's group", 2, getInt("cursor"));
      press(FIRE);
      waitMenu(113);
      assertFalse("through to the knock-outs", (Boolean) get("eliminated"));
      press(FIRE);
      waitMenu(114);
      byte[] bracket = (byte[]) get("bracketSlots");
      int place = 0;
      while (bracket[place] != 9) {
         place++;
      }
      assertTrue(place < 16);
      // Pairs in the last 16 stand side by side in the bracket, so flipping the low bit gives the
      // opponent: place 6 faces place 7.
      assertEquals("the other team of the pair in the last 16", bracket[place ^ 1], getInt("opponentSlot"));
   }

   @Test
   public void d_cupWonMakesTheChampion() {
      // Rounds before 7 are settled without the match screens, leaving only the final to be
      // confirmed.
      continueCupFrom(7);
      waitMenu(113);
      press(FIRE);
      // The cup won leads to menu 125, the screen that main menu entry 5 opens in the next test.
      waitMenu(125);
   }

   @Test
   public void e_hallOfFameShowsTheCoachOfTheCup() throws Exception {
      // The single hall of fame entry was added by the cup won in the last test.
      assertEquals(1, getInt("hallOfFameCount"));
      backToMainMenu();
      mainMenuEntry(5);
      waitMenu(125);
      byte[] entry = ((byte[][]) get("hallOfFame"))[0];
      // Entry layout: byte 0 the competition index, byte 1 the winning team, bytes 2 and 3 the
      // coach's name, byte 4 zero.
      assertEquals("class A cup", 0, entry[0]);
      assertEquals("won by team 9", 9, entry[1]);
      assertEquals("coach AD", "AD", new String(entry, 2, 2, "US-ASCII"));
      assertEquals(0, entry[4]);
      byte[] saved = record("game_sav");
      // In the game save byte 144 holds the entry count and bytes 145 to 149 a copy of the entry.
      assertEquals(1, saved[144]);
      assertArrayEquals(new byte[] {0, 9, 'A', 'D', 0}, java.util.Arrays.copyOfRange(saved, 145, 150));
      backToMainMenu();
   }

   @Test
   public void f_leagueFixturesTableAndSavedRound() throws Exception {
      backToMainMenu();
      mainMenuEntry(3);
      waitMenu(123);
      choose(0);
      newGameAs("AD");
      press(RIGHT, RIGHT, FIRE);
      waitMenu(113);
      int slot = getInt("playerSlot");
      // Two presses to the right pick team 2 for the league.
      assertEquals(2, ((byte[]) get("slotTeams"))[slot]);
      press(FIRE);
      waitMenu(114);
      int opponent = ((int[]) get("selection"))[1];
      byte[][] fixtures = (byte[][]) get("fixtureRounds");
      // Fixtures are kept once per pair, in the row of the lower slot, as the number of the round
      // in which the two meet.
      assertEquals("round 1 pairs them", 1, fixtures[Math.min(slot, opponent)][Math.max(slot, opponent)]);
      playMatch(false);
      waitMenu(115);
      byte[][] table = (byte[][]) get("teamTable");
      assertEquals("a draw is a point", 1, table[slot][1]);
      int games = 0;
      for (int i = 0; i < 32; i++) {
         games += table[i][2] + table[i][3] + table[i][4];
      }
      // Columns 2 to 4 of each row count results, so after round 1 each of the 32 teams has
      // exactly one.
      assertEquals("every team played once", 32, games);
      byte[] saved = record("league_sav0");
      assertEquals(1, saved[0]);
      // The same seven-byte layout as the cup save, so the draw's single point is at 3 + slot * 7
      // + 1.
      assertEquals(1, saved[3 + slot * 7 + 1]);
      press(FIRE);
      waitMenu(114);
   }

   @Test
   public void g_leagueProgressIsFoundAgainAfterARestart() {
      int slot = getInt("playerSlot");
      // The player's row is copied before the reset so it can be compared with what the save gives
      // back.
      byte[] fixtures = ((byte[][]) get("fixtureRounds"))[slot].clone();
      backToMainMenu();
      // A new start of the program knows nothing of the league.
      call("resetLeague");
      set("fixtureRounds", null);
      mainMenuEntry(3);
      waitMenu(123);
      choose(0);
      waitMenu(110);
      assertEquals("the round comes back from the save", 1, getInt("currentRound"));
      assertEquals(1, ((byte[][]) get("teamTable"))[slot][1]);
      assertArrayEquals("and the fixtures", fixtures, ((byte[][]) get("fixtureRounds"))[slot]);
      choose(1);
      waitMenu(115);
      // Continuing moves straight to the results of round 2, with the round counter already
      // advanced.
      assertEquals(2, getInt("currentRound"));
      press(FIRE);
      waitMenu(114);
      assertFalse("still running", (Boolean) get("leagueFinished"));
   }

   /**
    * Opens the saved cup and continues it, the rounds before the given one played by the game's
    * own round code with the player's team winning each.
    */
   private static void continueCupFrom(int round) {
      backToMainMenu();
      mainMenuEntry(2);
      waitMenu(123);
      choose(0);
      waitMenu(110);
      set("lastResult", (byte) 3);
      // With lastResult at 3 and a 1-0 score every round played here is won by the player's side.
      Match.homeTeam.goals = 1;
      Match.awayTeam.goals = 0;
      // Starts from the round found in the save, so only the rounds still missing before the
      // target are played.
      for (int r = getInt("currentRound"); r < round; r++) {
         call("playCupRound");
         set("currentRound", r + 1);
      }
      // Entry 1 of the wait menu continues the cup from the round reached.
      choose(1);
   }

   /**
    * From the new-or-saved menu: a new game, the coach's name typed on the keypad, the normal
    * level.
    */
   private static void newGameAs(String name) {
      waitMenu(110);
      choose(0);
      waitMenu(117);
      for (char c : name.toCharArray()) {
         // Only 'A' is typed with key 2; any other character is typed with key 3.
         press(c == 'A' ? '2' : '3');
         frames(14);
      }
      // Two presses of fire take the name and leave the keypad screen for menu 102.
      press(FIRE, FIRE);
      waitMenu(102);
      assertEquals(name, get("coachName"));
      // The level is set to the one below the first, so the draw follows the order in which teams
      // were chosen.
      press(DOWN, RIGHT, FIRE);
      waitMenu(103);
   }

   /** From the round's table to the result of the player's match, won or drawn. */
   private static void playMatch(boolean win) {
      press(FIRE);
      waitMenu(116);
      press(FIRE);
      waitMenu(104);
      press(FIRE);
      waitMenu(109);
      press(FIRE);
      waitMenu(108);
      choose(0);
      kickOff();
      // The first call ends the first period with the score as it is; the second sets 1-0 or 0-0
      // at the final whistle.
      endPeriod();
      endPeriod(win ? 1 : 0, 0);
      waitMenu(106);
      press(FIRE);
   }
}
