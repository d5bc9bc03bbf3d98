import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	// Screen position computed by projectPoint
	public static int projectedX;

	public static int projectedY;

	private static boolean running = true;

	public static long frameTime = 0L;

	public static int screenState = 1;

	public static int stateStep = 0;

	public static boolean menuMusicPending = true;

	private static Graphics graphics;

	public static DirectGraphics directGraphics = null;

	public static boolean animating;

	public static String[] texts;

	static int[] pixelBuffer;

	static int[][] palettes;

	private static int[] imageOffsets;

	private static byte[] imageData = new byte[7301];

	private static int[] resourceOffsets;

	static Image messageImage = Image.createImage(150, 50);

	static int[][] bannerPixels = new int[10][7500];

	private static String shootMessage = "Nice Shoot!";

	private static String nicePassMsg = "Nice Pass!";

	private static String dribbleMessage = "Nice Dribble!";

	private static String niceTackleMsg = "Nice Tackle!";

	private static String niceMsg = "Nice!";

	public static String[] linkUrls = new String[4];

	public static boolean entryChosen = false;

	public static int menuState;

	public static int targetState = 101;

	private static Image backImage;

	private static Image logoImage;

	private static Image backgroundImage;

	private static Image barImage;

	private static Image teamBadgeStrip;

	private static Image sideBadgesImage;

	private static Image hudImage;

	private static Image playerNameImage;

	private static Image menuRowImage;

	private static Image frameImage;

	private static Image dribbleSprite;

	private static Image popupImage;

	// Bitmap font images, indexed by font plus variant
	private static Image[] fontImages = new Image[4];

	// Sprite sheets by sheet (sprite id - 120), palette slot, flip slot and region. No sheet is
	// split into clip regions, so clipRegions stays empty.
	public static Image[][][][] images = new Image[5][][][];

	public static byte[][][] clipRegions = new byte[5][][];

	// Set to 93 when a shot is on target.
	public static int soundId;

	// Kick drag factor in 8.8 fixed point (256 = x1), set for each match by resetSpeedScale.
	public static int speedScale;

	static Graphics scoreGraphics;

	static Graphics playerNameGraphics;

	static Graphics sideBadgesGraphics;

	public static int mainMenuCursor = 0;

	private static boolean leagueFinished = false;

	public static int entryIndex;

	private static int blinkCounter = 0;

	private static Image newBadgeImage = null;

	private static Image firstLinkImage = null;

	private static Image secondLinkImage = null;

	private static Image thirdLinkImage = null;

	private static Image arrowLeftImage = null;

	private static Image arrowLeftSelectedImage = null;

	private static Image arrowRightImage = null;

	private static Image arrowRightSelectedImage = null;

	private static Image headerImage = null;

	// When set, the next drawText call recolours its font once
	private static boolean highlightNextText;

	private static boolean linksVisited;

	private static int arrowOffset;

	private static int pageSwitchStep = 0;

	private static boolean leftArrowPressed = false;

	private static int badgeRedrawY = 0;

	private static boolean fullRedraw = false;

	private static int frameCounter;

	private static int cursor;

	private static int difficulty = 1;

	private static int selectingSide = 0;

	/**
	 * Holds team ids in friendly mode and slotTeams slots in cup and league modes.
	 */
	private static int[] selection = new int[2];

	static int markedItem = -1;

	public static boolean bannerShown = false;

	private static int listedFixtureCount = 0;

	private static int layoutY = 0;

	private static int drawY = 0;

	private static boolean knockoutStage = false;

	private static char[] charBuffer = new char[10];

	// first letter on each phone key
	private static final char[] keyLetters = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};

	private static int cursorPos = 0;

	private static int tapTimer = -1;

	private static int letterIndex = 0;

	private static String coachName;

	private static int nameConfirmStep;

	private static int infoTextWidth = 0;

	private static int infoTextX = 0;

	private static String infoText;

	/**
	 * This is read during class initialisation. GloftRF05.instance must already be set before
	 * GameCanvas is first touched, or the class fails to load.
	 */
	private static final String appVersion = GloftRF05.instance.getAppProperty("MIDlet-Version");

	private static boolean firstRun = true;

	private static boolean redrawLoadingScreen = false;

	private static int[] screenParams = new int[3];

	private static int listTop;

	private static boolean quickMatch = false;

	private static int extraTimeChoice = 0;

	/**
	 * 0..3; the bit split is described where it is cycled.
	 */
	public static int kitChoice = 0;

	private static int tacticPreset = 2;

	private static int attackLevel = 5;

	private static int defenseLevel = 5;

	public static String[] formationNames = new String[2];

	public static boolean dialogOpen = false;

	private static int captionTimer = 0;

	private static int quitMode = 0;

	public static int formation = 0;

	public static int awayFormation = 0;

	private static boolean justShown = false;

	private static int recordIndex = 0;

	private static int[] animStates = new int[20];

	private static Unit[] animatedPlayers;

	private static int defaultAttackBias = -4;

	private static int defaultDefenseBias = 8;

	private static int matchesStarted;

	public static int matchPeriod;

	public static long elapsedMillis;

	private static long lastTickMillis;

	public static int minutes;

	public static int seconds;

	public static int lastDrawnSeconds;

	public static int periodLength;

	private static boolean blinking;

	private static int maxCameraX;

	private static int maxCameraY;

	protected static int cameraX;

	protected static int cameraY;

	private static int lastStepX;

	private static int lastStepY;

	private static int cameraMode;

	private static boolean dirtyRegion;

	private static Entity focusTarget;

	private static boolean focusIsUnit;

	private static int targetX;

	private static int targetY;

	private static int panStepX;

	private static int panStepY;

	private static int panStepCount;

	private static int panStartX;

	private static int panStartY;

	public static boolean cameraSettled = false;

	public static boolean soundPlaying = false;

	private static int mapWidth;

	private static int mapHeight;

	private static int tileWidth;

	private static int tileHeight;

	private static byte[] fieldData;

	private static int bufferWidth;

	private static int bufferHeight;

	private static Image bufferImage;

	private static Graphics bufferGraphics;

	/**
	 * This is the scratch cell drawTiles crops each tile into; its size matches tileWidth and
	 * tileHeight.
	 */
	private static Image tileImage = Image.createImage(16, 16);

	private static Graphics tileGraphics = tileImage.getGraphics();

	private static DirectGraphics tileDirectGraphics = DirectUtils.getDirectGraphics(tileGraphics);

	private static Image tileSheet;

	private static Image foregroundTiles;

	private static int backgroundTilesPerRow;

	private static int foregroundTilesPerRow;

	private static boolean redrawAll;

	private static int drawnMinTileX;

	private static int drawnMinTileY;

	private static int drawnMaxTileX;

	private static int drawnMaxTileY;

	private static int spinFrameCounter = 0;

	// Index of the banner frame to show; 10 means no banner
	public static int bannerIndex = 10;

	// True when the regular HUD is drawn after the state overlay
	private static boolean hudVisible = true;

	public static int slideInWidth = 92;

	public static int slideInHeight = 18;

	public static int slideInHoldX = 74;

	public static int slideInY = 140;

	public static int slideInSpeed = 30;

	public static int slideInStartX = 192;

	private static int slideInX = 0;

	private static int barWidth;

	private static int bannerX = -100;

	public static long barEndTime = 0L;

	public static boolean barAnimating = false;

	public static long flashEndTime = 0L;

	public static boolean staminaFlashing = false;

	private static int bannerTicks = 0;

	/**
	 * Indexed by font id 0 to 2, in step with glyphHeights, glyphSpacing and spaceWidths. Font 1
	 * has a single zero width and height 0.
	 */
	static final byte[][] fontCharWidths = {{16, 15, 15, 16, 15, 14, 15, 17, 8, 14, 17, 13, 19, 17, 15, 14, 15, 15, 14, 15, 15,
			16, 19, 18, 15, 15, 16, 15, 15, 12, 14}, {0},
			{7, 7, 7, 7, 6, 6, 7, 7, 4, 6, 7, 6, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 6, 6, 4, 4, 4, 6, 4, 6, 6, 6, 6, 6,
			6, 6, 6, 2, 2, 5, 2, 4, 7, 6, 5, 7, 7, 6, 5, 5, 3, 3, 7, 7, 7, 7}};

	static final byte[] glyphHeights = {16, 0, 9};

	static final byte[] glyphSpacing = {0, 1, 1};

	static final byte[] spaceWidths = {6, 5, 5};

	// Ring buffer (capacity 2580) of draw commands recorded during play and
	// replayed frame by frame. Each frame holds its length, the anchor position
	// and four values per drawn sprite.
	private static short[] commandBuffer;

	public static int replayStart;

	public static int replayEnd;

	public static int replayCursor;

	public static boolean replayWritten;

	private static short[] commandTemp;

	private static int commandLength;

	private static long[] keyTimeLast;

	private static long[] keyTimeDelta;

	// Key state: keysDown holds the keys currently down; updateKeyEdges derives
	// the keys just pressed (keysPressed) and just released (keysReleased) against the
	// previous state (previousKeys).
	private static int keysDown;

	private static int keysPressed;

	private static int keysReleased;

	private static int previousKeys;

	public static int gameMode;

	public static int aimMarkerX;

	public static boolean aimMarkerMovingRight;

	public static boolean aimBarShown;

	private static Random random;

	public static int formationCount;

	public static int dayIndex;

	public static byte[] formationData;

	static byte[] teamData;

	private static String[] teamCodes;

	static String[] teamNames;

	public static String[][] squadNames;

	public static String[] lineupNames;

	public static byte[] playerSlots;

	public static byte[][] teamRatings;

	private static byte[] kitColors;

	private static boolean musicEnabled;

	private static Player[] midiPlayers;

	private static int currentTrack;

	public static int skillLevel;

	public static int soundLoop;

	private static final byte[] matchMinutes;

	private static int matchLengthMillis;

	private static boolean extraTimeEnabled;

	private static boolean penalties;

	public static final byte[] tournamentData;

	private static byte[][] teamTable;

	private static byte[] bracketSlots;

	// start index of each knockout round among 32 teams
	private static final byte[] bracketOffsets;

	static final short[] powersOfTwo;

	private static byte[] slotTeams;

	private static byte[] baseOrder;

	private static int currentRound;

	private static int playerSlot;

	private static int opponentSlot;

	private static byte[] matchResults;

	private static int fixtureCount;

	private static byte lastResult;

	private static boolean eliminated;

	private static int competitionSize;

	private static int groupIndex;

	private static int careerType;

	private static int competitionIndex;

	static RecordStore recordStore;

	private static byte[] saveBuffer;

	private static byte[][] fixtureRounds;

	private static byte[] rankOrder;

	private static int leaguePosition;

	private static int hallOfFameCount;

	public static int matchesPlayed;

	private static byte[] settingsBuffer;

	/**
	 * Four bytes per team, indexed by team id.
	 */
	private static byte[] teamStats;

	private static byte[][] hallOfFame;

	private static int cheatKeyCount;

	private static boolean cheatEnabled;

	private static boolean debugVisible;

	private static boolean isHidden;

	static {
		Image.createImage(5, 10);
		commandBuffer = new short[2580];
		commandTemp = new short[131];
		keyTimeLast = new long[14];
		keyTimeDelta = new long[14];
		keysDown = 0;
		keysPressed = 0;
		keysReleased = 0;
		previousKeys = 0;
		aimMarkerX = 0;
		aimMarkerMovingRight = true;
		aimBarShown = false;
		random = new Random();
		formationCount = 365;
		dayIndex = 0;
		teamCodes = new String[49];
		teamNames = new String[2];
		squadNames = new String[2][11];
		lineupNames = new String[11];
		playerSlots = new byte[154];
		teamRatings = new byte[2][2];
		kitColors = new byte[2];
		musicEnabled = true;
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
		skillLevel = 0;
		soundLoop = 0;
		matchMinutes = new byte[]{3, 5, 7, 10, 20};
		matchLengthMillis = 300000;
		extraTimeEnabled = true;
		penalties = true;
		tournamentData = new byte[693];
		teamTable = new byte[32][7];
		bracketSlots = new byte[32];
		// Round sizes are 16, 8, 4 and 2, so round r spans bracketOffsets[r] up to
		// bracketOffsets[r+1].
		bracketOffsets = new byte[]{0, 16, 24, 28, 30};
		// Each entry is 1 << index, for bits 0 to 8.
		powersOfTwo = new short[]{1, 2, 4, 8, 16, 32, 64, 128, 256};
		slotTeams = new byte[32];
		baseOrder = new byte[48];
		currentRound = 0;
		playerSlot = 0;
		opponentSlot = 0;
		matchResults = new byte[64];
		fixtureCount = 0;
		lastResult = 0;
		eliminated = false;
		competitionSize = 0;
		groupIndex = 0;
		careerType = 0;
		competitionIndex = 0;
		recordStore = null;
		leaguePosition = 0;
		hallOfFameCount = 0;
		matchesPlayed = 0;
		settingsBuffer = new byte[267];
		teamStats = new byte[267];
		hallOfFame = new byte[10][12];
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

      // While hidden, nothing is painted and frameTime stops advancing. Timers compared against
      // frameTime pause too.
      if (isHidden) {

        Thread.yield();

        continue;

      }

      // Each frame is held to at least 70 ms by yielding until the deadline. A slow paint simply
      // runs late, with no frames skipped.
      long nextFrameTime = System.currentTimeMillis() + 70L;

      repaint();

      serviceRepaints();

      // frameTime counts frames, not milliseconds, so this collects garbage once every 16 frames.
      if ((frameTime & 0xFL) == 0L) {

        System.gc();

      }

      while (System.currentTimeMillis() < nextFrameTime) {

        Thread.yield();

      }

      frameTime += 1L;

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

    // Restarting stateStep at 0 restarts the step sequences that paint drives for the new state.
    stateStep = 0;

    if (newState == 6) {

      // With matchesPlayed 0, the three parameters are 6, 7 and 8. Otherwise all three share one
      // random value.
      if (matchesPlayed == 0) {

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

      // The very first paint is the only one that sees stateStep 0 here, because the initial
      // values are screenState 1 and stateStep 0.
      if (stateStep == 0) {

        loadIndexTable();

        initMessageImages();

        g.setColor(0);

        g.fillRect(0, 0, 240, 320);

        try {

          logoImage = createPackedImage(3);

          g.drawImage(logoImage, 120, 160, 3);

          System.gc();

        } catch (final Exception ex) {

        }

      } else {

        g.setClip(0, 0, 240, 320);

        g.fillRect(0, 0, 240, 320);

        g.drawImage(logoImage, 120, 160, 3);

        drawProgressBar(70, 240, 100, stateStep, 27);

        runInitStep();

      }

      break;

    case 2:

      renderState();

      break;

    case 3:

      resetGame();

      setState(4);

      break;

    case 4:

      if (cheatEnabled) {

        updateDebugMenu();

        if (debugVisible) {

          break;

        }

      }

      if (wasPressed(8192) && Match.state != 101 && Match.state != 102 && Match.state != 103
          && (Match.state != 1 || Match.phase != 0)) {

        if (gameMode == 5) {

          Match.messageShown = false;

          // In mode 5, fewer than two counted frames sends the game back to mode 0 and a fresh
          // start. Otherwise it restarts and targets state 120.
          if (mainMenuCursor < 2) {

            gameMode = 0;

            setState(3);

          } else {

            endMatch();

            targetState = 120;

          }

        } else {

          setState(2);

          setMenuState(3);

          dialogOpen = true;

        }

      }

      if (gameMode == 5 && Match.state == 0) {

        Match.updateHints();

      }

      // While a message shows, the timer, players and camera are frozen; the view is only redrawn.
      // It can be dismissed once frameTime passes Match.messageEndFrame.
      if (Match.messageShown) {

        if (frameTime > Match.messageEndFrame && wasPressed(256)) {

          Match.messageShown = false;

        }

        redrawViewport(cameraX, cameraY);

        renderFrame();

        drawHintScreen();

        break;

      }

      updateTimer();

      stepSimulation();

      updateCamera(false);

      redrawViewport(cameraX, cameraY);

      // The flag is raised only for the duration of renderFrame.
      animating = true;

      renderFrame();

      animating = false;

      drawOverlay();

      if (Match.state == 0 || Match.state == 1 || Match.state == 2 || Match.phase > 3
          || Match.stateTimer >= 10010) {

        Entity.playerCursor.draw(g, cameraX, cameraY, Unit.activeUnit);

        if (Match.state != 14 && Match.state != 15 && Match.state != 16) {

          Entity.passCursor.draw(g, cameraX, cameraY, Match.passTarget);

        }

      }

      drawAimBar();

      break;

    case 5:

      runMenuLoadStep();

      drawLoadingBar();

      break;

    case 6:

      runMatchLoadStep();

      drawVersusScreen();

      break;

    case 8:

      g.drawImage(backImage, 0, 0, 0);

      // The prompt is visible 5 frames out of every 10.
      if (stateStep % 10 < 5) {

        drawText(g, texts[138], 120, 297, 2, 1, 1);

      }

      if (wasPressed(256)) {

        setState(2);

        setMenuState(targetState);

        backImage = null;

        System.gc();

        try {

          Thread.sleep(200L);

          // 76800 is 240 * 320, one int per screen pixel. The buffer is allocated only around the
          // loadImage call and dropped right after it.
          pixelBuffer = new int[76800];

          backgroundImage = loadImage(9, 1);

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

        if (i == cursor) {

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

        // cursor toggles between 0 and 1.
        cursor = 1 - cursor;

      }

      if (wasPressed(8448)) {

        // Only the first choice, 0, enables music.
        musicEnabled = cursor == 0;

        setState(8);

        startTrack(10);

        menuMusicPending = false;

      }

      break;

    default:

      break;

    }

    // stateStep advances after every paint, even one that just called setState. A new state's
    // first paint therefore sees stateStep 1, not 0, which is why the step switches act on odd
    // values.
    stateStep++;

  }

  private static void runInitStep() {

    try {

      // Only odd steps do work, and each paint runs one step. Even steps fall to default, which
      // collects garbage and sleeps 200 ms so each load has room. Step 9 hands over to state 5,
      // whose first paint then runs step 1 of runMenuLoadStep.
      switch (stateStep) {

      case 1:

        loadFormations();

        break;

      case 3:

        loadGameData();

        break;

      case 5:

        break;

      case 7:

        linksVisited = false;

        syncSettings(false);

        // This check follows syncSettings, so /20.png is loaded only when linksVisited is still false
        // after that call.
        if (!linksVisited) {

          try {

            newBadgeImage = Image.createImage("/20.png");

          } catch (final Exception ex) {

          }

        }

        System.out.println(newBadgeImage);

        resetCup();

        break;

      case 9:

        pixelBuffer = new int[76800];

        backImage = loadImage(9, 0);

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

  private static void runMenuLoadStep() {

    try {

      // Same odd-step scheme as runInitStep. A step added here must use an odd stateStep, and it
      // must fall before 25, where the loading ends.
      switch (stateStep) {

      case 1:

        releaseImages();

        break;

      case 3:

        // On the first run this reload is skipped.
        if (!firstRun) {

          pixelBuffer = new int[76800];

          palettes = new int[2][256];

          backgroundImage = loadImage(9, 1);

          pixelBuffer = null;

          palettes = null;

        }

        break;

      case 5:

        loadTeamData();

        break;

      case 7:

        menuRowImage = createPackedImage(4);

        break;

      case 9:

        // These buffers are allocated here and released in steps 19 and 21. The loadImage calls
        // in steps 9 to 17 run while both exist.
        pixelBuffer = new int[9424];

        palettes = new int[2][256];

        fontImages[0] = loadImage(5, 0);

        teamBadgeStrip = loadImage(4, 0);

        break;

      case 11:

        fontImages[2] = loadImage(6, 0);

        fontImages[3] = loadImage(6, 1);

        break;

      case 13:

        barImage = loadImage(7, 0);

        break;

      case 15:

        break;

      case 17:

        frameImage = loadImage(8, 0);

        break;

      case 19:

        palettes = null;

        break;

      case 21:

        hudImage = Image.createImage(84, 18);

        scoreGraphics = hudImage.getGraphics();

        playerNameImage = Image.createImage(100, 9);

        playerNameGraphics = playerNameImage.getGraphics();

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

        setMenuState(targetState);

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

      fontImages[0] = null;

      fontImages[1] = null;

      fontImages[3] = null;

      backgroundImage = null;

      barImage = null;

      menuRowImage = null;

      frameImage = null;

      dribbleSprite = null;

      popupImage = null;

      teamBadgeStrip = null;

      sideBadgesGraphics = null;

      hudImage = null;

      playerNameImage = null;

      pixelBuffer = null;

      bufferImage = null;

      bufferGraphics = null;

      foregroundTiles = null;

      tileSheet = null;

      hudImage = null;

      scoreGraphics = null;

      playerNameImage = null;

      playerNameGraphics = null;

      teamData = null;

      commandBuffer = null;

      System.gc();

      Thread.sleep(200L);

    } catch (final Exception ex) {

      ex.printStackTrace();

    }

  }

	// Match settings: kicks start each match at the normal drag.
	private static void resetSpeedScale() {
		speedScale = 256;
	}

	// Runs the loading work that belongs to the current loading step.
	private static void runMatchLoadStep() {
		try {
			switch (stateStep) {
				case 1:
					buildSideBadges();
					releaseImages();
					resetSpeedScale();
					break;
				case 3:
					initBuffers();
					break;
				case 5:
					foregroundTiles = createPackedImage(2);
					break;
				case 7:
					// The tile sheet is 80x160 and is filled by steps 11 and 13 as an upper and a
					// lower 80x80 half.
					tileSheet = Image.createImage(80, 160);
					// Tiles are 16 px wide, so 80 >> 4 gives 5 columns. This reads foregroundTiles,
					// so step 5 must come first.
					backgroundTilesPerRow = tileSheet.getWidth() >> 4;
					foregroundTilesPerRow = foregroundTiles.getWidth() >> 4;
					break;
				case 11:
					{
						// 6400 = 80*80. The buffer is kept for step 13, so that image must also
						// fit.
						pixelBuffer = new int[6400];
						Image image = loadImage(0, 0);
						tileSheet.getGraphics().drawImage(image, 0, 0, 0);
						break;
					}
				case 13:
					{
						Image image = loadImage(1, 0);
						tileSheet.getGraphics().drawImage(image, 0, 80, 0);
						pixelBuffer = null;
						break;
					}
				case 17:
					commandBuffer = new short[2580];
					pixelBuffer = new int[9424];
					// Both icons come from resource 5 with different palettes, and they share one
					// buffer.
					fontImages[0] = loadImage(5, 1);
					fontImages[1] = loadImage(5, 0);
					pixelBuffer = null;
					break;
				case 19:
					pixelBuffer = new int[5240];
					barImage = loadImage(7, 0);
					pixelBuffer = null;
					break;
				case 21:
					pixelBuffer = new int[2466];
					dribbleSprite = loadImage(3, 0);
					pixelBuffer = null;
					break;
				case 23:
					pixelBuffer = new int[2112];
					frameImage = loadImage(8, 0);
					pixelBuffer = null;
					break;
				case 25:
				case 29:
				case 33:
				case 35:
				case 37:
				case 39:
					break;
				case 27:
					// Allocated here and used at step 31. The empty steps in between leave it
					// alive.
					pixelBuffer = new int[1716];
					break;
				case 31:
					popupImage = loadImage(2, 0);
					pixelBuffer = null;
					break;
				case 41:
					hudImage = Image.createImage(84, 18);
					scoreGraphics = hudImage.getGraphics();
					scoreGraphics.setClip(0, 0, 84, 18);
					scoreGraphics.setColor(0);
					scoreGraphics.fillRect(0, 0, 84, 18);
					playerNameImage = Image.createImage(100, 9);
					playerNameGraphics = playerNameImage.getGraphics();
					drawScoreBox();
					break;
				case 43:
					// The team ids are read before loadTeam runs.
					formation = Match.homeTeam.side;
					awayFormation = Match.awayTeam.side;
					Match.homeTeam.loadTeam(formation);
					Match.awayTeam.loadTeam(awayFormation);
					setState(3);
					if (matchesPlayed == 0 && mainMenuCursor < 2) {
						gameMode = 5;
					}
					break;
				default:
					System.gc();
					Thread.sleep(200L);
					break;
			}
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	/**
	 * Needs pixelBuffer allocated with at least width*height entries beforehand. When screenState
	 * is 5, the existing palettes arrays are refilled in place instead of being reallocated, and
	 * they are kept after the call.
	 */
	public static final Image loadImage(int resource, int palette) throws Exception {
		DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/res.bin"));
		stream.skip(getResourceOffset(resource));
		stream.skipBytes(4);
		int width = stream.readUnsignedShort();
		int height = stream.readUnsignedShort();
		stream.skipBytes(1);
		int indexBits = stream.readUnsignedByte();
		// With indexBits 4 the mask is 255 >> 4 = 15, so a code byte holds a run of up to 16
		// pixels.
		int indexMask = 255 >> 8 - indexBits;
		stream.readInt();
		int paletteCount = stream.readUnsignedByte();
		int colorCount = stream.readUnsignedByte();
		if (screenState != 5) {
			palettes = new int[paletteCount][];
		}
		for (int p = 0; p < paletteCount; p++) {
			if (screenState != 5) {
				palettes[p] = new int[colorCount];
			}
			for (int c = 0; c < colorCount; c++) {
				int color;
				// colors without alpha become fully transparent
				if (((color = stream.readInt()) & ~0xffffff) == 0) {
					color = 0;
				}
				palettes[p][c] = color;
			}
		}
		// run-length pixels: the low bits index the palette, the high bits hold the run length minus one
		int pos = 0;
		int total = width * height;
		while (pos < total) {
			int code = stream.readUnsignedByte() & 0xff;
			int run = (code >> indexBits) + 1;
			int color = palettes[palette][code & indexMask];
			int end = pos + run;
			while (pos < end) {
				pixelBuffer[pos++] = color;
			}
		}
		stream.close();
		if (screenState != 5) {
			palettes = null;
		}
		// The alpha flag keeps the pixels zeroed above transparent.
		return Image.createRGBImage(pixelBuffer, width, height, true);
	}

	private static void initMessageImages() {
		try {
			DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/res.bin"));
			stream.skip(getResourceOffset(13));
			// If reading fails, the exception is ignored and imageData keeps whatever was already
			// read.
			readBytes(stream, imageData, 0, imageData.length);
			stream.close();
		} catch (Exception e1) {}
		for (int index = 0; index < 10; index++) {
			Graphics graphics = messageImage.getGraphics();
			graphics.setColor(16711935);
			// The fill colour is compared as the image stores it. The host's image Graphics has no
			// getDisplayColor and keeps all 24 bits, so the magenta is matched as it was set.
			int displayColor = 16711935;
			graphics.fillRect(0, 0, 150, 50);
			graphics.setColor(-16711920);
			graphics.setColor(0);
			switch (index) {
				case 0:
					// The black copies at small offsets form an outline and shadow. The coloured
					// copy at (5, 3) is drawn last, on top of them.
					graphics.drawString(shootMessage, 4, 3, 0);
					graphics.drawString(shootMessage, 6, 3, 0);
					graphics.drawString(shootMessage, 5, 2, 0);
					graphics.drawString(shootMessage, 5, 4, 0);
					graphics.drawString(shootMessage, 7, 5, 0);
					graphics.drawString(shootMessage, 6, 4, 0);
					graphics.drawString(shootMessage, 8, 6, 0);
					graphics.setColor(16757053);
					graphics.drawString(shootMessage, 5, 3, 0);
					break;
				case 1:
					graphics.drawString(nicePassMsg, 4, 3, 0);
					graphics.drawString(nicePassMsg, 6, 3, 0);
					graphics.drawString(nicePassMsg, 5, 2, 0);
					graphics.drawString(nicePassMsg, 5, 4, 0);
					graphics.drawString(nicePassMsg, 7, 5, 0);
					graphics.drawString(nicePassMsg, 6, 4, 0);
					graphics.drawString(nicePassMsg, 8, 6, 0);
					graphics.setColor(16757053);
					graphics.drawString(nicePassMsg, 5, 3, 0);
					break;
				case 2:
					graphics.drawString(dribbleMessage, 4, 3, 0);
					graphics.drawString(dribbleMessage, 6, 3, 0);
					graphics.drawString(dribbleMessage, 5, 2, 0);
					graphics.drawString(dribbleMessage, 5, 4, 0);
					graphics.drawString(dribbleMessage, 7, 5, 0);
					graphics.drawString(dribbleMessage, 6, 4, 0);
					graphics.drawString(dribbleMessage, 8, 6, 0);
					graphics.setColor(16757053);
					graphics.drawString(dribbleMessage, 5, 3, 0);
					break;
				case 3:
					graphics.drawString(niceTackleMsg, 4, 3, 0);
					graphics.drawString(niceTackleMsg, 6, 3, 0);
					graphics.drawString(niceTackleMsg, 5, 2, 0);
					graphics.drawString(niceTackleMsg, 5, 4, 0);
					graphics.drawString(niceTackleMsg, 7, 5, 0);
					graphics.drawString(niceTackleMsg, 6, 4, 0);
					graphics.drawString(niceTackleMsg, 8, 6, 0);
					graphics.setColor(16757053);
					graphics.drawString(niceTackleMsg, 5, 3, 0);
					break;
				case 4:
					graphics.drawString(niceMsg, 4, 3, 0);
					graphics.drawString(niceMsg, 6, 3, 0);
					graphics.drawString(niceMsg, 5, 2, 0);
					graphics.drawString(niceMsg, 5, 4, 0);
					graphics.drawString(niceMsg, 7, 5, 0);
					graphics.drawString(niceMsg, 6, 4, 0);
					graphics.drawString(niceMsg, 8, 6, 0);
					graphics.setColor(16757053);
					graphics.drawString(niceMsg, 5, 3, 0);
					break;
				default:
					break;
			}
			try {
				// 150*50 = 7500, the size of each bannerPixels row. Indices 5 to 9 end up fully
				// transparent.
				messageImage.getRGB(bannerPixels[index], 0, 150, 0, 0, 150, 50);
			} catch (Exception e1) {
				System.out.println(e1.toString());
			}
			// the magenta background becomes transparent
			for (int p = 0; p < 7500; p++) {
				if ((bannerPixels[index][p] & 0xffffff) == displayColor) {
					bannerPixels[index][p] = 0;
				}
			}
		}
		int imageCount;
		imageOffsets = new int[imageCount = readInt(imageData, 0)];
		for (int index = 0; index < imageCount; index++) {
			imageOffsets[index] = readInt(imageData, 4 * index + 4);
		}
	}

	private static void loadIndexTable() {
		try {
			DataInputStream stream;
			int count;
			resourceOffsets = new int[count = readLittleEndianInt(stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/res.bin")))];
			for (int index = 0; index < count; index++) {
				resourceOffsets[index] = readLittleEndianInt(stream);
			}
			stream.close();
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	public static final Image createPackedImage(int index) {
		Image image = null;
		try {
			int length;
			// The length is the gap to the next offset, so index + 1 must exist. Returns null if
			// the bytes cannot be decoded.
			byte[] bs = new byte[length = imageOffsets[index + 1] - imageOffsets[index]];
			System.arraycopy(imageData, 4 * imageOffsets.length + 4 + imageOffsets[index], bs, 0, length);
			image = Image.createImage(bs, 0, bs.length);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return image;
	}

	/**
	 * Offsets count from the end of the index table, which is a 4-byte count plus 4 bytes per
	 * entry. With 14 entries, offset 0 maps to byte 60. loadIndexTable must run first.
	 */
	public static final int getResourceOffset(int index) {
		return 4 * resourceOffsets.length + 4 + resourceOffsets[index];
	}

	private static void loadGameData() {
		try {
			DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/res.bin"));
			stream.skip(getResourceOffset(12));
			// The sections must be read in this order. Any failure ends loading silently.
			stream.skipBytes(stream.readUnsignedShort() * 4);
			readTexts(stream);
			readMap(stream);
			readArena(stream);
			readObjectTypes(stream);
			stream.close();
			return;
		} catch (Exception e1) {
			return;
		}
	}

	private static void readTexts(DataInputStream stream) throws Exception {
		int count = stream.readUnsignedShort();
		stream.skipBytes(count * 4);
		texts = new String[count];
		for (int index = 0; index < count; index++) {
			texts[index] = stream.readUTF();
		}
	}

	private static void readMap(DataInputStream stream) throws Exception {
		byte[] bs = new byte[stream.readUnsignedShort() * 4];
		stream.readFully(bs);
		stream.readUnsignedShort();
		stream.readUnsignedShort();
		mapWidth = stream.readUnsignedShort();
		mapHeight = stream.readUnsignedShort();
		tileWidth = stream.readUnsignedShort();
		tileHeight = stream.readUnsignedShort();
		// The length of the first section minus the 12 bytes of the six shorts already read.
		fieldData = new byte[readIntLittle(bs, 0) - 12];
		stream.readFully(fieldData);
		// The map is in 16-px tiles and the view is 240x320. A 40-tile width gives 640 - 241 =
		// 399.
		maxCameraX = (mapWidth << 4) - 240 - 1;
		maxCameraY = (mapHeight << 4) - 320 - 1;
	}

	private static void readArena(DataInputStream stream) throws Exception {
		stream.skipBytes(stream.readUnsignedShort() * 4);
		Entity.load(stream);
	}

	private static void readObjectTypes(DataInputStream stream) throws Exception {
		int count;
		SpriteData.sprites = new SpriteData[count = stream.readUnsignedShort()];
		for (int index = 0; index < count; index++) {
			stream.skipBytes(2);
			SpriteData.sprites[index] = new SpriteData();
			SpriteData.sprites[index].id = index;
			SpriteData.sprites[index].load(stream);
		}
		// Depends on readArena having filled Entity.entities.
		for (int index = 0; index < Entity.entityCount; index++) {
			Entity.entities[index].animation = SpriteData.sprites[Entity.entities[index].kind];
			// Static objects are never stepped, so each shows the frame of its own animation id.
			Entity.entities[index].setAnimation(Entity.entities[index].animationId, true);
		}
		// The team and kit screens animate this footballer; looping is on by default.
		(Entity.preview = new Unit()).animation = SpriteData.sprites[0];
	}

	static final int readLittleEndianInt(DataInputStream stream) throws Exception {
		return (stream.readByte() & 0xff) | (stream.readByte() & 0xff) << 8
				| (stream.readByte() & 0xff) << 16 | (stream.readByte() & 0xff) << 24;
	}

	/**
	 * Returns -1 if bs is null, if the range overruns it, or if the stream ends early. Any bytes
	 * already read stay in bs.
	 */
	static final int readBytes(DataInputStream stream, byte[] bs, int offset, int length) throws Exception {
		if (bs == null) {
			return -1;
		}
		if (offset + length > bs.length) {
			return -1;
		}
		int count = 0;
		while (count < length) {
			try {
				bs[offset + count] = stream.readByte();
				count++;
			} catch (Exception e1) {
				return -1;
			}
		}
		return count;
	}

	static final void drawGradient(Graphics g) {
		int alpha = 255;
		// Draws 16 bands outward from y = 160, one down and one up. Each band is 21 px tall while
		// the steps are 10, so the bands overlap. The value only sets the blue channel, from 255
		// down to 30.
		for (int band = 0; band < 16; band++) {
			g.setColor(0 | alpha);
			g.fillRect(0, 160 + 160 * band / 16, 240, 21);
			g.fillRect(0, 160 - 160 * (band + 1) / 16, 240, 21);
			alpha -= 15;
		}
	}

    private static void handleMenuInput() {
        switch (menuState) {
            case 101:
                if (wasPressed(8448)) {
                    mainMenuCursor = cursor;
                    quickMatch = false;
                    if (cursor == 0) {
                        // quick match with two random teams
                        quickMatch = true;
                        difficulty = 0;
                        careerType = 0;
                        // Team 48 appears only through this branch. The loop below redraws until
                        // the away side differs from the home side.
                        if (randomRange(0, 100) < 2) {
                            selection[0] = 48;
                        } else {
                            selection[0] = randomRange(0, 48);
                        }
                        do {
                            selection[1] = randomRange(0, 48);
                        } while (selection[0] == selection[1]);
                        loadTeamRecord(0, selection[0], 0);
                        loadTeamRecord(1, selection[1], 0);
                        extraTimeEnabled = false;
                        penalties = false;
                        kitChoice = 0;
                        // When both default kits share a colour, the away side switches to its
                        // alternate (kitChoice 1 = home 0, away 1).
                        if (kitColors[0] == kitColors[1]) {
                            kitChoice = 1;
                            loadTeamRecord(1, selection[1], 1);
                        }
                        setMenuState(104);
                        return;
                    }
                    if (cursor == 1) {
                        setMenuState(102);
                        careerType = 0;
                        return;
                    }
                    if (cursor == 2) {
                        setMenuState(123);
                        currentRound = 0;
                        careerType = 1;
                        return;
                    }
                    if (cursor == 3) {
                        setMenuState(123);
                        currentRound = 0;
                        careerType = 2;
                        extraTimeEnabled = false;
                        penalties = false;
                        return;
                    }
                    if (cursor == 4) {
                        loadTeamRecord(0, 36, 0);
                        loadTeamRecord(1, 37, 0);
                        gameMode = 2;
                        setState(6);
                        return;
                    }
                    if (cursor == 5) {
                        setMenuState(125);
                        return;
                    }
                    if (cursor == 6) {
                        setMenuState(120);
                        return;
                    }
                    if (cursor == 7) {
                        setMenuState(127);
                        return;
                    }
                    if (cursor == 8) {
                        setMenuState(119);
                        return;
                    }
                    if (cursor == 9) {
                        quitMode = 1;
                        setMenuState(124);
                        return;
                    }
                }
                break;
            case 102:
                if (wasPressed(8448)) {
                    setMenuState(103);
                    // Minutes become milliseconds. Example: 5 gives 5 * 60 * 1000 = 300000.
                    matchLengthMillis = matchMinutes[difficulty] * 60 * 1000;
                    if (careerType == 0) {
                        // Only friendly mode takes extra time and penalties from extraTimeChoice, both
                        // true exactly when it is 0. Other modes leave them unchanged here.
                        penalties = extraTimeEnabled = extraTimeChoice == 0;
                        return;
                    }
                    break;
                }
                if (wasPressed(4096)) {
                    setMenuState(101);
                    return;
                }
                break;
            case 103:
                if (wasPressed(8448)) {
                    justShown = true;
                    if (careerType == 1 && selectingSide == 0) {
                        // Competition 2 passes competitionSize + 16 as the third argument; competitions
                        // 0 and 1 pass competitionSize. The loop below finds the slot that received the
                        // chosen team. If no slot matches, playerSlot keeps its previous value.
                        shuffleOrder(skillLevel == 0, competitionSize, competitionSize + competitionIndex / 2 * 16);
                        for (int i = 0; i < competitionSize; i++) {
                            if (slotTeams[i] == cursor) {
                                selection[0] = i;
                                playerSlot = i;
                            }
                        }
                        // Slots come in groups of four. Example: slot 13 is in group 3.
                        groupIndex = playerSlot >> 2;
                        setMenuState(113);
                        return;
                    }
                    if (careerType == 2 && selectingSide == 0) {
                        shuffleOrder(skillLevel == 0, competitionSize, competitionSize + competitionIndex / 2 * 16);
                        for (int i = 0; i < competitionSize; i++) {
                            if (slotTeams[i] == cursor) {
                                selection[0] = i;
                                playerSlot = i;
                            }
                        }
                        setMenuState(113);
                    } else {
                        selection[selectingSide] = cursor;
                        if (selectingSide == 0) {
                            selectingSide++;
                            // The second side starts on team 0, or on team 1 when team 0 is
                            // already taken, so its default differs from the first side.
                            if (selection[0] == 0) {
                                cursor = 1;
                            } else {
                                cursor = 0;
                            }
                            selection[1] = cursor;
                            loadTeamRecord(selectingSide, cursor, 0);
                        } else {
                            kitChoice = 0;
                            if (kitColors[0] == kitColors[1]) {
                                kitChoice = 1;
                                loadTeamRecord(1, selection[1], 1);
                            }
                            setMenuState(104);
                        }
                    }
                } else if (wasPressed(4096)) {
                    justShown = true;
                    if (selectingSide > 0) {
                        selectingSide--;
                        cursor = selection[selectingSide];
                        loadTeamRecord(selectingSide, cursor, 0);
                    } else {
                        setMenuState(102);
                    }
                }
                if (selectingSide < 2) {
                    // grid navigation over the team table, 8 teams per row
                    int rowLimit = (2 - cursor / 32) * 16;
                    // Rows hold 8 teams. Teams 0..31 form a first block of four rows, and teams
                    // 32..47 a second block of two rows. rowLimit is 32 in the first block and 16
                    // in the second. 85 is the union of the four masks tested below (1, 4, 16 and
                    // 64).
                    if (wasPressed(85)) {
                        justShown = true;
                        if (wasPressed(4)) {
                            // At the right column, friendly mode and competition 2 jump to the
                            // first team of the other block: (32 + 0) % 48 = 32 from the first
                            // block, (32 + 16) % 48 = 0 from the second. Elsewhere the cursor
                            // moves to the next row's start, and it stops on the block's last team
                            // (31 or 47).
                            if (cursor % 8 == 7) {
                                if (careerType == 0) {
                                    cursor = (32 + rowLimit % 32) % 48;
                                } else if (competitionIndex == 2) {
                                    cursor = (32 + rowLimit % 32) % 48;
                                } else if (cursor != 32 + rowLimit % 32 - 1) {
                                    cursor++;
                                }
                            } else {
                                cursor++;
                            }
                        } else if (wasPressed(64)) {
                            // At the left column, friendly mode and competition 2 jump to column 7
                            // of the other block's top row (7 or 39). Elsewhere the cursor moves
                            // to the previous row's end, and it stops on the block's first team (0
                            // or 32).
                            if (cursor % 8 == 0) {
                                if (careerType == 0) {
                                    cursor = cursor > 31 ? 7 : 39;
                                } else if (competitionIndex == 2) {
                                    cursor = cursor > 31 ? 7 : 39;
                                } else if (cursor != rowLimit % 32 * 2) {
                                    cursor--;
                                }
                            } else {
                                cursor--;
                            }
                        } else if (wasPressed(1)) {
                            // cursor % 32 / 8 is the row inside the current block. Up stops at row
                            // 0, and down stops at rowLimit / 8 - 1 (row 3 or row 1).
                            if (cursor % 32 / 8 > 0) {
                                cursor -= 8;
                            }
                        } else if (wasPressed(16) && cursor % 32 / 8 < rowLimit / 8 - 1) {
                            cursor += 8;
                        }
                        loadTeamRecord(selectingSide, cursor, 0);
                        selection[selectingSide] = cursor;
                        return;
                    }
                }
                break;
            case 104:
                if (wasPressed(8448)) {
                    if (quickMatch) {
                        gameMode = 0;
                        setState(6);
                    } else {
                        setMenuState(109);
                    }
                } else if (careerType == 0 && wasPressed(4096)) {
                    if (quickMatch) {
                        setMenuState(101);
                    } else {
                        setMenuState(103);
                    }
                }
                if (wasPressed(68)) {
                    if (wasPressed(64)) {
                        // kitChoice runs 0..3. Its high bit is the home kit and its low bit the
                        // away kit: 2 gives home 1, away 0. 68 is the union of masks 4 and 64.
                        kitChoice = wrap(--kitChoice, 4);
                    } else {
                        kitChoice = wrap(++kitChoice, 4);
                    }
                    if (careerType == 0) {
                        // In friendly mode selection holds team ids directly.
                        loadTeamRecord(0, selection[0], kitChoice / 2);
                        loadTeamRecord(1, selection[1], kitChoice % 2);
                        return;
                    }
                    // In cup and league modes selection holds slots, so they are mapped
                    // through slotTeams to team ids.
                    loadTeamRecord(0, slotTeams[selection[0]], kitChoice / 2);
                    loadTeamRecord(1, slotTeams[selection[1]], kitChoice % 2);
                    return;
                }
                break;
            case 105:
                if (wasPressed(4096)) {
                    if (dialogOpen) {
                        setMenuState(3);
                    } else {
                        setMenuState(108);
                    }
                    markedItem = -1;
                }
                moveCursor(11);
                if (wasPressed(256)) {
                    // The first press marks an item, and a press on a different item swaps the two
                    // and clears the mark. Pressing the marked item again keeps it marked.
                    if (markedItem == -1) {
                        markedItem = cursor;
                    } else if (markedItem != cursor) {
                        swapPlayers(markedItem, cursor);
                        markedItem = -1;
                    }
                    justShown = true;
                }
                if (wasPressed(512) && markedItem > 0) {
                    markedItem = -1;
                    return;
                }
                break;
            case 106:
                if (wasPressed(8448)) {
                    // update win/draw/loss counters of the player's team
                    if (careerType == 0) {
                        setMenuState(101);
                        // teamStats holds four bytes per team: wins at +0, draws at +1, losses at
                        // +2.
                        if (Match.homeTeam.goals > Match.awayTeam.goals && teamStats[4 * selection[0]] < 255) {
                            teamStats[4 * selection[0]]++;
                        } else if (Match.homeTeam.goals == Match.awayTeam.goals && teamStats[4 * selection[0] + 1] < 255) {
                            teamStats[4 * selection[0] + 1]++;
                        } else if (teamStats[4 * selection[0] + 2] < 255) {
                            teamStats[4 * selection[0] + 2]++;
                        }
                    } else {
                        if (Match.homeTeam.goals > Match.awayTeam.goals) {
                            // lastResult is 3 for a win, 2 for a draw and 1 for a loss. Round 7
                            // checks 1 to decide between states 112 and 113.
                            lastResult = 3;
                            if (teamStats[4 * slotTeams[selection[0]]] < 255) {
                                teamStats[4 * slotTeams[selection[0]]]++;
                            }
                        } else if (Match.homeTeam.goals == Match.awayTeam.goals) {
                            lastResult = 2;
                            if (teamStats[4 * slotTeams[selection[0]] + 1] < 255) {
                                teamStats[4 * slotTeams[selection[0]] + 1]++;
                            }
                        } else {
                            lastResult = 1;
                            if (teamStats[4 * slotTeams[selection[0]] + 2] < 255) {
                                teamStats[4 * slotTeams[selection[0]] + 2]++;
                            }
                        }
                        if (careerType == 1) {
                            playCupRound();
                            currentRound++;
                            // The 16-team competition (1) has one group round fewer in effect, so
                            // round 3 is skipped and knockouts start at 4.
                            if (currentRound == 3 && competitionIndex == 1) {
                                currentRound++;
                            }
                            // Progress is saved only while the cup is still running for the
                            // player.
                            if (currentRound < 7 && !eliminated) {
                                syncRecordStore(true, new StringBuffer().append("cup_sav").append(competitionIndex).toString());
                            }
                        } else {
                            playLeagueRound();
                            syncRecordStore(true, new StringBuffer().append("league_sav").append(competitionIndex).toString());
                        }
                    }
                    if (careerType == 1) {
                        // Round 7 means every cup round has been played.
                        if (currentRound == 7) {
                            setMenuState(111);
                        } else {
                            setMenuState(115);
                        }
                    } else if (careerType == 2) {
                        setMenuState(122);
                    } else {
                        setMenuState(101);
                    }
                    syncSettings(true);
                    return;
                }
                break;
            case 107:
                if (wasPressed(4352)) {
                    // Preset 2 applies the stored default biases instead of the (0, 0) the level
                    // formula would give for 5/5.
                    if (tacticPreset == 2) {
                        Match.homeTeam.attackBias = defaultAttackBias;
                        Match.homeTeam.defenseBias = defaultDefenseBias;
                    } else {
                        // The subtraction binds before the shift, so the bias is (5 - attackLevel)
                        // * 2. Example: attackLevel 7 gives -4. Levels 0..10 map to biases
                        // -10..10, and level 5 maps to 0.
                        Match.homeTeam.attackBias = 5 - attackLevel << 1;
                        Match.homeTeam.defenseBias = defenseLevel - 5 << 1;
                    }
                    if (dialogOpen) {
                        setMenuState(3);
                    } else {
                        setMenuState(108);
                    }
                }
                if (cursor == 0) {
                    if (wasPressed(4)) {
                        formation = wrap(++formation, formationCount);
                        Match.homeTeam.setFormation(formation);
                        justShown = true;
                    } else if (wasPressed(64)) {
                        formation = wrap(--formation, formationCount);
                        Match.homeTeam.setFormation(formation);
                        justShown = true;
                    }
                }
                if (cursor == 1) {
                    if (wasPressed(4)) {
                        tacticPreset = wrap(++tacticPreset, 5);
                    } else if (wasPressed(64)) {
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
                    if (wasPressed(4) && attackLevel < 10) {
                        attackLevel++;
                    } else if (wasPressed(64) && attackLevel > 0) {
                        attackLevel--;
                    }
                    // Editing one level sets the other to its complement, so the two always sum to
                    // 10.
                    defenseLevel = 10 - attackLevel;
                } else if (cursor == 3) {
                    if (wasPressed(4) && defenseLevel < 10) {
                        defenseLevel++;
                    } else if (wasPressed(64) && defenseLevel > 0) {
                        defenseLevel--;
                    }
                    attackLevel = 10 - defenseLevel;
                }
                moveCursor(2);
                return;
            case 108:
                // The menu has 4 entries in friendly mode and 5 in either competition mode
                // ((careerType + 1) >> 1 is 0 or 1).
                moveCursor(4 + (careerType + 1 >> 1));
                if (wasPressed(8448)) {
                    if (cursor == 0) {
                        gameMode = 0;
                        setState(6);
                        return;
                    }
                    if (cursor == 1) {
                        setMenuState(105);
                        return;
                    }
                    if (cursor == 2) {
                        setMenuState(107);
                        return;
                    }
                    if (cursor == 3) {
                        // Entry 3 loads with mode 3 only in a competition. In friendly mode it
                        // returns to 101.
                        if (careerType != 0) {
                            gameMode = 3;
                            setState(6);
                            return;
                        }
                        setMenuState(101);
                        return;
                    }
                    setMenuState(101);
                    return;
                }
                if (wasPressed(4096)) {
                    setMenuState(109);
                    return;
                }
                break;
            case 109:
                if (wasPressed(8448)) {
                    setMenuState(108);
                    return;
                }
                if (wasPressed(4096)) {
                    setMenuState(104);
                    return;
                }
                break;
            case 110:
                moveCursor(2);
                if (wasPressed(4096)) {
                    setMenuState(123);
                    return;
                }
                if (wasPressed(8448)) {
                    if (careerType == 1) {
                        if (cursor == 0) {
                            // Competition 1 has 16 teams; competitions 0 and 2 have 32.
                            competitionSize = 32 - competitionIndex % 2 * 16;
                            resetCup();
                            setMenuState(117);
                            knockoutStage = false;
                            return;
                        }
                        // Continuing is offered only when the loaded save has progress (round >
                        // 0).
                        if (currentRound > 0) {
                            setMenuState(111);
                            loadTeamRecord(0, slotTeams[playerSlot], 0);
                            return;
                        }
                        break;
                    }
                    if (cursor == 0) {
                        competitionSize = 32 - competitionIndex % 2 * 16;
                        allocateLeagueTables();
                        initLeagueTeams();
                        buildLeagueSchedule();
                        resetLeague();
                        setMenuState(117);
                        return;
                    }
                    if (currentRound > 0) {
                        setMenuState(122);
                        loadTeamRecord(0, slotTeams[playerSlot], 0);
                        return;
                    }
                }
                break;
            case 111:
                // pick the opponent for the current cup round
                if (currentRound == 0) {
                    // Round 0 pairs neighbouring slots 2k and 2k+1 inside the group.
                    if (playerSlot % 2 == 0) {
                        opponentSlot = (byte) (playerSlot + 1);
                    } else {
                        opponentSlot = (byte) (playerSlot - 1);
                    }
                } else if (currentRound == 1) {
                    // Round 1 pairs the slot two places away in the same group of four. Example:
                    // slot 5 has 5 % 4 / 2 == 0, so it plays slot 7.
                    if (playerSlot % 4 / 2 == 0) {
                        opponentSlot = (byte) (playerSlot + 2);
                    } else {
                        opponentSlot = (byte) (playerSlot - 2);
                    }
                } else if (currentRound == 2) {
                    // Round 2 pairs each slot with the one at the mirrored position in its group
                    // of four. Example: slot 5 in group 1 gives 1*4 + 3 - 1 = 6. With rounds 0 and
                    // 1 this makes slot 5 meet 4, then 7, then 6, so each team plays the other
                    // three group members once.
                    opponentSlot = (byte) (groupIndex * 4 + 3 - playerSlot % 4);
                } else if (currentRound < 7) {
                    if (eliminated) {
                        setMenuState(112);
                        return;
                    }
                    int offset = 0;
                    int slot;
                    // Knockout rounds 3..6 look up the player's slot in the bracket segment for
                    // this round. The segment starts at bracketOffsets[round - 3] and holds
                    // powersOfTwo[7 - round] entries. The opponent is the other entry of the same
                    // even/odd pair.
                    for (slot = 0; slot < powersOfTwo[7 - currentRound] && bracketSlots[bracketOffsets[currentRound - 3] + slot] != playerSlot; slot++) {}
                    if (slot % 2 == 0) {
                        opponentSlot = bracketSlots[bracketOffsets[currentRound - 3] + slot + 1];
                    } else {
                        opponentSlot = bracketSlots[bracketOffsets[currentRound - 3] + slot - 1];
                    }
                } else if (currentRound == 7) {
                    if (lastResult == 1) {
                        setMenuState(112);
                        return;
                    }
                    setMenuState(113);
                    syncSettings(true);
                    return;
                }
                selection[1] = opponentSlot;
                loadTeamRecord(1, slotTeams[selection[1]], 0);
                // Extra time and penalties are enabled only for knockout rounds (round 3 and
                // later), never for group games.
                extraTimeEnabled = penalties = currentRound > 2;
                setMenuState(114);
                return;
            case 112:
                if (wasPressed(8448)) {
                    setMenuState(101);
                    currentRound = 0;
                    return;
                }
                break;
            case 113:
                if (wasPressed(8448)) {
                    if (careerType == 1) {
                        if (currentRound == 7) {
                            recordHighScore();
                            setMenuState(125);
                            currentRound = 0;
                            syncRecordStore(true, new StringBuffer().append("cup_sav").append(competitionIndex).toString());
                            return;
                        }
                        // 3 + competition % 2 is the round after the group stage: 3 for 32 teams
                        // and 4 for the 16-team competition.
                        if (currentRound == 3 + competitionIndex % 2) {
                            setMenuState(111);
                            return;
                        }
                        if (currentRound == 0) {
                            setMenuState(111);
                            return;
                        }
                        break;
                    }
                    try {
                        if (currentRound == 0) {
                            setMenuState(122);
                        } else {
                            recordHighScore();
                            setMenuState(125);
                            currentRound = 0;
                            syncRecordStore(true, new StringBuffer().append("league_sav").append(competitionIndex).toString());
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 114:
                if (wasPressed(8448)) {
                    setMenuState(116);
                    if (careerType == 1) {
                        buildCupFixtures();
                        if (currentRound < 3) {
                            knockoutStage = false;
                        } else {
                            knockoutStage = true;
                        }
                    } else if (leagueFinished) {
                        currentRound = 0;
                        syncRecordStore(true, new StringBuffer().append("league_sav").append(competitionIndex).toString());
                        setMenuState(101);
                        leagueFinished = false;
                    } else {
                        selectOpponent();
                    }
                } else if (wasPressed(4096)) {
                    setMenuState(101);
                }
                if (careerType == 1) {
                    if (wasPressed(4)) {
                        // The cursor steps through groups of four: 8 groups for 32 teams, 4 for
                        // 16.
                        cursor = wrap(++cursor, competitionSize >> 2);
                        return;
                    }
                    if (wasPressed(64)) {
                        cursor = wrap(--cursor, competitionSize >> 2);
                        return;
                    }
                    break;
                }
                // The cursor ranges over 0..competitionSize-4, the same cap setMenuState applies to
                // leaguePosition.
                moveCursor(competitionSize - 3);
                return;
            case 115:
                if (wasPressed(8448)) {
                    if (currentRound == 3 + competitionIndex % 2 && careerType == 1) {
                        setMenuState(126);
                        return;
                    }
                    if (careerType == 1) {
                        setMenuState(111);
                        return;
                    }
                    setMenuState(114);
                    return;
                }
                break;
            case 116:
                if (wasPressed(8448)) {
                    setMenuState(104);
                    return;
                }
                break;
            case 119:
                if (wasPressed(4352)) {
                    setMenuState(101);
                    return;
                }
                break;
            case 120:
                if (wasPressed(4096)) {
                    if (dialogOpen) {
                        setMenuState(3);
                        return;
                    }
                    setMenuState(101);
                    return;
                }
                break;
            case 121:
                if (wasPressed(4352)) {
                    setMenuState(120);
                    return;
                }
                break;
            case 122:
                // competitionSize - 1 rounds means each team meets every other once: 31 rounds for 32
                // teams.
                if (currentRound == competitionSize - 1) {
                    rankLeagueTable();
                    if (leaguePosition == 0) {
                        setMenuState(113);
                        return;
                    }
                    setMenuState(114);
                    // Any final position other than 0 shows 114 once more. Its next confirm clears
                    // round, saves and returns to 101.
                    leagueFinished = true;
                    return;
                }
                currentRound++;
                // The first round only prepares the player's match and plays no league round.
                if (currentRound == 1) {
                    selectOpponent();
                    setMenuState(114);
                    return;
                }
                rankLeagueTable();
                setMenuState(115);
                return;
            case 123:
                if (wasPressed(8448)) {
                    // moveCursor(3) keeps competition in 0..2. The save name is the prefix plus
                    // this number, e.g. "cup_sav2".
                    competitionIndex = cursor;
                    currentRound = 0;
                    if (careerType == 1) {
                        syncRecordStore(false, new StringBuffer().append("cup_sav").append(competitionIndex).toString());
                    } else {
                        competitionSize = 32;
                        leaguePosition = 0;
                        // The league is reset before the load is attempted.
                        allocateLeagueTables();
                        syncRecordStore(false, new StringBuffer().append("league_sav").append(competitionIndex).toString());
                    }
                    setMenuState(110);
                } else if (wasPressed(4096)) {
                    setMenuState(101);
                }
                moveCursor(3);
                return;
            case 124:
                if (wasPressed(8448)) {
                    // setMenuState puts the cursor on entry 1 here, so a single confirm does not pick
                    // entry 0.
                    if (cursor == 0) {
                        if (quitMode == 0) {
                            endMatch();
                            targetState = 101;
                            dialogOpen = false;
                        } else {
                            shutdown();
                        }
                    } else if (dialogOpen) {
                        setMenuState(3);
                    } else {
                        setMenuState(101);
                    }
                }
                moveCursor(2);
                return;
            case 125:
                if (wasPressed(4352)) {
                    setMenuState(101);
                    return;
                }
                break;
            case 126:
                if (wasPressed(8448)) {
                    if (!eliminated) {
                        setMenuState(113);
                        return;
                    }
                    setMenuState(112);
                    return;
                }
                if (wasPressed(4)) {
                    cursor = wrap(++cursor, competitionSize >> 2);
                    return;
                }
                if (wasPressed(64)) {
                    cursor = wrap(--cursor, competitionSize >> 2);
                }
                break;
            case 127:
                if (wasPressed(8192) || dialogOpen) {
                    setMenuState(128);
                    dialogOpen = false;
                }
                // Only a non-null entry can be chosen.
                if (wasPressed(256) && linkUrls[entryIndex] != null) {
                    try {
                        entryChosen = true;
                        running = false;
                    } catch (Exception e) {}
                }
                // 32772 is the union of masks 32768 and 4, and 16448 of masks 16384 and 64.
                // entryIndex wraps over the four entries.
                if (wasPressed(32772)) {
                    entryIndex++;
                    if (entryIndex == 4) {
                        entryIndex = 0;
                        return;
                    }
                    break;
                }
                if (wasPressed(16448)) {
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
     * gameMode, competition and selection before calling.
     */
    public static final void setMenuState(int newState) {
        menuState = newState;
        justShown = true;
        frameCounter = 0;
        cursor = 0;
        // Every state change resets the cursor, scroll offset, timer and panel size (176 x 130).
        // Cases below then override them per state.
        letterIndex = 176;
        layoutY = 130;
        captionTimer = 0;
        if (newState == 103) {
            // Competition 1 uses the 16 teams from 32 upward, so selection starts there. Every
            // other mode starts at 0.
            if (competitionIndex == 1) {
                cursor = 32;
            }
            selectingSide = 0;
            // Both sides start on the same team until the first side is confirmed.
            selection[0] = selection[1] = cursor;
            loadTeamRecord(selectingSide, cursor, 0);
            return;
        }
        if (newState == 117) {
            cursorPos = 0;
            // The 10-character name buffer is cleared on every entry into 117.
            for (int i = 0; i < 10; i++) {
                charBuffer[i] = '\0';
            }
        } else {
            if (newState == 124) {
                cursor = 1;
                return;
            }
            if (newState == 106) {
                layoutY = 135;
                return;
            }
            if (newState != 114 && newState != 126) {
                if (newState == 101) {
                    cursor = mainMenuCursor;
                    return;
                }
                if (newState == 113 || newState == 112) {
                    animatedPlayers = null;
                    layoutY = 280;
                    return;
                }
                if (newState == 125) {
                    animatedPlayers = null;
                    // The newest record is shown first. With no records recordIndex is -1 and no
                    // lines are prepared.
                    recordIndex = hallOfFameCount - 1;
                    if (hallOfFameCount > 0) {
                        for (int i = 0; i < 10; i++) {
                            createKitSprite(hallOfFame[recordIndex][1], i);
                        }
                    }
                } else if (newState == 104 && careerType != 0) {
                    // Kits are re-applied through slotTeams, since selection holds
                    // slots in competition modes.
                    kitChoice = 0;
                    loadTeamRecord(0, slotTeams[selection[0]], kitChoice / 2);
                    loadTeamRecord(1, slotTeams[selection[1]], kitChoice % 2);
                    if (kitColors[0] == kitColors[1]) {
                        kitChoice = 1;
                        loadTeamRecord(1, slotTeams[selection[1]], 1);
                    }
                }
            } else {
                // States 114 and 126 open on the player's group in the cup and on the league
                // position otherwise.
                if (careerType == 1) {
                    cursor = groupIndex;
                    return;
                }
                cursor = leaguePosition;
                // The league position is clamped. Example: 32 teams and position 30 give cursor
                // 28.
                if (cursor > competitionSize - 4) {
                    cursor = competitionSize - 4;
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
        if (wasPressed(16)) {
            cursor = wrap(++cursor, count);
            justShown = true;
            return;
        }
        if (wasPressed(1)) {
            cursor = wrap(--cursor, count);
            justShown = true;
        }
    }
	
	private static void drawTeamPanel() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(6778997);
		graphics.fillRect(151, 102, 94, 185);
		if (menuState == 109) {
			graphics.setColor(0);
			graphics.fillRect(151, 272, 94, 15);
		}
		drawFrame(151, 102, 94, 185);
		
		if (dialogOpen) drawSideBadge(0, 220, 72);
		else {
			if (careerType == 0) {
				drawTeamBadge(graphics, selection[0], 220, 72);
			} else {
				// Outside careerType 0, selection[0] is mapped through slotTeams before drawing.
				drawTeamBadge(graphics, slotTeams[selection[0]], 220, 72);
			}
		}
		String p1name;
		// Names longer than 12 characters are cut to their first 3 characters plus '.'.
		if ((p1name = teamNames[0]).length() > 12) {
			p1name = new StringBuffer().append(p1name.substring(0, 3)).append('.').toString();
		}
		drawText(graphics, p1name, 235, 87, 2, 2, 0);
		
		drawMinimap(171, 110);
		if (menuState == 105) {
			for (int statLine = 0; statLine < 4; ++statLine) {
				// Shows the first 4 of the selected player's 7 slot bytes, each as 4 minus the
				// byte value.
				drawRatingBar(3 - playerSlots[cursor * 7 + statLine] + 1, 4, 186, 236 + 12 * statLine);
				// Row 2 of player 0 uses texts[56] instead of texts[54].
				if (statLine == 2 && cursor == 0) {
					drawText(graphics, texts[56], 163, 236 + 12 * statLine, 2, 0, 0);
				} else {
					drawText(graphics, texts[52 + statLine], 163, 236 + 12 * statLine, 2, 0, 0);
				}
			}
			graphics.setClip(0, 0, 240, 320);
			// The preview animation advances only every other frame.
			if (frameCounter % 2 == 0) {
				Entity.preview.stepAnimation();
			}
			
			Entity.preview.setAnimation(29, false);
			Entity.preview.animation.draw(graphics, 194, 217, Entity.preview.flipX, Entity.preview.flipY, Entity.preview.frame, cursor == 0 ? 2 : 0);
		} else if (menuState == 109) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(161, 196, 71, 7);
			graphics.fillRect(161, 234, 71, 7);
			drawLevelBar(173, 196, 1, attackLevel);
			drawLevelBar(173, 234, 0, defenseLevel);
			drawText(graphics, texts[62], 197, 217, 2, 1, 0);
			drawText(graphics, texts[60], 197, 255, 2, 1, 0);
			drawText(graphics, texts[74], 197, 276, 2, 1, 0);
		}
	}
	
	private static void drawTitledPanel(final String text, final int titleIndex) {
		int textLines = 0;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(8355711);
		graphics.fillRect(20, 80, 200, 180);
		graphics.setColor(0);
		graphics.fillRect(20, 260, 200, 20);

		drawFrame(20, 80, 200, 200);
		drawText(graphics, texts[titleIndex], 120, 268, 2, 1, 0);
		
		if (menuState == 119) {
			textLines = drawWrappedText(text, 120, layoutY, 14, 1, 1, 80, 246);
		} else {
			textLines = drawWrappedText(text, 40, layoutY, 14, 1, 0, 80, 246);
		}

		// Scrolls the text up one pixel per call and restarts it at y 280 once its last line (h
		// lines of 14 px) is above y 70.
		--layoutY;
		if (layoutY + textLines * 14 < 70) {
			layoutY = 280;
		}
	}
	
	private static void drawPlayerList() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(-4, 74, 144, 214);
		drawFrame(-4, 74, 144, 214);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(6778997);
		
		int x;
		for (x = 0; x < 11; ++x) {
			graphics.fillRect(-2, 77 + x * 19, 139, 18);
		}
		
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 75, 22, 212);
		// x is reused as the row's y position: 11 rows, 19 px apart, starting at 81.
		x = 81;
		
		for (int m = 0; m < 11; ++m) {
			graphics.setClip(0, 0, 240, 320);
			if (menuState == 105) {
				// markedItem's red highlight takes precedence over the cursor highlight.
				if (m == markedItem) {
					graphics.setColor(16711680);
					graphics.fillRect(-4, x - 4, 141, 18);
				} else if (m == cursor) {
					graphics.setColor(16751166);
					graphics.fillRect(-4, x - 4, 141, 18);
				}
			}
			
			drawText(graphics, texts[120 + Match.homeTeam.players[m].role], 3, x + 1, 2, 0, (m == cursor && menuState == 105 && !dialogOpen) ? 1 : 0);
			drawText(graphics, squadNames[0][m], 26, x + 1, 2, 0, (m == cursor && menuState == 105 && !dialogOpen) ? 1 : 0);
			x += 19;
		}
	}
	
	static final void swapPlayers(final int p1, final int p2) {
		// The product is zero when either index is 0, so row 0 is never swapped in or out.
		if (p1 * p2 == 0) return;
		// Each player owns 7 consecutive bytes in playerSlots. The 7-byte block and the name in
		// squadNames[0] are swapped together so they stay matched.
		final int firstOffset = p1 * 7;
		final int secondOffset = p2 * 7;
		for (int i = 0; i < 7; ++i) {
			byte heldByte; heldByte = playerSlots[firstOffset + i];
			playerSlots[firstOffset + i] = playerSlots[secondOffset + i];
			playerSlots[secondOffset + i] = heldByte;
		}
		final String heldName; heldName = squadNames[0][p1];
		squadNames[0][p1] = squadNames[0][p2];
		squadNames[0][p2] = heldName;
		if (dialogOpen) bannerShown = true;
	}
	
	private static void drawFixtures() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(8355711);
		graphics.fillRect(24, 100, 196, 160);
		graphics.setColor(0);
		graphics.fillRect(24, 240, 196, 20);
		
		String str;
		int s;
		if (careerType == 1) { //cup
			int n = 0;
			if (menuState == 115) n = 4;
			else n = 3;
			if (!knockoutStage) str = new StringBuffer().append(texts[84]).append("s").toString();
	        else str = texts[85 + currentRound - n];
		} else str = texts[22];

		drawText(graphics, str, 120, 248, 2, 1, 0);
		drawFrame(24, 100, 196, 160);
		// Counts the 4-byte records in matchResults. It stops at a -1 marker in the first byte or
		// after competitionSize / 2 records.
		for (listedFixtureCount = 0; listedFixtureCount < competitionSize >> 1 && matchResults[listedFixtureCount * 4] != -1; ++listedFixtureCount)
			;
		for (drawY = layoutY, s = 0; s < listedFixtureCount; ++s) {
			if (s % 2 == 0 && !knockoutStage && careerType == 1) {
				drawY += 18;
				// In cup mode (unless knockoutStage), every second record gets a header row lettered
				// from 'A', as 65 + s / 2. Header rows also take 18 px.
				if (drawY > 100 + glyphHeights[2] && drawY < 235 - glyphHeights[2]) {
					drawText(graphics, new StringBuffer().append(texts[84]).append(" ").append((char) (65 + (s >> 1))).toString(), 120, drawY + 3, 2, 1, 0);
				}
			}
			drawY += 18;
			if (drawY > 112 && drawY < 228) {
				// The entry equal to selection[0] blinks: it is drawn for 5 of every 10 frames.
				if (matchResults[s * 4] != selection[0] || frameCounter % 10 < 5) {
					drawTeamBadge(graphics, slotTeams[matchResults[s * 4]], 66, drawY);
				}
				
				drawText(graphics, teamCodes[slotTeams[matchResults[s * 4]]], 40, drawY + 3, 2, 0, 0);
				if (matchResults[s * 4 + 1] != selection[0] || frameCounter % 10 < 5) {
					drawTeamBadge(graphics, slotTeams[matchResults[s * 4 + 1]], 168, drawY);
				}
				
				drawText(graphics, teamCodes[slotTeams[matchResults[s * 4 + 1]]], 186, drawY + 3, 2, 0, 0);
				if (menuState == 115) {
					drawText(graphics, new StringBuffer().append(matchResults[s * 4 + 2]).append(" - ").append(matchResults[s * 4 + 3]).toString(), 120, drawY + 3, 2, 1, 0);
				}
			}
		}
		--layoutY;
		// Scrolls up one pixel per call and wraps to 130 once the list has gone above y 90. With 4
		// records: 4 * 3 * 18 / 2 = 108, so it wraps when layoutY < -18.
		if (layoutY + listedFixtureCount * 3 * 18 / 2 < 90) {
			layoutY = 130;
		}
	}
	
	private static void updateNameEntry() {
		drawSeparator(110, 54);
		
		for (int n = 0; n < 10; ++n) {
			if (charBuffer[n] != '\0') {
				drawText(graphics, new StringBuffer().append("").append(charBuffer[n]).toString(), 70 + n * 8, 138, 2, 0, nameConfirmStep);
			}
		}
		
		if (frameCounter % 8 < 4 && nameConfirmStep == 0) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawLine(70 + cursorPos * 8, 148, 70 + cursorPos * 8 + 6, 148);
		}
		
		// If none of the eight checks below matches, letterIndex keeps its value from the previous
		// press.
		if (wasPressed(49467) && nameConfirmStep == 0) {
			if (wasPressed(1)) {
				letterIndex = 0;
			} else if (wasPressed(2)) {
				letterIndex = 1;
			} else if (wasPressed(16384)) {
				letterIndex = 2;
			} else if (wasPressed(256)) {
				letterIndex = 3;
			} else if (wasPressed(32768)) {
				letterIndex = 4;
			} else if (wasPressed(32)) {
				letterIndex = 5;
			} else if (wasPressed(16)) {
				letterIndex = 6;
			} else if (wasPressed(8)) {
				letterIndex = 7;
			}
			
			// Multi-tap cycling: a press advances the letter while it sits below the next group's
			// first letter minus one, otherwise it restarts the group. For key 0: 'A' to 'B' to
			// 'C', then back to 'A', because 'C' equals 'D' - 1 and fails the test.
			if (charBuffer[cursorPos] >= keyLetters[letterIndex] && charBuffer[cursorPos] < keyLetters[letterIndex + 1] - 1) {
				++charBuffer[cursorPos];
			} else {
				charBuffer[cursorPos] = keyLetters[letterIndex];
			}
			
			tapTimer = 0;
		} else if (tapTimer > 10 && charBuffer[cursorPos] != '\0' && cursorPos < 9 && nameConfirmStep == 0) {
			++cursorPos;
			tapTimer = -1;
		} else if (wasPressed(4) && cursorPos < 9 && nameConfirmStep == 0) {
			if (charBuffer[cursorPos] != '\0') ++cursorPos;
		} else if (wasPressed(64) && cursorPos > 0 && nameConfirmStep == 0) {
			charBuffer[cursorPos] = '\0';
			--cursorPos;
		}
		
		// Two-step confirm: the first press needs a non-empty first character and sets nameConfirmStep to
		// 1, which locks editing. The second press builds coachName from the characters up to the
		// first '\0'.
		if (wasPressed(8192)) {
			if (nameConfirmStep == 0) {
				if (charBuffer[0] != '\0') ++nameConfirmStep;
			} else {
				setMenuState(102);
				coachName = "";
				
				for (int n = 0; n < 10; ++n) {
					if (charBuffer[n] == '\0') {
						break;
					}
					
					coachName = new StringBuffer().append(coachName).append(charBuffer[n]).toString();
				}
				
				nameConfirmStep = 0;
			}
		} else if (wasPressed(4096)) {
			setMenuState(110);
			nameConfirmStep = 0;
			currentRound = 0;
			if (careerType == 1) {
                syncRecordStore(false, new StringBuffer().append("cup_sav").append(competitionIndex).toString());
			} else {
                syncRecordStore(false, new StringBuffer().append("league_sav").append(competitionIndex).toString());
			}
			
			for (int n = 0; n < 10; ++n) {
				charBuffer[n] = '\0';
			}
		}
		
		if (tapTimer >= 0) ++tapTimer;
	}
	
	private static void drawScreen(final String title, final boolean doFill, final boolean showSides, final boolean showOk, final boolean showBack) {
		// With badgeRedrawY set, only a 27 x 12 area is redrawn.
		if (badgeRedrawY > 0) {
			graphics.setClip(180, badgeRedrawY, 27, 12);
		} else {
			graphics.setClip(0, 0, 240, 320);
		}
		if (doFill) {
			graphics.setColor(2263125);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(backgroundImage, 0, 301, 36);
		} else {
			if (dialogOpen && frameCounter == 1) {
				redrawViewport(cameraX, cameraY);
				renderFrame();
			}
		}
		
		if (showSides && frameImage != null) {
			graphics.setClip(0, 0, 240, 320);
			for (int y = 67; y < 301; y += 12) {
				graphics.drawImage(frameImage, 0, y, 0);
				graphics.drawImage(frameImage, 176, y, 0);
			}
		}
		
		drawFrameBars(null);
		if (menuState == 108) {
			infoText = new StringBuffer().append(teamNames[0])
					.append("  vs  ").append(teamNames[1]).toString();
		} else if (menuState == 3) {
			if (gameMode == 2) {
				infoText = texts[23];
			} else {
				infoText = new StringBuffer().append(teamNames[0])
						.append("  vs  ").append(teamNames[1]).append("    ").append(minutes).append(":")
						.toString();
				// Pads single-digit seconds, so 3 minutes 5 seconds shows as "3:05".
				if (seconds < 10) {
					infoText = new StringBuffer().append(infoText).append('0').toString();
				}
				
				infoText = new StringBuffer().append(infoText).append(seconds).append("    ").toString();
				infoText = new StringBuffer().append(infoText).append(Match.homeTeam.goals)
						.append(" : ").append(Match.awayTeam.goals).append("    ").toString();
			}
		} else if (menuState != 101 && menuState != 110 && menuState != 105
				&& menuState != 124
				&& (menuState != 114 || careerType != 2)) {
			if (menuState == 114 && currentRound < 3 && careerType == 1) {
				infoText = texts[163];
			} else if (menuState == 102 || menuState == 107) {
				infoText = texts[164];
			} else if (menuState == 103) {
				infoText = texts[167];
			} else if (menuState == 117 && nameConfirmStep == 0) {
				infoText = texts[160];
			} else if (menuState == 117 && nameConfirmStep == 1) {
				infoText = texts[165];
			} else if (menuState == 104) {
				infoText = texts[168];
			} else if (menuState != 121 && menuState != 119) {
				if (menuState == 125) {
					infoText = texts[169];
				} else {
					infoText = texts[161];
				}
			} else {
				infoText = texts[166];
			}
		} else {
			infoText = texts[162];
		}
		
		drawText(graphics, title, 120, 14, 0, 1, 0);
		if (showOk) {
			if (menuState != 114 && menuState != 102) {
				drawText(graphics, texts[118], 5, 305, 2, 0, 0);
			} else {
				drawText(graphics, texts[0], 5, 305, 2, 0, 0);
			}
		}
		
		if (showBack) {
			drawText(graphics, texts[117], 235, 305, 2, 2, 0);
		}
	}
	
	private static void scrollInfoText() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(2442831);
		graphics.fillRect(0, 46, 240, 21);
		infoTextWidth = drawText(graphics, infoText, infoTextX, 51, 2, 0, 0);
		// Marquee moves 3 px left per call and restarts at x 136 once infoTextX plus drawText's
		// returned value drops below zero.
		infoTextX -= 3;
		if (infoTextX + infoTextWidth < 0) {
			infoTextX = 136;
		}
	}
	
	private static int drawWrappedText(final String str, final int x, int y, final int lineH, final int flag, final int anchor, final int top, final int bottom) {
		int colorFlag = 0;
		int startIdx = 0;
		int lineCount = 0;
		final int len = str.length();
		
		while (startIdx < len) {
			// '^' separates the lines
			int endIdx;
			// Character 94 is '^'. A trailing '^' adds no empty line, an empty string returns 0,
			// and "^^" gives an empty line.
			if ((endIdx = str.indexOf(94, startIdx)) == -1) {
				endIdx = len;
			}
			
			// Lines outside the window are skipped but still counted and advanced, so callers can
			// size the whole text from the return value.
			if (y > top && y < bottom) {
				String line = str.substring(startIdx, endIdx);
				if (menuState == 119 || menuState == 113) {
					// Only in states 119 and 113: line index 1 gets appVersion appended, and a
					// leading '-' is stripped and selects yellow with colorFlag 1.
					if (lineCount == 1) {
						line = new StringBuffer().append(line).append(appVersion).toString();
					} else if (line.indexOf("2005 GAMELOFT") != -1) {
						line = new StringBuffer().append("\u00a9 ").append(line).toString();
					}
					
					if (line.length() != 0 && line.charAt(0) == '-') {
						graphics.setColor(16776960);
						line = line.substring(1, line.length());
						colorFlag = 1;
					} else {
						graphics.setColor(16777215);
						colorFlag = 0;
					}
				}
				
				if (flag == 0) {
					graphics.drawString(line, x, y, anchor);
				} else {
					drawText(graphics, line, x, y, 2, anchor, colorFlag);
				}
			}
			
			y += lineH;
			startIdx = endIdx + 1;
			++lineCount;
		}
		
		return lineCount;
	}
	
	private static void drawLoadingBar() {
		if (stateStep == 0) {
			return;
		}
		
		if (firstRun) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(logoImage, 120, 160, 3);
			// First run maps stateStep + 11 onto 33 with a 9 px bar. stateStep 11 gives 22 / 33,
			// so 66 of 100 px.
			drawProgressBar(70, 240, 100, stateStep + 11, 33);
		} else {
			if (redrawLoadingScreen) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(416044);
				graphics.fillRect(0, 0, 240, 320);
				drawText(graphics, texts[71], 120, 65, 2, 1, 0);
				// Cleared here so the full-screen fill and title are drawn only once per redrawLoadingScreen
				// request.
				redrawLoadingScreen = false;
			}
			
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(8355711);
			graphics.fillRect(30, 230, 180, 20);
			graphics.setColor(0);
			graphics.fillRect(30, 250, 180, 12);
			drawFrame(30, 230, 180, 32);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString(texts[183], 120, 230, 17);
			if (stateStep != 0) {
				drawProgressBar(70, 252, 100, stateStep, 22);
			}
		}
	}
	
	private static void drawVersusScreen() {
		if (stateStep == 0) {
			return;
		} else {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(8355711);
			graphics.fillRect(10, 55, 220, 140);
			graphics.setColor(0);
			graphics.fillRect(10, 195, 220, 20);
			drawFrame(10, 55, 220, 160);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			drawText(graphics, texts[129], 120, 60, 2, 1, 0);
			// stateStep / 15 picks one of three screenParams entries, so stateStep must stay below
			// 45.
			drawWrappedText(texts[184 + screenParams[stateStep / 15]], 30, 95, 20, 1, 0, 0, 320);
			if (gameMode == 2) {
				drawText(graphics, texts[23], 120, 180, 2, 1, 0);
			} else if (gameMode == 5) {
				drawText(graphics, texts[31], 120, 180, 2, 1, 0);
			} else if (stateStep < 10) {
				if (teamNames[0] != null) {
					String p1name = teamNames[0];
					String p2name = teamNames[1];
					if (p1name.length() > 12) {
						p1name = new StringBuffer().append(p1name.substring(0, 3)).append('.').toString();
					}
					
					if (p2name.length() > 12) {
						p2name = new StringBuffer().append(p2name.substring(0, 3)).append('.').toString();
					}
					
					drawText(graphics, new StringBuffer().append(p1name).append("   VS   ").append(p2name).toString(), 120, 180, 2, 1, 0);
				}
			} else if ((stateStep - 10) / 3 < 11) {
				drawText(graphics, squadNames[0][(stateStep - 10) / 3], 120, 180, 2, 1, 0);
			}
			
			drawProgressBar(50, 200, 140, stateStep, 42);
			return;
		}
	}
	
	private static void drawProgressBar(final int x, final int y, final int w, final int value, final int max) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(8355711);
		graphics.fillRect(x, y, w, 8 + (firstRun ? 1 : 0));
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16741378);
		int shownValue = value;
		// Values above max are clamped to a full bar. max must not be zero, because it divides the
		// width.
		if (shownValue > max) {
			shownValue = max;
		}
		graphics.fillRect(x, y, shownValue * w / max, 8 + (firstRun ? 1 : 0));
	}
	
	private static void drawSeparator(final int y, final int h) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.fillRect(0, y, 240, 1);
		graphics.setColor(0);
		// The total height is h: 1 px white lines on top and bottom, and h - 2 black rows between
		// them.
		graphics.fillRect(0, y + 1, 240, h - 2);
		graphics.setColor(16777215);
		graphics.fillRect(0, y + h - 1, 240, 1);
	}
	
	private static void drawPopup(final String text) {
		if (Match.phase == 6) {
			// Drawn only while Match.popupY is in 10..240 during phase 6, and in 210..240 otherwise.
			if (Match.popupY < 10 || Match.popupY > 240) {
				return;
			}
		} else if (Match.popupY < 210 || Match.popupY > 240) {
			return;
		}
		
		drawSeparator(116, 37);
		graphics.setClip(180, 100, 38, 42);
		graphics.drawImage(popupImage, 180, 100, 0);
		drawText(graphics, text, 90, 124, 0, 1, 0);
	}

    private static void drawScorePanel() {
        if (gameMode == 2) return;

        boolean playing = Match.state == 1
                && Match.phase != 3;

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x7F7F7F);
        graphics.fillRect(28, 229, 186, 48);

        if (!playing) {
            graphics.setColor(0);
            graphics.fillRect(28, 277, 186, 18);
        }

        if (playing) {
            // Scoreboard only, without the status row.
            drawFrame(28, 229, 186, 48);
        } else {
            // The height of 66 is the 48-pixel scoreboard plus the 18-pixel status row filled
            // black above.
            drawFrame(28, 229, 186, 66);
        }
        drawSideBadge(0, 70, 243);
        drawSideBadge(1, 162, 243);

        // Home team name (truncated to three characters and a dot if longer than 12 chars)
        String s;
        // Names longer than 12 characters are cut to their first three characters plus a dot.
        if ((s = teamNames[0]).length() > 12)
            s = new StringBuffer().append(s.substring(0, 3)).append('.').toString();
        int homeX = 83;
        int homeWidth = textWidth(s, 2);
        // A name that would cross the left edge of the panel at 28 is moved right so it fits with
        // a 3-pixel margin.
        if (83 - homeWidth < 28)
            homeX = 28 + homeWidth + 3;
        drawText(graphics, s, homeX, 259, 2, 2, 0);

        // Away team name (right-aligned)
        if ((s = teamNames[1]).length() > 12)
            s = new StringBuffer().append(s.substring(0, 3)).append('.').toString();
        int x = 162;
        int width = textWidth(s, 2);
        // The away name is kept inside the right edge at 214.
        if (162 + width > 214)
            x = 214 - width - 3;
        drawText(graphics, s, x, 259, 2, 0, 0);

        // Scores, blinking while state 1 is active
        if (Match.state != 1 || Match.scorer == 0 || Match.stateTimer % 6 < 3)
            drawText(graphics, new StringBuffer().append("").append(Match.homeTeam.goals).toString(), 113, 235, 5, 2, 0);
        if (Match.state != 1 || Match.scorer == 1 || Match.stateTimer % 6 < 3)
            drawText(graphics, new StringBuffer().append("").append(Match.awayTeam.goals).toString(), 127, 235, 5, 0, 0);
        drawText(graphics, "-", 120, 235, 5, 1, 0);

        // Status line
        String status = "";
        if (Match.state != 1 || Match.phase == 3) {
            // The value 99 selects texts[98]. Other values index from texts[89].
            status = matchPeriod == 99
                    ? texts[98]
                    : texts[89 + matchPeriod - 1];
            // In state 9, texts[93] is put in front of the status text.
            if (Match.state == 9) {
                if (matchPeriod == 99) {
                    status = new StringBuffer().append(texts[93]).append(" ").append(texts[98]).toString();
                } else {
                    status = new StringBuffer().append(texts[93]).append(" ").append(texts[89 + matchPeriod - 1]).toString();
                }
            }
        }
        drawText(graphics, status, 120, 282, 2, 1, 0);
    }

    /**
     * The frame sits one pixel outside the given box, so a width of 186 becomes 188. The side
     * lines stop 2 pixels short of each corner, and a single inner pixel rounds each corner.
     */
    private static void drawFrame(int x, int y, int w, int h) {
        x--;
        y--;
        w += 2;
        h += 2;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);

        graphics.drawLine(x  , y + 2, x  , y + h - 3);
        graphics.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3);
        graphics.drawLine(x + 2, y  , x + w - 3, y  );
        graphics.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1);

        graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        graphics.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
        graphics.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
        graphics.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
    }

    private static void drawList(int x, int y, int w, int rows, int boxX, int boxW, boolean highlight) {
        // Rows are 15 pixels apart and 14 tall. The extra 3 pixels leave room for the frame inset.
        int height = rows * 15 + 3;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(x, y, w, height);
        drawFrame(x, y, w, height);

        graphics.setClip(0, 0, 240, 320);
        // This holds the top y of the first row.
        listTop = y + 2;

        for (int i = 0; i < rows; i++) {
            if (i == cursor && highlight)
                graphics.setColor(0xEE8F00);
            else
                graphics.setColor(0x677075);

            graphics.fillRect(x + 2, y + 2 + i * 15, w - 4, 14);

            // On screen 120 only the first row gets the dark inner box.
            if (menuState == 120 && i > 0) continue;

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(x + boxX, y + 2 + i * 15 + 1, boxW, 12);
        }
    }

    private static void drawMinimap(int x0, int y0) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x779);
        graphics.fillRect(x0, y0, 55, 74);

        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x0, y0, 55, 74);
        graphics.drawLine(x0, y0 + 37, x0 + 55, y0 + 37);

        graphics.drawRect(x0 + 15, y0, 25, 10);
        graphics.drawRect(x0 + 15, y0 + 74 - 10, 25, 10);
        graphics.drawArc(x0 + 27 - 6, y0 + 37 - 6, 12, 12, 0, 360);

        for (int idx = 0; idx < 11; idx++) {
            int dx;
            int dy;
            if (idx == 0) { dy = -26; dx = 0; }
            else {
                Unit pl = Match.teams[0].players[idx];
                int slotRow;
                if (pl.role == 3) slotRow = pl.baseY;
                else if (pl.role == 2) slotRow = pl.altY;
                else slotRow = pl.slotY;
                // Positions are scaled by 32, so 21 posX units span the 55-pixel width and 33 row
                // units span the 74-pixel height. For example, posX 10 gives 320*55/672 = 26 after
                // integer division.
                dx = ((pl.slotX << 5) * 55) / 672;
                dy = ((slotRow << 5) * 74) / 1056;
            }
            // The 3x3 clip limits each sprite to a small marker centred on the dot.
            graphics.setClip(dx - 1 + 27 + x0, dy - 1 + 37 + y0, 3, 3);

            if (idx == cursor && menuState == 105) {
                Entity.playerCursor.setAnimation(16, false);
                Entity.playerCursor.stepAnimation();
                Entity.playerCursor.animation.draw(graphics, dx + 27 + x0, dy + 37 + y0 + 2, false, false, Entity.playerCursor.frame, 0);
            } else {
                Entity.passCursor.setAnimation(17, false);
                Entity.passCursor.animation.draw(graphics, dx + 27 + x0, dy + 37 + y0 + 2, false, false, Entity.passCursor.frame, 0);
            }
        }
    }

    private static void drawLevelBar(int barX, int barY, int barStyle, int barLevel) {
        barLevel += 1;

        int srcY = (barStyle == 0) ? 17 : 10;

        graphics.setClip(barX, barY, 49, 7);
        graphics.drawImage(barImage, barX, barY - srcY, 0);

        graphics.setClip(barX, barY, 49, 7);
        graphics.setColor(0x7F7F7F);  // grey fill

        // The bar has 12 steps of 4 pixels. dst 10 becomes offset 12, leaving a 1-pixel grey
        // strip. dst 0 becomes offset 0, which greys the whole bar.
        int offset = barLevel;
        if (offset == 11) offset = 12;
        else if (offset == 1) offset = 0;

        graphics.fillRect(barX + offset * 4, barY + 1, 49 - offset * 4, 5);
        // This second draw is still clipped to the 49x7 box set above, so only the part of the
        // image inside that box is shown.
        graphics.drawImage(barImage, barX - 2, barY - 2, 0);
    }

    /**
     * Each record in the ring starts with its own length in shorts. A record that runs past the
     * end at 2580 is copied in two pieces: the tail of the buffer, then the rest from index 0. The
     * read pointer is not advanced here.
     */
    private static void drawReplayFrame() {               // replay the next recorded frame from the command ring buffer
        commandLength = commandBuffer[replayCursor];
        if (replayCursor + commandLength < 2580) {
            System.arraycopy(commandBuffer, replayCursor, commandTemp, 0, commandLength);
        } else {
            int tailLength = 2580 - replayCursor;
            System.arraycopy(commandBuffer, replayCursor, commandTemp, 0,     tailLength);
            System.arraycopy(commandBuffer, 0,         commandTemp, tailLength, commandLength - tailLength);
        }

        redrawViewport(commandTemp[1], commandTemp[2]);

        // Sprite draw
        for (int i = 3; i < commandLength; i += 4) {
            int slot = commandTemp[i] >> 8;
            int spritePalette = commandTemp[i] & 255;
            int x = commandTemp[i + 1] >> 1;
            int y = commandTemp[i + 2] >> 1;
            boolean flipX = (commandTemp[i + 1] & 1) == 1;
            boolean flipY = (commandTemp[i + 2] & 1) == 1;
            short frame = commandTemp[i + 3];
            SpriteData.sprites[slot].draw(graphics, x, y, flipX, flipY, frame, spritePalette);
        }
        graphics.setClip(0, 0, 240, 320);

        // Side border strips
        for (int y = 67; y < 320; y += 12) {
            graphics.drawImage(frameImage, 0, y, 0);
            graphics.drawImage(frameImage, 176, y, 0);
        }

        drawFrameBars(texts[117]);

        drawText(graphics, texts[130], 120, 14, 0, 1, 0);
    }

    private static void renderState() {
        switch (menuState) {

            case 3:
                int rows = 6;
                if (gameMode== 2 || gameMode == 5 || (Match.state == 9 && canEndMatch())) {
                    rows = 4;
                }
                redrawViewport(cameraX, cameraY);
                renderFrame();
                drawScreen(texts[130], false, true, false, true);
                drawList(30, 120, 180, rows, 30, 120, true);
                for (int i = 0; i < rows; i++) {
                    drawText(graphics, texts[69 + i], 120, listTop + i * 15 + 3, 2, 1, 0);
                }
                scrollInfoText();
                moveCursor(rows);
                if (wasPressed(8448)) {
                    if (cursor == 0) {
                        setState(4);
                        dialogOpen = false;
                    } else if (cursor == 1) {
                        setState(2);
                        setMenuState(120);
                    } else if (cursor == 2) {
                        quitMode = 0;
                        setMenuState(124);
                    } else if (cursor == 3) {
                        quitMode = 1;
                        setMenuState(124);
                    } else if (cursor == 4) {
                        setState(2);
                        setMenuState(105);
                    } else if (cursor == 5) {
                        setState(2);
                        setMenuState(107);
                    }
                }
                break;
            case 50:
                if (playbackRecording() || wasPressed(256) || wasPressed(8192)) {
                    redrawAll = true;
                    Match.replayEnded = true;
                    setState(4);
                } else {
                    drawFrameBars(texts[119]);
                    if (frameCounter % 10 < 5) {
                        drawText(graphics, "R", 5, 26, 0, 0, 0);
                    }
                }
                break;
            case 51:
                redrawAll = true;
                replayCursor = replayStart;
                setMenuState(50);
                break;
            case 52:
                if (justShown) {
                    drawReplayFrame();
                    drawList(30, 120, 180, 3, 30, 120, true);
                    for (int i = 0; i < 3; i++) {
                        int index = i;
                        if (i > 0) {
                            index++;
                        }
                        drawText(graphics, texts[69 + index], 120, listTop + i * 15 + 3, 2, 1, 0);
                    }
                    justShown = false;
                }
                infoText = texts[162];
                scrollInfoText();
                moveCursor(3);
                if (wasPressed(8448)) {
                    if (cursor == 0) {
                        setMenuState(50);
                    } else if (cursor == 1) {
                        setMenuState(53);
                        quitMode = 0;
                    } else if (cursor == 2) {
                        setMenuState(53);
                        quitMode = 1;
                    }
                }
                break;
			case 53:
				if (justShown) {
					drawReplayFrame();
					drawList(40, 125, 160, 2, 30, 100, true);
					for (int i = 0; i < 2; i++) {
						drawText(graphics, texts[126+i], 120, listTop + i * 15 + 3, 2, 1, 0);
					}
					justShown = false;
				}
				infoText = texts[162];
				scrollInfoText();
				moveCursor(2);
				if (wasPressed(8448)) {
					if (cursor == 0) {
						if (quitMode == 0) {
							endMatch();
							drawReplayFrame();
							scrollInfoText();
							targetState = 101;
						} else {
							shutdown();
						}
					} else {
						setMenuState(52);
					}
				}
				break;

			case 101:
				System.out.println(blinkCounter);
				System.out.println(linksVisited);
				if (backgroundImage == null) {
					try {
						pixelBuffer = new int[320 * 240];
						backgroundImage = loadImage(9, 1);
						pixelBuffer = null;
						System.gc();
						Thread.sleep(2000L);
					} catch (Exception e) {
					}

				}
				if (frameCounter == 1 && menuMusicPending) {
					startTrack(10);
					if (musicEnabled) {
						menuMusicPending = false;
					}
				}
				if (justShown) {
					entryIndex = 0;
					drawScreen(texts[0], true, false, false, true);
					int startY = 82;
					graphics.setClip(0, 82, 240, 1);
					graphics.drawImage(menuRowImage, 0, 45, 0);
					startY++;
					for (int i = 0; i < 10; i++) {
						if (i == 7) {
							highlightNextText = true;
						}
						if (cursor == i) {
							graphics.setClip(0, startY - 1, 240, 28);
							graphics.drawImage(menuRowImage, 0, startY - 1, 0);
							drawText(graphics, texts[i + 19], 15, startY + 9, 2, 0, 0);
							startY += 28;
						} else {
							graphics.setClip(0, startY, 240, 17);
							graphics.drawImage(menuRowImage, 0, startY - 28, 0);
							drawText(graphics, texts[i + 19], 15, startY + 4, 2, 0, 0);
							startY += 17;
						}
						graphics.setClip(0, startY, 240, 1);
						graphics.drawImage(menuRowImage, 0, startY - 37, 0);
						startY++;
					}
					graphics.setClip(0, 82, 240, 1);
					graphics.drawImage(menuRowImage, 0, 38, 0);





					justShown = false;
				}
				if (!linksVisited) {
					// Locate the eighth menu entry and make it blink
					int startY = 82;
					startY++;
					for (int i = 0; i < 7; i++) {
						if (cursor == i) {
							startY += 28;
						} else {
							startY += 17;
						}
						startY++;
					}
					blinkCounter++;
					if (blinkCounter % 5 < 3) {
						startY += 9;
						if (cursor != 7) {
							startY -= 5;
						}
						System.out.println(newBadgeImage);
						System.out.println(startY);
						graphics.setClip(180, startY, 240, 20);
						graphics.drawImage(newBadgeImage, 180, startY, 20);
					} else {

						badgeRedrawY = startY + 9;
						if (cursor != 7) {
							badgeRedrawY -= 5;
						}
						drawScreen(texts[0], true, false, false, true);
						badgeRedrawY = 0;
						highlightNextText = true;

						if (cursor == 7) {
							graphics.setClip(0, startY, 240, 28);
							graphics.drawImage(menuRowImage, 0, startY - 1, 0);
							drawText(graphics, texts[26], 15, startY + 9, 2, 0, 0);
						} else {
							graphics.setClip(0, startY, 240, 17);
							graphics.drawImage(menuRowImage, 0, startY - 28, 0);
							drawText(graphics, texts[26], 15, startY + 4, 2, 0, 0);
						}
					}

				}
				scrollInfoText();
				moveCursor(10);
				handleMenuInput();
				updateCheatMode();
                break;


			case 102:
				if (justShown) {
					drawScreen(texts[1], true, true, true, true);
					justShown = false;
				}
				scrollInfoText();
				int count = 2;
				if (careerType == 0) {
					count = 3;
				}
				drawList(20, 117, 200, count, 110, 57, true);
				int i;
				for (i = 0; i < count; i++) {
					drawText(graphics, texts[32+i], 41, listTop + i * 15 + 2, 2, 0, cursor == i ? 1 : 0);
					if(i == cursor){
						drawArrowPair(159,listTop + i * 15 + 1,31,1);
					}
				}

				drawText(graphics, matchMinutes[difficulty] + "", 158, listTop + 3, 2, 1, cursor == 0 ? 1 : 0);

				drawText(graphics, texts[39+skillLevel], 158, listTop + 15 + 3, 2, 1, cursor == 1 ? 1 : 0);
				if (careerType == 0) {
					drawText(graphics, texts[126+extraTimeChoice], 158, listTop + 30 + 3, 2, 1, cursor == 2 ? 1 : 0);
				}
				moveCursor(count);
				if (wasPressed(64)) {
					if (cursor == 0) {
						difficulty = wrap(--difficulty, 5);
					} else if (cursor == 1) {
						skillLevel = wrap(--skillLevel, 3);
					} else if(cursor==2){
						extraTimeChoice = 1 - extraTimeChoice;
					}
				}
				if (wasPressed(4)) {
					if (cursor == 0) {
						difficulty = wrap(++difficulty, 5);
					} else if (cursor == 1) {
						skillLevel = wrap(++skillLevel, 3);
					} else if(cursor==2){
						extraTimeChoice = 1 - extraTimeChoice;
					}
				}
				handleMenuInput();
				break;
            case 103:
				drawScreen(texts[2], true, true, true, true);

				drawSeparator(200,86);
				graphics.setClip(0,0,240,320);
				drawTeamBadge(graphics, selection[0], 25, 221);
				int firstNameX = 25;
				int firstNameWidth = textWidth(teamNames[0],2);
				if ((firstNameX + firstNameWidth) > 115) {
					firstNameX = 115 - firstNameWidth;
				}
				drawText(graphics, teamNames[0], firstNameX, 206, 2, 0, 0);
				if (careerType == 0) {
					drawTeamBadge(graphics, -1, 202, 221);
				}

				for (i = 0; i < 2; i++) {
					drawRatingBar((teamRatings[0][i] + 1), 4, 66, 224 + i * 16);
					drawText(graphics, texts[54+i], 111, 224 + i * 16 - 3, 2, 0, 0);
					drawText(graphics, texts[101], 111, 256, 2, 2, 0);
					drawText(graphics, formationNames[0], 108, 272, 2, 2, 0);
					if (careerType == 0) {
						drawText(graphics, texts[101], 134, 256, 2, 0, 0);
						if(selectingSide==0){
							drawRatingBar(0, 4, 136, 224 + i * 16);
						}
					}
				}
				if (selectingSide > 0) {
					drawTeamBadge(graphics, selection[1], 202, 221);
					int nameX = 215;
					int nameWidth = textWidth(teamNames[1],2);
					if ((nameX - nameWidth) < 125) {
						nameX = 125 + nameWidth;
					}
					drawText(graphics, teamNames[1], nameX, 206, 2, 2, 0);
					for (i = 0; i < 2; i++) {
						drawRatingBar((teamRatings[1][i] + 1), 4, 136, 224 + i * 16);
					}
					drawText(graphics, formationNames[1], 134, 272, 2, 0, 0);
				}
				scrollInfoText();
				graphics.setClip(0,0,240,320);
				graphics.setColor(8355711);
				graphics.fillRect(15, 79, 210, 92);
				graphics.setColor(0);
				graphics.fillRect(15, 171, 210, 12);
				drawFrame(15, 79, 210, 104);
				drawText(graphics, teamStats[4 * cursor] + "  " + texts[155] + "  " + teamStats[4 * cursor + 1] + "  " + texts[156] + "  " + teamStats[4 * cursor + 2] + "  " + texts[157], 120, 173, 2, 1, 0);
				if(careerType==0||competitionIndex==2){
					drawArrowPair(120,116,92,1);
				}
				for (i = 0; i < (2 - cursor / 32) * 16; i++) {
					drawTeamBadge(graphics, cursor / 32 * 32 + i, 40 + i % 8 * 20, 94 + i / 8 * 18);
				}
				graphics.setColor(16777215);
				for (i = 0; i < 2; i++) {
					if (selectingSide > i && ((selection[i] < 32 && cursor < 32) || (selection[i] >= 32 && cursor >= 32))) {
						graphics.setClip(0, 0, 240, 320);
						graphics.drawRect(40 + selection[i] % 32 % 8 * 20 - 1, 94 + selection[i] % 32 / 8 * 18 - 1, 14, 11);
					}
				}
				if (selectingSide < 2 && frameCounter % 10 < 5) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16776960);
					graphics.drawRect(40 + cursor % 32 % 8 * 20 - 1, 94 + cursor % 32 / 8 * 18 - 1, 14, 11);
				}
				handleMenuInput();
                break;

            case 104:

				drawScreen(texts[3], true, true, careerType == 0, true);

				drawSeparator(87,47);

				if (careerType == 0) {
					drawTeamBadge(graphics, selection[0], 85, 97);
				} else {
					drawTeamBadge(graphics, slotTeams[selection[0]], 85, 97);
				}
				drawText(graphics, teamNames[0], 100, 115, 2, 2, 0);
				if (careerType == 0) {
					drawTeamBadge(graphics, selection[1], 138, 97);
				} else {
					drawTeamBadge(graphics, slotTeams[selection[1]], 138, 97);
				}
				drawText(graphics, teamNames[1], 138, 115, 2, 0, 0);

				scrollInfoText();
				graphics.setClip(0, 0, 240, 320);

				graphics.setColor(6778997);
				graphics.fillRect(20, 149, 200, 78);
				graphics.setColor(0);
				graphics.fillRect(20, 227, 200, 17);
				drawFrame(20, 149, 200, 94);

				drawText(graphics, texts[57+kitChoice/2], 80, 231, 2, 1, 0);
				drawText(graphics, texts[57+kitChoice%2], 154, 231, 2, 1, 0);
				drawArrowPair(120,229,80,1);
				graphics.setClip(0, 0, 240, 320);
				if (frameCounter % 2 == 0) {
					Entity.preview.stepAnimation();
				}
				Entity.preview.setAnimation(31, false);

				Entity.preview.animation.draw(graphics, 80, 229 - 25, Entity.preview.flipX, Entity.preview.flipY, Entity.preview.frame, 0);
				Entity.preview.animation.draw(graphics, 80 + 74, 229 - 25, Entity.preview.flipX, Entity.preview.flipY, Entity.preview.frame, 1);
				handleMenuInput();
				break;
            case 105:
                if (justShown) {
					if (dialogOpen) {
						redrawViewport(cameraX, cameraY);
						renderFrame();
					}
					drawScreen(texts[13], !dialogOpen, true, true, false);
					drawPlayerList();
					justShown = false;
				}
				drawTeamPanel();
				scrollInfoText();
				handleMenuInput();
                break;
			case 106:
				if (justShown) {
					drawScreen(texts[8], true, true, false, true);
					justShown = false;
				}
				scrollInfoText();

				drawSeparator(100,60);
				drawText(graphics, teamNames[0], 103, 120, 2, 2, 0);
				drawText(graphics, teamNames[1], 137, 120, 2, 0, 0);

				if (careerType == 0) {
					drawTeamBadge(graphics, selection[0], 90, 105);
					drawTeamBadge(graphics, selection[1], 137, 105);
				} else {
					drawTeamBadge(graphics, slotTeams[selection[0]], 90, 105);
					drawTeamBadge(graphics, slotTeams[selection[1]], 137, 105);
				}

				drawText(graphics, Match.homeTeam.goals + "", 100, 128, 5, 2, 0);
				drawText(graphics, Match.awayTeam.goals + "", 140, 128, 5, 0, 0);
				handleMenuInput();
				break;

			case 107:

				if (justShown) {
					if (dialogOpen) {
						redrawViewport(cameraX, cameraY);
						renderFrame();
					}
					drawScreen(texts[67], !dialogOpen, true, true, false);
					drawMinimap(93,76);
					justShown = false;
				}
				scrollInfoText();
				drawList(15, 164, 210, 4, 60, 90, true);

				drawArrowPair(120,(164+cursor*15)+3,47,1);
				drawText(graphics, formationNames[0], 123, listTop + 3, 2, 1, cursor == 0 && !dialogOpen ? 1 : 0);

				drawText(graphics, texts[59+tacticPreset], 120, listTop + 15 + 3, 2, 1, cursor == 1 && !dialogOpen ? 1 : 0);
				drawLevelBar(96, listTop + 30 + 3, 1, attackLevel);
				drawText(graphics, texts[62], 20, listTop + 30 + 3, 2, 0, cursor == 2 && !dialogOpen ? 1 : 0);
				drawText(graphics, (attackLevel * 10)  + "", 195, listTop + 30 + 3, 2, 2, cursor == 2 && !dialogOpen ? 1 : 0);

				drawLevelBar(96, listTop + 45 + 3, 0, defenseLevel);
				drawText(graphics, texts[60], 20, listTop + 45 + 3, 2, 0, cursor == 3 && !dialogOpen ? 1 : 0);
				drawText(graphics, (defenseLevel * 10) + "", 195, listTop + 45 + 3, 2, 2, cursor == 3 && !dialogOpen ? 1 : 0);

				handleMenuInput();
                break;
            case 108:
				if (justShown) {
					drawScreen(texts[12], true, true, true, true);
					justShown = false;
				}
				scrollInfoText();
				int itemCount = 4 + (careerType + 1 >> 1);
				drawList(40, 125, 160, itemCount, 30, 100, true);
				for (int row = 0; row < 4 + (careerType + 1 >> 1); ++row) {
					if (row == 3 + (careerType + 1 >> 1)) {
						drawText(graphics, texts[0], 120, listTop + row * 15 + 3, 2, 1, row == cursor ? 1 : 0);
					} else {
						drawText(graphics, texts[65+row], 120, listTop + row * 15 + 3, 2, 1, row == cursor ? 1 : 0);
					}
				}
				handleMenuInput();
                break;
            case 109:
				if (justShown) {
					drawScreen(texts[11], true, true, true, true);
					drawPlayerList();
					drawTeamPanel();
					justShown = false;
				}
				scrollInfoText();
				handleMenuInput();
                break;
		case 110:
			drawScreen(texts[76], true, true, true, true);

			drawSeparator(190,48);

			if(cursor == 0){
				drawText(graphics, texts[140+(careerType-1)*2], 120, 196, 2, 1, 0);
				drawWrappedText(texts[144], 120, 210, 12, 1, 1, 0, 320);
			}else{
				if(currentRound == 0){
					drawText(graphics, texts[141+(careerType-1)*2], 120, 210, 2, 1, 0);
				}else{

					drawTeamBadge(graphics, slotTeams[selection[0]], 40, 196);
					loadTeamRecord(0,slotTeams[selection[0]],0);
					drawText(graphics, teamNames[0], 60, 196, 2, 0, 0);
					drawText(graphics, texts[5]+": "+coachName, 40, 211, 2, 0, 0);
					if(careerType == 1){
						drawText(graphics, texts[146]+"   " + (currentRound - (currentRound < 3 ? 0 : competitionIndex % 2)) + " of " + (7 - competitionIndex % 2), 40, 224, 2, 0, 0);
					}else{
						drawText(graphics, texts[146]+"   " + (currentRound) + " of " + (31 - competitionIndex % 2 * 16), 40, 224, 2, 0, 0);
					}
				}
			}
			scrollInfoText();
			drawList(24, 117, 192, 2, 66, 60, true);

			for (i = 0; i < 2; i++) {
				drawText(graphics, texts[75+i], 120, listTop + i * 15 + 3, 2, 1, i == cursor ? 1 : 0);
			}

			handleMenuInput();
			break;
		case 111:
		case 122:
			handleMenuInput();
			break;
		case 112:
			graphics.setClip(0,0,240,320);
			graphics.setColor(416044);
			graphics.fillRect(0, 0, 240, 320);

			drawFrameBars(texts[119]);
			animatePlayerScene(1);

			graphics.setClip(0,0,240,320);
			graphics.setColor(16777215);

			graphics.drawString(texts[128], 120, 120+25, 17);
			handleMenuInput();
			break;
		case 113:
			if (frameCounter == 1 && currentRound == 7) {
				startTrack(10);
			}
			graphics.setClip(0,0,240,320);
			graphics.setColor(416044);
			graphics.fillRect(0, 0, 240, 320);

			drawFrameBars(texts[117]);

			String caption;
			if (careerType == 1) {
				if (currentRound == 3 + competitionIndex % 2) {
					caption = texts[177];
				} else if (currentRound == 7) {
					if (captionTimer < 399) {
						++captionTimer;
					}
					int captionStep;
					if ((captionStep = captionTimer / 100) == 2) {
						drawTeamBadge(graphics, slotTeams[selection[0]], 58, 239);
						caption = formatDate(System.currentTimeMillis());
					} else if (captionStep == 3) {
						caption = "Coach : " + coachName;
					} else {
						caption = texts[177+captionStep];
					}
				} else {
					caption = texts[44+competitionIndex];
				}
			} else if (currentRound == 0) {
				caption = texts[47+competitionIndex];
			} else {
				caption = texts[177];
			}












			if (currentRound == 7 && captionTimer == 399) {
				int creditLines = drawWrappedText(texts[182], 120, layoutY, 14, 1, 1, 190, 270);
				layoutY--;
				if (layoutY + creditLines*14 < 180) {
					captionTimer = 400;
				}
			} else {
				drawWrappedText(caption, 120, 239, 15, 1, 1, 0, 320);
			}

			int state;
			if (currentRound < 3) {
				state = 0;
			} else if (currentRound < 7) {
				state = 2;
			} else {
				state = 3;
			}
			graphics.setClip(0,0,240,320);
			animatePlayerScene(state);
			handleMenuInput();
			break;

		case 114:
			if (justShown) {
				drawScreen(texts[6+careerType-1], true, true, true, true);
				justShown = false;
			}
			scrollInfoText();
			if (currentRound >= 3 && careerType != 2) {
				drawBracket();
			} else {
				drawStandings();
			}
			handleMenuInput();
			break;

        case 115:
            if (justShown) {
                drawScreen(texts[10], true, true, false, true);
                justShown = false;
            }
            scrollInfoText();
            drawFixtures();
            handleMenuInput();
            break;
        case 116:
            if (justShown) {
                drawScreen(texts[6+careerType-1], true, true, false, true);
                justShown = false;
            }
            scrollInfoText();
            drawFixtures();
            handleMenuInput();
            break;

        case 117:
            if (justShown) {
                drawScreen(texts[5], true, true, true, true);
                justShown = false;
            }
            scrollInfoText();
            updateNameEntry();
            break;

        case 119:
            if (justShown) {
                drawScreen(texts[27], true, true, true, false);
                justShown = false;
            }
            scrollInfoText();
            drawTitledPanel(texts[182], 27);
            handleMenuInput();
            break;
        case 120:
			if (justShown) {
				if (dialogOpen) {
					redrawViewport(cameraX, cameraY);
				}
				renderFrame();
				drawScreen(texts[25], !dialogOpen, true, true, false);
				justShown = false;
			}
			scrollInfoText();
			int optionCount = 3 - (dialogOpen ? 1 : 0);
			drawList(20, 117, 200, optionCount, 111, 55, true);
			for (i = 0; i < optionCount; i++) {
				drawText(graphics, texts[29+i], 40, listTop + i * 15 + 3, 2, 0, !dialogOpen && cursor == i ? 1 : 0);
			}
			if(cursor==0){
				drawArrowPair(158,listTop,31,1);
			}
			drawText(graphics, texts[131+(musicEnabled ? 0 : 1)], 158, listTop + 3, 2, 1, !dialogOpen && cursor == 0 ? 1 : 0);
			handleMenuInput();

			moveCursor(optionCount);


			if (cursor == 0) {
				if (wasPressed(324)) {
					musicEnabled = !musicEnabled;
					if (!musicEnabled) {
						try {
							stopTrack();
						} catch (Exception ignored) {
						}
					}
				}
			}else if (cursor == 1) {
				if (wasPressed(256)) {
					setMenuState(121);
				}
			}else if (cursor == 2) {
				if (wasPressed(256)) {
					loadTeamRecord(0, 36, 0);
					loadTeamRecord(1, 37, 0);
					gameMode = 5;
					setState(6);
				}
			}


			break;
        case 121:
            if (dialogOpen) {
                redrawViewport(cameraX, cameraY);
                renderFrame();
            }
            drawScreen(texts[30], !dialogOpen, true, true, false);
            scrollInfoText();
            drawTitledPanel(texts[170], 30);
            handleMenuInput();
            break;
		case 123:
			if (justShown) {
				drawScreen(texts[20+careerType], true, true, true, true);
				justShown = false;
			}
			scrollInfoText();
			drawList(40, 125, 160, 3, 30, 102, true);
			for (i = 0; i < 3; i++) {
				drawText(graphics, texts[133+i], 120, listTop + i * 15 + 3, 2, 1, i == cursor ? 1 : 0);
			}
			handleMenuInput();
			break;
        case 124:
			if (justShown) {
				if (dialogOpen) {
					redrawViewport(cameraX, cameraY);
					renderFrame();
				}
				drawScreen(texts[71+quitMode], !dialogOpen, true, false, true);
				drawList(40, 125, 160, 2, 30, 100, true);
				for (i = 0; i < 2; i++) {
					drawText(graphics, texts[126+i], 120, listTop + i * 15 + 3, 2, 1, !dialogOpen && i == cursor ? 1 : 0);
				}
				justShown = false;
			}
			scrollInfoText();
			handleMenuInput();
            break;

		case 125:
			if (justShown) {
				drawScreen(texts[24], true, true, true, false);

				graphics.setClip(0,0,240,320);
				graphics.setColor(8355711);
				graphics.fillRect(20, 80, 200, 180);
				graphics.setColor(0);
				graphics.fillRect(20, 260, 200, 20);
				drawFrame(20, 80, 200, 200);
				String pageTitle = texts[145];
				if (hallOfFameCount != 0) {
					pageTitle += " " + (recordIndex + 1) + " of " + hallOfFameCount;
				}
				drawText(graphics, pageTitle, 120, 268, 2, 1, 0);
			}
			scrollInfoText();
			if (hallOfFameCount == 0) {
				graphics.setClip(0,0,240,320);
				graphics.setColor(16777215);

				animatePlayerScene(5);

				drawWrappedText(texts[137], 120, 180, 15, 1, 1, 0, 320);
				handleMenuInput();
			} else {
				StringBuffer[] sb = new StringBuffer[3];
				for (int i2 = 0; i2 < 3; ++i2) {
					sb[i2] = new StringBuffer();
				}
				sb[0].append(texts[44+hallOfFame[recordIndex][0]]);
				int offset = 49 + 16 * hallOfFame[recordIndex][1];
				short labelOffset = readShort(teamData, offset);
				offset += 2;
				byte labelLength = teamData[offset];
				sb[1].append(formatLabel(labelOffset, labelLength));
				sb[2].append("Coach : ");
				for (int i2 = 2; i2 < 12 && (char) hallOfFame[recordIndex][i2] != '\u0000'; ++i2) {
					sb[2].append((char) hallOfFame[recordIndex][i2]);
				}

				graphics.setClip(0,0, 240, 320);
				animatePlayerScene(4);

				drawTeamBadge(graphics, hallOfFame[recordIndex][1], 113, 190);
				for (int i2 = 0; i2 < 3; ++i2) {
					drawText(graphics, sb[i2].toString(), 120, 205 + i2 * 15, 2, 1, 0);
				}
				if (wasPressed(17)) {
					int previous = recordIndex;
					if (wasPressed(1)) {
						if (recordIndex < hallOfFameCount - 1) {
							++recordIndex;
						}
					} else if (wasPressed(16)) {
						if (recordIndex > 0) {
							--recordIndex;
						}
					}
					if (recordIndex != previous) {
						for (i = 0; i < 10; ++i) {
							createKitSprite(hallOfFame[recordIndex][1], i);
						}
						animStates[0] = 0;
					}
				}
				handleMenuInput();
			}

			break;
		case 126:
			if (justShown) {
				drawScreen(texts[6], true, true, false, true);
				justShown = false;
			}
			scrollInfoText();
			drawStandings();
			handleMenuInput();
			break;

		case 127:
			if (justShown) {
				justShown = false;


				if (firstLinkImage == null) {
					arrowOffset = 0;
					blinkCounter = 0;
					fullRedraw = true;
					try {
						firstLinkImage = Image.createImage("/100.png");
						arrowLeftImage = Image.createImage("/110.png");
						arrowLeftSelectedImage = Image.createImage("/111.png");
						arrowRightImage = Image.createImage("/120.png");
						arrowRightSelectedImage = Image.createImage("/121.png");
						headerImage = createPackedImage(3);
					} catch (Exception ignored) {
					}
					System.gc();
					for (int slot = 0; slot < 4; ++slot) {
						String key = "";
						switch (slot) {
							case 0 -> key = "URL-ASP2";
							case 1 -> key = "URL-PPTT";
							case 2 -> key = "URL-MDPL";
							case 3 -> key = "URL-OPERATOR";
						}
						linkUrls[slot] = GloftRF05.instance.getAppProperty(key);
						if (linkUrls[slot] != null && linkUrls[slot].trim().length() < 6) {
							linkUrls[slot] = null;
						}
						System.out.println(linkUrls[slot]);
					}
				}
				if (!linksVisited) {
					linksVisited=true;
					syncSettings(true);
				}
			}
			if (wasPressed(49220)) {
				pageSwitchStep = 3;
			} else if (pageSwitchStep == 1) {
				fullRedraw = true;
			}
			if (pageSwitchStep <= 1) {
				++blinkCounter;
				if (fullRedraw) {

					graphics.setClip(0, 0, 240, 320);
				} else {
					graphics.setClip(0, 120, 240, 120);
				}
				drawGradient(graphics);
				drawText(graphics, texts[195], 236, 307, 2, 2, 0);
				if (fullRedraw) {
					graphics.setClip(0, 0, 240, 320);
				} else {
					graphics.setClip(0, 120, 240, 120);
				}
				System.out.println(blinkCounter);
				switch (entryIndex) {
					case 0 -> {
						graphics.drawImage(headerImage, 120, 3, 17);
						graphics.drawImage(firstLinkImage, 120, 160, 3);
						drawText(graphics, texts[198], 120, 263, 2, 1, 0);
						drawText(graphics, texts[199], 120, 276, 2, 1, 0);
					}
					case 1 -> {
						graphics.drawImage(headerImage, 120, 3, 17);
						graphics.drawImage(secondLinkImage, 120, 160, 3);
						drawText(graphics, texts[200], 120, 263, 2, 1, 0);
						drawText(graphics, texts[201], 120, 276, 2, 1, 0);
					}
					case 2 -> {
						graphics.drawImage(headerImage, 120, 3, 17);
						graphics.drawImage(thirdLinkImage, 120, 160, 3);
						drawText(graphics, texts[202], 120, 263, 2, 1, 0);
						drawText(graphics, texts[203], 120, 276, 2, 1, 0);
					}
					case 3 -> {
						graphics.drawImage(headerImage, 120, 3, 17);
						String disp = texts[207];
						if (disp == null) {
							disp = "VISIT YOUR GAME PORTAL*TO DOWNLOAD MORE*ACME GAMES!";
						}
						// '*' separates the lines of the message
						String[] lines = new String[4];
						int lineCount = 0;
						int lineStart = 0;
						for (int pos = 0; pos < disp.length(); pos++) {
							if (disp.charAt(pos) == '*') {
								lines[lineCount++] = disp.substring(lineStart, pos);
								lineStart = pos + 1;
							}
						}
						lines[lineCount] = disp.substring(lineStart, disp.length());
						for (int line = 0; line < 4; line++) {
							if (lines[line] != null) {
								drawText(graphics, lines[line], 120, 145 + (line * 13), 2, 1, 0);
							}
						}
					}
				}



				if (blinkCounter % 7 < 4) {
					if (linkUrls[entryIndex] != null) {
						graphics.setColor(14483456);
						int width;
						if (entryIndex != 3) {
							width = textWidth(texts[204], 2) > textWidth(texts[205], 2) ? textWidth(texts[204], 2) + 8 : textWidth(texts[205], 2) + 8;
							int startX = 120 - (width / 2);
							graphics.setClip(startX, 145, width, 30);
							graphics.fillRect(startX, 145, width, 30);
							drawText(graphics, texts[204], 120, 149, 2, 1, 0);
							drawText(graphics, texts[205], 120, 162, 2, 1, 0);
						}else{
							width = textWidth(texts[206], 2) + 8;
							int startX = 120 - (width / 2);
							graphics.setClip(startX, 208, width, 17);
							graphics.fillRect(startX, 208, width, 17);
							drawText(graphics, texts[206], 120, 212, 2, 1, 0);
						}

					}
				}
				graphics.setClip(0, 120, 240, 120);

				if (blinkCounter % 8 < 4) {
					++arrowOffset;
				} else {
					--arrowOffset;
				}
				if (pageSwitchStep == 0) {
					graphics.drawImage(arrowLeftImage, 10 + arrowOffset, 160, 3);
					graphics.drawImage(arrowRightImage, 230 - arrowOffset, 160, 3);
				} else if (leftArrowPressed) {
					graphics.drawImage(arrowLeftSelectedImage, 10 + arrowOffset, 160, 3);
					graphics.drawImage(arrowRightImage, 230 - arrowOffset, 160, 3);
				} else {
					graphics.drawImage(arrowLeftImage, 10 + arrowOffset, 160, 3);
					graphics.drawImage(arrowRightSelectedImage, 230 - arrowOffset, 160, 3);
				}
				if (pageSwitchStep > 0) {
					--pageSwitchStep;
				}
				if (fullRedraw) {
					fullRedraw = false;
				}
			} else if (pageSwitchStep == 3) {
				--pageSwitchStep;
				if (wasPressed(16448)) {
					graphics.drawImage(arrowLeftSelectedImage, 10 + arrowOffset, 160, 3);
					graphics.drawImage(arrowRightImage, 230 - arrowOffset, 160, 3);
					leftArrowPressed = true;
				} else if (wasPressed(32772)) {
					graphics.drawImage(arrowLeftImage, 10 + arrowOffset, 160, 3);
					graphics.drawImage(arrowRightSelectedImage, 230 - arrowOffset, 160, 3);
					leftArrowPressed = false;
				}
			} else if (pageSwitchStep == 2) {
				--pageSwitchStep;
				firstLinkImage = null;
				secondLinkImage = null;
				thirdLinkImage = null;
				System.gc();
				switch (entryIndex) {
					default -> {
					}
					case 0 -> {
						try {
							firstLinkImage = Image.createImage("/100.png");
						} catch (Exception ignored) {
						}
					}
					case 1 -> {
						try {
							secondLinkImage = Image.createImage("/101.png");
						} catch (Exception ignored) {
						}
					}
					case 2 -> {
						try {
							thirdLinkImage = Image.createImage("/102.png");
						} catch (Exception ignored) {
						}
					}
				}
			} else {
				--pageSwitchStep;
			}
			handleMenuInput();
			break;


		case 128:

			drawGradient(graphics);
			drawText(graphics, texts[195], 235, 305, 2, 2, 0);

			// leaving this screen returns before the frame counter advances
			if (wasPressed(8448)) {
				if (cursor == 0) {
					fullRedraw = true;
					setMenuState(127);
					justShown = false;
				}
				else{
					firstLinkImage = null;
					secondLinkImage = null;
					thirdLinkImage = null;
					arrowLeftImage = null;
					arrowLeftSelectedImage = null;
					arrowRightImage = null;
					arrowRightSelectedImage = null;
					headerImage = null;
					System.gc();
					setMenuState(101);
				}
				return;
			} else if (wasPressed(4096)) {
				fullRedraw = true;
				setMenuState(127);
				justShown = false;
				return;
			} else {
				drawScreen(texts[130], false, false, true, true);
				drawList(30, 120, 180, 2, 30, 120, true);
				drawText(graphics, texts[196], 120, listTop + 3, 2, 1, 0);
				drawText(graphics, texts[197], 120, listTop + 15 + 3, 2, 1, 0);
				scrollInfoText();
				moveCursor(2);
			}
			break;
		default:
			break;
	}
    ++frameCounter;
}

  private static void animatePlayerScene(int scene) {
    int count = 0;
    int baseAnimation = 95;
    int[] frames;

    // Built once. Indices 0 to 9 are home players 1 to 10 and indices 10 to 19 are away players 1
    // to 10, so index 0 of each squad is never used here.
    if (animatedPlayers == null) {
      animatedPlayers = new Unit[20];
      for (int i = 0; i < 20; i++) {
        if (i < 10) {
          animatedPlayers[i] = Match.homeTeam.players[i + 1];
        } else {
          animatedPlayers[i] = Match.awayTeam.players[i + 1 - 10];
        }
        animatedPlayers[i].screenX = 240 + 20 * (i + 1);
        animatedPlayers[i].flipX = true;
        animatedPlayers[i].screenY = 180 + randomRange(-5, 5);
        animatedPlayers[i].scripted = true;
        animStates[i] = 0;
      }
    }
    frames = new int[20];

    for (int i = 0; i < 20; i++) {
      if (i < 10) {
        // Seven bytes per player and eleven players per team. For team side 1 and number 3 this reads
        // byte 77 + 21 + 5 = 103.
        frames[i] = playerSlots[animatedPlayers[i].team.side * 11 * 7 + animatedPlayers[i].number * 7 + 5];
      }
    }

    frames[10] = 2;

    switch (scene) {
    case 1:
      // Falls through to case 0; phase 1 differs only in using animation 108 or 109 instead of 95
      // or 96.
      baseAnimation = 108;
    case 0:
      count = 11;
      if (animStates[0] == 0) {
        for (int i = 0; i < 11; i++) {
          animatedPlayers[i].flipX = randomRange(0, 1) == 1;
          animatedPlayers[i].setAnimation(baseAnimation + randomRange(0, 1), false);
          animatedPlayers[i].screenX = 20 + 20 * i;
        }
        animStates[0] = 1;
      }
      break;

    case 2:
      count = 11;
      if (animStates[1] == 0) {
        for (int i = 0; i < 11; i++) {
          animatedPlayers[i].setAnimation(29, true);
          animatedPlayers[i].frameTick += randomRange(0, 6);
          animatedPlayers[i].flipX = true;
          animatedPlayers[i].screenX = 240 + 30 * (i + 1);
          animatedPlayers[i].screenX += randomRange(0, 15);
        }
        animStates[1] = 1;
        animStates[11] = randomRange(0, 10);
      } else {
        for (int i = 0; i < 11; i++) {
          if (i != animStates[11]) {
            animatedPlayers[i].screenX -= 4;
          } else {
            switch (animStates[0]) {
            case 0:
              animatedPlayers[i].screenX -= 4;
              if (animatedPlayers[i].screenX < 120) {
                animStates[0] = 1;
              }
              break;
            case 1:
              animatedPlayers[i].setAnimation(129, false);
              if (animatedPlayers[i].animationEnded) {
                animStates[0] = 2;
              }
              break;
            case 2:
              animatedPlayers[i].setAnimation(89, false);
              animatedPlayers[i].screenX -= 6;
            }
          }
          if (animatedPlayers[10].screenX < -10 && animatedPlayers[animStates[11]].screenX < -10) {
            animStates[1] = 0;
            animStates[0] = 0;
          }
        }
      }
      break;

    // animStates[11] holds the sub-stage of this sequence
    case 3:
      count = 11;
      if (animStates[11] == 0) {
          // Fans the eleven players out alternately above and below y 180 with shrinking gaps:
          // even indices land at 160, 146, 138, ... and odd ones at 200, 212, 216, ...
          int upperGap = 10 + 10;
          int lowerGap = 10 + 10;
          int upperOffset = 0;
          int lowerOffset = 0;
          for (int i = 0; i < 11; i++) {
            if ((i & 1) == 0) {
              upperOffset += upperGap;
              animatedPlayers[i].screenY = 180 - upperOffset;
              upperGap -= 6;
            } else {
              lowerOffset += lowerGap;
              animatedPlayers[i].screenY = 180 + lowerOffset;
              lowerGap -= 8;
            }
            animatedPlayers[i].screenX = 240 + 18 * i;
            animatedPlayers[i].setAnimation(29, true);
            animatedPlayers[i].frameTick += randomRange(0, 6);
          }
        animStates[11] = 1;
      } else if (animStates[11] == 1) {
        for (int i = 0; i < 11; i++) {
          // Per-player step: 0 walks in, 1 to 11 repeats the move and counts finished loops, 12
          // walks off. The stage ends once player 9 is more than 40 past the left edge.
          if (animStates[i] == 0) {
            animatedPlayers[i].screenX -= 4;
            if (animatedPlayers[i].screenX < 35 + 18 * i) {
              animStates[i] = 1;
            }
          } else if (animStates[i] < 12 && animStates[i] >= 1) {

            animatedPlayers[i].setAnimation((i & 1) == 0 ? 106 : 107, false);
            animatedPlayers[i].flipX = i < 5;
            if (animatedPlayers[i].animationEnded) {
              animatedPlayers[i].animationEnded = false;
              (animStates[i])++;
            }
            if (animStates[i] > randomRange(9, 11)) {
              animStates[i] = 12;
            }
          } else {
            animatedPlayers[i].setAnimation(29, false);
            animatedPlayers[i].flipX = true;
            animatedPlayers[i].screenX -= 4;
          }
          if (animatedPlayers[9].screenX < -40) {
            animStates[11] = 2;
            // Clearing index 10 matters: animStates[10] was player 10's step in stage 1, and from
            // stage 2 on it is the read position in slotTeams.
            for (int j = 0; j < 11; j++) {
              animStates[j] = 0;
            }
          }
        }
      } else if (animStates[11] == 2) {
        byte firstTeamId;
        // slotTeams is read in pairs, the first entry colouring players 0 to 9 and the next
        // players 10 to 19; -1 ends the list and jumps to the closing sequence.
        if ((firstTeamId = slotTeams[animStates[10]]) == -1) {
          animStates[11] = 4;
          return;
        }
        count = 20;
        for (int i = 0; i < 20; i++) {
          animatedPlayers[i].setAnimation(29, true);
          animatedPlayers[i].frameTick += randomRange(0, 6);
          animatedPlayers[i].flipX = true;
          animatedPlayers[i].screenX = 240 + 40 * (i + 1);
          animatedPlayers[i].screenY = 140 + randomRange(-25, 25);
          animatedPlayers[i].scriptState = 0;
          if (i < 10) {
            createKitSprite(firstTeamId, i);
          } else {
            createKitSprite(slotTeams[animStates[10] + 1], i);
          }
          frames[i] = 8 + i;
          
          // Any bit above the low nibble marks a player that will stop and perform once it passes
          // a random point.
          if (randomRange(0, 4) < 1) {
            animatedPlayers[i].scriptState |= 16;
          }
        }
        animStates[10] += 2;
        animStates[11]++;
      } else if (animStates[11] == 3) {
        count = 20;
        for (int i = 0; i < 20; i++) {
          // low nibble: step, upper bits: animation to play
          switch (animatedPlayers[i].scriptState & 15) {
          case 0:
            animatedPlayers[i].screenX -= 4;
            if ((animatedPlayers[i].scriptState & 65520) != 0) {
              if (animatedPlayers[i].screenX < 20 + randomRange(0, 200)) {
                animatedPlayers[i].scriptState++;
                animatedPlayers[i].scriptState &= 15;
                // Keeps only the new step and stores animation 130 to 132 in bits 4 and up, which
                // case 1 reads back.
                animatedPlayers[i].scriptState |= (130 + randomRange(0, 2)) << 4;
              }
            }
            break;
          case 1:
            animatedPlayers[i].setAnimation(animatedPlayers[i].scriptState >> 4, false);
            animatedPlayers[i].scriptState++;
            break;
          case 2:
            if (animatedPlayers[i].animationEnded) {
              animatedPlayers[i].scriptState++;
            }
            break;
          case 3:
            animatedPlayers[i].setAnimation(89, false);
            animatedPlayers[i].screenX -= 6;
          }
          // A player leaving on the left is recoloured with the next team entry and wrapped 700 to
          // the right. Its step resets but the upper bits stay, so it performs again. Each wrap
          // counts in animStates[0], and every tenth wrap advances the slotTeams position.
          if (animatedPlayers[i].screenX < -20) {
            createKitSprite(slotTeams[animStates[10] + 1], i);
            animatedPlayers[i].setAnimation(29, false);
            animatedPlayers[i].scriptState &= 65520;
            animatedPlayers[i].screenX += 700;
            animStates[0]++;
            if (animStates[0] % 10 == 0) {
              animStates[10]++;
              // Ends the crowd sequence after a fixed number of team advances: when competitionIndex is even
              // it stops at animStates[10] 31, when odd at 15.
              if (animStates[10] == 31 - competitionIndex % 2 * 16)
              {
                animStates[0] = 0;
                animStates[11]++;
                return;
              }
            }
          }
          frames[i] = 8 + i;
        }
      } else {
        count = 5;
        frames[0] = 4;
        if (animStates[0] == 0) {
          for (int i = 0; i < 5; i++) {
            animatedPlayers[i].screenX = 250 + i * 8;
          }
          animStates[0]++;
        } else if (animStates[0] == 1) {
          animatedPlayers[0].setAnimation(29, false);
          animatedPlayers[0].screenX -= 4;
          if (animatedPlayers[0].screenX < 120) {
            animStates[0]++;
          }
        } else if (animStates[0] == 2) {
          animatedPlayers[0].setAnimation(126, false);
          if (animatedPlayers[0].animationEnded) {
            animStates[0]++;
            animatedPlayers[0].animationEnded = false;
          }
        } else {
          animatedPlayers[0].setAnimation(89, false);
          animatedPlayers[0].screenX -= 5;
        }
        if (animStates[0] >= 3) {
          for (int i = 1; i < 5; i++) {
            animatedPlayers[i].setAnimation(89, false);
            animatedPlayers[i].screenX -= 5;
            frames[i] = 0;
          }
        }
        // The last of the five walkers leaving the screen ends the round, and the record is saved
        // under a name that includes competitionIndex.
        if (animatedPlayers[4].screenX < -10) {
          recordHighScore();
          setMenuState(125);
          currentRound = 0;
          syncRecordStore(true, "cup_sav" + competitionIndex);
          return;
        }
      }
      break;

    // Falls through to case 4 with every frame set to 7; the loop at the end of case 4 skips phase
    // 5, so these values stay.
    case 5:
      for (int i = 0; i < 11; i++) {
        frames[i] = 7;
      }
    case 4:
      count = 11;
      if (animStates[0] == 0) {
        for (int i = 0; i < 11; i++) {
          animatedPlayers[i].flipX = randomRange(0, 1) == 1;
          {
            int animationChoice;
            if ((animationChoice = randomRange(0, 2)) < 2) {
              animatedPlayers[i].setAnimation(95 + animationChoice, false);
            } else {
              animatedPlayers[i].setAnimation(133, false);
            }
          }
          if (i < 8) {
            animatedPlayers[i].screenX = 50 + i * 20;
            animatedPlayers[i].screenY = 130 + randomRange(-5, 5);
          } else {
            animatedPlayers[i].screenX = 120 + 30 * (i - 9);
            animatedPlayers[i].screenY = 160 + randomRange(-5, 5);
          }
        }
        animStates[0] = 1;
      }
      for (int i = 0; i < 10 && scene != 5; i++) {
        frames[i] = 8 + i;
      }
    }

    // Only the first count players are stepped and drawn; the rest keep their state.
    for (int i = 0; i < count; i++) { animatedPlayers[i].stepAnimation();
      animatedPlayers[i].animation.draw(graphics, animatedPlayers[i].screenX, animatedPlayers[i].screenY, animatedPlayers[i].flipX, animatedPlayers[i].flipY, animatedPlayers[i].frame, frames[i]); }
  }

  private static void createKitSprite(int teamRecord, int slot) {
    // Each row is a 16-byte record starting at byte 49. Bytes 6 to 8 hold the three kit colours,
    // and bytes 13 and 14 hold a short giving the first entry of a 4-byte table at 833. For row 2
    // the record starts at 81.
    int pos = 49 + 16 * teamRecord;
    pos += 6;
    byte shirt = teamData[pos];
    pos++;
    byte shorts = teamData[pos];
    pos++;
    byte socks = teamData[pos];
    pos += 5;
    // The entry for a slot is base + slot - 1, and its third byte holds the packed colours.
    int dataPos = 833 + 4 * (readShort(teamData, pos) + slot - 1);
    dataPos += 2;
    byte packed = teamData[dataPos];

    // Bits 7-6 give colorA 12 to 15 and bits 5-3 give colorB 15 to 22; a field value of 4 makes
    // colorB copy colorA. For packed binary 10 100 000, both end up 14.
    byte colorA = (byte) ((packed >> 6 & 3) + 12);
    byte colorB;
    colorB = (byte) ((packed >> 3 & 7) + 15);
    if (colorB - 15 == 4) {
      colorB = colorA;
    }
    SpriteData.createSprite(8 + slot, 19, shirt, shorts, socks, colorA, colorB);
  }

  private static void resetGame() {
    if (gameMode == 0) {
      // In mode 0 the first call always sets invaderDue; later calls set it by chance.
      if (matchesStarted == 0 || randomRange(0, 2) == 0) {
        Match.invaderDue = true;
      }
      matchesStarted++;
    }
    Match.homeTeam.controller = 0;
    Match.awayTeam.controller = 1;
    if (gameMode == 3 || gameMode == 5) {
      Match.homeTeam.controller = 1;
    } else if (gameMode == 2) {
      Match.homeTeam.extraAttackBias = defaultAttackBias;
      Match.homeTeam.extraDefenseBias = defaultDefenseBias;
    }
    Match.kickoffSide = 0;
    Match.homeTeam.leftToRight = true;
    Match.awayTeam.leftToRight = false;
    Match.homeTeam.goals = 0;
    Match.awayTeam.goals = 0;

    for (int team = 0; team < 2; team++) {
      for (int i = 0; i < 11; i++) {
        Match.teams[team].players[i].reset();
      }
    }

    for (int team = 0; team < 2; team++) {
      Match.teams[team].possessionTime = 0;
      Match.teams[team].stamina = 55;
      Match.teams[team].shots = 0;
    }
    Match.stoppage = false;

    if (gameMode == 2 || gameMode == 5) {
      Match.startPlay(2, Match.kickoffSide, 0, 0);
    } else {
      Match.resetPositions();
      Match.state = -1;
      Match.previousState = Match.state;
      setPanMode(true, 563, 245, 0, -1);
      updateCamera(true);
      Match.startPlay(101, Match.kickoffSide, 0, 0);
      for (int i = 0; i < 11; i++) {
        Unit sp;
        (sp = Match.homeTeam.players[i]).posX = -10 * 256;
        sp.posY = -102656;
        sp.action = 4;
        sp.placeOnPitch(true);
        (sp = Match.awayTeam.players[i]).posX = 10 * 256;
        sp.posY = -102656;
        sp.action = 4;
        sp.placeOnPitch(true);
      }
    }
    matchPeriod = 0;
    // Moves matchPeriod from 0 to 1 and sets the clock and length of the first period.
    startNextPeriod();
    drawScoreBox();
    replayStart = 0;
    replayEnd = 0;
    replayWritten = false;
  }

  public static final void endMatch() {
    Match.inMatch = false;
    // Assistants are released only together with the referee.
    if (Unit.invader != null) {
      Unit.releaseInvader();
      Unit.releaseChasers();
    }
    setState(5);
    redrawViewport(cameraX, cameraY);
    renderFrame();
    drawScreen(texts[130], false, true, false, false);
    scrollInfoText();
    menuMusicPending = true;
  }

  /**
   * matchPeriod names the period: 2 ends normal time, 4 ends extra time, 99 is penalties. A level
   * score blocks advancing at 2 when extraTimeEnabled is set and at 4 when penalties is set; any other
   * period never ends the match.
   */
  public static final boolean canEndMatch() {
    boolean ok = false;
    if (matchPeriod == 2) {
      ok = !extraTimeEnabled || Match.homeTeam.goals != Match.awayTeam.goals;
    } else if (matchPeriod == 4) {
      ok = !penalties || Match.homeTeam.goals != Match.awayTeam.goals;
    } else if (matchPeriod == 99) {
      ok = true;
    }

    return ok;
  }

  public static final void finishPeriod() {
    if (canEndMatch()) {
      endMatch();
      targetState = 106;
      // The counter stops at 255.
      if (matchesPlayed < 255) {
        matchesPlayed++;
      }
    } else if (matchPeriod == 4) {
      matchPeriod = 99;
      Match.penaltyCount = 0;
      Match.kickoffSide = 0;
      Match.homeTeam.leftToRight = true;
      Match.awayTeam.leftToRight = false;
      Match.startPlay(8, Match.kickoffSide, 103936, 0);
    } else {
      // Otherwise the next period starts with ends and kick-off swapped.
      Match.kickoffSide = 1 - Match.kickoffSide;
      Match.homeTeam.leftToRight = !Match.homeTeam.leftToRight;
      Match.awayTeam.leftToRight = !Match.awayTeam.leftToRight;
      Match.startPlay(2, Match.kickoffSide, 0, 0);
      startNextPeriod();
    }
    // Exceptions from stopTrack are ignored so the period change still completes.
    try {
      stopTrack();
    } catch (Exception ex) {
    }
  }

  private static void startNextPeriod() {
    matchPeriod++;
    elapsedMillis = 0;
    // Sets the minute the new period starts from, and in periodLength its length: 45 minutes up to
    // matchPeriod 2, 15 after that.
    minutes = matchPeriod == 2 ? 45 : matchPeriod == 4 ? 15 : 0;
    seconds = 0;
    blinking = false;
    periodLength = matchPeriod <= 2 ? 45 : 15;
  }

  private static void updateTimer() {
    if (stateStep == 1 || Match.state != 0) {
      // Refreshing the tick while paused or while play is stopped keeps that time out of
      // elapsedMillis.
      lastTickMillis = System.currentTimeMillis();
      return;
    }
    if (gameMode == 2 || gameMode == 5) {
      return;
    } else if (matchPeriod == 99) {
      return;
    } else if (!blinking) {
      // matchLengthMillis is the real length in ms of 90 match minutes and must not be zero. With matchLengthMillis
      // 180000 and 60000 ms elapsed, seconds is 1800, shown as 30:00.
      long currentTimeMillis = System.currentTimeMillis();
      elapsedMillis += currentTimeMillis - lastTickMillis;
      lastTickMillis = currentTimeMillis;

      // scales real time to 90 minutes of match time
      seconds = (int) (90 * 60 * elapsedMillis / matchLengthMillis);

      minutes = seconds / 60;
      seconds %= 60;
    }
    // Once the period length is reached the clock holds there, and blinking stops further counting
    // until startPlay(9) is allowed.
    if (minutes >= periodLength) {
      // the period only ends once play allows it
      if (Entity.ballState != 2 && Entity.ballState != 0 && Entity.ballState != 1
          && ((Unit.ballHolder == null ? Unit.lastTouch : Unit.ballHolder).team.leftToRight ? Entity.matchBall.posX < 67584 : Entity.matchBall.posX > -67584)) {
        Match.startPlay(9, Match.kickoffSide, Entity.matchBall.posX, Entity.matchBall.posY);
        blinking = false;
      } else {
        blinking = true;
      }
      minutes = periodLength;
      seconds = 0;
    }
    // Adds the period's starting minute so the display continues from 45 or 15.
    if (matchPeriod == 2) {
      minutes += 45;
    } else if (matchPeriod == 4) {
      minutes += 15;
    }

    // Redraws the score box about every 15 shown seconds or when the second wraps to 0; lastDrawnSeconds
    // holds the last drawn value.
    if (seconds > lastDrawnSeconds + 14 || seconds == 0 || seconds + 14 < lastDrawnSeconds) {
      drawScoreBox();
      lastDrawnSeconds = seconds;
    }
  }

  private static void stepSimulation() {
    Entity sp;
    int i;

    // Sprites of kind 0 move first, and the referee and assistants think before control input is
    // applied.
    for (i = Entity.entityCount - 1; i >= 0; --i) {
      if ((sp = Entity.entities[i]).state == 0) {
        sp.move();
      }
    }

    if (Unit.invader != null) {
      Unit.invader.think();
      for (i = 0; i < Unit.chaserCount; i++) {
        Unit.chasers[i].think();
      }
    }
    Unit.updateControl();

    // While play is frozen only the ball advances; players, referee and tactics are skipped.
    if (Match.isFrozen()) {
      Entity.matchBall.updatePhysics();
      return;
    }

    if (Unit.invader != null) {
      Unit.updateChase();
      if (Unit.invader != null) {
        Unit.invader.update();
      }
      for (i = 0; i < Unit.chaserCount; i++) {
        if (Unit.chasers[i] != null) {
          Unit.chasers[i].update();
        }
      }
    }
    Match.update();

    Match.homeTeam.updateTactics();
    Match.awayTeam.updateTactics();

    for (i = 10; i >= 0; i--) {
      Match.homeTeam.players[i].update();
      // In modes 1, 2 and 5 only the away keeper of the away side is updated, once per frame.
      if (gameMode == 2 || gameMode == 1 || gameMode == 5) {
        if (i == 0) {
          Match.awayTeam.keeper.update();
        }
      } else {
        Match.awayTeam.players[i].update();
      }
    }

    Entity.matchBall.updatePhysics();
  }

  public static final void setAutoFollowMode(boolean dirty) {
    cameraMode = 0;
    dirtyRegion = dirty;
  }

  public static final void setTargetMode(boolean dirty, Entity target, boolean targetIsUnit) {
    cameraMode = 1;
    dirtyRegion = dirty;
    focusTarget = target;
    focusIsUnit = targetIsUnit;
  }

  public static final void setPanMode(boolean dirty, int x, int y, int speed, int direction) {
    // Directions 0 to 7 shift the target by 40 horizontally and 20 vertically, going clockwise
    // from up-left; any other value, such as the -1 in resetGame, adds no shift.
    switch (direction) {
    case 0:
      x -= 40;
      y -= 20;
      break;
    case 1:
      y -= 20;
      break;
    case 2:
      x += 40;
      y -= 20;
      break;
    case 3:
      x += 40;
      break;
    case 4:
      x += 40;
      y += 20;
      break;
    case 5:
      y += 20;
      break;
    case 6:
      x -= 40;
      y += 20;
      break;
    case 7:
      x -= 40;
      break;
    default:
      break;
    }

    cameraMode = 2;
    dirtyRegion = dirty;
    // Recomputes only when the target moves, so repeated calls with the same point do not restart
    // the pan.
    if (targetX != clamp(x - 120, 0, maxCameraX) || targetY != clamp(y - 160, 0, maxCameraY)) {
      targetX = x - 120;
      targetY = y - 160;

      // The target is the point minus 120 and 160, clamped to 0..maxCameraX and 0..maxCameraY.
      targetX = clamp(targetX, 0, maxCameraX);
      targetY = clamp(targetY, 0, maxCameraY);
      final int dx = Math.abs(targetX - cameraX);
      final int dy = Math.abs(targetY - cameraY);
      // Per-step movement is in 1/256 units: the longer axis moves by speed capped at its
      // distance, and the shorter axis moves proportionally. With dx 100, dy 50 and speed 8, this
      // gives 2048 and 1024.
      if (dx == 0 || dy == 0) {
        panStepX = clamp(speed, 0, dx) << 8;
        panStepY = clamp(speed, 0, dy) << 8;
      } else if (dx > dy) {
        panStepX = clamp(speed, 0, dx) << 8;
        panStepY = panStepX * dy / dx;
      } else {
        panStepY = clamp(speed, 0, dy) << 8;
        panStepX = panStepY * dx / dy;
      }

      // The signs point from the current anchor toward the target.
      if (targetX < cameraX) {
        panStepX = -panStepX;
      }
      if (targetY < cameraY) {
        panStepY = -panStepY;
      }

      panStepCount = 0;
      panStartX = cameraX;
      panStartY = cameraY;
    }
  }

    /**
     * Moves the scroll anchor (cameraX, cameraY) toward a target derived from the focused
     * object. instant, or a pending dirtyRegion, jumps straight there and forces a full tile
     * redraw. The result is always clamped to 0..maxCameraX and 0..maxCameraY.
     */
    public static final void updateCamera(boolean instant) {
        if (dirtyRegion) {
            instant = true;
            dirtyRegion = false;
        }

        if (cameraMode == 0) {
            // The ball is followed only while nobody holds or possesses it and there is no passer,
            // or the passer has touched it at most twice in phase 0. Otherwise holder wins over
            // passer, and passer over possessor. Mode 1 keeps the last focus.
            if (Unit.invader == null && (Unit.ballHolder == null || Unit.touchCount <= 2 && Match.state == 0) && Unit.possessor == null) {
                focusTarget = Entity.matchBall;
                focusIsUnit = false;
            } else {
                if (Unit.invader != null) {
                    focusTarget = Unit.invader;
                } else if (Unit.ballHolder != null) {
                    focusTarget = Unit.ballHolder;
                } else {
                    focusTarget = Unit.possessor;
                }
                focusIsUnit = true;
            }
        }

        if (cameraMode == 0 || cameraMode == 1) {
            // projectPoint leaves the projected position in projectedX and projectedY.
            projectPoint(focusTarget.posX, focusTarget.posY, 0);
            panStepX = projectedX - focusTarget.screenX;
            panStepY = projectedY - focusTarget.screenY;

            // Subtracting half the 240x320 screen centres the focus.
            targetX = projectedX - 120;
            targetY = projectedY - 160;

            // look ahead in the direction the focused unit is facing
            if (focusIsUnit) {
                // Directions run clockwise from up-left (0) to left (7). The lead is 40 px
                // horizontally and 20 px vertically.
                switch (((Unit) focusTarget).direction) {
                case 0:
                    targetX -= 40;
                    targetY -= 20;
                    break;

                case 1:
                    targetY -= 20;
                    break;

                case 2:
                    targetX += 40;
                    targetY -= 20;
                    break;

                case 3:
                    targetX += 40;
                    break;

                case 4:
                    targetX += 40;
                    targetY += 20;
                    break;

                case 5:
                    targetY += 20;
                    break;

                case 6:
                    targetX -= 40;
                    targetY += 20;
                    break;

                case 7:
                    targetX -= 40;
                    break;

                default:
                    break;
                }
            }
        }

        if (instant) {
            redrawAll = true;
            cameraX = targetX;
            cameraY = targetY;
            // Clearing the last steps keeps the reversal check below from stalling the first move
            // after a jump.
            lastStepX = 0;
            lastStepY = 0;
        } else if (cameraMode == 2) {
            // move along the line from the anchor by a growing step until the target is reached
            cameraSettled = false;
            // The point moves linearly in panStepCount, offset * panStepCount / 256 from the anchor;
            // panStepX 512 at panStepCount 10 is 20 px. panStepCount grows by one per frame, so the
            // camera speeds up.
            int nextAnchorX = panStartX + (panStepX * panStepCount >> 8);
            int nextAnchorY = panStartY + (panStepY * panStepCount >> 8);
            // When pointsOnOppositeSides holds for the target and the current and next anchors,
            // the camera snaps to the target instead of stepping.
            if (pointsOnOppositeSides(targetX, targetY, cameraX, cameraY, nextAnchorX, nextAnchorY)) {
                cameraX = targetX;
                cameraY = targetY;
            } else if (cameraX == targetX && cameraY == targetY) {
                cameraSettled = true;
            } else {
                cameraX = nextAnchorX;
                cameraY = nextAnchorY;
                panStepCount++;
            }
        } else {
            int deltaX = targetX - cameraX;
            int deltaY = targetY - cameraY;
            int velX = clampStep(deltaX, panStepX);
            int velY = clampStep(deltaY, panStepY);
            // A step that reverses the previous frame's direction is dropped for one frame, which
            // damps back-and-forth jitter around the target.
            if (lastStepX > 0 && velX < 0 || lastStepX < 0 && velX > 0) {
                velX = 0;
            }
            if (lastStepY > 0 && velY < 0 || lastStepY < 0 && velY > 0) {
                velY = 0;
            }
            cameraX += velX;
            cameraY += velY;
            lastStepX = velX;
            lastStepY = velY;
        }

        cameraX = clamp(cameraX, 0, maxCameraX);
        cameraY = clamp(cameraY, 0, maxCameraY);

        // The cornerFlag position is picked by which horizontal band cameraX lies in.
        if (cameraX < 599) {
            Entity.cornerFlag.screenX = 48;
            Entity.cornerFlag.screenY = 639;
        } else if (cameraX < 1391) {
            Entity.cornerFlag.screenX = 1152;
            Entity.cornerFlag.screenY = 1009;
        } else if (cameraX < 2184) {
            Entity.cornerFlag.screenX = 1633;
            Entity.cornerFlag.screenY = 111;
        } else {
            Entity.cornerFlag.screenX = 2737;
            Entity.cornerFlag.screenY = 479;
        }

    }

    /**
     * Once farther than |vel|, this steps |vel| + 1 toward the target, or |vel| + 2 when 16 or
     * more away, whatever vel's sign. For example, delta 50 with vel -3 gives 5. Within |vel| the
     * whole remaining delta is returned, so the camera lands exactly.
     */
    private static int clampStep(int delta, int vel) {
        if ((delta >= 0 ? delta : -delta) > (vel >= 0 ? vel : -vel)) {
            if (delta > 0) {
                delta = vel > 0 ? (delta < 16 ? 1 : 2) + vel : (delta < 16 ? 1 : 2) - vel;
            } else {
                delta = vel < 0 ? (delta > -16 ? -1 : -2) + vel : (delta > -16 ? -1 : -2) - vel;
            }
        }
        return delta;
    }

    private static void initBuffers() {
        tileWidth = 16;
        tileHeight = 16;
        // Width is rounded up to whole tiles with at least one spare column: (240 + 31) & ~15 =
        // 256. That is exactly the 16 columns redrawViewport keeps drawn, so wrapped buffer slots
        // never collide.
        bufferWidth = 240 + (tileWidth << 1) - 1 & ~(tileWidth - 1);
        // Height follows the same rule: (320 + 31) & ~15 = 336, which holds the 21 rows
        // redrawViewport keeps drawn.
        bufferHeight = 320 + (tileHeight << 1) - 1 & ~(tileHeight - 1);
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    private static void redrawViewport(int newAnchorX, int newAnchorY) {
        // For any anchor these ranges span 16 columns and 21 rows, because (a + 240 >> 4) - (a >>
        // 4) is always 15 and (a + 320 >> 4) - (a >> 4) is always 20. This matches the buffer size
        // set in initBuffers.
        int minTileX = newAnchorX >> 4;
        int minTileY = newAnchorY >> 4;
        int maxTileX = newAnchorX + 240 >> 4;
        int maxTileY = newAnchorY + 320 >> 4;
        if (redrawAll) {
            redrawAll = false;
            drawTiles(minTileX, minTileY, maxTileX, maxTileY);
            drawnMinTileX = minTileX;
            drawnMinTileY = minTileY;
            drawnMaxTileX = maxTileX;
            drawnMaxTileY = maxTileY;
        } else {
            // only draw the columns and rows that scrolled into view
            if (drawnMinTileX != minTileX || drawnMaxTileX != maxTileX) {
                int startX, endX;
                // If the view moved left, the new columns run from minTileX up to the old left
                // edge. Otherwise the columns after the old right edge are drawn. This call
                // already covers the new row range, so the corner is done before the row pass.
                if (drawnMinTileX >= minTileX && drawnMaxTileX >= maxTileX) {
                    startX = minTileX;
                    endX = drawnMinTileX - 1;
                } else {
                    startX = drawnMaxTileX + 1;
                    endX = maxTileX;
                }
                drawTiles(startX, minTileY, endX, maxTileY);
                drawnMinTileX = minTileX;
                drawnMaxTileX = maxTileX;
            }
            if (drawnMinTileY != minTileY || drawnMaxTileY != maxTileY) {
                int startY, endY;
                if (drawnMinTileY >= minTileY && drawnMaxTileY >= maxTileY) {
                    startY = minTileY;
                    endY = drawnMinTileY - 1;
                } else {
                    startY = drawnMaxTileY + 1;
                    endY = maxTileY;
                }
                drawTiles(minTileX, startY, maxTileX, endY);
                drawnMinTileY = minTileY;
                drawnMaxTileY = maxTileY;
            }
        }

        // the buffer wraps around, so the screen is copied in up to four pieces
        int startX = newAnchorX % bufferWidth;
        int startY = newAnchorY % bufferHeight;
        // Anchors must be non-negative, which updateCamera's clamp ensures, or % gives negative
        // offsets. Since 256 and 336 exceed the screen size, end <= start means the view wraps.
        // For example, panStartX 100 gives startX 100 and endX 84: buffer x 100..255 fills screen x
        // 0..155, and buffer x 0..83 fills screen x 156..239.
        int endX = (newAnchorX + 240) % bufferWidth;
        int endY = (newAnchorY + 320) % bufferHeight;

        if (endX > startX) {
            if (endY > startY) {
                drawBufferRegion(startX, startY, 240, 320, 0, 0);
            } else {
                drawBufferRegion(startX, startY, 240, 320 - endY, 0, 0);
                drawBufferRegion(startX, 0, 240, endY, 0, 320 - endY);
            }
        } else {
            if (endY > startY) {
                drawBufferRegion(startX, startY, 240 - endX, 320, 0, 0);
                drawBufferRegion(0, startY, endX, 320, 240 - endX, 0);
            } else {
                drawBufferRegion(startX, startY, 240 - endX, 320 - endY, 0, 0);
                drawBufferRegion(startX, 0, 240 - endX, endY, 0, 320 - endY);
                drawBufferRegion(0, startY, endX, 320 - endY, 240 - endX, 0);
                drawBufferRegion(0, 0, endX, endY, 240 - endX, 320 - endY);
            }
        }

        // drawBufferRegion leaves a partial clip behind, so the full-screen clip is restored for
        // whatever draws next.
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        // each map cell holds a background and a foreground byte; the top two bits are flip flags
        int tileIndex = (startRow * mapWidth + startCol) * 2;
        // After each row the index jumps past the cells outside startCol..endCol. With mapWidth
        // 100 and columns 10..25, 16 cells are read and skip is 84 cells, or 168 bytes. Columns
        // must lie in 0..mapWidth-1, since the map index never wraps.
        int skip = (mapWidth - 1 - endCol + startCol) * 2;

        int destRowInBuffer = (startRow << 4) % bufferHeight;

        int destColStart = (startCol << 4) % bufferWidth;

        for (int row = startRow; row <= endRow; row++) {
            int destColInBuffer = destColStart;
            for (int col = startCol; col <= endCol; col++) {
                byte bgByte = fieldData[tileIndex++];
                byte fgByte = fieldData[tileIndex++];

                int bgTransform = SpriteData.toTransform((bgByte & 0x80) != 0, (bgByte & 0x40) != 0);

                int bgValue = bgByte & 0x3F;
                // The low six bits pick one of up to 64 tiles of 16 pixels, laid out row by row
                // with backgroundTilesPerRow tiles per sheet row.
                int srcBgGridX = bgValue % backgroundTilesPerRow << 4;
                int srcBgGridY = bgValue / backgroundTilesPerRow << 4;

                // DirectGraphics flips the whole sheet, not the single tile, so the source cell is
                // mirrored across the sheet: x becomes width - x - 16. FLIP_HORIZONTAL (0x2000)
                // and a 180 rotation both mirror x.
                if ((bgTransform & DirectGraphics.FLIP_HORIZONTAL) != 0 || bgTransform == 180) {
                    srcBgGridX = tileSheet.getWidth() - srcBgGridX - tileWidth;
                }
                // FLIP_VERTICAL (0x4000) and a 180 rotation both mirror y.
                if ((bgTransform & DirectGraphics.FLIP_VERTICAL) != 0 || bgTransform == 180) {
                    srcBgGridY = tileSheet.getHeight() - srcBgGridY - tileHeight;
                }

                bufferGraphics.setClip(destColInBuffer, destRowInBuffer, tileWidth, tileHeight);
                if (bgTransform == 0) {
                    // Drawing the sheet at a negative offset into the 16x16 tileImage crops it to
                    // one tile, which is then copied into the buffer cell.
                    tileGraphics.drawImage(tileSheet, -srcBgGridX, -srcBgGridY, 20);
                } else {
                    tileDirectGraphics.drawImage(tileSheet, -srcBgGridX, -srcBgGridY, 20, bgTransform);
                }

                bufferGraphics.drawImage(tileImage, destColInBuffer, destRowInBuffer, 20);

                // -1 marks a cell without a foreground tile
                if (fgByte != -1) {
                    int fgTransform = SpriteData.toTransform((fgByte & 0x80) != 0, (fgByte & 0x40) != 0);

                    int fgValue = fgByte & 0x3F;
                    int srcFgGridX = fgValue % foregroundTilesPerRow << 4;
                    int srcFgGridY = fgValue / foregroundTilesPerRow << 4;

                    bufferGraphics.setClip(destColInBuffer, destRowInBuffer, tileWidth, tileHeight);
                    if ((fgTransform & DirectGraphics.FLIP_HORIZONTAL) != 0 || fgTransform == 180) {
                        srcFgGridX = foregroundTiles.getWidth() - srcFgGridX - tileWidth;
                    }
                    if ((fgTransform & DirectGraphics.FLIP_VERTICAL) != 0 || fgTransform == 180) {
                        srcFgGridY = foregroundTiles.getHeight() - srcFgGridY - tileHeight;
                    }

                    if (fgTransform == 0) {
                        // tileImage still holds this cell's background, so the foreground is drawn
                        // over it and the combined tile is copied again.
                        tileGraphics.drawImage(foregroundTiles, -srcFgGridX, -srcFgGridY, 20);
                    } else {
                        tileDirectGraphics.drawImage(foregroundTiles, -srcFgGridX, -srcFgGridY, 20, fgTransform);
                    }

                    bufferGraphics.drawImage(tileImage, destColInBuffer, destRowInBuffer, 20);

                }

                destColInBuffer += tileWidth;
                // The destination wraps to the buffer's left edge, matching the modulo copy in
                // redrawViewport.
                if (destColInBuffer >= bufferWidth) {
                    destColInBuffer -= bufferWidth;
                }
            }
            tileIndex += skip;
            destRowInBuffer += tileHeight;
            if (destRowInBuffer >= bufferHeight) {
                destRowInBuffer -= bufferHeight;
            }
        }
    }

    private static void drawBufferRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        // The whole buffer is drawn shifted by dest - src under a clip of the destination
        // rectangle, which copies just the source rectangle. Anchor 0 is the same as TOP|LEFT.
        graphics.drawImage(bufferImage, destX - srcX, destY - srcY, 0);
    }

    /**
     * Builds Entity.entitySlots sorted by screenY, so units lower on screen are drawn later, over those
     * above. Kind-2 units and the finish marker are drawn at once, beneath the sorted list.
     */
    private static void renderFrame() {
        beginRecordedFrame();

        Entity.slotCount = 0;
        if (Unit.invader != null) {
            // The extra last pass, where u equals chaserCount, handles the invader himself.
            for (int u = 0; u <= Unit.chaserCount; u++) {
                Entity member;
                if (u == Unit.chaserCount) {
                    member = Unit.invader;
                } else {
                    member = Unit.chasers[u];
                }

                member.updateVisibility(cameraX, cameraY);
                if (member.onScreen) {
                    // insert sorted by screen y
                    int insertAt = 0;
                    // The scan stops at the first entry with equal or greater screenY, so a new unit
                    // goes before equals and is drawn beneath them.
                    while (insertAt < Entity.slotCount && Entity.entitySlots[insertAt].screenY < member.screenY) {
                        insertAt++;
                    }

                    for (int j = Entity.slotCount; j > insertAt; j--) {
                        Entity.entitySlots[j] = Entity.entitySlots[j - 1];
                    }

                    Entity.entitySlots[insertAt] = member;
                    Entity.slotCount++;
                }
            }
        }

        int ballX = 0;
        int ballY = 0;

        for (int k = 0; k < Entity.entityCount; k++) {
            Entity unit = Entity.entities[k];

            if (unit.state == 3) {
                continue;
            }

            unit.updateVisibility(cameraX, cameraY);
            if (!unit.onScreen) {
                continue;
            }

            if (unit.state == 2) {
                unit.draw(graphics, cameraX, cameraY);
            } else {
                // The kind-2 unit is sorted at Entity.groundX/groundY. Its own position is kept in
                // ballX/ballY and written to Entity.matchBall below; if no active kind-2 unit is found,
                // Entity.matchBall ends at 0,0.
                if (unit.kind == 2) {
                    ballX = unit.screenX;
                    ballY = unit.screenY;
                    unit.screenX = Entity.groundX;
                    unit.screenY = Entity.groundY;
                }

                // These players are hidden this frame. In mode 2 that means state 1 with a running
                // timer. In mode 5 it means state 0 before timer reaches 9, or any other state
                // while timer is non-zero.
                if (gameMode == 2) {
                    if (unit.kind == 0) {
                        Unit player = (Unit) unit;
                        if (player.team.side == 1 && player.timer != 0) {
                            continue;
                        }
                    }
                } else if (gameMode == 5 && unit.kind == 0) {
                    Unit player = (Unit) unit;
                    if (player.team.side == 0) {
                        if (player.timer < 9) {
                            continue;
                        }
                    } else if (player.timer != 0) {
                        continue;
                    }
                }

                int insertIndex = 0;
                while (insertIndex < Entity.slotCount && Entity.entitySlots[insertIndex].screenY < unit.screenY) {
                    insertIndex++;
                }

                for (int j = Entity.slotCount; j > insertIndex; j--) {
                    Entity.entitySlots[j] = Entity.entitySlots[j - 1];
                }

                Entity.entitySlots[insertIndex] = unit;
                Entity.slotCount++;
            }
        }

        Entity.matchBall.screenX = ballX;
        Entity.matchBall.screenY = ballY;

        // Past ±135168 the ball is reordered against the kind-3 unit, whatever their posY. On the
        // far side it draws after that unit, otherwise before it.
        if (Entity.matchBall.posX > 135168 || Entity.matchBall.posX < -135168) {
            int goalIndex = -1;
            int ballIndex = -1;
            for (int i = 0; i < Entity.slotCount; i++) {
                Entity unit = Entity.entitySlots[i];
                if (unit.kind == 3) {
                    goalIndex = i;
                } else if (unit.kind == 2) {
                    ballIndex = i;
                }
            }
            if (goalIndex != -1 && ballIndex != -1) {
                if (goalIndex < ballIndex) {
                    if (!Entity.drawnOverGoal()) {
                        // The entries in between shift one slot later, so the ball takes the
                        // goal's slot and is drawn first.
                        for (int i = ballIndex; i > goalIndex; i--) {
                            Entity.entitySlots[i] = Entity.entitySlots[i - 1];
                        }
                        Entity.entitySlots[goalIndex] = Entity.matchBall;
                    }
                } else if (Entity.drawnOverGoal()) {
                    // The entries in between shift one slot earlier, so the ball lands right after
                    // the goal.
                    for (int i = ballIndex; i < goalIndex; i++) {
                        Entity.entitySlots[i] = Entity.entitySlots[i + 1];
                    }
                    Entity.entitySlots[goalIndex] = Entity.matchBall;
                }
            }
        }

        if (aimBarShown) {
            // This uses the same ±135168 x as the reorder threshold, picked by the kicker's
            // facing.
            int goalLineX = Match.kicker.leftToRight ? 135168 : -135168;
            // camY is linear over aimMarkerX 163..208; at 178 it is a third of the way from
            // Unit.rangeMin to Unit.rangeMax. Outside that range it extrapolates.
            int camY = Unit.rangeMin + (Unit.rangeMax - Unit.rangeMin) * (aimMarkerX - 163) / 45;
            if (Match.kicker.leftToRight) {
                Entity.groundMarker.setAnimation(20, true);
            } else {
                Entity.groundMarker.setAnimation(21, true);
            }
            projectPoint(goalLineX, camY, 0);
            Entity.groundMarker.screenX = projectedX;
            Entity.groundMarker.screenY = projectedY;
            Entity.groundMarker.draw(graphics, cameraX, cameraY);
        }

        for (int i = 0; i < Entity.slotCount; i++) {
            Entity.entitySlots[i].draw(graphics, cameraX, cameraY);
        }

        if (animating) {
            for (int i = 0; i < Entity.entityCount; i++) {
                Entity u = Entity.entities[i];
                if (u.kind == 2) {
                    // the ball animates faster the higher its speed
                    int vel = (u.velX >= 0 ? u.velX : -u.velX) + (u.velY >= 0 ? u.velY : -u.velY) + (u.velZ >= 0 ? u.velZ : -u.velZ);
                    if (vel > 1024) {
                        vel = 1024;
                    }
                    // Speed is capped at 1024, so animDelay runs from 10 down to -6. The ball
                    // animates only when animDelay < 8, i.e. speed 192 or more. At speed 320
                    // animDelay is 5 and the ball steps every sixth frame; at 1024 it steps every
                    // frame.
                    int animDelay = 10 - (vel >> 6);
                    if (spinFrameCounter++ >= animDelay && animDelay < 8) {
                        spinFrameCounter = 0;
                        u.stepAnimation();
                    }
                } else if (u.state != 3) {
                    u.stepAnimation();
                }
            }

            if (Unit.invader != null) {
                for (int j = 0; j <= Unit.chaserCount; j++) {
                    Entity member;
                    if (j == Unit.chaserCount) {
                        member = Unit.invader;
                    } else {
                        member = Unit.chasers[j];
                    }
                    member.stepAnimation();
                }
            }
        }

        flushRecording();
    }

    private static void drawHud() {
        graphics.setClip(0, 0, 240, 320);
        // The marker sprite is shared with the finish drawing, so its frame is set each time
        // before use.
        Entity.groundMarker.setAnimation(14, true);
        Entity.groundMarker.animation.draw(graphics, 234, 316, false, true, Entity.groundMarker.frame, 0);
    }

    // Draws the overlay belonging to the current match state, then the HUD
    private static void drawOverlay() {
        drawHud();
        drawShotBar();
        if (gameMode == 5) {
            if (screenState == 4) {
                drawFrameBars(texts[119]);
            } else {
                drawFrameBars(null);
            }
        }
        // Game modes 2 and 5 get only the top bar, the shot bar and the soft key. Every other mode
        // also gets the state overlay and HUD.
        if (gameMode != 2 && gameMode != 5) {
            // Only the default branch turns the regular HUD back on, so every listed state
            // replaces it.
            hudVisible = false;
            switch (Match.state) {
                case 1:
                    if (Match.stateTimer > 100) {
                        break;
                    }
                    drawSlideIn();
                    break;
                case 2:
                    if (Match.phase == 3) {
                        drawScorePanel();
                    }
                    break;
                case 3:
                    // The result messages of states 3 to 8 are shown only during the first 250
                    // ticks of the state.
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    drawPopup(texts[97]);
                    break;
                case 4:
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    drawPopup(texts[94]);
                    break;
                case 5:
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    drawPopup(texts[95]);
                    break;
                case 6:
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    drawPopup(texts[99]);
                    break;
                case 7:
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    drawPopup(texts[100]);
                    break;
                case 8:
                    if (Match.phase == 3 && Match.subPhase == 1) {
                        Unit kicker = Match.homeTeam.players[0];
                        if (Match.diveSide == -1) {
                            // The indicator is placed 7680 world units before or behind the first
                            // home player, depending on diveSide. diveSide 0 draws nothing.
                            projectPoint(kicker.posX, kicker.posY - 7680, 0);
                            Entity.groundMarker.screenX = projectedX;
                            Entity.groundMarker.screenY = projectedY;
                            Entity.groundMarker.highlighted = true;
                            Entity.groundMarker.setAnimation(20, true);
                            Entity.groundMarker.draw(graphics, cameraX, cameraY);
                            Entity.groundMarker.highlighted = false;
                        } else if (Match.diveSide == 1) {
                            projectPoint(kicker.posX, kicker.posY + 7680, 0);
                            Entity.groundMarker.screenX = projectedX;
                            Entity.groundMarker.screenY = projectedY;
                            Entity.groundMarker.highlighted = true;
                            Entity.groundMarker.setAnimation(21, true);
                            Entity.groundMarker.draw(graphics, cameraX, cameraY);
                            Entity.groundMarker.highlighted = false;
                        }
                    }
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    if (matchPeriod == 99 && Match.penaltyCount != 0) {
                        // Penalty result table: two rows, five kicks each
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(999718);
                        graphics.fillRect(62, 140, 116, 36);
                        graphics.setColor(0);
                        graphics.fillRect(62, 176, 116, 12);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(8355711);
                        graphics.drawLine(62, 158, 178, 158);
                        for (int column = 0; column < 5; column++) {
                            graphics.drawLine(88 + 18 * column, 140, 88 + 18 * column, 175);
                        }
                        drawSideBadge(0, 67, 144);
                        drawSideBadge(1, 67, 162);
                        drawFrame(62, 140, 116, 48);
                        drawText(graphics, texts[98], 120, 179, 2, 1, 0);
                        // (penaltyCount - 1) % 10 + 1 wraps every ten kicks, so the table only
                        // holds the current round of ten. For example, 3 kicks draw 3 marks and 12
                        // kicks draw 2. The zero check above keeps this from ever drawing 0 marks.
                        for (int kick = 0; kick < (Match.penaltyCount - 1) % 10 + 1; kick++) {
                            Entity.groundMarker.setAnimation(Match.penaltyScored[kick] ? 19 : 18, false);
                            // kick / 2 picks the column and kick % 2 the row, so consecutive kicks
                            // alternate between the two rows and fill the five 18-pixel columns
                            // left to right.
                            Entity.groundMarker.animation.draw(graphics, 97 + 18 * (kick / 2), 149 + 18 * (kick % 2), false, false, Entity.groundMarker.frame, 0);
                        }
                        break;
                    }
                    graphics.setColor(0);
                    drawPopup(texts[98]);
                    break;
                case 9:
                    drawScorePanel();
                    if (screenState == 5) {
                        redrawViewport(cameraX, cameraY);
                        renderFrame();
                    }
                    break;
                case 14:
                    {
                        drawFrameBars(null);
                        drawHud();
                        // Outcomes 1 and 2 first show a short message for 20 ticks, then a
                        // two-line one. Outcomes 3 and 6 show a two-line message straight away.
                        // Any other outcome shows nothing.
                        if (Match.outcome != 1 && Match.outcome != 2) {
                            if (Match.outcome != 6 && Match.outcome != 3) {
                                break;
                            }
                            drawSeparator(240, 48);
                            drawText(graphics, texts[115], 120, 249, 2, 1, 0);
                            drawText(graphics, texts[116], 120, 267, 2, 1, 0);
                            break;
                        }
                        drawSeparator(240, 48);
                        if (Match.stateTimer < 20) {
                            drawText(graphics, texts[112], 120, 260, 2, 1, 0);
                            break;
                        }
                        drawText(graphics, texts[113], 120, 249, 2, 1, 0);
                        drawText(graphics, texts[114], 120, 267, 2, 1, 0);
                        break;
                    }
                case 15:
                    {
                        drawFrameBars(null);
                        drawHud();
                        // elapsedTicks * 50 / 1000 divides the tick count by 20. For example, 400
                        // ticks show 20.
                        drawText(graphics, new StringBuffer().append("").append(Match.elapsedTicks * 50 / 1000).toString(), 5, 7, 5, 0, 0);
                        drawText(graphics, new StringBuffer().append(texts[102]).append(" ").append(Unit.goals).toString(), 55, 303, 2, 0,
                                0);
                        break;
                    }
                case 16:
                    drawFrameBars(null);
                    drawHud();
                    if (Unit.invader != null) {
                        String message;
                        if (Unit.finished) {
                            if (Unit.invader.team.side == 0) {
                                message = texts[103];
                            } else {
                                message = texts[104];
                            }
                        } else if (Unit.goals == 22) {
                            message = texts[105];
                        } else if (Match.elapsedTicks < 1) {
                            message = texts[106];
                        } else if (Unit.invader.team.side == 0) {
                            message = texts[107];
                        } else {
                            message = texts[108];
                        }
                        if (Match.stateTimer < 30) {
                            drawSeparator(240, 48);
                            drawText(graphics, message, 120, 257, 2, 1, 0);
                            break;
                        }
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(8355711);
                        graphics.fillRect(40, 100, 160, 46);
                        graphics.setColor(0);
                        graphics.fillRect(40, 146, 160, 14);
                        drawFrame(40, 100, 160, 60);
                        drawText(graphics, texts[109], 45, 103, 2, 0, 0);
                        // Counts down from 60 using the same tick-to-number scaling. For example,
                        // 600 ticks leave 30.
                        drawText(graphics, new StringBuffer().append("").append(60 - Match.elapsedTicks * 50 / 1000).toString(), 195, 103, 2, 2, 0);
                        drawText(graphics, texts[110], 45, 118, 2, 0, 0);
                        drawText(graphics, new StringBuffer().append("").append(Unit.attempts).toString(), 195, 118, 2, 2, 0);
                        drawText(graphics, texts[111], 45, 133, 2, 0, 0);
                        drawText(graphics, new StringBuffer().append("").append(Unit.hits).toString(), 195, 133, 2, 2, 0);
                        drawText(graphics, message, 120, 148, 2, 1, 0);
                    }
                    break;
                case 101:
                case 102:
                case 103:
                    // States 101, 102 and 103 map to roster pages 0, 1 and 2.
                    drawRoster(Match.state - 101);
                    break;
                default:
                    hudVisible = true;
                    break;
            }
            if (hudVisible) {
                if (matchPeriod != 99) {
                    if (Entity.ballState == 1 && !Entity.rebounding) {
                        projectPoint(Entity.landingX, Entity.landingY, 0);
                        Entity.groundMarker.screenX = projectedX;
                        Entity.groundMarker.screenY = projectedY;
                        Entity.groundMarker.setAnimation(10, true);
                        Entity.groundMarker.draw(graphics, cameraX, cameraY);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(hudImage, 154, 5, 0);
                    drawEnergyBar();
                    drawBanner();
                } else {
                    drawEnergyBar();
                }
            } else if (Match.state == 8 && Match.phase > 1) {
                drawEnergyBar();
            } else if (Match.state == 15 || Match.state == 14 || Match.state == 16) {
                drawBanner();
            }
            graphics.setClip(0, 0, 240, 320);
            return;
        }
    }

    // Draws the shot power meter in the lower right corner
    private static void drawShotBar() {
        int previousFill = 0;
        if (Unit.chargeState == 2 || Unit.chargeState == 3 || Unit.activeUnit != null && (Unit.activeUnit.action == 3 || Unit.activeUnit.action == 4) || frameTime < Unit.powerBarEndTime) {
            if (Unit.previousPower != 0) {
                // Power 12 fills the whole 49-pixel track, and power 6 fills 24. The previous
                // shot's level is drawn first from another row of barImage, so it stays visible
                // behind the current one.
                previousFill = 49 * Unit.previousPower / 12;
                graphics.setClip(162, 289, previousFill, 7);
                graphics.drawImage(barImage, 162, 272, 0);
            }
            int fill = 49 * Unit.power / 12;
            graphics.setClip(162, 289, fill, 7);
            graphics.drawImage(barImage, 162, 279, 0);
            // Only the part beyond the larger of the two fills is painted grey, so neither level
            // gets covered.
            int filled = previousFill > fill ? previousFill : fill;
            graphics.setClip(162 + filled, 289, 51 - filled, 7);
            graphics.setColor(8355711);
            graphics.fillRect(162 + filled, 289, 51 - filled, 7);
            // The frame and end cap are drawn last so that they sit on top of the fill.
            graphics.setClip(161, 288, 50, 9);
            graphics.drawImage(barImage, 160, 287, 0);
            graphics.setClip(212, 289, 15, 7);
            graphics.drawImage(barImage, 163, 279, 0);
            graphics.setClip(161, 288, 51, 9);
            graphics.setColor(16777215);
            graphics.drawRect(161, 288, 50, 8);
        }
    }

    public static final void drawScoreBox() {
        scoreGraphics.setClip(0, 0, 84, 18);
        int textStyle = 0;
        scoreGraphics.setColor(8857);
        scoreGraphics.fillRect(0, 0, 42, 18);
        scoreGraphics.setColor(0);
        scoreGraphics.fillRect(42, 0, 42, 18);
        scoreGraphics.setColor(16777215);
        scoreGraphics.drawRect(0, 0, 83, 17);
        // While an invader is on the pitch, the box shows the goal count instead of team names and clock.
        if (Unit.invader != null) {
            drawText(scoreGraphics, new StringBuffer().append("").append(Unit.goals).toString(), 21, 5, 2, 1, textStyle);
        } else {
            drawText(scoreGraphics, new StringBuffer().append(Match.homeTeam.name).append("-").append(Match.awayTeam.name).toString(), 22, 4, 2, 1, textStyle);
            // When blinking is set, the clock is shown only in the second half of each 10-frame
            // cycle.
            if (!blinking || stateStep % 10 >= 5) {
                StringBuffer clock = new StringBuffer();
                // Zero-pads both fields, so 5 minutes 7 seconds reads "05:07".
                if (minutes < 10) {
                    clock.append('0');
                }

                clock.append(minutes);
                clock.append(':');
                if (seconds < 10) {
                    clock.append('0');
                }

                clock.append(seconds);
                drawText(scoreGraphics, clock.toString(), 63, 4, 2, 1, textStyle);
            }
        }

    }

    // Slides the dribble picture in from the right, holds it blinking, then slides it out
    private static void drawSlideIn() {
        if (Match.stateTimer < 35) {
            if (Match.stateTimer < 5) {
                // With the default fields, the picture enters at 192 - 30 * timer: x 192 at timer
                // 0 and 72 at timer 4. It then holds at slideInHoldX during timer 5..14 and leaves at
                // 30 pixels per tick from timer 15, reaching -256 at timer 26. From timer 27 to 34
                // the last x is reused.
                slideInX = slideInStartX - Match.stateTimer * slideInSpeed;
            } else if (Match.stateTimer < 15) {
                slideInX = slideInHoldX;
            } else if (Match.stateTimer < 27) {
                slideInX = slideInHoldX - (Match.stateTimer - 15) * slideInSpeed;
            }
            // The picture blinks only while it holds still: during timer 6..14 it is drawn only
            // when timer % 4 is 2 or 3.
            if (Match.stateTimer <= 5 || Match.stateTimer >= 15 || Match.stateTimer % 4 >= 2) {
                graphics.setClip(slideInX, slideInY, slideInWidth, slideInHeight);
                graphics.drawImage(dribbleSprite, slideInX, slideInY, 0);
                return;
            }
        } else {
            drawScorePanel();
        }
    }

    // Stamina bar of the controlled player; flashes while it is above the limit
    private static void drawEnergyBar() {
        if (gameMode != 3 && gameMode != 5) {
            Unit owner = Unit.activeUnit;
            // In state 15 the nearest unit's stamina is shown instead of the ball owner's.
            if (Match.state == 15 && Unit.nearestUnit != null) {
                owner = Unit.nearestUnit;
            }

            if (owner != null) {
                // Stamina above 107 starts a 60-tick flash of the full bar. When the flash ends,
                // stamina is set back to 55.
                if (!staminaFlashing && owner.team.stamina > 100 + 7) {
                    staminaFlashing = true;
                    flashEndTime = frameTime + 60L;
                }

                if (staminaFlashing) {
                    if (frameTime < flashEndTime) {
                        graphics.setClip(13, 289 + 2, 48 + 1, 6 + 1);
                        if (frameTime % 2L == 0L) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(75421);
                        }

                        graphics.fillRect(13, 289 + 2, 49, 7);
                    }

                    if (frameTime >= flashEndTime) {
                        staminaFlashing = false;
                        owner.team.stamina = 50 + 5;
                    }
                } else {
                    // A stamina of 110 fills all 49 pixels, and 55 fills 24.
                    barWidth = owner.team.stamina * 49 / 110;
                    if (barAnimating && frameTime < barEndTime) {
                        graphics.setClip(13, 289 + 2, barWidth, 6 + 1);
                        if (frameTime % 2L == 0L) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(75421);
                        }

                        graphics.fillRect(13, 289 + 2, barWidth, 7);
                    } else {
                        graphics.setClip(13, 289 + 2, 48 + 1, 6 + 1);
                        graphics.drawImage(barImage, 13, 289 - 15, 0);
                        graphics.setColor(8355711);
                        graphics.fillRect(13 + barWidth, 289 + 2, 49 - barWidth, 7);
                    }

                    if (frameTime >= barEndTime) {
                        barAnimating = false;
                    }
                }
            }

            // The bar frame and the box below it are drawn even when there is no owner.
            graphics.setClip(11, 289, 87 + 1, 9 + 1);
            graphics.drawImage(barImage, 11, 289, 0);
            graphics.setClip(11, 289 + 10, 101 + 1 + 1, 17 + 1 + 1);
            graphics.setColor(16777215);
            graphics.drawRect(11, 289 + 10, 101 + 1, 17 + 1);
            graphics.setColor(0);
            graphics.fillRect(11 + 1, 289 + 10 + 1, 101, 17);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(playerNameImage, 13, 289 + 15, 0);
        }
    }

    // Slides a prepared banner frame in from the left and blinks it for a while
    private static void drawBanner() {
        if (bannerIndex < 10) {
            graphics.setClip(0, 0, 240, 320);
            ++bannerTicks;
            // The slide starts at -100 and moves 25 per frame until it passes 120 (nine frames,
            // ending at 125). After that the banner is skipped on every even bannerTicks, so it
            // blinks.
            if (bannerX < 120) {
                bannerX += 25;
            } else if (bannerTicks % 2 == 0) {
                return;
            }

            int top = 34;
            if (Match.state == 15 || Match.state == 14 || Match.state == 16) {
                top += 30;
            }

            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            graphics.setFont(font);
            int textWidth = font.stringWidth("GUTER ANGRIFF!");
            int left;
            // Centres the measured text width around bannerX + 30, clamped so the banner never
            // starts left of the screen edge.
            if ((left = bannerX - (textWidth >> 1) + 30) < 0) {
                left = 0;
            }
            // The host's drawRGB does not clip, so the 150-pixel frame is kept on the screen.
            left = Math.min(left, 240 - 150);

            // Each banner frame is 150 by 50 pixels with alpha, which is exactly the 7500 ints of
            // one bannerPixels row. bannerIndex therefore has to stay in 0..9, and 10 is the length
            // of bannerPixels, which is why it serves as the no-banner value.
            graphics.drawRGB(bannerPixels[bannerIndex], 0, 150, left, top, 150, 50, true);
            // After 16 calls the banner is switched off and its counter reset. bannerX is reset
            // in the else branch, so the next banner slides in from the left again.
            if (bannerTicks > 15) {
                bannerIndex = 10;
                bannerTicks = 0;
            }
        } else {
            // Rewinds the slide start while no banner is shown.
            bannerX = -100;
        }

    }

    public static final void drawPlayerName(String text) {
        playerNameGraphics.setClip(0, 0, 100, 9);
        playerNameGraphics.setColor(0);
        playerNameGraphics.fillRect(0, 0, 100, 9);
        drawText(playerNameGraphics, text, 50, 0, 2, 1, 0);
    }

    // Draws one digit from the digit strip with a shadow; 48 selects the first cell of the strip
    private static void drawTeamBadge(Graphics target, int teamId, int x, int y) {
            // The value 48 selects the first cell of the strip. Any other value d is drawn from
            // cell d + 1; for example, 2 shifts the strip up 30 pixels.
            if (teamId == 48) {
                teamId = -1;
            }

            target.setClip(x, y, 12 + 1, 9 + 1);
            target.drawImage(teamBadgeStrip, x, y - 10 * (teamId + 1), 0);
            target.setClip(x, y, 14 + 1, 10 + 1);
            target.setColor(0);
            // The shadow is drawn one pixel below and two pixels to the right of the 13 by 10
            // digit cell.
            target.drawLine(x + 1, y + 10, x + 12 + 1, y + 10);
            target.fillRect(x + 12 + 1, y + 1, 2, 10);
    }

    private static void drawSideBadge(int sideIndex, int x, int y) {
        // Nothing is drawn in modes 2 and 5, which matches the modes that skip the overlay.
        if (gameMode != 5) {
            if (gameMode != 2) {
                graphics.setClip(x, y, 12 + 1, 9 + 1);
                graphics.drawImage(sideBadgesImage, x, y - 10 * sideIndex, 0);
            }
        }
    }

    private static void buildSideBadges() {
        // The image holds two digit cells stacked 10 pixels apart, so drawSideBadge reads row 0 or
        // 1 of it. It is recreated on every call.
        sideBadgesImage = Image.createImage(12 + 1, 19 + 1);
        sideBadgesGraphics = sideBadgesImage.getGraphics();
        // With careerType 0 the selection values are drawn as they are. Otherwise they are used as
        // indexes into slotTeams.
        if (careerType == 0) {
            drawTeamBadge(sideBadgesGraphics, selection[0], 0, 0);
            drawTeamBadge(sideBadgesGraphics, selection[1], 0, 10);
        } else {
            drawTeamBadge(sideBadgesGraphics, slotTeams[selection[0]], 0, 0);
            drawTeamBadge(sideBadgesGraphics, slotTeams[selection[1]], 0, 10);
        }
    }

    // Draws the ball sprite mirrored on both sides of a point, horizontally or vertically
    private static void drawArrowPair(int x, int y, int spread, int orientation) {
        // Orientation 1 draws a left copy mirrored horizontally and a right copy. Any other value
        // draws a top copy and a bottom copy flipped vertically.
        y += 5;
        Entity.playerCursor.setAnimation(14 + orientation, false);
        Entity.playerCursor.stepAnimation();
        if (orientation == 1) {
            Entity.playerCursor.animation.draw(graphics, x - spread, y, true, false, Entity.playerCursor.frame, 0);
            Entity.playerCursor.animation.draw(graphics, x + spread, y, false, false, Entity.playerCursor.frame, 0);
        } else {
            Entity.playerCursor.animation.draw(graphics, x, y - spread, false, false, Entity.playerCursor.frame, 0);
            Entity.playerCursor.animation.draw(graphics, x, y + spread, false, true, Entity.playerCursor.frame, 0);
        }
    }

    private static void drawRatingBar(int value, int max, int x, int y) {
        graphics.setClip(x, y, 240, 320);
        graphics.setColor(16775902);
        graphics.drawRect(x, y, 39, 6);
        // max must not be zero, or the integer division throws. value equal to max fills all 38
        // pixels.
        int filled = value * 38 / max;
        graphics.setColor(16685312);
        graphics.fillRect(x + 1, y + 1, filled, 5);
        graphics.setColor(3750265);
        graphics.fillRect(x + 1 + filled, y + 1, 38 - filled, 5);
    }

    // Team 0 shows the two team names against each other; otherwise the line-up of team (team - 1)
    private static void drawRoster(int rosterPage) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 41 + 5);
        graphics.setColor(0);
        graphics.fillRect(0, 298 + 3, 240, 13 + 6);
        drawText(graphics, texts[119], 240 - 4, 292 + 12, 2, 2, 0);
        if (rosterPage != 0) {
            drawSideBadge(rosterPage - 1, 8 + 3, 4 + 4);
            drawText(graphics, teamNames[rosterPage - 1], 28 + 3, 8 + 3, 2, 0, 0);
        }

        // The roster content is drawn only while stateTimer is in 10..140.
        if (Match.stateTimer >= 10 && Match.stateTimer <= 140) {
            if (rosterPage == 0) {
                if (Match.stateTimer >= 45 && Match.stateTimer <= 105) {
                    drawSeparator(213, 73 + 2);
                    if (Match.stateTimer < 53) {
                        // The names move 20 pixels per tick in opposite directions during ticks
                        // 45..52. After that they are fixed at 47 and 117.
                        drawText(graphics, teamNames[0], 207 - (Match.stateTimer - 45) * 20, 217 + 4, 0, 0, 0);
                        drawText(graphics, teamNames[1], -43 + (Match.stateTimer - 45) * 20, 260 + 4, 0, 0, 0);
                        return;
                    }

                    drawText(graphics, teamNames[0], 47, 217 + 4, 0, 0, 0);
                    int awayX = 117;
                    int awayWidth = textWidth(teamNames[1], 0);
                    // Pulls the second name left so that it ends at the screen edge instead of
                    // being cut off.
                    if (117 + awayWidth > 240) {
                        awayX = 240 - awayWidth;
                    }

                    drawText(graphics, teamNames[1], awayX, 260 + 4, 0, 0, 0);
                    graphics.setClip(120 - 22, 241 + 4, 35 + 1, 14 + 1);
                    drawText(graphics, "VS", 120, 239 + 4, 0, 1, 1);
                    return;
                }

                return;
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(8355711);
            graphics.fillRect(10 + 12, 53 + 16, 207 - 1, 180);
            graphics.setColor(0);
            graphics.fillRect(10 + 12, 233 + 16, 207 - 1, 20);
            drawText(graphics, new StringBuffer().append(texts[101]).append(" ").append(formationNames[rosterPage - 1]).toString(), 120, 233 + 24, 2, 1, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(4144959);
            // Pitch markings: goal, penalty area and arc
            graphics.drawRect(98 + 12, 230 + 9, 20, 10);
            graphics.drawRect(83 + 7, 216 + 8, 123 - 63, 241 - 216);
            graphics.drawArc(88 + 12, 35 + 14, 168 - 128, 224 - 184, 180, 180);
            drawFrame(22, 69, 206, 200);
            drawCursor(120, 230 + 9, Match.stateTimer < 26);
            // The goalkeeper's label is shown during ticks 13..19.
            if (Match.stateTimer < 20 && Match.stateTimer > 12) {
                drawText(graphics, squadNames[rosterPage - 1][0], 120, 216 + 16, 2, 1, 0);
            }

            for (int slot = 1; slot < 11; ++slot) {
                int depth;
                Unit player = Match.teams[rosterPage - 1].players[slot];
                if (player.role == 3) {
                    depth = player.baseY - 6;
                } else if (player.role == 2) {
                    depth = player.altY;
                } else {
                    depth = player.slotY;
                }

                // Scale pitch coordinates to the 206x180 map
                int mapY = (depth << 5) * 180 / 1056;
                int mapX = (player.slotX << 5) * 206 / 672;
                // Map x 0 lands on the map's centre column at 124. Larger depth moves the marker
                // up, and depth 0 gives y 144.
                int markerX = mapX - 1 + 103 + 22;
                int markerY = 180 - (mapY + 15 + 90) + 69;
                // Each outfield slot gets 12 ticks in turn: slot 1 during ticks 22..33, slot 2
                // during ticks 34..45, and so on. Its label appears after the first 5 ticks of
                // that window.
                drawCursor(markerX, markerY, (Match.stateTimer - 10) / 12 == slot && Match.stateTimer % 10 < 6);
                if ((Match.stateTimer - 10) / 12 == slot && (Match.stateTimer - 10) % 12 > 4) {
                    int halfWidth = (textWidth(squadNames[rosterPage - 1][slot], 2) >> 1) + 6;
                    int anchor = 1;
                    // Pins the label to the left or right edge of the map so that it stays between
                    // x 22 and 228.
                    if (markerX - halfWidth < 20 + 2) {
                        markerX = 20 + 6;
                        anchor = 0;
                    } else if (markerX + halfWidth > 228) {
                        markerX = 224;
                        anchor = 2;
                    }

                    drawText(graphics, squadNames[rosterPage - 1][slot], markerX, markerY - 7, 2, anchor, 0);
                }
            }

            return;
        }
    }

    private static void drawCursor(int x, int y, boolean highlight) {
        // The clip cuts a 6 by 6 cell out of barImage. When highlighted, a second cell is drawn on
        // every even stateTimer, which makes the marker blink.
        graphics.setClip(x - 2, y + 3 + 1, 5 + 1, 5 + 1);
        graphics.drawImage(barImage, x - 62 - 2, y - 18 + 3, 0);
        if (highlight) {
            if (Match.stateTimer % 2 == 0) {
                graphics.setClip(x - 2, y + 3 + 1, 5 + 1, 5 + 1);
                graphics.drawImage(barImage, x - 67 - 2, y - 18 + 3, 0);
            }
        }

    }

    // Glyph index of a character in the bitmap font; '.' and '-' sit at different places per font variant
    private static int charToGlyph(char ch, int fontIndex) {
        // A to Z map to 0..25 and digits to 29..38. In variant 0, '.' and '-' give 29 and 30, the
        // same indices as '0' and '1'. Lower-case letters and every other character give -1.
        if (ch >= 65 && ch <= 90) {
            return ch - 65;
        } else if (ch >= 48 && ch <= 57) {
            return 29 + ch - 48;
        } else {
            if (ch == 46) {
                if (fontIndex == 0) {
                    return 29;
                }

                return 40;
            }

            if (ch == 45) {
                if (fontIndex == 0) {
                    return 30;
                }

                return 41;
            }
        }
        return -1;
    }

   private static int textWidth(String text, int font) {
      int width = 0;
      int length = text.length();
      String upper = text.toUpperCase();
      for (int i = 0; i < length; i++) {
         char ch = upper.charAt(i);
         int glyph = charToGlyph(ch, font);
         if (glyph == -1) {
            int symbol = ":.-',@+/\u00a9#%?\u00bf!".indexOf(ch);
            if (symbol == -1) {
               width += spaceWidths[font];
            } else {
               width += fontCharWidths[font][39 + symbol] + 1;
            }
         } else {
            width += fontCharWidths[font][glyph] + glyphSpacing[font];
         }
      }
      return width;
   }

   // Draws text in a bitmap font (font 5 uses the system font); align 1 centres,
   // 2 right-aligns. Returns the drawn width.
   private static int drawText(Graphics g, String text, int x, int y, int font, int align, int variant) {
      if (text == null) {
         return 0;
      }
      String upper = text.toUpperCase();
      int drawX = x;
      if (font == 5) {
         Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
         // The system-font path resets the clip to the full 240×320 screen and always draws in
         // white.
         g.setClip(0, 0, 240, 320);
         g.setFont(systemFont);
         int stringWidth = systemFont.stringWidth(upper);
         if (align == 1) {
            drawX -= stringWidth >> 1;
         } else if (align == 2) {
            drawX -= stringWidth;
         }
         g.setColor(16777215);
         g.drawString(upper, drawX, y, 0);
         return stringWidth;
      }
      int width = textWidth(upper, font);
      if (align == 1) {
         drawX = x - (width >> 1);
      } else if (align == 2) {
         drawX = x - width;
      }
      // The extra 20 pixels of clip width leave slack beyond the measured width.
      g.setClip(drawX, y, width + 20, glyphHeights[font]);
      int length = upper.length();
      Image saved = null;
      if (highlightNextText) {
         saved = fontImages[font + variant];
         int[] pixels = new int[3738];
         // Reads a 7×534 strip (3738 pixels) and turns every pixel with non-zero alpha into opaque
         // red or blue. The original image is put back after drawing.
         fontImages[font + variant].getRGB(pixels, 0, 7, 0, 0, 7, 534);
         for (int i = 0; i < 3738; i++) {
            if ((pixels[i] & ~0xffffff) != 0) {
               if (cursor == 7) {
                  pixels[i] = -65536;
               } else {
                  pixels[i] = -16746241;
               }
            }
         }
         fontImages[font + variant] = Image.createRGBImage(pixels, 7, 534, true);
      }
      for (int i = 0; i < length; i++) {
         char ch = upper.charAt(i);
         int glyph = charToGlyph(ch, font);
         if (glyph == -1) {
            int symbol = ":.-',@+/\u00a9#%?\u00bf!".indexOf(ch);
            if (symbol == -1) {
               drawX += spaceWidths[font];
            } else {
               // The font image is a vertical strip with one glyph per glyphHeights[font] rows.
               // Shifting it up and clipping to one row shows a single glyph. Symbols start at
               // strip index 39.
               g.drawImage(fontImages[font + variant], drawX, y - (39 + symbol) * glyphHeights[font], 20);
               // Symbols always advance their width + 1, unlike letters, which use glyphSpacing.
               // textWidth must add up widths the same way.
               drawX += fontCharWidths[font][39 + symbol] + 1;
            }
         } else {
            g.drawImage(fontImages[font + variant], drawX, y - glyph * glyphHeights[font], 20);
            drawX += fontCharWidths[font][glyph] + glyphSpacing[font];
         }
      }
      if (highlightNextText) {
         fontImages[font + variant] = saved;
         highlightNextText = false;
      }
      return width;
   }

   private static void drawHintScreen() {
      drawFrameBars(texts[119]);
      drawText(graphics, texts[161], 120, 12, 2, 1, 0);
      drawSeparator(255, 30);
      // Hint texts start at 171 for hintLevel 1.
      drawWrappedText(texts[171 + Match.hintLevel - 1], 120, 260, 12, 1, 1, 0, 320);
   }

   // Clears the top and bottom bars and draws the soft-key label at the bottom right.
   private static void drawFrameBars(String label) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 46);
      graphics.setColor(0);
      graphics.fillRect(0, 301, 240, 19);
      if (label != null) {
         drawText(graphics, label, 232, 304, 2, 2, 0);
      }
   }

   // Starts a new recorded frame, storing the current anchor position.
   public static final void beginRecordedFrame() {
      if (screenState != 4) {
         return;
      }
      if (Match.state == 0 || Match.phase == 9
         || (Match.state == 1 && Match.phase == 0 && Match.stateTimer <= 14)) {
         // Resets the frame to its 3-short header. Entry 0 is filled with the final length when
         // the frame is flushed. beginRecordedFrame, recordSprite and flushRecording use the same
         // gate, so a frame is only built and committed in the same modes.
         commandLength = 3;
         commandTemp[1] = (short)cameraX;
         commandTemp[2] = (short)cameraY;
      }
   }

   // Appends one sprite draw to the current recorded frame.
   public static final void recordSprite(
      int slot, int x, int y, boolean flipX, boolean flipY, int frameIndex, int paletteIndex
   ) {
      if (screenState != 4) {
         return;
      }
      if (Match.state == 0 || Match.phase == 9
         || (Match.state == 1 && Match.phase == 0 && Match.stateTimer <= 14)) {
         // Packs the slot and palette into one short, so paletteIndex must stay within 0..255. For
         // x and y the low bit holds the flip flag, so they must fit in 15 signed bits; playback
         // undoes this with an arithmetic >> 1.
         commandTemp[commandLength++] = (short)((slot << 8) + paletteIndex);
         commandTemp[commandLength++] = (short)((x << 1) + (flipX ? 1 : 0));
         commandTemp[commandLength++] = (short)((y << 1) + (flipY ? 1 : 0));
         commandTemp[commandLength++] = (short)frameIndex;
         return;
      }
   }

   // Commit the current command batch to the recording ring, dropping the
   // oldest frames when space runs out.
   public static final void flushRecording() {
      if (screenState != 4) {
         return;
      }
      if (Match.state == 0 || Match.phase == 9
         || (Match.state == 1 && Match.phase == 0 && Match.stateTimer <= 14)) {
         int remaining;
         // replayStart is the oldest frame and replayEnd the write position. When the two are
         // equal, replayWritten tells a full ring (free space 0) from one never written (free space
         // 2580).
         if (replayStart >= replayEnd && replayWritten) {
            remaining = replayStart - replayEnd;
         } else {
            remaining = 2580 - replayEnd + replayStart;
         }

         // Frees room by dropping whole frames from the oldest end. Each frame starts with its own
         // length, so replayStart always lands on a frame start. The loop ends because every
         // stored length is at least 3.
         while (remaining < commandLength) {
            remaining += commandBuffer[replayStart];
            replayStart += commandBuffer[replayStart];
            if (replayStart >= 2580) {
               replayStart -= 2580;
            }
         }

         commandTemp[0] = (short)commandLength;
         // A frame that would reach or cross the end of the ring is split in two. Example:
         // replayEnd 2570 and length 19 copy 10 shorts to the end and 9 to the start, leaving
         // replayEnd at 9.
         if (replayEnd + commandLength < 2580) {
            System.arraycopy(commandTemp, 0, commandBuffer, replayEnd, commandLength);
            replayEnd += commandLength;
         } else {
            int head = 2580 - replayEnd;
            System.arraycopy(commandTemp, 0, commandBuffer, replayEnd, head);
            System.arraycopy(commandTemp, head, commandBuffer, 0, commandLength - head);
            replayEnd = commandLength - head;
         }

         replayWritten = true;
         return;
      }
   }

   // Replays one recorded frame. Returns true when nothing is left to replay.
   public static final boolean playbackRecording() {
      // replayCursor is the replay cursor and follows the same frame boundaries as the writer. Replay
      // stops once it catches up with replayEnd.
      if (replayCursor == replayEnd) {
         return true;
      }

      long deadline = System.currentTimeMillis() + 80L;
      // Busy-waits so each replayed frame stays on screen for about 80 ms.
      while (System.currentTimeMillis() < deadline) {
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      commandLength = commandBuffer[replayCursor];
      // Mirrors the split write in flushRecording for frames that wrap past the end of the ring.
      if (replayCursor + commandLength < 2580) {
         System.arraycopy(commandBuffer, replayCursor, commandTemp, 0, commandLength);
      } else {
         int head = 2580 - replayCursor;
         System.arraycopy(commandBuffer, replayCursor, commandTemp, 0, head);
         System.arraycopy(commandBuffer, 0, commandTemp, head, commandLength - head);
      }

      replayCursor += commandLength;
      if (replayCursor >= 2580) {
         replayCursor -= 2580;
      }

      redrawViewport(commandTemp[1], commandTemp[2]);

      for (int i = 3; i < commandLength; i += 4) {
         int slot = commandTemp[i] >> 8;
         int spritePalette = commandTemp[i] & 255;
         int x = commandTemp[i + 1] >> 1;
         int y = commandTemp[i + 2] >> 1;
         boolean flipX = (commandTemp[i + 1] & 1) == 1;
         boolean flipY = (commandTemp[i + 2] & 1) == 1;
         short frameIndex = commandTemp[i + 3];
         SpriteData.sprites[slot].draw(graphics, x, y, flipX, flipY, frameIndex, spritePalette);
      }

      return false;
   }

   private static void updateKeyEdges() {
      // Must run once per tick. A second call in the same tick clears keysPressed and keysReleased,
      // because previousKeys already equals keysDown.
      keysPressed = ~previousKeys & keysDown;
      keysReleased = previousKeys & ~keysDown;
      previousKeys = keysDown;
   }

   protected final void keyPressed(int keyCode) {
      int key = keyCodeToMask(keyCode);
      keysDown |= key;
      if (screenState == 2 && menuState == 117) {
         return;
      }
      // Gives the highest set bit, so mask 32768 uses slot 15. A mask of 0 from an unmapped key
      // shares slot 0 with mask 1.
      int slot = bitLength(key);
      keyTimeDelta[slot] = frameTime - keyTimeLast[slot];
      keyTimeLast[slot] = frameTime;
   }

   protected final void keyReleased(int keyCode) {
      int key = keyCodeToMask(keyCode);
      keysDown &= ~key;
   }

   public static final boolean isHeld(int key) {
      if ((keysDown & key) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final boolean wasPressed(int key) {

            if (screenState == 2 && (menuState != 117 || keysPressed != 256)) {
               // 12544 is 256 + 4096 + 8192 (fire and both soft keys). The feedback fires on every
               // matching call, not once per press.
               if ((keysPressed & key) != 0 && (keysPressed & 12544) != 0) {
                  startTrack(11);
               }
            }


      if ((keysPressed & key) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final boolean wasReleased(int key) {
      if ((keysReleased & key) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final boolean wasDoubleTapped(int key) {
      if (!wasPressed(key)) {
         return false;
      } else {
         int keySlot = bitLength(key);
         // The key counts as a double tap when this press came less than 5 frameTime units after
         // its previous press.
         if (keyTimeDelta[keySlot] < 5L) {
            return true;
         }

         return false;
      }
   }

   public static final boolean anyActionPressed() {
      // 4095 covers bits 0..11 only, so the soft keys (4096, 8192) and the 16384/32768 keys do not
      // count.
      return wasPressed(4095);
   }

   private static int keyCodeToMask(int keyCode) {
      switch (keyCode) {
         case -7:
            return 8192;
         case -6:
            return 4096;
         case -5:
            // On screen 2/117, fire acts as the right soft key, and 4 and 6 get their own bits
            // outside the action mask.
            if (screenState == 2 && menuState == 117) {
               return 8192;
            }

            return 256;
         case -4:
            return 4;
         case -3:
            return 64;
         case -2:
         case KEY_NUM8:
            return 16;
         case -1:
         case KEY_NUM2:
            return 1;
         case KEY_POUND:
            return 512;
         case '*':
            return 2048;
         case '0':
            return 1024;
         case '1':
            return 128;
         case '3':
            return 2;
         case '4':
            if (screenState == 2 && menuState == 117) {
               return 16384;
            }

            return 64;
         case '5':
            return 256;
         case '6':
            if (screenState == 2 && menuState == 117) {
               return 32768;
            }

            return 4;
         case '7':
            return 32;
         case '9':
            return 8;
         default:
            return 0;
      }
   }

   // Draws the power bar and moves its marker back and forth.
   private static void drawAimBar() {
      aimBarShown = (Match.state == 0 || Match.inShootout)
         && (Unit.ballHolder == null || Unit.ballHolder.team.controller == 0)
         && Unit.activeUnit != null && Unit.activeUnit.canShoot()
         && Unit.rangeMin != Unit.rangeMax;
      if (!aimBarShown) {
         return;
      }
      int barWidth = 0;
      // The 45-pixel bar (x 163..208) maps the range rangeMin..rangeMax, and the highlighted zone
      // covers -7680..7680. Example: with range -15360..15360, step is 22 and x is 174.
      int step = 691200 / (Unit.rangeMax - Unit.rangeMin);
      int x = 163 + (-7680 - Unit.rangeMin) * 45 / (Unit.rangeMax - Unit.rangeMin);
      if (x + step > 208) {
         barWidth = 208 - x;
      } else {
         barWidth = step;
      }

      if (x < 163) {
         barWidth = x + barWidth - 163;
         x = 163;
      }

      graphics.setClip(162, 302, 60, 9);
      graphics.setColor(0);
      graphics.fillRect(163, 303, 45, 7);
      graphics.setColor(16777215);
      graphics.drawRect(162, 302, 46, 8);
      graphics.setClip(212, 302, 13, 9);
      graphics.drawImage(barImage, 163, 285, 0);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16754250);
      graphics.fillRect(x, 303, barWidth, 7);
      // && binds tighter than ||. When this passes, activeUnit is non-null because aimBarShown
      // already required it.
      if (Unit.chargeState != 3 && (Unit.activeUnit == null || Unit.activeUnit.action != 4) || Match.state != 0 && Match.phase != 8) {
         // The marker bounces between 163 and 208, and aimMarkerMovingRight holds its direction.
         aimMarkerX += aimMarkerMovingRight ? Unit.activeUnit.powerStep : -Unit.activeUnit.powerStep;
         if (aimMarkerX >= 208) {
            aimMarkerX = 208;
            aimMarkerMovingRight = false;
         } else if (aimMarkerX <= 163) {
            aimMarkerX = 163;
            aimMarkerMovingRight = true;
         }
      }

      graphics.setClip(aimMarkerX - 3, 302, 9, 9);
      graphics.drawImage(barImage, aimMarkerX - 3 - 64, 292, 0);
   }

   public static final int readInt(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   public static final short readShort(byte[] data, int offset) {
      return (short)((data[offset] & 255) << 8 | data[offset + 1] & 255);
   }

   /**
    * Little-endian, unlike readInt and readShort.
    */
   public static final int readIntLittle(byte[] data, int offset) {
      return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset] & 255;
   }

   public static final int bitLength(int a) {
      int result = 0;
      int v;
      if (a >= 65536) {
         result = 16;
         v = 16777216;
      } else {
         v = 256;
      }

      if (a >= v) {
         result += 8;
         v <<= 4;
      } else {
         v >>= 4;
      }

      if (a >= v) {
         result += 4;
         v <<= 2;
      } else {
         v >>= 2;
      }

      if (a >= v) {
         result += 2;
         v <<= 1;
      } else {
         v >>= 1;
      }

      if (a >= v) {
         result++;
      }

      return result;
   }

   public static final int clamp(int a, int min, int max) {
      if (a > max) {
         return max;
      } else {
         return a < min ? min : a;
      }
   }

   public static final int randomRange(int min, int max) {
      if (max == min) {
         return min;
      } else {
         if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
         }

         // Both bounds are inclusive. Example: (3,5) yields 3, 4 or 5.


         return Math.abs(random.nextInt()) % (max - min + 1) + min;
      }
   }

   public static final int approxHypot(int a, int b) {
      if (a < 0) {
         a = -a;
      }

      if (b < 0) {
         b = -b;
      }

      int m = a > b ? b : a;
      // Gives max + 3/8·min, which overestimates a little. Example: (300, 400) gives 512 where the
      // exact length is 500.
      return a + b - (m >> 1) - (m >> 2) + (m >> 3);
   }

   public static final int approxMagnitude(int a, int b) {
      if (a < 0) {
         a = -a;
      }

      if (b < 0) {
         b = -b;
      }

      // Inputs are 8.8 fixed point and so is the result. Example: 768 and 1024 (3 and 4) sum to
      // 6400, and isqrt turns that into 1280, which is 5.0.
      return isqrt((a >> 8) * a + (b >> 8) * b);
   }

   public static final int vectorLength(int a, int b) {
      return approxHypot(a * 1585 / 1056 + b * 1104 / 672, (a * -528 / 1056 + b * 370 / 672 << 8) / 128);
   }

   public static final boolean pointsOnOppositeSides(int x, int y, int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      int c = x2 * x - x1 * x + y2 * y - y1 * y;
      // True when the projection of (x,y) onto the line through the endpoints falls strictly
      // between them. Example: segment (0,0)-(10,0) with point (5,3) gives true; a point
      // projecting onto an endpoint gives false.
      boolean side1 = dx * x1 + dy * y1 + c > 0;
      boolean side2 = dx * x2 + dy * y2 + c > 0;
      return side1 ^ side2;
   }

   public static final boolean isNearLine(int x, int y, int x1, int y1, int x2, int y2, int limit) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      int c = x2 * x - x1 * x + y2 * y - y1 * y;
      boolean side1 = dx * x1 + dy * y1 + c > 0;
      boolean side2 = dx * x2 + dy * y2 + c > 0;
      if (side1 ^ side2) {
         int dist = Math.abs(-dy * x + dx * y + (x2 * y1 - x1 * y2));
         int len = approxHypot(dx, dy);
         // |cross| equals the distance times the length, so this tests distance < limit, using
         // approxHypot for the length.
         if (dist < limit * len) {
            return true;
         }
      }

      return false;
   }

   public static final int isqrt(int a) {
      if (a == 0) {
         return 0;
      }
      int x = a;
      int count = 0;

      while (true) {
         // Newton step for sqrt(a·256), so the result is in 8.8 fixed point. It stops once a step
         // changes x by less than 256.
         int next = x + a / x * 256 >> 1;
         int diff = x >= next ? x - next : next - x;
         if (diff < 256) {
            return x;
         }

         x = next;
      }
   }

   public static final void loadFormations() {
      try {
         DataInputStream dis = new DataInputStream(GameCanvas.class.getResourceAsStream("/res.bin"));
         dis.skip(getResourceOffset(11));
         formationCount = dis.readByte();
         // A one-byte count, then count records of 67 bytes each.
         formationData = new byte[formationCount * 67];
         dis.readFully(formationData);
         dis.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   static final void loadTeamData() {
      byte[] buffer = new byte[7083];

      try {
         DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/res.bin"));
         stream.skip(getResourceOffset(10));
         stream.readFully(buffer);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      teamData = buffer;
      parseNameTable();
   }

   private static void parseNameTable() {
      for (int pos = 0; pos < 49; pos++) {
         // 49 records of 16 bytes start at offset 49; each label is bytes 3..5 of its record.
         teamCodes[pos] = new String(teamData, 49 + pos * 16 + 3, 3);

      }
   }

   private static void assignTeamRatings() {
      for (int i = 0; i < competitionSize; i++) {
         teamTable[i][0] = teamData[slotTeams[i]];
      }
   }

   // Loads the 16-byte team record rec (records start at offset 49) into side
   // teamIndex; variant selects which of the record's two colour sets is used.
   static final void loadTeamRecord(int sideIndex, int teamRecord, int kitSet) {
      // Record layout: 0-1 name offset, 2 name length, 3-5 label, 6-11 the two colour sets, 12 style, 13-14
      // gkPack, 15 flags.
      int pos = 49 + teamRecord * 16;
      short labelOffset = readShort(teamData, pos);
      pos += 2;
      byte labelLength = teamData[pos];
      pos++;
      teamNames[sideIndex] = formatLabel(labelOffset, labelLength);
      pos += 3;
      byte firstShirt = teamData[pos];
      pos++;
      byte firstShorts = teamData[pos];
      pos++;
      byte firstSocks = teamData[pos];
      pos++;
      byte secondShirt = teamData[pos];
      pos++;
      byte secondShorts = teamData[pos];
      pos++;
      byte secondSocks = teamData[pos];
      pos++;
      if (sideIndex == 0) {
         formation = teamData[pos];
         Match.homeTeam.setFormation(formation);
      } else {
         awayFormation = teamData[pos];
         Match.awayTeam.setFormation(awayFormation);
      }

      pos++;
      if (teamRecord == 48) {
         firstShirt = 6;
         firstShorts = 6;
         secondShirt = 2;
         secondShorts = 2;
      }

      if (kitSet == 0) {
         kitColors[sideIndex] = firstShirt;
         SpriteData.createSprite(sideIndex, 19, firstShirt, firstShorts, firstSocks, 19, 19);
      } else {
         kitColors[sideIndex] = secondShirt;
         SpriteData.createSprite(sideIndex, 19, secondShirt, secondShorts, secondSocks, 19, 19);
      }

      short gkPack = readShort(teamData, pos);
      pos += 2;
      loadSquad(sideIndex, gkPack);
      byte pack = teamData[pos];
      teamRatings[sideIndex][0] = (byte)(pack >> 4 & 3);
      teamRatings[sideIndex][1] = (byte)(pack & 3);
      byte colorCount = 0;
      byte[][] seenColors = new byte[22][2];

      for (int slot = 0; slot < 11; slot++) {
         int cell = sideIndex * 77 + slot * 7;
         if (teamRecord == 48) {
            playerSlots[cell + 5] = (byte)sideIndex;
         } else {
            // Byte 5 packs two colour codes: bits 6-7 (plus 12) and bits 3-5 (plus 15). A second
            // code of 4 means the same colour as the first.
            byte primaryColor = (byte)((playerSlots[cell + 5] >> 6 & 3) + 12);
            byte secondaryColor = (byte)((playerSlots[cell + 5] >> 3 & 7) + 15);
            if (secondaryColor - 15 == 4) {
               secondaryColor = primaryColor;
            }

            if (slot != 0) {
               boolean found = false;

               // Outfield players with an already seen colour pair reuse its sprite. The search
               // starts at 1, so the sprite built for slot 0 is never shared.
               for (int c = 1; c < colorCount; c++) {
                  if (seenColors[c][0] == secondaryColor && seenColors[c][1] == primaryColor) {
                     found = true;
                     playerSlots[cell + 5] = (byte)(8 + 22 * sideIndex + c);
                     break;
                  }
               }

               if (!found) {
                  seenColors[colorCount][0] = secondaryColor;
                  seenColors[colorCount][1] = primaryColor;
                  if (kitSet == 0) {
                     SpriteData.createSprite(8 + 22 * sideIndex + colorCount, 19, firstShirt, firstShorts, firstSocks, primaryColor, secondaryColor);
                  } else {
                     SpriteData.createSprite(8 + 22 * sideIndex + colorCount, 19, secondShirt, secondShorts, secondSocks, primaryColor, secondaryColor);
                  }

                  // Byte 5 is overwritten with the sprite index, so the packed colours are gone
                  // after this call. Each team's sprites occupy 8 + 22·teamIndex onward.
                  playerSlots[cell + 5] = (byte)(8 + 22 * sideIndex + colorCount);
                  colorCount++;
               }
            } else {
               SpriteData.createSprite(8 + 22 * sideIndex + colorCount, 6, 6, 6, 6, primaryColor, secondaryColor);
               playerSlots[cell + 5] = (byte)(8 + 22 * sideIndex + colorCount);
               colorCount++;
            }
         }
      }
   }

	static final void loadSquad(int sideIndex, int firstPlayerEntry) {
		for (int slot = 0; slot < 11; slot++) {
			// Each block holds 11 slots of 7 bytes (77 per block); byte 6 isn't written here.
			int dst = sideIndex * 77 + slot * 7;
			// Entries are 4 bytes apart; row 1 slot 0 reads offset 833, slot 1 reads 837.
			int entryPos = 833 + 4 * (firstPlayerEntry + slot - 1);
			int off = readShort(teamData, entryPos);
			// Low 3 bits of byte 2 hold length minus 4, so lengths run 4 to 11.
			int len = (teamData[entryPos + 2] & 7) + 4;
			squadNames[sideIndex][slot] = formatLabel(off, len);
			short val = teamData[entryPos + 3];
			// Byte 3 packs four 2-bit values, low bits first, stored as 3 minus the value, so each
			// lands in 0..3.
			playerSlots[dst] = (byte) (3 - (val & 3));
			playerSlots[dst + 1] = (byte) (3 - (val >> 2 & 3));
			playerSlots[dst + 2] = (byte) (3 - (val >> 4 & 3));
			playerSlots[dst + 3] = (byte) (3 - (val >> 6 & 3));
			playerSlots[dst + 4] = (byte) randomRange(0, 4);
			playerSlots[dst + 5] = teamData[entryPos + 2];
		}
	}

	static final String formatLabel(int off, int len) {
		byte[] buf = new byte[len];
		// Label text starts 2989 bytes into teamData plus the entry offset.
		System.arraycopy(teamData, off + 1888 + 1101, buf, 0, len);
		return new String(buf);
	}

	private static void loadMidiPlayers() {
		if (midiPlayers != null) return;
		try {
			DataInputStream ds = new DataInputStream(GameCanvas.class.getResourceAsStream("/res.bin"));
			ds.skip(getResourceOffset(14));
			byte[] countBuf = new byte[4];
			ds.readFully(countBuf);
			// A little-endian count precedes count offsets; track i spans offsets i to i+1, so
			// only count-1 players are built and the last slot stays null.
			int count = readIntLittle(countBuf, 0);
			byte[] offsets = new byte[count * 4];
			ds.readFully(offsets, 0, count * 4);
			int last = count - 1;
			midiPlayers = new Player[last + 1];
			// Each track must fit in 5100 bytes.
			byte[] buf = new byte[5100];
			for (int i = 0; i < last; ++i) {
				ds.readFully(buf, 0, readIntLittle(offsets, (i + 1) * 4) - readIntLittle(offsets, i * 4));
				InputStream is = new ByteArrayInputStream(buf);
				midiPlayers[i] = Manager.createPlayer(is, "audio/midi");
				midiPlayers[i].realize();
				is.close();
			}
			ds.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void startTrack(int track) {
		// midiPlayers must be loaded first; a null array throws here.
		if (track < 0 || track >= midiPlayers.length) return;
		if (!musicEnabled) return;
		// Starts only when the track has a player and differs from the current one, or the current
		// one is null or not started (400 is Player.STARTED). Track 11 never cuts off a playing
		// track 10, and a playing track isn't restarted.
		if (midiPlayers[track] != null && (currentTrack != track && (track != 11 || currentTrack != 10) || midiPlayers[currentTrack] == null || midiPlayers[currentTrack].getState() != Player.STARTED)) {
			try {
				stopTrack();
				currentTrack = track;
				midiPlayers[currentTrack].setLoopCount(1);
				midiPlayers[currentTrack].start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private static void stopTrack() throws Exception {
		if (midiPlayers[currentTrack] != null) {
			// stop() leaves the player PREFETCHED (300), so the next check deallocates it; the
			// order of the two checks matters.
			if (midiPlayers[currentTrack].getState() == Player.STARTED) {
				midiPlayers[currentTrack].stop();
			}
			if (midiPlayers[currentTrack].getState() == Player.PREFETCHED) {
				midiPlayers[currentTrack].deallocate();
			}
		}
	}

	public static final int pickBySkill(int a1, int a2, int a3) {
		// skillLevel 0 takes the first value, 2 the third, anything else the second.
		if (skillLevel == 0) return a1;
		if (skillLevel == 2) return a3;
		return a2;
	}

	public static final boolean pickFlagBySkill(boolean b1, boolean b2, boolean b3) {
		if (skillLevel == 0) return b1;
		if (skillLevel == 2) return b3;
		return b2;
	}

	// Records a match between two teams and updates their goal difference;
	// returns the first team's result: 3 win, 2 draw, 1 loss.
	private static byte playFixture(int teamA, int teamB) {
		int[] ratings;
		int st;
		// playerSlot is the player's team; its score is taken from Match.homeTeam and Match.awayTeam
		// instead of being simulated.
		if (teamA == playerSlot) {
			// Each fixture uses 4 bytes: teamA, teamB, goals of A, goals of B; 64 bytes allow at
			// most 16 fixtures per round.
			matchResults[fixtureCount * 4] = (byte) teamA;
			matchResults[fixtureCount * 4 + 1] = (byte) teamB;
			matchResults[fixtureCount * 4 + 2] = (byte) Match.homeTeam.goals;
			matchResults[fixtureCount * 4 + 3] = (byte) Match.awayTeam.goals;
			++fixtureCount;
			// Goal difference is a signed big-endian short in bytes 5 and 6.
			short score = (short) (readShort(teamTable[teamA], 5) + (Match.homeTeam.goals - Match.awayTeam.goals));
			teamTable[teamA][5] = (byte) (((score & 65280) >> 8));
			teamTable[teamA][6] = (byte) (score & 255);
			score = (short) (readShort(teamTable[teamB], 5) + (Match.awayTeam.goals - Match.homeTeam.goals));
			teamTable[teamB][5] = (byte) (((score & 65280) >> 8));
			teamTable[teamB][6] = (byte) (score & 255);
			return lastResult;
		} else if (teamB == playerSlot) {
			matchResults[fixtureCount * 4 + 1] = (byte) teamB;
			matchResults[fixtureCount * 4] = (byte) teamA;
			matchResults[fixtureCount * 4 + 3] = (byte) Match.homeTeam.goals;
			matchResults[fixtureCount * 4 + 2] = (byte) Match.awayTeam.goals;
			++fixtureCount;
			st = readShort(teamTable[teamA], 5);
			st += Match.awayTeam.goals - Match.homeTeam.goals;
			teamTable[teamA][5] = (byte) (((st & 0xff00) >> 8));
			teamTable[teamA][6] = (byte) (st & 255);
			st = readShort(teamTable[teamB], 5);
			st += Match.homeTeam.goals - Match.awayTeam.goals;
			teamTable[teamB][5] = (byte) (((st & 0xff00) >> 8));
			teamTable[teamB][6] = (byte) (st & 255);
			// Mirrors lastResult for the player as second team: 3 and 1 swap, 2 stays.
			return (byte) (4 - lastResult);
		} else {
			(ratings = new int[2])[0] = teamTable[teamA][0];
			ratings[1] = teamTable[teamB][0];

			int avg = (ratings[0] + ratings[1]) / 2;
			int w = 0;
			// index of the higher-rated team, which gets the larger base score
			int i = ratings[0] >= ratings[1] ? 0 : 1;
			// The stronger side scores a tenth of its lead over the average, at least 1, then
			// noise, floored at 0. Ratings 90 and 50 give average 70 and base 2.
			st = (ratings[i] - avg) / 10;
			if (st == 0) st = 1;
			st += randomRange(-2, 2);
			if (st < 0) st = 0;
			w = randomRange(0, 2);
			// From round 3 on a tie gives the stronger side one more goal, so knockout matches
			// never end level.
			if (currentRound > 2 && w == st) {
				++st;
			}
			int total;
			if (i == 0) {
				total = readShort(teamTable[teamA], 5) + (st - w);
				teamTable[teamA][5] = (byte) (((total & 0xff00) >> 8));
				teamTable[teamA][6] = (byte) (total & 255);
				total = readShort(teamTable[teamB], 5) + (w - st);
				teamTable[teamB][5] = (byte) (((total & 0xff00) >> 8));
				teamTable[teamB][6] = (byte) (total & 255);
				matchResults[fixtureCount * 4] = (byte) teamA;
				matchResults[fixtureCount * 4 + 1] = (byte) teamB;
				matchResults[fixtureCount * 4 + 2] = (byte) st;
				matchResults[fixtureCount * 4 + 3] = (byte) w;
				++fixtureCount;
				if (st > w) return 3;
				return st == w ? (byte) 2 : 1;
			} else {
				total = readShort(teamTable[teamB], 5) + (st - w);
				teamTable[teamB][5] = (byte) (((total & 0xff00) >> 8));
				teamTable[teamB][6] = (byte) (total & 255);
				total = readShort(teamTable[teamA], 5) + (w - st);
				teamTable[teamA][5] = (byte) (((total & 0xff00) >> 8));
				teamTable[teamA][6] = (byte) (total & 255);
				matchResults[fixtureCount * 4] = (byte) teamA;
				matchResults[fixtureCount * 4 + 1] = (byte) teamB;
				matchResults[fixtureCount * 4 + 2] = (byte) w;
				matchResults[fixtureCount * 4 + 3] = (byte) st;
				++fixtureCount;
				if (st > w) return 1;
				return st == w ? (byte) 2 : 3;
			}
		}
	}

	// Plays the current round: group matches for rounds 0-2, knockout matches for rounds 3-6.
	private static void playCupRound() {
		fixtureCount = 0;

		int s2;
		for (s2 = 0; s2 < 64; ++s2) {
			matchResults[s2] = -1;
		}
		if (currentRound < 3) {
			for (s2 = 0; s2 < competitionSize / 4; ++s2) {
				// Group fixtures by round: currentRound 0 plays 0-1 and 2-3, currentRound 1 plays 0-2 and 1-3,
				// currentRound 2 plays 0-3 and 1-2, so each team of four meets every other once.
				byte result = playFixture(s2 * 4, s2 * 4 + currentRound + 1);
				// Team stat bytes: [0] rating, [1] points, [2] wins, [3] draws, [4] losses, [5..6]
				// goal difference. 5 - result and 1 + result map 3/2/1 onto wins/draws/losses for
				// each side.
				teamTable[s2 * 4][5 - result]++;
				teamTable[s2 * 4 + currentRound + 1][1 + result]++;
				if (result == 3) {
					teamTable[s2 * 4][1] += 3;
				} else if (result == 2) {
					teamTable[s2 * 4][1]++;
					teamTable[s2 * 4 + currentRound + 1][1]++;
				} else {
					teamTable[s2 * 4 + currentRound + 1][1] += 3;
				}
				result = playFixture(s2 * 4 + (4 - currentRound) / 2, s2 * 4 + 3 - currentRound / 2);
				teamTable[s2 * 4 + (4 - currentRound) / 2][5 - result]++;
				teamTable[s2 * 4 + 3 - currentRound / 2][1 + result]++;
				if (result == 3) {
					teamTable[s2 * 4 + (4 - currentRound) / 2][1] += 3;
				} else if (result == 2) {
					teamTable[s2 * 4 + (4 - currentRound) / 2][1]++;
					teamTable[s2 * 4 + 3 - currentRound / 2][1]++;
				} else {
					teamTable[s2 * 4 + 3 - currentRound / 2][1] += 3;
				}
			}
			if (currentRound == 2) {
				for (s2 = 0; s2 < competitionSize / 4; ++s2) {
					byte[] groupPoints = new byte[4];
					short[] groupDifferences = new short[4];

					int k;
					for (k = 0; k < 4; ++k) {
						groupPoints[k] = teamTable[s2 * 4 + k][1];
						groupDifferences[k] = readShort(teamTable[s2 * 4 + k], 5);
					}

					byte[] order = new byte[]{0, 1, 2, 3};

					short heldEntry;
					for (k = 0; k < 4; ++k) {
						for (int l = k + 1; l < 4; ++l) {
							if (groupPoints[k] < groupPoints[l] || groupPoints[k] == groupPoints[l] && groupDifferences[k] < groupDifferences[l]) {
								heldEntry = groupPoints[k];
								groupPoints[k] = groupPoints[l];
								groupPoints[l] = (byte) heldEntry;
								heldEntry = order[k];
								order[k] = order[l];
								order[l] = (byte) heldEntry;
								heldEntry = groupDifferences[k];
								groupDifferences[k] = groupDifferences[l];
								groupDifferences[l] = heldEntry;
							}
						}
					}
					if (s2 * 4 <= playerSlot && playerSlot <= s2 * 4 + 3) {
						// on a full tie with second place, the player's team takes second place
						byte swap;
						if (order[3] + s2 * 4 == playerSlot) {
							if (groupPoints[3] == groupPoints[1] && groupDifferences[3] == groupDifferences[1]) {
								swap = order[3];
								order[3] = order[1];
								order[1] = swap;
							}
						} else if (order[2] + s2 * 4 == playerSlot && groupPoints[2] == groupPoints[1] && groupDifferences[2] == groupDifferences[1]) {
							swap = order[2];
							order[2] = order[1];
							order[1] = swap;
						}
						if (order[0] + s2 * 4 == playerSlot || order[1] + s2 * 4 == playerSlot) {
							eliminated = false;
						} else {
							eliminated = true;
						}
					}

					// Top two go to bracketSlots at base competitionIndex % 2 * 16: winner at group*2, runner-up
					// at group*2+1.
					bracketSlots[competitionIndex % 2 * 16 + s2 * 2] = (byte) (order[0] + s2 * 4);
					bracketSlots[competitionIndex % 2 * 16 + s2 * 2 + 1] = (byte) (order[1] + s2 * 4);
				}

				for (s2 = 0; s2 < competitionSize / 8; ++s2) {
					byte runnerUp = bracketSlots[competitionIndex % 2 * 16 + s2 * 2 + 1];
					// Exchanges the runner-up of group s2 with the runner-up of group s2 +
					// competitionSize/8, so each winner meets a runner-up. With competitionSize 32, index 1
					// (group 0 runner-up) trades places with index 9 (group 4 runner-up).
					bracketSlots[competitionIndex % 2 * 16 + s2 * 2 + 1] = bracketSlots[competitionIndex % 2 * 16 + s2 * 2 + 1 + competitionSize / 4];
					bracketSlots[competitionIndex % 2 * 16 + s2 * 2 + 1 + competitionSize / 4] = runnerUp;
				}
			}
		} else if (currentRound < 7) {
			eliminated = true;
			// Rounds 3 to 6 hold 2^(6-currentRound) matches: 8, 4, 2, then 1.
			for (s2 = 0; s2 < power(2, 6 - currentRound); ++s2) {
				// Any result but a first-team win, including 2, sends the second team through;
				// eliminated stays true unless selection[0] advances.
				if (playFixture(bracketSlots[bracketOffsets[currentRound - 3] + s2 * 2], bracketSlots[bracketOffsets[currentRound - 3] + s2 * 2 + 1]) == 3) {
					bracketSlots[bracketOffsets[currentRound - 2] + s2] = bracketSlots[bracketOffsets[currentRound - 3] + s2 * 2];
					if (bracketSlots[bracketOffsets[currentRound - 3] + s2 * 2] == selection[0]) {
						eliminated = false;
					}
				} else {
					bracketSlots[bracketOffsets[currentRound - 2] + s2] = bracketSlots[bracketOffsets[currentRound - 3] + s2 * 2 + 1];
					if (bracketSlots[bracketOffsets[currentRound - 3] + s2 * 2 + 1] == selection[0]) {
						eliminated = false;
					}
				}
			}
		} else if (currentRound == 7) {
		}
	}

	// Fills the fixture list of the current round without playing it.
	private static void buildCupFixtures() {
		fixtureCount = 0;

		int s2;
		for (s2 = 0; s2 < 64; ++s2) {
			matchResults[s2] = -1;
		}

		if (currentRound < 3) {
			for (s2 = 0; s2 < competitionSize >> 2; ++s2) {
				// Same schedule as playCupRound; goal bytes keep -1, marking unplayed fixtures.
				matchResults[fixtureCount * 4] = (byte) (s2 * 4);
				matchResults[fixtureCount * 4 + 1] = (byte) (s2 * 4 + currentRound + 1);
				++fixtureCount;
				matchResults[fixtureCount * 4] = (byte) (s2 * 4 + (4 - currentRound) / 2);
				matchResults[fixtureCount * 4 + 1] = (byte) (s2 * 4 + 3 - currentRound / 2);
				++fixtureCount;
			}
		} else if (currentRound < 7) {
			for (s2 = 0; s2 < power(2, 6 - currentRound); ++s2) {
				matchResults[fixtureCount * 4] = bracketSlots[bracketOffsets[currentRound - 3] + s2 * 2];
				matchResults[fixtureCount * 4 + 1] = bracketSlots[bracketOffsets[currentRound - 3] + s2 * 2 + 1];
				++fixtureCount;
			}
		}

	}

	private static int power(int base, int exp) {
		int result = 1;
		for (int i = 0; i < exp; i++) result *= base;
		return result;
	}

	private static void resetCup() {
		currentRound = 0;

		for (int j = 0; j < teamTable.length; j++) {
			// Clears the rating too; bracketSlots must be at least as long as teamTable.
			for (int d = 0; d < 7; d++) teamTable[j][d] = 0;
			bracketSlots[j] = -1;
		}
	}

	// Picks the participating teams, in order or at random; a random draw always includes the selected team.
	private static void shuffleOrder(boolean shuffle, int count, int range) {
		// competitionIndex 0 gives ids 0-31, 1 gives 32-47, anything else 0-47; range must stay within this
		// pool.
		if (competitionIndex == 0) for (int i = 0; i < 32; i++) baseOrder[i] = (byte) i;
		else if (competitionIndex == 1) for (int i = 0; i < 16; i++) baseOrder[i] = (byte) (i + 32);
		else for (int i = 0; i < 48; i++) baseOrder[i] = (byte) i;
		if (!shuffle) {
			for (int i = 0; i < count; i++) slotTeams[i] = baseOrder[i];
		} else {
			for (int i = 0; i < slotTeams.length; i++) slotTeams[i] = -1;
			int k = 0;
			// count must not exceed range, or no unused id remains and the probe loop never ends.
			while (k < count) {
				int poolIndex = randomRange(0, range - 1);
				for (; ; ) {
					boolean dup = false;
					for (int i = 0; i < k; i++) {
						if (slotTeams[i] == baseOrder[poolIndex]) {
							dup = true;
							break;
						}
					}
					if (!dup) break;
					// On a duplicate, probes the next pool index, wrapped by wrap.
					poolIndex++;
					poolIndex = wrap(poolIndex, range);
				}
				slotTeams[k++] = baseOrder[poolIndex];
			}

			// With every id in range drawn there is nothing to replace; otherwise a random pick is
			// overwritten when cursor is missing.
			if (count < range) {
				boolean dup = false;
				for (int i = 0; i < count; i++) if (cursor == slotTeams[i]) dup = true;
				if (!dup) slotTeams[randomRange(0, count - 1)] = (byte) cursor;
			}
		}
		assignTeamRatings();
	}

	// Draws the standings table, sorted by points and then by goal difference.
	private static void drawStandings() {
		// careerType 1 shows the four teams of group cursor; otherwise four rows of the
		// full table from rank cursor.
		int n = careerType == 1 ? 4 : competitionSize;
		byte[] order = new byte[n];
		for (byte i = 0; i < n; ++i) {
			order[i] = i;
		}
		byte[] tablePoints = new byte[n];
		short[] tableDifferences = new short[n];
		int k;
		if (careerType == 1) {
			for (k = 0; k < 4; ++k) {
				tablePoints[k] = teamTable[cursor * 4 + k][1];
				tableDifferences[k] = readShort(teamTable[cursor * 4 + k], 5);
			}
		} else {
			for (k = 0; k < n; ++k) {
				tablePoints[k] = teamTable[k][1];
				tableDifferences[k] = readShort(teamTable[k], 5);
			}
		}

		for (k = 0; k < n; ++k) {
			for (int l = k + 1; l < n; ++l) {
				if (tablePoints[k] < tablePoints[l] || tablePoints[k] == tablePoints[l] && tableDifferences[k] < tableDifferences[l]) {
					byte heldEntry = tablePoints[k];
					tablePoints[k] = tablePoints[l];
					tablePoints[l] = heldEntry;
					heldEntry = order[k];
					order[k] = order[l];
					order[l] = heldEntry;
					short heldDifference = tableDifferences[k];
					tableDifferences[k] = tableDifferences[l];
					tableDifferences[l] = heldDifference;
				}
			}
		}

		int top;
		if (careerType == 1) {
			top = 142;
			drawSeparator(102, 26);
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			graphics.setFont(font);
			char letter = (char) (65 + cursor);
			String title = texts[84] + " " + letter;
			int width = font.stringWidth(title);
			// Precedence makes this (240 - width) / 2, centring the title.
			graphics.drawString(title, 240 - width >> 1, 105, 0);

			drawArrowPair(119, 110, 80, 1);
		} else {
			top = 134;
			drawArrowPair(120, 171, 46, 0);
		}

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);
		graphics.fillRect(16, top, 206, 82);

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(8355711);
		graphics.fillRect(19, top + 14, 200, 66);

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);
		for (k = 1; k < 4; ++k) {
			// Rows are 16 pixels tall; columns 28 wide from x = 46, labels centred 10 pixels in.
			graphics.drawLine(16, top + 13 + k * 16, 222, top + 13 + k * 16);
		}

		for (k = 0; k < 6; ++k) {
			graphics.drawLine(46 + k * 28, top + 16, 46 + k * 28, top + 83);
		}

		for (k = 0; k < 6; ++k) {
			drawText(graphics, texts[77 + k], 46 + k * 28 + 10, top + 4, 2, 1, 0);
		}

		for (k = 0; k < 4; ++k) {
			if (careerType == 1) {
				// the player's team blinks
				if (cursor * 4 + order[k] != playerSlot || frameCounter % 10 < 5) {
					drawTeamBadge(graphics, slotTeams[cursor * 4 + order[k]], 26, top + 16 + k * 16);
				}
				drawText(graphics, "" + (k + 1), 56, top + 17 + k * 16, 2, 1, 0);

				for (int col = 1; col < 5; ++col) {
					drawText(graphics, "" + teamTable[cursor * 4 + order[k]][col], 46 + col * 28 + 10, top + 17 + k * 16, 2, 1, 0);
				}

				short diff = readShort(teamTable[cursor * 4 + order[k]], 5);
				drawText(graphics, "" + diff, 206 - 10, top + 17 + k * 16, 2, 1, 0);
			} else {
				if (order[cursor + k] != playerSlot || frameCounter % 10 < 5) {
					drawTeamBadge(graphics, slotTeams[order[k + cursor]], 26, top + 16 + k * 16);
				}

				drawText(graphics, "" + (cursor + k + 1), 56, top + 17 + k * 16, 2, 1, 0);

				for (int col = 1; col < 5; ++col) {
					drawText(graphics, "" + teamTable[order[k + cursor]][col], 46 + col * 28 + 10, top + 17 + k * 16, 2, 1, 0);
				}

				short diff = readShort(teamTable[order[k + cursor]], 5);
				drawText(graphics, "" + diff, 206 - 10, top + 17 + k * 16, 2, 1, 0);
			}
		}

		drawFrame(16, top, 206, 82);
	}

    /**
     * Draws the cup bracket. An even competitionIndex gives 8 entries per side, 16 px apart from y=95. An odd
     * competitionIndex gives 4 per side, 32 px apart from y=103, read from bracketSlots 16..23.
     */
    private static void drawBracket() {
        drawSeparator(85, 140);

        for(int i = 0; i < 8 / (1 + competitionIndex % 2); i++) {
            int y = 87 + 8 * (1 + competitionIndex % 2) + i * (16 + (competitionIndex % 2) * 16);

            int x = 37 + (competitionIndex % 2) * 10;
            graphics.setClip(0, 0, 240, 320);
            // 8355711 is 0x7F7F7F, the grey box behind each entry.
            graphics.setColor(8355711);
            graphics.fillRect(x - 15, y - 2, 45, 15);

            drawText(graphics, teamCodes[slotTeams[bracketSlots[(competitionIndex % 2) * 16 + i]]], x + 13, y + 3, 2, 2, 0);

            // The player's team blinks: its digit is drawn only when frameCounter % 10 is below 5,
            // so it is on for 5 frames and off for 5.
            if(bracketSlots[(competitionIndex % 2) * 16 + i] != selection[0] || frameCounter % 10 < 5) {
                drawTeamBadge(graphics, slotTeams[bracketSlots[(competitionIndex % 2) * 16 + i]], x + 16, y);
            }
            x = 203 - (competitionIndex % 2) * 10;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(8355711);
            graphics.fillRect(x - 30, y - 2, 45, 15);
            // Right-hand entries sit 8 (or 4) slots after the left ones, matching the per-side
            // count.
            drawText(graphics, teamCodes[slotTeams[bracketSlots[(competitionIndex % 2) * 16 + i + 8 / (1 + competitionIndex % 2)]]], x - 13, y + 3, 2, 0, 0);

            if(bracketSlots[(competitionIndex % 2) * 16 + i + 8 / (1 + competitionIndex % 2)] != selection[0] || frameCounter % 10 < 5) {
                drawTeamBadge(graphics, slotTeams[bracketSlots[(competitionIndex % 2) * 16 + i + 8 / (1 + competitionIndex % 2)]], x - 30, y);
            }
            graphics.setClip(0, 0, 240, 320);
        }
        graphics.setClip(0, 0, 240, 320);
        // bracketSlots holds the rounds in order. Level 4 is 0..15, level 3 is 16..23, level 2 is
        // 24..27 and the final is 28..29. The base (4-level)*(10-2*(4-level))*2 gives 0, 16 and 24
        // for levels 4, 3 and 2. Level 4 is skipped when competitionIndex is 1, because that bracket starts at
        // level 3.
        for(int level = 4; level > 0; level--) {
            if(competitionIndex == 1 && level == 4) {
                continue;
            }

            // Shift binds looser than minus, so this is 2 << (level-1): 16, 8, 4 or 2 stubs.
            for(int j = 0; j < 2 << level - 1; j++) {
                int side = j % 2;
                int xSign = side * 2 - 1;
                // A round counts as played once currentRound passes 6-level. The player's path is drawn
                // red, other winners yellow, and unplayed stubs blue-grey.
                if(currentRound > (6 - level)) {
                    if(level == 1) {
                        if(bracketSlots[28 + side] == selection[0]) {
                            graphics.setColor(255, 48, 0);
                        } else {
                            graphics.setColor(16776960);
                        }
                    } else if(bracketSlots[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * powersOfTwo[level - 1] + j / 2] == selection[0]) {
                        graphics.setColor(255, 48, 0);
                    } else {
                        graphics.setColor(16776960);
                    }
                } else {
                graphics.setColor(66, 113, 148);
                }
                int y1 = 8 * (powersOfTwo[4 - level] - 1) + j / 2 * powersOfTwo[4 + (4 - level)];
                int y2 = 8 * (powersOfTwo[4 - (level - 1)] - 1) + j / 2 / 2 * powersOfTwo[4 + (4 - (level - 1))];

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
                    if(bracketSlots[16 + (4 - level) * (10 - 2 * (4 - level)) + side * powersOfTwo[level - 2] + j / 2 / 2] == bracketSlots[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * powersOfTwo[level - 1] + j / 2] && currentRound > (6 - level + 1)) {
                        if(bracketSlots[16 + (4 - level) * (10 - 2 * (4 - level)) + side * powersOfTwo[level - 2] + j / 2 / 2] == selection[0]) {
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
     * Save layout: 0 currentRound, 1 playerSlot, 2 competitionSize, 3..226 teamTable (32×7), 227..258
     * bracketSlots, 259..322 matchResults, 323 difficulty, 324 skillLevel, 325..356 slotTeams, 357
     * eliminated, 358 lastResult, 359..368 coach name, 369 onward fixtureRounds.
     */
    private static void writeSaveState() {
        saveBuffer[0] = (byte)currentRound;
        saveBuffer[1] = (byte)playerSlot;
        saveBuffer[2] = (byte)competitionSize;
        for(int i = 0; i < 32; i++) {
            System.arraycopy(teamTable[i], 0, saveBuffer, 3 + i * 7, 7);
        }

        System.arraycopy(bracketSlots, 0, saveBuffer, 227, 32);
        System.arraycopy(matchResults, 0, saveBuffer, 259, 64);
        saveBuffer[323] = (byte)difficulty;
        saveBuffer[324] = (byte)skillLevel;
        for(int i = 0; i < 32; i++) {
            saveBuffer[325 + i] = slotTeams[i];
        }
        if(eliminated) {
            saveBuffer[357] = 1;
        } else {
            saveBuffer[357] = 0;
        }
        saveBuffer[358] = lastResult;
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
        // Only careerType 2 stores the schedule, competitionSize×competitionSize bytes. This needs the
        // 1393-byte buffer.
        if(careerType == 2) {
            for(int i = 0; i < competitionSize; i++) {
                System.arraycopy(fixtureRounds[i], 0, saveBuffer, 369 + i * competitionSize, competitionSize);
            }
        }
    }

    private static void readSaveState() {
        currentRound = saveBuffer[0];
        // The player's own team index is restored from the saved playerSlot.
        selection[0] = playerSlot = saveBuffer[1];
        groupIndex = playerSlot >> 2;
        competitionSize = saveBuffer[2];

        for(int i = 0; i < 32; i++) {
                System.arraycopy(saveBuffer, 3 + i * 7, teamTable[i], 0, 7);
        }
        System.arraycopy(saveBuffer, 227, bracketSlots, 0, 32);
        System.arraycopy(saveBuffer, 259, matchResults, 0, 64);
        difficulty = saveBuffer[323];
        /* minutes to milliseconds */
        matchLengthMillis = matchMinutes[difficulty] * 60 * 1000;
        skillLevel = saveBuffer[324];

        for(int i = 0; i < 32; i++) {
                slotTeams[i] = saveBuffer[325 + i];
        }
        eliminated = saveBuffer[357] == 1;
        lastResult = saveBuffer[358];
        coachName = "";
        for(int i = 0; i < 10; i++) {
            if((char)saveBuffer[359 + i] == '\0') {
                break;
            }
            coachName = new StringBuffer().append(coachName).append((char)saveBuffer[359 + i]).toString();
        }

        // fixtureRounds is sized by competitionSize, so it is reallocated only after competitionSize has been read
        // above.
        if(careerType == 2) {
            allocateLeagueTables();
            for(int i = 0; i < competitionSize; i++) {
                System.arraycopy(saveBuffer, 369 + i * competitionSize, fixtureRounds[i], 0, competitionSize);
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

    private static void allocateLeagueTables() {
        fixtureRounds = new byte[competitionSize][competitionSize];
        rankOrder = new byte[competitionSize];
    }

    private static void resetLeague() {
        currentRound = 0;
        for(int i = 0; i < competitionSize; i++) {
            for(int j = 0; j < 7; j++) {
                teamTable[i][j] = 0;
            }
        }
    }

    private static void initLeagueTeams() {
        for(int i = 0; i < competitionSize; i++) {
            slotTeams[i] = (byte)i;
        }
    }

    /**
     * Fills the upper triangle with the round (1..competitionSize-1) in which row meets col; the
     * diagonal and below stay 0. For competitionSize 4 this gives 0-1:1, 0-2:2, 0-3:3, 1-2:3, 1-3:2,
     * 2-3:1.
     */
    private static void buildLeagueSchedule() {
        int i;
        int j;
        for(i = 0; i < competitionSize; i++) {
            for(j = 0; j < competitionSize; j++) {
                fixtureRounds[i][j] = 0;
            }
        }

        for(byte col = 1; col < competitionSize; col++) {
            fixtureRounds[0][col] = col;
        }

        for(byte row = 1; row < competitionSize - 1; row++) {
            for(int col = row + 1; col < competitionSize; col++) {
                byte val = (byte)(fixtureRounds[row - 1][col] + 1);
                int retry = 0;

                do {
                    // Wraps into 1..competitionSize-1; for competitionSize 8, 8 becomes 1. A value bumped past
                    // the range by a conflict is wrapped on the next pass.
                    if(val > competitionSize - 1) {
                        val = (byte)(val - (competitionSize - 1));
                    }
                    boolean clash = false;
                    // Retries while team `row` already plays an earlier team in round val.
                    for(int earlierRow = 0; earlierRow < row; earlierRow++) {
                        if(fixtureRounds[earlierRow][row] != val) {
                            continue;
                        }
                        clash = true;
                        val++;
                        break;
                    }

                    if(!clash) {
                        retry = 1;
                    }
                } while(retry == 0);
                fixtureRounds[row][col] = val;
            }

        }

    }    private static void selectOpponent() {
        // Lists the current round's pairs (fixtureRounds equal to currentRound) as row/col at 4-byte stride,
        // and takes the player's partner as the opponent. If the player has no pair, selection[1]
        // keeps its old value.
        for(int i = 0; i < competitionSize * 2; i++) {
            matchResults[i] = -1;
        }
        int m = 0;

        for(byte row = 0; row < competitionSize; row++) {
            for(byte col = 0; col < competitionSize; col++) {
                if(fixtureRounds[row][col] != currentRound) {
                    continue;
                }
                matchResults[4 * m] = row;
                matchResults[4 * m + 1] = col;
                if(matchResults[m * 4] == selection[0]) {
                    selection[1] = matchResults[m * 4 + 1];
                } else if(matchResults[m * 4 + 1] == selection[0]) {
                    selection[1] = matchResults[m * 4];
                }
                m++;
            }

        }

        loadTeamRecord(1, slotTeams[selection[1]], 0);
    }

    private static void playLeagueRound() {
        fixtureCount = 0;
        for(int i = 0; i < competitionSize; i++) {
            for(int j = 0; j < competitionSize; j++) {
                if(fixtureRounds[i][j] != currentRound) {
                    continue;
                }
                // A result of 3 gives i 3 points, 2 gives each side 1, and anything else gives j
                // 3. Column 1 holds points, and the result columns are mirrored: 3 counts i in
                // column 2 and j in column 4.
                byte result = playFixture(i, j);
                teamTable[i][5 - result]++;
                teamTable[j][1 + result]++;
                if(result == 3) {
                    teamTable[i][1] += 3;
                } else if(result == 2) {
                    teamTable[i][1]++;
                    teamTable[j][1]++;
                } else {
                    teamTable[j][1] += 3;
                }
            }

        }

    }

    /**
     * rankOrder gets team indices sorted by points descending, ties broken by the short read from
     * bytes 5..6, higher first. teamTable itself is not reordered.
     */
    private static void rankLeagueTable() {
        byte points[] = new byte[competitionSize];
        short goalDifferences[] = new short[competitionSize];
        for(int i = 0; i < competitionSize; i++) {
            rankOrder[i] = (byte)i;
            points[i] = teamTable[i][1];
            goalDifferences[i] = readShort(teamTable[i], 5);
        }

        for(int i = 0; i < competitionSize; i++) {
            for(int j = i + 1; j < competitionSize; j++) {
                if(points[i] < points[j] || points[i] == points[j] && goalDifferences[i] < goalDifferences[j]) {
                    short heldPoints = points[i];
                    points[i] = points[j];
                    points[j] = (byte)heldPoints;
                    short heldRank = rankOrder[i];
                    rankOrder[i] = rankOrder[j];
                    rankOrder[j] = (byte)heldRank;
                    short heldDifference = goalDifferences[i];
                    goalDifferences[i] = goalDifferences[j];
                    goalDifferences[j] = heldDifference;
                }
            }

        }

        // leaguePosition is the player's 0-based table position.
        for(int i = 0; i < competitionSize; i++) {
            if(rankOrder[i] == selection[0]) {
                leaguePosition = i;
            }
        }

    }

    /**
     * Settings layout: 0..143 defaults, 144 score count, 145..264 ten scores at 12-byte stride,
     * 265 matchesPlayed, 266 linksVisited.
     */
    private static void packSettings() {
        for(int i = 0; i < 144; i++) {
            settingsBuffer[i] = teamStats[i];
        }

        settingsBuffer[144] = (byte)hallOfFameCount;
        for(int i = 0; i < 10; i++) {
            System.arraycopy(hallOfFame[i], 0, settingsBuffer, 145 + i * 12, 12);
        }

        settingsBuffer[265] = (byte)matchesPlayed;
        settingsBuffer[266] = linksVisited ? (byte)1 : 0;
    }

    private static void unpackSettings() {
        for(int i = 0; i < 144; i++) {
            teamStats[i] = settingsBuffer[i];
        }
        hallOfFameCount = settingsBuffer[144];
        for(int i = 0; i < 10; i++) {
                System.arraycopy(settingsBuffer, 145 + i * 12, hallOfFame[i], 0, 12);
        }
        matchesPlayed = settingsBuffer[265];
        linksVisited = settingsBuffer[266] == 1;
    }

    /**
     * true writes settings to record 1 of "game_sav"; false loads them, or creates that record
     * from the current values when the store is empty.
     */
    private static void syncSettings(boolean saving) {
        try {
            if(saving) {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                packSettings();
                recordStore.setRecord(1, settingsBuffer, 0, settingsBuffer.length);
            } else {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                if(recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, settingsBuffer, 0);
                    unpackSettings();
                } else {
                    packSettings();
                    recordStore.addRecord(settingsBuffer, 0, settingsBuffer.length);
                }
            }
            recordStore.closeRecordStore();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }    private static String formatDate(long timeMillis) {
        // Uses the current clock, not the argument. Date.toString ends with the 4-digit year and
        // has "MMM dd" at 4..10, so the result is year, space, month and day.
        Date date = new Date(System.currentTimeMillis());
        String text = date.toString();
        String year = text.substring(text.length() - 4, text.length());
        return new StringBuffer().append(year).append(' ').append(text.substring(4, 10)).toString();
    }

    /**
     * Keeps at most 10 entries, then persists them. coachName must not be null here.
     */
    private static void recordHighScore() {
        if(hallOfFameCount < 10) {
            // The type byte is (careerType-1)*3+competitionIndex; careerType 2 with competitionIndex 1 gives 4.
            hallOfFame[hallOfFameCount][0] = (byte)((careerType - 1) * 3 + competitionIndex);
            hallOfFame[hallOfFameCount][1] = slotTeams[selection[0]];
            for(int i = 0; i < 10; i++) {
                hallOfFame[hallOfFameCount][2 + i] = 0;
            }

            for(int i = 0; i < coachName.length(); i++) {
                hallOfFame[hallOfFameCount][2 + i] = (byte)coachName.charAt(i);
            }

            hallOfFameCount++;
        } else {
        // When full, the oldest entry 0 is dropped, the rest shift down and the new one goes in
        // slot 9.
        for(int i = 1; i < 10; i++) {
                System.arraycopy(hallOfFame[i], 0, hallOfFame[i - 1], 0, 12);
        }

            hallOfFame[9][0] = (byte)((careerType - 1) * 3 + competitionIndex);
            hallOfFame[9][1] = slotTeams[selection[0]];
            for(int i = 0; i < 10; i++) {
                hallOfFame[9][2 + i] = 0;
            }

            for(int i = 0; i < coachName.length(); i++) {
                hallOfFame[9][2 + i] = (byte)coachName.charAt(i);
            }
        }
        syncSettings(true);
    }

    private static void updateCheatMode() {
        if(!cheatEnabled) {
            // The key sequence restarts on the first frame.
            if(frameCounter == 1) {
                cheatKeyCount = 0;
            }
            /* a four-key sequence enables cheat mode; any other action key resets it */
            if(cheatKeyCount == 0 && wasPressed(1024) || cheatKeyCount == 1 && wasPressed(64) || cheatKeyCount == 2 && wasPressed(128) || cheatKeyCount == 3 && wasPressed(32)) {
                cheatKeyCount++;
            } else if(anyActionPressed()) {
                cheatKeyCount = 0;
            }
            if(cheatKeyCount == 4) {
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
        if(Match.state != 0) {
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
                matchPeriod = 4;
                endMatch();
                debugVisible = false;
            } else if(wasPressed(1)) {
            Match.startPlay(1, 1, 0, 0);
                // Scores for team 0 and moves the match to phase 2, as a real goal would.
                Match.teams[0].goals++;
                Match.phase = 2;
                Match.goalScored = true;
                debugVisible = false;
            } else if(wasPressed(2)) {
            Match.startPlay(1, 0, 0, 0);
            Match.teams[1].goals++;
            Match.phase = 2;
            Match.goalScored = true;
                debugVisible = false;
            } else if(wasPressed(64)) {
            Match.invaderDue = true;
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
        keysDown = 0;

        if(screenState == 4) {
            setState(2);
            setMenuState(3);
            dialogOpen = true;
        }
        if(menuState == 127) {
            dialogOpen = true;
        } else if(screenState == 2 && menuState == 50) {
            setMenuState(52);
        }
        try {
            stopTrack();
        } catch(Exception ex) {
            return;
        }
    }

    /**
     * The key states restart from zero after returning. The loading screen is redrawn only when returning
     * to state 5 after the first run.
     */
    protected final void showNotify() {
        isHidden = false;
        justShown = true;
        if(screenState == 5 && !firstRun) {
            redrawLoadingScreen = true;
        }
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
        previousKeys = 0;
    }
}
