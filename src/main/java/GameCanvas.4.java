import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static Graphics graphics;
	private static boolean running = true;
	private static Image backgroundImage;
	
    public static boolean dialogOpen = false;
    public static boolean enabled = true;
    public static String[] texts;
    public static int screenState2;
	public static int gameState = 0;
	private static Image ballImage;
	private static Image barImage2;
	private static Image logoImage;
	
	private static Image headerImage = null;
	private static boolean hasBanner = false;
	private static int animTick = 0;
	
	private static Image frameImage;
	private static Image blinkImage;
	private static Image cursorImage = null;
	private static Image arrowLeftImage = null;
	private static Image arrowRightSelectedImage = null;
	private static Image arrowImage2 = null;
	private static Image arrowLeftSelectedImage = null;
	private static int menuTop = 0; 
	private static int caretY = 0;
	private static int frameCounter;
	private static int selectedIndex;
	private static int[] selection = new int[2];
	static int focusedRow = -1;
	public static boolean bannerShown = false;
	
	private static int flashTick = 0;
	private static String infoText;
	/**
	 * Read during class initialisation, so GloftRF05.instance must already be set when GameCanvas
	 * is first used.
	 */
	private static final String appVersion = GloftRF05.instance.getAppProperty("MIDlet-Version");
	private static boolean firstRun = true;
	private static int[] cardCounts = new int[3];
	private static int boardRows = 5;
	private static int awayStrength = 5;
	private static int movesMade = 0;
	
	private static int layoutY = 0;
	private static int drawY = 0;
	private static boolean paused2 = false;
	private static int[] imageOffsets;
	private static char[] charBuffer = new char[10];
	
	/**
	 * First letter of each key group. The trailing '[' only bounds the last group, so index 7
	 * cycles 'W' to 'Z' ('[' - 1). letterIndex must stay at 7 or below, because index + 1 is read.
	 */
	private static final char[] keyLetters = new char[]{'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
	private static int cursorPos = 0;
	private static int colIndex = -1;
	private static int letterIndex = 0;
	private static String coachName;
	
	public static int minutes;
	public static int seconds;
	
	public static int frameCounter2;
	static final byte[] glyphHeights = new byte[]{16, 0, 9};
	
	public static int gameMode;
	public static int hudX;
	
	private static String[] menuLabels;
	static String[] playerNames;
	public static String[][] cellText;
	public static byte[] playerSlots;
	private static byte[] inputBuffer;
	private static int bitPos;
	private static byte[] chunkBuffer;
	private static int boardSize;
	private static int careerType;
	private static int ctxD;
	
	private static void drawTeamPanel() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(6778997);
		graphics.fillRect(151, 102, 94, 185);
		if (screenState2 == 109) {
			graphics.setColor(0);
			graphics.fillRect(151, 272, 94, 15);
		}
		drawFrame(151, 102, 94, 185);
		
		if (dialogOpen) drawDigitSlot(0, 220, 72);
		else {
			if (careerType == 0) {
				drawIndexDigit(graphics, selection[0], 220, 72);
			} else {
				// Outside careerType 0, selection[0] is mapped through inputBuffer before drawing.
				drawIndexDigit(graphics, inputBuffer[selection[0]], 220, 72);
			}
		}
		String p1name;
		// Names longer than 12 characters are cut to their first 3 characters plus '.'.
		if ((p1name = playerNames[0]).length() > 12) {
			p1name = new StringBuffer().append(p1name.substring(0, 3)).append('.').toString();
		}
		drawText(graphics, p1name, 235, 87, 2, 2, 0);
		
		drawMinimap(171, 110);
		if (screenState2 == 105) {
			for (int m2 = 0; m2 < 4; ++m2) {
				// Shows the first 4 of the selected player's 7 slot bytes, each as 4 minus the
				// byte value.
				drawHealthBar(3 - playerSlots[selectedIndex * 7 + m2] + 1, 4, 186, 236 + 12 * m2);
				// Row 2 of player 0 uses texts[56] instead of texts[54].
				if (m2 == 2 && selectedIndex == 0) {
					drawText(graphics, texts[56], 163, 236 + 12 * m2, 2, 0, 0);
				} else {
					drawText(graphics, texts[52 + m2], 163, 236 + 12 * m2, 2, 0, 0);
				}
			}
			graphics.setClip(0, 0, 240, 320);
			// The preview animation advances only every other frame.
			if (frameCounter % 2 == 0) {
				Player.preview.nextFrame();
			}
			
			Player.preview.setAnimation(29, false);
			Player.preview.sprite.paint(graphics, 194, 217, Player.preview.animation, Player.preview.frame, Player.preview.frameTime, selectedIndex == 0 ? 2 : 0);
		} else if (screenState2 == 109) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(161, 196, 71, 7);
			graphics.fillRect(161, 234, 71, 7);
			drawStrengthBar(173, 196, 1, boardRows);
			drawStrengthBar(173, 234, 0, awayStrength);
			drawText(graphics, texts[62], 197, 217, 2, 1, 0);
			drawText(graphics, texts[60], 197, 255, 2, 1, 0);
			drawText(graphics, texts[74], 197, 276, 2, 1, 0);
		}
	}
	
	private static void drawTitledPanel(final String text, final int tIdx) {
		int h = 0;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(8355711);
		graphics.fillRect(20, 80, 200, 180);
		graphics.setColor(0);
		graphics.fillRect(20, 260, 200, 20);

		drawFrame(20, 80, 200, 200);
		drawText(graphics, texts[tIdx], 120, 268, 2, 1, 0);
		
		if (screenState2 == 119) {
			h = drawWrappedText(text, 120, layoutY, 14, 1, 1, 80, 246);
		} else {
			h = drawWrappedText(text, 40, layoutY, 14, 1, 0, 80, 246);
		}

		// Scrolls the text up one pixel per call and restarts it at y 280 once its last line (h
		// lines of 14 px) is above y 70.
		--layoutY;
		if (layoutY + h * 14 < 70) {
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
			if (screenState2 == 105) {
				// focusedRow's red highlight takes precedence over the selectedIndex highlight.
				if (m == focusedRow) {
					graphics.setColor(16711680);
					graphics.fillRect(-4, x - 4, 141, 18);
				} else if (m == selectedIndex) {
					graphics.setColor(16751166);
					graphics.fillRect(-4, x - 4, 141, 18);
				}
			}
			
			drawText(graphics, texts[120 + Match.homeTeam.players[7 * 0 + m].role], 3, x + 1, 2, 0, (m == selectedIndex && screenState2 == 105 && !dialogOpen) ? 1 : 0);
			drawText(graphics, cellText[0][m - 0], 26, x + 1, 2, 0, (m - 0 == selectedIndex && screenState2 == 105 && !dialogOpen) ? 1 : 0);
			x += 19;
		}
	}
	
	static final void swapPlayers(final int p1, final int p2) {
		// The product is zero when either index is 0, so row 0 is never swapped in or out.
		if (p1 * p2 == 0) return;
		// Each player owns 7 consecutive bytes in playerSlots. The 7-byte block and the name in
		// cellText[0] are swapped together so they stay matched.
		final int pidx1 = 0 + p1 * 7;
		final int pidx2 = 0 + p2 * 7;
		for (int i = 0; i < 7; ++i) {
			byte k; k = playerSlots[pidx1 + i];
			playerSlots[pidx1 + i] = playerSlots[pidx2 + i];
			playerSlots[pidx2 + i] = k;
		}
		final String n; n = cellText[0][p1];
		cellText[0][p1] = cellText[0][p2];
		cellText[0][p2] = n;
		if (dialogOpen) bannerShown = true;
	}
	
	private static void drawRosterPage() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(8355711);
		graphics.fillRect(24, 100, 196, 160);
		graphics.setColor(0);
		graphics.fillRect(24, 240, 196, 20);
		
		String str;
		int s;
		if (careerType == 1) { //cup
			int n = 0;
			if (screenState2 == 115) n = 4;
			else n = 3;
			if (!paused2) str = new StringBuffer().append(texts[84]).append("s").toString();
	        else str = texts[85 + bitPos - n];
		} else str = texts[22];

		drawText(graphics, str, 120, 248, 2, 1, 0);
		drawFrame(24, 100, 196, 160);
		// Counts the 4-byte records in chunkBuffer. It stops at a -1 marker in the first byte or
		// after boardSize / 2 records.
		for (movesMade = 0; movesMade < boardSize >> 1 && chunkBuffer[movesMade * 4] != -1; ++movesMade)
			;
		for (drawY = layoutY, s = 0; s < movesMade; ++s) {
			if (s % 2 == 0 && !paused2 && careerType == 1) {
				drawY += 18;
				// In cup mode (unless paused2), every second record gets a header row lettered
				// from 'A', as 65 + s / 2. Header rows also take 18 px.
				if (drawY > 100 + glyphHeights[2] && drawY < 235 - glyphHeights[2]) {
					drawText(graphics, new StringBuffer().append(texts[84]).append(" ").append((char) (65 + (s >> 1))).toString(), 120, drawY + 3, 2, 1, 0);
				}
			}
			drawY += 18;
			if (drawY > 112 && drawY < 228) {
				// The entry equal to selection[0] blinks: it is drawn for 5 of every 10 frames.
				if (chunkBuffer[s * 4] != selection[0] || frameCounter % 10 < 5) {
					drawIndexDigit(graphics, inputBuffer[chunkBuffer[s * 4]], 66, drawY);
				}
				
				drawText(graphics, menuLabels[inputBuffer[chunkBuffer[s * 4]]], 40, drawY + 3, 2, 0, 0);
				if (chunkBuffer[s * 4 + 1] != selection[0] || frameCounter % 10 < 5) {
					drawIndexDigit(graphics, inputBuffer[chunkBuffer[s * 4 + 1]], 168, drawY);
				}
				
				drawText(graphics, menuLabels[inputBuffer[chunkBuffer[s * 4 + 1]]], 186, drawY + 3, 2, 0, 0);
				if (screenState2 == 115) {
					drawText(graphics, new StringBuffer().append(chunkBuffer[s * 4 + 2]).append(" - ").append(chunkBuffer[s * 4 + 3]).toString(), 120, drawY + 3, 2, 1, 0);
				}
			}
		}
		--layoutY;
		// Scrolls up one pixel per call and wraps to 130 once the list has gone above y 90. With 4
		// records: 4 * 3 * 18 / 2 = 108, so it wraps when layoutY < -18.
		if (layoutY + movesMade * 3 * 18 / 2 < 90) {
			layoutY = 130;
		}
	}
	
	private static void updateNameEntry() {
		drawSeparator(110, 54);
		
		for (int n = 0; n < 10; ++n) {
			if (charBuffer[n] != '\0') {
				drawText(graphics, new StringBuffer().append("").append(charBuffer[n]).toString(), 70 + n * 8, 138, 2, 0, animTick);
			}
		}
		
		if (frameCounter % 8 < 4 && animTick == 0) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawLine(70 + cursorPos * 8, 148, 70 + cursorPos * 8 + 6, 148);
		}
		
		// If none of the eight checks below matches, letterIndex keeps its value from the previous
		// press.
		if (wasPressed(49467) && animTick == 0) {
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
			
			colIndex = 0;
		} else if (colIndex > 10 && charBuffer[cursorPos] != '\0' && cursorPos < 9 && animTick == 0) {
			++cursorPos;
			colIndex = -1;
		} else if (wasPressed(4) && cursorPos < 9 && animTick == 0) {
			if (charBuffer[cursorPos] != '\0') ++cursorPos;
		} else if (wasPressed(64) && cursorPos > 0 && animTick == 0) {
			charBuffer[cursorPos] = '\0';
			--cursorPos;
		}
		
		// Two-step confirm: the first press needs a non-empty first character and sets animTick to
		// 1, which locks editing. The second press builds coachName from the characters up to the
		// first '\0'.
		if (wasPressed(8192)) {
			if (animTick == 0) {
				if (charBuffer[0] != '\0') ++animTick;
			} else {
				setState2(102);
				coachName = "";
				
				for (int n = 0; n < 10; ++n) {
					if (charBuffer[n] == '\0') {
						break;
					}
					
					coachName = new StringBuffer().append(coachName).append(charBuffer[n]).toString();
				}
				
				animTick = 0;
			}
		} else if (wasPressed(4096)) {
			setState2(110);
			animTick = 0;
			bitPos = 0;
			if (careerType == 1) {
                syncRecordStore(false, new StringBuffer().append("cup_sav").append(ctxD).toString());
			} else {
                syncRecordStore(false, new StringBuffer().append("league_sav").append(ctxD).toString());
			}
			
			for (int n = 0; n < 10; ++n) {
				charBuffer[n] = '\0';
			}
		}
		
		if (colIndex >= 0) ++colIndex;
	}
	
	private static void drawScreen(final String title, final boolean doFill, final boolean sp, final boolean showOk, final boolean showBack) {
		// With caretY set, only a 27 x 12 area is redrawn.
		if (caretY > 0) {
			graphics.setClip(180, caretY, 27, 12);
		} else {
			graphics.setClip(0, 0, 240, 320);
		}
		if (doFill != false) {
			graphics.setColor(2263125);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(backgroundImage, 0, 301, 36);
		} else {
			if (dialogOpen && frameCounter == 1) {
				redrawViewport(anchorX2, anchorY2);
				renderFrame();
			}
		}
		
		if (sp && frameImage != null) {
			graphics.setClip(0, 0, 240, 320);
			for (int y = 67; y < 301; y += 12) {
				graphics.drawImage(frameImage, 0, y, 0);
				graphics.drawImage(frameImage, 176, y, 0);
			}
		}
		
		drawBanner((String)null);
		if (screenState2 == 108) {
			infoText = new StringBuffer().append(playerNames[0])
					.append("  vs  ").append(playerNames[1]).toString();
		} else if (screenState2 == 3) {
			if (gameMode == 2) {
				infoText = texts[23];
			} else {
				infoText = new StringBuffer().append(playerNames[0])
						.append("  vs  ").append(playerNames[1]).append("    ").append(minutes).append(":")
						.toString();
				// Pads single-digit seconds, so 3 minutes 5 seconds shows as "3:05".
				if (seconds < 10) {
					infoText = new StringBuffer().append(infoText).append('0').toString();
				}
				
				infoText = new StringBuffer().append(infoText).append(seconds).append("    ").toString();
				infoText = new StringBuffer().append(infoText).append(Match.homeTeam.score)
						.append(" : ").append(Match.awayTeam.score).append("    ").toString();
			}
		} else if (screenState2 != 101 && screenState2 != 110 && screenState2 != 105
				&& screenState2 != 124
				&& (screenState2 != 114 || careerType != 2)) {
			if (screenState2 == 114 && bitPos < 3 && careerType == 1) {
				infoText = texts[163];
			} else if (screenState2 == 102 || screenState2 == 107) {
				infoText = texts[164];
			} else if (screenState2 == 103) {
				infoText = texts[167];
			} else if (screenState2 == 117 && animTick == 0) {
				infoText = texts[160];
			} else if (screenState2 == 117 && animTick == 1) {
				infoText = texts[165];
			} else if (screenState2 == 104) {
				infoText = texts[168];
			} else if (screenState2 != 121 && screenState2 != 119) {
				if (screenState2 == 125) {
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
			if (screenState2 != 114 && screenState2 != 102) {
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
		flashTick = drawText(graphics, infoText, menuTop, 51, 2, 0, 0);
		// Marquee moves 3 px left per call and restarts at x 136 once menuTop plus drawText's
		// returned value drops below zero.
		menuTop -= 3;
		if (menuTop + flashTick < 0) {
			menuTop = 136;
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
				if (screenState2 == 119 || screenState2 == 113) {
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
		if (gameState == 0) {
			return;
		}
		
		if (firstRun) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(logoImage, 120, 160, 3);
			// First run maps gameState + 11 onto 33 with a 9 px bar. gameState 11 gives 22 / 33,
			// so 66 of 100 px.
			drawProgressBar(70, 240, 100, gameState + 11, 33);
		} else {
			if (hasBanner) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(416044);
				graphics.fillRect(0, 0, 240, 320);
				drawText(graphics, texts[71], 120, 65, 2, 1, 0);
				// Cleared here so the full-screen fill and title are drawn only once per hasBanner
				// request.
				hasBanner = false;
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
			if (gameState != 0) {
				drawProgressBar(70, 252, 100, gameState, 22);
			}
		}
	}
	
	private static void drawVersusScreen() {
		if (gameState == 0) {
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
			// gameState / 15 picks one of three cardCounts entries, so gameState must stay below
			// 45.
			drawWrappedText(texts[184 + cardCounts[gameState / 15]], 30, 95, 20, 1, 0, 0, 320);
			if (gameMode == 2) {
				drawText(graphics, texts[23], 120, 180, 2, 1, 0);
			} else if (gameMode == 5) {
				drawText(graphics, texts[31], 120, 180, 2, 1, 0);
			} else if (gameState < 10) {
				if (playerNames[0] != null) {
					String p1name = playerNames[0];
					String p2name = playerNames[1];
					if (p1name.length() > 12) {
						p1name = new StringBuffer().append(p1name.substring(0, 3)).append('.').toString();
					}
					
					if (p2name.length() > 12) {
						p2name = new StringBuffer().append(p2name.substring(0, 3)).append('.').toString();
					}
					
					drawText(graphics, new StringBuffer().append(p1name).append("   VS   ").append(p2name).toString(), 120, 180, 2, 1, 0);
				}
			} else if ((gameState - 10) / 3 < 11) {
				drawText(graphics, cellText[0][(gameState - 10) / 3], 120, 180, 2, 1, 0);
			}
			
			drawProgressBar(50, 200, 140, gameState, 42);
			return;
		}
	}
	
	private static void drawProgressBar(final int x, final int y, final int w, final int value, final int max) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(8355711);
		graphics.fillRect(x, y, w, 8 + (firstRun ? 1 : 0));
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16741378);
		int vc = value;
		// Values above max are clamped to a full bar. max must not be zero, because it divides the
		// width.
		if (vc > max) {
			vc = max;
		}
		graphics.fillRect(x, y, vc * w / max, 8 + (firstRun ? 1 : 0));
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
			// Drawn only while Match.posY is in 10..240 during phase 6, and in 210..240 otherwise.
			if (Match.posY < 10 || Match.posY > 240) {
				return;
			}
		} else if (Match.posY < 210 || Match.posY > 240) {
			return;
		}
		
		drawSeparator(116, 37);
		graphics.setClip(180, 100, 38, 42);
		graphics.drawImage(blinkImage, 180, 100, 0);
		drawText(graphics, text, 90, 124, 0, 1, 0);
	}
	
	
	private static boolean blinking;
	protected static int anchorX2;
	protected static int anchorY2;
	private static boolean focusIsSprite;
	private static int frameOffset;
	private static Image ballImage2;

}
