import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // Screen position computed by worldToScreen
    public static int cursorX, cursorY;

    private static boolean running = true;
    public static long startTime = 0L;

    public static int screenState = 1;
    public static int frameCounter2 = 0;

    public static boolean drawEnabled = true;
    private static Graphics graphics;
    public static String[] texts;
    static int[][] cellCoords;
    private static int[] colorTable;
    static int[][] frameBuffers = new int[10][7500];
    public static int rosterStateBase = 101;

    private static Image barImage;
    private static Image arrowImage;
    private static Image ballImage;
    private static Image scoreImage;
    private static Image barImage2;
    private static Image dribbleSprite;
    private static Image[] iconImages = new Image[4];
    static Graphics scoreGraphics;
    static Graphics titleGraphics;
    static Graphics digitGraphics;

    private static int menuBase = 0;

    private static Image arrowLeftImage = null;
    private static int arrowOffset;

    private static int matchPhase = 0;
    private static int[] selection = new int[2];
    static int focusedRow = -1;
    private static boolean paused2 = false;

    private static String infoText;
    private static boolean hasBanner = false;
    private static boolean flagReady = false;
    public static String[] coachNames = new String[2];

    private static int hintsUsed = 0;
    private static int deathCount = 0;
    private static int comboCount = 0;

    public static int camTargetX;
    public static int minutes;
    public static int seconds;
    private static boolean blinking;

    protected static int anchorX2;
    protected static int anchorY2;

    private static boolean dirtyRegion;
    private static boolean focusIsSprite;
    private static int frameOffset;

    private static int anchorX, anchorY;
    private static int aimX, aimY;
    // Index of the banner frame to show; 10 means no banner
    public static int ballRadius = 10;
    // True when the regular HUD is drawn after the state overlay
    private static boolean hudVisible = true;

    public static int goalLeft = 92;
    public static int goalTop = 18;
    public static int goalRight = 74;
    public static int goalBottom = 140;
    public static int penaltyDepth = 30;
    public static int pitchWidth = 192;
    private static int gameSeed = 0;
    private static int barWidth;
    private static int minSpeed = -100;
    public static long barEndTime = 0L;
    public static boolean barAnimating = false;
    public static long flashEndTime = 0L;
    public static boolean exitRequested = false;
    private static int lastSound = 0;

    public static int awayScore;
    public static int homeScore;

    private static int commandLength;

    public static int gameMode;
    public static int hudX;
    public static int dataCount;
    static String[] playerNames;
    public static String[][] cellText;
    private static int currentTrack;
    public static int lastPlayed;
    public static int ambienceVolume;
    private static int verticalOffset;

    private static byte[] inputBuffer;
    private static int careerType;

    public static int delayTicks;

    // Draws the overlay belonging to the current match state, then the HUD
    private static void drawOverlay() {
        drawTopBar();
        drawShotBar();
        if (gameMode == 5) {
            if (screenState == 4) {
                drawSoftKey(texts[119]);
            } else {
                drawSoftKey((String) null);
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
                        drawButtonBar();
                    }
                    break;
                case 3:
                    // The result messages of states 3 to 8 are shown only during the first 250
                    // ticks of the state.
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    showMessage(texts[97]);
                    break;
                case 4:
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    showMessage(texts[94]);
                    break;
                case 5:
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    showMessage(texts[95]);
                    break;
                case 6:
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    showMessage(texts[99]);
                    break;
                case 7:
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    showMessage(texts[100]);
                    break;
                case 8:
                    if (Match.phase == 3 && Match.subPhase == 1) {
                        Unit kicker = Match.homeTeam.players[0];
                        if (Match.kickSide == -1) {
                            // The indicator is placed 7680 world units before or behind the first
                            // home player, depending on kickSide. kickSide 0 draws nothing.
                            worldToScreen(kicker.worldX, kicker.worldY - 7680, 0);
                            Effects.indicator.screenX = cursorX;
                            Effects.indicator.screenY = cursorY;
                            Effects.indicator.highlighted = true;
                            Effects.indicator.setAnimation(20, true);
                            Effects.indicator.draw(graphics, anchorX2, anchorY2);
                            Effects.indicator.highlighted = false;
                        } else if (Match.kickSide == 1) {
                            worldToScreen(kicker.worldX, kicker.worldY + 7680, 0);
                            Effects.indicator.screenX = cursorX;
                            Effects.indicator.screenY = cursorY;
                            Effects.indicator.highlighted = true;
                            Effects.indicator.setAnimation(21, true);
                            Effects.indicator.draw(graphics, anchorX2, anchorY2);
                            Effects.indicator.highlighted = false;
                        }
                    }
                    if (Match.stateTimer > 250) {
                        break;
                    }
                    if (camTargetX == 99 && Match.penaltyCount != 0) {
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
                        drawDigitSlot(0, 67, 144);
                        drawDigitSlot(1, 67, 162);
                        drawFrame(62, 140, 116, 48);
                        drawText(graphics, texts[98], 120, 179, 2, 1, 0);
                        // (penaltyCount - 1) % 10 + 1 wraps every ten kicks, so the table only
                        // holds the current round of ten. For example, 3 kicks draw 3 marks and 12
                        // kicks draw 2. The zero check above keeps this from ever drawing 0 marks.
                        for (int kick = 0; kick < (Match.penaltyCount - 1) % 10 + 1; kick++) {
                            Effects.indicator.setAnimation(Match.penaltyScored[kick] ? 19 : 18, false);
                            // kick / 2 picks the column and kick % 2 the row, so consecutive kicks
                            // alternate between the two rows and fill the five 18-pixel columns
                            // left to right.
                            Effects.indicator.sprite.drawSprite(graphics, 97 + 18 * (kick / 2), 149 + 18 * (kick % 2), false, false, Effects.indicator.frameOffset, 0);
                        }
                        break;
                    }
                    graphics.setColor(0);
                    showMessage(texts[98]);
                    break;
                case 9:
                    drawButtonBar();
                    if (screenState == 5) {
                        drawTarget(anchorX2, anchorY2);
                        drawTargetInfo();
                    }
                    break;
                case 14:
                    {
                        drawSoftKey((String) null);
                        drawTopBar();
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
                        drawSoftKey((String) null);
                        drawTopBar();
                        // elapsedTicks * 50 / 1000 divides the tick count by 20. For example, 400
                        // ticks show 20.
                        drawText(graphics, new StringBuffer().append("").append(Match.elapsedTicks * 50 / 1000).toString(), 5, 7, 5, 0, 0);
                        drawText(graphics, new StringBuffer().append(texts[102]).append(" ").append(Unit.goals).toString(), 55, 303, 2, 0,
                                0);
                        break;
                    }
                case 16:
                    drawSoftKey((String) null);
                    drawTopBar();
                    if (Unit.holder != null) {
                        String message;
                        if (Unit.finished) {
                            if (Unit.holder.body.teamIndex == 0) {
                                message = texts[103];
                            } else {
                                message = texts[104];
                            }
                        } else if (Unit.goals == 22) {
                            message = texts[105];
                        } else if (Match.elapsedTicks < 1) {
                            message = texts[106];
                        } else if (Unit.holder.body.teamIndex == 0) {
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
                if (camTargetX != 99) {
                    if (Effects.targetState == 1 && !Effects.targetHidden) {
                        worldToScreen(Effects.targetX, Effects.targetY, 0);
                        Effects.indicator.screenX = cursorX;
                        Effects.indicator.screenY = cursorY;
                        Effects.indicator.setAnimation(10, true);
                        Effects.indicator.draw(graphics, anchorX2, anchorY2);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(scoreImage, 154, 5, 0);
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
        if (Unit.shotType == 2 || Unit.shotType == 3 || Unit.ballOwner != null && (Unit.ballOwner.action == 3 || Unit.ballOwner.action == 4) || startTime < Unit.powerBarEndTime) {
            if (Unit.previousPower != 0) {
                // Power 12 fills the whole 49-pixel track, and power 6 fills 24. The previous
                // shot's level is drawn first from another row of barImage, so it stays visible
                // behind the current one.
                previousFill = 49 * Unit.previousPower / (Unit.shotType == 2 ? 12 : 12);
                graphics.setClip(162, 289, previousFill, 7);
                graphics.drawImage(barImage, 162, 272, 0);
            }
            int fill = 49 * Unit.power / (Unit.shotType == 2 ? 12 : 12);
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
        // While a holder exists, the box shows the goal count instead of team names and clock.
        if (Unit.holder != null) {
            drawText(scoreGraphics, new StringBuffer().append("").append(Unit.goals).toString(), 21, 5, 2, 1, textStyle);
        } else {
            drawText(scoreGraphics, new StringBuffer().append(Match.homeTeam.name).append("-").append(Match.awayTeam.name).toString(), 22, 4, 2, 1, textStyle);
            // When blinking is set, the clock is shown only in the second half of each 10-frame
            // cycle.
            if (!blinking || frameCounter2 % 10 >= 5) {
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
                // 0 and 72 at timer 4. It then holds at goalRight during timer 5..14 and leaves at
                // 30 pixels per tick from timer 15, reaching -256 at timer 26. From timer 27 to 34
                // the last x is reused.
                gameSeed = pitchWidth - Match.stateTimer * penaltyDepth;
            } else if (Match.stateTimer < 15) {
                gameSeed = goalRight;
            } else if (Match.stateTimer < 27) {
                gameSeed = goalRight - (Match.stateTimer - 15) * penaltyDepth;
            }
            // The picture blinks only while it holds still: during timer 6..14 it is drawn only
            // when timer % 4 is 2 or 3.
            if (Match.stateTimer <= 5 || Match.stateTimer >= 15 || Match.stateTimer % 4 >= 2) {
                // goalLeft and goalTop are used here as the clip width and height, and goalBottom
                // as the y position.
                graphics.setClip(gameSeed, goalBottom, goalLeft, goalTop);
                graphics.drawImage(dribbleSprite, gameSeed, goalBottom, 0);
                return;
            }
        } else {
            drawButtonBar();
        }
    }

    // Stamina bar of the controlled player; flashes while it is above the limit
    private static void drawEnergyBar() {
        if (gameMode != 3 && gameMode != 5) {
            Unit owner = Unit.ballOwner;
            // In state 15 the nearest unit's stamina is shown instead of the ball owner's.
            if (Match.state == 15 && Unit.nearestUnit != null) {
                owner = Unit.nearestUnit;
            }

            if (owner != null) {
                // Stamina above 107 starts a 60-tick flash of the full bar. When the flash ends,
                // stamina is set back to 55.
                if (!exitRequested && owner.body.stamina > 100 + 7) {
                    exitRequested = true;
                    flashEndTime = startTime + 60L;
                }

                if (exitRequested) {
                    if (startTime < flashEndTime) {
                        graphics.setClip(13, 289 + 2, 48 + 1, 6 + 1);
                        if (startTime % 2L == 0L) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(75421);
                        }

                        graphics.fillRect(13, 289 + 2, 49, 7);
                    }

                    if (startTime >= flashEndTime) {
                        exitRequested = false;
                        owner.body.stamina = 50 + 5;
                    }
                } else {
                    // A stamina of 110 fills all 49 pixels, and 55 fills 24.
                    barWidth = owner.body.stamina * 49 / 110;
                    if (barAnimating && startTime < barEndTime) {
                        graphics.setClip(13, 289 + 2, barWidth, 6 + 1);
                        if (startTime % 2L == 0L) {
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

                    if (startTime >= barEndTime) {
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
            graphics.drawImage(barImage2, 13, 289 + 15, 0);
        }
    }

    // Slides a prepared banner frame in from the left and blinks it for a while
    private static void drawBanner() {
        if (ballRadius < 10) {
            graphics.setClip(0, 0, 240, 320);
            ++lastSound;
            // The slide starts at -100 and moves 25 per frame until it passes 120 (nine frames,
            // ending at 125). After that the banner is skipped on every even lastSound, so it
            // blinks.
            if (minSpeed < 120) {
                minSpeed += 25;
            } else if (lastSound % 2 == 0) {
                return;
            }

            int top = 34;
            if (Match.state == 15 || Match.state == 14 || Match.state == 16) {
                top += 30;
            }

            Font font = Font.getFont(0, 1, 16);
            graphics.setFont(font);
            int textWidth = font.stringWidth("GUTER ANGRIFF!");
            int left;
            // Centres the measured text width around minSpeed + 30, clamped so the banner never
            // starts left of the screen edge.
            if ((left = minSpeed - (textWidth >> 1) + 30) < 0) {
                left = 0;
            }

            // Each banner frame is 150 by 50 pixels with alpha, which is exactly the 7500 ints of
            // one frameBuffers row. ballRadius therefore has to stay in 0..9, and 10 is the length
            // of frameBuffers, which is why it serves as the no-banner value.
            graphics.drawRGB(frameBuffers[ballRadius], 0, 150, left, top, 150, 50, true);
            // After 16 calls the banner is switched off and its counter reset. minSpeed is reset
            // in the else branch, so the next banner slides in from the left again.
            if (lastSound > 15) {
                ballRadius = 10;
                lastSound = 0;
            }
        } else {
            // Rewinds the slide start while no banner is shown.
            minSpeed = -100;
        }

    }

    public static final void drawTitle(String text) {
        titleGraphics.setClip(0, 0, 100, 9);
        titleGraphics.setColor(0);
        titleGraphics.fillRect(0, 0, 100, 9);
        drawText(titleGraphics, text, 50, 0, 2, 1, 0);
    }

    // Draws one digit from the digit strip with a shadow; 48 selects the first cell of the strip
    private static void drawIndexDigit(Graphics target, int digit, int x, int y) {
            // The value 48 selects the first cell of the strip. Any other value d is drawn from
            // cell d + 1; for example, 2 shifts the strip up 30 pixels.
            if (digit == 48) {
                digit = -1;
            }

            target.setClip(x, y, 12 + 1, 9 + 1);
            target.drawImage(arrowImage, x, y - 10 * (digit + 1), 0);
            target.setClip(x, y, 14 + 1, 10 + 1);
            target.setColor(0);
            // The shadow is drawn one pixel below and two pixels to the right of the 13 by 10
            // digit cell.
            target.drawLine(x + 1, y + 10, x + 12 + 1, y + 10);
            target.fillRect(x + 12 + 1, y + 1, 2, 10);
    }

    private static void drawDigitSlot(int row, int x, int y) {
        // Nothing is drawn in modes 2 and 5, which matches the modes that skip the overlay.
        if (gameMode != 5) {
            if (gameMode != 2) {
                graphics.setClip(x, y, 12 + 1, 9 + 1);
                graphics.drawImage(ballImage, x, y - 10 * row, 0);
            }
        }
    }

    private static void buildDigitImage() {
        // The image holds two digit cells stacked 10 pixels apart, so drawDigitSlot reads row 0 or
        // 1 of it. It is recreated on every call.
        ballImage = Image.createImage(12 + 1, 19 + 1);
        digitGraphics = ballImage.getGraphics();
        // With careerType 0 the selection values are drawn as they are. Otherwise they are used as
        // indexes into inputBuffer.
        if (careerType == 0) {
            drawIndexDigit(digitGraphics, selection[0], 0, 0);
            drawIndexDigit(digitGraphics, selection[1], 0, 10);
        } else {
            drawIndexDigit(digitGraphics, inputBuffer[selection[0]], 0, 0);
            drawIndexDigit(digitGraphics, inputBuffer[selection[1]], 0, 10);
        }
    }

    // Draws the ball sprite mirrored on both sides of a point, horizontally or vertically
    private static void drawSideSprites(int x, int y, int spread, int orientation) {
        // Orientation 1 draws a left copy mirrored horizontally and a right copy. Any other value
        // draws a top copy and a bottom copy flipped vertically.
        y += 5;
        Effects.ballSprite.setAnimation(14 + orientation, false);
        Effects.ballSprite.advance();
        if (orientation == 1) {
            Effects.ballSprite.sprite.drawSprite(graphics, x - spread, y, true, false, Effects.ballSprite.frameOffset, 0);
            Effects.ballSprite.sprite.drawSprite(graphics, x + spread, y, false, false, Effects.ballSprite.frameOffset, 0);
        } else {
            Effects.ballSprite.sprite.drawSprite(graphics, x, y - spread, false, false, Effects.ballSprite.frameOffset, 0);
            Effects.ballSprite.sprite.drawSprite(graphics, x, y + spread, false, true, Effects.ballSprite.frameOffset, 0);
        }
    }

    private static void drawHealthBar(int value, int max, int x, int y) {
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
    private static void drawRoster(int team) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 41 + 5);
        graphics.setColor(0);
        graphics.fillRect(0, 298 + 3, 240, 13 + 6);
        drawText(graphics, texts[119], 240 - 4, 292 + 12, 2, 2, 0);
        if (team != 0) {
            drawDigitSlot(team - 1, 8 + 3, 4 + 4);
            drawText(graphics, playerNames[team - 1], 28 + 3, 8 + 3, 2, 0, 0);
        }

        // The roster content is drawn only while stateTimer is in 10..140.
        if (Match.stateTimer >= 10 && Match.stateTimer <= 140) {
            if (team == 0) {
                if (Match.stateTimer >= 45 && Match.stateTimer <= 105) {
                    drawSeparator(213, 73 + 2);
                    if (Match.stateTimer < 53) {
                        // The names move 20 pixels per tick in opposite directions during ticks
                        // 45..52. After that they are fixed at 47 and 117.
                        drawText(graphics, playerNames[0], 207 - (Match.stateTimer - 45) * 20, 217 + 4, 0, 0, 0);
                        drawText(graphics, playerNames[1], -43 + (Match.stateTimer - 45) * 20, 260 + 4, 0, 0, 0);
                        return;
                    }

                    drawText(graphics, playerNames[0], 47, 217 + 4, 0, 0, 0);
                    int awayX = 117;
                    int awayWidth = measureText(playerNames[1], 0);
                    // Pulls the second name left so that it ends at the screen edge instead of
                    // being cut off.
                    if (117 + awayWidth > 240) {
                        awayX = 240 - awayWidth;
                    }

                    drawText(graphics, playerNames[1], awayX, 260 + 4, 0, 0, 0);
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
            drawText(graphics, new StringBuffer().append(texts[101]).append(" ").append(coachNames[team - 1]).toString(), 120, 233 + 24, 2, 1, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(4144959);
            int lineCount = 0;
            // Pitch markings: goal, penalty area and arc
            graphics.drawRect(98 + 12, 230 + 9, 20, 10);
            graphics.drawRect(83 + 7, 216 + 8, 123 - 63, 241 - 216);
            graphics.drawArc(88 + 12, 35 + 14, 168 - 128, 224 - 184, 180, 180);
            drawFrame(22, 69, 206, 200);
            drawCursor(120, 230 + 9, Match.stateTimer < 26);
            // The goalkeeper's label is shown during ticks 13..19.
            if (Match.stateTimer < 20 && Match.stateTimer > 12) {
                drawText(graphics, cellText[team - 1][0], 120, 216 + 16, 2, 1, 0);
            }

            for (int slot = 1; slot < 11; ++slot) {
                int depth;
                Unit player = Match.teams[team - 1].players[slot];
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
                    int halfWidth = (measureText(cellText[team - 1][slot], 2) >> 1) + 6;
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

                    drawText(graphics, cellText[team - 1][slot], markerX, markerY - 7, 2, anchor, 0);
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
    private static int charToGlyph(char ch, int variant) {
        // A to Z map to 0..25 and digits to 29..38. In variant 0, '.' and '-' give 29 and 30, the
        // same indices as '0' and '1'. Lower-case letters and every other character give -1.
        if (ch >= 65 && ch <= 90) {
            return ch - 65;
        } else if (ch >= 48 && ch <= 57) {
            return 29 + ch - 48;
        } else {
            if (ch == 46) {
                if (variant == 0) {
                    return 29;
                }

                return 40;
            }

            if (ch == 45) {
                if (variant == 0) {
                    return 30;
                }

                return 41;
            }
        }
        return -1;
    }
}
