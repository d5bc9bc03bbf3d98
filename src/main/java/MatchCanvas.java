/*
 * Runs the whole game on one full-screen canvas: run() repaints about every 80 ms, and each
 * paint() reads the key edges, acts on screenState (title and resource loading, sound prompt,
 * splash, match setup, match, menus) and counts ticks. Menu screens are chosen by changeScreen and
 * drawn and handled by paintMenu, while setScreen switches the top-level state; each resets its
 * own tick counter. A match frame runs the clock, the GameState and sprite updates and the camera,
 * then draws the pitch, the depth-sorted sprites and the HUD, all offset by cameraX and cameraY.
 * Game data comes from the jar files imgs.b, o.bin, s.bin and db.bin. Tournament progress lives in
 * dbData, formations and stage and is saved to a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static, so every instance shares them and the other game classes read the public
 * ones directly; run() paces the frames, keyPressed/keyReleased fill the key masks, and
 * hideNotify/showNotify pause the loop.
 */
public final class MatchCanvas extends FullCanvas implements Runnable {
	// Last computed projected point (see toIso/fromIso below)
	public static int isoX, isoY;

	// Cleared to leave the main loop
	private static boolean running = true;
	/**
	 * Incremented once per painted frame by run(). Blink phases use it modulo small numbers, and
	 * flashEndTime and blinkEndTime are frame numbers compared against it.
	 */
	public static long frameCount = 0;

	// Current screen, see setScreen()
	public static int screenState = 8;

	// Ticks since the last state change
	protected static int stateTicks = 0;

	// Cached splash / title screen images
	private static Image titleImage, splashImage;

	// Set while the players are drawn, so that they advance their animation
	public static boolean drawingField;

	/**
	 * Set at the start of every paint() call; the static drawing helpers draw through it, so they
	 * work only while paint() is running.
	 */
	private static Graphics gfx;

	// Table of localized strings
	public static String[] texts;

	// List of offset of image inside imgs.b
	static int[] imageOffsets;

	// Contents of imgs.b
	private static byte[] imageData;

	// Path of the main game data, o.bin
	private static String dataPath;
	static {
		// Also serves as the String whose getClass() supplies getResourceAsStream, and the leading
		// slash resolves the path from the jar root.
		dataPath = "/o.bin";
	}

	// Strip of the small team icons (10x6 pixels each)
	private static Image tileImage;

	// Ticks since the last menu screen change
	private static int animTick;

	// Current selection in menu
	private static int savedSelection = 0;
	/**
	 * One cursor shared by every menu: changeScreen resets it, moveSelection wraps it, and the
	 * round-results screen reuses it as a scroll offset.
	 */
	static int selection = 0;

	// Set while the pause menu is shown over a running match
	public static boolean extraTime = false;

	/**
	 * Tactic bytes that setupTeam reads from db and passes to the teams' setTactic.
	 */
	protected static int homeTactic = 0, awayTactic = 0;

	// First menu screen
	public static int defaultScreen = 201;
	/**
	 * Initialised from defaultScreen once, when the class loads, so later changes to defaultScreen
	 * do not reach it. paintMenu draws this screen while screenState is 2.
	 */
	private static int nextScreen = defaultScreen;

	// Type of the current match
	// 0 = single match
	// 1 = tournament
	static int matchMode = 0;

	/**
	 * Set by the quick match entry, so Back on the pre-match screen returns to the main menu
	 * instead of team selection; changeScreen(201) clears it.
	 */
	public static boolean quickStart;

	// Match length menu index
	static int lengthChoice = 1;

	// Team selection: current step and highlighted team
	static int selStep = 0, pickIndex = 0;

	// Team codes of the two teams of the next match
	static int homeCode = 0, awayCode = 1;

	// Colour set choices on the pre-match screen and their combined cursor
	static int homeFormIdx = 0, awayFormIdx = 0, formCursor = 0;

	// Current stage of the tournament
	// -1 = Before the group stage
	// 0-2 = Group matchdays
	// 3 = Quarter-finals
	// 4 = Semi-finals
	// 5 = Final
	// 6 = Tournament over
	static int stage;

	// Number of matches of the current round:
	// 8 for a group matchday
	// 4 for the quarter-finals
	// 2 for the semi-finals
	// 1 for the final
	static int roundSize;

	// Tournament fixtures: [group or round][match][team 1, team 2, goals 1, goals 2]
	static byte[][][] formations = new byte[4][6][4];
	/**
	 * Group shown on the group table. Left and right cycle it through 0-3, and in tournament mode
	 * changeScreen resets it to the player's group.
	 */
	static int groupSel;
	/**
	 * Set when the player's team is out. The knockout results step sets it before copying winners
	 * and clears it again if the team is among them.
	 */
	static boolean knockedOut;

	// The player shown on the pre-match screen
	private static Match currentMatch;

	// Used for scrolling animations in Settings / Credits pages
	private static int scrollY;

	/**
	 * Read in the static initialiser, so RealFootball.instance must already be set when this class
	 * is first used.
	 */
	private static final String appVersion = RealFootball.instance.getAppProperty("MIDlet-Version");

	/**
	 * Heights of the black title and soft-key bars on the menu and scrolling screens.
	 */
	public static int topBarHeight, bottomBarHeight;
	static {
		topBarHeight = 24;
		bottomBarHeight = 12;
	}
	// Group of the player's team in the tournament
	private static int myGroup;

	// Team Codes (from 0-15) of teams selected for the current Tournament,
	// four per group
	private static byte[] dbData = new byte[16];

	// Current half: 1-4, 99 for penalties
	public static int halfTime;

	/**
	 * Real milliseconds of the current half. advanceHalf zeroes it, and updateClock adds to it
	 * only while GameState.phase is 0.
	 */
	public static long elapsedMillis;
	/**
	 * Time of the last clock sample. updateClock restarts it on every frame it does not count, so
	 * pauses and other phases add nothing.
	 */
	private static long lastClockMillis;

	/**
	 * Display values. After its end-of-half test, updateClock adds 45 in half 2 and 15 in half 4.
	 */
	public static int minutes;
	public static int seconds;
	// Minute at which the current half ends
	public static int halfLength;

	// Set while the clock waits at the end of a half
	private static boolean clockPaused;

	// Current top/left position of the camera
	private static int maxCamX;
	/**
	 * Set by loadGameData to eight times the field size minus the 128-pixel view minus one; for
	 * example, 1392 gives 11136 - 129 = 11007.
	 */
	private static int maxCamY;
	/**
	 * Top-left screen pixel of the 128x128 view. drawPitch, drawPlayers and the HUD marker
	 * subtract it from every position.
	 */
	protected static int cameraX;
	protected static int cameraY;
	/**
	 * Last per-frame step of the following camera, used to stop it from reversing direction within
	 * a single frame.
	 */
	private static int stepX;

	private static int stepY;
	/**
	 * 0 picks the target anew each frame, and 2 runs a straight pan set up by focusOn. Any other
	 * value keeps following cameraTarget without choosing it again.
	 */
	private static int camMode;
	/**
	 * One-shot request: the next updateCamera jumps straight to the target and clears the flag.
	 */
	private static boolean snapCamera;
	private static Sprite cameraTarget;
	/**
	 * True when cameraTarget is the ball holder, so updateCamera may cast it to Match and add
	 * look-ahead in its direction.
	 */
	private static boolean followMatch;
	/**
	 * Top-left position the camera is heading for, already limited by the pitch edges and by
	 * maxCamX/maxCamY.
	 */
	private static int targetX;
	private static int targetY;
	/**
	 * In pan mode, the per-step velocity in 8.8 fixed point. In follow mode, the gap between the
	 * target's projected and stored screen positions, which limitStep uses as the step size.
	 */
	private static int velX;
	private static int velY;
	/**
	 * Steps taken since the pan started at (startX, startY); the pan position is the start plus
	 * velocity times stepCount, divided by 256.
	 */
	private static int stepCount;
	private static int startX;

	private static int startY;

	// Set when a camera pan has reached its target
	public static boolean cameraBlocked;
	static {
		cameraBlocked = false;
	}

	/**
	 * Replaced by 1392 x 504 in loadGameData before the camera limits are derived from it.
	 */
	private static int fieldW;
	private static int fieldH;
	static {
		fieldW = 100;
		fieldH = 50;
	}

	// Lines and elements to draw on the field
	private static final int[] pitchLines = new int[122];

	/**
	 * Frame counter that paces the ball's animation in drawPlayers.
	 */
	private static int playerTick = 0;

	// Banner shown at the top of the match screen, 10 means none
	public static int eventCode;
	// Text index of the banner and the tick when it ends
	public static int eventText, eventEnd;
	static {
		eventCode = 10;
	}

	private static Font smallFont;
	static {
		// System face, plain style, small size in the MIDP Font constants; used for the match
		// clock and score.
		smallFont = Font.getFont(0, 0, 8);
	}

	// Request a redraw of the score / player name areas
	public static boolean showScore, showName;

	/**
	 * Width in pixels of the power bar's filled part, 30 * power / 110.
	 */
	private static int timeBarWidth;

	// Timeout / enabled for blinking time bar timer
	public static long blinkEndTime;
	static {
		// Compared with frameCount, so it is a frame number rather than milliseconds.
		blinkEndTime = 0L;
	}
	/**
	 * The flag alone does not blink the bar: drawTimeBar blinks only while frameCount is below
	 * blinkEndTime, then clears the flag.
	 */
	public static boolean blinking;
	static {
		blinking = false;
	}

	// Timeout / enabled for the flashing of the full bar
	public static long flashEndTime;
	static {
		// Frame number; drawTimeBar sets it 120 frames ahead when the power bar fills.
		flashEndTime = 0L;
	}
	public static boolean flashing;
	static {
		flashing = false;
	}

	// Key masks: held, newly pressed this frame, held last frame and
	// released during the current frame
	private static int keyState;
	static {
		keyState = 0;
	}
	/**
	 * Keys that went down since the previous frame. updateKeys computes it at the start of paint,
	 * and isKeyPressed tests it.
	 */
	private static int keyPressedNow;
	static {
		keyPressedNow = 0;
	}
	/**
	 * Copy of keyState taken at the previous frame start, the reference for edge detection.
	 */
	private static int keyPrevState;
	static {
		keyPrevState = 0;
	}
	/**
	 * Keys released before any frame saw them pressed; clearKeys drops them at the end of the
	 * frame, so a short tap is still seen once.
	 */
	private static int keyReleasedMask;
	static {
		keyReleasedMask = 0;
	}

	/**
	 * When it equals 4, the star key no longer toggles showDebugInfo and the camera ignores the
	 * ball holder.
	 */
	public static int lastSoundScore;

	public static boolean showDebugInfo;
	static {
		showDebugInfo = false;
	}

	// Moving marker of the aiming bar
	public static int sliderX;
	static {
		// drawSliderBar keeps it between 83 and 123, so the first update lifts the initial 0 to
		// 83.
		sliderX = 0;
	}
	public static boolean sliderRight;
	static {
		sliderRight = true;
	}
	public static boolean showSlider;
	static {
		showSlider = false;
	}

	// Used by randomRange() below
	private static Random random;
	static {
		random = new Random();
	}

	public static int unusedLimit;
	static {
		unusedLimit = 5 - 1 + 225;
	}

	// Contents of db.bin
	static byte[] db;

	// Three-letter team abbreviations
	private static String[] teamAbbrevs;
	static {
		// Index 0 is the home team and 1 the away team, filled by setupTeam. teamNames,
		// playerNames, teamStats and the two halves of playerCodes use the same split.
		teamAbbrevs = new String[2];
	}

	// Full team names
	static String[] teamNames;

	static {
		teamNames = new String[2];
	}
	// Name of the 11 players of each team
	public static String[][] playerNames;
	static {
		playerNames = new String[2][11];
	}

	// Six bytes per player, 11 players for each of the 2 teams
	public static byte[] playerCodes;
	static {
		// 132 = 2 teams x 11 players x 6 bytes. Bytes 0-3 are four ratings stored as 3 minus the
		// 2-bit db value, byte 4 is a random 0-4, and byte 5 is the look byte that setupTeam
		// replaces with an animation index.
		playerCodes = new byte[132];
	}

	// Team stats (attack / defense)
	public static byte[][] teamStats;
	static {
		// Each entry is a 2-bit value 0-3, drawn on the team selection screen as a bar of 6 +
		// value tenths.
		teamStats = new byte[2][2];
	}

	// Sound block from the .jar
	static boolean soundOn;
	static {
		soundOn = true;
	}
	/**
	 * Built by loadSounds, one entry per sound in s.bin; playSound indexes it directly.
	 */
	static Sound[] sounds;
	/**
	 * The last sound started, so stopSound and nextKickOff can check it and stop it.
	 */
	static Sound currentSound;
	static {
		currentSound = null;
	}
	static int soundCount;
	/**
	 * 0, 1 or 2; pickInt and pickBool return their first, second or third argument to match.
	 */
	public static int difficulty = 0;

	// Real time in milliseconds that maps to 90 game minutes
	private static int halfMillis;
	static {
		// The default 300000 ms gives 18 game seconds per real second, so a 45-minute half lasts
		// 150 real seconds.
		halfMillis = 5 * 60 * 1000;
	}

	// Whether a draw after regular time goes on to extra time, and a draw
	// after extra time goes on to penalties
	private static boolean kickoffHome;
	private static boolean kickoffAway;
	static {
		// Kept equal. They are true by default, toggled from the match options, and set by the
		// pre-match screen to false for tournament group games and true for knockout games.
		kickoffHome = true;
		kickoffAway = true;
	}

	public static final byte[] unusedBytes;
	static {
		byte[] values = { 3, 5, 7, 10, 20 };
		unusedBytes = new byte[693];
	}

	// Buttons combo to enter cheat mode
	private static int cheatStep;
	/**
	 * Once set it stays set for the session: the main menu shows a notice and the star key opens
	 * the in-match overlay.
	 */
	private static boolean cheatEnabled;

	/**
	 * While true, a match frame draws only the overlay and runs no simulation.
	 */
	private static boolean cheatMenuOpen;

	// Project a 3D point x/y/z to the isometric screen space
	public static final void toIso(int x, int y, int z) {
		// Both terms are scaled down by two 8-bit shifts. For example, (0, 0, 0) lands on (693,
		// 252) and x = 65536 lands on (896, 185). The result goes into isoX/isoY, so read it
		// before the next call.
		isoX = 693 + ((y * 200 >> 8) + (x * 203 >> 8) >> 8);
		isoY = 252 + ((y * 67 >> 8) + ((x * -67 >> 8) - (z * 85 >> 7)) >> 8);
	}

	// Convert 2D x/y isometric coordinate to its 3D (z = 0) equivalent
	public static final void fromIso(int x, int y) {
		// -27001 is minus the determinant 203*67 + 200*67 of the x/y coefficients used in toIso,
		// and the screen point (693, 252) maps back to (0, 0). The result overwrites isoX/isoY.
		isoX = (((y - 252) * 200 - (x - 693) * 67) << 8) / (-27001);
		isoY = (((x - 693) * -67 - (y - 252) * 203) << 8) / (-27001);
	}

	/**
	 * Each pass calls repaint, waits in serviceRepaints until paint() has finished, then yields
	 * until 80 ms after the pass began, for at most about 12.5 frames per second. frameCount
	 * counts only painted frames, and while paused the loop just yields. Clearing running through
	 * exitGame ends the loop, and this thread then destroys the MIDlet.
	 */
	public final void run() {
		final long FRAME_DELAY = 80L;
		long endTime;

		while (running) {
			if (!paused) {
				endTime = System.currentTimeMillis() + FRAME_DELAY;
				repaint();
				serviceRepaints();
				while (System.currentTimeMillis() < endTime) {
					Thread.yield();
				}

				frameCount++;
			} else
				Thread.yield();
		}

		RealFootball.instance.destroyApp(true);
		RealFootball.instance = null;
	}

