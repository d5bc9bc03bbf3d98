import com.nokia.mid.ui.DirectGraphics;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static int displayMode;
   public static long startTime = 0L;
   public static int screenState = 1;
   private static Graphics graphics;
   public static DirectGraphics directGraphics = null;
   public static boolean paused;
   public static String[] texts;
   static int[][] cellCoords;
   private static int[] imageOffsets;
   private static int[] colorTable;

   static Image bannerImage = Image.createImage(150, 50);
   static int[][] rgbBuffers = new int[10][7500];
   private static String niceShotText = "Nice Shoot!";
   private static String nicePassText = "Nice Pass!";
   private static String niceDribbleText = "Nice Dribble!";
   private static String niceTackleText = "Nice Tackle!";

   public static boolean animating = false;
   public static int screenState2;
   public static int targetState = 101;
   private static Image logoImage;
   private static Image backgroundImage;
   private static Image barImage;
   private static Image frameImage;
   // Bitmap font images, indexed by font plus variant
   private static Image[] iconImages = new Image[4];
   static Graphics hudGraphics;
   // When set, the next drawText call recolours its font once
   private static boolean highlightNextText;
   private static int caretY = 0;
   private static int frameCounter;
   private static int selectedIndex;
   private static int scrollStep = 1;
   private static int scrollOffset = 0;
   private static char[] charBuffer = new char[10];
   public static int cursorTeam = 0;
   public static int awayScore2 = 0;
   private static Unit[] cells;
   protected static int anchorX2;
   protected static int anchorY2;
   static final byte[] glyphHeights = new byte[]{16, 0, 9};
   static final byte[] glyphSpacing = new byte[]{0, 1, 1};
   static final byte[] spaceWidths = new byte[]{6, 5, 5};

   // Ring buffer (capacity 2580) of draw commands recorded during play and
   // replayed frame by frame. Each frame holds its length, the anchor position
   // and four values per drawn sprite.
   private static short[] commandBuffer;

   public static int minuteCount;
   public static int ballCount;
   public static int awayScore;
   public static boolean isHome;
   private static short[] commandTemp;
   private static int commandLength;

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
               width += glyphWidths[font][39 + symbol] + 1;
            }
         } else {
            width += glyphWidths[font][glyph] + glyphSpacing[font];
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
         Font systemFont = Font.getFont(0, 0, 16);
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
         saved = iconImages[font + variant];
         int[] pixels = new int[3738];
         // Reads a 7×534 strip (3738 pixels) and turns every pixel with non-zero alpha into opaque
         // red or blue. The original image is put back after drawing.
         iconImages[font + variant].getRGB(pixels, 0, 7, 0, 0, 7, 534);
         for (int i = 0; i < 3738; i++) {
            if ((pixels[i] & ~0xffffff) != 0) {
               if (selectedIndex == 7) {
                  pixels[i] = -65536;
               } else {
                  pixels[i] = -16746241;
               }
            }
         }
         iconImages[font + variant] = Image.createRGBImage(pixels, 7, 534, true);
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
               g.drawImage(iconImages[font + variant], drawX, y - (39 + symbol) * glyphHeights[font], 20);
               // Symbols always advance their width + 1, unlike letters, which use glyphSpacing.
               // textWidth must add up widths the same way.
               drawX += glyphWidths[font][39 + symbol] + 1;
            }
         } else {
            g.drawImage(iconImages[font + variant], drawX, y - glyph * glyphHeights[font], 20);
            drawX += glyphWidths[font][glyph] + glyphSpacing[font];
         }
      }
      if (highlightNextText) {
         iconImages[font + variant] = saved;
         highlightNextText = false;
      }
      return width;
   }

   private static void drawHintScreen() {
      drawFrameBars(texts[119]);
      drawText(graphics, texts[161], 120, 12, 2, 1, 0);
      drawPanel(255, 30);
      // Hint texts start at 171 for hintLevel 1.
      drawTextBlock(texts[171 + GameEngine.hintLevel - 1], 120, 260, 12, 1, 1, 0, 320);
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
   public static final void storeBallPosition() {
      if (screenState != 4) {
         return;
      }
      if (GameEngine.gameMode == 0 || GameEngine.phase == 9
         || (GameEngine.gameMode == 1 && GameEngine.phase == 0 && GameEngine.phaseTimer <= 14)) {
         // Resets the frame to its 3-short header. Entry 0 is filled with the final length when
         // the frame is flushed. storeBallPosition, recordEvent and flushRecording use the same
         // gate, so a frame is only built and committed in the same modes.
         commandLength = 3;
         commandTemp[1] = (short)anchorX2;
         commandTemp[2] = (short)anchorY2;
      }
   }

   // Appends one sprite draw to the current recorded frame.
   public static final void recordEvent(
      int slot, int x, int y, boolean flipX, boolean flipY, int frameIndex, int paletteIndex
   ) {
      if (screenState != 4) {
         return;
      }
      if (GameEngine.gameMode == 0 || GameEngine.phase == 9
         || (GameEngine.gameMode == 1 && GameEngine.phase == 0 && GameEngine.phaseTimer <= 14)) {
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
      if (GameEngine.gameMode == 0 || GameEngine.phase == 9
         || (GameEngine.gameMode == 1 && GameEngine.phase == 0 && GameEngine.phaseTimer <= 14)) {
         int remaining;
         // minuteCount is the oldest frame and ballCount the write position. When the two are
         // equal, isHome tells a full ring (free space 0) from one never written (free space
         // 2580).
         if (minuteCount >= ballCount && isHome) {
            remaining = minuteCount - ballCount;
         } else {
            remaining = 2580 - ballCount + minuteCount;
         }

         // Frees room by dropping whole frames from the oldest end. Each frame starts with its own
         // length, so minuteCount always lands on a frame start. The loop ends because every
         // stored length is at least 3.
         while (remaining < commandLength) {
            remaining += commandBuffer[minuteCount];
            minuteCount += commandBuffer[minuteCount];
            if (minuteCount >= 2580) {
               minuteCount -= 2580;
            }
         }

         commandTemp[0] = (short)commandLength;
         // A frame that would reach or cross the end of the ring is split in two. Example:
         // ballCount 2570 and length 19 copy 10 shorts to the end and 9 to the start, leaving
         // ballCount at 9.
         if (ballCount + commandLength < 2580) {
            System.arraycopy(commandTemp, 0, commandBuffer, ballCount, commandLength);
            ballCount += commandLength;
         } else {
            int head = 2580 - ballCount;
            System.arraycopy(commandTemp, 0, commandBuffer, ballCount, head);
            System.arraycopy(commandTemp, head, commandBuffer, 0, commandLength - head);
            ballCount = commandLength - head;
         }

         isHome = true;
         return;
      }
   }

   // Replays one recorded frame. Returns true when nothing is left to replay.
   public static final boolean playbackRecording() {
      // awayScore is the replay cursor and follows the same frame boundaries as the writer. Replay
      // stops once it catches up with ballCount.
      if (awayScore == ballCount) {
         return true;
      }

      long now = System.currentTimeMillis();
      long deadline = now + 80L;
      // Busy-waits so each replayed frame stays on screen for about 80 ms.
      while (System.currentTimeMillis() < deadline) {
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      commandLength = commandBuffer[awayScore];
      // Mirrors the split write in flushRecording for frames that wrap past the end of the ring.
      if (awayScore + commandLength < 2580) {
         System.arraycopy(commandBuffer, awayScore, commandTemp, 0, commandLength);
      } else {
         int head = 2580 - awayScore;
         System.arraycopy(commandBuffer, awayScore, commandTemp, 0, head);
         System.arraycopy(commandBuffer, 0, commandTemp, head, commandLength - head);
      }

      awayScore += commandLength;
      if (awayScore >= 2580) {
         awayScore -= 2580;
      }

      drawDigitSlot(commandTemp[1], commandTemp[2]);

      for (int i = 3; i < commandLength; i += 4) {
         int slot = commandTemp[i] >> 8;
         int offset = commandTemp[i] & 255;
         int x = commandTemp[i + 1] >> 1;
         int y = commandTemp[i + 2] >> 1;
         boolean flipX = (commandTemp[i + 1] & 1) == 1;
         boolean flipY = (commandTemp[i + 2] & 1) == 1;
         short frameIndex = commandTemp[i + 3];
         ImageFlags.sprites[slot].draw(graphics, x, y, flipX, flipY, frameIndex, offset);
      }

      return false;
   }

   // Key state: aiState holds the keys currently down; updateKeyEdges derives
   // the keys just pressed (aiTarget) and just released (aiPhase) against the
   // previous state (aiCounter).
   private static int aiState;
   private static int aiTarget;
   private static int aiPhase;
   private static int aiCounter;
   private static long[] keyTimeLast;
   private static long[] keyTimeDelta;

   private static void updateKeyEdges() {
      // Must run once per tick. A second call in the same tick clears aiTarget and aiPhase,
      // because aiCounter already equals aiState.
      aiTarget = ~aiCounter & aiState;
      aiPhase = aiCounter & ~aiState;
      aiCounter = aiState;
   }

   protected final void keyPressed(int keyCode) {
      int key = keyCodeToMask(keyCode);
      aiState |= key;
      if (screenState == 2 && screenState2 == 117) {
         return;
      }
      // Gives the highest set bit, so mask 32768 uses slot 15. A mask of 0 from an unmapped key
      // shares slot 0 with mask 1.
      int slot = bitLength(key);
      keyTimeDelta[slot] = startTime - keyTimeLast[slot];
      keyTimeLast[slot] = startTime;
   }

   protected final void keyReleased(int keyCode) {
      int key = keyCodeToMask(keyCode);
      aiState &= ~key;
   }

   public static final boolean isHeld(int key) {
      if ((aiState & key) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final boolean wasPressed(int key) {

            if (screenState == 2 && (screenState2 != 117 || aiTarget != 256)) {
               // 12544 is 256 + 4096 + 8192 (fire and both soft keys). The feedback fires on every
               // matching call, not once per press.
               if ((aiTarget & key) != 0 && (aiTarget & 12544) != 0) {
                  flashFeedback(11);
               }
            }


      if ((aiTarget & key) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final boolean wasReleased(int key) {
      if ((aiPhase & key) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final boolean wasTapped(int key) {
      if (!wasPressed(key)) {
         return false;
      } else {
         int k = bitLength(key);
         // The key counts as a double tap when this press came less than 5 startTime units after
         // its previous press.
         if (keyTimeDelta[k] < 5L) {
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
            if (screenState == 2 && screenState2 == 117) {
               return 8192;
            }

            return 256;
         case -4:
            return 4;
         case -3:
            return 64;
         case -2:
         case 56:
            return 16;
         case -1:
         case 50:
            return 1;
         case 35:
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
            if (screenState == 2 && screenState2 == 117) {
               return 16384;
            }

            return 64;
         case '5':
            return 256;
         case '6':
            if (screenState == 2 && screenState2 == 117) {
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

   public static int endFlag;
   public static boolean playing;
   public static boolean finished;
   private static Random random;

   // Draws the power bar and moves its marker back and forth.
   private static void drawStaminaBar() {
      finished = (GameEngine.gameMode == 0 || GameEngine.freePlay)
         && (Unit.targetUnit == null || Unit.targetUnit.action.phase == 0)
         && Unit.activeUnit != null && Unit.activeUnit.hasBall()
         && Unit.rangeMin != Unit.rangeMax;
      if (!finished) {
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
      // && binds tighter than ||. When this passes, activeUnit is non-null because finished
      // already required it.
      if (Unit.matchPhase != 3 && (Unit.activeUnit == null || Unit.activeUnit.state != 4) || GameEngine.gameMode != 0 && GameEngine.phase != 8) {
         // The marker bounces between 163 and 208, and playing holds its direction.
         endFlag += playing ? Unit.activeUnit.powerStep : -Unit.activeUnit.powerStep;
         if (endFlag >= 208) {
            endFlag = 208;
            playing = false;
         } else if (endFlag <= 163) {
            endFlag = 163;
            playing = true;
         }
      }

      graphics.setClip(endFlag - 3, 302, 9, 9);
      graphics.drawImage(barImage, endFlag - 3 - 64, 292, 0);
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
         int idx = Math.abs(random.nextInt()) % (max - min + 1);


         return idx + min;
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

   public static int dataCount;
   public static byte[] dataRecords;
   static byte[] layoutData;
   private static String[] menuLabels;
   static String[] playerNames;
   public static byte[] playerSlots;
   public static byte[][] playerFlags;
   private static byte[] bitBuffer;
   private static byte[][] boardCells;
   private static byte[] inputBuffer;
   private static int boardSize;

   public static final void loadHeader() {
      try {
         InputStream is = "/res.bin".getClass().getResourceAsStream("/res.bin");
         DataInputStream dis = new DataInputStream(is);
         dis.skip(getResourceOffset(11));
         dataCount = dis.readByte();
         // A one-byte count, then count records of 67 bytes each.
         dataRecords = new byte[dataCount * 67];
         dis.readFully(dataRecords);
         dis.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   static final void loadStrings() {
      byte[] buffer = new byte[7083];

      try {
         InputStream input = "/res.bin".getClass().getResourceAsStream("/res.bin");
         DataInputStream stream = new DataInputStream(input);
         stream.skip(getResourceOffset(10));
         stream.readFully(buffer);
      } catch (Exception e) {
         e.printStackTrace();
      }

      layoutData = buffer;
      parseNameTable();
   }

   private static void parseNameTable() {
      for (int pos = 0; pos < 49; pos++) {
         // 49 records of 16 bytes start at offset 49; each label is bytes 3..5 of its record.
         menuLabels[pos] = new String(layoutData, 49 + pos * 16 + 3, 3);

      }
   }

   private static void assignBoardCells() {
      for (int i = 0; i < boardSize; i++) {
         boardCells[i][0] = layoutData[inputBuffer[i]];
      }
   }

   // Loads the 16-byte team record rec (records start at offset 49) into side
   // teamIndex; variant selects which of the record's two colour sets is used.
   static final void loadPlayerRecord(int teamIndex, int rec, int variant) {
      // Record layout: 0-1 id, 2 group, 3-5 label, 6-11 the two colour sets, 12 style, 13-14
      // gkPack, 15 flags.
      int pos = 49 + rec * 16;
      short id = readShort(layoutData, pos);
      pos += 2;
      byte group = layoutData[pos];
      pos++;
      playerNames[teamIndex] = formatLabel(id, group);
      pos += 3;
      byte lin = layoutData[pos];
      pos++;
      byte lmn = layoutData[pos];
      pos++;
      byte lmx = layoutData[pos];
      pos++;
      byte nn = layoutData[pos];
      pos++;
      byte nm = layoutData[pos];
      pos++;
      byte nx = layoutData[pos];
      pos++;
      if (teamIndex == 0) {
         cursorTeam = layoutData[pos];
         GameEngine.homeTeam.setStyle(cursorTeam);
      } else {
         awayScore2 = layoutData[pos];
         GameEngine.awayTeam.setStyle(awayScore2);
      }

      pos++;
      if (rec == 48) {
         lin = 6;
         lmn = 6;
         nn = 2;
         nm = 2;
      }

      if (variant == 0) {
         bitBuffer[teamIndex] = lin;
         ImageFlags.createSprite(teamIndex, 19, lin, lmn, lmx, 19, 19);
      } else {
         bitBuffer[teamIndex] = nn;
         ImageFlags.createSprite(teamIndex, 19, nn, nm, nx, 19, 19);
      }

      short gkPack = readShort(layoutData, pos);
      pos += 2;
      loadBlock(teamIndex, gkPack);
      byte pack = layoutData[pos];
      playerFlags[teamIndex][0] = (byte)(pack >> 4 & 3);
      playerFlags[teamIndex][1] = (byte)(pack & 3);
      byte colorCount = 0;
      byte[][] seenColors = new byte[22][2];

      for (int slot = 0; slot < 11; slot++) {
         int cell = teamIndex * 77 + slot * 7;
         if (rec == 48) {
            playerSlots[cell + 5] = (byte)teamIndex;
         } else {
            // Byte 5 packs two colour codes: bits 6-7 (plus 12) and bits 3-5 (plus 15). A second
            // code of 4 means the same colour as the first.
            byte b0 = (byte)((playerSlots[cell + 5] >> 6 & 3) + 12);
            byte b1 = (byte)((playerSlots[cell + 5] >> 3 & 7) + 15);
            if (b1 - 15 == 4) {
               b1 = b0;
            }

            if (slot != 0) {
               boolean found = false;

               // Outfield players with an already seen colour pair reuse its sprite. The search
               // starts at 1, so the sprite built for slot 0 is never shared.
               for (int c = 1; c < colorCount; c++) {
                  if (seenColors[c][0] == b1 && seenColors[c][1] == b0) {
                     found = true;
                     playerSlots[cell + 5] = (byte)(8 + 22 * teamIndex + c);
                     break;
                  }
               }

               if (!found) {
                  seenColors[colorCount][0] = b1;
                  seenColors[colorCount][1] = b0;
                  if (variant == 0) {
                     ImageFlags.createSprite(8 + 22 * teamIndex + colorCount, 19, lin, lmn, lmx, b0, b1);
                  } else {
                     ImageFlags.createSprite(8 + 22 * teamIndex + colorCount, 19, nn, nm, nx, b0, b1);
                  }

                  // Byte 5 is overwritten with the sprite index, so the packed colours are gone
                  // after this call. Each team's sprites occupy 8 + 22·teamIndex onward.
                  playerSlots[cell + 5] = (byte)(8 + 22 * teamIndex + colorCount);
                  colorCount++;
               }
            } else {
               ImageFlags.createSprite(8 + 22 * teamIndex + colorCount, 6, 6, 6, 6, b0, b1);
               playerSlots[cell + 5] = (byte)(8 + 22 * teamIndex + colorCount);
               colorCount++;
            }
         }
      }
   }
}
