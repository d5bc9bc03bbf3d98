/*
 * Runs the game's full-screen canvas. A thread started on this Runnable repaints in a loop, and
 * each paint reads key edges, dispatches on screenState (staged title loading, sound prompt,
 * splash, menus, match start and the live match), then applies deferred key releases. The menus in
 * updateMenu drive either a single match or a 16-team tournament whose fixtures, results and
 * progress live in squad, lineups and formation and are saved to a record store. During a match
 * each frame advances the clock, teams and camera, then draws the pitch, the depth-sorted actors
 * and the HUD. Nearly all state is static, much of it public.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ImageBank extends FullCanvas implements Runnable {

	/**
	 * Output registers of toIso and fromIso: callers read the result from these two fields right
	 * after the call, so a value holds only until the next projection.
	 */
	public static int				isoX;
	public static int				isoY;
	/**
	 * Cleared by shutdown; the run loop then exits and destroys the MIDlet.
	 */
	private static boolean			running			= true;
	/**
	 * Counts painted frames; menu arrows, blinking and HUD timers take it modulo small numbers or
	 * compare it with deadlines.
	 */
	public static long				frameCounter	= 0L;
	/**
	 * Top-level screen: 8 title with staged loading, 10 sound prompt, 9 splash, 2 menus
	 * (updateMenu), 3 one-frame match start, 4 live match. It starts at 8, so the first paint
	 * begins loading.
	 */
	public static int				screenState		= 8;
	/**
	 * Frames since the last setScreen; the title screen times its loading steps with it and the
	 * match clock resyncs when it is 1.
	 */
	protected static int			screenTick		= 0;
	private static Image			titleImage;
	private static Image			loadingImage;
	public static boolean			animate;
	/**
	 * Set by drawBanner so the player and pass markers are not drawn over a banner for that frame.
	 */
	private static boolean			skipDraw		= false;
	private static Graphics			graphics;
	public static String[]			strings;
	/**
	 * Absolute byte positions of each image within imageData; image n spans offsets[n] to
	 * offsets[n + 1].
	 */
	static int[]					offsets;
	private static byte[]			imageData;
	private static String			objPath			= "/o.bin";
	private static Image			digitImage;
	private static int				animTick;
	/**
	 * Highlighted item of the current menu; state 214 reuses it as the scroll position and state
	 * 215 as the page number.
	 */
	static int						menuSelection	= 0;
	/**
	 * Main-menu item restored each time state 201 is entered again.
	 */
	private static int				savedSelection	= 0;
	public static boolean			newGame;
	public static boolean			inGame			= false;
	protected static int			teamIndexA		= 0;
	protected static int			teamIndexB		= 0;
	private static final String		version			= RealFootball.instance.getAppProperty("MIDlet-Version");
	public static int				startScreen		= 201;
	/**
	 * Menu sub-state drawn by updateMenu, 201 to 217; change it through setState so the per-state
	 * setup runs.
	 */
	private static int				menuState		= startScreen;
	/**
	 * 0 for a single match, 1 for the tournament.
	 */
	static int						mode			= 0;
	/**
	 * Match length choice 0 to 5; see the minutes formula in state 202.
	 */
	static int						duration		= 1;
	/**
	 * In team selection, 0 while picking the home team and 1 while picking the away team.
	 */
	static int						subState		= 0;
	/**
	 * Team number under the selection box in state 206, 0 to 15.
	 */
	static int						cursor			= 0;
	static int						teamA			= 0;
	static int						teamB			= 1;
	/**
	 * formationB and formationIndex are the kit choices (0 or 1) for home and away, both derived
	 * from formationA, which runs 0 to 3.
	 */
	static int						formationB		= 0;
	static int						formationIndex	= 0;
	static int						formationA		= 0;
	/**
	 * Tournament progress: -1 none, 0 to 2 the group round being played, 3 to 5 the knockout
	 * rounds with 4, 2 and 1 ties, 6 finished.
	 */
	static int						formation;
	/**
	 * Rows in the current results list: 8 after a group round, then 4, 2 and 1 ties in the
	 * knockout rounds.
	 */
	static int						rowCount;
	/**
	 * Per group (first index) six fixtures of four bytes: team A, team B, goals A, goals B. In the
	 * knockout stage, index 0 to 2 hold the rounds' ties and [3][0][0] the winner.
	 */
	static byte[][][]				lineups			= new byte[4][6][4];
	/**
	 * Group shown by the standings screen, 0 to 3, drawn as a letter from A.
	 */
	static int						selectedTeam;
	/**
	 * Set when the user's team is out of the tournament.
	 */
	static boolean					isLocked;
	private static Team				teamPreview;
	public static Image				fontImage;
	private static int				scrollY;
	private static int				lineIndex;
	/**
	 * The 16 team numbers in tournament order; group g holds squad[4g] to squad[4g + 3].
	 */
	private static byte[]			squad			= new byte[16];
	/**
	 * Match period: 1 and 2 the halves, 3 and 4 extra time, 99 the penalty shootout.
	 */
	public static int				phase;
	public static long				elapsedMs;
	private static long				lastTick;
	public static int				minutes;
	public static int				seconds;
	public static int				limitMinutes;
	/**
	 * While set, the clock stops counting and the end-of-period check repeats every frame.
	 */
	private static boolean			goalPending;
	/**
	 * Largest camera coordinates, so the 96 by 65 view never leaves the pitch image.
	 */
	private static int				maxX;
	private static int				maxY;
	protected static int			camX;
	protected static int			camY;
	private static int				lastDx;
	private static int				lastDy;
	/**
	 * 0 follows the ball or its holder each frame; 2 pans in a straight line to a fixed target set
	 * by setCameraTarget.
	 */
	private static int				camMode;
	private static boolean			camInstant;
	private static Entity			camTarget;
	private static boolean			camUsesTeam;
	private static int				targetX;
	private static int				targetY;
	private static int				speedX;
	private static int				speedY;
	/**
	 * Frames since the current pan started; the position is start plus speed times step, with
	 * speed in 8.8 fixed point.
	 */
	private static int				step;
	private static int				startX;
	private static int				startY;
	public static boolean			cameraArrived	= false;
	private static int				viewW			= 100;
	private static int				viewH			= 50;
	/**
	 * 17 lines of four values, 7 arcs of six and 3 rectangles of four: 68 + 42 + 12 = 122 shorts,
	 * read by drawPitch.
	 */
	private static final int[]		pitchCoords		= new int[122];
	private static int				animCounter		= 0;
	public static int				textTicks		= 10;
	public static int				textIndex;
	/**
	 * screenTick at which the current HUD message stops; see drawProgress.
	 */
	public static int				textEnd;
	private static int				barWidth;
	public static long				flashUntil		= 0L;
	public static boolean			flashing		= false;
	public static long				blinkUntil		= 0L;
	public static boolean			blinking		= false;
	/**
	 * Key bitmasks: keysHeld is what keyPressed set, keysPressed the bits that became held since
	 * the last poll, keysPrevious the held set at that poll, and keysReleased the releases kept
	 * until clearKeys so a short tap still counts.
	 */
	private static int				keysHeld		= 0;
	private static int				keysPressed		= 0;
	private static int				keysPrevious	= 0;
	private static int				keysReleased	= 0;
	public static int				pageMode;
	public static boolean			showOverlay		= false;
	public static int				sliderX			= 0;
	public static boolean			sliderUp		= true;
	public static boolean			showSlider		= false;
	private static Random			random			= new Random();
	public static int				scrollSpeed		= 229;
	/**
	 * Team database bytes: 16-byte team records from offset 16, 5-byte player records from 0x110
	 * and a string pool from 0x480.
	 */
	static byte[]					dbData;
	private static String[]			teamCodes		= new String[2];
	static String[]					teamNames		= new String[2];
	public static String[][]		playerNames		= new String[2][11];
	/**
	 * Six bytes per player, 11 players per side: side s, player p starts at s * 66 + p * 6, for
	 * 132 bytes.
	 */
	public static byte[]			playerData		= new byte[132];
	/**
	 * Two 2-bit ratings per side, shown as bars in team selection.
	 */
	public static byte[][]			teamStats		= new byte[2][2];
	static boolean					soundOn			= true;
	static Sound[]					sounds;
	static Sound					currentSound	= null;
	static int						soundCount;
	public static int				gameMode		= 0;
	/**
	 * Real time that maps onto 90 game minutes; the default 300000 ms gives five real minutes.
	 */
	private static int				matchMillis;
	/**
	 * When set, a level score after normal time (sideToggleA) or after extra time (sideToggleB)
	 * continues into extra time or the shootout; see isDone.
	 */
	private static boolean			sideToggleA;
	private static boolean			sideToggleB;
	public static final byte[]		scratch;
	private static int				cheatStep;
	private static boolean			cheatEnabled;
	private static boolean			debugMenu;
	private static boolean			hidden;

	static {
		matchMillis = 300000;
		sideToggleA = true;
		sideToggleB = true;
		scratch = new byte[693];
		hidden = false;
	}

	/**
	 * Projects world x, y and height z to pitch pixel coordinates in isoX and isoY. The world
	 * origin maps to (693, 252); adding 65536 to x moves the point 203 pixels right and 67 up,
	 * adding 65536 to y moves it 200 right and 67 down, and height only lifts it.
	 */
	public static final void toIso(int x, int y, int z) {
		isoX = 693 + ((y * 200 >> 8) + (x * 203 >> 8) >> 8);
		isoY = 252 + ((y * 67 >> 8) + (x * -67 >> 8) - (z * 85 >> 7) >> 8);
	}

	/**
	 * Solves toIso's ground-plane (z = 0) mapping backwards: it removes the (693, 252) origin and
	 * solves the 2 by 2 system, whose determinant is 203 * 67 + 200 * 67 = 27001. Pixel (896,
	 * 185), which toIso gives for world x 65536 and y 0, yields isoX 256 and isoY 0, so the result
	 * is in world units divided by 256.
	 */
	public static final void fromIso(int scrX, int scrY) {
		isoX = ((scrY - 252) * 200 - (scrX - 693) * 67 << 8) / -27001;
		isoY = ((scrX - 693) * -67 - (scrY - 252) * 203 << 8) / -27001;
	}

	/**
	 * Game loop on its own thread: repaint plus serviceRepaints runs one paint synchronously per
	 * pass, so frameCounter counts completed frames. While hidden it only yields. Once shutdown
	 * clears running, the loop ends, destroys the MIDlet and drops its static reference.
	 */
	public final void run() {
		while (running) {
			if (hidden) {
				Thread.yield();
				continue;
			}
			repaint();
			serviceRepaints();
			frameCounter += 1L;
		}
		RealFootball.instance.destroyApp(true);
		RealFootball.instance = null;
	}

	/**
	 * Stops any sound, ignoring failures, and lets the run loop end on its next pass.
	 */
	private static void shutdown() {
		try {
			stopSound();
		} catch (final Exception ignored) {
		}
		running = false;
	}

	/**
	 * Switches the top-level screen and restarts screenTick. Entering 2 creates the preview Team
	 * animated on the kit screen; entering 4 drops it; entering 9 cuts the splash image from the
	 * image bank once, which must happen before that bank is freed.
	 */
	public static final void setScreen(int screen) {
		screenState = screen;
		screenTick = 0;
		if (screen == 2) {
			teamPreview = new Team();
			teamPreview.sprite = Sprite.sprites[0];
		} else if (screen == 4) teamPreview = null;
		else if (screen == 9 && loadingImage == null) loadingImage = getImage(4);
	}

	/**
	 * One frame. pollKeys must run first so isPressed sees this frame's edges, and clearKeys last
	 * so a key released mid-frame is dropped only after being seen once.
	 */
	protected final void paint(Graphics g) {
		graphics = g;
		pollKeys();
		switch (screenState) {
		case 2: {
			updateMenu();
			break;
		}
		// Screen 3 lasts a single frame: it resets the match, silences the menu sound and moves on
		// to the live match.
		case 3: {
			startMatch();
			stopSound();
			setScreen(4);
			break;
		}
		case 4: {
			// With cheat mode on, the debug overlay can replace the whole frame.
			if (cheatEnabled) {
				debugPanel();
				if (debugMenu) break;
			}
			// Order matters: the clock and team logic move everything before the camera follows,
			// and the camera must settle before anything is drawn with camX and camY.
			updateClock();
			updateTeams();
			updateCamera(false);
			drawPitch();
			// Sprite frames advance only while animate is set, so only this drawActors call moves
			// animations on.
			animate = true;
			drawActors();
			animate = false;
			drawHud();
			// Markers are skipped only for events other than 0 to 2 while in state 3 with
			// eventTimer below 10010; a banner drawn this frame also suppresses them once.
			if (Match.event == 0 || Match.event == 1 || Match.event == 2 || Match.eventState != 3 || Match.eventTimer >= 10010) {
				if (!skipDraw) {
					Entity.playerCursor.drawMarker(g, camX, camY, Team.controlled);
					Entity.passCursor.drawMarker(g, camX, camY, Match.passTarget);
				}
				skipDraw = false;
			}
			drawSlider();
			// Key bit 2048 toggles the overlay flag unless pageMode is 4; key bit 8192 pauses into
			// menu 217 with inGame set so the menus offer a way back.
			if (pageMode != 4 && isPressed(2048)) {
				showOverlay = !showOverlay;
			}
			if (isPressed(8192)) {
				setScreen(2);
				setState(217);
				inGame = true;
			}
			break;
		}
		case 8: {
			// First title frame: builds the image bank and shows the title image while later ticks
			// load the rest.
			if (titleImage == null) {
				loadImages();
				titleImage = getImage(3);
			}
			g.setColor(0);
			g.fillRect(0, 0, 96, 65);
			g.drawImage(titleImage, 48, 20, 17);
			// Loading is staged at ticks 2, 4, 6 and 8 so the title stays on screen. loadGame must
			// finish before screen 10 because it fills strings, and the digit and font images must
			// be cut before screen 9 frees the bank.
			if (screenTick == 2) {
				loadGame();
				System.gc();
			}
			if (screenTick == 4) {
				loadSounds();
			}
			if (screenTick == 6) {
				loadDb();
			}
			if (screenTick == 8) {
				digitImage = getImage(1);
				fontImage = getImage(5);
			}
			// After 20 frames the title image is released and the sound prompt follows.
			if (screenTick >= 20) {
				titleImage = null;
				setScreen(10);
				menuSelection = 0;
				System.gc();
			}
			break;
		}
		case 9: {
			g.setColor(0);
			g.fillRect(0, 0, 96, 65);
			g.drawImage(loadingImage, 48, 2, 17);
			g.setFont(Font.getFont(64, 0, Font.SIZE_SMALL));
			g.setColor(16777215);
			g.drawString(strings[83], 10, 55, 20);
			drawText(g, strings[84], 22, 57, 4);
			// The prompt blinks: white on every fifth tick, orange otherwise.
			g.setColor(screenTick % 5 != 0 ? 16750336 : 16777215);
			g.drawString(strings[73], 48, 45, 17);
			// Leaving the splash frees the whole image bank; getImage returns null from then on,
			// so only images already cut stay available.
			if (isPressed(256)) {
				loadingImage = null;
				imageData = null;
				offsets = null;
				setScreen(2);
				System.gc();
			}
			break;
		}
		case 10: {
			g.setColor(0);
			g.fillRect(0, 0, 96, 65);
			g.setColor(16381083);
			g.drawString(strings[0], 48, 16, 33);
			g.drawString(strings[1], 48, 20, 17);
			g.setColor(16750336);
			// Two-item prompt with the highlight bar at y 35 or 46. Choosing the first item turns
			// sound on; either choice goes to the splash.
			g.fillRect(0, menuSelection == 0 ? 35 : 46, 96, 11);
			g.setColor(16777215);
			g.drawString(strings[35], 48, 36, 17);
			g.drawString(strings[36], 48, 47, 17);
			drawText(g, strings[3], 95, 59, 8);
			moveSelection(2);
			if (isPressed(8192) || isPressed(256)) {
				soundOn = menuSelection == 0;
				setScreen(9);
				menuSelection = 0;
				if (soundOn) playSound(10);
			}
			break;
		}
		default:
			break;
		}
		screenTick++;
		clearKeys();
	}

	/**
	 * Reads the image bank once; later calls return at once. Layout: a little-endian count, then
	 * count offsets relative to the end of that table. With count 6 the table takes (6 + 1) * 4 =
	 * 28 bytes, so 28 is added to each stored offset to get an index into imageData. The fixed
	 * 4000-byte buffer bounds the bank.
	 */
	private static void loadImages() {
		if (imageData != null) return;
		imageData = new byte[4000];
		readResource("/imgs.b", imageData);
		offsets = new int[readInt(imageData, 0)];
		int base = offsets.length + 1 << 2;

		for (int i = 0; i < offsets.length; i++)
			offsets[i] = base + readInt(imageData, (i << 2) + 4);
	}

	/**
	 * Decodes image index from the bank using offsets[index + 1] as its end, so the last offset
	 * only marks an end. Returns null once the bank is freed.
	 */
	public static final Image getImage(int index) {
		if (imageData == null) return null;
		final int length = offsets[index + 1] - offsets[index];
		return Image.createImage(imageData, offsets[index], length);
	}

	/**
	 * Reads the object data in a fixed order: a skipped offset table, the string table, 12 skipped
	 * bytes, entities, sprites and the 122 pitch coordinates. Any exception ends the load silently
	 * and leaves later parts unset. maxX and maxY come from the fixed 1392 by 504 view times 8
	 * minus the screen size: 11039 and 3966.
	 */
	private static void loadGame() {
		try {
			final DataInputStream stream;
			final int skip = (stream = new DataInputStream(objPath.getClass().getResourceAsStream(objPath))).readUnsignedShort() << 2;
			stream.skipBytes(skip);
			readStrings(stream);
			stream.skip(12L);
			viewW = 1392;
			viewH = 504;
			maxX = (viewW << 3) - 96 - 1;
			maxY = (viewH << 3) - 65 - 1;
			readTeamData(stream);
			readSprites(stream);
			for (int i = 0; i < pitchCoords.length; i++)
				pitchCoords[i] = stream.readShort();
			stream.close();
		} catch (final Exception ignored) {
		}
	}

	/**
	 * The string section starts with a count and a table of count 4-byte entries that is skipped;
	 * readUTF reads each string's own length prefix.
	 */
	private static void readStrings(final DataInputStream stream) throws Exception {
		final int count = stream.readUnsignedShort();
		stream.skipBytes(count * 4);
		strings = new String[count];
		for (int i = 0; i < count; i++)
			strings[i] = stream.readUTF();
	}

	/**
	 * Skips a table whose entry count is the leading unsigned short, then lets Entity read its own
	 * records.
	 */
	private static void readTeamData(final DataInputStream stream) throws Exception {
		stream.skipBytes(stream.readUnsignedShort() << 2);
		Entity.readAll(stream);
	}

	/**
	 * Each sprite record follows a skipped 2-byte field. Entities must already be read, because
	 * each one then takes the sprite selected by its kind.
	 */
	private static void readSprites(final DataInputStream stream) throws Exception {
		final int count = stream.readUnsignedShort();
		Sprite.sprites = new Sprite[count];
		for (int i = 0; i < count; i++) {
			stream.skipBytes(2);
			Sprite.sprites[i] = new Sprite();
			Sprite.sprites[i].read(stream);
		}
		for (int i = 0; i < Entity.count; i++)
			Entity.entities[i].sprite = Sprite.sprites[Entity.entities[i].kind];
	}

	/**
	 * Enters a menu state and runs its setup. In tournament mode it also finds teamA's group as
	 * its squad slot divided by 4 (slot 9 gives group 2). State 210 plays sound 5 when home scored
	 * at least as many as away, else 4; 208 resets both kits to 0 and reloads both teams for the
	 * preview; 216 preselects the second item.
	 */
	private static void setState(int state) {
		menuState = state;
		animTick = 0;
		menuSelection = state == 216 ? 1 : 0;
		if (mode == 1) {
			for (int i = 0; i < squad.length; i++) {
				if (teamA == squad[i]) {
					lineIndex = i / 4;
					break;
				}
			}
			selectedTeam = lineIndex;
		}
		if (state == 210) {
			if (Match.home.goals >= Match.away.goals) {
				playSound(5);
			} else {
				playSound(4);
			}
		} else if (state == 217) {
			inGame = true;
		} else if (state == 201) {
			menuSelection = savedSelection;
			sideToggleA = true;
			sideToggleB = true;
			newGame = false;
		} else if (state == 208) {
			formationIndex = 0;
			formationB = 0;
			formationA = 0;
			loadTeam(0, teamA, formationB);
			loadTeam(1, teamB, formationIndex);
		} else if (state == 205) scrollY = 57;
	}

	/**
	 * Wraps i into 0 to n - 1 for any i from -n upward, which covers the single steps the menus
	 * make: wrap(-1, 6) = 5 and wrap(6, 6) = 0.
	 */
	private static int wrap(int i, int n) {
		return (i + n) % n;
	}

	/**
	 * Key bit 16 moves down and bit 1 up through max items, wrapping at both ends.
	 */
	static final void moveSelection(int max) {
		if (isPressed(16)) menuSelection = wrap(++menuSelection, max);
		else if (isPressed(1)) menuSelection = wrap(--menuSelection, max);
	}

	/**
	 * Draws and handles one frame of the current menu state. It clears a 128 by 128 area so the
	 * whole screen is blanked, and ends by restoring the 96 by 65 clip and advancing animTick,
	 * which states use for blinking and first-frame sounds.
	 */
	private static void updateMenu() {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		switch (menuState) {
		case 201: {
			drawHeader(strings[21], false, false, false);
			// Shows two of the six items: the selected one and the one above it, or items 0 and 1
			// at the top.
			int first = menuSelection == 0 ? 0 : menuSelection - 1;
			drawMenuItem(strings[4 + first], first == menuSelection ? 1 : 0, 10, 21, true);
			drawMenuItem(strings[4 + first + 1], first + 1 == menuSelection ? 1 : 0, 10, 37, true);
			drawIcon(graphics, 46, frameCounter % 6L > 2L ? 16 : 18, 0, 16777215);
			drawIcon(graphics, 46, frameCounter % 6L > 2L ? 53 : 51, 2, 16777215);
			drawText(graphics, strings[3], 95, 59, 8);
			moveSelection(6);
			if (isPressed(256) || isPressed(8192)) {
				savedSelection = menuSelection;
				switch (menuSelection) {
				case 0:
					newGame = true;
					duration = 1;
					gameMode = 1;
					mode = 0;
					// Quick match: two random teams, teamB redrawn until it differs from teamA.
					teamA = randomRange(0, 15);
					do
						teamB = randomRange(0, 15);
					while (teamA == teamB);
					setState(208);
					break;
				case 1:
					mode = 0;
					setState(202);
					break;
				case 2:
					mode = 1;
					formation = -1;
					// Tournament entry: formation -1 stands for no tournament unless saveLoad
					// restores a saved one.
					isLocked = false;
					saveLoad(false);
					setState(203);
					break;
				case 3:
					setState(204);
					break;
				case 4:
					setState(205);
					break;
				case 5:
					setState(216);
					break;
				default:
					break;
				}
			}
			// The key sequence of cheatCheck is only watched on this menu.
			cheatCheck();
			break;
		}
		case 202: {
			drawHeader(strings[43], true, true, false);
			// Match length by duration d: 0 to 2 give 3 + 2d (3, 5, 7 minutes), 3 to 5 give 5d - 5
			// (10, 15, 20).
			int totalMinutes = duration < 3 ? 3 + duration * 2 : -5 + duration * 5;
			StringBuffer buffer;
			(buffer = new StringBuffer()).append(totalMinutes).append(strings[11]);
			drawMenuItem(buffer.toString(), menuSelection == 0 ? 2 : 0, 10, 15, true);
			drawMenuItem(strings[28 + gameMode], menuSelection == 1 ? 2 : 0, 10, 29, true);
			// The third item, a side option, exists only for a single match; the tournament sets
			// these toggles itself in state 208.
			if (mode == 0) {
				drawMenuItem(strings[96], menuSelection == 2 ? 2 : 0, 10, 43, true);
				graphics.drawString(strings[35 + (sideToggleA ? 0 : 1)], 74, 44, 17);
				moveSelection(3);
			} else moveSelection(2);
			if (isPressed(64) || isPressed(4)) {
				if (menuSelection == 0) {
					duration += isPressed(64) ? -1 : 1;
					duration = wrap(duration, 6);
				} else if (menuSelection == 1) {
					gameMode += isPressed(64) ? -1 : 1;
					gameMode = wrap(gameMode, 3);
				} else if (menuSelection == 2 && mode == 0) {
					// Both toggles move together here, so extra time and the shootout are switched
					// on or off as a pair.
					sideToggleA = !sideToggleA;
					sideToggleB = sideToggleA;
				}
			} else if (isPressed(256) || isPressed(8192)) {
				// Confirm stores the real match length (5 minutes gives 300000 ms) and starts home
				// team selection at team 0.
				matchMillis = totalMinutes * 60 * 1000;
				subState = 0;
				cursor = 0;
				setState(206);
				loadTeam(0, cursor, 0);
			} else if (isPressed(4096)) setState(201);
			break;
		}
		case 203: {
			drawHeader(strings[6], true, true, false);
			drawMenuItem(strings[12], menuSelection == 0 ? 1 : 0, 48, 15, false);
			// The second item exists only when saveLoad restored a tournament.
			if (formation != -1) {
				drawMenuItem(strings[13], menuSelection == 1 ? 1 : 0, 48, 28, false);
				moveSelection(2);
			}
			if (isPressed(256) || isPressed(8192)) {
				if (menuSelection == 0) {
					formation = -1;
					isLocked = false;
					// shuffle the 16 teams; a taken value moves on to the next free one
					int count = 0;
					// Probing on to the next value means each draw finds a free number within 16
					// steps, so all 16 slots get distinct teams.
					while (count < 16) {
						int value = randomRange(0, 15);
						while (true) {
							boolean used = false;
							for (int i = 0; i < count; i++) {
								if (squad[i] == (byte) value) {
									used = true;
									break;
								}
							}
							if (!used) {
								squad[count] = (byte) value;
								count++;
								break;
							}
							value++;
							value = wrap(value, 16);
						}
					}
					// Each row pairs two of a group's four members; rows 0-1, 2-3 and 4-5 form
					// three rounds in which every team plays once, and every pair meets exactly
					// once.
					final byte[][] pairings = {
							{0, 1},
							{2, 3},
							{0, 2},
							{1, 3},
							{0, 3},
							{1, 2}
					};
					for (int i = 0; i < 4; i++) {
						for (int j = 0; j < 6; j++) {
							lineups[i][j][0] = squad[i * 4 + pairings[j][0]];
							lineups[i][j][1] = squad[i * 4 + pairings[j][1]];
						}
					}
					setState(202);
				} else {
					// Continuing: an eliminated or finished tournament shows its message,
					// formation below 4 shows the group table and later rounds the bracket.
					loadTeam(0, teamA, 0);
					if (isLocked || formation == 6) {
						setState(207);
					} else if (formation < 4) {
						setState(211);
					} else {
						setState(212);
					}
				}
			} else if (isPressed(4096)) setState(201);
			break;
		}
		case 204: {
			// Settings: left or right on item 0 flips sound, stopping any sound when turned off;
			// fire on item 1 opens the text pages of state 215. Back returns to the pause menu
			// while a match is running.
			drawHeader(strings[7], true, menuSelection == 1, false);
			drawMenuItem(strings[23], menuSelection == 0 ? 2 : 0, 17, 15, true);
			graphics.drawString(strings[37 + (soundOn ? 0 : 1)], 73, 16, 17);
			drawMenuItem(strings[24], menuSelection == 1 ? 1 : 0, 17, 29, true);
			moveSelection(2);
			if (isPressed(64) || isPressed(4)) {
				if (menuSelection == 0) {
					soundOn = !soundOn;
					if (!soundOn) stopSound();
				}
			} else if (isPressed(256) || isPressed(8192)) {
				if (menuSelection == 1) setState(215);
			} else if (isPressed(4096)) {
				if (inGame) setState(217);
				else setState(201);
			}
			break;
		}
		case 205: {
			drawBackground(true);
			int y = scrollY;
			final String title = strings[78] + version;
			for (int i = 0; i < 6; i++) {
				drawText(graphics, i == 1 ? title : strings[77 + i], 48, y, 1);
				y += 13;
			}
			graphics.setColor(16777215);
			graphics.drawString(strings[83], 10, y, 20);
			drawText(graphics, strings[84], 22, y + 2, 4);
			drawText(graphics, strings[85], 48, y + 15, 1);
			drawText(graphics, strings[86], 48, y + 28, 1);
			scrollY--;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 96, 13);
			graphics.fillRect(0, 57, 96, 8);
			graphics.setColor(16750336);
			graphics.drawString(strings[8], 48, 1, 17);
			drawText(graphics, strings[34], 1, 59, 4);
			if (scrollY < -100) {
				scrollY = 57;
			}
			if (isPressed(4096) || isPressed(256)) setState(201);
			break;
		}
		case 206: {
			drawHeader(strings[47], true, true, false);
			drawMenuItem("", 2, 15, 45, true);
			// Teams are shown four per page; first is the page start, so cursor 9 shows teams 8 to
			// 11.
			int first = cursor / 4 * 4;
			graphics.setColor(0);
			for (int i = 0; i < 4; i++) drawDigit(13 + i * 20, 48, first + i, true);
			// While the away team is being picked, the home team's badge gets a yellow frame if it
			// is on this page.
			if (subState > 0 && teamA - first >= 0 && teamA - first < 4) {
				graphics.setColor(255, 242, 0);
				graphics.drawRect(12 + (teamA - first) * 20, 47, 11, 7);
			}
			if (animTick % 5 == 0) graphics.setColor(16750336);
			else graphics.setColor(16777215);
			graphics.drawRect(12 + (cursor - first) * 20, 47, 11, 7);
			graphics.setColor(16777215);
			drawText(graphics, strings[39], 20, 28, 20);
			drawText(graphics, strings[40], 20, 36, 20);
			// The name and the two bars belong to the side being picked; ratings 0 to 3 give bar
			// values 6 to 9.
			int side = subState > 0 ? 1 : 0;
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
			graphics.setColor(16381083);
			graphics.drawString(teamNames[side].toUpperCase(), 48, 15, 17);
			drawBar(40, 28, 6 + teamStats[side][0]);
			drawBar(40, 36, 6 + teamStats[side][1]);

			// While choosing the away team, moving skips teamA so the two sides differ; each move
			// reloads that side so the name and ratings follow.
			if (isPressed(64) || isPressed(4)) {
				if (isPressed(64)) {
					cursor = wrap(--cursor, 16);
					if (subState == 1 && cursor == teamA) cursor = wrap(--cursor, 16);
				} else if (isPressed(4)) {
					cursor = wrap(++cursor, 16);
					if (subState == 1 && cursor == teamA) cursor = wrap(++cursor, 16);
				}
				loadTeam(subState, cursor, 0);
			} else if (isPressed(256) || isPressed(8192)) {
				// In the tournament only the user's team is chosen; the first choice starts
				// progress at round 0 and saves it at once.
				if (subState == 0 && mode == 1) {
					teamA = cursor;
					if (formation == -1) {
						formation = 0;
						saveLoad(true);
					}
					setState(207);
				} else if (subState == 0) {
					teamA = cursor;
					subState++;
					// The away cursor starts on team 1, or on team 0 when team 0 is home, so it
					// never starts on teamA.
					cursor = (cursor == 0 ? 1 : 0);
					loadTeam(1, cursor, 0);
				} else if (subState == 1) {
					teamB = cursor;
					subState++;
					setState(208);
				}
			} else if (isPressed(4096)) {
				if (subState == 1) {
					subState = 0;
					cursor = teamA;
					loadTeam(0, cursor, 0);
				} else setState(202);
			}
			break;
		}
		case 207: {
			drawBackground(true);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.setColor(16381083);
			// Message screen chosen by progress: start (formation 0), eliminated, finished
			// (playing a sound on its first frame) or between rounds. Fire leads to the main menu,
			// the bracket or the group table.
			if (formation == 0) {
				graphics.drawString(strings[98], 48, 17, 17);
				graphics.drawString(strings[99], 48, 35, 17);
			} else if (isLocked) {
				graphics.drawString(strings[56], 48, 28, 17);
			} else if (formation == 6) {
				if (animTick == 1) {
					playSound(10);
				}
				drawBackground(true);
				graphics.setColor(16381083);
				graphics.drawString(strings[57], 48, 8, 17);
				graphics.drawString(strings[58], 48, 25, 17);
				graphics.drawString(strings[59], 48, 41, 17);
			} else {
				graphics.drawString(strings[98], 48, 8, 17);
				graphics.drawString(strings[99], 48, 24, 17);
				graphics.drawString(strings[57], 48, 41, 17);
			}
			drawText(graphics, strings[33], 95, 59, 8);
			if (isPressed(256) || isPressed(8192)) {
				if (isLocked) {
					setState(201);
				} else if (formation == 3 || formation == 6) {
					setState(212);
				} else if (formation == 0) {
					setState(211);
				}
			}
			break;
		}
		case 208: {
			if (mode == 1) {
				drawHeader(strings[46], false, true, false);
				drawText(graphics, strings[22], 1, 59, 4);
			} else {
				drawHeader(strings[46], true, true, false);
			}
			graphics.setColor(16777215);
			// Pre-match screen: codes, badges and a walking preview player per side drawn with
			// player 9's palette; bytes 59 and 125 are byte 5 of that player for side 0 and side
			// 1.
			graphics.drawString(teamCodes[0], 25, 15, 24);
			drawDigit(29, 16, teamA, true);
			drawDigit(56, 16, teamB, true);
			graphics.drawString(teamCodes[1], 70, 15, 20);
			drawMenuItem(new StringBuffer().append("  ").append(strings[31 + formationB]).toString(), 2, 7, 45, true);
			graphics.drawString(strings[31 + formationIndex], 68, 46, 17);
			graphics.setColor(16777215);
			teamPreview.setAnimation(26, false);
			teamPreview.nextFrame();
			teamPreview.sprite.draw(graphics, 33, 42, teamPreview.animation, teamPreview.frame, teamPreview.mirror, playerData[59]);
			teamPreview.sprite.draw(graphics, 61, 42, teamPreview.animation, teamPreview.frame, teamPreview.mirror, playerData[125]);
			// formationA 0 to 3 gives home and away kits (0,0), (0,1), (1,0), (1,1); both teams
			// reload so their palettes use the chosen kit.
			if (isPressed(64) || isPressed(4)) {
				if (isPressed(64)) {
					formationA = wrap(--formationA, 4);
				} else if (isPressed(4)) {
					formationA = wrap(++formationA, 4);
				}
				formationB = formationA / 2;
				formationIndex = formationA % 2;
				loadTeam(0, teamA, formationB);
				loadTeam(1, teamB, formationIndex);
			} else if (isPressed(256) || isPressed(8192)) {
				// Tournament group games may end level, so both toggles are cleared; knockout
				// games need a winner, so extra time and the shootout are enabled.
				if (mode == 1) {
					if (formation < 3) {
						sideToggleA = false;
						sideToggleB = false;
					} else {
						sideToggleA = true;
						sideToggleB = true;
					}
				}
				// Same length formula as state 202, recomputed here because quick match and the
				// tournament reach this screen without passing through 202.
				int totalMinutes = duration < 3 ? 3 + duration * 2 : -5 + duration * 5;
				matchMillis = totalMinutes * 60 * 1000;
				setScreen(3);
			} else if (isPressed(4096)) {
				if (mode == 1) {
					setState(201);
				} else {
					// Back goes to away team selection, or to the main menu after a quick match.
					setState(newGame ? 201 : 206);
					subState = 1;
				}
			}
			break;
		}
		case 210: {
			drawHeader(strings[44], false, true, false);
			graphics.setColor(0);
			graphics.fillRect(0, 16, 96, 34);
			graphics.setColor(16777215);
			graphics.drawLine(0, 16, 96, 16);
			graphics.drawLine(0, 50, 96, 50);
			drawDigit(27, 23, teamA, true);
			drawDigit(59, 23, teamB, true);
			graphics.drawString(Integer.toString(Match.home.goals), 32, 33, 17);
			graphics.drawString(Integer.toString(Match.away.goals), 64, 33, 17);
			graphics.drawString("-", 48, 33, 17);
			if (isPressed(8448)) {
				if (mode == 0) {
					setState(201);
					playSound(10);
					break;
				}
				// In group round r the two fixtures are rows 2r and 2r + 1 of every group; slot /
				// 2 picks the row and slot % 2 the side. The user's match is found by team number,
				// so home goals go beside teamA and away goals beside teamB.
				if (formation < 3) {
					// group round: store the played result, invent the others
					for (int group = 0; group < 4; group++) {
						for (int slot = 0; slot < 4; slot++) {
							if (lineups[group][formation * 2 + slot / 2][slot % 2] == teamA) {
								lineups[group][formation * 2 + slot / 2][2 + slot % 2] = (byte) Match.home.goals;
							} else if (lineups[group][formation * 2 + slot / 2][slot % 2] == teamB) {
								lineups[group][formation * 2 + slot / 2][2 + slot % 2] = (byte) Match.away.goals;
							} else {
								lineups[group][formation * 2 + slot / 2][2 + slot % 2] = (byte) randomRange(0, 4);
							}
						}
					}
					setState(214);
					break;
				}
				// knockout round: a random winner for the other ties
				for (int i = 0; i < rowCount; i++) {
					// The user's tie stores home goals on teamA's side in whichever column it
					// sits; other ties draw 0 to 4 goals each, and a level draw gives side A one
					// more goal, so every tie has a winner.
					if (lineups[formation - 3][i][0] == teamA) {
						lineups[formation - 3][i][2] = (byte) Match.home.goals;
						lineups[formation - 3][i][3] = (byte) Match.away.goals;
					} else if (lineups[formation - 3][i][1] == teamA) {
						lineups[formation - 3][i][3] = (byte) Match.home.goals;
						lineups[formation - 3][i][2] = (byte) Match.away.goals;
					} else {
						lineups[formation - 3][i][2] = (byte) randomRange(0, 4);
						lineups[formation - 3][i][3] = (byte) randomRange(0, 4);
						if (lineups[formation - 3][i][2] == lineups[formation - 3][i][3]) {
							lineups[formation - 3][i][2]++;
						}
					}
				}
				setState(214);
			}
			break;
		}
		case 211: {
			// Group table: the letter is A plus selectedTeam, and up or down changes the group
			// shown.
			drawHeader(strings[48], false, true, true);
			graphics.setColor(16750336);
			graphics.fillRect(0, 13, 15, 44);
			graphics.setColor(16777215);
			graphics.drawString(new StringBuffer().append("").append((char) (selectedTeam + 65)).toString(), 5, 29, 20);
			drawIcon(graphics, 7, 13 + (frameCounter % 6L > 2L ? 6 : 4), 0, 16777215);
			drawIcon(graphics, 7, frameCounter % 6L > 2L ? 51 : 53, 2, 16777215);
			graphics.setColor(9672088);
			graphics.fillRect(15, 13, 15, 44);
			graphics.fillRect(30, 22, 66, 9);
			graphics.fillRect(30, 40, 66, 9);
			graphics.setColor(16777215);
			drawText(graphics, strings[22], 1, 59, 4);
			// Seven columns per team filled by computeStandings; order lists the four members from
			// first to last.
			short[][] table = new short[4][7];
			int[] order = new int[4];
			computeStandings(selectedTeam, table, order);
			for (int i = 0; i < 4; i++) {
				byte team = squad[4 * selectedTeam + order[i]];
				// The user's team blinks, hidden on two of every four frames.
				if (teamA != team || animTick % 4 < 2) {
					drawDigit(17, 14 + (i + 1) * 9, team, true);
				}
			}
			graphics.setColor(16777215);
			// Column headers and the first six columns; column 6 is only the ranking flag.
			for (int i = 0; i < 6; i++) {
				drawText(graphics, strings[15 + i], 32 + i * 11, 15, 4);
			}
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 4; j++) {
					drawText(graphics, Integer.toString(table[order[j]][i]), 34 + i * 11, 15 + (1 + j) * 9, 1);
				}
			}
			if (isPressed(1)) {
				selectedTeam = wrap(--selectedTeam, 4);
				break;
			}
			if (isPressed(16)) {
				selectedTeam = wrap(++selectedTeam, 4);
				break;
			}
			if (!isPressed(256) && !isPressed(8192)) {
				if (isPressed(4096)) {
					setState(201);
				}
				break;
			}
			// During the group stage, fire finds teamA's fixture in the current round of its
			// group, loads the opponent and moves to the match intro.
			if (formation < 3) {
				if (lineups[lineIndex][formation * 2][0] == teamA) {
					teamB = lineups[lineIndex][formation * 2][1];
				} else if (lineups[lineIndex][formation * 2][1] == teamA) {
					teamB = lineups[lineIndex][formation * 2][0];
				} else if (lineups[lineIndex][formation * 2 + 1][0] == teamA) {
					teamB = lineups[lineIndex][formation * 2 + 1][1];
				} else if (lineups[lineIndex][formation * 2 + 1][1] == teamA) {
					teamB = lineups[lineIndex][formation * 2 + 1][0];
				}
				loadTeam(1, teamB, 0);
				setState(213);
				rowCount = 8;
				break;
			}
			// After the groups the user's team is out when it ranks third or fourth. Group i's
			// winner then takes side A of tie i and its runner-up side B of tie 3 - i, so a
			// group's winner and runner-up start in opposite halves of the bracket.
			computeStandings(lineIndex, table, order);
			isLocked = squad[lineIndex * 4 + order[2]] == teamA || squad[lineIndex * 4 + order[3]] == teamA;
			// group winners and runners-up form the quarter-finals
			for (int i = 0; i < 4; i++) {
				computeStandings(i, table, order);
				lineups[0][i][0] = squad[i * 4 + order[0]];
				lineups[0][3 - i][1] = squad[i * 4 + order[1]];
			}
			setState(207);
			break;
		}
		case 212: {
			// Bracket: eight quarter-final badges, then the semi-finalists, finalists and winner
			// once formation has passed those rounds; boxes not yet decided are filled solid.
			graphics.setColor(9672088);
			graphics.fillRect(0, 0, 96, 58);
			graphics.setColor(0);
			graphics.fillRect(0, 58, 96, 7);
			drawText(graphics, strings[33], 95, 59, 8);
			graphics.setColor(0);
			drawCross(13, 44, 5);
			drawCross(35, 44, 5);
			drawCross(59, 44, 5);
			drawCross(81, 44, 5);
			drawCross(24, 29, 11);
			drawCross(70, 29, 11);
			drawCross(47, 13, 23);
			graphics.setColor(16777215);
			for (int i = 0; i < 8; i++) {
				drawDigit((i > 3 ? 6 : 4) + i * 11, 49, lineups[0][i / 2][i % 2], false);
			}
			if (formation > 3) {
				drawDigit(9, 34, lineups[1][0][0], false);
				drawDigit(31, 34, lineups[1][0][1], false);
				drawDigit(55, 34, lineups[1][1][0], false);
				drawDigit(77, 34, lineups[1][1][1], false);
			} else {
				graphics.fillRect(9, 34, 10, 6);
				graphics.fillRect(31, 34, 10, 6);
				graphics.fillRect(55, 34, 10, 6);
				graphics.fillRect(77, 34, 10, 6);
			}
			if (formation > 4) {
				drawDigit(20, 18, lineups[2][0][0], false);
				drawDigit(66, 18, lineups[2][0][1], false);
			} else {
				graphics.fillRect(20, 18, 10, 6);
				graphics.fillRect(66, 18, 10, 6);
			}
			if (formation > 5) {
				drawDigit(43, 3, lineups[3][0][0], false);
			} else {
				graphics.fillRect(43, 3, 10, 6);
			}
			if (!isPressed(256) && !isPressed(8192)) {
				break;
			}
			// Fire ends a finished tournament, or finds teamA's opponent among the current round's
			// 4, 2 or 1 ties and goes to the match intro.
			if (formation == 6) {
				setState(201);
				break;
			}
			if (formation == 3) {
				rowCount = 4;
			} else if (formation == 4) {
				rowCount = 2;
			} else {
				rowCount = 1;
			}
			// i / 2 is the tie and i % 2 the side, so 1 - i % 2 is the other team.
			for (int i = 0; i < rowCount * 2; i++) {
				if (lineups[formation - 3][i / 2][i % 2] == teamA) {
					teamB = lineups[formation - 3][i / 2][1 - i % 2];
				}
			}
			loadTeam(1, teamB, 0);
			setState(213);
			break;
		}
		case 213: {
			// Match intro; in the tournament string 50 + formation names the round.
			drawBackground(true);
			graphics.setColor(16750336);
			if (mode == 1) {
				graphics.drawString(strings[50 + formation], 48, 16, 17);
			} else {
				graphics.drawString(strings[5], 48, 16, 17);
			}
			drawDigit(16, 30, teamA, true);
			drawDigit(70, 30, teamB, true);
			graphics.drawString(strings[2], 48, 35, 17);
			graphics.setColor(16381083);
			graphics.drawString(teamCodes[0], 21, 39, 17);
			graphics.drawString(teamCodes[1], 75, 39, 17);
			drawText(graphics, strings[33], 95, 59, 8);
			if (isPressed(256) || isPressed(8192)) {
				setState(208);
			}
			break;
		}
		case 214: {
			// Results list showing up to four rows from menuSelection. In a group round row k
			// belongs to group k / 2, alternating its two fixtures; in a knockout round rows are
			// the ties in order.
			drawHeader(strings[45], false, true, false);
			graphics.setColor(9672088);
			graphics.fillRect(0, 13, 96, 44);
			graphics.setColor(16777215);
			for (int i = 0; i < 4; i++) {
				if (i < rowCount) {
					int group;
					int match;
					if (formation < 3) {
						group = (menuSelection + i) / 2;
						match = formation * 2 + (menuSelection + i) % 2;
					} else {
						group = formation - 3;
						match = menuSelection + i;
					}
					drawText(graphics, new StringBuffer().append(lineups[group][match][2]).append("-").append(lineups[group][match][3]).toString(),
							48, 16 + i * 10, 1);
					drawDigit(20, 16 + i * 10, lineups[group][match][0], true);
					drawDigit(66, 16 + i * 10, lineups[group][match][1], true);
				}
			}
			// Scrolling stops at rowCount - 4, so 8 rows scroll from 0 to 4; the arrows show where
			// more rows lie.
			if (isPressed(1)) {
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = 0;
				}
			} else if (isPressed(16)) {
				menuSelection++;
				if (menuSelection > rowCount - 4) {
					menuSelection = rowCount - 4;
				}
				if (menuSelection < 0) {
					menuSelection = 0;
				}
			}
			if (rowCount > 4) {
				if (menuSelection == 0) {
					drawIcon(graphics, 7, frameCounter % 6L > 2L ? 51 : 53, 2, 16777215);
				} else if (menuSelection == rowCount - 4) {
					drawIcon(graphics, 7, 13 + (frameCounter % 6L > 2L ? 6 : 4), 0, 16777215);
				} else {
					drawIcon(graphics, 7, frameCounter % 6L > 2L ? 51 : 53, 2, 16777215);
					drawIcon(graphics, 7, 13 + (frameCounter % 6L > 2L ? 6 : 4), 0, 16777215);
				}
			}
			if (isPressed(8448)) {
				// Fire advances the round. From round 4 on, each tie of the previous round sends
				// its winner (side A on a level score) to tie i / 2, side i % 2, and the user's
				// team stays locked out unless it is among them.
				formation++;
				if (formation > 3) {
					// winners move on to the next knockout round
					isLocked = true;
					for (int i = 0; i < rowCount; i++) {
						if (lineups[formation - 4][i][2] >= lineups[formation - 4][i][3]) {
							lineups[formation - 3][i / 2][i % 2] = lineups[formation - 4][i][0];
						} else {
							lineups[formation - 3][i / 2][i % 2] = lineups[formation - 4][i][1];
						}
						if (lineups[formation - 3][i / 2][i % 2] == teamA) {
							isLocked = false;
						}
					}
					if (!isLocked && formation != 6) {
						setState(212);
					} else {
						setState(207);
					}
				} else {
					setState(211);
				}
				// Entering the knockout stage decides elimination from the final group table, as
				// state 211 does.
				if (formation == 3) {
					short[][] table = new short[4][7];
					int[] order = new int[4];
					computeStandings(lineIndex, table, order);
					isLocked = squad[lineIndex * 4 + order[2]] == teamA || squad[lineIndex * 4 + order[3]] == teamA;
				}
				// Progress is saved after every group round, and on entering knockout rounds 3 to
				// 5 only while the user's team is still in.
				if (formation < 3) {
					saveLoad(true);
					break;
				}
				if (formation <= 5 && !isLocked) {
					saveLoad(true);
				}
			}
			break;
		}
		case 215: {
			// Three lines per page from string 87; fire turns the page and after page 2 returns to
			// settings.
			drawHeader(strings[24], true, true, true);
			graphics.setColor(16381083);
			for (int i = 0; i < 3; i++) if (i + menuSelection * 3 < 96) drawText(graphics, strings[87 + i + menuSelection * 3], 1, 18 + i * 13, 4);
			if (isPressed(256) || isPressed(8192)) {
				menuSelection++;
				if (menuSelection >= 3) setState(204);
			} else if (isPressed(4096)) setState(204);
			break;
		}
		case 216: {
			// Yes/no prompt; the second item, preselected, cancels. Confirming during a match
			// returns to the main menu; otherwise it ends the application through shutdown.
			drawHeader(inGame ? strings[27] : strings[9], true, true, false);
			drawMenuItem(strings[35], menuSelection == 0 ? 1 : 0, 48, 15, false);
			drawMenuItem(strings[36], menuSelection == 1 ? 1 : 0, 48, 29, false);
			moveSelection(2);
			if (!isPressed(256) && !isPressed(8192)) {
				if (isPressed(4096)) {
					if (inGame) setState(217);
					else setState(201);
				}
				break;
			}
			if (menuSelection == 1) {
				if (inGame) setState(217);
				else setState(201);
				break;
			}
			if (inGame) {
				cursor = 0;
				setState(201);
				setScreen(2);
				playSound(10);
				inGame = false;
				break;
			}
			shutdown();
			break;
		}
		case 217: {
			// Pause menu: resume, settings or the quit prompt, and back also resumes. inGame is
			// cleared on resume so the menus stop routing back here.
			drawHeader(strings[41], true, true, false);
			drawMenuItem(strings[25], 0 == menuSelection ? 1 : 0, 17, 15, true);
			drawMenuItem(strings[26], 1 == menuSelection ? 1 : 0, 17, 29, true);
			drawMenuItem(strings[27], 2 == menuSelection ? 1 : 0, 17, 43, true);
			moveSelection(3);
			if (isPressed(4096)) {
				setScreen(4);
				inGame = false;
			} else if (isPressed(8448)) switch (menuSelection) {
			case 0:
				setScreen(4);
				inGame = false;
				break;
			case 1:
				setState(204);
				break;
			case 2:
				setState(216);
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
		resetClip();
		animTick++;
	}

	/**
	 * Restores the 96 by 65 screen clip that text and digit drawing narrow.
	 */
	public static final void resetClip() {
		graphics.setClip(0, 0, 96, 65);
	}

	/**
	 * dir outside 0 to 3 draws nothing but still leaves the colour set.
	 */
	public static final void drawIcon(Graphics g, int x, int y, int dir, int color) {
		g.setColor(color);
		switch (dir) {
		case 0: { // Up Arrow
			g.drawLine(x, y - 2, x, y - 2);
			g.drawLine(x - 1, y - 1, x + 1, y - 1);
			g.drawLine(x - 2, y, x + 2, y);
			g.drawLine(x - 3, y + 1, x + 3, y + 1);
			break;
		}
		case 1: { // Right Arrow
			g.drawLine(x - 1, y - 3, x - 1, y + 3);
			g.drawLine(x, y - 2, x, y + 2);
			g.drawLine(x + 1, y - 1, x + 1, y + 1);
			g.drawLine(x + 2, y, x + 2, y);
			break;
		}
		case 2: { // Down Arrow
			g.drawLine(x, y + 2, x, y + 2);
			g.drawLine(x - 1, y + 1, x + 1, y + 1);
			g.drawLine(x - 2, y, x + 2, y);
			g.drawLine(x - 3, y - 1, x + 3, y - 1);
			break;
		}
		case 3: { // Left Arrow
			g.drawLine(x + 1, y - 3, x + 1, y + 3);
			g.drawLine(x, y - 2, x, y + 2);
			g.drawLine(x - 1, y - 1, x - 1, y + 1);
			g.drawLine(x - 2, y, x - 2, y);
		}
		}
	}

	/**
	 * Draws badge number digit from a vertical strip in digitImage: each entry is 10 by 6 pixels,
	 * so the strip is shifted up by digit * 6 under a one-cell clip (digit 3 draws from y - 18).
	 * border adds a black frame offset by one pixel.
	 */
	static final void drawDigit(int x, int y, int digit, boolean border) {
		if (border) {
			final int oldColor = graphics.getColor();
			graphics.setColor(0);
			graphics.drawRect(x + 1, y + 1, 9, 5);
			graphics.setColor(oldColor);
		}
		graphics.setClip(x, y, 10, 6);
		graphics.drawImage(digitImage, x, y - digit * 6, 0);
		resetClip();
	}

	/**
	 * Draws a 27-pixel gauge filled to val tenths: val 6 gives 27 * 6 / 10 = 16 pixels.
	 */
	static final void drawBar(int x, int y, int val) {
		graphics.setColor(16709107);
		graphics.drawRect(x, y, 28, 5);
		graphics.setColor(131342);
		graphics.fillRect(x + 1, y + 1, 27, 4);
		graphics.setColor(16765718);
		graphics.fillRect(x + 1, y + 1, 27 * val / 10, 4);
		graphics.setColor(16751120);
		graphics.drawLine(x + 1, y + 4, x + 27 * val / 10, y + 4);
	}

	/**
	 * Bitmap text: each character is a 5-pixel cell taken from fontImage's vertical strip of
	 * 6-pixel rows. Align 1 centres and 8 right-aligns, so "AB" centred at 48 starts at 43. After
	 * upper-casing, characters found in strings[74] use rows 36 onward, spaces are skipped,
	 * characters below 'A' count from '0' (rows 0 to 9) and letters start at row 10.
	 */
	static final void drawText(Graphics g, String s, int x, int y, int align) {
		int width = 5 * s.length();
		if (align == 1) x -= width / 2;
		else if (align == 8) x -= width;

		final String upper = s.toUpperCase();
		g.setClip(x, y, width, 6);

		for (int i = 0; i < upper.length(); i++) {
			int glyph;
			if ((glyph = strings[74].indexOf(upper.charAt(i))) != -1) glyph = 36 + glyph;
			else if (upper.charAt(i) == ' ') continue;
			else if (upper.charAt(i) < 'A') glyph = upper.charAt(i) - 48;
			else glyph = upper.charAt(i) - 65 + 10;
			g.drawImage(fontImage, x + i * 5, y - glyph * 6, 0);
		}
		resetClip();
	}

	/**
	 * Draws a bracket joint: a bar 2 * size + 2 wide, two 5-pixel legs hanging from its ends and a
	 * 5-pixel stem rising from x.
	 */
	static final void drawCross(int x, int y, int size) {
		graphics.fillRect(x - size, y, 2 * size + 2, 2);
		graphics.fillRect(x - size, y + 2, 2, 5);
		graphics.fillRect(x + size, y + 2, 2, 5);
		graphics.fillRect(x, y - 5, 2, 5);
	}

	/**
	 * Menu row: state 0 is plain text, 1 a highlighted bar, 2 a highlighted bar with flickering
	 * left and right arrows for values changed sideways. leftAlign anchors the text top-left
	 * instead of top-centre.
	 */
	static final void drawMenuItem(String s, int state, int x, int y, boolean leftAlign) {
		if (state == 0) graphics.setColor(16381083);
		else {
			graphics.setColor(16750336);
			graphics.fillRect(0, y, 96, 11);
			graphics.setColor(16777215);
			if (state != 1) {
				final int arrowOffset = (frameCounter & 3) > 1 ? 3 : 5;
				drawIcon(graphics, arrowOffset, y + 5, 3, 16777215);
				drawIcon(graphics, 95 - arrowOffset, y + 5, 1, 16777215);
			}
		}
		if (leftAlign) graphics.drawString(s, x, y + 1, 20);
		else graphics.drawString(s, x, y + 1, 17);
	}

	/**
	 * Fills the screen green; unless plain, adds bands at the top and bottom.
	 */
	public static final void drawBackground(boolean plain) {
		graphics.setColor(2844700);
		graphics.fillRect(0, 0, 96, 65);
		if (plain) return;
		graphics.setColor(8446336);
		graphics.fillRect(0, 0, 96, 14);
		graphics.fillRect(0, 56, 96, 9);
	}

	/**
	 * Menu header: black title and footer bars over the background, with the showBack label at
	 * bottom left and the showDone label at bottom right when asked.
	 */
	static final void drawHeader(String title, boolean showBack, boolean showDone, boolean plain) {
		drawBackground(plain);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 96, 13);
		graphics.fillRect(0, 57, 96, 8);
		graphics.setColor(16750336);
		graphics.drawString(title, 48, 1, 17);
		if (showBack) drawText(graphics, strings[34], 1, 59, 4);
		if (showDone) drawText(graphics, strings[33], 95, 59, 8);
	}

	/**
	 * Adds one result to a table whose rows are group positions 0 to 3. Columns: 0 points (3 a
	 * win, 1 a draw), 1 wins, 2 losses, 3 draws, 4 goals for, 5 goals against. A 2-1 gives teamA 3
	 * points and a win, teamB a loss, and goals 2/1 and 1/2.
	 */
	static final void tally(short[][] table, byte teamA, byte teamB, byte goalsA, byte goalsB) {
		if (goalsA > goalsB) {
			table[teamA][0] += 3;
			final short[] t = table[teamA];
			t[1]++;
			table[teamB][2]++;
		} else if (goalsA == goalsB) {
			final short[] t = table[teamA];
			t[0] += 1;
			final short[] s = table[teamB];
			s[0] += 1;
			final short[] w = table[teamA];
			w[3]++;
			final short[] x = table[teamB];
			x[3]++;
		} else {
			table[teamB][0] += 3;
			table[teamA][2] += 1;
			final short[] t = table[teamB];
			t[1]++;
		}
		table[teamA][4] += goalsA;
		table[teamA][5] += goalsB;
		table[teamB][4] += goalsB;
		table[teamB][5] += goalsA;
	}

	/**
	 * Returns the position 0 to 3 of team number value within group team; a value not in the group
	 * gives 0.
	 */
	private static int indexOfSquad(int team, int value) {
		int found = 0;

		for (int i = team * 4; i < team * 4 + 4; i++) {
			if (squad[i] == value) {
				found = i;
				break;
			}
		}
		return found % 4;
	}

	/**
	 * Rebuilds group team's table from the fixtures already played, the first formation * 2 rows,
	 * then picks four times the best team not yet ranked and marks it in column 6. When points,
	 * goal difference and goals are all equal the later position wins, since the last test uses
	 * >=.
	 */
	static final void computeStandings(int team, short[][] table, int[] order) {
		for (int i = 0; i < 4; i++) {
			for (int column = 0; column < 7; column++) table[i][column] = 0;
		}
		for (int j = 0; j < formation * 2; j++) {
			int teamA = indexOfSquad(team, lineups[team][j][0]);
			int teamB = indexOfSquad(team, lineups[team][j][1]);
			tally(table, (byte) teamA, (byte) teamB, lineups[team][j][2], lineups[team][j][3]);
		}
		// rank by points, then goal difference, then goals scored
		for (int i = 0; i < 4; i++) {
			order[i] = -1;
			for (int j = 0; j < 4; j++) {
				if (table[j][6] != 0) continue;
				if (order[i] == -1) order[i] = j;
				else if (table[j][0] > table[order[i]][0]) order[i] = j;
				else if (table[j][0] >= table[order[i]][0]) {
					if (table[j][4] - table[j][5] > table[order[i]][4] - table[order[i]][5]) order[i] = j;
					else if (table[j][4] - table[j][5] >= table[order[i]][4] - table[order[i]][5]) if (table[j][4] >= table[order[i]][4]) order[i] = j;
				}
			}
			table[order[i]][6] = 1;
		}
	}

	/**
	 * Saves or restores tournament progress as one 117-byte record: bytes 0 to 4 duration, game
	 * mode, teamA, formation and the locked flag, 5 to 20 squad, and from 21 the 4 x 6 x 4 lineups
	 * bytes (21 + 96 = 117). Record 1 is added on the first save and overwritten later; loading
	 * without a record changes nothing, and errors are ignored.
	 */
	static final void saveLoad(boolean save) {
		final byte[] buffer = new byte[117];
		try {
			final RecordStore rs = RecordStore.openRecordStore("rfsav", true);
			if (save) {
				buffer[0] = (byte) duration;
				buffer[1] = (byte) gameMode;
				buffer[2] = (byte) teamA;
				buffer[3] = (byte) formation;
				buffer[4] = (byte) (isLocked ? 1 : 0);
				System.arraycopy(squad, 0, buffer, 5, 16);
				for (int i = 0; i < 4; i++) {
					for (int match = 0; match < 6; match++) System.arraycopy(lineups[i][match], 0, buffer, 21 + i * 6 * 4 + match * 4, 4);
				}
				if (rs.getNumRecords() == 0) rs.addRecord(buffer, 0, buffer.length);
				else rs.setRecord(1, buffer, 0, buffer.length);
			} else if (rs.getNumRecords() > 0) {
				rs.getRecord(1, buffer, 0);
				duration = buffer[0];
				gameMode = buffer[1];
				teamA = buffer[2];
				formation = buffer[3];
				isLocked = buffer[4] == 1;
				System.arraycopy(buffer, 5, squad, 0, 16);
				for (int i = 0; i < 4; i++) {
					for (int match = 0; match < 6; match++) System.arraycopy(buffer, 21 + i * 6 * 4 + match * 4, lineups[i][match], 0, 4);
				}
			}
			rs.closeRecordStore();
		} catch (final Exception ignored) {
		}
	}

	/**
	 * Resets both teams and their players, puts the home side on kickoff attacking right, starts
	 * the kickoff event and enters period 1 through nextPhase.
	 */
	private static void startMatch() {
		Match.home.controller = 0;
		Match.away.controller = 1;
		Match.kickoffSide = 0;
		Match.home.attacksRight = true;
		Match.away.attacksRight = false;
		Match.home.goals = 0;
		Match.away.goals = 0;
		for (int i = 0; i < 2; i++) {
			for (int player = 0; player < 11; player++) Match.teams[i].players[player].reset();
		}
		Match.startEvent(2, Match.kickoffSide, 0, 0);
		phase = 0;
		nextPhase();
	}

	/**
	 * Ends the match: returns to the menus on the final score screen.
	 */
	public static final void showKickoff() {
		setScreen(2);
		setState(210);
	}

	/**
	 * The match ends after normal time when the score differs or sideToggleA is off, after extra
	 * time likewise with sideToggleB, and always after the shootout; periods 1 and 3 never end it.
	 */
	public static final boolean isDone() {
		boolean done = false;
		if (phase == 2) done = !sideToggleA || Match.home.goals != Match.away.goals;
		else if (phase == 4) done = !sideToggleB || Match.home.goals != Match.away.goals;
		else if (phase == 99) done = true;

		return done;
	}

	/**
	 * Ends the match, starts the shootout after extra time (home side, event 8 at world x 107008),
	 * or swaps the kickoff side and both ends and starts the next period. Any sound other than the
	 * two result sounds is stopped.
	 */
	public static final void advancePhase() {
		if (isDone()) showKickoff();
		else if (phase == 4) {
			phase = 99;
			Match.shootoutKicks = 0;
			Match.kickoffSide = 0;
			Match.home.attacksRight = true;
			Match.away.attacksRight = false;
			Match.startEvent(8, Match.kickoffSide, 107008, 0);
		} else {
			Match.kickoffSide = 1 - Match.kickoffSide;
			Match.home.attacksRight = !Match.home.attacksRight;
			Match.away.attacksRight = !Match.away.attacksRight;
			Match.startEvent(2, Match.kickoffSide, 0, 0);
			nextPhase();
		}
		try {
			if (currentSound != sounds[5] && currentSound != sounds[4]) stopSound();
		} catch (final Exception ignored) {
		}
	}

	/**
	 * Moves to the next period and resets its clock. minutes holds the start shown before the
	 * first clock update: 45 for the second half, 15 for the second extra period, else 0. Halves
	 * last 45 game minutes and extra periods 15.
	 */
	private static void nextPhase() {
		phase++;
		elapsedMs = 0L;
		if (phase == 2) minutes = 45;
		else if (phase == 4) minutes = 15;
		else minutes = 0;
		seconds = 0;
		goalPending = false;
		limitMinutes = phase <= 2 ? 45 : 15;
	}

	/**
	 * Game time runs only in open play: during any event, and on the first frame after entering
	 * the match screen, lastTick is just resynced so paused time is not counted.
	 */
	private static void updateClock() {
		if (screenTick == 1 || Match.event != 0) lastTick = System.currentTimeMillis();
		else {
			if (phase == 99) return;
			if (!goalPending) {
				final long now = System.currentTimeMillis();
				elapsedMs += now - lastTick;
				lastTick = now;
				// 90 game minutes (5400 seconds) span matchMillis: with 300000 ms, 1000 real ms
				// give 18 game seconds and a half ends after 150000 ms.
				seconds = (int) (5400L * elapsedMs / matchMillis);
				minutes = seconds / 60;
				seconds %= 60;
			}
			// At the limit the clock is pinned at limitMinutes:00. The end event starts at once
			// unless the ball state is 0 to 2 or the ball is past world x 67584 toward the
			// attacking team's goal; then goalPending stops the clock and the check repeats each
			// frame.
			if (minutes >= limitMinutes) {
				// an attack near goal is allowed to finish before the whistle
				if (Entity.ballState != 2 && Entity.ballState != 0 && Entity.ballState != 1
						&& ((Team.ballOwner == null ? Team.lastOwner : Team.ballOwner).team.attacksRight ? Entity.ball.worldX < 67584 : Entity.ball.worldX > -67584)) {
					Match.startEvent(9, Match.kickoffSide, Entity.ball.worldX, Entity.ball.worldY);
					goalPending = false;
				} else goalPending = true;

				minutes = limitMinutes;
				seconds = 0;
			}
			// Minutes counted within the period become match time by adding 45 in the second half
			// and 15 in the second extra period.
			if (phase == 2) minutes += 45;
			else if (phase == 4) minutes += 15;
		}
	}

	/**
	 * Updates layer-0 entities from last to first, then either only moves the ball while play is
	 * stopped, or runs the match rules, both teams and every player's decision (home and away
	 * alternating from player 10 down), moving the ball last.
	 */
	private static void updateTeams() {
		for (int i = Entity.count - 1; i >= 0; i--) {
			final Entity entity = Entity.entities[i];
			if (entity.layer == 0) entity.update();
		}
		if (Match.isStopped()) Entity.ball.move();
		else {
			Match.update();
			Match.home.update();
			Match.away.update();
			for (int i = 10; i >= 0; i--) {
				Match.home.players[i].think();
				Match.away.players[i].think();
			}
			Entity.ball.move();
		}
	}

	/**
	 * Returns the camera to following the ball or its holder; instant makes the next update jump
	 * instead of glide.
	 */
	public static final void setCameraMode(boolean instant) {
		camMode = 0;
		camInstant = instant;
	}

	/**
	 * Starts a straight-line pan. offset shifts the aim 16 pixels sideways and 20 up by direction,
	 * as updateCamera does for a holder's facing, and the view's top-left is that point minus half
	 * the screen (48, 32), clamped. The pan restarts only if the clamped target changed, so
	 * repeated calls do not reset it.
	 */
	public static final void setCameraTarget(boolean instant, int targetX, int targetY, int speedRef, int offset) {
		switch (offset) {
		case 0: {
			targetX -= 16;
			targetY -= 20;
			break;
		}
		case 1: {
			targetY -= 20;
			break;
		}
		case 2: {
			targetX += 16;
			targetY -= 20;
			break;
		}
		case 3:
		case 4:
			targetX += 16;
			break;
		case 6:
		case 7: {
			targetX -= 16;
			break;
		}
		default:
			break;
		}
		camMode = 2;
		camInstant = instant;
		if (ImageBank.targetX != clamp(targetX - 48, 0, maxX) || ImageBank.targetY != clamp(targetY - 32, 0, maxY)) {
			ImageBank.targetX = targetX - 48;
			ImageBank.targetY = targetY - 32;
			ImageBank.targetX = clamp(ImageBank.targetX, 0, maxX);
			ImageBank.targetY = clamp(ImageBank.targetY, 0, maxY);
			final int distX = Math.abs(ImageBank.targetX - camX);
			final int distY = Math.abs(ImageBank.targetY - camY);
			// Speeds are 8.8 fixed point. The longer axis moves speedRef pixels per step, clamped
			// to its distance, and the other scales with it so the path is straight: distances 100
			// and 50 with speedRef 4 give 1024 and 512, that is 4 and 2 pixels a step.
			if (distX != 0 && distY != 0) if (distX > distY) {
				speedX = clamp(speedRef, 0, distX) << 8;
				speedY = speedX * distY / distX;
			} else {
				speedY = clamp(speedRef, 0, distY) << 8;
				speedX = speedY * distX / distY;
			}
			else {
				speedX = clamp(speedRef, 0, distX) << 8;
				speedY = clamp(speedRef, 0, distY) << 8;
			}
			if (ImageBank.targetX < camX) speedX = -speedX;
			if (ImageBank.targetY < camY) speedY = -speedY;
			step = 0;
			startX = camX;
			startY = camY;
		}
	}

	/**
	 * Moves the camera one frame; a pending instant request or setInstant places it on its target
	 * directly.
	 */
	public static final void updateCamera(boolean setInstant) {
		if (camInstant) {
			setInstant = true;
			camInstant = false;
		}
		if (camMode == 0) {
			// The holder becomes the target once he has kept the ball more than 2 frames or during
			// an event; otherwise the ball is followed.
			if (pageMode != 4 && Team.ballOwner != null && (Team.holdTicks > 2 || Match.event != 0)) {
				if (Team.ballOwner != null) camTarget = Team.ballOwner;
				camUsesTeam = true;
			} else {
				camTarget = Entity.ball;
				camUsesTeam = false;
			}
		}
		if (camMode == 0 || camMode == 1) {
			toIso(camTarget.worldX, camTarget.worldY, 0);
			// speedX and speedY become how far the target's projection moved since it was last
			// projected, so the follow speed matches its motion.
			speedX = isoX - camTarget.screenX;
			speedY = isoY - camTarget.screenY;
			targetX = isoX - 48;
			targetY = isoY - 32;
			// Looks ahead: the view shifts 16 pixels toward the holder's facing, and 20 up for
			// facings 0 to 2.
			if (camUsesTeam) switch (((Team) camTarget).facing) {
			case 0: {
				targetX -= 16;
				targetY -= 20;
				break;
			}
			case 1: {
				targetY -= 20;
				break;
			}
			case 2: {
				targetX += 16;
				targetY -= 20;
				break;
			}
			case 3:
			case 4:
				targetX += 16;
				break;
			case 6:
			case 7: {
				targetX -= 16;
				break;
			}
			default:
				break;
			}
			// keep the view inside the pitch's four edges
			if (280 * targetX + 839 * targetY - 228491 < 0) {
				targetY = (-280 * targetX - -228491) / 839;
			}
			targetX += 96;
			targetY += 65;
			if (279 * targetX + 839 * targetY - 581908 > 0) {
				targetY = (-279 * targetX - -581908) / 839;
			}
			targetX -= 96;
			targetY -= 65;
			targetY += 65;
			if (-176 * targetX + 527 * targetY - 184798 > 0) {
				targetY = (176 * targetX - -184798) / 527;
			}
			targetY -= 65;
			targetX += 96;
			if (-177 * targetX + 527 * targetY + 163975 < 0) {
				targetY = (177 * targetX - 163975) / 527;
			}
			targetX -= 96;
		}
		if (setInstant) {
			camX = targetX;
			camY = targetY;
			lastDx = 0;
			lastDy = 0;
		} else if (camMode == 2) {
			cameraArrived = false;
			final int nextX = startX + (speedX * step >> 8);
			final int nextY = startY + (speedY * step >> 8);
			if (sameSide(targetX, targetY, camX, camY, nextX, nextY)) {
				camX = targetX;
				camY = targetY;
			} else if (camX == targetX && camY == targetY) cameraArrived = true;
			else {
				camX = nextX;
				camY = nextY;
				step++;
			}
		} else {
			// Following: each axis moves by clampStep, but a move reversing last frame's direction
			// on that axis is dropped, so the camera pauses a frame before turning.
			final int deltaX = targetX - camX;
			final int deltaY = targetY - camY;
			int moveX = clampStep(deltaX, speedX);
			int moveY = clampStep(deltaY, speedY);
			if (lastDx > 0 && moveX < 0 || lastDx < 0 && moveX > 0) moveX = 0;
			if (lastDy > 0 && moveY < 0 || lastDy < 0 && moveY > 0) moveY = 0;

			camX += moveX;
			camY += moveY;
			lastDx = moveX;
			lastDy = moveY;
		}
		camX = clamp(camX, 0, maxX);
		camY = clamp(camY, 0, maxY);
	}

	/**
	 * Returns delta when it is within speed, which lands on the target; otherwise the target's own
	 * speed plus 1 (under 16 pixels away) or 2, toward the target. Delta 40 with speed -5 gives 2
	 * + 5 = 7.
	 */
	private static int clampStep(int delta, int speed) {
		if ((delta >= 0 ? delta : -delta) > (speed >= 0 ? speed : -speed)) if (delta > 0) {
			if (delta < 16) delta = 1;
			else delta = 2;
			if (speed > 0) delta += speed;
			else delta -= speed;
		} else {
			if (delta > -16) delta = -1;
			else delta = -2;
			if (speed < 0) delta += speed;
			else delta -= speed;
		}
		return delta;
	}

	/**
	 * Draws the pitch in screen space by subtracting the camera: a plain fill, 20 darker stripes,
	 * each a parallelogram of two triangles stepping 42 pixels right and 14 up, then the white
	 * lines, arcs and rectangles from pitchCoords.
	 */
	static final void drawPitch() {
		resetClip();
		graphics.setColor(65280);
		graphics.fillRect(0, 0, 96, 65);
		// grass stripes
		for (int i = 0; i < 20; i++) {
			final int x1 = 535 + i * 2 * 21;
			final int y1 = 479 - i * 2 * 7;
			final int x2 = x1 + 21;
			final int y2 = y1 - 7;
			final int x3 = 10 + i * 2 * 21;
			final int y3 = 304 - i * 2 * 7;
			final int x4 = x3 + 21;
			final int y4 = y3 - 7;
			DirectUtils.getDirectGraphics(graphics).fillTriangle(x1 - camX, y1 - camY, x2 - camX, y2 - camY, x4 - camX, y4 - camY, -16720896);
			DirectUtils.getDirectGraphics(graphics).fillTriangle(x4 - camX, y4 - camY, x3 - camX, y3 - camY, x1 - camX, y1 - camY, -16720896);
		}

		graphics.setColor(16777215);

		for (int i = 0; i < 17; i++) {
			graphics.drawLine(pitchCoords[i * 4] - camX, pitchCoords[i * 4 + 1] - camY, pitchCoords[i * 4 + 2] - camX, pitchCoords[i * 4 + 3] - camY);
		}
		for (int i = 0; i < 7; i++) {
			graphics.drawArc(pitchCoords[i * 6 + 68] - camX, pitchCoords[i * 6 + 69] - camY, pitchCoords[i * 6 + 70], pitchCoords[i * 6 + 71],
					pitchCoords[i * 6 + 72], pitchCoords[i * 6 + 73]);
		}
		for (int i = 0; i < 3; i++) {
			graphics.fillRect(pitchCoords[i * 4 + 110] - camX, pitchCoords[i * 4 + 111] - camY, pitchCoords[i * 4 + 112], pitchCoords[i * 4 + 113]);
		}
	}

	/**
	 * Builds a draw list sorted by screen y through insertion, so lower actors are drawn later and
	 * in front. Layer 3 is skipped and layer 2 drawn at once beneath the sorted ones.
	 */
	private static void drawActors() {
		Entity.drawCount = 0;
		int savedX = 0;
		int savedY = 0;
		for (int i = 0; i < Entity.count; i++) {
			Entity entity;
			if ((entity = Entity.entities[i]).layer != 3) {
				entity.project(camX, camY);
				if (entity.visible) if (entity.layer == 2) entity.draw(graphics, camX, camY);
				else {
					// the ball is depth-sorted by its ground position
					if (entity.kind == 2) {
						// The ball's drawn position is parked here and restored once sorting is
						// done.
						savedX = entity.screenX;
						savedY = entity.screenY;
						entity.screenX = Entity.ballGroundX;
						entity.screenY = Entity.ballGroundY;
					}
					int pos;
					for (pos = 0; pos < Entity.drawCount && Entity.drawList[pos].screenY < entity.screenY; pos++);
					for (int l = Entity.drawCount; l > pos; l--) Entity.drawList[l] = Entity.drawList[l - 1];

					Entity.drawList[pos] = entity;
					Entity.drawCount++;
				}
			}
		}
		Entity.ball.screenX = savedX;
		Entity.ball.screenY = savedY;
		// Near either goal, beyond ±135168 in world x, the ball's order relative to the goal
		// entity is decided by Entity.ballBehindGoal instead of y: the ball is moved into the
		// goal's slot, before or after it.
		if (Entity.ball.worldX > 135168 || Entity.ball.worldX < -135168) {
			int goalPos = -1;
			int ballPos = -1;
			for (int i = 0; i < Entity.drawCount; i++) {
				Entity entity;
				if ((entity = Entity.drawList[i]).kind == 3) goalPos = i;
				else if (entity.kind == 2) ballPos = i;
			}
			if (goalPos != -1 && ballPos != -1) if (goalPos < ballPos) {
				if (!Entity.ballBehindGoal()) {
					for (int i = ballPos; i > goalPos; i--) Entity.drawList[i] = Entity.drawList[i - 1];

					Entity.drawList[goalPos] = Entity.ball;
				}
			} else if (Entity.ballBehindGoal()) {
				for (int i = ballPos; i < goalPos; i++) Entity.drawList[i] = Entity.drawList[i + 1];

				Entity.drawList[goalPos] = Entity.ball;
			}
		}
		for (int i = 0; i < Entity.drawCount; i++) Entity.drawList[i].draw(graphics, camX, camY);

		if (animate) for (int i = 0; i < Entity.count; i++) {
			Entity entity;
			if ((entity = Entity.entities[i]).kind == 2) {
				// the ball spins faster the faster it moves
				int speed;
				// Speed is the sum of absolute velocities capped at 1024; delay is 10 - speed /
				// 64, and frames advance only when delay is below 8. Speed 384 gives delay 4, a
				// new frame every fifth paint; 640 or more gives one every paint; below 192 the
				// ball never turns.
				if ((speed = (entity.velX >= 0 ? entity.velX : -entity.velX) + (entity.velY >= 0 ? entity.velY : -entity.velY)
						+ (entity.velZ >= 0 ? entity.velZ : -entity.velZ)) > 1024) speed = 1024;

				final int delay = 10 - (speed >> 6);
				if (animCounter++ >= delay && delay < 8) {
					animCounter = 0;
					entity.nextFrame();
				}
			} else if (entity.layer != 3) entity.nextFrame();
		}
	}

	/**
	 * Draws a full-width message strip and suppresses the control markers for this frame.
	 */
	private static void drawBanner(String s) {
		graphics.setColor(999718);
		graphics.fillRect(0, 20, 96, 20);
		graphics.setColor(16777215);
		graphics.drawRect(-1, 20, 98, 20);
		graphics.drawString(s, 48, 26, 17);
		skipDraw = true;
	}

	/**
	 * Draws the match overlays in order: charge gauge, event marker, kickoff banner, timed event
	 * messages and, on the match screen, clock, score and the power bar.
	 */
	private static void drawHud() {
		if (Team.chargeMode == 2 || Team.chargeMode == 3) {
			graphics.setColor(16777215);
			graphics.drawRoundRect(88, 20, 4, 25, 2, 2);
			// The gauge is 24 pixels for a charge of 12: chargeLevel 6 fills 12 pixels up from y
			// 45. A mark beyond 25 pixels is pinned to the top in another colour.
			int level = 24 * Team.chargeLevel / (Team.chargeMode == 2 ? 12 : 12);
			graphics.setColor(16711680);
			graphics.fillRect(89, 45 - level, 3, level);
			if (Team.chargeMark != 0) {
				int mark = 24 * Team.chargeMark / (Team.chargeMode == 2 ? 12 : 12);
				if (25 < mark) {
					mark = 24;
					graphics.setColor(16643076);
				} else {
					graphics.setColor(255);
				}
				graphics.fillRect(89, 45 - mark, 3, 2);
			}
		}
		if (Match.event != 0 && Match.markerX != 0 && Match.markerY != 0) {
			Entity.marker.setAnimation(4, false);
			Entity.marker.screenX = Match.markerX;
			Entity.marker.screenY = Match.markerY;
			Entity.marker.draw(graphics, camX, camY);
		}
		// During its state 3 until timer 10015, event 1 or 2 shows a banner: string 97 in period
		// 3, string 60 otherwise.
		if ((Match.event == 2 || Match.event == 1) && Match.eventState == 3 && Match.eventTimer < 10015) {
			if (phase == 3) {
				drawBanner(strings[97]);
			} else {
				drawBanner(strings[60]);
			}
		}
		// Timed messages show while eventTimer is 6 to 19.
		if (Match.eventTimer > 5 && Match.eventTimer < 20) {
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			switch (Match.event) {
			case 1: {
				graphics.setColor(999718);
				graphics.fillRoundRect(10, 30, 76, 30, 4, 4);
				graphics.setColor(16381083);
				graphics.drawString(strings[61], 48, 33, 17);
				graphics.setColor(16777215);
				graphics.drawRoundRect(10, 30, 76, 30, 4, 4);
				drawDigit(14, 48, teamA, false);
				graphics.drawString(" - ", 48, 46, 17);
				// The scoring side's goal count blinks, shown on two of every four ticks.
				if (Match.scorer == 1) {
					if ((Match.eventTimer & 3) > 1) {
						graphics.drawString(new StringBuffer().append("").append(Match.home.goals).toString(), 36, 46, 17);
					}
					graphics.drawString(new StringBuffer().append("").append(Match.away.goals).toString(), 61, 46, 17);
				} else {
					if ((Match.eventTimer & 3) > 1) {
						graphics.drawString(new StringBuffer().append("").append(Match.away.goals).toString(), 61, 46, 17);
					}
					graphics.drawString(new StringBuffer().append("").append(Match.home.goals).toString(), 36, 46, 17);
				}
				drawDigit(72, 48, teamB, false);
				break;
			}
			case 3: {
				drawBanner(strings[62]);
				break;
			}
			case 4: {
				drawBanner(strings[64]);
				break;
			}
			case 5: {
				drawBanner(strings[65]);
				break;
			}
			case 7: {
				drawBanner(strings[66]);
				break;
			}
			case 8: {
				if (phase != 99) {
					drawBanner(strings[66]);
				} else if (Match.shootoutKicks == 0) {
					drawBanner(strings[63]);
				} else {
					graphics.setClip(0, 0, 96, 65);
					graphics.setColor(999718);
					graphics.fillRoundRect(3, 16, 90, 30, 4, 4);
					graphics.setColor(0);
					graphics.fillRect(3, 45, 90, 3);
					graphics.fillRoundRect(3, 47, 90, 6, 4, 4);
					graphics.setColor(8355711);
					graphics.drawLine(3, 30, 93, 30);
					for (int i = 1; i < 6; i++) {
						graphics.drawLine(3 + 15 * i, 15, 3 + 15 * i, 44);
					}
					graphics.setColor(16777215);
					graphics.drawRoundRect(3, 15, 90, 38, 6, 6);
					drawDigit(6, 20, teamA, false);
					drawDigit(6, 35, teamB, false);
					drawText(graphics, strings[63], 48, 47, 1);
					// Shootout grid: kick i goes in column i / 2 and row i % 2, a circle when
					// scored and a cross otherwise. Only ten kicks fit, so 13 kicks show 3 marks;
					// on half the frames the newest mark is hidden so it blinks.
					int kicks;
					if ((kicks = Match.shootoutKicks % 10) == 0) {
						kicks = 10;
					}
					if (frameCounter % 6L > 2L) {
						kicks--;
					}
					for (int i = 0; i < kicks; i++) {
						int x = 25 + 15 * (i / 2);
						int y = 22 + 15 * (i % 2);
						if (Match.shootoutResults[i]) {
							graphics.drawArc(x - 3, y - 3, 6, 6, 0, 360);
						} else {
							graphics.drawLine(x - 2, y - 2, x + 2, y + 2);
							graphics.drawLine(x - 2, y + 2, x + 2, y - 2);
						}
					}
				}
				break;
			}
			case 9: {
				if (phase == 1 || phase == 3) {
					drawBanner(strings[68]);
				} else if (phase == 2 || phase == 4) {
					drawBanner(strings[67]);
				}
				break;
			}
			default:
				break;
			}
		}
		if (screenState == 4) {
			StringBuffer clock = new StringBuffer();
			// The shootout shows a fixed clock text; otherwise minutes and seconds are zero-padded
			// to two digits.
			if (phase == 99) clock.append("30:00");
			else {
				if (minutes < 10) clock.append('0');
				clock.append(minutes).append(":");
				if (seconds < 10) clock.append('0');
				clock.append(seconds);
			}

			drawText(graphics, clock.toString(), 66, 1, 4);
			drawDigit(4, 1, teamA, false);
			drawText(graphics, new StringBuffer().append(Match.home.goals).append("-").append(Match.away.goals).toString(), 27, 1, 1);
			drawDigit(40, 1, teamB, false);
			drawProgress();
			graphics.setColor(16777215);
			drawIcon(graphics, 89, 61, 2, 16777215);
		}
		graphics.setClip(0, 0, 96, 65);
	}

	/**
	 * Draws the controlled player's power bar and name, then any timed text message.
	 */
	private static void drawProgress() {
		final Team player;
		if ((player = Team.controlled) != null) {
			// Power above 107 starts 120 frames of blinking, after which power drops to 55.
			if (!blinking && player.team.power > 107) {
				blinking = true;
				blinkUntil = frameCounter + 120L;
			}
			if (blinking) if (frameCounter < blinkUntil) {
				if (frameCounter % 2L == 0L) graphics.setColor(16777215);
				else graphics.setColor(75421);
				graphics.fillRoundRect(4, 49, 30, 4, 2, 2);
			} else {
				blinking = false;
				player.team.power = 55;
			}
			else {
				// Bar width scales power 0 to 110 onto 30 pixels: power 55 gives 15. Within a
				// flash window the filled part flickers.
				barWidth = player.team.power * 30 / 110;
				if (flashing && frameCounter < flashUntil) {
					if (frameCounter % 2L == 0L) graphics.setColor(16777215);
					else graphics.setColor(75421);
					graphics.fillRect(5, 49, barWidth, 4);
				} else {
					graphics.setColor(75421);
					graphics.fillRect(5, 49, barWidth, 4);
					graphics.setColor(8355711);
					graphics.fillRect(4 + barWidth, 49, 30 - barWidth, 4);
				}
				if (frameCounter >= flashUntil) flashing = false;
			}
			graphics.setColor(16777215);
			graphics.drawRoundRect(4, 49, 30, 4, 2, 2);
			// Nine dividers every 3 pixels split the bar into ten cells.
			for (int i = 1; i < 10; i++) {
				graphics.drawLine(4 + 3 * i, 49, 4 + 3 * i, 53);
			}
			graphics.setColor(16777215);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawString(playerNames[player.team.index][player.number], 4, 55, 20);
		}
		if (phase != 99 && screenTick < textEnd && textTicks != 10) {
			// the message slides in from the right, then blinks
			final int shown = 20 - (textEnd - screenTick);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			if (shown < 5) {
				graphics.setColor(0);
				graphics.drawString(strings[textIndex], 49 + (5 - shown) * 96 / 5, 11, 17);
				graphics.setColor(16750336);
				graphics.drawString(strings[textIndex], 48 + (5 - shown) * 96 / 5, 10, 17);
			} else if (shown % 5 < 3) {
				graphics.setColor(0);
				graphics.drawString(strings[textIndex], 49, 11, 17);
				graphics.setColor(16750336);
				graphics.drawString(strings[textIndex], 48, 10, 17);
			}
		}
		graphics.setClip(0, 0, 96, 65);
	}

	/**
	 * Edge detection: a bit is pressed this frame when held now but not at the previous poll. Held
	 * 256 after 0 gives pressed 256; the next frame, still held, gives 0.
	 */
	private static void pollKeys() {
		keysPressed = ~keysPrevious & keysHeld;
		keysPrevious = keysHeld;
	}

	/**
	 * Applies the releases deferred by keyReleased, now that the frame has seen the press.
	 */
	private static void clearKeys() {
		keysHeld &= ~keysReleased;
		keysReleased = 0;
	}

	protected final void keyPressed(int key) {
		keysHeld |= keyCode(key);
	}

	/**
	 * If the last poll already saw the key held, the release takes effect at once; otherwise it
	 * waits for clearKeys, so a press and release within one frame still register as one press.
	 */
	protected final void keyReleased(int key) {
		if ((keysPrevious & keyCode(key)) != 0) {
			keysHeld &= ~keyCode(key);
			return;
		}
		keysReleased |= keyCode(key);
	}

	public static final boolean isHeld(int key) {
		if ((keysHeld & key) != 0) return true;
		return false;
	}

	public static final boolean isPressed(int key) {
		if ((keysPressed & key) != 0) return true;
		return false;
	}

	/**
	 * Only bits 1 to 2048 (mask 4095) count; 4096 and 8192 do not.
	 */
	public static final boolean anyKey() {
		return isPressed(4095);
	}

	/**
	 * Maps key codes to bits: the standard digit codes 48 to 57, '#' (35) and '*' (42), plus
	 * negative device codes. 2 gives 1, 8 gives 16, 4 gives 64, 6 gives 4 and 5 gives 256, which
	 * menus and play treat as directions and fire; unknown keys give 0.
	 */
	private static int keyCode(int key) {
		switch (key) {
		case -1:
		case 50: return 1;
		case -5:
		case 53: return 256;
		case 49: return 128;
		case 51: return 2;
		case 52:
		case -3: return 64;
		case 54:
		case -4: return 4;
		case 55: return 32;
		case 56:
		case -2: return 16;
		case 57: return 8;
		case 35: return 512;
		case 42: return 2048;
		case 48: return 1024;
		case -7: return 8192;
		case -6: return 4096;
		default:
			return 0;
		}
	}

	/**
	 * Shown while the controlled player charges with a non-empty range and the ball is free or
	 * held by a side with controller 0. The gauge spans x 69 to 93, mapping rangeMin to rangeMax
	 * onto 24 pixels; the coloured zone is the interval -9472 to 9472 on that scale, since 454656
	 * = 24 * 18944, clipped to the gauge.
	 */
	private static void drawSlider() {
		showSlider = (Match.event == 0 || Match.playOn) && (Team.ballOwner == null || Team.ballOwner.team.controller == 0) && Team.controlled != null
				&& Team.controlled.isCharging() && Team.rangeMin != Team.rangeMax;
		if (!showSlider) return;
		final int fullWidth = 454656 / (Team.rangeMax - Team.rangeMin);
		int startPos = 69 + (-9472 - Team.rangeMin) * 24 / (Team.rangeMax - Team.rangeMin);
		int width = startPos + fullWidth <= 93 ? fullWidth : 93 - startPos;
		if (startPos < 69) {
			width = startPos + width - 69;
			startPos = 69;
		}

		graphics.setColor(15632435);
		graphics.fillRect(startPos, 53, width, 4);
		graphics.setColor(16777215);
		graphics.drawRoundRect(68, 53, 25, 4, 2, 2);

		// The marker bounces between 69 and 93 by the player's sliderSpeed each frame; it stops
		// only when chargeMode is 3 or the controlled action is 4 while there is no event or
		// eventState is 8.
		if (Team.chargeMode != 3 && (Team.controlled == null || Team.controlled.action != 4) || Match.event != 0 && Match.eventState != 8) {
			sliderX += sliderUp ? Team.controlled.sliderSpeed : -Team.controlled.sliderSpeed;
			if (sliderX >= 93) {
				sliderX = 93;
				sliderUp = false;
			} else if (sliderX <= 69) {
				sliderX = 69;
				sliderUp = true;
			}
		}

		graphics.setColor(16777215);
		graphics.drawLine(sliderX - 2, 55, sliderX + 2, 55);
		graphics.drawLine(sliderX, 53, sliderX, 57);
	}

	/**
	 * Big-endian signed 16-bit: bytes 1, 2 give 258.
	 */
	public static final short readShort(byte[] b, int off) {
		return (short) ((b[off] & 0xff) << 8 | b[off + 1] & 0xff);
	}

	/**
	 * Little-endian 32-bit, unlike readShort: bytes 1, 0, 0, 0 give 1.
	 */
	public static final int readInt(byte[] b, int pos) {
		return (b[pos + 3] & 0xff) << 24 | (b[pos + 2] & 0xff) << 16 | (b[pos + 1] & 0xff) << 8 | b[pos] & 0xff;
	}

	/**
	 * hi is tested first, so when lo exceeds hi a large value returns hi.
	 */
	public static final int clamp(int val, int lo, int hi) {
		if (val > hi) return hi;
		if (val < lo) return lo;
		return val;
	}

	/**
	 * Returns an integer from min to max inclusive, swapping reversed bounds: randomRange(0, 4)
	 * gives 0 to 4.
	 */
	public static final int randomRange(int min, int max) {
		if (max == min) return min;
		if (max < min) {
			int temp = min;
			min = max;
			max = temp;
		}
		final int r = Math.abs(random.nextInt());
		final int out = r % (max - min + 1);
		return out + min;
	}

	/**
	 * Octagonal length estimate: the longer side plus 3/8 of the shorter. 300 and 400 give 700 -
	 * 150 - 75 + 37 = 512 against a true 500.
	 */
	public static final int approxLength(int dx, int dy) {
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;
		final int shorter = dx > dy ? dy : dx;
		return dx + dy - (shorter >> 1) - (shorter >> 2) + (shorter >> 3);
	}

	/**
	 * Squares each component in 8.8 fixed point, (x >> 8) * x, and takes the fixed-point root, so
	 * inputs and result share units.
	 */
	public static final int approxDist(int x, int y) {
		if (x < 0) x = -x;
		if (y < 0) y = -y;
		return sqrt((x >> 8) * x + (y >> 8) * y);
	}

	/**
	 * Transforms the offset by two fixed linear combinations and measures the result with
	 * approxLength.
	 */
	public static final int screenDist(int x, int y) {
		return approxLength(y * 527 / 672 + x * 839 / 1056, (y * 176 / 672 + x * -280 / 1056 << 8) / 128);
	}

	/**
	 * True when (limR, limS) and (ptP, ptQ) fall on opposite sides of the line through (ptR, ptS)
	 * perpendicular to the segment between them, that is when the first point's projection lies
	 * between them; the camera uses it to catch stepping past its target.
	 */
	public static final boolean sameSide(int ptR, int ptS, int limR, int limS, int ptP, int ptQ) {
		final int dx = limR - ptP;
		final int dy = limS - ptQ;
		final int offset = ptP * ptR - limR * ptR + ptQ * ptS - limS * ptS;
		return dx * limR + dy * limS + offset > 0 ^ dx * ptP + dy * ptQ + offset > 0;
	}

	/**
	 * Same between test as sameSide; then the cross product gives the point's distance from the
	 * line times the segment length, compared with radius times approxLength. True only when the
	 * point projects inside the segment and lies within about radius of it.
	 */
	public static final boolean nearLine(int ptR, int ptS, int limR, int limS, int ptP, int ptQ, int radius) {
		final int dx = limR - ptP;
		final int dy = limS - ptQ;
		final int offset = ptP * ptR - limR * ptR + ptQ * ptS - limS * ptS;
		if (((dx * limR + dy * limS + offset > 0 ? 1 : 0) ^ (dx * ptP + dy * ptQ + offset > 0 ? 1 : 0)) != 0) {
			final int distance = -dy * ptR + dx * ptS + (ptP * limS - limR * ptQ);
			if (Math.abs(distance) < radius * approxLength(dx, dy)) return true;
			return false;
		}
		return false;
	}

	// fixed-point square root (8 fractional bits)
	public static final int sqrt(int val) {
		// Newton steps on guess = (guess + val / guess * 256) / 2, stopping once a step changes it
		// by less than one whole unit (256) and returning the guess before that step; 0 returns at
		// once, avoiding a division by zero.
		if (val == 0) return 0;
		int guess = val;
		while (true) {
			final int next = guess + val / guess * 256 >> 1;
			if ((guess >= next ? guess - next : next - guess) < 256) return guess;
			guess = next;
		}
	}

	/**
	 * Reads at most 2600 bytes of the team database.
	 */
	static final void loadDb() {
		dbData = new byte[2600];
		readResource("/db.bin", dbData);
	}

	/**
	 * Loads team teamNum into side 0 (home) or 1 (away). Its 16-byte record at 16 + 16 * teamNum
	 * holds a name offset and length, a three-character code, two kits of three colours, a kit
	 * index passed to setKit, the first player's number and a byte of two 2-bit ratings (bits 4-5
	 * and 0-1). Team 2's record starts at 48.
	 */
	static final void loadTeam(int side, int teamNum, int tactic) {
		int offset = 16 + 16 * teamNum;
		short nameOffset = readShort(dbData, offset);
		offset += 2;
		byte nameLength = dbData[offset];
		offset++;
		teamNames[side] = readString(nameOffset, nameLength);
		teamCodes[side] = new String(dbData, 16 + 16 * teamNum + 3, 3);
		offset += 3;
		byte kitA1 = dbData[offset];
		offset++;
		byte kitA2 = dbData[offset];
		offset++;
		byte kitA3 = dbData[offset];
		offset++;
		byte kitB1 = dbData[offset];
		offset++;
		byte kitB2 = dbData[offset];
		offset++;
		byte kitB3 = dbData[offset];
		offset++;
		if (side == 0) {
			teamIndexA = dbData[offset];
			Match.home.setKit(teamIndexA);
		} else {
			teamIndexB = dbData[offset];
			Match.away.setKit(teamIndexB);
		}
		offset++;
		short firstPlayer = readShort(dbData, offset);
		offset += 2;
		loadPlayers(side, firstPlayer);
		byte stats = dbData[offset];
		teamStats[side][0] = (byte) (stats >> 4 & 3);
		teamStats[side][1] = (byte) (stats & 3);
		// players sharing the same colours share one palette
		byte paletteCount = 0;
		byte[][] palettes = new byte[11][2];
		// Players 1 to 10 get skin (top two bits of byte 5, plus 12) and hair (bits 3 to 5, plus
		// 15, value 4 replaced by skin) colours. Palettes are built from the chosen kit into slots
		// from 4 + 11 * side, so side 0 uses 4 to 14 and side 1 15 to 25, and byte 5 becomes the
		// slot number; player 0 keeps its database byte.
		for (int player = 1; player < 11; player++) {
			int base = side * 66 + player * 6;
			byte skinColor = (byte) ((playerData[base + 5] >> 6 & 3) + 12);
			byte hairColor;
			if ((hairColor = (byte) ((playerData[base + 5] >> 3 & 7) + 15)) - 15 == 4) hairColor = skinColor;

			boolean found = false;
			for (int i = 1; i < paletteCount; i++) {
				if (palettes[i][0] == hairColor && palettes[i][1] == skinColor) {
					found = true;
					playerData[base + 5] = (byte) (4 + 11 * side + i);
					break;
				}
			}
			if (!found) {
				palettes[paletteCount][0] = hairColor;
				palettes[paletteCount][1] = skinColor;
				if (tactic == 0) Sprite.buildPalette(4 + 11 * side + paletteCount, 11, kitA1, kitA2, kitA3, skinColor, hairColor);
				else Sprite.buildPalette(4 + 11 * side + paletteCount, 11, kitB1, kitB2, kitB3, skinColor, hairColor);

				playerData[base + 5] = (byte) (4 + 11 * side + paletteCount);
				paletteCount++;
			}
		}
	}

	/**
	 * Each player record is 5 bytes at 0x110 + 5 * (first + p - 1): name offset and length, a
	 * skills byte and a colour byte. The skills byte holds four 2-bit values stored inverted: 27
	 * (binary 00011011) gives 0, 1, 2, 3 in bytes 0 to 3. Byte 4 is random, 0 to 4.
	 */
	static final void loadPlayers(int side, int teamOffset) {
		for (int player = 0; player < 11; player++) {
			int base = side * 66 + player * 6;
			int pos = 0x110 + 5 * (teamOffset + player - 1);
			short nameOffset = readShort(dbData, pos);
			pos += 2;
			byte nameLength = dbData[pos];
			pos++;
			playerNames[side][player] = readString(nameOffset, nameLength);
			short skills = (short) dbData[pos++];
			playerData[base + 0] = (byte) (3 - (skills & 3));
			playerData[base + 1] = (byte) (3 - (skills >> 2 & 3));
			playerData[base + 2] = (byte) (3 - (skills >> 4 & 3));
			playerData[base + 3] = (byte) (3 - (skills >> 6 & 3));
			playerData[base + 4] = (byte) randomRange(0, 4);
			playerData[base + 5] = dbData[pos];
		}
	}

	public static final int readResource(String path, byte[] buffer) {
		InputStream inputStream = null;
		try {
			if ((inputStream = path.getClass().getResourceAsStream(path)) == null) {
			}
			// Reads until the buffer is full or the resource ends: a resource larger than the
			// buffer is cut off. Returns the count read, or -1 on failure.
			int numBytes = 0;
			int n;
			while (numBytes < buffer.length && (n = inputStream.read(buffer, numBytes, buffer.length - numBytes)) > 0) {
				numBytes += n;
			}
			inputStream.close();
			return numBytes;
		} catch (final Exception exception) {
		}
		return -1;
	}

	/**
	 * Copies length bytes from the string pool at 0x480 and decodes them with the platform's
	 * default encoding.
	 */
	static final String readString(int offset, int length) {
		final byte[] val = new byte[length];
		System.arraycopy(dbData, 0x480 + offset, val, 0, length);
		return new String(val);
	}

	/**
	 * Layout: a little-endian count, count little-endian offsets, then the sound data; sound i
	 * spans offsets i to i + 1, so count offsets give count - 1 sounds. A failure stops loading
	 * and leaves later sounds unset.
	 */
	static final void loadSounds() {
		final byte[] header = new byte[4];
		final String path = "/s.bin";
		try {
			final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			stream.readFully(header);
			final int entries = readInt(header, 0);
			soundCount = entries - 1;
			sounds = new Sound[soundCount];
			final int[] positions = new int[entries];
			final byte[] table = new byte[4 * entries];
			stream.readFully(table);
			for (int i = 0; i < entries; i++)
				positions[i] = readInt(table, 4 * i);

			for (int i = 0; i < soundCount; i++) {
				final byte[] data = new byte[positions[i + 1] - positions[i]];
				stream.readFully(data, 0, data.length);
				sounds[i] = new Sound(data, 1);
			}

			stream.close();
		} catch (final Exception exception) {
		}
	}

	/**
	 * Plays sound s once at full gain after stopping the current one; does nothing with sound off
	 * or s above 11.
	 */
	static final void playSound(int s) {
		if (soundOn && s <= 11) {
			stopSound();
			currentSound = sounds[s];
			currentSound.setGain(255);
			currentSound.play(1);
		}
	}

	/**
	 * Stops the current sound only when its state reads 0.
	 */
	static final void stopSound() {
		if (currentSound != null && currentSound.getState() == 0) currentSound.stop();
	}

	/**
	 * Picks a value by gameMode: 0 the first, 2 the third, anything else the second.
	 */
	public static final int pick3(int v1, int v2, int v3) {
		if (gameMode == 0) return v1;
		if (gameMode == 2) return v3;
		return v2;
	}

	public static final boolean pickBool(boolean b1, boolean b2, boolean b3) {
		if (gameMode == 0) return b1;
		if (gameMode == 2) return b3;
		return b2;
	}

	/**
	 * Watches for four key bits in order (1024, 64, 128, 32); any other pressed key restarts the
	 * count, as does the state's first frame. Once complete the flag stays set and a notice is
	 * drawn.
	 */
	private static void cheatCheck() {
		if (!cheatEnabled) {
			if (animTick == 1) cheatStep = 0;
			if (cheatStep == 0 && isPressed(1024) || cheatStep == 1 && isPressed(64) || cheatStep == 2 && isPressed(128) || cheatStep == 3 && isPressed(32)) cheatStep++;
			else if (anyKey()) cheatStep = 0;
			if (cheatStep == 4) cheatEnabled = true;
		}
		if (cheatEnabled) {
			graphics.setClip(0, 0, 96, 65);
			graphics.setColor(0xffffff);
			graphics.drawString("Cheat mode enabled", 0, 0, 0);
		}
	}

	/**
	 * In open play key bit 2048 toggles a menu that can end the match (key bit 128 jumps to period
	 * 4 and advances, ending it or starting the shootout) or add a goal for either side.
	 */
	private static void debugPanel() {
		if (Match.event != 0) return;
		if (isPressed(0x800)) debugMenu = !debugMenu;
		if (debugMenu) {
			graphics.setClip(0, 0, 96, 65);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 96, 65);
			graphics.setColor(0xffffff);
			graphics.drawString("*: back", 0, 0, 0);
			graphics.drawString("1: power cut", 0, 15, 0);
			graphics.drawString("2: forza milan", 0, 30, 0);
			graphics.drawString("3: qiao inter", 0, 45, 0);
			if (isPressed(128)) {
				phase = 4;
				advancePhase();
				debugMenu = false;
				return;
			}
			if (isPressed(1)) {
				Match.startEvent(1, 1, 0, 0);
				Match.teams[0].goals++;
				Match.eventState = 2;
				debugMenu = false;
				return;
			}
			if (isPressed(2)) {
				Match.startEvent(1, 0, 0, 0);
				Match.teams[1].goals++;
				Match.eventState = 2;
				debugMenu = false;
			}
		}
	}

	/**
	 * While the canvas is hidden the loop idles, held keys are forgotten so none stick, and a
	 * running match is paused into menu 217.
	 */
	protected final void hideNotify() {
		hidden = true;
		keysHeld = 0;
		if (screenState == 4) {
			setScreen(2);
			setState(217);
			inGame = true;
		}
	}

	protected final void showNotify() {
		hidden = false;
	}
}