	/**
	 * Sound errors are ignored, so the loop is always told to stop.
	 */
	private static void exitGame() {
		try {
			stopSound();
		} catch (Exception ex) {
		}
		running = false;
	}

	/**
	 * States: 8 loading title, 10 sound prompt, 9 splash, 2 menus through nextScreen, 3 match
	 * setup, 4 match. Entering 2 builds the preview player for the pre-match screen. Entering 4
	 * drops it and asks for a full redraw of the score and name strips. Entering 9 loads the
	 * splash, which needs imgs.b still in memory.
	 */
	public static final void setScreen(int nextState) {
		screenState = nextState;
		stateTicks = 0;
		if (screenState == 2) {
			currentMatch = new Match();
			currentMatch.animation = Animation.all[0];
		} else if (screenState == 4) {
			currentMatch = null;
			showScore = true;
			showName = true;

		} else if (screenState == 9 && splashImage == null)
			splashImage = loadSprite(4);
	}

	/**
	 * Key edges are computed before the state handler and pending releases are applied after it,
	 * so a handler sees a press only on the frame it first appears. stateTicks counts frames since
	 * the last setScreen.
	 */
	protected final void paint(Graphics g) {
		gfx = g;

		updateKeys();

		switch (screenState) {
		case 8:
			// The first frame only loads imgs.b and the title image and draws nothing; later
			// frames show the title.
			if (titleImage == null) {
				loadImages();
				titleImage = loadSprite(3);
			} else {
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				g.drawImage(titleImage, 64, 50, 17);
			}

			// Resources are loaded one step per frame while the title is shown
			if (stateTicks == 2) {
				loadGameData();
				texts[1] = (new StringBuffer()).append(texts[1]).append(" ")
						.append(appVersion).toString();
				System.gc();
			}
			if (stateTicks == 4)
				loadSounds();
			if (stateTicks == 6)
				loadDb();
			if (stateTicks == 8)
				tileImage = loadSprite(1);
			// After 40 frames, about 3.2 s at 80 ms each, the title image is released and the
			// sound prompt follows.
			if (stateTicks >= 40) {
				titleImage = null;
				setScreen(10);
				System.gc();
			}
			break;
		case 10:
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xF9F49B);
			g.drawString(texts[27], 64, 42, 33);
			g.drawString(texts[28], 64, 46, 17);
			g.setColor(0x00FF9700);
			// The highlight bar switches between the two rows at y 73 and y 87.
			g.fillRoundRect(13, selection == 0 ? 73 : 87, 102, 12, 4, 4);
			g.setColor(0xFFFFFF);
			// Proportional face, plain, small. Anchors used in this file: 17 top/centre, 20
			// top/left, 24 top/right, 33 bottom/centre, 36 bottom/left, 40 bottom/right.
			g.setFont(Font.getFont(64, 0, 8));
			g.drawString(texts[62], 64, 75, 17);
			g.drawString(texts[63], 65, 89, 17);
			g.drawString(texts[30], 127, 127, 40);

			moveSelection(2);
			// The right soft key or fire confirms. The first item turns sound on and plays sound
			// 10.
			if (isKeyPressed(8192) || isKeyPressed(256)) {
				soundOn = selection == 0;
				setScreen(9);
				selection = 0;

				if (soundOn)
					playSound(10);
			}
			break;
		// Splash screen, reached only once after the sound prompt.
		case 9:
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(splashImage, 64, 20, 17);
			g.setFont(Font.getFont(64, 0, 8));
			g.setColor(0xFFFFFF);
			g.drawString(texts[6], 64, 116, 17);
			// The prompt is orange except on every fifth frame, when it turns white.
			g.setColor(stateTicks % 5 != 0 ? 0x00FF9700 : 0x00FFFFFF);
			g.drawString(texts[100], 64, 96, 17);
			// Fire releases the splash image and the whole imgs.b buffer. From here on loadSprite
			// returns null, so every image still needed must already be decoded.
			if (isKeyPressed(256)) {
				splashImage = null;
				imageData = null;
				imageOffsets = null;
				setScreen(2);
				System.gc();
			}
			break;
		// Lasts one frame: the match is reset, any sound is stopped, and state 4 begins.
		case 3: // Match loading
			resetMatch();
			stopSound();
			setScreen(4);
			break;
		case 4: {
			// With the overlay open the whole frame ends here, so the clock, players and camera
			// stay frozen.
			if (cheatEnabled) {
				cheatMenu();
				if (cheatMenuOpen)
					break;
			}
			// Simulation and camera run before drawing, so the pitch, sprites and HUD all use the
			// same cameraX and cameraY.
			updateClock();
			updatePlayers();
			updateCamera(false);
			drawPitch();
			// Lets drawPlayers advance animations. The clip keeps the field to rows 14-113,
			// between the HUD strips.
			drawingField = true;
			g.setClip(0, 14, 128, 100);
			drawPlayers();
			drawingField = false;
			// Goal sprites are drawn after the players so they cover them. They are skipped only
			// when the phase is outside 0-2, subPhase is 3 and phaseTicks is below 10010.
			if (GameState.phase == 0 || GameState.phase == 1 || GameState.phase == 2
					|| GameState.subPhase != 3 || GameState.phaseTicks >= 10010) {
				Sprite.homeGoal.draw(g, cameraX, cameraY, Match.controlled);
				Sprite.awayGoal.draw(g, cameraX, cameraY, GameState.opponent);
			}
			resetClip();
			drawHud();
			// One-frame requests: drawHud repaints the score and name strips only on frames where
			// these are set, and they are cleared here.
			if (showScore)
				showScore = false;

			if (showName)
				showName = false;

			drawSliderBar();
			// Star toggles the debug flag unless lastSoundScore is 4.
			if (lastSoundScore != 4 && isKeyPressed(2048))
				showDebugInfo = !showDebugInfo;

			// The right soft key pauses: menu state with the pause menu, with extraTime marking
			// that a match is underneath.
			if (isKeyPressed(8192)) {
				setScreen(2);
				changeScreen(217);
				extraTime = true;
			}
			break;
		}
		case 2: // Menu screens
			paintMenu();
			break;
		}

