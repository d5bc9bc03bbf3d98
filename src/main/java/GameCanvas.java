import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	public static int projectedX;

	public static int projectedY;

	private static boolean running = true;

	public static long startTime = 0L;

	public static int screenState = 1;

	public static int gameState = 0;

	public static boolean drawEnabled = true;

	private static Graphics graphics;

	public static DirectGraphics directGraphics = null;

	public static boolean animating;

	public static String[] texts;

	static int[] pixelBuffer;

	static int[][] cellCoords;

	private static int[] imageOffsets;

	private static byte[] dataBuffer = new byte[7301];

	private static int[] colorTable;

	static Image bannerImage = Image.createImage(150, 50);

	static int[][] frameBuffers = new int[10][7500];

	private static String niceShootMsg = "Nice Shoot!";

	private static String nicePassMsg = "Nice Pass!";

	private static String niceDribbleMsg = "Nice Dribble!";

	private static String niceTackleMsg = "Nice Tackle!";

	private static String niceMsg = "Nice!";

	public static String[] labels = new String[4];

	public static boolean paused = false;

	public static int screenState2;

	public static int targetState = 101;

	private static Image backImage;

	private static Image logoImage;

	private static Image backgroundImage;

	private static Image barImage;

	private static Image arrowImage;

	private static Image ballImage;

	private static Image hudImage;

	private static Image barImage2;

	private static Image cupImage;

	private static Image frameImage;

	private static Image dribbleSprite;

	private static Image blinkImage;

	private static Image[] menuImages = new Image[4];

	static Graphics hudGraphics;

	static Graphics backGraphics;

	static Graphics digitGraphics;

	public static int frameCounter3 = 0;

	private static boolean leagueDone = false;

	public static int menuIndex;

	private static int scrollOffset = 0;

	private static Image bgImage = null;

	private static Image spareImage = null;

	private static Image extraImage = null;

	private static Image auxImage = null;

	private static Image tempImage = null;

	private static Image layerImage = null;

	private static Image overlayImage = null;

	private static Image popupImage = null;

	private static Image stripImage = null;

	private static boolean bannerShown;

	private static boolean imageLoaded;

	private static int animTimer;

	private static int animFrame = 0;

	private static boolean animDone = false;

	private static int blinkTimer = 0;

	private static boolean blinkOn = false;

	private static int cursorX;

	private static int soundChoice;

	private static int cursorStep = 1;

	private static int cursorY = 0;

	private static int[] teamIndices = new int[2];

	static int selectedTeam = -1;

	public static boolean inputLocked = false;

	private static int entryIndex = 0;

	private static int entryLength = 0;

	private static int entryTimer = 0;

	private static boolean entryActive = false;

	private static char[] nameChars = new char[10];

	// first letter on each phone key
	private static final char[] keypadLetters = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};

	private static int keyRepeat = 0;

	private static int lastKeyPressed = -1;

	private static int keyTimer = 0;

	private static String enteredName;

	private static int nameLength;

	private static int messageTimer = 0;

	private static int messageIndex = 0;

	private static String statusText;

	/**
	 * This is read during class initialisation. GloftRF05.instance must already be set before
	 * GameCanvas is first touched, or the class fails to load.
	 */
	private static final String appVersion = GloftRF05.instance.getAppProperty("MIDlet-Version");

	private static boolean firstRun = true;

	private static boolean infoShown = false;

	private static int[] screenParams = new int[3];

	private static int paramIndex;

	private static boolean transitionActive = false;

	private static int transitionStep = 0;

	public static int menuSelection = 0;

	private static int settingMinutes = 2;

	private static int settingLevel = 5;

	private static int settingSpeed = 5;

	public static String[] teamNames = new String[2];

	public static boolean pauseRequested = false;

	private static int pauseIndex = 0;

	private static int pauseTimer = 0;

	public static int homeScore = 0;

	public static int awayScore = 0;

	private static boolean scoreChanged = false;

	private static int eventTimer = 0;

	private static int[] eventLog = new int[20];

	private static Entity[] entities;

	private static int shakeOffset = -4;

	private static int shakeRange = 8;

	private static int shakeTimer;

	public static int ballOwner;

	public static long lastTick;

	private static long elapsedTime;

	public static int fieldLeft;

	public static int fieldTop;

	public static int fieldRight;

	public static int fieldBottom;

	private static boolean cameraLocked;

	private static int cameraTargetX;

	private static int cameraTargetY;

	protected static int cameraX;

	protected static int cameraY;

	private static int cameraSpeedX;

	private static int cameraSpeedY;

	private static int cameraDelay;

	private static boolean replayActive;

	private static Sprite activeSprite;

	private static boolean spriteVisible;

	private static int spriteX;

	private static int spriteY;

	private static int spriteFrame;

	private static int spriteTimer;

	private static int spriteFlags;

	private static int spriteWidth;

	private static int spriteHeight;

	public static boolean soundPlaying = false;

	private static int dataOffset;

	private static int dataLength;

	private static int dataIndex;

	private static int dataCount;

	private static byte[] resourceData;

	private static int resourceOffset;

	private static int resourceSize;

	private static Image bufferImage;

	private static Graphics bufferGraphics;

	private static Image tileImage = Image.createImage(16, 16);

	private static Graphics tileGraphics = tileImage.getGraphics();

	private static DirectGraphics tileDirectGraphics = DirectUtils.getDirectGraphics(tileGraphics);

	private static Image backBuffer;

	private static Image ballImage2;

	private static int bufferX;

	private static int bufferY;

	private static boolean bufferValid;

	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static int clipHeight;

	private static int hudTimer = 0;

	public static int hudMargin = 10;

	private static boolean hudVisible = true;

	public static int boxX = 92;

	public static int boxY = 18;

	public static int boxWidth = 74;

	public static int boxHeight = 140;

	public static int boxTop = 30;

	public static int boxBottom = 192;

	private static int blinkCounter = 0;

	private static int popupY;

	private static int popupX = -100;

	public static long bonusEndFrame = 0L;

	public static boolean bonusActive = false;

	public static long replayEndFrame = 0L;

	public static boolean replayPending = false;

	private static int bonusIndex = 0;

	/**
	 * Indexed by font id 0 to 2, in step with fontHeights, fontSpacing and fontSpaceWidths. Font 1
	 * has a single zero width and height 0.
	 */
	static final byte[][] fontCharWidths = {{16, 15, 15, 16, 15, 14, 15, 17, 8, 14, 17, 13, 19, 17, 15, 14, 15, 15, 14, 15, 15,
			16, 19, 18, 15, 15, 16, 15, 15, 12, 14}, {0},
			{7, 7, 7, 7, 6, 6, 7, 7, 4, 6, 7, 6, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 6, 6, 4, 4, 4, 6, 4, 6, 6, 6, 6, 6,
			6, 6, 6, 2, 2, 5, 2, 4, 7, 6, 5, 7, 7, 6, 5, 5, 3, 3, 7, 7, 7, 7}};

	static final byte[] fontHeights = {16, 0, 9};

	static final byte[] fontSpacing = {0, 1, 1};

	static final byte[] fontSpaceWidths = {6, 5, 5};

	private static short[] commandBuffer;

	public static int clockMinutes;

	public static int clockSeconds;

	public static int clockTicks;

	public static boolean clockRunning;

	private static short[] commandOffsets;

	private static int commandCount;

	private static long[] timerStarts;

	private static long[] timerDurations;

	private static int timerIndex;

	private static int timerCount;

	private static int timerFlags;

	private static int timerMode;

	public static int gameMode;

	public static int gameSubMode;

	public static boolean hintsEnabled;

	public static boolean demoMode;

	private static Random random;

	public static int dayCount;

	public static int dayIndex;

	public static byte[] saveData;

	static byte[] layoutData;

	private static String[] playerNames;

	static String[] teamTitles;

	public static String[][] squadNames;

	public static String[] lineupNames;

	public static byte[] playerStats;

	public static byte[][] teamColors;

	private static byte[] teamFormations;

	private static boolean musicReady;

	private static Player[] soundPlayers;

	private static int currentSound;

	public static int soundVolume;

	public static int soundLoop;

	private static final byte[] levelSteps;

	private static int idleTimeout;

	private static boolean soundEnabled;

	private static boolean vibraEnabled;

	public static final byte[] tournamentData;

	private static byte[][] teamAttributes;

	private static byte[] teamOrder;

	// start index of each knockout round among 32 teams
	private static final byte[] bracketOffsets;

	static final short[] bitMasks;

	private static byte[] bracketTeams;

	private static byte[] bracketScores;

	private static int bracketRound;

	private static int bracketMatch;

	private static int bracketCursor;

	private static byte[] groupData;

	private static int groupIndex;

	private static byte groupCount;

	private static boolean tournamentActive;

	private static int leaguePlayed;

	private static int leagueWon;

	private static int leagueDrawn;

	private static int leagueLost;

	static RecordStore recordStore;

	private static byte[] recordBuffer;

	private static byte[][] recordEntries;

	private static byte[] recordHeader;

	private static int recordCount;

	private static int recordIndex;

	public static int selectionMode;

	private static byte[] currentSave;

	private static byte[] backupSave;

	private static byte[][] highScores;

	private static int highScoreCount;

	private static boolean debugMenuOpen;

	private static boolean debugMenuModal;

	private static boolean isHidden;

	static {
		Image.createImage(5, 10);
		commandBuffer = new short[2580];
		commandOffsets = new short[131];
		timerStarts = new long[14];
		timerDurations = new long[14];
		timerIndex = 0;
		timerCount = 0;
		timerFlags = 0;
		timerMode = 0;
		gameSubMode = 0;
		hintsEnabled = true;
		demoMode = false;
		random = new Random();
		dayCount = 365;
		dayIndex = 0;
		playerNames = new String[49];
		teamTitles = new String[2];
		squadNames = new String[2][11];
		lineupNames = new String[11];
		playerStats = new byte[154];
		teamColors = new byte[2][2];
		teamFormations = new byte[2];
		musicReady = true;
		// ADPCM tables and WAV header fields (8 kHz, mono, 8 bit PCM)
		short[] indexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
		short[] stepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
				80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
				598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
				3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
				15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
		byte[] riffTag = {82, 73, 70, 70};
		byte[] waveTag = {87, 65, 86, 69};
		byte[] fmtTag = {102, 109, 116, 32};
		byte[] dataTag = {100, 97, 116, 97};
		byte[] fmtChunkSize = {16, 0, 0, 0};
		byte[] audioFormat = {1, 0};
		byte[] channelCount = {1, 0};
		byte[] sampleRate = {64, 31, 0, 0};
		byte[] byteRate = {64, 31, 0, 0};
		byte[] blockAlign = {1, 0};
		byte[] bitsPerSample = {8, 0};
		soundVolume = 0;
		soundLoop = 0;
		levelSteps = new byte[]{3, 5, 7, 10, 20};
		idleTimeout = 300000;
		soundEnabled = true;
		vibraEnabled = true;
		tournamentData = new byte[693];
		teamAttributes = new byte[32][7];
		teamOrder = new byte[32];
		// Round sizes are 16, 8, 4 and 2, so round r spans bracketOffsets[r] up to
		// bracketOffsets[r+1].
		bracketOffsets = new byte[]{0, 16, 24, 28, 30};
		// Each entry is 1 << index, for bits 0 to 8.
		bitMasks = new short[]{1, 2, 4, 8, 16, 32, 64, 128, 256};
		bracketTeams = new byte[32];
		bracketScores = new byte[48];
		bracketRound = 0;
		bracketMatch = 0;
		bracketCursor = 0;
		groupData = new byte[64];
		groupIndex = 0;
		groupCount = 0;
		tournamentActive = false;
		leaguePlayed = 0;
		leagueWon = 0;
		leagueDrawn = 0;
		leagueLost = 0;
		recordStore = null;
		recordCount = 0;
		recordIndex = 0;
		selectionMode = 0;
		currentSave = new byte[267];
		backupSave = new byte[267];
		highScores = new byte[10][12];
		isHidden = false;
	}

  public GameCanvas() {

    // Full screen mode is set in the constructor, ahead of any paint; every paint assumes a 240 by
    // 320 surface.
    setFullScreenMode(true);

  }

  // world to screen, fixed point with 8 fractional bits
  public static final void projectPoint(final int x, final int y, final int z) {

    // The sum is shifted as a whole, since + binds tighter than >>. For example, x=0, y=65536,
    // z=0: 65536*420>>8 = 107520, then >>8 = 420, so projectedX = 1391 + 420 = 1811.
    projectedX = 1391 + ((y * 420 >> 8) + (x * 384 >> 8) >> 8);

    projectedY = 560 + ((y * 140 >> 8) + (x * -128 >> 8) - z >> 8);

  }

  // screen to world, inverse of projectPoint at ground level
  public static final void unprojectPoint(final int x, final int y) {

    // The divisor is the determinant of the projection, 384*140 + 420*128 = 107520, with its sign
    // flipped. The result overwrites projectedX and projectedY, so read them before the next
    // projectPoint call.
    projectedX = ((y - 560) * 420 - (x - 1391) * 140 << 8) / -107520;

    projectedY = ((x - 1391) * -128 - (y - 560) * 384 << 8) / -107520;

  }

  public final void run() {

    while (running) {

      // While hidden, nothing is painted and startTime stops advancing. Timers compared against
      // startTime pause too.
      if (isHidden) {

        Thread.yield();

        continue;

      }

      // Each frame is held to at least 70 ms by yielding until the deadline. A slow paint simply
      // runs late, with no frames skipped.
      long nextFrameTime = System.currentTimeMillis() + 70L;

      repaint();

      serviceRepaints();

      // startTime counts frames, not milliseconds, so this collects garbage once every 16 frames.
      if ((startTime & 0xFL) == 0L) {

        System.gc();

      }

      while (System.currentTimeMillis() < nextFrameTime) {

        Thread.yield();

      }

      startTime += 1L;

    }

    // This is reached only after shutdown clears running.
    GloftRF05.instance.destroyApp(true);

    GloftRF05.instance = null;

  }

  private static void shutdown() {

    try {

      // Failures from stopTrack are ignored so that running is always cleared.
      stopTrack();

    } catch (final Exception ex) {

    }

    running = false;

  }

  public static final void setState(final int newState) {

    screenState = newState;

    // Restarting gameState at 0 restarts the step sequences that paint drives for the new state.
    gameState = 0;

    if (newState == 6) {

      // With selectionMode 0, the three parameters are 6, 7 and 8. Otherwise all three share one
      // random value.
      if (selectionMode == 0) {

        for (int i = 0; i < 3; i++) {

          screenParams[i] = i + 6;

        }

      } else {

        final int value = randomRange(0, 10);

        for (int i = 0; i < 3; i++) {

          screenParams[i] = value;

        }

      }

    }

  }

  protected final void paint(final Graphics g) {

    // The Graphics passed in may differ per call, so both it and its DirectGraphics wrapper are
    // refreshed on every paint.
    graphics = g;

    directGraphics = DirectUtils.getDirectGraphics(g);

    // This is called once per paint, before any state handler reads input.
    updateKeyEdges();

    switch (screenState) {

    case 1:

      // The very first paint is the only one that sees gameState 0 here, because the initial
      // values are screenState 1 and gameState 0.
      if (gameState == 0) {

        loadMessageImages();

        loadIndexTable();

        g.setColor(0);

        g.fillRect(0, 0, 240, 320);

        try {

          logoImage = loadImageAt(3);

          g.drawImage(logoImage, 120, 160, 3);

          System.gc();

        } catch (final Exception ex) {

        }

      } else {

        g.setClip(0, 0, 240, 320);

        g.fillRect(0, 0, 240, 320);

        g.drawImage(logoImage, 120, 160, 3);

        drawProgressBar(70, 240, 100, gameState, 27);

        runInitStep();

      }

      break;

    case 2:

      updateMenu();

      break;

    case 3:

      resetGame();

      setState(4);

      break;

    case 4:

      if (debugMenuOpen) {

        updateDebugMenu();

        if (debugMenuModal) {

          break;

        }

      }

      if (wasPressed(8192) && Match.state != 101 && Match.state != 102 && Match.state != 103
          && (Match.state != 1 || Match.phase != 0)) {

        if (gameMode == 5) {

          Match.messageShown = false;

          // In mode 5, fewer than two counted frames sends the game back to mode 0 and a fresh
          // start. Otherwise it restarts and targets state 120.
          if (frameCounter3 < 2) {

            gameMode = 0;

            setState(3);

          } else {

            restart();

            targetState = 120;

          }

        } else {

          setState(2);

          setState2(3);

          pauseRequested = true;

        }

      }

      if (gameMode == 5 && Match.state == 0) {

        Match.endRound();

      }

      // While a message shows, the timer, players and camera are frozen; the view is only redrawn.
      // It can be dismissed once startTime passes Match.messageEndFrame.
      if (Match.messageShown) {

        if (startTime > Match.messageEndFrame && wasPressed(256)) {

          Match.messageShown = false;

        }

        redrawViewport(cameraX, cameraY);

        renderFrame();

        updateSprites();

        break;

      }

      updateTimer();

      updatePlayers();

      updateCamera(false);

      redrawViewport(cameraX, cameraY);

      // The flag is raised only for the duration of renderFrame.
      animating = true;

      renderFrame();

      animating = false;

      paintState();

      if (Match.state == 0 || Match.state == 1 || Match.state == 2 || Match.phase > 3
          || Match.timer >= 10010) {

        Sprite.mainSprite.draw(g, cameraX, cameraY, Entity.animFrame);

        if (Match.state != 14 && Match.state != 15 && Match.state != 16) {

          Sprite.overlaySprite.draw(g, cameraX, cameraY, Match.animFrame);

        }

      }

      drawStaminaBar();

      break;

    case 5:

      runLoadStep();

      drawLoadingScreen();

      break;

    case 6:

      updateResultScreen();

      drawResultScreen();

      break;

    case 8:

      g.drawImage(backImage, 0, 0, 0);

      // The prompt is visible 5 frames out of every 10.
      if (gameState % 10 < 5) {

        drawText(g, texts[138], 120, 297, 2, 1, 1);

      }

      if (wasPressed(256)) {

        setState(2);

        setState2(targetState);

        backImage = null;

        System.gc();

        try {

          Thread.sleep(200L);

          // 76800 is 240 * 320, one int per screen pixel. The buffer is allocated only around the
          // loadSprite call and dropped right after it.
          pixelBuffer = new int[76800];

          backgroundImage = loadSprite(9, 1);

          pixelBuffer = null;

        } catch (final Exception ex) {

        }

      }

      break;

    case 9:

      g.setClip(0, 0, 240, 320);

      g.setColor(0);

      g.fillRect(0, 0, 240, 320);

      g.setClip(0, 0, 240, 320);

      g.setColor(8355711);

      g.fillRect(10, 140, 220, 73);

      drawFrame(8, 138, 224, 76);

      drawWrappedText(texts[136], 120, 150, 15, 1, 1, 0, 320);

      for (int i = 0; i < 2; i++) {

        if (i == soundChoice) {

          g.setClip(0, 0, 240, 320);

          g.setColor(15634176);

          g.fillRect(10, 181 + 16 * i, 220, 15);

        }

        g.setClip(0, 0, 240, 320);

        g.setColor(0);

        g.fillRect(80, 181 + 16 * i + 1, 80, 13);

        drawText(g, texts[126 + i], 120, 181 + 16 * i + 3, 2, 1, 0);

      }

      g.setClip(0, 0, 240, 320);

      g.setColor(0);

      for (int i = 0; i < 3; i++) {

        g.drawLine(10, 181 + 16 * i - 1, 230, 181 + 16 * i - 1);

      }

      drawText(g, texts[14], 235, 309, 2, 2, 0);

      if (wasPressed(17)) {

        // soundChoice toggles between 0 and 1.
        soundChoice = 1 - soundChoice;

      }

      if (wasPressed(8448)) {

        // Only the first choice, 0, enables music.
        musicReady = soundChoice == 0;

        setState(8);

        flashFeedback(10);

        drawEnabled = false;

      }

      break;

    default:

      break;

    }

    // gameState advances after every paint, even one that just called setState. A new state's
    // first paint therefore sees gameState 1, not 0, which is why the step switches act on odd
    // values.
    gameState++;

  }

  private static void runInitStep() {

    try {

      // Only odd steps do work, and each paint runs one step. Even steps fall to default, which
      // collects garbage and sleeps 200 ms so each load has room. Step 9 hands over to state 5,
      // whose first paint then runs step 1 of runLoadStep.
      switch (gameState) {

      case 1:

        loadHeader();

        break;

      case 3:

        loadGameData();

        break;

      case 5:

        break;

      case 7:

        imageLoaded = false;

        setFlag(false);

        // This check follows setFlag, so /20.png is loaded only when imageLoaded is still false
        // after that call.
        if (!imageLoaded) {

          try {

            bgImage = Image.createImage("/20.png");

          } catch (final Exception ex) {

          }

        }

        System.out.println(bgImage);

        resetRound();

        break;

      case 9:

        pixelBuffer = new int[76800];

        backImage = loadSprite(9, 0);

        pixelBuffer = null;

        setState(5);

        break;

      default:

        System.gc();

        Thread.sleep(200L);

        break;

      }

    } catch (final Exception ex) {

      ex.printStackTrace();

    }

  }

  private static void runLoadStep() {

    try {

      // Same odd-step scheme as runInitStep. A step added here must use an odd gameState, and it
      // must fall before 25, where the loading ends.
      switch (gameState) {

      case 1:

        releaseImages();

        break;

      case 3:

        // On the first run this reload is skipped.
        if (!firstRun) {

          pixelBuffer = new int[76800];

          cellCoords = new int[2][256];

          backgroundImage = loadSprite(9, 1);

          pixelBuffer = null;

          cellCoords = null;

        }

        break;

      case 5:

        loadStrings();

        break;

      case 7:

        cupImage = loadImageAt(4);

        break;

      case 9:

        // These buffers are allocated here and released in steps 19 and 21. The loadSprite calls
        // in steps 9 to 17 run while both exist.
        pixelBuffer = new int[9424];

        cellCoords = new int[2][256];

        menuImages[0] = loadSprite(5, 0);

        arrowImage = loadSprite(4, 0);

        break;

      case 11:

        menuImages[2] = loadSprite(6, 0);

        menuImages[3] = loadSprite(6, 1);

        break;

      case 13:

        barImage = loadSprite(7, 0);

        break;

      case 15:

        break;

      case 17:

        frameImage = loadSprite(8, 0);

        break;

      case 19:

        cellCoords = null;

        break;

      case 21:

        hudImage = Image.createImage(84, 18);

        hudGraphics = hudImage.getGraphics();

        barImage2 = Image.createImage(100, 9);

        backGraphics = barImage2.getGraphics();

        drawScoreBox();

        pixelBuffer = null;

        break;

      case 23:

        loadMidiPlayers();

        break;

      case 25:

        // The first run detours once through the sound choice screen, state 9, and drops the logo.
        // Later runs go straight to the menu with targetState.
        if (firstRun) {

          setState(9);

          firstRun = false;

          logoImage = null;

          System.gc();

          break;

        }

        setState(2);

        setState2(targetState);

        break;

      default:

        System.gc();

        Thread.sleep(200L);

        break;

      }

    } catch (final Exception ex) {

      ex.printStackTrace();

    }

  }

  private static void releaseImages() {

    // Fields are only nulled, then collection and a short sleep give the heap time to recover
    // before the next step allocates.
    try {

      menuImages[0] = null;

      menuImages[1] = null;

      menuImages[3] = null;

      backgroundImage = null;

      barImage = null;

      cupImage = null;

      frameImage = null;

      dribbleSprite = null;

      blinkImage = null;

      arrowImage = null;

      digitGraphics = null;

      hudImage = null;

      barImage2 = null;

      pixelBuffer = null;

      bufferImage = null;

      bufferGraphics = null;

      ballImage2 = null;

      backBuffer = null;

      hudImage = null;

      hudGraphics = null;

      barImage2 = null;

      backGraphics = null;

      layoutData = null;

      commandBuffer = null;

      System.gc();

      Thread.sleep(200L);

    } catch (final Exception ex) {

      ex.printStackTrace();

    }

  }

}
