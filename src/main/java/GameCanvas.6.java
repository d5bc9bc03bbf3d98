import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static int frameCounter2;

	private static boolean running = true;
	public static long startTime = 0L;
	public static boolean drawEnabled = true;
	private static Graphics graphics;
	public static boolean animating;
	public static String[] texts;

	static int[] pixelBuffer;
	static int[][] cellCoords;
	private static int[] imageOffsets;

	private static byte[] dataBuffer = new byte[7301];
	private static String shootMessage = "Nice Shoot!";
	public static String[] labels = new String[4];
	public static int screenState2;
	public static int targetState = 101;
	private static Image logoImage;
	private static Image backgroundImage;
	private static Image ballImage;
	private static Image hudImage;
	private static Image barImage2;
	private static Image cupImage;
	private static Image blinkImage;
	public static int menuIndex;

	private static int menuBase = 0;

	private static Image bgImage = null;
	private static Image bannerImage2 = null;
	private static Image cupImage2 = null;
	private static Image cursorImage = null;
	private static Image arrowLeftImage = null;
	private static Image arrowLeftSelectedImage = null;
	private static Image arrowImage2 = null;

	private static Image arrowRightSelectedImage = null;
	private static Image headerImage = null;
	private static boolean recolorPending;
	private static boolean imageLoaded;
	private static int arrowOffset;
	private static int matchPhase = 0;
	private static boolean confirmPressed = false;
	private static int caretY = 0;
	private static boolean fullRedraw = false;
	private static int frameCounter;
	private static int selectedIndex;

	private static int difficulty = 1;
	private static int pickedCount = 0;
	private static int[] selection = new int[2];
	private static int layoutY = 0;
	private static boolean paused2 = false;
	private static int letterIndex = 0;

	private static String coachName;
	private static int animTick;
	private static String infoText;
	private static int extraTime;
	private static int cameraLag = 0;
	public static int nameIndex = 0;
	private static int difficultyIndex = 2;
	private static int awayStrength = 5;
	private static int boardRows = 5;
	public static String[] coachNames = new String[2];
	public static boolean dialogOpen = false;
	private static int hintsUsed = 0;
	private static int deathCount = 0;

	private static boolean justShown = false;
	private static int comboCount = 0;

	private static int[] animStates = new int[20];
	private static Unit[] cells;
	private static int animTick2;
	protected static int anchorX2;
	protected static int anchorY2;
	private static boolean focusIsSprite;
	private static int frameOffset;
	private static Image ballImage2;
	private static boolean fadeIn;
	public static int minuteCount;
	public static int awayScore;
	public static int gameMode;
	public static int hudX;
	static byte[] layoutData;
	static String[] playerNames;
	public static byte[][] playerFlags;
	private static boolean musicReady;
	public static int lastPlayed;


	private static byte[] levelNames;

	private static byte[] inputBuffer;
	private static int bitPos;


	private static int careerType;
	private static int ctxD;
	private static int highScoreCount;
	private static byte[] defaultSettings;
	private static byte[][] highScores;

    private static void renderState() {
        justShown = true;
        switch (screenState2) {

            case 3:
                int rows = 6;
                if (gameMode== 2 || gameMode == 5 || (Match.matchState == 9 && canAdvance())) {
                    rows = 4;
                }
                redrawViewport(anchorX2, anchorY2);
                renderFrame();
                drawScreen(texts[130], false, true, false, true);
                drawList(30, 120, 180, rows, 30, 120, true);
                for (int i = 0; i < rows; i++) {
                    drawText(graphics, texts[69 + i], 120, extraTime + i * 15 + 3, 2, 1, 0);
                }
                scrollInfoText();
                moveCursor(rows);
                if (wasPressed(8448)) {
                    if (selectedIndex == 0) {
                        setState(4);
                        dialogOpen = false;
                    } else if (selectedIndex == 1) {
                        setState(2);
                        setState2(120);
                    } else if (selectedIndex == 2) {
                        deathCount = 0;
                        setState2(124);
                    } else if (selectedIndex == 3) {
                        deathCount = 1;
                        setState2(124);
                    } else if (selectedIndex == 4) {
                        setState(2);
                        setState2(105);
                    } else if (selectedIndex == 5) {
                        setState(2);
                        setState2(107);
                    }
                }
                break;
            case 50:
                if (playbackRecording() || wasPressed(256) || wasPressed(8192)) {
                    fadeIn = true;
                    Match.replayEnded = true;
                    setState(4);
                } else {
                    drawBanner(texts[119]);
                    if (frameCounter % 10 < 5) {
                        drawText(graphics, "R", 5, 26, 0, 0, 0);
                    }
                }
                break;
            case 51:
                fadeIn = true;
                awayScore = minuteCount;
                setState2(50);
                break;
            case 52:
                if (justShown) {
                    redrawBackdrop();
                    drawList(30, 120, 180, 3, 30, 120, true);
                    for (int i = 0; i < 3; i++) {
                        int index = i;
                        if (i > 0) {
                            index++;
                        }
                        drawText(graphics, texts[69 + index], 120, extraTime + i * 15 + 3, 2, 1, 0);
                    }
                    justShown = false;
                }
                infoText = texts[162];
                scrollInfoText();
                moveCursor(3);
                if (wasPressed(8448)) {
                    if (selectedIndex == 0) {
                        setState2(50);
                    } else if (selectedIndex == 1) {
                        setState2(53);
                        deathCount = 0;
                    } else if (selectedIndex == 2) {
                        setState2(53);
                        deathCount = 1;
                    }
                }
                break;
			case 53:
				if (justShown) {
					redrawBackdrop();
					drawList(40, 125, 160, 2, 30, 100, true);
					for (int i = 0; i < 2; i++) {
						drawText(graphics, texts[126+i], 120, extraTime + i * 15 + 3, 2, 1, 0);
					}
					justShown = false;
				}
				infoText = texts[162];
				scrollInfoText();
				moveCursor(2);
				if (wasPressed(8448)) {
					if (selectedIndex == 0) {
						if (deathCount == 0) {
							restart();
							redrawBackdrop();
							scrollInfoText();
							targetState = 101;
						} else {
							showHelp();
						}
					} else {
						setState2(52);
					}
				}
				break;

			case 101:
				System.out.println(menuBase);
				System.out.println(imageLoaded);
				if (backgroundImage == null) {
					try {
						pixelBuffer = new int[320 * 240];
						backgroundImage = loadSprite(9, 1);
						pixelBuffer = null;
						System.gc();
						Thread.sleep(2000L);
					} catch (Exception e) {
					}

				}
				if (frameCounter == 1 && drawEnabled) {
					flashFeedback(10);
					if (musicReady) {
						drawEnabled = false;
					}
				}
				if (justShown) {
					menuIndex = 0;
					drawScreen(texts[0], true, false, false, true);
					int startY = 82;
					graphics.setClip(0, 82, 240, 1);
					graphics.drawImage(cupImage, 0, 45, 0);
					startY++;
					for (int i = 0; i < 10; i++) {
						if (i == 7) {
							recolorPending = true;
						}
						if (selectedIndex == i) {
							graphics.setClip(0, startY - 1, 240, 28);
							graphics.drawImage(cupImage, 0, startY - 1, 0);
							drawText(graphics, texts[i + 19], 15, startY + 9, 2, 0, 0);
							startY += 28;
						} else {
							graphics.setClip(0, startY, 240, 17);
							graphics.drawImage(cupImage, 0, startY - 28, 0);
							drawText(graphics, texts[i + 19], 15, startY + 4, 2, 0, 0);
							startY += 17;
						}
						graphics.setClip(0, startY, 240, 1);
						graphics.drawImage(cupImage, 0, startY - 37, 0);
						startY++;
					}
					graphics.setClip(0, 82, 240, 1);
					graphics.drawImage(cupImage, 0, 38, 0);





					justShown = false;
				}
				if (!imageLoaded) {
					// Locate the eighth menu entry and make it blink
					int startY = 82;
					startY++;
					for (int i = 0; i < 7; i++) {
						if (selectedIndex == i) {
							startY += 28;
						} else {
							startY += 17;
						}
						startY++;
					}
					menuBase++;
					if (menuBase % 5 < 3) {
						startY += 9;
						if (selectedIndex != 7) {
							startY -= 5;
						}
						System.out.println(bgImage);
						System.out.println(startY);
						graphics.setClip(180, startY, 240, 20);
						graphics.drawImage(bgImage, 180, startY, 20);
					} else {

						caretY = startY + 9;
						if (selectedIndex != 7) {
							caretY -= 5;
						}
						drawScreen(texts[0], true, false, false, true);
						caretY = 0;
						recolorPending = true;

						if (selectedIndex == 7) {
							graphics.setClip(0, startY, 240, 28);
							graphics.drawImage(cupImage, 0, startY - 1, 0);
							drawText(graphics, texts[26], 15, startY + 9, 2, 0, 0);
						} else {
							graphics.setClip(0, startY, 240, 17);
							graphics.drawImage(cupImage, 0, startY - 28, 0);
							drawText(graphics, texts[26], 15, startY + 4, 2, 0, 0);
						}
					}

				}
				scrollInfoText();
				moveCursor(10);
				processInput();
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
					drawText(graphics, texts[32+i], 41, extraTime + i * 15 + 2, 2, 0, selectedIndex == i ? 1 : 0);
					if(i == selectedIndex){
						drawSideSprites(159,extraTime + i * 15 + 1,31,1);
					}
				}

				drawText(graphics, levelNames[difficulty] + "", 158, extraTime + 3, 2, 1, selectedIndex == 0 ? 1 : 0);

				drawText(graphics, texts[39+lastPlayed], 158, extraTime + 15 + 3, 2, 1, selectedIndex == 1 ? 1 : 0);
				if (careerType == 0) {
					drawText(graphics, texts[126+cameraLag], 158, extraTime + 30 + 3, 2, 1, selectedIndex == 2 ? 1 : 0);
				}
				moveCursor(count);
				if (wasPressed(64)) {
					if (selectedIndex == 0) {
						difficulty = wrapIndex(--difficulty, 5);
					} else if (selectedIndex == 1) {
						lastPlayed = wrapIndex(--lastPlayed, 3);
					} else if(selectedIndex==2){
						cameraLag = 1 - cameraLag;
					}
				}
				if (wasPressed(4)) {
					if (selectedIndex == 0) {
						difficulty = wrapIndex(++difficulty, 5);
					} else if (selectedIndex == 1) {
						lastPlayed = wrapIndex(++lastPlayed, 3);
					} else if(selectedIndex==2){
						cameraLag = 1 - cameraLag;
					}
				}
				processInput();
				break;
            case 103:
				drawScreen(texts[2], true, true, true, true);

				drawSeparator(200,86);
				graphics.setClip(0,0,240,320);
				drawIndexDigit(graphics, selection[0], 25, 221);
				int ix = 25;
				int length = measureText(playerNames[0],2);
				if ((ix + length) > 115) {
					ix = 115 - length;
				}
				drawText(graphics, playerNames[0], ix, 206, 2, 0, 0);
				if (careerType == 0) {
					drawIndexDigit(graphics, -1, 202, 221);
				}

				for (i = 0; i < 2; i++) {
					drawHealthBar((playerFlags[0][i] + 1), 4, 66, 224 + i * 16);
					drawText(graphics, texts[54+i], 111, 224 + i * 16 - 3, 2, 0, 0);
					drawText(graphics, texts[101], 111, 256, 2, 2, 0);
					drawText(graphics, coachNames[0], 108, 272, 2, 2, 0);
					if (careerType == 0) {
						drawText(graphics, texts[101], 134, 256, 2, 0, 0);
						if(pickedCount==0){
							drawHealthBar(0, 4, 136, 224 + i * 16);
						}
					}
				}
				if (pickedCount > 0) {
					drawIndexDigit(graphics, selection[1], 202, 221);
					int nameX = 215;
					int nameWidth = measureText(playerNames[1],2);
					if ((nameX - nameWidth) < 125) {
						nameX = 125 + nameWidth;
					}
					drawText(graphics, playerNames[1], nameX, 206, 2, 2, 0);
					for (i = 0; i < 2; i++) {
						drawHealthBar((playerFlags[1][i] + 1), 4, 136, 224 + i * 16);
					}
					drawText(graphics, coachNames[1], 134, 272, 2, 0, 0);
				}
				scrollInfoText();
				graphics.setClip(0,0,240,320);
				graphics.setColor(8355711);
				graphics.fillRect(15, 79, 210, 92);
				graphics.setColor(0);
				graphics.fillRect(15, 171, 210, 12);
				drawFrame(15, 79, 210, 104);
				drawText(graphics, defaultSettings[4 * selectedIndex] + "  " + texts[155] + "  " + defaultSettings[4 * selectedIndex + 1] + "  " + texts[156] + "  " + defaultSettings[4 * selectedIndex + 2] + "  " + texts[157], 120, 173, 2, 1, 0);
				if(careerType==0||ctxD==2){
					drawSideSprites(120,116,92,1);
				}
				for (i = 0; i < (2 - selectedIndex / 32) * 16; i++) {
					drawIndexDigit(graphics, selectedIndex / 32 * 32 + i, 40 + i % 8 * 20, 94 + i / 8 * 18);
				}
				graphics.setColor(16777215);
				for (i = 0; i < 2; i++) {
					if (pickedCount > i && ((selection[i] < 32 && selectedIndex < 32) || (selection[i] >= 32 && selectedIndex >= 32))) {
						graphics.setClip(0, 0, 240, 320);
						graphics.drawRect(40 + selection[i] % 32 % 8 * 20 - 1, 94 + selection[i] % 32 / 8 * 18 - 1, 14, 11);
					}
				}
				if (pickedCount < 2 && frameCounter % 10 < 5) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16776960);
					graphics.drawRect(40 + selectedIndex % 32 % 8 * 20 - 1, 94 + selectedIndex % 32 / 8 * 18 - 1, 14, 11);
				}
				processInput();
                break;

            case 104:

				drawScreen(texts[3], true, true, careerType == 0, true);

				drawSeparator(87,47);

				if (careerType == 0) {
					drawIndexDigit(graphics, selection[0], 85, 97);
				} else {
					drawIndexDigit(graphics, inputBuffer[selection[0]], 85, 97);
				}
				drawText(graphics, playerNames[0], 100, 115, 2, 2, 0);
				if (careerType == 0) {
					drawIndexDigit(graphics, selection[1], 138, 97);
				} else {
					drawIndexDigit(graphics, inputBuffer[selection[1]], 138, 97);
				}
				drawText(graphics, playerNames[1], 138, 115, 2, 0, 0);

				scrollInfoText();
				graphics.setClip(0, 0, 240, 320);

				graphics.setColor(6778997);
				graphics.fillRect(20, 149, 200, 78);
				graphics.setColor(0);
				graphics.fillRect(20, 227, 200, 17);
				drawFrame(20, 149, 200, 94);

				drawText(graphics, texts[57+nameIndex/2], 80, 231, 2, 1, 0);
				drawText(graphics, texts[57+nameIndex%2], 154, 231, 2, 1, 0);
				drawSideSprites(120,229,80,1);
				graphics.setClip(0, 0, 240, 320);
				if (frameCounter % 2 == 0) {
					Arena.instance.nextFrame();
				}
				Arena.instance.setAnimation(31, false);

				Arena.instance.sprite.paint(graphics, 80, 229 - 25, Arena.instance.animIndex, Arena.instance.frameIndex, Arena.instance.frameTime, 0);
				Arena.instance.sprite.paint(graphics, 80 + 74, 229 - 25, Arena.instance.animIndex, Arena.instance.frameIndex, Arena.instance.frameTime, 1);
				processInput();
				break;
            case 105:
                if (justShown) {
					if (dialogOpen) {
						redrawViewport(anchorX2, anchorY2);
						renderFrame();
					}
					drawScreen(texts[13], !dialogOpen, true, true, false);
					drawPlayerList();
					justShown = false;
				}
				drawTeamPanel();
				scrollInfoText();
				processInput();
                break;
			case 106:
				if (justShown) {
					drawScreen(texts[8], true, true, false, true);
					justShown = false;
				}
				scrollInfoText();

				drawSeparator(100,60);
				drawText(graphics, playerNames[0], 103, 120, 2, 2, 0);
				drawText(graphics, playerNames[1], 137, 120, 2, 0, 0);

				if (careerType == 0) {
					drawIndexDigit(graphics, selection[0], 90, 105);
					drawIndexDigit(graphics, selection[1], 137, 105);
				} else {
					drawIndexDigit(graphics, inputBuffer[selection[0]], 90, 105);
					drawIndexDigit(graphics, inputBuffer[selection[1]], 137, 105);
				}

				drawText(graphics, Match.homeTeam.score + "", 100, 128, 5, 2, 0);
				drawText(graphics, Match.awayTeam.score + "", 140, 128, 5, 0, 0);
				processInput();
				break;

			case 107:

				if (justShown) {
					if (dialogOpen) {
						redrawViewport(anchorX2, anchorY2);
						renderFrame();
					}
					drawScreen(texts[67], !dialogOpen, true, true, false);
					drawMinimap(93,76);
					justShown = false;
				}
				scrollInfoText();
				drawList(15, 164, 210, 4, 60, 90, true);

				drawSideSprites(120,(164+selectedIndex*15)+3,47,1);
				drawText(graphics, coachNames[0], 123, extraTime + 3, 2, 1, selectedIndex == 0 && !dialogOpen ? 1 : 0);

				drawText(graphics, texts[59+difficultyIndex], 120, extraTime + 15 + 3, 2, 1, selectedIndex == 1 && !dialogOpen ? 1 : 0);
				drawProgressBar(96, extraTime + 30 + 3, 1, awayStrength);
				drawText(graphics, texts[62], 20, extraTime + 30 + 3, 2, 0, selectedIndex == 2 && !dialogOpen ? 1 : 0);
				drawText(graphics, (awayStrength * 10)  + "", 195, extraTime + 30 + 3, 2, 2, selectedIndex == 2 && !dialogOpen ? 1 : 0);

				drawProgressBar(96, extraTime + 45 + 3, 0, boardRows);
				drawText(graphics, texts[60], 20, extraTime + 45 + 3, 2, 0, selectedIndex == 3 && !dialogOpen ? 1 : 0);
				drawText(graphics, (boardRows * 10) + "", 195, extraTime + 45 + 3, 2, 2, selectedIndex == 3 && !dialogOpen ? 1 : 0);

				processInput();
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
						drawText(graphics, texts[0], 120, extraTime + row * 15 + 3, 2, 1, row == selectedIndex ? 1 : 0);
					} else {
						drawText(graphics, texts[65+row], 120, extraTime + row * 15 + 3, 2, 1, row == selectedIndex ? 1 : 0);
					}
				}
				processInput();
                break;
            case 109:
				if (justShown) {
					drawScreen(texts[11], true, true, true, true);
					drawPlayerList();
					drawTeamPanel();
					justShown = false;
				}
				scrollInfoText();
				processInput();
                break;
		case 110:
			drawScreen(texts[76], true, true, true, true);

			drawSeparator(190,48);

			if(selectedIndex == 0){
				drawText(graphics, texts[140+(careerType-1)*2], 120, 196, 2, 1, 0);
				drawWrappedText(texts[144], 120, 210, 12, 1, 1, 0, 320);
			}else{
				if(bitPos == 0){
					drawText(graphics, texts[141+(careerType-1)*2], 120, 210, 2, 1, 0);
				}else{

					drawIndexDigit(graphics, inputBuffer[selection[0]], 40, 196);
					loadPlayerRecord(0,inputBuffer[selection[0]],0);
					drawText(graphics, playerNames[0], 60, 196, 2, 0, 0);
					drawText(graphics, texts[5]+": "+coachName, 40, 211, 2, 0, 0);
					if(careerType == 1){
						drawText(graphics, texts[146]+"   " + (bitPos - (bitPos < 3 ? 0 : ctxD % 2)) + " of " + (7 - ctxD % 2), 40, 224, 2, 0, 0);
					}else{
						drawText(graphics, texts[146]+"   " + (bitPos) + " of " + (31 - ctxD % 2 * 16), 40, 224, 2, 0, 0);
					}
				}
			}
			scrollInfoText();
			drawList(24, 117, 192, 2, 66, 60, true);

			for (i = 0; i < 2; i++) {
				drawText(graphics, texts[75+i], 120, extraTime + i * 15 + 3, 2, 1, i == selectedIndex ? 1 : 0);
			}

			processInput();
			break;
		case 111:
		case 122:
			processInput();
			break;
		case 112:
			graphics.setClip(0,0,240,320);
			graphics.setColor(416044);
			graphics.fillRect(0, 0, 240, 320);

			drawBanner(texts[119]);
			animateRound(1);

			graphics.setClip(0,0,240,320);
			graphics.setColor(16777215);

			graphics.drawString(texts[128], 120, 120+25, 17);
			processInput();
			break;
		case 113:
			if (frameCounter == 1 && bitPos == 7) {
				flashFeedback(10);
			}
			graphics.setClip(0,0,240,320);
			graphics.setColor(416044);
			graphics.fillRect(0, 0, 240, 320);

			drawBanner(texts[117]);

			String caption;
			if (careerType == 1) {
				if (bitPos == 3 + ctxD % 2) {
					caption = texts[177];
				} else if (bitPos == 7) {
					if (hintsUsed < 399) {
						++hintsUsed;
					}
					int i2;
					if ((i2 = hintsUsed / 100) == 2) {
						drawIndexDigit(graphics, inputBuffer[selection[0]], 58, 239);
						caption = formatDate(System.currentTimeMillis());
					} else if (i2 == 3) {
						caption = "Coach : " + coachName;
					} else {
						caption = texts[177+i2];
					}
				} else {
					caption = texts[44+ctxD];
				}
			} else if (bitPos == 0) {
				caption = texts[47+ctxD];
			} else {
				caption = texts[177];
			}












			if (bitPos == 7 && hintsUsed == 399) {
				int y = drawWrappedText(texts[182], 120, layoutY, 14, 1, 1, 190, 270);
				layoutY--;
				if (layoutY + y*14 < 180) {
					hintsUsed = 400;
				}
			} else {
				drawWrappedText(caption, 120, 239, 15, 1, 1, 0, 320);
			}

			int state;
			if (bitPos < 3) {
				state = 0;
			} else if (bitPos < 7) {
				state = 2;
			} else {
				state = 3;
			}
			graphics.setClip(0,0,240,320);
			animateRound(state);
			processInput();
			break;

		case 114:
			if (justShown) {
				drawScreen(texts[6+careerType-1], true, true, true, true);
				justShown = false;
			}
			scrollInfoText();
			if (bitPos >= 3 && careerType != 2) {
				drawBoard2();
			} else {
				drawBoard();
			}
			processInput();
			break;

        case 115:
            if (justShown) {
                drawScreen(texts[10], true, true, false, true);
                justShown = false;
            }
            scrollInfoText();
            drawRosterPage();
            processInput();
            break;
        case 116:
            if (justShown) {
                drawScreen(texts[6+careerType-1], true, true, false, true);
                justShown = false;
            }
            scrollInfoText();
            drawRosterPage();
            processInput();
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
            processInput();
            break;
        case 120:
			if (justShown) {
				if (dialogOpen) {
					redrawViewport(anchorX2, anchorY2);
				}
				renderFrame();
				drawScreen(texts[25], !dialogOpen, true, true, false);
				justShown = false;
			}
			scrollInfoText();
			int optionCount = 3 - (dialogOpen ? 1 : 0);
			drawList(20, 117, 200, optionCount, 111, 55, true);
			for (i = 0; i < optionCount; i++) {
				drawText(graphics, texts[29+i], 40, extraTime + i * 15 + 3, 2, 0, !dialogOpen && selectedIndex == i ? 1 : 0);
			}
			if(selectedIndex==0){
				drawSideSprites(158,extraTime,31,1);
			}
			drawText(graphics, texts[131+(musicReady ? 0 : 1)], 158, extraTime + 3, 2, 1, !dialogOpen && selectedIndex == 0 ? 1 : 0);
			processInput();

			moveCursor(optionCount);


			if (selectedIndex == 0) {
				if (wasPressed(324)) {
					musicReady = !musicReady;
					if (!musicReady) {
						try {
							stopTrack();
						} catch (Exception ignored) {
						}
					}
				}
			}else if (selectedIndex == 1) {
				if (wasPressed(256)) {
					setState2(121);
				}
			}else if (selectedIndex == 2) {
				if (wasPressed(256)) {
					loadPlayerRecord(0, 36, 0);
					loadPlayerRecord(1, 37, 0);
					gameMode = 5;
					setState(6);
				}
			}


			break;
        case 121:
            if (dialogOpen) {
                redrawViewport(anchorX2, anchorY2);
                renderFrame();
            }
            drawScreen(texts[30], !dialogOpen, true, true, false);
            scrollInfoText();
            drawTitledPanel(texts[170], 30);
            processInput();
            break;
		case 123:
			if (justShown) {
				drawScreen(texts[20+careerType], true, true, true, true);
				justShown = false;
			}
			scrollInfoText();
			drawList(40, 125, 160, 3, 30, 102, true);
			for (i = 0; i < 3; i++) {
				drawText(graphics, texts[133+i], 120, extraTime + i * 15 + 3, 2, 1, i == selectedIndex ? 1 : 0);
			}
			processInput();
			break;
        case 124:
			if (justShown) {
				if (dialogOpen) {
					redrawViewport(anchorX2, anchorY2);
					renderFrame();
				}
				drawScreen(texts[71+deathCount], !dialogOpen, true, false, true);
				drawList(40, 125, 160, 2, 30, 100, true);
				for (i = 0; i < 2; i++) {
					drawText(graphics, texts[126+i], 120, extraTime + i * 15 + 3, 2, 1, !dialogOpen && i == selectedIndex ? 1 : 0);
				}
				justShown = false;
			}
			scrollInfoText();
			processInput();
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
				String s1 = texts[145];
				if (highScoreCount != 0) {
					s1 += " " + (comboCount + 1) + " of " + highScoreCount;
				}
				drawText(graphics, s1, 120, 268, 2, 1, 0);
			}
			scrollInfoText();
			if (highScoreCount == 0) {
				graphics.setClip(0,0,240,320);
				graphics.setColor(16777215);

				animateRound(5);

				drawWrappedText(texts[137], 120, 180, 15, 1, 1, 0, 320);
				processInput();
			} else {
				StringBuffer[] sb = new StringBuffer[3];
				for (int i2 = 0; i2 < 3; ++i2) {
					sb[i2] = new StringBuffer();
				}
				sb[0].append(texts[44+highScores[comboCount][0]]);
				int offset = 49 + 16 * highScores[comboCount][1];
				short v = readShort(layoutData, offset);
				offset += 2;
				byte unit = layoutData[offset];
				sb[1].append(formatLabel(v, unit));
				sb[2].append("Coach : ");
				for (int i2 = 2; i2 < 12 && (char) highScores[comboCount][i2] != '\u0000'; ++i2) {
					sb[2].append((char) highScores[comboCount][i2]);
				}

				graphics.setClip(0,0, 240, 320);
				animateRound(4);

				drawIndexDigit(graphics, highScores[comboCount][1], 113, 190);
				for (int i2 = 0; i2 < 3; ++i2) {
					drawText(graphics, sb[i2].toString(), 120, 205 + i2 * 15, 2, 1, 0);
				}
				if (wasPressed(17)) {
					int previous = comboCount;
					if (wasPressed(1)) {
						if (comboCount < highScoreCount - 1) {
							++comboCount;
						}
					} else if (wasPressed(16)) {
						if (comboCount > 0) {
							--comboCount;
						}
					}
					if (comboCount != previous) {
						for (i = 0; i < 10; ++i) {
							applySpriteFrame(highScores[comboCount][1], i);
						}
						animStates[0] = 0;
					}
				}
				processInput();
			}

			break;
		case 126:
			if (justShown) {
				drawScreen(texts[6], true, true, false, true);
				justShown = false;
			}
			scrollInfoText();
			drawBoard();
			processInput();
			break;

		case 127:
			if (justShown) {
				justShown = false;


				if (bannerImage2 == null) {
					arrowOffset = 0;
					menuBase = 0;
					fullRedraw = true;
					try {
						bannerImage2 = Image.createImage("/100.png");
						arrowLeftImage = Image.createImage("/110.png");
						arrowLeftSelectedImage = Image.createImage("/111.png");
						arrowImage2 = Image.createImage("/120.png");
						arrowRightSelectedImage = Image.createImage("/121.png");
						headerImage = loadImageAt(3);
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
						labels[slot] = GloftRF05.instance.getAppProperty(key);
						if (labels[slot] != null && labels[slot].trim().length() < 6) {
							labels[slot] = null;
						}
						System.out.println(labels[slot]);
					}
				}
				if (!imageLoaded) {
					imageLoaded=true;
					setFlag(true);
				}
			}
			if (wasPressed(49220)) {
				matchPhase = 3;
			} else if (matchPhase == 1) {
				fullRedraw = true;
			}
			if (matchPhase <= 1) {
				++menuBase;
				if (fullRedraw) {

					graphics.setClip(0, 0, 240, 320);
				} else {
					graphics.setClip(0, 120, 240, 120);
				}
				drawBackground(graphics);
				drawText(graphics, texts[195], 236, 307, 2, 2, 0);
				if (fullRedraw) {
					graphics.setClip(0, 0, 240, 320);
				} else {
					graphics.setClip(0, 120, 240, 120);
				}
				System.out.println(menuBase);
				switch (menuIndex) {
					case 0 -> {
						graphics.drawImage(headerImage, 120, 3, 17);
						graphics.drawImage(bannerImage2, 120, 160, 3);
						drawText(graphics, texts[198], 120, 263, 2, 1, 0);
						drawText(graphics, texts[199], 120, 276, 2, 1, 0);
					}
					case 1 -> {
						graphics.drawImage(headerImage, 120, 3, 17);
						graphics.drawImage(cupImage2, 120, 160, 3);
						drawText(graphics, texts[200], 120, 263, 2, 1, 0);
						drawText(graphics, texts[201], 120, 276, 2, 1, 0);
					}
					case 2 -> {
						graphics.drawImage(headerImage, 120, 3, 17);
						graphics.drawImage(cursorImage, 120, 160, 3);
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
						int brk = 0;
						for (int pos = 0; pos < disp.length(); pos++) {
							if (disp.charAt(pos) == '*') {
								lines[lineCount++] = disp.substring(brk, pos);
								brk = pos + 1;
							}
						}
						lines[lineCount] = disp.substring(brk, disp.length());
						for (int line = 0; line < 4; line++) {
							if (lines[line] != null) {
								drawText(graphics, lines[line], 120, 145 + (line * 13), 2, 1, 0);
							}
						}
					}
				}



				if (menuBase % 7 < 4) {
					if (labels[menuIndex] != null) {
						graphics.setColor(14483456);
						int width;
						if (menuIndex != 3) {
							width = measureText(texts[204], 2) > measureText(texts[205], 2) ? measureText(texts[204], 2) + 8 : measureText(texts[205], 2) + 8;
							int startX = 120 - (width / 2);
							graphics.setClip(startX, 145, width, 30);
							graphics.fillRect(startX, 145, width, 30);
							drawText(graphics, texts[204], 120, 149, 2, 1, 0);
							drawText(graphics, texts[205], 120, 162, 2, 1, 0);
						}else{
							width = measureText(texts[206], 2) + 8;
							int startX = 120 - (width / 2);
							graphics.setClip(startX, 208, width, 17);
							graphics.fillRect(startX, 208, width, 17);
							drawText(graphics, texts[206], 120, 212, 2, 1, 0);
						}

					}
				}
				graphics.setClip(0, 120, 240, 120);

				if (menuBase % 8 < 4) {
					++arrowOffset;
				} else {
					--arrowOffset;
				}
				if (matchPhase == 0) {
					graphics.drawImage(arrowLeftImage, 10 + arrowOffset, 160, 3);
					graphics.drawImage(arrowImage2, 230 - arrowOffset, 160, 3);
				} else if (confirmPressed) {
					graphics.drawImage(arrowLeftSelectedImage, 10 + arrowOffset, 160, 3);
					graphics.drawImage(arrowImage2, 230 - arrowOffset, 160, 3);
				} else {
					graphics.drawImage(arrowLeftImage, 10 + arrowOffset, 160, 3);
					graphics.drawImage(arrowRightSelectedImage, 230 - arrowOffset, 160, 3);
				}
				if (matchPhase > 0) {
					--matchPhase;
				}
				if (fullRedraw) {
					fullRedraw = false;
				}
			} else if (matchPhase == 3) {
				--matchPhase;
				if (wasPressed(16448)) {
					graphics.drawImage(arrowLeftSelectedImage, 10 + arrowOffset, 160, 3);
					graphics.drawImage(arrowImage2, 230 - arrowOffset, 160, 3);
					confirmPressed = true;
				} else if (wasPressed(32772)) {
					graphics.drawImage(arrowLeftImage, 10 + arrowOffset, 160, 3);
					graphics.drawImage(arrowRightSelectedImage, 230 - arrowOffset, 160, 3);
					confirmPressed = false;
				}
			} else if (matchPhase == 2) {
				--matchPhase;
				bannerImage2 = null;
				cupImage2 = null;
				cursorImage = null;
				System.gc();
				switch (menuIndex) {
					default -> {
					}
					case 0 -> {
						try {
							bannerImage2 = Image.createImage("/100.png");
						} catch (Exception ignored) {
						}
					}
					case 1 -> {
						try {
							cupImage2 = Image.createImage("/101.png");
						} catch (Exception ignored) {
						}
					}
					case 2 -> {
						try {
							cursorImage = Image.createImage("/102.png");
						} catch (Exception ignored) {
						}
					}
				}
			} else {
				--matchPhase;
			}
			processInput();
			break;


		case 128:

			drawBackground(graphics);
			drawText(graphics, texts[195], 235, 305, 2, 2, 0);

			// leaving this screen returns before the frame counter advances
			if (wasPressed(8448)) {
				if (selectedIndex == 0) {
					fullRedraw = true;
					setState2(127);
					justShown = false;
				}
				else{
					bannerImage2 = null;
					cupImage2 = null;
					cursorImage = null;
					arrowLeftImage = null;
					arrowLeftSelectedImage = null;
					arrowImage2 = null;
					arrowRightSelectedImage = null;
					headerImage = null;
					System.gc();
					setState2(101);
				}
				return;
			} else if (wasPressed(4096)) {
				fullRedraw = true;
				setState2(127);
				justShown = false;
				return;
			} else {
				drawScreen(texts[130], false, false, true, true);
				drawList(30, 120, 180, 2, 30, 120, true);
				drawText(graphics, texts[196], 120, extraTime + 3, 2, 1, 0);
				drawText(graphics, texts[197], 120, extraTime + 15 + 3, 2, 1, 0);
				scrollInfoText();
				moveCursor(2);
			}
			break;
		default:
			break;
	}
    ++frameCounter;
}
}