		stateTicks++;
		clearKeys();
	}

	/**
	 * imgs.b starts with a little-endian count n, then n offsets, and the image data follows that
	 * 4*(n+1)-byte header; at most 4000 bytes are read. For example, n = 5 gives a 24-byte header,
	 * so an offset of 0 becomes byte 24. A second call returns at once while the data is held.
	 */
	private static void loadImages() {
		if (imageData != null) {
			return;
		}
		imageData = new byte[4 * 1000];
		readFileInto("/imgs.b", imageData);
		imageOffsets = new int[readInt(imageData, 0)];
		final int headerSize = 4 * (imageOffsets.length + 1);

		// Offsets in the file are relative to the end of the header
		for (int i = 0; i < imageOffsets.length; i++)
			imageOffsets[i] = headerSize + readInt(imageData, 4 * i + 4);
	}

	/**
	 * An image runs from its offset to the next one, so index must be below imageOffsets.length -
	 * 1. Returns null once the splash screen has released the data.
	 */
	public static final Image loadSprite(int index) {
		if (imageData == null)
			return null;
		final int imgLen = imageOffsets[index + 1] - imageOffsets[index];
		final Image img = Image.createImage(imageData, imageOffsets[index],
				imgLen);
		return img;
	}

	/**
	 * o.bin is read in one pass with big-endian DataInputStream reads: a skipped table, the
	 * strings, 12 skipped bytes, the sprites, the animations, then 122 pitch-geometry shorts.
	 * Exceptions are caught here, so everything after a failed read keeps its previous value.
	 */
	private static void loadGameData() {
		try {
			final DataInputStream dis = new DataInputStream(dataPath.getClass()
					.getResourceAsStream(dataPath));

			// Skip the leading table (4 bytes per entry)
			dis.skipBytes(dis.readUnsignedShort() * 4);
			loadStrings(dis);

			dis.skip(12L);

			fieldW = 1392;
			fieldH = 504;
			// With 1392 x 504 this gives 11007 and 3903, so the 128-pixel view stays inside 8x the
			// field size.
			maxCamX = (fieldW << 3) - 128 - 1;
			maxCamY = (fieldH << 3) - 128 - 1;

			loadTeams(dis);
			loadPlayers(dis);
			for (int i = 0; i < pitchLines.length; i++)
				pitchLines[i] = dis.readShort();

			dis.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * The offset table can be skipped because readUTF reads each string's own length prefix, so
	 * the strings are taken in order.
	 */
	private static void loadStrings(DataInputStream dis) throws Exception {
		int stringsCount = dis.readUnsignedShort();

		// Skip the offset table (4 bytes per string)
		dis.skipBytes(stringsCount * 4);
		texts = new String[stringsCount];
		// Actual strings data
		for (int ti = 0; ti < stringsCount; ti++)
			texts[ti] = dis.readUTF();
	}

	// Load the sprites of the field
	private static void loadTeams(DataInputStream dis) throws Exception {
		// Skips a table of 4-byte entries whose count comes first, then lets Sprite read the
		// sprite list.
		final int teamStreamOffset = 4 * dis.readUnsignedShort();
		dis.skipBytes(teamStreamOffset);
		Sprite.load(dis);
	}

	// Load the animations and attach them to the sprites
	private static void loadPlayers(DataInputStream dis) throws Exception {
		// Each animation record has 2 leading bytes that are skipped. Sprites must already be
		// loaded, because each one is then bound to the animation whose index equals its kind.
		int animationCount;
		Animation.all = new Animation[animationCount = dis.readUnsignedShort()];
		for (int index = 0; index < animationCount; index++) {
			dis.skipBytes(2);
			Animation.all[index] = new Animation();
			Animation.all[index].load(dis);
		}
		for (int i = 0; i < Sprite.count; i++)
			Sprite.all[i].animation = Animation.all[Sprite.all[i].kind];
	}

	// Switch to another menu screen and prepare its state
	private static void changeScreen(int newScreen) {
		// Resets the screen's tick and the menu cursor. paintMenu reads nextScreen once per frame,
		// so the new screen appears on the next frame.
		nextScreen = newScreen;
		animTick = 0;

		// The in-game sound menu starts on its second item
		selection = newScreen == 216 ? 1 : 0;

		// Find the group of the player's team
		if (matchMode == 1) {
			// The group is the team's position in dbData divided by 4. If the team is not found,
			// myGroup keeps its old value.
			for (int i = 0; i < dbData.length; i++) {
				if (homeCode == dbData[i]) {
					myGroup = i / 4;
					break;
				}
			}
			groupSel = myGroup;
		}

		// Plays sound 5 when the home side did not lose, otherwise sound 4.
		if (newScreen == 210) { // Final result
			if (GameState.home.goals >= GameState.away.goals)
				playSound(5);
			else
				playSound(4);
		} else if (newScreen == 217) { // Pause menu
			extraTime = true;

		} else if (newScreen == 201) { // Returning to menu
			selection = savedSelection;
			kickoffHome = true;
			kickoffAway = true;
			quickStart = false;
		} else if (newScreen == 208) { // Pre-match screen
			awayFormIdx = 0;
			homeFormIdx = 0;
			formCursor = 0;
			// Both teams are reloaded with colour set 0, matching the reset choices.
			setupTeam(0, homeCode, homeFormIdx);
			setupTeam(1, awayCode, awayFormIdx);
		} else if (newScreen == 205 || newScreen == 215) // Scrolling texts
		{
			// The text starts just above the 12-pixel bottom bar, at y 116.
			scrollY = 128 - bottomBarHeight;
		}
	}

	/**
	 * Correct for any currItem from -itemCount upward, which covers the single steps used here:
	 * (-1 + 6) % 6 = 5 and (6 + 6) % 6 = 0.
	 */
	private static int wrapIndex(int currItem, int itemCount) {
		return (currItem + itemCount) % itemCount;
	}

	/**
	 * Down (16) moves forward and up (1) moves back, wrapping at both ends. The ++ and -- also
	 * assign selection, but the result then overwrites it.
	 */
	static final void moveSelection(int nbItems) {
		if (isKeyPressed(16))
			selection = wrapIndex(++selection, nbItems);
		else if (isKeyPressed(1))
			selection = wrapIndex(--selection, nbItems);
	}

	/**
	 * Clears the screen, then draws and handles the screen in nextScreen, then counts animTick.
	 * Keys act on the frame they are pressed, but a screen chosen here is drawn from the next
	 * frame.
	 */
	private static void paintMenu() {
		final int targetState = nextScreen;
		gfx.setClip(0, 0, 128, 128);
		gfx.setColor(0);
		gfx.fillRect(0, 0, 128, 128);
		switch (targetState) {
		case 201: // Main menu
			drawHeader(texts[48], false, false, false);
			gfx.setColor(0xFFFFFF);
			gfx.drawString(texts[30], 127, 127, 40);
			// Six items, texts[31] to texts[36], 13 pixels apart.
			for (int i = 0; i < 6; i++)
				drawMenuItem(texts[31 + i],
						i == selection ? 0x01 : 0, 20, 30 + i * 13, true);

			moveSelection(6);
			if (isKeyPressed(256) || isKeyPressed(8192)) {
				savedSelection = selection;
				switch (selection) {
				case 0:
					// Quick match: five-minute length, middle difficulty, single-match mode and
					// two different random teams. randomRange is inclusive, so 0-15 covers all 16
					// teams.
					quickStart = true;
					lengthChoice = 1;
					difficulty = 1;
					matchMode = 0;
					homeCode = randomRange(0, 15);
					do {
						awayCode = randomRange(0, 15);
					} while (homeCode == awayCode);
					changeScreen(208);
					break;
				case 1:
					matchMode = 0;
					changeScreen(202);
					break;
				case 2:
					matchMode = 1;
					stage = -1;
					knockedOut = false;
					// Loads any saved tournament so the next screen can offer Continue when stage
					// is not -1.
					saveOrLoad(false);
					changeScreen(203);
					break;
				case 3:
					changeScreen(204);
					break;
				case 4:
					changeScreen(205);
					break;
				case 5:
					changeScreen(216);
					break;
				}
			}
			cheatCheck();
			break;
		case 202: { // Match options
			drawHeader(texts[70], true, true, false);
			// lengthChoice 0-5 maps to 3, 5, 7, 10, 15 and 20 minutes.
			int matchLength = lengthChoice >= 3 ? -5 + lengthChoice * 5
					: 3 + lengthChoice * 2;
			drawMenuItem(
					(new StringBuffer()).append(
							Integer.toString(matchLength)).append(
							texts[38]).toString(),
					selection == 0 ? 0x02 : 0, 20, 40, true);
			drawMenuItem(texts[55 + difficulty], selection == 1 ? 0x02 : 0,
					20, 60, true);
			// The third item toggles extra time and penalties for single matches; both flags are
			// kept equal.
			if (matchMode == 0) { // Only available in single matchs
				drawMenuItem(texts[25], selection == 2 ? 0x02 : 0, 20, 80,
						true);
				gfx.drawString(texts[62 + (kickoffHome ? 0 : 1)], 100, 82, 17);
				moveSelection(3);
			} else {
				moveSelection(2);
			}

			// Left and right change the value under the cursor; the break skips the confirm test
			// for this frame.
			if (isKeyPressed(64) || isKeyPressed(4)) {
				if (selection == 0) {
					lengthChoice = wrapIndex(lengthChoice
							+ (isKeyPressed(64) ? -1 : 1), 6);
				} else if (selection == 1) {
					difficulty = wrapIndex(difficulty
							+ (isKeyPressed(64) ? -1 : +1), 3);
				} else if (selection == 2 && matchMode == 0) {
					kickoffHome = !kickoffHome;
					kickoffAway = kickoffHome;
				}
				break;
			}
			if (isKeyPressed(256) || isKeyPressed(8192)) {
				// Save Minute Choice
				halfMillis = 60 * 1000 * matchLength;
				selStep = 0;
				pickIndex = 0;
				changeScreen(206);
				// The preview starts on team 0 for the home pick.
				setupTeam(0, pickIndex, 0);
			} else if (isKeyPressed(4096)) {
				changeScreen(201);
			}
			break;
		}
		case 203: // New tournament | Continue tournament
			drawHeader(texts[33], true, true, false);
			drawMenuItem(texts[39], selection == 0 ? 1 : 0, 64, 40, false);
			// Without a saved tournament the cursor cannot leave item 0.
			if (stage != -1) {
				drawMenuItem(texts[40], selection == 1 ? 1 : 0, 64, 60, false);
				moveSelection(2);
			}
			if (isKeyPressed(256) || isKeyPressed(8192)) {
				if (selection == 0) {
					stage = -1;
					knockedOut = false;

					// Put the 16 teams in a random order
					int i = 0;
					// Shuffle: each pick starts at a random code and probes upward modulo 16 until
					// it finds one not yet taken, so dbData ends up holding every code 0-15 once.
					// Slots 4g to 4g+3 form group g.
					while (i < 16) {
						int candidate = randomRange(0, 15);
						while (true) {
							boolean taken = false;
							for (int j = 0; j < i; j++) {
								if (dbData[j] == (byte) candidate) {
									taken = true;
									break;
								}
							}
							if (!taken) {
								dbData[i] = (byte) candidate;
								i++;
								break;
							}
							candidate++;
							candidate = wrapIndex(candidate, 16);
						}
					}

					// Round-robin pairings inside a group of 4 teams
					byte[][] formTable = { { 0, 1 }, { 2, 3 }, { 0, 2 },
							{ 1, 3 }, { 0, 3 }, { 1, 2 } };

					// The six pairings make every pair of the four slots meet once. Matchday k
					// uses rows 2k and 2k+1, so day 0 is 0-1 and 2-3, day 1 is 0-2 and 1-3, and
					// day 2 is 0-3 and 1-2.
					for (int group = 0; group < 4; group++) {
						for (int id = 0; id < 6; id++) {
							formations[group][id][0] = dbData[group * 4
									+ formTable[id][0]];
							formations[group][id][1] = dbData[group * 4
									+ formTable[id][1]];
						}
					}
					// Nothing is saved yet; picking the team on the selection screen moves stage
					// to 0 and saves.
					changeScreen(202);
				}
				// Continue the saved tournament
				else {
					setupTeam(0, homeCode, 0);
					// An unfinished tournament resumes on the group table up to stage 3, where
					// that table decides qualification, and on the bracket after that.
					if (!knockedOut && stage != 6) {
						if (stage < 4)
							changeScreen(211);
						else
							changeScreen(212);
					} else {
						changeScreen(207);
					}
				}
			} else if (isKeyPressed(4096)) {
				changeScreen(201);
			}
			break;
		case 204: // Settings menu
			drawHeader(texts[34], true, selection == 1, false);
			drawMenuItem(texts[50], selection == 0 ? 0x02 : 0, 20, 40, true);
			// Shows texts[64] when sound is on and texts[65] when it is off.
			gfx.drawString(texts[64 + (soundOn ? 0 : 1)], 100, 42, 17);
			drawMenuItem(texts[51], selection == 1 ? 0x01 : 0, 20, 60, true);
			moveSelection(2);
			if (isKeyPressed(64) || isKeyPressed(4)) {
				if (selection == 0) {
					soundOn = !soundOn;
					if (!soundOn) {
						stopSound();
					}
				}
			} else if (isKeyPressed(256) || isKeyPressed(8192)) {
				if (selection == 1) {
					changeScreen(215);
				}
			} else if (isKeyPressed(4096)) {
				// Back returns to the pause menu when the settings were opened from a match.
				if (extraTime)
					changeScreen(217);
				else
					changeScreen(201); // Main menu
			}
			break;
		case 205: // Scrolling text
			drawScrollingText(9);
			if (isKeyPressed(4096) || isKeyPressed(256)) {
				changeScreen(201);
			}
			break;
		case 216: { // Quit confirmation
			// The title depends on whether a match is paused underneath; the cursor starts on item
			// 1, the one that goes back.
			drawHeader(extraTime ? texts[54] : texts[36], true, true, false);

			drawMenuItem(texts[62], selection == 0 ? 1 : 0, 20, 40, true);
			drawMenuItem(texts[63], selection == 1 ? 1 : 0, 20, 60, true);
			moveSelection(2);
			if (isKeyPressed(256) || isKeyPressed(8192)) {
				if (selection == 1) {
					if (extraTime)
						changeScreen(217);
					else
						changeScreen(201);
				} else {
					// Item 0 confirms. From a paused match it drops back to the main menu without
					// a result; otherwise it ends the application.
					if (extraTime) {
						pickIndex = 0;
						changeScreen(201);
						// setScreen(2) leaves the match state and builds a fresh preview player;
						// nextScreen is already 201.
						setScreen(2);
						playSound(10);
						extraTime = false;
					} else {
						exitGame();
					}
				}
			} else if (isKeyPressed(4096)) {
				if (extraTime)
					changeScreen(217);
				else
					changeScreen(201);
			}
			break;
		}
		case 206: { // Team selection
			drawHeader(texts[74], true, true, false);
			drawMenuItem("", 2, 20, 97, true);
			// Four icons per page: base rounds pickIndex down to a multiple of 4. For example, 6
			// gives base 4, icons 4-7, and the cursor at x = 24 + 2 * 22 = 68.
			int base = (pickIndex / 4) * 4;
			gfx.setColor(0);
			for (int line = 0; line < 4; line++) {
				drawPlayerIcon(25 + line * 22, 100, base + line);
			}
			if (selStep > 0) {
				// While the away team is being picked, the home team is outlined in yellow if it
				// is on this page.
				if (homeCode - base >= 0 && homeCode - base < 4) {
					gfx.setColor(0xFFF200);
					gfx.drawRect(24 + (homeCode - base) * 22, 99, 11, 7);
				}
			}
			// Blink cursor
			if (animTick % 5 == 0)
				gfx.setColor(0x00FF9700);
			else
				gfx.setColor(0xFFFFFF);
			gfx.drawRect(24 + (pickIndex - base) * 22, 99, 11, 7);
			gfx.setColor(0xFFFFFF);

			gfx.drawString(texts[66], 55, 55, 20);
			gfx.drawString(texts[67], 55, 71, 20);
			gfx.drawString(teamNames[0], 32, 37, 17);
			// 6 + rating gives 6-9 tenths of the bar.
			drawStaminaBar(17, 57, 6 + (teamStats[0][0]));
			drawStaminaBar(17, 73, 6 + (teamStats[0][1]));

			if (selStep > 0) {
				gfx.setColor(0xFFFFFF);
				gfx.drawString(teamNames[1], 96, 37, 17);
				drawStaminaBar(82, 57, 6 + (teamStats[1][0]));
				drawStaminaBar(82, 73, 6 + (teamStats[1][1]));
			}
			if (isKeyPressed(64) || isKeyPressed(4)) {
				// The team already picked as home is skipped by stepping once more in the same
				// direction, so the away team always differs from it.
				pickIndex = wrapIndex(pickIndex += isKeyPressed(64) ? -1 : 1,
						16);
				if (selStep == 1 && pickIndex == homeCode) {
					pickIndex = wrapIndex(pickIndex += isKeyPressed(64) ? -1
							: 1, 16);
				}
				setupTeam(selStep, pickIndex, 0);
			} else if (isKeyPressed(256) || isKeyPressed(8192)) {
				// A tournament needs only the player's team; the first pick starts stage 0 and
				// saves it.
				if (selStep == 0 && matchMode == 1) {
					homeCode = pickIndex;
					if (stage == -1) {
						stage = 0;
						saveOrLoad(true);
					}
					changeScreen(207);
				} else if (selStep == 0) {
					homeCode = pickIndex;
					selStep++;
					// The away preview starts at team 0, or at 1 if the home team is 0.
					pickIndex = pickIndex == 0 ? 1 : 0;
					setupTeam(1, pickIndex, 0);
				} else if (selStep == 1) {
					awayCode = pickIndex;
					selStep++;
					changeScreen(208);
				}
			} else if (isKeyPressed(4096)) {
				if (selStep == 1) {
					selStep = 0;
					pickIndex = homeCode;
					setupTeam(0, pickIndex, 0);
				} else
					changeScreen(202); // Match options
			}
			break;
		}
		case 207: // Tournament messages
			drawBackground(true);
			gfx.setColor(0xF9F49B);
			if (stage == 0) {
				gfx.drawString(texts[23], 64, 44, 17);
				gfx.drawString(texts[24], 64, 66, 17);
			} else if (knockedOut) {
				gfx.drawString(texts[83], 64, 57, 17);
			} else if (stage == 6) { // Tournament won
				// The sound plays on the second frame of this screen, since animTick is 0 during
				// the first.
				if (animTick == 1)
					playSound(10);
				gfx.setColor(0x195807);
				gfx.fillRect(0, 0, 128, 128);
				gfx.setColor(0xF9F49B);
				gfx.drawString(texts[84], 64, 34, 17);
				gfx.drawString(texts[85], 64, 56, 17);
				gfx.drawString(texts[86], 64, 78, 17);
			} else {
				gfx.drawString(texts[23], 64, 34, 17);
				gfx.drawString(texts[24], 64, 56, 17);
				gfx.drawString(texts[84], 64, 78, 17);
			}
			gfx.setColor(0xFFFFFF);
			gfx.setFont(Font.getFont(64, 0, 8));
			gfx.drawString(texts[60], 127, 127, 40);
			// Confirm acts only when the team is knocked out or at stage 0, 3 or 6.
			if (isKeyPressed(256) || isKeyPressed(8192)) {
				if (knockedOut) {
					changeScreen(201);
				} else if (stage == 3 || stage == 6) {
					changeScreen(212);
				} else if (stage == 0) {
					changeScreen(211);
				}
			}
			break;
		case 208: /* Pre-match options */
			if (matchMode == 1) {
				drawHeader(texts[73], false, true, false);
				// In a tournament the left soft-key label is drawn with texts[49]; Back still
				// returns to the main menu.
				gfx.drawString(texts[49], 1, 127, 36);
			} else {
				drawHeader(texts[73], true, true, false);
			}
			gfx.setColor(0xFFFFFF);
			gfx.drawString(teamAbbrevs[0], 37, 43, 24);
			drawPlayerIcon(42, 44, homeCode);
			drawPlayerIcon(76, 44, awayCode);
			gfx.drawString(teamAbbrevs[1], 91, 43, 20);
			drawMenuItem(texts[58 + homeFormIdx], 2, 23, 97, true);
			gfx.drawString(texts[58 + awayFormIdx], 105, 99, 24);

			gfx.setColor(0xFFFFFF);

			// Show one player of each team with the chosen colours
			currentMatch.setAnimation(26, false);
			// The preview player runs animation 26 and is drawn twice: playerCodes[59] is the look
			// byte of home player 9 (0*66 + 9*6 + 5), and playerCodes[125] is that of away player
			// 9 (66 + 59).
			currentMatch.animate();
			currentMatch.animation.draw(gfx, 37, 80, currentMatch.frameSet, currentMatch.frame,
					currentMatch.facing, playerCodes[59]);
			currentMatch.animation.draw(gfx, 91, 80, currentMatch.frameSet, currentMatch.frame,
					currentMatch.facing, playerCodes[125]);
			if (isKeyPressed(64) || isKeyPressed(4)) {
				if (isKeyPressed(64)) {
					formCursor = wrapIndex(--formCursor, 4);
				} else if (isKeyPressed(4)) {
					formCursor = wrapIndex(++formCursor, 4);

				}
				// formCursor 0-3 combines both choices: 0 is home 0/away 0, 1 is 0/1, 2 is 1/0,
				// and 3 is 1/1.
				homeFormIdx = formCursor / 2;
				awayFormIdx = formCursor % 2;
				setupTeam(0, homeCode, homeFormIdx);
				setupTeam(1, awayCode, awayFormIdx);
			} else if (isKeyPressed(256) || isKeyPressed(8192)) {
				// Tournament group games end on a draw after regular time; knockout games go on to
				// extra time and penalties.
				if (matchMode == 1) {
					if (stage < 3) {
						kickoffHome = false;
						kickoffAway = false;
					} else {
						kickoffHome = true;
						kickoffAway = true;
					}
				}
				// Recomputed from lengthChoice, which a loaded tournament restores, because the
				// options screen may have been skipped.
				int matchLength = lengthChoice >= 3 ? -5 + lengthChoice * 5
						: 3 + lengthChoice * 2;
				halfMillis = 60 * 1000 * matchLength;
				setScreen(3);
			} else if (isKeyPressed(4096)) {
				if (matchMode == 1)
					changeScreen(201);
				else {
					// Back returns to the away pick (selStep 1), or to the main menu after a quick
					// match.
					changeScreen(quickStart ? 201 : 206);
					selStep = 1;
				}
			}
			break;
		case 210: { // Final result screen
			drawHeader(texts[71], false, true, false);
			gfx.setColor(0);
			gfx.fillRect(0, 28, 128, 51);
			gfx.setColor(0xFFFFFF);
			gfx.drawLine(0, 28, 128, 28);
			gfx.drawLine(0, 79, 128, 79);
			drawPlayerIcon(27, 40, homeCode);
			drawPlayerIcon(94, 40, awayCode);
			gfx.setColor(0xFFFFFF);
			gfx.drawString(Integer.toString(GameState.home.goals), 32, 57, 17);
			gfx.drawString(Integer.toString(GameState.away.goals), 99, 57, 17);
			gfx.drawString("-", 64, 57, 17);
			// 8448 is 8192 | 256, so either the right soft key or fire.
			if (isKeyPressed(8448)) {
				if (matchMode == 0) {
					changeScreen(201);
					playSound(10);
				} else {
					// Store the result and simulate the other matches of the round

					if (stage < 3) {
						// For each group i, j covers the four slots of matchday stage. j / 2 picks
						// row stage*2 or stage*2+1, and j % 2 picks the side, whose goals go to
						// column 2 + j % 2; for example, stage 1 with j = 3 writes row 3, column
						// 3. The two teams that just played get the real score, and every other
						// slot gets 0-4 random goals.
						for (int i = 0; i < 4; i++) {
							for (int j = 0; j < 4; j++) {
								if (formations[i][stage * 2 + j / 2][j % 2] == homeCode) {
									formations[i][stage * 2 + j / 2][2 + j % 2] = (byte) GameState.home.goals;
								} else if (formations[i][stage * 2 + j / 2][j % 2] == awayCode) {
									formations[i][stage * 2 + j / 2][2 + j % 2] = (byte) GameState.away.goals;
								} else {
									formations[i][stage * 2 + j / 2][2 + j
											% 2] = (byte) randomRange(0, 4);
								}
							}
						}

						changeScreen(214);
					} else {
						// Row i of round stage - 3. The player's team can be in either column, so
						// the real score is written in the matching order.
						for (int i = 0; i < roundSize; i++) {
							if (formations[stage - 3][i][0] == homeCode) {
								formations[stage - 3][i][2] = (byte) GameState.home.goals;
								formations[stage - 3][i][3] = (byte) GameState.away.goals;
							} else if (formations[stage - 3][i][1] == homeCode) {
								formations[stage - 3][i][3] = (byte) GameState.home.goals;
								formations[stage - 3][i][2] = (byte) GameState.away.goals;
							} else {
								formations[stage - 3][i][2] = (byte) randomRange(0,4);
								formations[stage - 3][i][3] = (byte) randomRange(0,4);
								// Knockout matches never end in a draw
								if(formations[stage - 3][i][2] == formations[stage - 3][i][3])
									formations[stage - 3][i][2] += 1;
							}
						}

						changeScreen(214);
					}
				}
			}
			break;
		}
		case 211: { // Group table screen
			drawHeader(texts[75], false, true, false);

			gfx.setColor(0);
			gfx.fillRect(28, 28, 100, 14);
			gfx.fillRect(28, 28 + 28, 100, 14);
			gfx.fillRect(28, 28 + 28 + 28, 100, 14);

			gfx.setColor(0xFFFFFF);
			gfx.drawString(texts[49], 1, 127, 36);

			// (char)(groupSel + 65) gives the group letter, 'A' to 'D'.
			drawMenuItem((new StringBuffer()).append(texts[76]).append(
					(char) (groupSel + 65)).toString(), 2, 64, 98, false);

			// Result rows are the four group slots, with columns as in addResult; order lists the
			// slots from first place to last.
			short[][] results = new short[4][7];
			int[] order = new int[4];
			rankGroup(groupSel, results, order);
			for (int h = 0; h < 4; h++) {
				byte teamId = dbData[groupSel * 4 + order[h]];
				// The player's team blinks
				if (homeCode == teamId && (animTick % 4) >= 2)
					continue;
				drawPlayerIcon(9, 46 + h * 14, teamId);
			}

			gfx.setColor(0xFFFFFF);
			for (int i = 0; i < 6; i++) {
				// Column names
				gfx.drawString(texts[42 + i],
						38 + i * 16, 32, 17);
			}
			// Six columns per team: points, wins, losses, draws, goals scored and goals conceded.
			// Column 6 is rankGroup's scratch flag and is not shown.
			for (int j = 0; j < 6; j++) {
				for (int i = 0; i < 4; i++) {
					gfx.drawString(Integer.toString(results[order[i]][j]),
							38 + j * 16, 46 - 1 + i * 14, 17);
				}
			}
			if (isKeyPressed(64)) {
				groupSel = wrapIndex(--groupSel, 4);
			} else if (isKeyPressed(4)) {
				groupSel = wrapIndex(++groupSel, 4);

			} else if (isKeyPressed(256) | isKeyPressed(8192)) {
				// Before stage 3, confirm leads to the next group game. roundSize 8 covers the two
				// games of each of the four groups for the results screen.
				if (stage < 3) {
					// Find the next group opponent
					if (formations[myGroup][stage * 2][0] == homeCode) {
						awayCode = formations[myGroup][stage * 2][1];
					} else if (formations[myGroup][stage * 2][1] == homeCode) {
						awayCode = formations[myGroup][stage * 2][0];
					} else if (formations[myGroup][stage * 2 + 1][0] == homeCode) {
						awayCode = formations[myGroup][stage * 2 + 1][1];
					} else if (formations[myGroup][stage * 2 + 1][1] == homeCode) {
						awayCode = formations[myGroup][stage * 2 + 1][0];
					}

					setupTeam(1, awayCode, 0);
					changeScreen(213);
					roundSize = 8;
				} else {
					// Group stage over: check qualification

					rankGroup(myGroup, results, order);
					// Third or fourth place puts the player's team out.
					knockedOut = dbData[(myGroup * 4 + order[2])] == homeCode
							|| dbData[(myGroup * 4 + order[3])] == homeCode;
					// Fill qualified teams for the Quarter-Final
					for (int i = 0; i < 4; i++) {
						// Group i's winner goes to quarter-final i, first column, and its
						// runner-up to quarter-final 3 - i, second column, so group A meets D and
						// group B meets C. Knockout rounds reuse formations[0] to [3], overwriting
						// group A's fixtures, so group 0 must be ranked before its first write, as
						// this loop does.
						rankGroup(i, results, order);
						formations[0][i][0] = dbData[(i * 4 + order[0])];
						formations[0][(3 - i)][1] = dbData[(i * 4 + order[1])];
					}
					changeScreen(207);
				}
			} else if (isKeyPressed(4096))
				changeScreen(201);
			break;
		}
		case 212: { // Knockout bracket screen
			drawHeader(texts[69], false, true, false);
			gfx.drawString(texts[49], 1, 127, 36);
			gfx.setColor(0x939598);
			gfx.fillRect(0, 28, 128, 86);
			gfx.setColor(0);
			for (int i = 0; i < 4; i++)
				drawCross(22 + i * 26, 86, 7);
			for (int i = 0; i < 2; i++)
				drawCross(36 + i * 52, 66, 12);
			drawCross(63, 46, 25);
			gfx.setColor(0xFFFFFF);
			// Quarter-finals
			for (int i = 0; i < 8; i++)
				drawPlayerIcon(11 + i * 13, 94, formations[0][i / 2][i % 2]);
			// Semi-finals
			if (stage > 3) {
				drawPlayerIcon(18, 74, formations[1][0][0]);
				drawPlayerIcon(44, 74, formations[1][0][1]);
				drawPlayerIcon(70, 74, formations[1][1][0]);
				drawPlayerIcon(96, 74, formations[1][1][1]);
			} else {
				// Undecided slots are drawn as filled blocks until the stage reaches that round.
				gfx.fillRect(18, 74, 10, 6);
				gfx.fillRect(44, 74, 10, 6);
				gfx.fillRect(70, 74, 10, 6);
				gfx.fillRect(96, 74, 10, 6);
			}
			// Final
			if (stage > 4) {
				drawPlayerIcon(32, 54, formations[2][0][0]);
				drawPlayerIcon(84, 54, formations[2][0][1]);
			} else {
				gfx.fillRect(32, 54, 10, 6);
				gfx.fillRect(84, 54, 10, 6);
			}
			// Winner
			if (stage > 5)
				drawPlayerIcon(59, 34, formations[3][0][0]);
			else
				gfx.fillRect(59, 34, 10, 6);

			if (isKeyPressed(256) || isKeyPressed(8192)) {
				if (stage == 6) { // Tournament over
					changeScreen(201);
				} else {
					// roundSize is 4 at stage 3 (quarter-finals), 2 at stage 4 (semi-finals) and 1
					// otherwise (the final).
					if (stage == 3)
						roundSize = 4;
					else if (stage == 4)
						roundSize = 2;
					else
						roundSize = 1;

					// Find the opponent
					for (int i = 0; i < roundSize * 2; i++) {
						// Slot i is match i / 2, side i % 2, and the opponent is the other side of
						// that match.
						if (formations[stage - 3][i / 2][i % 2] == homeCode)
							awayCode = formations[stage - 3][i / 2][1 - i % 2];
					}
					setupTeam(1, awayCode, 0);
					changeScreen(213);
				}
			} else if (isKeyPressed(4096))
				changeScreen(201);
			break;
		}
		case 213: // Pre-match screen
			drawBackground(true);

			drawPlayerIcon(24, 52, homeCode);
			drawPlayerIcon(94, 52, awayCode);

			gfx.setColor(0xF9F49B);
			gfx.drawString(teamAbbrevs[0], 29, 62, 17); // home team
			gfx.drawString(teamAbbrevs[1], 99, 62, 17); // away team

			gfx.setColor(0x00FF9700);
			gfx.drawString(texts[29], 64, 56, 17);

			if (matchMode == 1) { // Tournament: name of the current stage
				// Stage 0-5 selects texts[77] to texts[82].
				gfx.drawString(texts[77 + stage], 64, 18, 17);
			} else {
				gfx.drawString(texts[31], 64, 18, 17);
			}

			gfx.setFont(Font.getFont(64, 0, 8));
			gfx.setColor(0xFFFFFF);
			gfx.drawString(texts[60], 127, 127, 40);
			if (isKeyPressed(256) || isKeyPressed(8192)) {
				changeScreen(208);
			}

			break;
		case 214: // Round results screen
			drawHeader(texts[72], false, true, false);
			gfx.setColor(0x939598);
			gfx.fillRect(0, 28, 128, 82);
			gfx.setColor(0xFFFFFF);
			for (int i = 0; i < 4; i++) {
				// Up to four results fit; entries further down come into view by scrolling.
				if (i >= roundSize)
					continue;

				int m, n;
				// Group stage: entry k = selection + i is group k / 2, row stage*2 + k % 2; for
				// example, selection 2 with i = 1 gives group 1, second game of the day. Knockout:
				// row k of round stage - 3.
				if (stage < 3) {
					m = (selection + i) / 2;
					n = (stage * 2 + ((selection + i) % 2));
				} else {
					m = stage - 3;
					n = (selection + i);
				}
				gfx.drawString(
						(new StringBuffer()).append(formations[m][n][2]).append(
								"-").append(formations[m][n][3]).toString(), 64,
						47 + i * 12, 17);
				drawPlayerIcon(27, 48 + i * 12, formations[m][n][0]);
				drawPlayerIcon(92, 48 + i * 12, formations[m][n][1]);
			}
			if (isKeyPressed(1)) {
				selection--;
				if (selection < 0)
					selection = 0;
			} else if (isKeyPressed(16)) {
				selection++;
				// The scroll offset stays in 0..roundSize-4, which is 0-4 for the eight group
				// games and 0 in the knockout rounds.
				if (selection > roundSize - 4)
					selection = roundSize - 4;
				if (selection < 0)
					selection = 0;
			}
			if (roundSize > 4) {
				if (selection == 0)
					drawArrow(gfx, 64, ((frameCount & 0x03) > 1) ? 101 : 103, 2);
				else if (selection == roundSize - 4)
					drawArrow(gfx, 64, ((frameCount & 0x03) > 1) ? 36 : 34, 0);
				else {

					drawArrow(gfx, 64, ((frameCount & 0x03) > 1) ? 101 : 103,
							2);
					drawArrow(gfx, 64, ((frameCount & 0x03) > 1) ? 36 : 34, 0);
				}
			}

			if (isKeyPressed(8448)) {
				// stage moves on before the winners are copied, so round stage - 4 is the one just
				// played and round stage - 3 the next. A draw sends the first-column team through.
				// For example, after the quarter-finals the winner of game 2 becomes
				// formations[1][1][0].
				stage++;
				if (stage > 3) {
					knockedOut = true;
					for (int m = 0; m < roundSize; m++) {
						// Update next round with winners
						if (formations[stage - 4][m][2] >= formations[stage - 4][m][3]) {
							formations[stage - 3][m / 2][m % 2] = formations[stage - 4][m][0];
						} else {
							formations[stage - 3][m / 2][m % 2] = formations[stage - 4][m][1];
						}
						if (formations[stage - 3][m / 2][m % 2] == homeCode)
							knockedOut = false;
					}
					if (knockedOut || stage == 6) {
						changeScreen(207);
					} else {
						changeScreen(212);
					}
				} else {
					changeScreen(211);
				}
				// At the end of the group stage, knockedOut is recomputed from the final table
				// before saving.
				if (stage == 3) {
					short[][] results = new short[4][7];
					int[] order = new int[4];
					rankGroup(myGroup, results, order);
					knockedOut = dbData[(myGroup * 4 + order[2])] == homeCode
							|| dbData[(myGroup * 4 + order[3])] == homeCode;
				}
				// Saves after every group matchday, and after knockout rounds up to stage 5 that
				// the team survived.
				if (stage < 3) {
					saveOrLoad(true);
				} else if (stage <= 5) {
					if (!knockedOut)
						saveOrLoad(true); // Save for all winning rounds
				}
			}
			break;
		case 215: // Scrolling text of the settings
			// 12 lines, starting at texts[9].
			drawScrollingText(12);
			if (isKeyPressed(4096) || isKeyPressed(256)) {
				changeScreen(204); // Settings
			}
			break;
		case 217: // Pause menu
			drawHeader(texts[68], true, true, true);
			drawMenuItem(texts[52], 0 == selection ? 1 : 0, 15, 45, true);
			drawMenuItem(texts[53], 1 == selection ? 1 : 0, 15, 60, true);
			drawMenuItem(texts[54], 2 == selection ? 1 : 0, 15, 75, true);
			moveSelection(3);
			// Back or the first item resumes the match. setScreen(4) leaves stateTicks at 1 on the
			// next match frame, where updateClock restarts its sample, so the time spent paused is
			// not counted.
			if (isKeyPressed(4096)) {
				setScreen(4);
				extraTime = false;
			} else if (isKeyPressed(8448)) {
				if (selection == 0) {
					setScreen(4);
					extraTime = false;
				} else if (selection == 1) {
					changeScreen(204); // Settings
				} else if (selection == 2) {
					changeScreen(216); // Quit confirmation
				}
			}
			break;
		default:
			break;
		}

		// Helpers such as drawPlayerIcon and the header change the clip, so the full screen is
		// restored before the frame ends.
		resetClip();

		animTick++;
	}

	/**
	 * Restores the full-screen clip; many drawing helpers rely on it afterwards.
	 */
	public static final void resetClip() {
		gfx.setClip(0, 0, 128, 128);
	}

	/**
	 * Draws a four-line triangle 7 pixels wide: dir 0 points up, 2 down, 1 right and 3 left.
	 * Resets the clip to the full screen first.
	 */
	public static final void drawArrow(Graphics g, int x, int y, int dir) {
		g.setClip(0, 0, 128, 128);
		switch (dir) {
		case 0:
			g.drawLine(x, y - 2, x, y - 2);
			g.drawLine(x - 1, y - 1, x + 1, y - 1);
			g.drawLine(x - 2, y, x + 2, y);
			g.drawLine(x - 3, y + 1, x + 3, y + 1);
			break;
		case 2:
			g.drawLine(x, y + 2, x, y + 2);
			g.drawLine(x - 1, y + 1, x + 1, y + 1);
			g.drawLine(x - 2, y, x + 2, y);
			g.drawLine(x - 3, y - 1, x + 3, y - 1);
			break;
		case 1:
			g.drawLine(x - 1, y - 3, x - 1, y + 3);
			g.drawLine(x, y - 2, x, y + 2);
			g.drawLine(x + 1, y - 1, x + 1, y + 1);
			g.drawLine(x + 2, y, x + 2, y);
			break;
		case 3:
			g.drawLine(x + 1, y - 3, x + 1, y + 3);
			g.drawLine(x, y - 2, x, y + 2);
			g.drawLine(x - 1, y - 1, x - 1, y + 1);
			g.drawLine(x - 2, y, x - 2, y);
			break;
		}
	}

	// Draw the small icon of a team with a shadow
	static final void drawPlayerIcon(int x, int y, int id) {
		// tileImage is a vertical strip of 10x6 icons. Clipping to the icon and drawing the strip
		// id*6 pixels higher shows only icon id; for example, id 3 is drawn at y - 18. A one-pixel
		// black shadow goes on the right and bottom edges, and the caller's colour and the full
		// clip are restored.
		int oc = gfx.getColor();
		gfx.setColor(0);
		gfx.drawLine(x + 10, y + 1, x + 10, y + 6);
		gfx.drawLine(x + 1, y + 6, x + 10, y + 6);
		gfx.setColor(oc);

		// Clip the strip to the icon's region
		gfx.setClip(x, y, 10, 6);

		gfx.drawImage(tileImage, x, y - (id * 6), 0);
		resetClip();
	}

	/**
	 * p is in tenths: the 27-pixel interior fills 27*p/10 pixels (p = 9 gives 24), with a darker
	 * line along its bottom row.
	 */
	static final void drawStaminaBar(int x, int y, int p) {
		gfx.setColor(0xFEF5F3);
		gfx.drawRect(x, y, 28, 5);
		gfx.setColor(0x02010E);
		gfx.fillRect(x + 1, y + 1, 27, 4);
		gfx.setColor(0xFFD316);
		gfx.fillRect(x + 1, y + 1, (27 * p) / 10, 4);
		gfx.setColor(0xFF9A10);
		gfx.drawLine(x + 1, y + 4, x + (27 * p) / 10, y + 4);
	}

	/**
	 * Bracket connector: a bar 2*size+2 wide at y, a 5-pixel leg down at each end and a 5-pixel
	 * stem up from the middle.
	 */
	static final void drawCross(int x, int y, int size) {
		gfx.fillRect(x - size, y, size + size + 2, 2);
		gfx.fillRect(x - size, y + 2, 2, 5);
		gfx.fillRect(x + size, y + 2, 2, 5);
		gfx.fillRect(x, y - 5, 2, 5);
	}

	// Draw a menu item: state 0 is plain, 1 highlighted, 2 highlighted
	// with side arrows
	static final void drawMenuItem(String s, int state, int x0, int y0,
			boolean b) {

		// The highlight bar always spans x 13-114, whatever x0 is. b aligns the text left/top at
		// x0, otherwise it is centred on x0. Item state 2 adds side arrows that bob between 6 and
		// 8 pixels from the edges every two frames.
		if (state == 0) {
			gfx.setColor(0xF9F49B);
		} else {
			gfx.setColor(0x00FF9700);
			gfx.fillRoundRect(13, y0, 102, 12, 4, 4);
			gfx.setColor(0xFFFFFF);
			if (state != 1) {
				int arrowOff = (frameCount & 0x03) > 1 ? 6 : 8;
				drawArrow(gfx, arrowOff - 1, y0 + 5, 3);
				drawArrow(gfx, 128 - arrowOff, y0 + 5, 1);
			}
		}

		if (b) {
			gfx.drawString(s, x0, y0 + 2, 20);
		} else {
			gfx.drawString(s, x0, y0 + 2, 17);
		}
	}

	public final static void drawBackground(boolean simple) {
		// The lighter bands are 2 pixels taller than the black bars that drawHeader and
		// drawScrollingText paint over them.
		gfx.setColor(0x2B681C);
		gfx.fillRect(0, 0, 128, 128);
		if (simple)
			return;
		gfx.setColor(0x80E180);
		gfx.fillRect(0, 0, 128, (topBarHeight + 2));
		gfx.fillRect(0, (128 - bottomBarHeight - 2), 128, bottomBarHeight + 2);
	}

	/**
	 * Lines are 17 pixels apart starting at scrollY, drawn only while inside the screen, and move
	 * up 1 pixel per frame. Once the block has left the top (below -153 for 9 lines) it restarts
	 * at y 116. The black bars are painted after the text to hide lines under the header and
	 * footer. Screen 205 centres texts from index 0; the settings text is left-aligned from index
	 * 9.
	 */
	private static void drawScrollingText(int lineCount) {
		drawBackground(true);
		final int lineHeight = 17;
		int y = scrollY;
		gfx.setColor(0xFFFFFF);
		gfx.setFont(Font.getFont(0, 0, 8));
		for (int i = 0; i < lineCount; i++) {
			if (y > 0 && y < 128)
				if (nextScreen == 205) {
					gfx.drawString(texts[0 + i], 64, y, 17);
				} else {
					gfx.drawString(texts[9 + i], 5, y, 20);
				}
			y += lineHeight;
		}
		scrollY--;
		if (scrollY < -(lineHeight * lineCount))
			scrollY = 128 - bottomBarHeight;
		gfx.setColor(0);
		gfx.fillRect(0, 0, 128, topBarHeight);
		gfx.fillRect(0, 128 - bottomBarHeight, 128, bottomBarHeight);
		gfx.setColor(0xFFFFFF);
		gfx.drawString(texts[61], 1, 127, 36);
		gfx.setColor(0x00FF9700);
		gfx.setFont(Font.getFont(0, 0, 0));
		gfx.drawString(nextScreen == 205 ? texts[35] :
				texts[51], 64, 5, 17);
	}

	/**
	 * drawBackground paints the green screen, with the light bands unless plain is true; then come
	 * the black bars and the orange title. bl and br add the left and right soft-key labels. The
	 * white colour and small proportional font are left set for the caller.
	 */
	static final void drawHeader(String title, boolean bl, boolean br,
			boolean plain) {
		gfx.setColor(0x195807);
		gfx.fillRect(0, 24, 128, 92);
		drawBackground(plain);
		gfx.setColor(0);
		gfx.fillRect(0, 0, 128, topBarHeight);
		gfx.fillRect(0, 128 - bottomBarHeight, 128, bottomBarHeight);
		gfx.setColor(0x00FF9700);
		gfx.setFont(Font.getFont(64, 0, 0));
		gfx.drawString(title, 64, 5, 17);
		gfx.setFont(Font.getFont(64, 0, 8));
		gfx.setColor(0xFFFFFF);

		if (bl)
			gfx.drawString(texts[61], 1, 127, 36);
		if (br)
			gfx.drawString(texts[60], 127, 127, 40);
	}

	// Add one match result to a group table. Columns: points, wins,
	// losses, draws, goals scored, goals conceded, already ranked
	static final void addResult(short[][] matches, byte i, byte j, byte si,
			byte sj) {
		// For example, a 2-1 win by i gives i 3 points and a win and j a loss, adds 2 scored and 1
		// conceded to i, and the reverse to j. Column 6 is left for rankGroup.
		if (si > sj) { // i-th team wins
			matches[i][0] += 3; // Three points
			matches[i][1]++; // One win
			matches[j][2]++; // One Loss
		} else if (si == sj) { // Draw
			matches[i][0] += 1;
			matches[j][0] += 1;
			matches[i][3]++;
			matches[j][3]++;
		} else {
			matches[j][0] += 3; // j-th team wins
			matches[i][2]++; // One Loss
			matches[j][1]++; // One Win
		}
		matches[i][4] += si; // Goals scored
		matches[i][5] += sj; // Goals conceded

		matches[j][4] += sj; // Goals scored
		matches[j][5] += si; // Goals conceded
	}

	private static int findSlot(int groupId, int selectedTeamCode) {
		// Returns the team's slot 0-3 within the group, or 0 if the code is not in that group.
		int index = 0;
		for (int i = groupId * 4; i < groupId * 4 + 4; i++) {
			if (dbData[i] == selectedTeamCode) {
				index = i;
				break;
			}
		}
		return index % 4;
	}

	// Compute the table of a group and the ranking order of its teams
	static final void rankGroup(int quarterIndex, short[][] results, int[] order) {
		// Replays the group's stage*2 played fixtures into results, then ranks by repeated
		// selection. Each pass takes the unranked slot with the most points, then the better goal
		// difference, then at least as many goals scored, and marks it in column 6; a full tie
		// goes to the later slot. Requires stage at most 3, since a group holds six fixtures.
		for (byte i = 0; i < 4; i++) {
			for (byte t = 0; t < 7; t++) {
				results[i][t] = 0;
			}
		}
		for (int y = 0; y < stage * 2; y++) {
			int i = findSlot(quarterIndex, formations[quarterIndex][y][0]);
			int j = findSlot(quarterIndex, formations[quarterIndex][y][1]);
			addResult(results, (byte) i, (byte) j, formations[quarterIndex][y][2],
					formations[quarterIndex][y][3]);
		}
		for (int w = 0; w < 4; w++) {
			order[w] = -1;
			// find best team in group, using the following
			for (int pos = 0; pos < 4; pos++) {
				// Team yet not ranked for the current position
				if (results[pos][6] == 0) {
					if (order[w] == -1) {
						order[w] = pos;
					} else if (results[pos][0] > results[order[w]][0]) {
						// More points than the previous best
						order[w] = pos;
					} else if (results[pos][0] >= results[order[w]][0]) {
						if (results[pos][4] - results[pos][5] > results[order[w]][4]
								- results[order[w]][5]) {
							// Same points, but better goal difference
							order[w] = pos;
						} else if (results[pos][4] - results[pos][5] >= results[order[w]][4]
								- results[order[w]][5]
								&& results[pos][4] >= results[order[w]][4]) {
							// Same points and goal difference, at least as
							// many goals scored
							order[w] = pos;
						}
					}
				}
			}
			results[order[w]][6] = 1;
		}
	}

	// Save or load the tournament in the record store "rfsav".
	// Layout: length choice, difficulty, team code, stage, knocked-out flag,
	// the 16 team codes, then the 4x6 fixtures of 4 bytes each

	static final void saveOrLoad(boolean writeOrRead) {
		// 117 bytes = 5 header bytes + 16 team codes + 4*6 fixtures of 4 bytes; fixture (x, y)
		// starts at 21 + 24x + 4y. Record 1 holds the save. Loading with no record leaves the
		// state unchanged, and any exception is caught and ignored.
		final byte[] dataBuffer = new byte[117];
		int k = 16 + 5;

		try {
			RecordStore rs = RecordStore.openRecordStore("rfsav", true);
			if (writeOrRead) {
				dataBuffer[0] = (byte) lengthChoice;
				dataBuffer[1] = (byte) difficulty;
				dataBuffer[2] = (byte) homeCode;
				dataBuffer[3] = (byte) stage;
				dataBuffer[4] = (byte) (knockedOut ? 1 : 0);
				System.arraycopy(dbData, 0, dataBuffer, 5, 16);
				for (int x = 0; x < 4; x++)
					for (int y = 0; y < 6; y++)
						System
								.arraycopy(formations[x][y], 0, dataBuffer,
										k + x * 6 * 4 + y * 4, 4);

				if (rs.getNumRecords() == 0) {
					rs.addRecord(dataBuffer, 0, dataBuffer.length);
				} else {
					rs.setRecord(1, dataBuffer, 0, dataBuffer.length);
				}
			} else {
				if (rs.getNumRecords() > 0) {
					rs.getRecord(1, dataBuffer, 0);
					lengthChoice = dataBuffer[0];
					difficulty = dataBuffer[1];
					homeCode = dataBuffer[2];
					stage = dataBuffer[3];
					knockedOut = dataBuffer[4] == 1 ? true : false;
					System.arraycopy(dataBuffer, 5, dbData, 0, 16);
					for (int x = 0; x < 4; x++)
						for (int y = 0; y < 6; y++)
							System
									.arraycopy(dataBuffer, k + x * 6 * 4 + y * 4,
											formations[x][y], 0, 4);
				}
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private static void resetMatch() {
		// Home is side 0 and kicks off attacking right, and all 22 players are reset. halfTime
		// starts from 0 so that advanceHalf moves to the first half and resets the clock.
		GameState.home.side = 0;
		GameState.away.side = 1;

		// The home team kicks off
		GameState.kickingSide = 0;
		GameState.home.attacksRight = true;
		GameState.away.attacksRight = false;

		// Reset score
		GameState.home.goals = 0;
		GameState.away.goals = 0;
		for (int team = 0; team < 2; team++) {
			for (int player = 0; player < 11; player++) {
				GameState.teams[team].players[player].reset();
			}
		}
		GameState.setEvent(2, GameState.kickingSide, 0, 0);
		halfTime = 0; // advanceHalf() moves to the first half
		advanceHalf();
	}

	public static final void startKickOff() {
		// Ends the match: menu state with the final result screen.
		setScreen(2);
		changeScreen(210);
	}

	// Whether the match ends at the current break
	public static final boolean canKickOff() {
		// Returns true when the match ends at this break. After half 2, a draw goes on only if
		// kickoffHome is set; for example, 1-1 with it set returns false, which leads to extra
		// time. After half 4, kickoffAway decides in the same way. After penalties (99) the match
		// always ends.
		boolean enable = false;
		if (halfTime == 2) // end of regular time
			enable = !kickoffHome || (GameState.home.goals != GameState.away.goals);
		else if (halfTime == 4) // end of extra time
			enable = !kickoffAway || (GameState.home.goals != GameState.away.goals);
		else if (halfTime == 99) // after penalties
			enable = true;
		return enable;
	}

	public static final void nextKickOff() {
		// When the match ends, it goes to the result screen. A draw after half 4 starts penalties,
		// with the home side kicking and event 8. Any other break swaps the kicking side and both
		// attacking directions and starts the next half. The current sound is stopped unless it is
		// result sound 4 or 5.
		if (canKickOff()) {
			startKickOff();
		} else if (halfTime == 4) {
			// Go to penalties
			halfTime = 99;
			GameState.penaltyCount = 0;
			GameState.kickingSide = 0;
			GameState.home.attacksRight = true;
			GameState.away.attacksRight = false;
			GameState.setEvent(8, GameState.kickingSide, 107008, 0);
		} else {
			GameState.kickingSide = 1 - GameState.kickingSide;
			GameState.home.attacksRight = !GameState.home.attacksRight;
			GameState.away.attacksRight = !GameState.away.attacksRight;
			GameState.setEvent(2, GameState.kickingSide, 0, 0);
			advanceHalf();
		}

		try {
			if (currentSound != sounds[5] && currentSound != sounds[4]) {
				stopSound();
			}
		} catch (Exception ex) {
		}

	}

	private static void advanceHalf() {
		// Minutes start at 45 in half 2 and 15 in half 4, so the display shows that value until
		// updateClock first counts.
		halfTime++;
		// Reset step timer
		elapsedMillis = 0;
		minutes = halfTime == 2 ? 45 : halfTime == 4 ? 15 : 0;
		seconds = 0;
		clockPaused = false;

		// Regular halves last 45 minutes, extra time halves 15
		halfLength = halfTime <= 2 ? 45 : 15;
	}

	private static void updateClock() {
		// On the first frame after entering the match state, or whenever GameState.phase is not 0,
		// the sample restarts and nothing is counted; penalties have no clock. With halfMillis
		// 300000, 150000 ms elapsed gives 5400 * 150000 / 300000 = 2700 s, which is 45:00.
		if (stateTicks == 1 || GameState.phase != 0) {
			lastClockMillis = System.currentTimeMillis();
			return;
		}

		if (halfTime == 99) // Penalties
			return;

		if (!clockPaused) {
			long now;
			elapsedMillis += (now = System.currentTimeMillis()) - lastClockMillis;
			lastClockMillis = now;

			// halfMillis of real time map to 90 game minutes
			seconds = (int) (((long) (90 * 60)) * elapsedMillis / halfMillis);
			minutes = seconds / 60;
			seconds = seconds % 60;
		}

		// While the end condition fails, clockPaused stops further counting and the clock stays at
		// the half's final minute. If there is no ballHolder, lastHolder is read instead and must
		// be set.
		if (minutes >= halfLength) {
			// The half only ends outside set pieces and while the ball is
			// away from the goal the ball holder's team attacks
			if (Sprite.ballState != 2 && Sprite.ballState != 0 && Sprite.ballState != 1
					&& ((Match.ballHolder == null ? Match.lastHolder : Match.ballHolder).team.attacksRight
							? Sprite.ball.worldX < 67584
							: Sprite.ball.worldX > -67584)) {
				GameState.setEvent(9, GameState.kickingSide, Sprite.ball.worldX, Sprite.ball.worldY);
				clockPaused = false;
			} else {
				clockPaused = true;
			}
			minutes = halfLength;
			seconds = 0;
		}
		// The offset is added after the end-of-half test, so halfLength is compared with minutes
		// within the half; for example, 30 minutes into half 2 shows 75:00.
		if (halfTime == 2)
			minutes += 45;
		else if (halfTime == 4) {
			minutes += 15;
		}
	}

	private static void updatePlayers() {
		// Only sprites in mode 0 get their own update. While GameState.isFrozen() holds, only the
		// ball moves. Otherwise the game state, both teams and all 22 players' think() run, from
		// player 10 down to 0, alternating home and away, and the ball is updated last.
		for (int i = Sprite.count - 1; i >= 0; i--) {
			Sprite p;
			if ((p = Sprite.all[i]).mode == 0)
				p.update();
		}
		if (GameState.isFrozen()) {
			Sprite.ball.updateBall();
		} else {
			GameState.update();
			GameState.home.update();
			GameState.away.update();
			for (byte i = 10; i >= 0; i = (byte) (i - 1)) {
				GameState.home.players[i].think();
				GameState.away.players[i].think();
			}

			Sprite.ball.updateBall();
		}
	}

	public static final void setCameraLock(boolean lock) {
		// Returns the camera to automatic targeting; true makes the next update jump to the target
		// instead of moving toward it.
		camMode = 0;
		snapCamera = lock;
	}

	/**
	 * Anchors 0-7 shift the point 21 pixels sideways and/or 20 vertically, the same offsets as the
	 * look-ahead in updateCamera. Subtracting 64 centres the point in the view. The pan is rebuilt
	 * only when the clamped target changes, so repeating a call does not restart it. The longer
	 * axis moves min(time, distance) pixels per step and the other axis is scaled to keep a
	 * straight line: from (0,0) to (100,50) with time 10, velX = 2560 and velY = 1280, that is 10
	 * and 5 pixels per step.
	 */
	public static final void focusOn(boolean snap, int x, int y, int time,
			int anchor) {
		switch (anchor) {
		case 0:
			x -= 21;
			y -= 20;
			break;
		case 1:
			y -= 20;
			break;
		case 2:
			x += 21;
			y -= 20;
			break;
		case 3:
			x += 21;
			break;
		case 4:
			x += 21;
			y += 20;
			break;
		case 5:
			y += 20;
			break;
		case 6:
			x -= 21;
			y += 20;
			break;
		case 7:
			x -= 21;
			break;
		}
		camMode = 2;
		snapCamera = snap;
		if (targetX != clamp(x - 64, 0, maxCamX) || targetY != clamp(y - 64, 0, maxCamY)) {
			targetX = x - 64;
			targetY = y - 64;
			targetX = clamp(targetX, 0, maxCamX);
			targetY = clamp(targetY, 0, maxCamY);
			int xd = Math.abs(targetX - cameraX);
			int yd = Math.abs(targetY - cameraY);
			if (xd != 0 && yd != 0) {
				if (xd > yd) {
					velX = clamp(time, 0, xd) << 8;
					velY = velX * yd / xd;
				} else {
					velY = clamp(time, 0, yd) << 8;
					velX = velY * xd / yd;
				}
			} else {
				velX = clamp(time, 0, xd) << 8;
				velY = clamp(time, 0, yd) << 8;
			}
			if (targetX < cameraX) {
				velX = -velX;
			}
			if (targetY < cameraY) {
				velY = -velY;
			}
			stepCount = 0;
			startX = cameraX;
			startY = cameraY;
		}
	}

	/**
	 * In mode 0 the target is the ball holder once it has held the ball more than 2 ticks or while
	 * GameState.phase is not 0, otherwise the ball. In modes 0 and 1 the target's world position
	 * is projected, centred and limited to the pitch. The camera then jumps (forced), pans (mode
	 * 2) or follows through limitStep, and is finally clamped to maxCamX/maxCamY.
	 */
	public static final void updateCamera(boolean forceTarget) {
		if (snapCamera) {
			forceTarget = true;
			snapCamera = false;
		}
		if (camMode == 0) {
			if ((lastSoundScore != 4 && Match.ballHolder != null && (Match.holdTicks > 2 || GameState.phase != 0))) {
				if (Match.ballHolder != null)
					cameraTarget = Match.ballHolder;
				followMatch = true;
			} else {
				cameraTarget = Sprite.ball;
				followMatch = false;
			}
		}
		if (camMode == 0 || camMode == 1) {
			toIso(cameraTarget.worldX, cameraTarget.worldY, 0);
			velX = isoX - cameraTarget.screenX;
			velY = isoY - cameraTarget.screenY;
			targetX = isoX - 64;
			targetY = isoY - 64;
			if (followMatch) {
				// Look ahead in the direction of the ball holder
				switch (((Match) cameraTarget).direction) {
				case 0:
					targetX -= 21;
					targetY -= 20;
					break;
				case 1:
					targetY -= 20;
					break;
				case 2:
					targetX += 21;
					targetY -= 20;
					break;
				case 3:
					targetX += 21;
					break;
				case 4:
					targetX += 21;
					targetY += 20;
					break;
				case 5:
					targetY += 20;
					break;
				case 6:
					targetX -= 21;
					targetY += 20;
					break;
				case 7:
					targetX -= 21;
					break;
				}
			}

			// Keep the view inside the four edges of the pitch
			if ((280 * targetX + 839 * targetY - 215906) < 0)
				targetY = (-280 * targetX - -215906) / 839;
			// The shifts by 128 test different corners of the view: the first test uses the
			// top-left corner, the second the bottom-right, the third the bottom-left and the
			// fourth the top-right. Each test moves targetY onto the edge line when that corner is
			// outside.
			targetX += 128;
			targetY += 128;
			if ((279 * targetX + 839 * targetY - 594493) > 0)
				targetY = (-279 * targetX - -594493) / 839;
			targetX -= 128;
			targetY -= 128;
			targetY += 128;
			if ((-176 * targetX + 527 * targetY - 200608) > 0)
				targetY = (176 * targetX - -200608) / 527;
			targetY -= 128;
			targetX += 128;
			if ((-177 * targetX + 527 * targetY + 179785) < 0)
				targetY = (177 * targetX - 179785) / 527;
			targetX -= 128;
		}
		if (forceTarget) {
			cameraX = targetX;
			cameraY = targetY;
			stepY = stepX = 0;
		} else if (camMode == 2) {
			cameraBlocked = false;
			// The pan position is the start plus velocity times steps, in 8.8 fixed point.
			// nearLine snaps to the target once the next position would pass it, and cameraBlocked
			// is raised on the following frame, once the camera sits on the target.
			int x = startX + ((velX * stepCount) >> 8);
			int y = startY + ((velY * stepCount) >> 8);
			if (nearLine(targetX, targetY, cameraX, cameraY, x, y)) {
				cameraX = targetX;
				cameraY = targetY;
			} else if (cameraX == targetX && cameraY == targetY) {
				cameraBlocked = true;
			} else {
				cameraX = x;
				cameraY = y;
				stepCount++;
			}
		} else {
			// Each step is limited by limitStep. A step against the previous step's direction is
			// set to 0, so a change of direction costs one still frame.
			int dx = targetX - cameraX;
			int dy = targetY - cameraY;
			int vx = limitStep(dx, velX);
			int vy = limitStep(dy, velY);
			if ((stepX > 0 && vx < 0) || (stepX < 0 && vx > 0)) {
				vx = 0;
			}
			if ((stepY > 0 && vy < 0) || (stepY < 0 && vy > 0)) {
				vy = 0;
			}
			cameraX += vx;
			cameraY += vy;
			stepX = vx;
			stepY = vy;
		}
		cameraX = clamp(cameraX, 0, maxCamX);
		cameraY = clamp(cameraY, 0, maxCamY);
	}

	/**
	 * Returns d when it fits within |v|; otherwise returns |v| plus 1 (distance under 16) or plus
	 * 2, in d's direction. For example, d = 40 with v = 3 gives 5, d = 10 with v = 3 gives 4, and
	 * d = 10 with v = 20 gives 10.
	 */
	private static int limitStep(int d, int v) {
		int ad = d >= 0 ? d : -d;
		int av = v >= 0 ? v : -v;
		if (ad > av) {
			if (d > 0) {
				d = ((d < 16) ? 1 : 2) + (v > 0 ? v : -v);
			} else {
				d = ((d > -16) ? -1 : -2) - (v < 0 ? -v : v);
			}
		}
		return d;
	}

	/**
	 * pitchLines holds 17 lines as x1,y1,x2,y2 (entries 0-67), 7 arcs as
	 * x,y,width,height,start,angle (68-109) and 3 filled rectangles as x,y,width,height (110-121).
	 * Only positions are offset by the camera.
	 */
	static final void drawPitch() {
		gfx.setClip(0, 14, 128, 100);
		gfx.setColor(0xFF00);
		gfx.fillRect(0, 14, 128, 100);
		gfx.setColor(0xFFFFFF);
		for (int i = 0; i < 17; i++) {
			gfx.drawLine(pitchLines[(i * 4) + 0] - cameraX,
					pitchLines[(i * 4) + 1] - cameraY,
					pitchLines[(i * 4) + 2] - cameraX,
					pitchLines[(i * 4) + 3] - cameraY);
		}
		for (int i = 0; i < 7; i++) {
			gfx.drawArc(pitchLines[(i * 6) + 68] - cameraX,
					pitchLines[(i * 6) + 69] - cameraY,
					pitchLines[(i * 6) + 70], pitchLines[(i * 6) + 71],
					pitchLines[(i * 6) + 72], pitchLines[(i * 6) + 73]);
		}
		for (int i = 0; i < 3; i++) {
			gfx.fillRect(pitchLines[(i * 4) + 110] - cameraX,
					pitchLines[(i * 4) + 111] - cameraY,
					pitchLines[(i * 4) + 112], pitchLines[(i * 4) + 113]);
		}
		resetClip();
	}

	/**
	 * Builds drawList by insertion in screenY order, so sprites lower on the screen are drawn
	 * later and overlap those above. Mode 3 sprites are skipped, and mode 2 sprites are drawn at
	 * once, under all the sorted ones.
	 */
	private static void drawPlayers() {
		Sprite.drawCount = 0;
		int z = 0;
		int x = 0;

		for (int i = 0; i < Sprite.count; i++) {
			Sprite p;
			if ((p = Sprite.all[i]).mode == 3) // hidden
				continue;

			// Update the visibility for the current camera
			p.updateVisibility(cameraX, cameraY);
			if (p.visible) {
				if (p.mode == 2) { // drawn at once, not sorted
					p.draw(gfx, cameraX, cameraY);
					continue;
				}

				// The ball is sorted by the position of its shadow
				if (p.kind == 2) {
					// The ball is sorted by its shadow; its own screen position is kept in x and z
					// and written back after the loop.
					x = p.screenX;
					z = p.screenY;
					p.screenX = Sprite.shadowX;
					p.screenY = Sprite.shadowY;
				}
				int iterIndex;

				// Order visible sprites by y coordinate
				for (iterIndex = 0; iterIndex < Sprite.drawCount
						&& Sprite.drawList[iterIndex].screenY < p.screenY; iterIndex++) {
					continue;
				}
				for (int drawIndex = Sprite.drawCount; drawIndex > iterIndex; drawIndex--) {
					Sprite.drawList[drawIndex] = Sprite.drawList[(drawIndex - 1)];
				}
				Sprite.drawList[iterIndex] = p;
				Sprite.drawCount++;
			}
		}
		Sprite.ball.screenX = x;
		Sprite.ball.screenY = z;
		// Near the goals, fix the order of the ball and the sprite of kind 3
		if (Sprite.ball.worldX > 135168 || Sprite.ball.worldX < -135168) {
			int matchBallOwnerIdx = -1;
			int goaliePosition = -1;
			for (int i = 0; i < Sprite.drawCount; i++) {
				Sprite p = Sprite.drawList[i];
				if (p.kind == 3) {
					matchBallOwnerIdx = i;
				} else if (p.kind == 2) {
					goaliePosition = i;
				}
			}

			// If the kind-3 sprite comes first but ballInFront() is false, the ball takes the
			// kind-3 slot and the entries in between move back one, so the ball is drawn first. In
			// the reverse order with ballInFront() true, the ball moves to the kind-3 slot after
			// it.
			if (matchBallOwnerIdx != -1 && goaliePosition != -1) {
				if (matchBallOwnerIdx < goaliePosition) {
					if (!Sprite.ballInFront()) {
						for (int i = goaliePosition; i > matchBallOwnerIdx; i--)
							Sprite.drawList[i] = Sprite.drawList[i - 1];
						Sprite.drawList[matchBallOwnerIdx] = Sprite.ball;
					}
				} else if (Sprite.ballInFront()) {
					for (int i = goaliePosition; i < matchBallOwnerIdx; i++)
						Sprite.drawList[i] = Sprite.drawList[i + 1];
					Sprite.drawList[matchBallOwnerIdx] = Sprite.ball;
				}
			}
		}

		for (int i = 0; i < Sprite.drawCount; i++) {
			Sprite.drawList[i].draw(gfx, cameraX, cameraY);
		}
		// Advance the animations
		if (drawingField)
		{
			for (int i = 0; i < Sprite.count; i++) {
				Sprite p;
				if ((p = Sprite.all[i]).kind == 2) {
					int t, x1;

					// The ball animates faster the faster it moves
					if ((x1 = (p.velX >= 0 ? p.velX : -p.velX)
							+ (p.velY >= 0 ? p.velY : -p.velY)
							+ (p.velZ >= 0 ? p.velZ : -p.velZ)) > 1024)
						x1 = 1024;
					// Ball speed is |velX|+|velY|+|velZ| capped at 1024, and the interval is t =
					// 10 - speed/64. Speed 1024 animates every frame, 320 every sixth frame, and
					// anything below 192 (t of 8 or more) not at all. Other sprites that are not
					// hidden animate every frame.
					t = 10 - (x1 >> 6);
					if (playerTick++ >= t && t < 8) {
						playerTick = 0;
						p.animate();
					}
				} else if (p.mode != 3) {
					p.animate();
				}
			}
		}
	}

	/**
	 * Box across the middle of the screen, with the text centred on x 65 and placed so the font's
	 * middle sits on y 53.
	 */
	private static void drawPopup(String text) {
		gfx.setColor(0x0F4126);
		gfx.fillRect(6, 40, 116, 24);
		gfx.setColor(0xFFFFFF);
		gfx.drawRoundRect(5, 40, 117, 24, 4, 4);
		int fontHeightApproximation = gfx.getFont().getHeight();
		gfx.drawString(text, 64 + 1, 53 - (fontHeightApproximation / 2), 17);
	}

	private static void drawHud() {
		// Shot power bar
		if (Match.kickState == 2 || Match.kickState == 3) {
			// Power bar 40 pixels tall at the right edge, growing up from y 81: charge 6 fills 20
			// pixels. lastCharge adds a 2-pixel marker.
			final int speedBarSize = 40, speedBarSize2 = 41;
			gfx.setColor(0xFFFFFF);
			gfx.drawRoundRect(120, 40, 4, speedBarSize2, 2, 2);
			int p;
			p = (speedBarSize * Match.charge) / (Match.kickState == 2 ? 12 : 12);
			gfx.setColor(0x00FF0000);
			gfx.fillRect(121, 81 - p, 3, p);

			if (Match.lastCharge != 0) {
				p = (speedBarSize * Match.lastCharge) / (Match.kickState == 2 ? 12 : 12);
				if (41 < p) {
					p = speedBarSize;
					gfx.setColor(0xFDF404);
				} else
					gfx.setColor(0xFF);
				gfx.fillRect(121, 81 - p, 3, 2);
			}
		}
		// Marker on the pitch during set pieces
		if (GameState.phase != 0 && GameState.markerX != 0
				&& GameState.markerY != 0) {
			// Drawn only when both marker coordinates are nonzero; they are used directly as the
			// marker's screen position.
			Sprite.marker.setAnimation(4, false);
			Sprite.marker.screenX = GameState.markerX;
			Sprite.marker.screenY = GameState.markerY;
			Sprite.marker.draw(gfx, cameraX, cameraY);
		}

		// Shows texts[26] in half 3, otherwise texts[87].
		if ((GameState.phase == 2 || GameState.phase == 1) && GameState.subPhase == 3 && GameState.phaseTicks < 10015) {
			if (halfTime == 3)
				drawPopup(texts[26]);
			else
				drawPopup(texts[87]);
		}

		// Messages of the match phases
		if (GameState.phaseTicks > 5 && GameState.phaseTicks < 20) {
			// Phase popups stay up while phaseTicks runs from 6 to 19.
			switch (GameState.phase) {
			case 9:
				// texts[95] follows halves 1 and 3, texts[94] halves 2 and 4.
				if (halfTime == 1 || halfTime == 3)
					drawPopup(texts[95]);
				else if (halfTime == 2 || halfTime == 4)
					drawPopup(texts[94]);
				break;
			case 1:
				gfx.setColor(0x0F4126);
				gfx.fillRect(16, 69, 96, 40);
				gfx.setColor(0xF9F49B);
				gfx.drawString(texts[88], 64, 71, 17);
				gfx.setColor(0xFFFFFF);
				gfx.drawRoundRect(15, 69, 97, 40, 4, 4);
				drawPlayerIcon(20, 95, homeCode);
				gfx.drawString(" - ", 64, 90, 17);
				// The score of the scoring team blinks
				if (GameState.scorer == 1) {
					if ((GameState.phaseTicks & 0x03) > 1) {
						gfx.drawString(Integer.toString(GameState.home.goals), 47, 90, 17);
					}
					gfx.drawString(Integer.toString(GameState.away.goals), 81, 90, 17);
				} else {
					if ((GameState.phaseTicks & 0x03) > 1) {
						gfx.drawString(Integer.toString(GameState.away.goals), 81, 90, 17);
					}
					gfx.drawString(Integer.toString(GameState.home.goals), 47, 90, 17);
				}
				drawPlayerIcon(97, 95, awayCode);
				break;
			case 8: {
				if (halfTime != 99) {
					drawPopup(texts[93]);
				} else if (GameState.penaltyCount == 0) {
					drawPopup(texts[90]);
				} else { // Penalty shoot-out table
					gfx.setClip(0, 0, 128, 128);
					gfx.setColor(0x0F4126);
					gfx.fillRoundRect(6, 60, 116, 36, 4, 4);
					gfx.setColor(0);
					gfx.fillRect(6, 95, 116, 5);
					gfx.fillRoundRect(6, 99, 116, 8, 4, 4);
					gfx.setColor(0x7F7F7F);
					gfx.drawLine(6, 77, 122, 77);
					for (int i = 0; i < 5; i++)
						gfx.drawLine(32 + 18 * i, 59, 32 + 18 * i, 94);
					gfx.setColor(0xFFFFFF);
					gfx.drawRoundRect(6, 59, 116, 48, 6, 6);
					drawPlayerIcon(14, 66, homeCode);
					drawPlayerIcon(14, 84, awayCode);
					gfx.setFont(Font.getFont(64, 0, 8));
					gfx.drawString(texts[90], 64, 97, 17);
					// Shows up to ten kicks: t is penaltyCount mod 10, with 0 read as 10, and the
					// newest kick is left out on half the frames so it blinks. Kick i sits in
					// column i / 2 and row i % 2 (home above, away below), shown as a circle if
					// scored and a cross if missed; for example, kick 2 is at (59, 68).
					int t = (GameState.penaltyCount % 10);
					if (t == 0)
						t = 10;
					// The last kick blinks
					if (frameCount % 6 > 2) {
						t--;
					}
					for (int i = 0; i < t; i++) {
						int cx = 41 + 18 * (i / 2);
						int cy = 68 + 18 * (i % 2);
						if (GameState.penaltyScored[i])
							gfx.drawArc(cx - 5, cy - 5, 10, 10, 0, 360);
						else {
							gfx.drawLine(cx - 3, cy - 3, cx + 3, cy + 3);
							gfx.drawLine(cx - 3, cy + 3, cx + 3, cy - 3);
						}
					}
				}
			}
				break;
			case 7:
				drawPopup(texts[93]);
				break;
			case 5:
				drawPopup(texts[92]);
				break;
			case 4:
				drawPopup(texts[91]);
				break;
			case 3:
				drawPopup(texts[89]);
				break;
			}
		}
		if (screenState == 4) {
			gfx.setFont(smallFont);
			final StringBuffer timerBuffer = new StringBuffer();

			// Refresh the clock
			if (showScore || ((frameCount & 0x03) == 0)) {
				// The clock strip is repainted every fourth frame or when the score is refreshed.
				// Penalties show a fixed 30:00; other times show mm:ss with zero padding.
				gfx.setColor(0);
				gfx.fillRect(80, 0, 48, 14);
				gfx.setColor(0xFFFFFF);
				if (halfTime == 99) {
					timerBuffer.append("30:00"); // penalty
				} else {
					if (minutes < 10)
						timerBuffer.append('0');
					timerBuffer.append(minutes).append(":");
					if (seconds < 10)
						timerBuffer.append('0');
					timerBuffer.append(seconds);
				}
				gfx.drawString(timerBuffer.toString(), 80 + 2, 0 + 3, 20);

			}

			// Home icon at x 10, the score at x 23, and the away icon placed after the score's
			// measured width.
			if (showScore) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, 80, 14);
				gfx.setColor(0xFFFFFF);
				timerBuffer.setLength(0);
				timerBuffer.append(GameState.home.goals).append('-').append(GameState.away.goals);
				int strPxSize = smallFont.stringWidth(timerBuffer.toString());

				// Draw logos
				drawPlayerIcon(10, 4, homeCode);
				gfx.drawString(timerBuffer.toString(), 0 + 23, 3, 20);
				drawPlayerIcon(10 + 15 + strPxSize, 4, awayCode);
			}
			// Player's name area
			if (showName) {
				gfx.setColor(0);
				gfx.fillRect(0, 114, 128, 14);
				gfx.setColor(0xFFFFFF);
				drawArrow(gfx, 121, 123, 2);
			}
			drawTimeBar();

			// Banner sliding in at the top of the screen
			if (halfTime != 99 && stateTicks < eventEnd && eventCode != 10) {
				// The banner runs on stateTicks, with z = 18 minus the ticks left. For z 0 to 5 it
				// slides in from the right by 128/6 pixels per tick (z = 5 draws it 21 pixels
				// right of centre). After that it blinks 3 of every 5 ticks, with a one-pixel dark
				// shadow. No banner is shown during penalties.
				int z = 18 - (eventEnd - stateTicks);
				gfx.setFont(Font.getFont(0, 1, 8));
				if (z < 6) {
					gfx.setColor(0);
					gfx.drawString(texts[eventText],
							65 + ((6 - z) * 128 / 6),
							17, 17);
					gfx.setColor(0x00FF9700);
					gfx.drawString(texts[eventText], 64 + ((6 - z) * 128 / 6),
							16, 17);
				} else if ((z % 5) < 3) {
					gfx.setColor(0);
					gfx.drawString(texts[eventText], 65, 17, 17);
					gfx.setColor(0x00FF9700);
					gfx.drawString(texts[eventText], 64, 16, 17);
				}
			}
		}
		gfx.setClip(0, 0, 128, 128);
	}

	/**
	 * Power maps 0-110 onto 30 pixels, so 55 gives 15. Above 107 the bar flashes for 120 frames,
	 * after which power drops to 55 and the name strip is redrawn. Otherwise the bar blinks while
	 * frameCount is below blinkEndTime. The divider lines mark ten 3-pixel cells.
	 */
	private static void drawTimeBar() {

		Match player;
		if ((player = Match.controlled) != null) {
			if (!flashing && player.team.power > 107) {
				// The bar is full: flash it for a while
				flashing = true;
				flashEndTime = frameCount + 5 * 8 * 3;

			}
			if (flashing) {
				if (frameCount < flashEndTime) {
					if (frameCount % 2 == 0)
						gfx.setColor(0xFFFFFF);
					else
						gfx.setColor(0x01269D);
					gfx.fillRect(9, 118, 29, 5);
				} else {
					flashing = false;
					player.team.power = 55;
					showName = true;
				}
			} else {
				timeBarWidth = 30 * player.team.power / 110;
				if (!blinking || frameCount >= blinkEndTime) {
					gfx.setColor(0x01269D);
					gfx.fillRect(9, 118, timeBarWidth - 1, 5);
					gfx.setColor(0x7F7F7F);
					gfx.fillRect(8 + timeBarWidth, 118, 30 - timeBarWidth, 5);
				} else {
					if (frameCount % 2 == 0)
						gfx.setColor(0xFFFFFF);
					else
						gfx.setColor(0x01269D);
					gfx.fillRect(9, 118, timeBarWidth - 1, 5);
				}

				if (frameCount >= blinkEndTime)

					blinking = false;
			}
			gfx.setColor(0xFFFFFF);
			gfx.drawRoundRect(8, 118, 30, 5, 2, 2);

			for (int i = 1; i < 10; i++)
				// 3px each
				gfx.drawLine(8 + 3 * i, 118, 8 + 3 * i, 122);
			if (showName) {
				gfx.setColor(0xFFFFFF);
				// The name is drawn only on frames that refresh the name strip.
				gfx.drawString(playerNames[player.team.index][player.number], 77, 117, 17);
			}
		}
		gfx.setClip(0, 0, 128, 128);
	}

	/**
	 * For example, with key 256 pressed since the last frame, keyPrevState 0 and keyState 256 give
	 * keyPressedNow 256. On the next frame it is 0 while keyState stays 256.
	 */
	private static void updateKeys() {
		keyPressedNow = ~keyPrevState & keyState;
		keyPrevState = keyState;
	}

	/**
	 * Applies releases that arrived before updateKeys saw the press, after the frame has already
	 * used that press.
	 */
	private static void clearKeys() {
		keyState &= ~keyReleasedMask;
		keyReleasedMask = 0;
	}

	/**
	 * Runs on the event thread between frames and only sets the key's bit.
	 */
	protected final void keyPressed(int keyCode) {
		keyState |= keyToMask(keyCode);
	}

	/**
	 * keyPrevState tells whether updateKeys has already seen this key down.
	 */
	protected final void keyReleased(int keyCode) {
		// Keys released before being seen stay pressed until the end of the frame
		if ((keyPrevState & keyToMask(keyCode)) != 0)
			keyState &= ~keyToMask(keyCode);
		else
			keyReleasedMask |= keyToMask(keyCode);
	}

	/**
	 * True if any bit of the mask is down, so a combined mask means any of its keys.
	 */
	public static final boolean isKeyHeld(int key) {
		if ((keyState & key) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Masks can be combined; for example, 8448 tests the right soft key or fire.
	 */
	public static final boolean isKeyPressed(int key) {
		if ((keyPressedNow & key) != 0)
			return true;
		else
			return false;
	}

	/**
	 * 4095 covers the bits 1 to 2048, every mapped key except the two soft keys.
	 */
	public static final boolean anyKeyPressed() {
		return isKeyPressed(4095);
	}

	/**
	 * Negative values are device codes for the soft keys and navigation keys. The digit keys 2, 4,
	 * 5, 6 and 8 share the masks of up, left, fire, right and down. Unmapped codes give 0 and
	 * change nothing.
	 */
	private static int keyToMask(int k) {
		switch (k) {
		case -6: 				 		// SOFTKEY 1
			return 4096;
		case -7:                        // SOFTKEY 2
			return 8192;        
		case -5: case  KEY_NUM5:        // FIRE
			return 256;       
		case -4: case  KEY_NUM6:        // RIGHT
			return 4;          
		case -3: case  KEY_NUM4:        // LEFT
			return 64;         
		case -2: case  KEY_NUM8:        // DOWN
			return 16;         
		case -1: case  KEY_NUM2:        // UP
			return 1;         

		case KEY_STAR:                  // *
			return 2048;
		case KEY_NUM0: 					// 0	
			return 1024;
			
		case KEY_NUM1: 					// 1
			return 128;           
		case KEY_NUM3: 					// 3
			return 2;
		case KEY_NUM7: 					// 7
			return 32;
		case KEY_NUM9: 					// 9
			return 8;
		case KEY_POUND:                 // #
			return 512;
		default:
			return 0;
		}
	}

	/**
	 * The bar shows only while GameState.phase is 0 or aim is free, the ball is loose or held by
	 * side 0, and the controlled player can aim over a non-empty range. That keeps
	 * Match.controlled non-null and the divisors below nonzero.
	 */
	private static void drawSliderBar() {
		showSlider = (GameState.phase == 0 || GameState.freeAim)
				&& (Match.ballHolder == null || Match.ballHolder.team.side == 0) && Match.controlled != null
				&& Match.controlled.canAim() && Match.aimMin != Match.aimMax;
		// Aiming bar
		if (!showSlider)
			return;
		int target = -9472;

		int fullBarSize = 757760 / (Match.aimMax - Match.aimMin);
		// The orange zone starts where -9472 falls in aimMin..aimMax on the 40-pixel bar from x
		// 83, and is clipped to 83-123. With aimMin -20000 and aimMax 20000 it starts at 83 +
		// 421120/40000 = 93 and is 757760/40000 = 18 pixels wide.
		int barX = 83 + (40 * (target - Match.aimMin) / (Match.aimMax - Match.aimMin));
		int barWidth = barX + fullBarSize <= 123 ? fullBarSize
				: 123 - barX;
		if (barX < 83) {
			barWidth = barX + barWidth - 83;
			barX = 83;
		}
		gfx.setColor(0xEE8833);
		gfx.fillRect(barX, 107, barWidth, 5);
		gfx.setColor(0xFFFFFF);
		gfx.drawRoundRect(82, 107, 41, 5, 2, 2);
		if ((Match.kickState == 3 || (Match.controlled != null && Match.controlled.state == 4))
				&& (GameState.phase == 0 || GameState.subPhase == 8)) {
			// The marker stands still while shooting
		} else {
			// The marker bounces between 83 and 123 at the controlled player's sliderSpeed.
			sliderX += sliderRight ? Match.controlled.sliderSpeed : -Match.controlled.sliderSpeed;
			if (sliderX >= 123) {
				sliderX = 123;
				sliderRight = false;
			} else if (sliderX <= 83) {
				sliderX = 83;
				sliderRight = true;
			}
		}
		gfx.setColor(0xFFFFFF);
		gfx.drawLine(sliderX - 2, 109, sliderX + 2, 109);
		gfx.drawLine(sliderX, 107, sliderX, 112);
	}

	/**
	 * Big-endian signed 16 bits, as used for the db.bin offsets; readInt below is little-endian.
	 */
	public static final short readShort(byte[] input, int offset) {
		return (short) (((input[offset] & 0x00FF) << 8) | (input[offset + 1] & 0x00FF));
	}

	/**
	 * Little-endian, so bytes 05 00 00 00 give 5; used for the headers of imgs.b and s.bin.
	 */
	public static final int readInt(byte[] input, int offset) {
		return ((input[(offset + 3)] & 0x00FF) << 24)
				| ((input[(offset + 2)] & 0x00FF) << 16)
				| ((input[(offset + 1)] & 0x00FF) << 8)
				| (input[(offset)] & 0x00FF);
	}

	public static final int clamp(int value, int min, int max) {
		return value > max ? max : value < min ? min : value;
	}

	// Random number between both bounds, inclusive
	public final static int randomRange(int low, int high) {
		// Bounds are inclusive and swapped if reversed: (0, 4) returns |nextInt()| % 5, one of
		// 0-4.
		Random rnd = random;
		int rn = 0;

		if (high == low)
			rn = low;
		else {
			if (high < low) {
				int x = low;
				low = high;
				high = x;
			}
			rn = Math.abs(rnd.nextInt()) % (high - low + 1);
			rn += low;
		}
		return rn;
	}

	// Approximate length of the vector (x, y) without a square root
	public final static int approxDist(int x, int y) {
		// Returns max + min - min/2 - min/4 + min/8 using shifts, about max + 3/8 of min: (30, 40)
		// gives 70 - 15 - 7 + 3 = 51 against the exact 50.
		if (x < 0)
			x = -x;
		if (y < 0)
			y = -y;
		int c = (x > y) ? y : x;
		return x + (y) - (c >> 1) - (c >> 2) + (c >> 3);
	}

	// Length of the vector (x, y) in 8.8 fixed point
	public final static int distance(int x, int y) {
		// Inputs are in 8.8 fixed point, and (x >> 8) * x keeps the square in 8.8. For example,
		// (768, 1024), which is (3, 4), sums to 6400, and sqrtFixed returns 1280, which is 5.0.
		if (x < 0)
			x = -x;
		if (y < 0)
			y = -y;
		return sqrtFixed(((x >> 8) * x + (y >> 8) * y));

	}

	// Approximate ground length of the screen vector (x, y)
	public final static int isoDist(int x, int y) {
		// The second component is doubled by (<< 8) / 128 before approxDist.
		int depth = y * 176 / 672 + x * -280 / 1056;
		return approxDist(y * 527 / 672 + x * 839 / 1056,
				(depth << 8) / 128);
	}

	// Whether (xl1, yl1) lies between (xl2, yl2) and (x, y) along the line
	// through these two points
	public final static boolean nearLine(int xl1, int yl1, int xl2, int yl2,
			int x, int y) {
		// c makes the form a*X + b*Y + c zero at (xl1, yl1), and m and n are its values at the two
		// other points. Different signs mean the line through (xl1, yl1), across the direction
		// from (x, y) to (xl2, yl2), separates those points. In the camera pan, with current 0,
		// next 12 and target 10 on one axis, m = 120 and n = -24, so the camera snaps.
		int a = (xl2 - x);
		int b = (yl2 - y);
		int c = x * xl1 - xl2 * xl1 + y * yl1 - yl2 * yl1;

		int m = a * xl2 + b * yl2 + c;
		int n = a * x + b * y + c;
		boolean oh = (m > 0 ^ n > 0);
		return (oh);
	}

	// Like nearLine(), and the point must also be closer than radius to
	// the line through (x1, y1) and (x2, y2)
	public final static boolean lineNear(int px, int py, int x1, int y1, int x2,
			int y2, int radius) {
		// p and q test whether the point's projection falls between the two ends. d2 is the
		// point's distance to the line times the segment length, compared with radius times the
		// approxDist length. For example, segment (0,0)-(10,0), point (5,3) and radius 4 give p =
		// 50, q = -50 and d2 = 30 < 40, so the result is true.
		int oa = (x1 - x2);
		int ob = (y1 - y2);
		int lc = x2 * px - x1 * px + y2 * py - y1 * py;
		int p = oa * x1 + ob * y1 + lc;
		int q = oa * x2 + ob * y2 + lc;
		boolean oh = (p > 0 ^ q > 0);
		if (!oh)
			return false;
		int norm = approxDist(oa, ob);
		int d2 = Math.abs(-ob * px + oa * py + (x2 * y1 - x1 * y2));
		if (d2 < radius * norm)
			return true;
		return false;
	}

	// Simple fixed-precision sqrt() using Heron's method
	public final static int sqrtFixed(int value) {
		// Heron step g = (g + (value / g) * 256) / 2, starting from g = value, until the step is
		// under 256 (1.0 in 8.8). 6400 goes through 3328 and 1792 to 1280.
		if (value == 0) return 0;
		int g = value, succ, iterCount = 0;
		// Crude convergence test
		while ((g >= (succ = (g + (((value / g) << 8))) >> 1) ? g - succ
				: succ - g) >= 0x100) {
			g = succ;
		}
		return g;
	}

	/**
	 * Reads up to 2600 bytes of db.bin; setupTeam, loadPlayerSet and readName index into it.
	 */
	static final void loadDb() {
		db = new byte[2600];
		readFileInto("/db.bin", db);
	}

	/**
	 * Each team has a 16-byte record at 16 + 16*teamid: name offset (2 bytes), name length,
	 * 3-letter abbreviation, two colour sets of 3 bytes, tactic, 2-byte player-set index and a
	 * ratings byte. For example, team 2 starts at byte 48. i is 0 for home and 1 for away, and
	 * sideCode picks the colour set.
	 */
	static final void setupTeam(int i, int teamid, int sideCode) {
		int o = 16 + 16 * teamid;
		short teamNameOffset = readShort(db, o);
		o += 2;
		byte teamNameLength = db[o];
		o++;

		teamNames[i] = readName(teamNameOffset, teamNameLength);
		teamAbbrevs[i] = new String(db, 16 + 16 * teamid + 3, 3);
		o += 3;

		// First colour set
		byte att = db[o];
		o++;
		byte deff = db[o];
		o++;
		byte over = db[o];
		o++;

		// Second colour set
		byte satt = db[o];
		o++;
		byte sdef = db[o];
		o++;
		byte sover = db[o];
		o++;

		if (i == 0) {
			homeTactic = db[o];
			GameState.home.setTactic(homeTactic);
		} else {
			awayTactic = db[o];
			GameState.away.setTactic(awayTactic);
		}

		o++;
		short mat = readShort(db, o);
		o += 2;
		loadPlayerSet(i, mat);
		// teamStats takes bits 4-5 and bits 0-1 of this ratings byte.
		byte fb = db[o];

		// Two-bit team ratings
		teamStats[i][0] = (byte) ((fb >> 4) & 0x03);
		teamStats[i][1] = (byte) ((fb) & 0x03);

		// Recolour one animation per distinct look of the outfield players
		byte unigCounter = 0;
		byte[][] teamFx = new byte[11][2];
		// For outfield players 1-10, bits 6-7 of the look byte give sx (+12) and bits 3-5 give zx
		// (+15), where a raw value of 4 makes zx equal sx. A pair already stored reuses its
		// animation. Otherwise the pair recolours animation 4 + 11*i + n with the chosen colour
		// set, so team 0 uses animations from 4 and team 1 from 15, and the player's look byte
		// becomes that index. Player 0 keeps the raw byte.
		for (int y = 1; y < 11; y++) {
			int p = i * 66 + y * 6;

			byte sx = (byte) (((playerCodes[p + 5] >> 6) & 0x03) + 12);
			byte zx;
			if ((zx = (byte) ((((playerCodes[p + 5] >> 3)) & 0x07) + 15)) - 15 == 4)
				zx = sx;

			boolean same = false;
			for (int j = 1; j < unigCounter; j++) {
				if (teamFx[j][0] == zx && teamFx[j][1] == sx) {
					same = true;
					playerCodes[p + 5] = (byte) (4 + 11 * i + j);
					break;
				}
			}
			if (!same) {
				teamFx[unigCounter][0] = zx;
				teamFx[unigCounter][1] = sx;

				// Pick the first or the second colour set
				if (sideCode == 0)
					Animation.recolor(4 + 11 * i + unigCounter,
							11, att, deff, over, sx, zx);
				else
					Animation.recolor(4 + 11 * i + unigCounter,
							11, satt, sdef, sover, sx, zx);

				playerCodes[p + 5] = (byte) (4 + 11 * i + unigCounter);
				unigCounter++;

			}
		}
	}

	/**
	 * Player records are 5 bytes each from byte 272, right after the 16 team records, and player y
	 * of set sx is record sx + y - 1; for example, sx 1 reads records 0-10. A record holds the
	 * name offset, name length, a byte of four 2-bit ratings (stored as 3 minus each field) and
	 * the look byte.
	 */
	static final void loadPlayerSet(int i, int sx) {
		for (int y = 0; y < 11; y++) {
			int p = i * 66 + y * 6;

			int ix = 272 + 5 * (sx + y - 1);
			short offset = readShort(db, ix);
			ix += 2;
			byte length = db[ix];
			ix += 1;

			playerNames[i][y] = readName(offset, length);
			short b = (short) db[ix++];

			playerCodes[p + 0] = (byte) (3 - (b & 0x3));
			playerCodes[p + 1] = (byte) (3 - ((b >> 2) & 0x3));
			playerCodes[p + 2] = (byte) (3 - ((b >> 4) & 0x3));
			playerCodes[p + 3] = (byte) (3 - ((b >> 6) & 0x3));

			// Byte 4 is a random 0-4, drawn again on every call.
			playerCodes[p + 4] = (byte) randomRange(0, 4);

			playerCodes[p + 5] = db[ix];
		}
	}

	// Read a resource of the .jar into a buffer, returns the bytes read or -1
	public static final int readFileInto(String file, byte[] out) {
		// read() may return fewer bytes than asked, so the loop repeats until the buffer is full
		// or the stream ends. Files longer than the buffer are cut at its length. Returns the
		// bytes read, or -1 on any exception.
		try {
			InputStream is = file.getClass().getResourceAsStream(file);
			if (is == null) {
			}
			int read = 0;
			int n;
			while (read < out.length && (n = is.read(out, read, out.length - read)) > 0) {
				read += n;
			}
			is.close();
			return read;
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Name offsets count from byte 1152 (4 * 288) of db; the bytes are decoded with the platform's
	 * default encoding.
	 */
	static final String readName(int offset, int length) {
		final byte[] n = new byte[length];
		System.arraycopy(db, offset + 4 * 288, n, 0, length);
		String str = new String(n);
		return str;
	}

	/**
	 * s.bin starts with a little-endian count n of offsets, then the n offsets, then the sound
	 * data, read in order. Sound i spans offsets i to i+1, so there are n - 1 sounds.
	 */
	static final void loadSounds() {
		final String soundFile = "/s.bin";
		byte[] buffer = new byte[4];
		try {
			DataInputStream is = new DataInputStream(soundFile.getClass().getResourceAsStream(soundFile));
			is.readFully(buffer);
			int offsetCount = readInt(buffer, 0);
			soundCount = offsetCount - 1;
			sounds = new Sound[soundCount];
			int[] soundOffsets = new int[offsetCount];

			byte[] eraseData = new byte[4 * offsetCount];
			is.readFully(eraseData);
			for (int i = 0; i < offsetCount; i++)
				soundOffsets[i] = readInt(eraseData, 4 * i);
			for (int i = 0; i < soundCount; i++) {
				byte[] soundRaw = new byte[soundOffsets[i + 1]
						- soundOffsets[i]];
				is.readFully(soundRaw, 0, soundRaw.length);
				sounds[i] = new Sound(soundRaw, 1);
			}
			is.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Plays only with sound on and an index up to 11, stopping the current sound first; play(1)
	 * plays it once.
	 */
	static final void playSound(int soundToPlay) {
		if (soundOn && soundToPlay <= 11) {
			stopSound();
			currentSound = sounds[soundToPlay];
			currentSound.setGain(0x00FF);
			currentSound.play(1);
		}
	}

	static final void stopSound() {
		if (currentSound != null && currentSound.getState() == 0)
			currentSound.stop();
	}

	/**
	 * For example, pickInt(3, 5, 7) returns 3, 5 or 7 for difficulty 0, 1 or 2, and 5 for any
	 * other value.
	 */
	public static final int pickInt(int a, int b, int c) {
		return difficulty == 0 ? a : difficulty == 2 ? c : b;
	}

	public static final boolean pickBool(boolean a, boolean b, boolean c) {
		return difficulty == 0 ? a : difficulty == 2 ? c : b;
	}

	/**
	 * The sequence restarts on the second frame of the main menu and whenever another key breaks
	 * it. Soft keys do not break it, since anyKeyPressed ignores them.
	 */
	private static void cheatCheck() {
		if (!cheatEnabled) {
			if (animTick == 1)
				cheatStep = 0;

			// Keys 0, left, 1, 7 in a row
			if (cheatStep == 0 && isKeyPressed(1024)
					|| cheatStep == 1 && isKeyPressed(64)
					|| cheatStep == 2 && isKeyPressed(128)
					|| cheatStep == 3 && isKeyPressed(32))
				cheatStep++;

			else if (anyKeyPressed())
				cheatStep = 0;

			if (cheatStep == 4) {
				cheatEnabled = true;
			}
		}
		if (cheatEnabled) {
			gfx.setClip(0, 0, 128, 128);
			gfx.setColor(0xFFFFFF);

			gfx.drawString("Cheat mode enabled", 0, 0, /*top | left*/ 0);
		}
	}

	/**
	 * Works only while GameState.phase is 0. Star toggles an overlay that halts the match frame.
	 * Key 1 jumps to the end of extra time through nextKickOff, which ends the match or starts
	 * penalties. The 2 or up key adds a goal to team 0, and the 3 key adds one to team 1, each
	 * with the matching event.
	 */
	private static void cheatMenu() {
		if (GameState.phase != 0)
			return;
		if (isKeyPressed(2048)) {
			cheatMenuOpen = !cheatMenuOpen;
			if (!cheatMenuOpen)
				showScore = true;
		}

		if (cheatMenuOpen) {
			gfx.setClip(0, 0, 128, 128);

			gfx.setColor(0);
			gfx.fillRect(0, 0, 128, 128);
			gfx.setColor(0xFFFFFF);

			gfx.drawString("*: back", 0, 0, /*top | left*/ 0);

			gfx.drawString("1: power cut", 0, 15, 0);
			gfx.drawString("2: forza milan", 0, 30, 0);
			gfx.drawString("3: qiao inter", 0, 45, 0);
			if (isKeyPressed(128)) {
				halfTime = 4; // Go to the last step
				nextKickOff();
				cheatMenuOpen = false;
				showScore = true;
			} else if (isKeyPressed(1)) {
				GameState.setEvent(1, 1, 0, 0);
				GameState.teams[0].goals += 1; // goal count
				GameState.subPhase = 2;
				cheatMenuOpen = false;
				showScore = true;
			} else if (isKeyPressed(2)) {
				GameState.setEvent(1, 0, 0, 0);
				GameState.teams[1].goals += 1; // goal count
				GameState.subPhase = 2;
				cheatMenuOpen = false;
				showScore = true;
			}
		}
	}
	/**
	 * Set by the show/hide callbacks and read by run() on its own thread.
	 */
	private static boolean paused;
	static {
		paused = false;
	}

	/**
	 * Called when the canvas is hidden: the run loop stops painting, held keys are forgotten, and
	 * a running match is switched to the pause menu, so it resumes only when the player chooses.
	 */
	protected final void hideNotify() {
		paused = true;
		keyState = 0;
		if (screenState == 4) {
			setScreen(2);
			changeScreen(217);
			extraTime = true;
		}
	}

	/**
	 * Resumes painting; a match paused by hideNotify stays on the pause menu.
	 */
	protected final void showNotify() {
		paused = false;
	}
}
