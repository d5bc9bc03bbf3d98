import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state machine: handleMenuInput acts on the current state, and setState resets the per-state
 * cursor and panel values.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int tick;
    private static boolean awaitingChoice = true;
    public static long lastTime = 0L;
    private static int[] lookupTable;
    private static byte[] dataBuffer = new byte[7301];
    public static String[] entries = new String[4];
    public static boolean entryChosen = false;
    public static int state;
    public static int resumeState = 101;
    static Graphics graphics;
    public static int mainMenuCursor = 0;
    private static boolean leagueFinished = false;
    public static int entryIndex;
    private static Image cachedImage = null;
    private static boolean paused = false;
    private static boolean resumed = false;
    private static int menuOffset;
    private static int cursor;
    private static int durationIndex = 1;
    private static int selectingSide = 0;
    /**
     * Holds team ids in friendly mode and competitionTeams slots in cup and league modes.
     */
    private static int[] selectedTeams = new int[2];
    static int markedItem = -1;
    private static int panelHeight = 0;
    private static int scrollPos = 0;
    private static boolean knockoutStage = false;
    private static char[] nameChars = new char[10];
    private static int nameLength = 0;
    private static int lastKey = -1;
    private static int panelWidth = 0;
    private static int animFrame;
    private static boolean quickMatch = false;
    private static int matchRule = 0;
    /**
     * 0..3; the bit split is described where it is cycled.
     */
    public static int kitChoice = 0;
    private static int tacticPreset = 2;
    private static int attackLevel = 5;
    private static int defenseLevel = 5;
    public static boolean inGame = false;
    private static int menuTimer = 0;
    private static int exitMode = 0;
    public static int formation = 0;
    private static boolean repaintNeeded = false;
    private static int recordIndex = 0;
    private static Widget[] widgets;
    private static int defaultAttackBias = -4;
    private static int defaultDefenseBias = 8;
    public static int loadMode;
    public static int formationCount;
    private static byte[] kitColors;
    public static int shuffleMode;
    private static final byte[] matchMinutes;
    private static int matchTimeMs;
    private static boolean extraTime;
    private static boolean penalties;
    private static byte[] bracketSlots;
    private static final byte[] bracketOffsets;
    static final short[] bracketSizes;
    private static byte[] competitionTeams;
    private static int round;
    private static int playerSlot;
    private static int opponentSlot;
    private static byte lastResult;
    private static boolean eliminated;
    private static int teamCount;
    private static int groupIndex;
    private static int gameMode;
    private static int competition;
    private static int leaguePosition;
    private static int recordCount;
    /**
     * Four bytes per team, indexed by team id.
     */
    private static byte[] teamStats;
    private static byte[][] records;

    private static void handleMenuInput() {
        switch (state) {
            case 101:
                if (isKeyPressed(8448)) {
                    mainMenuCursor = cursor;
                    quickMatch = false;
                    if (cursor == 0) {
                        // quick match with two random teams
                        quickMatch = true;
                        durationIndex = 0;
                        gameMode = 0;
                        // Team 48 appears only through this branch. The loop below redraws until
                        // the away side differs from the home side.
                        if (randomInt(0, 100) < 2) {
                            selectedTeams[0] = 48;
                        } else {
                            selectedTeams[0] = randomInt(0, 48);
                        }
                        do {
                            selectedTeams[1] = randomInt(0, 48);
                        } while (selectedTeams[0] == selectedTeams[1]);
                        setupTeam(0, selectedTeams[0], 0);
                        setupTeam(1, selectedTeams[1], 0);
                        extraTime = false;
                        penalties = false;
                        kitChoice = 0;
                        // When both default kits share a colour, the away side switches to its
                        // alternate (kitChoice 1 = home 0, away 1).
                        if (kitColors[0] == kitColors[1]) {
                            kitChoice = 1;
                            setupTeam(1, selectedTeams[1], 1);
                        }
                        setState(104);
                        return;
                    }
                    if (cursor == 1) {
                        setState(102);
                        gameMode = 0;
                        return;
                    }
                    if (cursor == 2) {
                        setState(123);
                        round = 0;
                        gameMode = 1;
                        return;
                    }
                    if (cursor == 3) {
                        setState(123);
                        round = 0;
                        gameMode = 2;
                        extraTime = false;
                        penalties = false;
                        return;
                    }
                    if (cursor == 4) {
                        setupTeam(0, 36, 0);
                        setupTeam(1, 37, 0);
                        loadMode = 2;
                        startLoading(6);
                        return;
                    }
                    if (cursor == 5) {
                        setState(125);
                        return;
                    }
                    if (cursor == 6) {
                        setState(120);
                        return;
                    }
                    if (cursor == 7) {
                        setState(127);
                        return;
                    }
                    if (cursor == 8) {
                        setState(119);
                        return;
                    }
                    if (cursor == 9) {
                        exitMode = 1;
                        setState(124);
                        return;
                    }
                }
                break;
            case 102:
                if (isKeyPressed(8448)) {
                    setState(103);
                    // Minutes become milliseconds. Example: 5 gives 5 * 60 * 1000 = 300000.
                    matchTimeMs = matchMinutes[durationIndex] * 60 * 1000;
                    if (gameMode == 0) {
                        // Only friendly mode takes extra time and penalties from matchRule, both
                        // true exactly when it is 0. Other modes leave them unchanged here.
                        penalties = extraTime = matchRule == 0;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(4096)) {
                    setState(101);
                    return;
                }
                break;
            case 103:
                if (isKeyPressed(8448)) {
                    repaintNeeded = true;
                    if (gameMode == 1 && selectingSide == 0) {
                        // Competition 2 passes teamCount + 16 as the third argument; competitions
                        // 0 and 1 pass teamCount. The loop below finds the slot that received the
                        // chosen team. If no slot matches, playerSlot keeps its previous value.
                        arrangeTeams(shuffleMode == 0, teamCount, teamCount + competition / 2 * 16);
                        for (int i = 0; i < teamCount; i++) {
                            if (competitionTeams[i] == cursor) {
                                selectedTeams[0] = i;
                                playerSlot = i;
                            }
                        }
                        // Slots come in groups of four. Example: slot 13 is in group 3.
                        groupIndex = playerSlot >> 2;
                        setState(113);
                        return;
                    }
                    if (gameMode == 2 && selectingSide == 0) {
                        arrangeTeams(shuffleMode == 0, teamCount, teamCount + competition / 2 * 16);
                        for (int i = 0; i < teamCount; i++) {
                            if (competitionTeams[i] == cursor) {
                                selectedTeams[0] = i;
                                playerSlot = i;
                            }
                        }
                        setState(113);
                    } else {
                        selectedTeams[selectingSide] = cursor;
                        if (selectingSide == 0) {
                            selectingSide++;
                            // The second side starts on team 0, or on team 1 when team 0 is
                            // already taken, so its default differs from the first side.
                            if (selectedTeams[0] == 0) {
                                cursor = 1;
                            } else {
                                cursor = 0;
                            }
                            selectedTeams[1] = cursor;
                            setupTeam(selectingSide, cursor, 0);
                        } else {
                            kitChoice = 0;
                            if (kitColors[0] == kitColors[1]) {
                                kitChoice = 1;
                                setupTeam(1, selectedTeams[1], 1);
                            }
                            setState(104);
                        }
                    }
                } else if (isKeyPressed(4096)) {
                    repaintNeeded = true;
                    if (selectingSide > 0) {
                        selectingSide--;
                        cursor = selectedTeams[selectingSide];
                        setupTeam(selectingSide, cursor, 0);
                    } else {
                        setState(102);
                    }
                }
                if (selectingSide < 2) {
                    // grid navigation over the team table, 8 teams per row
                    int rowLimit = (2 - cursor / 32) * 16;
                    // Rows hold 8 teams. Teams 0..31 form a first block of four rows, and teams
                    // 32..47 a second block of two rows. rowLimit is 32 in the first block and 16
                    // in the second. 85 is the union of the four masks tested below (1, 4, 16 and
                    // 64).
                    if (isKeyPressed(85)) {
                        repaintNeeded = true;
                        if (isKeyPressed(4)) {
                            // At the right column, friendly mode and competition 2 jump to the
                            // first team of the other block: (32 + 0) % 48 = 32 from the first
                            // block, (32 + 16) % 48 = 0 from the second. Elsewhere the cursor
                            // moves to the next row's start, and it stops on the block's last team
                            // (31 or 47).
                            if (cursor % 8 == 7) {
                                if (gameMode == 0) {
                                    cursor = (32 + rowLimit % 32) % 48;
                                } else if (competition == 2) {
                                    cursor = (32 + rowLimit % 32) % 48;
                                } else if (cursor != 32 + rowLimit % 32 - 1) {
                                    cursor++;
                                }
                            } else {
                                cursor++;
                            }
                        } else if (isKeyPressed(64)) {
                            // At the left column, friendly mode and competition 2 jump to column 7
                            // of the other block's top row (7 or 39). Elsewhere the cursor moves
                            // to the previous row's end, and it stops on the block's first team (0
                            // or 32).
                            if (cursor % 8 == 0) {
                                if (gameMode == 0) {
                                    cursor = cursor > 31 ? 7 : 39;
                                } else if (competition == 2) {
                                    cursor = cursor > 31 ? 7 : 39;
                                } else if (cursor != rowLimit % 32 * 2) {
                                    cursor--;
                                }
                            } else {
                                cursor--;
                            }
                        } else if (isKeyPressed(1)) {
                            // cursor % 32 / 8 is the row inside the current block. Up stops at row
                            // 0, and down stops at rowLimit / 8 - 1 (row 3 or row 1).
                            if (cursor % 32 / 8 > 0) {
                                cursor -= 8;
                            }
                        } else if (isKeyPressed(16) && cursor % 32 / 8 < rowLimit / 8 - 1) {
                            cursor += 8;
                        }
                        setupTeam(selectingSide, cursor, 0);
                        selectedTeams[selectingSide] = cursor;
                        return;
                    }
                }
                break;
            case 104:
                if (isKeyPressed(8448)) {
                    if (quickMatch) {
                        loadMode = 0;
                        startLoading(6);
                    } else {
                        setState(109);
                    }
                } else if (gameMode == 0 && isKeyPressed(4096)) {
                    if (quickMatch) {
                        setState(101);
                    } else {
                        setState(103);
                    }
                }
                if (isKeyPressed(68)) {
                    if (isKeyPressed(64)) {
                        // kitChoice runs 0..3. Its high bit is the home kit and its low bit the
                        // away kit: 2 gives home 1, away 0. 68 is the union of masks 4 and 64.
                        kitChoice = wrap(--kitChoice, 4);
                    } else {
                        kitChoice = wrap(++kitChoice, 4);
                    }
                    if (gameMode == 0) {
                        // In friendly mode selectedTeams holds team ids directly.
                        setupTeam(0, selectedTeams[0], kitChoice / 2);
                        setupTeam(1, selectedTeams[1], kitChoice % 2);
                        return;
                    }
                    // In cup and league modes selectedTeams holds slots, so they are mapped
                    // through competitionTeams to team ids.
                    setupTeam(0, competitionTeams[selectedTeams[0]], kitChoice / 2);
                    setupTeam(1, competitionTeams[selectedTeams[1]], kitChoice % 2);
                    return;
                }
                break;
            case 105:
                if (isKeyPressed(4096)) {
                    if (inGame) {
                        setState(3);
                    } else {
                        setState(108);
                    }
                    markedItem = -1;
                }
                moveCursor(11);
                if (isKeyPressed(256)) {
                    // The first press marks an item, and a press on a different item swaps the two
                    // and clears the mark. Pressing the marked item again keeps it marked.
                    if (markedItem == -1) {
                        markedItem = cursor;
                    } else if (markedItem != cursor) {
                        swapItems(markedItem, cursor);
                        markedItem = -1;
                    }
                    repaintNeeded = true;
                }
                if (isKeyPressed(512) && markedItem > 0) {
                    markedItem = -1;
                    return;
                }
                break;
            case 106:
                if (isKeyPressed(8448)) {
                    // update win/draw/loss counters of the player's team
                    if (gameMode == 0) {
                        setState(101);
                        // teamStats holds four bytes per team: wins at +0, draws at +1, losses at
                        // +2.
                        if (Match.home.goals > Match.away.goals && teamStats[4 * selectedTeams[0]] < 255) {
                            teamStats[4 * selectedTeams[0]]++;
                        } else if (Match.home.goals == Match.away.goals && teamStats[4 * selectedTeams[0] + 1] < 255) {
                            teamStats[4 * selectedTeams[0] + 1]++;
                        } else if (teamStats[4 * selectedTeams[0] + 2] < 255) {
                            teamStats[4 * selectedTeams[0] + 2]++;
                        }
                    } else {
                        if (Match.home.goals > Match.away.goals) {
                            // lastResult is 3 for a win, 2 for a draw and 1 for a loss. Round 7
                            // checks 1 to decide between states 112 and 113.
                            lastResult = 3;
                            if (teamStats[4 * competitionTeams[selectedTeams[0]]] < 255) {
                                teamStats[4 * competitionTeams[selectedTeams[0]]]++;
                            }
                        } else if (Match.home.goals == Match.away.goals) {
                            lastResult = 2;
                            if (teamStats[4 * competitionTeams[selectedTeams[0]] + 1] < 255) {
                                teamStats[4 * competitionTeams[selectedTeams[0]] + 1]++;
                            }
                        } else {
                            lastResult = 1;
                            if (teamStats[4 * competitionTeams[selectedTeams[0]] + 2] < 255) {
                                teamStats[4 * competitionTeams[selectedTeams[0]] + 2]++;
                            }
                        }
                        if (gameMode == 1) {
                            advanceCup();
                            round++;
                            // The 16-team competition (1) has one group round fewer in effect, so
                            // round 3 is skipped and knockouts start at 4.
                            if (round == 3 && competition == 1) {
                                round++;
                            }
                            // Progress is saved only while the cup is still running for the
                            // player.
                            if (round < 7 && !eliminated) {
                                accessSave(true, new StringBuffer().append("cup_sav").append(competition).toString());
                            }
                        } else {
                            recordLeagueResult();
                            accessSave(true, new StringBuffer().append("league_sav").append(competition).toString());
                        }
                    }
                    if (gameMode == 1) {
                        // Round 7 means every cup round has been played.
                        if (round == 7) {
                            setState(111);
                        } else {
                            setState(115);
                        }
                    } else if (gameMode == 2) {
                        setState(122);
                    } else {
                        setState(101);
                    }
                    refreshAfterMatch(true);
                    return;
                }
                break;
            case 107:
                if (isKeyPressed(4352)) {
                    // Preset 2 applies the stored default biases instead of the (0, 0) the level
                    // formula would give for 5/5.
                    if (tacticPreset == 2) {
                        Match.home.attackBias = defaultAttackBias;
                        Match.home.defenseBias = defaultDefenseBias;
                    } else {
                        // The subtraction binds before the shift, so the bias is (5 - attackLevel)
                        // * 2. Example: attackLevel 7 gives -4. Levels 0..10 map to biases
                        // -10..10, and level 5 maps to 0.
                        Match.home.attackBias = 5 - attackLevel << 1;
                        Match.home.defenseBias = defenseLevel - 5 << 1;
                    }
                    if (inGame) {
                        setState(3);
                    } else {
                        setState(108);
                    }
                }
                if (cursor == 0) {
                    if (isKeyPressed(4)) {
                        formation = wrap(++formation, formationCount);
                        Match.home.setFormation(formation);
                        repaintNeeded = true;
                    } else if (isKeyPressed(64)) {
                        formation = wrap(--formation, formationCount);
                        Match.home.setFormation(formation);
                        repaintNeeded = true;
                    }
                }
                if (cursor == 1) {
                    if (isKeyPressed(4)) {
                        tacticPreset = wrap(++tacticPreset, 5);
                    } else if (isKeyPressed(64)) {
                        tacticPreset = wrap(--tacticPreset, 5);
                    }
                    // Each preset fixes an attack/defence pair that sums to 10, from all-defence
                    // (0) to all-attack (4).
                    if (tacticPreset == 4) {
                        defenseLevel = 0;
                        attackLevel = 10;
                    } else if (tacticPreset == 3) {
                        defenseLevel = 3;
                        attackLevel = 7;
                    } else if (tacticPreset == 2) {
                        attackLevel = 5;
                        defenseLevel = 5;
                    } else if (tacticPreset == 1) {
                        defenseLevel = 7;
                        attackLevel = 3;
                    } else if (tacticPreset == 0) {
                        defenseLevel = 10;
                        attackLevel = 0;
                    }
                }
                if (cursor == 2) {
                    if (isKeyPressed(4) && attackLevel < 10) {
                        attackLevel++;
                    } else if (isKeyPressed(64) && attackLevel > 0) {
                        attackLevel--;
                    }
                    // Editing one level sets the other to its complement, so the two always sum to
                    // 10.
                    defenseLevel = 10 - attackLevel;
                } else if (cursor == 3) {
                    if (isKeyPressed(4) && defenseLevel < 10) {
                        defenseLevel++;
                    } else if (isKeyPressed(64) && defenseLevel > 0) {
                        defenseLevel--;
                    }
                    attackLevel = 10 - defenseLevel;
                }
                moveCursor(2);
                return;
            case 108:
                // The menu has 4 entries in friendly mode and 5 in either competition mode
                // ((gameMode + 1) >> 1 is 0 or 1).
                moveCursor(4 + (gameMode + 1 >> 1));
                if (isKeyPressed(8448)) {
                    if (cursor == 0) {
                        loadMode = 0;
                        startLoading(6);
                        return;
                    }
                    if (cursor == 1) {
                        setState(105);
                        return;
                    }
                    if (cursor == 2) {
                        setState(107);
                        return;
                    }
                    if (cursor == 3) {
                        // Entry 3 loads with mode 3 only in a competition. In friendly mode it
                        // returns to 101.
                        if (gameMode != 0) {
                            loadMode = 3;
                            startLoading(6);
                            return;
                        }
                        setState(101);
                        return;
                    }
                    setState(101);
                    return;
                }
                if (isKeyPressed(4096)) {
                    setState(109);
                    return;
                }
                break;
            case 109:
                if (isKeyPressed(8448)) {
                    setState(108);
                    return;
                }
                if (isKeyPressed(4096)) {
                    setState(104);
                    return;
                }
                break;
            case 110:
                moveCursor(2);
                if (isKeyPressed(4096)) {
                    setState(123);
                    return;
                }
                if (isKeyPressed(8448)) {
                    if (gameMode == 1) {
                        if (cursor == 0) {
                            // Competition 1 has 16 teams; competitions 0 and 2 have 32.
                            teamCount = 32 - competition % 2 * 16;
                            newCup();
                            setState(117);
                            knockoutStage = false;
                            return;
                        }
                        // Continuing is offered only when the loaded save has progress (round >
                        // 0).
                        if (round > 0) {
                            setState(111);
                            setupTeam(0, competitionTeams[playerSlot], 0);
                            return;
                        }
                        break;
                    }
                    if (cursor == 0) {
                        teamCount = 32 - competition % 2 * 16;
                        resetLeague();
                        initLeagueTeams();
                        initLeagueFixtures();
                        initLeagueTable();
                        setState(117);
                        return;
                    }
                    if (round > 0) {
                        setState(122);
                        setupTeam(0, competitionTeams[playerSlot], 0);
                        return;
                    }
                }
                break;
            case 111:
                // pick the opponent for the current cup round
                if (round == 0) {
                    // Round 0 pairs neighbouring slots 2k and 2k+1 inside the group.
                    if (playerSlot % 2 == 0) {
                        opponentSlot = (byte) (playerSlot + 1);
                    } else {
                        opponentSlot = (byte) (playerSlot - 1);
                    }
                } else if (round == 1) {
                    // Round 1 pairs the slot two places away in the same group of four. Example:
                    // slot 5 has 5 % 4 / 2 == 0, so it plays slot 7.
                    if (playerSlot % 4 / 2 == 0) {
                        opponentSlot = (byte) (playerSlot + 2);
                    } else {
                        opponentSlot = (byte) (playerSlot - 2);
                    }
                } else if (round == 2) {
                    // Round 2 pairs each slot with the one at the mirrored position in its group
                    // of four. Example: slot 5 in group 1 gives 1*4 + 3 - 1 = 6. With rounds 0 and
                    // 1 this makes slot 5 meet 4, then 7, then 6, so each team plays the other
                    // three group members once.
                    opponentSlot = (byte) (groupIndex * 4 + 3 - playerSlot % 4);
                } else if (round < 7) {
                    if (eliminated) {
                        setState(112);
                        return;
                    }
                    int offset = 0;
                    int slot;
                    // Knockout rounds 3..6 look up the player's slot in the bracket segment for
                    // this round. The segment starts at bracketOffsets[round - 3] and holds
                    // bracketSizes[7 - round] entries. The opponent is the other entry of the same
                    // even/odd pair.
                    for (slot = 0; slot < bracketSizes[7 - round] && bracketSlots[bracketOffsets[round - 3] + slot] != playerSlot; slot++) {}
                    if (slot % 2 == 0) {
                        opponentSlot = bracketSlots[bracketOffsets[round - 3] + slot + 1];
                    } else {
                        opponentSlot = bracketSlots[bracketOffsets[round - 3] + slot - 1];
                    }
                } else if (round == 7) {
                    if (lastResult == 1) {
                        setState(112);
                        return;
                    }
                    setState(113);
                    refreshAfterMatch(true);
                    return;
                }
                selectedTeams[1] = opponentSlot;
                setupTeam(1, competitionTeams[selectedTeams[1]], 0);
                // Extra time and penalties are enabled only for knockout rounds (round 3 and
                // later), never for group games.
                extraTime = penalties = round > 2;
                setState(114);
                return;
            case 112:
                if (isKeyPressed(8448)) {
                    setState(101);
                    round = 0;
                    return;
                }
                break;
            case 113:
                if (isKeyPressed(8448)) {
                    if (gameMode == 1) {
                        if (round == 7) {
                            storeRecord();
                            setState(125);
                            round = 0;
                            accessSave(true, new StringBuffer().append("cup_sav").append(competition).toString());
                            return;
                        }
                        // 3 + competition % 2 is the round after the group stage: 3 for 32 teams
                        // and 4 for the 16-team competition.
                        if (round == 3 + competition % 2) {
                            setState(111);
                            return;
                        }
                        if (round == 0) {
                            setState(111);
                            return;
                        }
                        break;
                    }
                    try {
                        if (round == 0) {
                            setState(122);
                        } else {
                            storeRecord();
                            setState(125);
                            round = 0;
                            accessSave(true, new StringBuffer().append("league_sav").append(competition).toString());
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 114:
                if (isKeyPressed(8448)) {
                    setState(116);
                    if (gameMode == 1) {
                        prepareCupMatch();
                        if (round < 3) {
                            knockoutStage = false;
                        } else {
                            knockoutStage = true;
                        }
                    } else if (leagueFinished) {
                        round = 0;
                        accessSave(true, new StringBuffer().append("league_sav").append(competition).toString());
                        setState(101);
                        leagueFinished = false;
                    } else {
                        prepareLeagueMatch();
                    }
                } else if (isKeyPressed(4096)) {
                    setState(101);
                }
                if (gameMode == 1) {
                    if (isKeyPressed(4)) {
                        // The cursor steps through groups of four: 8 groups for 32 teams, 4 for
                        // 16.
                        cursor = wrap(++cursor, teamCount >> 2);
                        return;
                    }
                    if (isKeyPressed(64)) {
                        cursor = wrap(--cursor, teamCount >> 2);
                        return;
                    }
                    break;
                }
                // The cursor ranges over 0..teamCount-4, the same cap setState applies to
                // leaguePosition.
                moveCursor(teamCount - 3);
                return;
            case 115:
                if (isKeyPressed(8448)) {
                    if (round == 3 + competition % 2 && gameMode == 1) {
                        setState(126);
                        return;
                    }
                    if (gameMode == 1) {
                        setState(111);
                        return;
                    }
                    setState(114);
                    return;
                }
                break;
            case 116:
                if (isKeyPressed(8448)) {
                    setState(104);
                    return;
                }
                break;
            case 119:
                if (isKeyPressed(4352)) {
                    setState(101);
                    return;
                }
                break;
            case 120:
                if (isKeyPressed(4096)) {
                    if (inGame) {
                        setState(3);
                        return;
                    }
                    setState(101);
                    return;
                }
                break;
            case 121:
                if (isKeyPressed(4352)) {
                    setState(120);
                    return;
                }
                break;
            case 122:
                // teamCount - 1 rounds means each team meets every other once: 31 rounds for 32
                // teams.
                if (round == teamCount - 1) {
                    playLeagueRound();
                    if (leaguePosition == 0) {
                        setState(113);
                        return;
                    }
                    setState(114);
                    // Any final position other than 0 shows 114 once more. Its next confirm clears
                    // round, saves and returns to 101.
                    leagueFinished = true;
                    return;
                }
                round++;
                // The first round only prepares the player's match and plays no league round.
                if (round == 1) {
                    prepareLeagueMatch();
                    setState(114);
                    return;
                }
                playLeagueRound();
                setState(115);
                return;
            case 123:
                if (isKeyPressed(8448)) {
                    // moveCursor(3) keeps competition in 0..2. The save name is the prefix plus
                    // this number, e.g. "cup_sav2".
                    competition = cursor;
                    round = 0;
                    if (gameMode == 1) {
                        accessSave(false, new StringBuffer().append("cup_sav").append(competition).toString());
                    } else {
                        teamCount = 32;
                        leaguePosition = 0;
                        // The league is reset before the load is attempted.
                        resetLeague();
                        accessSave(false, new StringBuffer().append("league_sav").append(competition).toString());
                    }
                    setState(110);
                } else if (isKeyPressed(4096)) {
                    setState(101);
                }
                moveCursor(3);
                return;
            case 124:
                if (isKeyPressed(8448)) {
                    // setState puts the cursor on entry 1 here, so a single confirm does not pick
                    // entry 0.
                    if (cursor == 0) {
                        if (exitMode == 0) {
                            endMatch();
                            resumeState = 101;
                            inGame = false;
                        } else {
                            quitApplication();
                        }
                    } else if (inGame) {
                        setState(3);
                    } else {
                        setState(101);
                    }
                }
                moveCursor(2);
                return;
            case 125:
                if (isKeyPressed(4352)) {
                    setState(101);
                    return;
                }
                break;
            case 126:
                if (isKeyPressed(8448)) {
                    if (!eliminated) {
                        setState(113);
                        return;
                    }
                    setState(112);
                    return;
                }
                if (isKeyPressed(4)) {
                    cursor = wrap(++cursor, teamCount >> 2);
                    return;
                }
                if (isKeyPressed(64)) {
                    cursor = wrap(--cursor, teamCount >> 2);
                }
                break;
            case 127:
                if (isKeyPressed(8192) || inGame) {
                    setState(128);
                    inGame = false;
                }
                // Only a non-null entry can be chosen.
                if (isKeyPressed(256) && entries[entryIndex] != null) {
                    try {
                        entryChosen = true;
                        awaitingChoice = false;
                    } catch (Exception e) {}
                }
                // 32772 is the union of masks 32768 and 4, and 16448 of masks 16384 and 64.
                // entryIndex wraps over the four entries.
                if (isKeyPressed(32772)) {
                    entryIndex++;
                    if (entryIndex == 4) {
                        entryIndex = 0;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(16448)) {
                    entryIndex--;
                    if (entryIndex < 0) {
                        entryIndex = 3;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switching state always requests a repaint and may re-run team setup, so callers set
     * gameMode, competition and selectedTeams before calling.
     */
    public static final void setState(int newState) {
        state = newState;
        repaintNeeded = true;
        menuOffset = 0;
        cursor = 0;
        // Every state change resets the cursor, scroll offset, timer and panel size (176 x 130).
        // Cases below then override them per state.
        panelWidth = 176;
        panelHeight = 130;
        menuTimer = 0;
        if (newState == 103) {
            // Competition 1 uses the 16 teams from 32 upward, so selection starts there. Every
            // other mode starts at 0.
            if (competition == 1) {
                cursor = 32;
            }
            selectingSide = 0;
            // Both sides start on the same team until the first side is confirmed.
            selectedTeams[0] = selectedTeams[1] = cursor;
            setupTeam(selectingSide, cursor, 0);
            return;
        }
        if (newState == 117) {
            nameLength = 0;
            // The 10-character name buffer is cleared on every entry into 117.
            for (int i = 0; i < 10; i++) {
                nameChars[i] = '\0';
            }
        } else {
            if (newState == 124) {
                cursor = 1;
                return;
            }
            if (newState == 106) {
                panelHeight = 135;
                return;
            }
            if (newState != 114 && newState != 126) {
                if (newState == 101) {
                    cursor = mainMenuCursor;
                    return;
                }
                if (newState == 113 || newState == 112) {
                    widgets = null;
                    panelHeight = 280;
                    return;
                }
                if (newState == 125) {
                    widgets = null;
                    // The newest record is shown first. With no records recordIndex is -1 and no
                    // lines are prepared.
                    recordIndex = recordCount - 1;
                    if (recordCount > 0) {
                        for (int i = 0; i < 10; i++) {
                            prepareRecordLine(records[recordIndex][1], i);
                        }
                    }
                } else if (newState == 104 && gameMode != 0) {
                    // Kits are re-applied through competitionTeams, since selectedTeams holds
                    // slots in competition modes.
                    kitChoice = 0;
                    setupTeam(0, competitionTeams[selectedTeams[0]], kitChoice / 2);
                    setupTeam(1, competitionTeams[selectedTeams[1]], kitChoice % 2);
                    if (kitColors[0] == kitColors[1]) {
                        kitChoice = 1;
                        setupTeam(1, competitionTeams[selectedTeams[1]], 1);
                    }
                }
            } else {
                // States 114 and 126 open on the player's group in the cup and on the league
                // position otherwise.
                if (gameMode == 1) {
                    cursor = groupIndex;
                    return;
                }
                cursor = leaguePosition;
                // The league position is clamped. Example: 32 teams and position 30 give cursor
                // 28.
                if (cursor > teamCount - 4) {
                    cursor = teamCount - 4;
                    return;
                }
            }
        }
    }

    // wraps value into the range 0..size-1 (value may be -1)
    private static int wrap(int value, int size) {
        // Returns a value in 0..size-1 for any value from -size upward. Examples: wrap(-1, 4) = 3
        // and wrap(4, 4) = 0. A size of 0 throws ArithmeticException.
        return (value + size) % size;
    }

    /**
     * Masks 16 and 1 move the cursor down and up, wrapping within 0..count-1.
     */
    private static void moveCursor(int count) {
        if (isKeyPressed(16)) {
            cursor = wrap(++cursor, count);
            repaintNeeded = true;
            return;
        }
        if (isKeyPressed(1)) {
            cursor = wrap(--cursor, count);
            repaintNeeded = true;
        }
    }
}
