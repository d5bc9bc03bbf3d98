import com.nokia.mid.ui.DirectGraphics;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static int selection;
	private static boolean running = true;
	public static long startTime = 0L;
	public static int screenState = 1;
	public static int loadingStep = 0;
	public static boolean drawEnabled = true;
	public static DirectGraphics directGraphics = null;
	public static String[] texts;
	static int[] pixelBuffer;
	static int[][] palettes;
	private static int[] imageOffsets;
	private static byte[] imageData = new byte[7301];
	private static int[] resourceOffsets;
	static Image messageImage = Image.createImage(150, 50);
	static int[][] frameBuffers = new int[10][7500];
	private static String shootMessage = "Nice Shoot!";
	private static String nicePassMsg = "Nice Pass!";
	private static String dribbleMessage = "Nice Dribble!";
	private static String niceTackleMsg = "Nice Tackle!";
	private static String niceMsg = "Nice!";
	private static Image frameImage;
	private static Image hudImage;
	private static Image barImage;
	private static Image ballImage;
	private static Image ballImage2;
	private static Image bannerImage;
	private static Image[] iconImages = new Image[4];
	static Graphics hudGraphics;
	static Graphics barGraphics;
	public static int matchCount = 0;
	private static Image bgImage = null;
	private static Image bannerImage2 = null;
	private static int matchPhase = 0;
	private static int layoutY = 0;
	public static int homeTeamIndex = 0;
	public static int awayTeamIndex = 0;
	private static int maxCameraX;
	private static int maxCameraY;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static byte[] fieldData;
	private static Image tileSheet;
	private static Image overlaySheet;
	private static int tileSheetColumns;
	private static int overlaySheetColumns;
	private static short[] commandBuffer;
	public static int nextMode;
	public static int modeParam;
	public static int playMode;

	// Runs the loading work that belongs to the current loading step.
	private static void performLoadingStep() {
		try {
			switch (loadingStep) {
				case 1:
					initResources();
					initMatch();
					loadSettings();
					break;
				case 3:
					initField();
					break;
				case 5:
					overlaySheet = createPackedImage(2);
					break;
				case 7:
					// The tile sheet is 80x160 and is filled by steps 11 and 13 as an upper and a
					// lower 80x80 half.
					tileSheet = Image.createImage(80, 160);
					// Tiles are 16 px wide, so 80 >> 4 gives 5 columns. This reads overlaySheet,
					// so step 5 must come first.
					tileSheetColumns = tileSheet.getWidth() >> 4;
					overlaySheetColumns = overlaySheet.getWidth() >> 4;
					break;
				case 11:
					{
						// 6400 = 80*80. The buffer is kept for step 13, so that image must also
						// fit.
						pixelBuffer = new int[6400];
						Image image = loadImage(0, 0);
						Graphics graphics = tileSheet.getGraphics();
						graphics.drawImage(image, 0, 0, 0);
						break;
					}
				case 13:
					{
						Image image = loadImage(1, 0);
						Graphics graphics = tileSheet.getGraphics();
						graphics.drawImage(image, 0, 80, 0);
						pixelBuffer = null;
						break;
					}
				case 17:
					commandBuffer = new short[2580];
					pixelBuffer = new int[9424];
					// Both icons come from resource 5 with different palettes, and they share one
					// buffer.
					iconImages[0] = loadImage(5, 1);
					iconImages[1] = loadImage(5, 0);
					pixelBuffer = null;
					break;
				case 19:
					pixelBuffer = new int[5240];
					frameImage = loadImage(7, 0);
					pixelBuffer = null;
					break;
				case 21:
					pixelBuffer = new int[2466];
					ballImage2 = loadImage(3, 0);
					pixelBuffer = null;
					break;
				case 23:
					pixelBuffer = new int[2112];
					ballImage = loadImage(8, 0);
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
					bannerImage = loadImage(2, 0);
					pixelBuffer = null;
					break;
				case 41:
					hudImage = Image.createImage(84, 18);
					hudGraphics = hudImage.getGraphics();
					hudGraphics.setClip(0, 0, 84, 18);
					hudGraphics.setColor(0);
					hudGraphics.fillRect(0, 0, 84, 18);
					barImage = Image.createImage(100, 9);
					barGraphics = barImage.getGraphics();
					drawHud();
					break;
				case 43:
					// The team ids are read before loadTeam runs.
					homeTeamIndex = GameEngine.homeTeam.teamId;
					awayTeamIndex = GameEngine.awayTeam.teamId;
					GameEngine.homeTeam.loadTeam(homeTeamIndex);
					GameEngine.awayTeam.loadTeam(awayTeamIndex);
					setScreenState(3);
					if (playMode == 0 && matchCount < 2) {
						nextMode = 5;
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
		DataInputStream stream = new DataInputStream("/res.bin".getClass().getResourceAsStream("/res.bin"));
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
		if (screenState != 5) {
			palettes = null;
		}
		// The alpha flag keeps the pixels zeroed above transparent.
		return Image.createRGBImage(pixelBuffer, width, height, true);
	}

	private static void initMessageImages() {
		try {
			DataInputStream stream = new DataInputStream("/res.bin".getClass().getResourceAsStream("/res.bin"));
			stream.skip(getResourceOffset(13));
			// If reading fails, the exception is ignored and imageData keeps whatever was already
			// read.
			readBytes(stream, imageData, 0, imageData.length);
			stream.close();
		} catch (Exception e1) {}
		for (int index = 0; index < 10; index++) {
			Graphics graphics = messageImage.getGraphics();
			graphics.setColor(16711935);
			// The fill colour is compared as the display actually renders it, so the magenta still
			// matches on displays with fewer colours.
			int displayColor = graphics.getDisplayColor(16711935);
			graphics.fillRect(0, 0, 150, 50);
			graphics.setColor(-16711920);
			graphics.setColor(0);
			int unusedX = 0;
			int unusedY = 0;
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
				// 150*50 = 7500, the size of each frameBuffers row. Indices 5 to 9 end up fully
				// transparent.
				messageImage.getRGB(frameBuffers[index], 0, 150, 0, 0, 150, 50);
			} catch (Exception e1) {
				System.out.println(e1.toString());
			}
			// the magenta background becomes transparent
			for (int p = 0; p < 7500; p++) {
				if ((frameBuffers[index][p] & 0xffffff) == displayColor) {
					frameBuffers[index][p] = 0;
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
			resourceOffsets = new int[count = readLittleEndianInt(stream = new DataInputStream("/res.bin".getClass().getResourceAsStream("/res.bin")))];
			for (int index = 0; index < count; index++) {
				resourceOffsets[index] = readLittleEndianInt(stream);
			}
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
			DataInputStream stream = new DataInputStream("/res.bin".getClass().getResourceAsStream("/res.bin"));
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
		int sectionCount;
		byte[] bs = new byte[(sectionCount = stream.readUnsignedShort()) * 4];
		stream.readFully(bs);
		stream.readUnsignedShort();
		stream.readUnsignedShort();
		mapWidth = stream.readUnsignedShort();
		mapHeight = stream.readUnsignedShort();
		mapOffsetX = stream.readUnsignedShort();
		mapOffsetY = stream.readUnsignedShort();
		int length;
		// The length of the first section minus the 12 bytes of the six shorts already read.
		fieldData = new byte[length = readIntLittle(bs, 0) - 12];
		stream.readFully(fieldData);
		// The map is in 16-px tiles and the view is 240x320. A 40-tile width gives 640 - 241 =
		// 399.
		maxCameraX = (mapWidth << 4) - 240 - 1;
		maxCameraY = (mapHeight << 4) - 320 - 1;
	}

	private static void readArena(DataInputStream stream) throws Exception {
		stream.skipBytes(stream.readUnsignedShort() * 4);
		Arena.load(stream);
	}

	private static void readObjectTypes(DataInputStream stream) throws Exception {
		int count;
		ObjectType.types = new ObjectType[count = stream.readUnsignedShort()];
		for (int index = 0; index < count; index++) {
			stream.skipBytes(2);
			ObjectType.types[index] = new ObjectType();
			ObjectType.types[index].id = index;
			ObjectType.types[index].load(stream);
		}
		// Depends on readArena having filled Arena.objects.
		for (int index = 0; index < Arena.objectCount; index++) {
			Arena.objects[index].type = ObjectType.types[Arena.objects[index].typeIndex];
		}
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
		int unusedA = 0;
		int unusedB = 0;
		int unusedC = 0;
		int unusedD = 0;
		int unusedE = 0;
		int unusedF = 0;
		int unusedG = 0;
		int unusedH = 0;
		int unusedI = 0;
		int unusedJ = 0;
		int unusedK = 0;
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
}
