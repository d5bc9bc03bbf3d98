import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds all game state in static fields, so every instance of this canvas shares one state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int cursorX;
    public static int frameCounter2;
    public static int screenState = 1;

    static int pixelBuffer[];

    private static Graphics graphics;

    private static int imageOffsets[];
    private static int colorTable[];

    private static String shootMessage = "Nice Shoot!";

    public static int screenState2;

    private static Image backImage;
    private static Image hudImage;
    private static boolean imageLoaded;
    private static int frameCounter;

    private static int difficulty = 1;

    private static int selection[] = new int[2]; /* [0]=player's team, [1]=current opponent */

    private static int layoutY;

    private static boolean paused2;

    private static String coachName;
    private static int animTick;
    private static int idleTimer;

    private static int menuTop = 0;

    private static boolean firstRun = true;
    private static boolean hasBanner;

    private static int extraTime;

    private static int cameraLag;

    private static int difficultyIndex = 2;

    private static int boardRows = 5;

    private static int awayStrength = 5;

    public static boolean dialogOpen;

    private static int hintsUsed;
    private static int deathCount;

    private static boolean justShown;

    private static int comboCount;

    private static int minOffset = -4;

    private static int cursorY2 = 8;

    private static int animTick2;

    public static int camTargetX;

    private static boolean blinking;

    private static int debugTimer;

    private static AiPlayer aiPlayer;

    private static int aiState;
    private static int aiTarget;
    private static int aiPhase;
    private static int aiCounter;

    public static int gameMode;

    private static String[] menuLabels;

    public static int lastPlayed;

    private static final byte[] levelNames;

    private static int cursorY;

    private static byte boardCells[][];

    private static byte boardState[];

    static final short boardOffsets[];

    private static byte inputBuffer[];

    private static int bitPos;

    private static int bitCount;

    private static byte chunkBuffer[];

    private static int chunkSize;

    private static byte channelMode;

    private static boolean cupFinished;

    private static int boardSize;

    private static int careerType;

    private static int ctxD;

    static RecordStore recordStore;

    private static byte saveBuffer[];

    private static byte moveTable[][];

    private static byte rankOrder[];

    private static int leagueStage;

    private static int highScoreCount;

    public static int delayTicks;

    private static byte settingsBuffer[];

    private static byte defaultSettings[];

    private static byte highScores[][];

    private static int blockCount;

	private static boolean cheatEnabled;

	private static boolean debugVisible;

	private static boolean isHidden;

    /**
     * Draws the cup bracket. An even ctxD gives 8 entries per side, 16 px apart from y=95. An odd
     * ctxD gives 4 per side, 32 px apart from y=103, read from boardState 16..23.
     */
    private static void drawBoard2() {
        drawSeparator(85, 140);

        for(int i = 0; i < 8 / (1 + ctxD % 2); i++) {
            int y = 87 + 8 * (1 + ctxD % 2) + i * (16 + (ctxD % 2) * 16);

            int x = 37 + (ctxD % 2) * 10;
            graphics.setClip(0, 0, 240, 320);
            // 8355711 is 0x7F7F7F, the grey box behind each entry.
            graphics.setColor(8355711);
            graphics.fillRect(x - 15, y - 2, 45, 15);

            drawText(graphics, menuLabels[inputBuffer[boardState[(ctxD % 2) * 16 + i]]], x + 13, y + 3, 2, 2, 0);

            // The player's team blinks: its digit is drawn only when frameCounter % 10 is below 5,
            // so it is on for 5 frames and off for 5.
            if(boardState[(ctxD % 2) * 16 + i] != selection[0] || frameCounter % 10 < 5) {
                drawIndexDigit(graphics, inputBuffer[boardState[(ctxD % 2) * 16 + i]], x + 16, y);
            }
            x = 203 - (ctxD % 2) * 10;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(8355711);
            graphics.fillRect(x - 30, y - 2, 45, 15);
            // Right-hand entries sit 8 (or 4) slots after the left ones, matching the per-side
            // count.
            drawText(graphics, menuLabels[inputBuffer[boardState[(ctxD % 2) * 16 + i + 8 / (1 + ctxD % 2)]]], x - 13, y + 3, 2, 0, 0);

            if(boardState[(ctxD % 2) * 16 + i + 8 / (1 + ctxD % 2)] != selection[0] || frameCounter % 10 < 5) {
                drawIndexDigit(graphics, inputBuffer[boardState[(ctxD % 2) * 16 + i + 8 / (1 + ctxD % 2)]], x - 30, y);
            }
            graphics.setClip(0, 0, 240, 320);
        }
        graphics.setClip(0, 0, 240, 320);
        // boardState holds the rounds in order. Level 4 is 0..15, level 3 is 16..23, level 2 is
        // 24..27 and the final is 28..29. The base (4-level)*(10-2*(4-level))*2 gives 0, 16 and 24
        // for levels 4, 3 and 2. Level 4 is skipped when ctxD is 1, because that bracket starts at
        // level 3.
        for(int level = 4; level > 0; level--) {
            if(ctxD == 1 && level == 4) {
                continue;
            }

            // Shift binds looser than minus, so this is 2 << (level-1): 16, 8, 4 or 2 stubs.
            for(int j = 0; j < 2 << level - 1; j++) {
                int side = j % 2;
                int xSign = side * 2 - 1;
                // A round counts as played once bitPos passes 6-level. The player's path is drawn
                // red, other winners yellow, and unplayed stubs blue-grey.
                if(bitPos > (6 - level)) {
                    if(level == 1) {
                        if(boardState[28 + side] == selection[0]) {
                            graphics.setColor(255, 48, 0);
                        } else {
                            graphics.setColor(16776960);
                        }
                    } else if(boardState[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * boardOffsets[level - 1] + j / 2] == selection[0]) {
                        graphics.setColor(255, 48, 0);
                    } else {
                        graphics.setColor(16776960);
                    }
                } else {
                graphics.setColor(66, 113, 148);
                }
                int y1 = 8 * (boardOffsets[4 - level] - 1) + j / 2 * boardOffsets[4 + (4 - level)];
                int y2 = 8 * (boardOffsets[4 - (level - 1)] - 1) + j / 2 / 2 * boardOffsets[4 + (4 - (level - 1))];

                for(int k = 0; k < 2; k++) {
                    graphics.drawLine(37 + 166 * side - 35 * xSign - 10 * (4 - level) * xSign, 103 + y1 + k, 37 + 166 * side - 35 * xSign - 10 * (4 - level + 1) * xSign, 103 + y1 + k);
                }
                // Extends the lower end by one pixel so the vertical joins the 2-pixel-thick
                // horizontal stub.
                if(y1 > y2) {
                    y1++;
                } else {
                    y2++;
                }
                // The connector to the next level lights only if this entry reappears there, i.e.
                // it won, and that round is played.
                if(level != 1) {
                    if(boardState[16 + (4 - level) * (10 - 2 * (4 - level)) + side * boardOffsets[level - 2] + j / 2 / 2] == boardState[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * boardOffsets[level - 1] + j / 2] && bitPos > (6 - level + 1)) {
                        if(boardState[16 + (4 - level) * (10 - 2 * (4 - level)) + side * boardOffsets[level - 2] + j / 2 / 2] == selection[0]) {
                            graphics.setColor(255, 48, 0);
                        } else {
                            graphics.setColor(16776960);
                        }
                    } else {
                        graphics.setColor(66, 113, 148);
                    }

                    for(int k = 0; k < 2; k++) {
                        graphics.drawLine((37 + 166 * side - 35 * xSign - 10 * (4 - level + 1) * xSign) + k, 103 + y1, (37 + 166 * side - 35 * xSign - 10 * (4 - level + 1) * xSign) + k, 103 + y2);
                    }
                }
            }
        }
    }

    /**
     * Save layout: 0 bitPos, 1 bitCount, 2 boardSize, 3..226 boardCells (32×7), 227..258
     * boardState, 259..322 chunkBuffer, 323 difficulty, 324 lastPlayed, 325..356 inputBuffer, 357
     * cupFinished, 358 channelMode, 359..368 coach name, 369 onward moveTable.
     */
    private static void writeSaveState() {
        saveBuffer[0] = (byte)bitPos;
        saveBuffer[1] = (byte)bitCount;
        saveBuffer[2] = (byte)boardSize;
        for(int i = 0; i < 32; i++) {
            System.arraycopy(boardCells[i], 0, saveBuffer, 3 + i * 7, 7);
        }

        System.arraycopy(boardState, 0, saveBuffer, 227, 32);
        System.arraycopy(chunkBuffer, 0, saveBuffer, 259, 64);
        saveBuffer[323] = (byte)difficulty;
        saveBuffer[324] = (byte)lastPlayed;
        for(int i = 0; i < 32; i++) {
            saveBuffer[325 + i] = inputBuffer[i];
        }
        if(cupFinished) {
            saveBuffer[357] = 1;
        } else {
            saveBuffer[357] = 0;
        }
        saveBuffer[358] = channelMode;
        // The name field is zero-filled first, so a shorter name ends at a zero byte, which
        // readSaveState stops on.
        for(int i = 0; i < 10; i++) {
            saveBuffer[359 + i] = 0;
        }
        if(coachName != null) {
            for(int i = 0; i < coachName.length(); i++) {
                saveBuffer[359 + i] = (byte)coachName.charAt(i);
            }
        }
        // Only careerType 2 stores the schedule, boardSize×boardSize bytes. This needs the
        // 1393-byte buffer.
        if(careerType == 2) {
            for(int i = 0; i < boardSize; i++) {
                System.arraycopy(moveTable[i], 0, saveBuffer, 369 + i * boardSize, boardSize);
            }
        }
    }

    private static void readSaveState() {
        bitPos = saveBuffer[0];
        // The player's own team index is restored from the saved bitCount.
        selection[0] = bitCount = saveBuffer[1];
        boardSize = saveBuffer[2];

        for(int i = 0; i < 32; i++) {
                System.arraycopy(saveBuffer, 3 + i * 7, boardCells[i], 0, 7);
        }
        System.arraycopy(saveBuffer, 227, boardState, 0, 32);
        System.arraycopy(saveBuffer, 259, chunkBuffer, 0, 64);
        difficulty = saveBuffer[323];
        /* minutes to milliseconds */
        cursorY = levelNames[difficulty] * 60 * 1000;
        lastPlayed = saveBuffer[324];

        for(int i = 0; i < 32; i++) {
                inputBuffer[i] = saveBuffer[325 + i];
        }
        cupFinished = saveBuffer[357] == 1;
        channelMode = saveBuffer[358];
        coachName = "";
        for(int i = 0; i < 10; i++) {
            if((char)saveBuffer[359 + i] == '\0') {
                break;
            }
            coachName = new StringBuffer().append(coachName).append((char)saveBuffer[359 + i]).toString();
        }

        // moveTable is sized by boardSize, so it is reallocated only after boardSize has been read
        // above.
        if(careerType == 2) {
            allocateBoard();
            for(int i = 0; i < boardSize; i++) {
                System.arraycopy(saveBuffer, 369 + i * boardSize, moveTable[i], 0, boardSize);
            }
        }
    }    private static void syncRecordStore(boolean save, String name) {
        try {
            // The buffer size must match careerType before reading or writing. 369 bytes covers
            // the fixed fields; 1393 adds 1024 bytes, enough for a 32×32 schedule.
            if(careerType == 1) {
                saveBuffer = new byte[369];
            } else {
                saveBuffer = new byte[1393];
            }
            if(save) {
                recordStore = RecordStore.openRecordStore(name, true);
                writeSaveState();
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            } else {
                recordStore = RecordStore.openRecordStore(name, true);

                // With an empty store, the current state is written as the first record, so later
                // saves can overwrite record 1. Any exception is only printed.
                if(recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, saveBuffer, 0);
                    readSaveState();
                } else {
                    writeSaveState();
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            }
            recordStore.closeRecordStore();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void allocateBoard() {
        moveTable = new byte[boardSize][boardSize];
        rankOrder = new byte[boardSize];
    }

    private static void resetScores() {
        bitPos = 0;
        for(int i = 0; i < boardSize; i++) {
            for(int j = 0; j < 7; j++) {
                boardCells[i][j] = 0;
            }
        }
    }

    private static void initPlayerOrder() {
        for(int i = 0; i < boardSize; i++) {
            inputBuffer[i] = (byte)i;
        }
    }

    /**
     * Fills the upper triangle with the round (1..boardSize-1) in which row meets col; the
     * diagonal and below stay 0. For boardSize 4 this gives 0-1:1, 0-2:2, 0-3:3, 1-2:3, 1-3:2,
     * 2-3:1.
     */
    private static void buildMoveTable() {
        int i;
        int j;
        for(i = 0; i < boardSize; i++) {
            for(j = 0; j < boardSize; j++) {
                moveTable[i][j] = 0;
            }
        }

        for(byte col = 1; col < boardSize; col++) {
            moveTable[0][col] = col;
        }

        for(byte row = 1; row < boardSize - 1; row++) {
            for(int col = row + 1; col < boardSize; col++) {
                byte val = (byte)(moveTable[row - 1][col] + 1);
                int retry = 0;

                do {
                    // Wraps into 1..boardSize-1; for boardSize 8, 8 becomes 1. A value bumped past
                    // the range by a conflict is wrapped on the next pass.
                    if(val > boardSize - 1) {
                        val = (byte)(val - (boardSize - 1));
                    }
                    boolean conflict2 = false;
                    // Retries while team `row` already plays an earlier team in round val.
                    for(int r2 = 0; r2 < row; r2++) {
                        if(moveTable[r2][row] != val) {
                            continue;
                        }
                        conflict2 = true;
                        val++;
                        break;
                    }

                    if(!conflict2) {
                        retry = 1;
                    }
                } while(retry == 0);
                moveTable[row][col] = val;
            }

        }

    }    private static void selectOpponent() {
        // Lists the current round's pairs (moveTable equal to bitPos) as row/col at 4-byte stride,
        // and takes the player's partner as the opponent. If the player has no pair, selection[1]
        // keeps its old value.
        for(int i = 0; i < boardSize * 2; i++) {
            chunkBuffer[i] = -1;
        }
        int m = 0;

        for(byte row = 0; row < boardSize; row++) {
            for(byte col = 0; col < boardSize; col++) {
                if(moveTable[row][col] != bitPos) {
                    continue;
                }
                chunkBuffer[4 * m] = row;
                chunkBuffer[4 * m + 1] = col;
                if(chunkBuffer[m * 4] == selection[0]) {
                    selection[1] = chunkBuffer[m * 4 + 1];
                } else if(chunkBuffer[m * 4 + 1] == selection[0]) {
                    selection[1] = chunkBuffer[m * 4];
                }
                m++;
            }

        }

        loadPlayerRecord(1, inputBuffer[selection[1]], 0);
    }

    private static void countTileScores() {
        chunkSize = 0;
        for(int i = 0; i < boardSize; i++) {
            for(int j = 0; j < boardSize; j++) {
                if(moveTable[i][j] != bitPos) {
                    continue;
                }
                // A result of 3 gives i 3 points, 2 gives each side 1, and anything else gives j
                // 3. Column 1 holds points, and the result columns are mirrored: 3 counts i in
                // column 2 and j in column 4.
                byte result = comparePair(i, j);
                boardCells[i][5 - result]++;
                boardCells[j][1 + result]++;
                if(result == 3) {
                    boardCells[i][1] += 3;
                } else if(result == 2) {
                    boardCells[i][1]++;
                    boardCells[j][1]++;
                } else {
                    boardCells[j][1] += 3;
                }
            }

        }

        chunkSize = chunkSize;
    }

    /**
     * rankOrder gets team indices sorted by points descending, ties broken by the short read from
     * bytes 5..6, higher first. boardCells itself is not reordered.
     */
    private static void rankPlayers() {
        byte points[] = new byte[boardSize];
        short hash[] = new short[boardSize];
        for(int i = 0; i < boardSize; i++) {
            rankOrder[i] = (byte)i;
            points[i] = boardCells[i][1];
            hash[i] = readShort(boardCells[i], 5);
        }

        for(int i = 0; i < boardSize; i++) {
            for(int j = i + 1; j < boardSize; j++) {
                if(points[i] < points[j] || points[i] == points[j] && hash[i] < hash[j]) {
                    short tmpByte = points[i];
                    points[i] = points[j];
                    points[j] = (byte)tmpByte;
                    short tmpRank = rankOrder[i];
                    rankOrder[i] = rankOrder[j];
                    rankOrder[j] = (byte)tmpRank;
                    short tmpKey = hash[i];
                    hash[i] = hash[j];
                    hash[j] = tmpKey;
                }
            }

        }

        // leagueStage is the player's 0-based table position.
        for(int i = 0; i < boardSize; i++) {
            if(rankOrder[i] == selection[0]) {
                leagueStage = i;
            }
        }

    }

    /**
     * Settings layout: 0..143 defaults, 144 score count, 145..264 ten scores at 12-byte stride,
     * 265 delayTicks, 266 imageLoaded.
     */
    private static void packGameData() {
        for(int i = 0; i < 144; i++) {
            settingsBuffer[i] = defaultSettings[i];
        }

        settingsBuffer[144] = (byte)highScoreCount;
        for(int i = 0; i < 10; i++) {
            System.arraycopy(highScores[i], 0, settingsBuffer, 145 + i * 12, 11);
        }

        settingsBuffer[265] = (byte)delayTicks;
        settingsBuffer[266] = imageLoaded ? (byte)1 : 0;
    }

    private static void unpackGameData() {
        for(int i = 0; i < 144; i++) {
            defaultSettings[i] = settingsBuffer[i];
        }
        highScoreCount = settingsBuffer[144];
        for(int i = 0; i < 10; i++) {
                System.arraycopy(settingsBuffer, 145 + i * 12, highScores[i], 0, 11);
        }
        delayTicks = settingsBuffer[265];
        imageLoaded = settingsBuffer[266] == 1;
    }

    /**
     * true writes settings to record 1 of "game_sav"; false loads them, or creates that record
     * from the current values when the store is empty.
     */
    private static void setFlag(boolean flag) {
        try {
            if(flag) {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                packGameData();
                recordStore.setRecord(1, settingsBuffer, 0, settingsBuffer.length);
            } else {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                if(recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, settingsBuffer, 0);
                    unpackGameData();
                } else {
                    packGameData();
                    recordStore.addRecord(settingsBuffer, 0, settingsBuffer.length);
                }
            }
            recordStore.closeRecordStore();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }    private static String formatDate(long timeSeconds) {
        // Uses the current clock, not the argument. Date.toString ends with the 4-digit year and
        // has "MMM dd" at 4..10, so the result is year, space, month and day.
        Date date = new Date(System.currentTimeMillis());
        String text = date.toString();
        String year = text.substring(text.length() - 4, text.length());
        String text2;
        return text2 = new StringBuffer().append(year).append(' ').append(text.substring(4, 10)).toString();
    }

    /**
     * Keeps at most 10 entries, then persists them. coachName must not be null here.
     */
    private static void recordHighScore() {
        if(highScoreCount < 10) {
            // The type byte is (careerType-1)*3+ctxD; careerType 2 with ctxD 1 gives 4.
            highScores[highScoreCount][0] = (byte)((careerType - 1) * 3 + ctxD);
            highScores[highScoreCount][1] = inputBuffer[selection[0]];
            for(int i = 0; i < 10; i++) {
                highScores[highScoreCount][2 + i] = 0;
            }

            for(int i = 0; i < coachName.length(); i++) {
                highScores[highScoreCount][2 + i] = (byte)coachName.charAt(i);
            }

            highScoreCount++;
        } else {
        // When full, the oldest entry 0 is dropped, the rest shift down and the new one goes in
        // slot 9.
        for(int i = 1; i < 10; i++) {
                System.arraycopy(highScores[i], 0, highScores[i - 1], 0, 12);
        }

            highScores[9][0] = (byte)((careerType - 1) * 3 + ctxD);
            highScores[9][1] = inputBuffer[selection[0]];
            for(int i = 0; i < 10; i++) {
                highScores[9][2 + i] = 0;
            }

            for(int i = 0; i < coachName.length(); i++) {
                highScores[9][2 + i] = (byte)coachName.charAt(i);
            }
        }
        setFlag(true);
    }

    private static void updateCheatMode() {
        if(!cheatEnabled) {
            // The key sequence restarts on the first frame.
            if(frameCounter == 1) {
                blockCount = 0;
            }
            /* a four-key sequence enables cheat mode; any other action key resets it */
            if(blockCount == 0 && wasPressed(1024) || blockCount == 1 && wasPressed(64) || blockCount == 2 && wasPressed(128) || blockCount == 3 && wasPressed(32)) {
                blockCount++;
            } else if(anyActionPressed()) {
                blockCount = 0;
            }
            if(blockCount == 4) {
                cheatEnabled = true;
            }
        }
        if(cheatEnabled) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString("Cheat mode enabled", 0, 0, 0);
        }
    }

    private static void updateDebugMenu() {
        if(Match.overlayState != 0) {
            return;
        }

        // The debug menu is unavailable during an overlay and in modes 2 and 5. Each choice closes
        // it.
        if(gameMode == 2 || gameMode == 5) {
            return;
        }

        if(wasPressed(2048)) {
            debugVisible = !debugVisible;
        }

        if(debugVisible) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString("*: back", 0, 0, 0);
            graphics.drawString("1: power cut", 0, 15, 0);
            graphics.drawString("2: forza milan", 0, 30, 0);
            graphics.drawString("3: qiao inter", 0, 45, 0);
            graphics.drawString("4: streaker!", 0, 60, 0);

            if(wasPressed(128)) {
                camTargetX = 4;
                restart();
                debugVisible = false;
            } else if(wasPressed(1)) {
            Match.triggerEvent(1, 1, 0, 0);
                // Scores for team 0 and moves the match to phase 2, as a real goal would.
                Match.teams[0].goals++;
                Match.phase = 2;
                Match.goalScored = true;
                debugVisible = false;
            } else if(wasPressed(2)) {
            Match.triggerEvent(1, 0, 0, 0);
            Match.teams[1].goals++;
            Match.phase = 2;
            Match.goalScored = true;
                debugVisible = false;
            } else if(wasPressed(64)) {
            Match.eventActive = true;
                debugVisible = false;
            }
        }
    }

    /**
     * Being hidden mid-game (state 4) opens a dialog in state 2/3, which serves as a pause. Music
     * is stopped; any failure while stopping is ignored.
     */
    protected final void hideNotify() {
        isHidden = true;
        aiState = 0;

        if(screenState == 4) {
            setState(2);
            setState2(3);
            dialogOpen = true;
        }
        if(screenState2 == 127) {
            dialogOpen = true;
        } else if(screenState == 2 && screenState2 == 50) {
            setState2(52);
        }
        try {
            stopTrack();
        } catch(Exception ex) {
            return;
        }
    }

    /**
     * The AI counters restart from zero after returning. The banner is shown only when returning
     * to state 5 after the first run.
     */
    protected final void showNotify() {
        isHidden = false;
        justShown = true;
        if(screenState == 5 && !firstRun) {
            hasBanner = true;
        }
        aiState = 0;
        aiTarget = 0;
        aiPhase = 0;
        aiCounter = 0;
    }
}
