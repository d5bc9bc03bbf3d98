import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
implements Runnable {

    public static int tickCount;
    private static Graphics graphics;
    public static String[] texts;
    static int[][] cellCoords;
    public static int screenState2;
    private static Image barImage;
    private static Image ballImage;
    private static Image frameImage;
    private static int selectedIndex;
    private static int extraTime;
    public static int camTargetX;
    private static boolean dirtyRegion;
    private static boolean focusIsSprite;
    private static short[] commandBuffer;
    public static int awayScore;        // read pointer
    private static short[] commandTemp;
    private static int commandLength;
    public static int gameMode;
    static String[] playerNames;

    private static void drawButtonBar() {
        if (gameMode == 2) return;

        boolean playing = GameEngine.state == 1
                && GameEngine.phase != 3;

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
        drawDigitSlot(0, 70, 243);
        drawDigitSlot(1, 162, 243);

        // Home team name (truncated to three characters and a dot if longer than 12 chars)
        String s;
        // Names longer than 12 characters are cut to their first three characters plus a dot.
        if ((s = playerNames[0]).length() > 12)
            s = new StringBuffer().append(s.substring(0, 3)).append('.').toString();
        int homeX = 83;
        int homeWidth = measureText(s, 2);
        // A name that would cross the left edge of the panel at 28 is moved right so it fits with
        // a 3-pixel margin.
        if (83 - homeWidth < 28)
            homeX = 28 + homeWidth + 3;
        drawText(graphics, s, homeX, 259, 2, 2, 0);

        // Away team name (right-aligned)
        if ((s = playerNames[1]).length() > 12)
            s = new StringBuffer().append(s.substring(0, 3)).append('.').toString();
        int x = 162;
        int width = measureText(s, 2);
        // The away name is kept inside the right edge at 214.
        if (162 + width > 214)
            x = 214 - width - 3;
        drawText(graphics, s, x, 259, 2, 0, 0);

        // Scores, blinking while state 1 is active
        if (GameEngine.state != 1 || GameEngine.readyFlag == 0 || GameEngine.tick % 6 < 3)
            drawText(graphics, new StringBuffer().append("").append(GameEngine.teamA.score).toString(), 113, 235, 5, 2, 0);
        if (GameEngine.state != 1 || GameEngine.readyFlag == 1 || GameEngine.tick % 6 < 3)
            drawText(graphics, new StringBuffer().append("").append(GameEngine.teamB.score).toString(), 127, 235, 5, 0, 0);
        drawText(graphics, "-", 120, 235, 5, 1, 0);

        // Status line
        String status = "";
        if (GameEngine.state != 1 || GameEngine.phase == 3) {
            // The value 99 selects texts[98]. Other values index from texts[89].
            status = camTargetX == 99
                    ? texts[98]
                    : texts[89 + camTargetX - 1];
            // In state 9, texts[93] is put in front of the status text.
            if (GameEngine.state == 9) {
                if (camTargetX == 99) {
                    status = new StringBuffer().append(texts[93]).append(" ").append(texts[98]).toString();
                } else {
                    status = new StringBuffer().append(texts[93]).append(" ").append(texts[89 + camTargetX - 1]).toString();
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
        extraTime = y + 2;

        for (int i = 0; i < rows; i++) {
            if (i == selectedIndex && highlight)
                graphics.setColor(0xEE8F00);
            else
                graphics.setColor(0x677075);

            graphics.fillRect(x + 2, y + 2 + i * 15, w - 4, 14);

            // On screen 120 only the first row gets the dark inner box.
            if (screenState2 == 120 && i > 0) continue;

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

        for (int idx = 1; idx < 11; idx++) {
            int dx;
            int dy;
            if (idx == 0) { dy = -26; dx = 0; }
            else {
                Unit pl = GameEngine.units[0].members[idx];
                int rowVar;
                if (pl.kind == 3) rowVar = pl.rowA;
                else if (pl.kind == 2) rowVar = pl.rowB;
                else rowVar = pl.rowC;
                // Positions are scaled by 32, so 21 posX units span the 55-pixel width and 33 row
                // units span the 74-pixel height. For example, posX 10 gives 320*55/672 = 26 after
                // integer division.
                dx = ((pl.posX << 5) * 55) / 672;
                dy = ((rowVar << 5) * 74) / 1056;
            }
            // The 3x3 clip limits each sprite to a small marker centred on the dot.
            graphics.setClip(dx - 1 + 27 + x0, dy - 1 + 37 + y0, 3, 3);

            if (idx == selectedIndex && screenState2 == 105) {
                Arena.homeSprite.setState(16, false);
                Arena.homeSprite.reset();
                Arena.homeSprite.renderer.draw(graphics, dx + 27 + x0, dy + 37 + y0 + 2, false, false, Arena.homeSprite.frameOffset, 0);
            } else {
                Arena.awaySprite.setState(17, false);
                Arena.awaySprite.renderer.draw(graphics, dx + 27 + x0, dy + 37 + y0 + 2, false, false, Arena.awaySprite.frameOffset, 0);
            }
        }
    }

    private static void drawProgressBar(int startY, int step, int src, int dst) {
        dst += 1;

        int srcY = (src == 0) ? 17 : 10;

        graphics.setClip(startY, step, 49, 7);
        graphics.drawImage(barImage, startY, step - srcY, 0);

        graphics.setClip(startY, step, 49, 7);
        graphics.setColor(0x7F7F7F);  // grey fill

        // The bar has 12 steps of 4 pixels. dst 10 becomes offset 12, leaving a 1-pixel grey
        // strip. dst 0 becomes offset 0, which greys the whole bar.
        int offset = dst;
        if (offset == 11) offset = 12;
        else if (offset == 1) offset = 0;

        graphics.fillRect(startY + offset * 4, step + 1, 49 - offset * 4, 5);
        // This second draw is still clipped to the 49x7 box set above, so only the part of the
        // image inside that box is shown.
        graphics.drawImage(barImage, startY - 2, step - 2, 0);
    }

    /**
     * Each record in the ring starts with its own length in shorts. A record that runs past the
     * end at 2580 is copied in two pieces: the tail of the buffer, then the rest from index 0. The
     * read pointer is not advanced here.
     */
    private static void drawGameScreen() {               // replay the next recorded frame from the command ring buffer
        commandLength = commandBuffer[awayScore];
        if (awayScore + commandLength < 2580) {
            System.arraycopy(commandBuffer, awayScore, commandTemp, 0, commandLength);
        } else {
            int part1 = 2580 - awayScore;
            System.arraycopy(commandBuffer, awayScore, commandTemp, 0,     part1);
            System.arraycopy(commandBuffer, 0,         commandTemp, part1, commandLength - part1);
        }

        redrawViewport(commandTemp[1], commandTemp[2]);

        // Sprite draw
        for (int i = 3; i < commandLength; i += 4) {
            int slot = commandTemp[i] >> 8;
            int id = commandTemp[i] & 255;
            int x = commandTemp[i + 1] >> 1;
            int y = commandTemp[i + 2] >> 1;
            boolean flipX = (commandTemp[i + 1] & 1) == 1;
            boolean flipY = (commandTemp[i + 2] & 1) == 1;
            short frame = commandTemp[i + 3];
            ImageFlags.entries[slot].draw(graphics, x, y, flipX, flipY, frame, id);
        }
        graphics.setClip(0, 0, 240, 320);

        // Side border strips
        for (int y = 67; y < 320; y += 12) {
            graphics.drawImage(frameImage, 0, y, 0);
            graphics.drawImage(frameImage, 176, y, 0);
        }

        drawBanner(texts[117]);

        drawText(graphics, texts[130], 120, 14, 0, 1, 0);
    }
}
