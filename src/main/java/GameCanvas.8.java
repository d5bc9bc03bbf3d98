import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int cursorX;
    public static int frameCounter2;
    public static long startTime = 0L;
    public static int gameState = 0;
    private static Graphics screenGraphics;
    public static DirectGraphics directGraphics = null;
    public static boolean animating;
    public static String[] texts;
    static int[] pixelBuffer;
    private static byte[] dataBuffer = new byte[7301];
    private static String niceText = "Nice!";
    private static Image arrowImage;
    private static Image arrowSelectedImage;
    private static Image[] iconImages = new Image[4];
    private static Image arrowRightSelectedImage = null;
    private static Image overlayImage = null;
    private static int menuIndex;
    private static int[] selection = new int[2];
    private static boolean editing = false;
    private static char[] inputChars = new char[10];
    /**
     * Consecutive entries are 3 or 4 letters apart, and '[' is the character right after 'Z'.
     */
    private static final char[] keyLetters = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
    private static String inputText;

    //5 is default
    private static int awayStrength = 5;
    private static int verticalOffset = -4;
    private static int lineSpacing = 8;
    public static long elapsedMillis;
    private static int maxScrollX;
    private static int maxScrollY;
    protected static int anchorX2;
    protected static int anchorY2;
    private static int lastStepX;
    private static int lastStepY;
    private static int cameraMode;
    private static boolean resetCamera;
    private static Arena focusTarget;
    private static boolean focusIsSprite;
    private static int targetX;
    private static int targetY;
    private static int offsetX;
    private static int offsetY;
    private static int smoothStep;
    private static int anchorX;
    private static int anchorY;
    public static boolean cameraSettled = false;
    private static int mapColumns;
    private static int mapRows;
    private static int tileWidth;
    private static int tileHeight;
    private static byte[] tileMap;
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
    private static Image backgroundTiles;
    private static Image foregroundTiles;
    private static int backgroundTilesPerRow;
    private static int foregroundTilesPerRow;
    private static boolean redrawAll;
    private static int drawnMinTileX;
    private static int drawnMinTileY;
    private static int drawnMaxTileX;
    private static int drawnMaxTileY;
    private static int spinFrameCounter = 0;
    public static int gameMode;
    public static int kickTimer;
    public static boolean finished;
    public static int cursorOffset;
    public static int gameStarted;

    /**
     * Moves the scroll anchor (anchorX2, anchorY2) toward a target derived from the focused
     * object. instant, or a pending resetCamera, jumps straight there and forces a full tile
     * redraw. The result is always clamped to 0..maxScrollX and 0..maxScrollY.
     */
    public static final void updateCamera(boolean instant) {
        if (resetCamera) {
            instant = true;
            resetCamera = false;
        }

        if (cameraMode == 0) {
            // The ball is followed only while nobody holds or possesses it and there is no passer,
            // or the passer has touched it at most twice in phase 0. Otherwise holder wins over
            // passer, and passer over possessor. Mode 1 keeps the last focus.
            if (Unit.holder == null && (Unit.passer == null || Unit.touchCount <= 2 && GameEngine.phase == 0) && Unit.possessor == null) {
                focusTarget = Arena.ball;
                focusIsSprite = false;
            } else {
                if (Unit.holder != null) {
                    focusTarget = Unit.holder;
                } else if (Unit.passer != null) {
                    focusTarget = Unit.passer;
                } else {
                    focusTarget = Unit.possessor;
                }
                focusIsSprite = true;
            }
        }

        if (cameraMode == 0 || cameraMode == 1) {
            // projectPoint leaves the projected position in cursorX and frameCounter2.
            projectPoint(focusTarget.focusX, focusTarget.focusY, 0);
            offsetX = cursorX - focusTarget.posX;
            offsetY = frameCounter2 - focusTarget.posY;

            // Subtracting half the 240x320 screen centres the focus.
            targetX = cursorX - 120;
            targetY = frameCounter2 - 160;

            // look ahead in the direction the focused unit is facing
            if (focusIsSprite) {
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
            anchorX2 = targetX;
            anchorY2 = targetY;
            // Clearing the last steps keeps the reversal check below from stalling the first move
            // after a jump.
            lastStepX = 0;
            lastStepY = 0;
        } else if (cameraMode == 2) {
            // move along the line from the anchor by a growing step until the target is reached
            cameraSettled = false;
            // The point moves linearly in smoothStep, offset * smoothStep / 256 from the anchor;
            // offsetX 512 at smoothStep 10 is 20 px. smoothStep grows by one per frame, so the
            // camera speeds up.
            int x2 = anchorX + (offsetX * smoothStep >> 8);
            int y2 = anchorY + (offsetY * smoothStep >> 8);
            // When pointsOnOppositeSides holds for the target and the current and next anchors,
            // the camera snaps to the target instead of stepping.
            if (pointsOnOppositeSides(targetX, targetY, anchorX2, anchorY2, x2, y2)) {
                anchorX2 = targetX;
                anchorY2 = targetY;
            } else if (anchorX2 == targetX && anchorY2 == targetY) {
                cameraSettled = true;
            } else {
                anchorX2 = x2;
                anchorY2 = y2;
                smoothStep++;
            }
        } else {
            int deltaX = targetX - anchorX2;
            int deltaY = targetY - anchorY2;
            int velX = clampStep(deltaX, offsetX);
            int velY = clampStep(deltaY, offsetY);
            // A step that reverses the previous frame's direction is dropped for one frame, which
            // damps back-and-forth jitter around the target.
            if (lastStepX > 0 && velX < 0 || lastStepX < 0 && velX > 0) {
                velX = 0;
            }
            if (lastStepY > 0 && velY < 0 || lastStepY < 0 && velY > 0) {
                velY = 0;
            }
            anchorX2 += velX;
            anchorY2 += velY;
            lastStepX = velX;
            lastStepY = velY;
        }

        anchorX2 = clamp(anchorX2, 0, maxScrollX);
        anchorY2 = clamp(anchorY2, 0, maxScrollY);

        // The camTarget position is picked by which horizontal band anchorX2 lies in.
        if (anchorX2 < 599) {
            Arena.camTarget.posX = 48;
            Arena.camTarget.posY = 639;
        } else if (anchorX2 < 1391) {
            Arena.camTarget.posX = 1152;
            Arena.camTarget.posY = 1009;
        } else if (anchorX2 < 2184) {
            Arena.camTarget.posX = 1633;
            Arena.camTarget.posY = 111;
        } else {
            Arena.camTarget.posX = 2737;
            Arena.camTarget.posY = 479;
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
        // For example, anchorX 100 gives startX 100 and endX 84: buffer x 100..255 fills screen x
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
        screenGraphics.setClip(0, 0, 240, 320);
    }

    private static void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        // each map cell holds a background and a foreground byte; the top two bits are flip flags
        int tileIndex = (startRow * mapColumns + startCol) * 2;
        // After each row the index jumps past the cells outside startCol..endCol. With mapColumns
        // 100 and columns 10..25, 16 cells are read and skip is 84 cells, or 168 bytes. Columns
        // must lie in 0..mapColumns-1, since the map index never wraps.
        int skip = (mapColumns - 1 - endCol + startCol) * 2;

        int destRowInBuffer = (startRow << 4) % bufferHeight;

        int destColStart = (startCol << 4) % bufferWidth;

        for (int row = startRow; row <= endRow; row++) {
            int destColInBuffer = destColStart;
            for (int col = startCol; col <= endCol; col++) {
                byte byte0 = tileMap[tileIndex++];
                byte byte1 = tileMap[tileIndex++];

                int transform0 = ImageFlags.toTransform((byte0 & 0x80) != 0, (byte0 & 0x40) != 0);

                int value = byte0 & 0x3F;
                // The low six bits pick one of up to 64 tiles of 16 pixels, laid out row by row
                // with backgroundTilesPerRow tiles per sheet row.
                int srcBgGridX = value % backgroundTilesPerRow << 4;
                int srcBgGridY = value / backgroundTilesPerRow << 4;

                // DirectGraphics flips the whole sheet, not the single tile, so the source cell is
                // mirrored across the sheet: x becomes width - x - 16. FLIP_HORIZONTAL (0x2000)
                // and a 180 rotation both mirror x.
                if ((transform0 & 0x2000) != 0 || transform0 == 180) {
                    srcBgGridX = backgroundTiles.getWidth() - srcBgGridX - tileWidth;
                }
                // FLIP_VERTICAL (0x4000) and a 180 rotation both mirror y.
                if ((transform0 & 0x4000) != 0 || transform0 == 180) {
                    srcBgGridY = backgroundTiles.getHeight() - srcBgGridY - tileHeight;
                }

                bufferGraphics.setClip(destColInBuffer, destRowInBuffer, tileWidth, tileHeight);
                if (transform0 == 0) {
                    // Drawing the sheet at a negative offset into the 16x16 tileImage crops it to
                    // one tile, which is then copied into the buffer cell.
                    tileGraphics.drawImage(backgroundTiles, -srcBgGridX, -srcBgGridY, 20);
                } else {
                    tileDirectGraphics.drawImage(backgroundTiles, -srcBgGridX, -srcBgGridY, 20, transform0);
                }

                bufferGraphics.drawImage(tileImage, destColInBuffer, destRowInBuffer, 20);

                // -1 marks a cell without a foreground tile
                if (byte1 != -1) {
                    int transform1 = ImageFlags.toTransform((byte1 & 0x80) != 0, (byte1 & 0x40) != 0);

                    int fgValue = byte1 & 0x3F;
                    int srcFgGridX = fgValue % foregroundTilesPerRow << 4;
                    int srcFgGridY = fgValue / foregroundTilesPerRow << 4;

                    bufferGraphics.setClip(destColInBuffer, destRowInBuffer, tileWidth, tileHeight);
                    if ((transform1 & 0x2000) != 0 || transform1 == 180) {
                        srcFgGridX = foregroundTiles.getWidth() - srcFgGridX - tileWidth;
                    }
                    if ((transform1 & 0x4000) != 0 || transform1 == 180) {
                        srcFgGridY = foregroundTiles.getHeight() - srcFgGridY - tileHeight;
                    }

                    if (transform1 == 0) {
                        // tileImage still holds this cell's background, so the foreground is drawn
                        // over it and the combined tile is copied again.
                        tileGraphics.drawImage(foregroundTiles, -srcFgGridX, -srcFgGridY, 20);
                    } else {
                        tileDirectGraphics.drawImage(foregroundTiles, -srcFgGridX, -srcFgGridY, 20, transform1);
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
        screenGraphics.setClip(destX, destY, width, height);
        // The whole buffer is drawn shifted by dest - src under a clip of the destination
        // rectangle, which copies just the source rectangle. Anchor 0 is the same as TOP|LEFT.
        screenGraphics.drawImage(bufferImage, destX - srcX, destY - srcY, 0);
    }

    /**
     * Builds Arena.drawOrder sorted by posY, so units lower on screen are drawn later, over those
     * above. Kind-2 units and the finish marker are drawn at once, beneath the sorted list.
     */
    private static void renderFrame() {
        storeBallPosition();

        Arena.drawCount = 0;
        if (Unit.holder != null) {
            // The extra last pass, where u equals teammateCount, handles the holder itself.
            for (int u = 0; u <= Unit.teammateCount; u++) {
                Arena member;
                if (u == Unit.teammateCount) {
                    member = Unit.holder;
                } else {
                    member = Unit.teammates[u];
                }

                member.update(anchorX2, anchorY2);
                if (member.active) {
                    // insert sorted by screen y
                    int insertAt = 0;
                    // The scan stops at the first entry with equal or greater posY, so a new unit
                    // goes before equals and is drawn beneath them.
                    while (insertAt < Arena.drawCount && Arena.drawOrder[insertAt].posY < member.posY) {
                        insertAt++;
                    }

                    for (int j = Arena.drawCount; j > insertAt; j--) {
                        Arena.drawOrder[j] = Arena.drawOrder[j - 1];
                    }

                    Arena.drawOrder[insertAt] = member;
                    Arena.drawCount++;
                }
            }
        }

        int ballX = 0;
        int ballY = 0;

        for (int k = 0; k < Arena.unitCount; k++) {
            Arena unit = Arena.units[k];

            if (unit.kind == 3) {
                continue;
            }

            unit.update(anchorX2, anchorY2);
            if (!unit.active) {
                continue;
            }

            if (unit.kind == 2) {
                unit.draw(screenGraphics, anchorX2, anchorY2);
            } else {
                // The role-2 unit is sorted at Arena.resetX/resetY. Its own position is kept in
                // ballX/ballY and written to Arena.ball below; if no active role-2 unit is found,
                // Arena.ball ends at 0,0.
                if (unit.role == 2) {
                    ballX = unit.posX;
                    ballY = unit.posY;
                    unit.posX = Arena.resetX;
                    unit.posY = Arena.resetY;
                }

                // These players are hidden this frame. In mode 2 that means state 1 with a running
                // timer. In mode 5 it means state 0 before timer reaches 9, or any other state
                // while timer is non-zero.
                if (gameMode == 2) {
                    if (unit.role == 0) {
                        Unit player = (Unit) unit;
                        if (player.stats.state == 1 && player.timer != 0) {
                            continue;
                        }
                    }
                } else if (gameMode == 5 && unit.role == 0) {
                    Unit player = (Unit) unit;
                    if (player.stats.state == 0) {
                        if (player.timer < 9) {
                            continue;
                        }
                    } else if (player.timer != 0) {
                        continue;
                    }
                }

                int key = 0;
                while (key < Arena.drawCount && Arena.drawOrder[key].posY < unit.posY) {
                    key++;
                }

                for (int j = Arena.drawCount; j > key; j--) {
                    Arena.drawOrder[j] = Arena.drawOrder[j - 1];
                }

                Arena.drawOrder[key] = unit;
                Arena.drawCount++;
            }
        }

        Arena.ball.posX = ballX;
        Arena.ball.posY = ballY;

        // Past ±135168 the ball is reordered against the role-3 unit, whatever their posY. On the
        // far side it draws after that unit, otherwise before it.
        if (Arena.ball.focusX > 135168 || Arena.ball.focusX < -135168) {
            int goalIndex = -1;
            int ballIndex = -1;
            for (int i = 0; i < Arena.drawCount; i++) {
                Arena unit = Arena.drawOrder[i];
                if (unit.role == 3) {
                    goalIndex = i;
                } else if (unit.role == 2) {
                    ballIndex = i;
                }
            }
            if (goalIndex != -1 && ballIndex != -1) {
                if (goalIndex < ballIndex) {
                    if (!Arena.isBallOnFarSide()) {
                        // The entries in between shift one slot later, so the ball takes the
                        // goal's slot and is drawn first.
                        for (int i = ballIndex; i > goalIndex; i--) {
                            Arena.drawOrder[i] = Arena.drawOrder[i - 1];
                        }
                        Arena.drawOrder[goalIndex] = Arena.ball;
                    }
                } else if (Arena.isBallOnFarSide()) {
                    // The entries in between shift one slot earlier, so the ball lands right after
                    // the goal.
                    for (int i = ballIndex; i < goalIndex; i++) {
                        Arena.drawOrder[i] = Arena.drawOrder[i + 1];
                    }
                    Arena.drawOrder[goalIndex] = Arena.ball;
                }
            }
        }

        if (finished) {
            // This uses the same ±135168 x as the reorder threshold, picked by the kicker's
            // facing.
            int a3 = GameEngine.kicker.facingRight ? 135168 : -135168;
            // camY is linear over kickTimer 163..208; at 178 it is a third of the way from
            // camStart to camEnd. Outside that range it extrapolates.
            int camY = Unit.camStart + (Unit.camEnd - Unit.camStart) * (kickTimer - 163) / 45;
            if (GameEngine.kicker.facingRight) {
                Arena.marker.setFrame(20, true);
            } else {
                Arena.marker.setFrame(21, true);
            }
            projectPoint(a3, camY, 0);
            Arena.marker.posX = cursorX;
            Arena.marker.posY = frameCounter2;
            Arena.marker.draw(screenGraphics, anchorX2, anchorY2);
        }

        for (int i = 0; i < Arena.drawCount; i++) {
            Arena.drawOrder[i].draw(screenGraphics, anchorX2, anchorY2);
        }

        if (animating) {
            for (int i = 0; i < Arena.unitCount; i++) {
                Arena u = Arena.units[i];
                if (u.role == 2) {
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
                        u.tick();
                    }
                } else if (u.kind != 3) {
                    u.tick();
                }
            }

            if (Unit.holder != null) {
                for (int j = 0; j <= Unit.teammateCount; j++) {
                    Arena member;
                    if (j == Unit.teammateCount) {
                        member = Unit.holder;
                    } else {
                        member = Unit.teammates[j];
                    }
                    member.tick();
                }
            }
        }

        flushRecording();
    }

    private static void drawHud() {
        screenGraphics.setClip(0, 0, 240, 320);
        // The marker sprite is shared with the finish drawing, so its frame is set each time
        // before use.
        Arena.marker.setFrame(14, true);
        Arena.marker.renderer.drawSprite(screenGraphics, 234, 316, false, true, Arena.marker.frame, 0);
    }

}
