import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite 
{
	public static Image[] images = new Image[2];
	private byte[] sourceRects;		// Source rectangle data for image sprites
	private byte[][] frameParts;	// Frame part mapping for image sprites
	
	public static Sprite playerInstance;
	private int type;				// Sprite type identifier
	private int imageIndex;			// Index into images array

	private byte[] packedPixels;	// Packed pixel data for GLI sprites
	private short[] dataOffsets;	// Data offsets for each frame
	private byte[][] frameData;		// Per-frame box data
	private byte[] spriteInfo;		// Sprite info (width, height, offsets)
	
	public static int shiftBits;			// Pixel shift for color index extraction
	public static int indexMask;			// Mask for color index extraction

	public static Sprite[] instances;		// All sprite instances
	public static short[][] palettes;
	private static short[][] paletteTable = new short[26][16];
	private static short[] pixelBuffer = new short[460]; // Buffer for drawing pixels
	
	/**
	 * getBoxSpan - Gets the width/span of a box
	 * @param frame The animation frame
	 * @param box The box index
	 * @return The box width/span
	 */
	public final int getBoxSpan(int frame, int box) {
		return (frameData[frame][(box << 1)+1]&255)>>1;
	}
	
	/**
	 * getBoxOffset - Gets the X offset of a box
	 * @param frame The animation frame
	 * @param box The box index
	 * @return The box X offset (0-511)
	 */
	public final int getBoxOffset(int frame, int box) {
		// Bit 0 of the second byte is bit 8 of the offset. Bytes 0x2C, 0x05 give 44+256 = 300, and
		// getBoxSpan gives 5>>1 = 2.
		return ((frameData[frame][box << 1]&255)+(((frameData[frame][(box << 1)+1]&1))<<8));
	}
	
	/**
	 * getBoxCount - Gets the number of boxes
	 * @param frame The animation frame
	 * @return The number of boxes
	 */
	public final int getBoxCount(int frame) {
		return frameData[frame].length >> 1;
	}
	
	/**
	 * read - Read sprite data from file
	 * @param file The data input stream
	 */
	public final void read(DataInputStream file) throws Exception {
		type = file.readUnsignedShort();
		// Only types 100 and 101 index images; 102 and 103 are packed GLI sprites.
		imageIndex = type - 100;
		
		if (type == 103) 
		{
			loadGli("/player2005_small.gli");
			playerInstance = this;
			// Palettes must be loaded before this call. buildPalette reads palette rows up to 23,
			// so at least 24 are needed.
			buildPaletteTable();
		} 
		else if (type == 102) 
		{
			loadGli("/goalkeeper2005_small.gli");
		} 
		else
		{
			if (images[imageIndex] == null) 
			{
				if(type == 100) {
					images[imageIndex] = ImageBank.loadImage(0);
				} else if (type == 101) {
					images[imageIndex] = ImageBank.loadImage(2);
				}
			}

			int sourceRectCount = file.readUnsignedByte();
			sourceRects = new byte[sourceRectCount*4];
			
			for (int i=0; i<sourceRectCount; i++) {
				sourceRects[(i*4)] = (byte)file.readUnsignedByte();
				sourceRects[(i*4)+1] = (byte)file.readUnsignedByte();
				sourceRects[(i*4)+2] = (byte)file.readUnsignedByte();
				sourceRects[(i*4)+3] = (byte)file.readUnsignedByte();
			}
			
			int partsCount = file.readUnsignedByte();
			frameParts = new byte[partsCount][];
			
			for (int i=0; i<partsCount; i++) {
				// These two bytes are unused but must be consumed to keep the stream aligned.
				file.skipBytes(2);
				int partsInFrame = file.readUnsignedByte();
				frameParts[i] = new byte[partsInFrame*4];
				for (int j=0; j<(partsInFrame*4); j++)
					frameParts[i][j] = (byte)file.readUnsignedByte();
			}
		}
		
		int frameDataCount = file.readUnsignedByte();
		frameData = new byte[frameDataCount][];

		for (int i=0; i<frameDataCount; i++) {
			// One unused byte per frame, skipped for alignment.
			file.skipBytes(1);
			int dataLength = file.readUnsignedByte();
			// Each box takes two bytes, offset and span.
			frameData[i] = new byte[dataLength*2];
			file.readFully(frameData[i], 0, dataLength*2);
		}	
	}
	
	/**
	 * loadGli - Load GLI sprite data from resource
	 * @param resourcePath Path to the GLI resource file
	 */
	private void loadGli(String resourcePath) throws Exception {
		DataInputStream gliStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
		gliStream.skipBytes(4);
		shiftBits = gliStream.readUnsignedByte();
		// Low shiftBits bits of a packed byte are the colour index and the rest are the run
		// length. With shiftBits 4 the mask is 255>>4 = 15.
		indexMask = (255>>(8-shiftBits));
		int totalPixelBytes = gliStream.readInt();
		int paletteCount = gliStream.readUnsignedByte();
		int paletteStride = gliStream.readUnsignedByte();
		
		// Only the first GLI file's palettes are kept. Later files still read theirs so the stream
		// stays aligned for the pixel data.
		if (palettes == null) {
			palettes = new short[paletteCount][];
			for (int i=0; i<paletteCount; i++) {
				palettes[i] = new short[paletteStride];
				for (int j=0; j<paletteStride; j++) {
					short colorValue = (short)gliStream.readUnsignedShort();
					// A colour whose top ARGB 4444 nibble (alpha) is zero is stored as 0.
					if ((colorValue&0xF000)==0)
						colorValue = 0;
					
					palettes[i][j] = colorValue;
				}
			}
		} else {
			//Skip palettes for additional sprites
			for (int i=0; i<paletteCount; i++) {
				for (int j=0; j<paletteStride; j++) {
					gliStream.readUnsignedShort();
					short colorValue = 0;
				}
			}
		}

		packedPixels = new byte[totalPixelBytes];
		gliStream.readFully(packedPixels);
		
		int totalFrames = gliStream.readUnsignedShort();
		spriteInfo = new byte[totalFrames*4];
		gliStream.readFully(spriteInfo);
		dataOffsets = new short[totalFrames];
		
		for (int i=0; i<totalFrames; i++)
			dataOffsets[i] = (short)gliStream.readInt();

		gliStream.close();
	}

	/**
	 * buildPaletteTable - Build palette lookup table for GLI sprites
	 */
	public static final void buildPaletteTable() {
		buildPalette(0, 11, 0, 0, 0, 0, 0);
		buildPalette(1, 11, 4, 4, 4, 4, 0);
		buildPalette(2, 6, 6, 6, 6, 12, 15);
		buildPalette(3, 23, 23, 23, 23, 23, 23);
	}

	/**
	 * buildPalette - Build a single palette entry
	 * @param idx Palette index to write to
	 * @param src1 Source 1 (index 0-1)
	 * @param src2 Source 2 (index 9-12)
	 * @param src3 Source 3 (index 6-8)
	 * @param src4 Source 4 (index 2-3)
	 * @param src5 Source 5 (index 4-5)
	 * @param src6 Source 6 (index 14-15)
	 */
	public static final void buildPalette(int idx, int src1, int src2, int src3, int src4, int src5, int src6) {
		paletteTable[idx][0] = palettes[src1][0];
		paletteTable[idx][1] = palettes[src1][1];
		System.arraycopy(palettes[src4], 2, paletteTable[idx], 2, 2);	// Colors 2-3
		System.arraycopy(palettes[src5], 4, paletteTable[idx], 4, 2);	// Colors 4-5
		System.arraycopy(palettes[src3], 6, paletteTable[idx], 6, 3);	// Colors 6-8
		System.arraycopy(palettes[src2], 9, paletteTable[idx], 9, 4);	// Colors 9-12
		// Colour 13 always comes from palette 0, whatever the sources.
		paletteTable[idx][13] = palettes[0][13];						// Color 13
		System.arraycopy(palettes[src6], 14, paletteTable[idx], 14, 2);	// Colors 14-15
	}

	/**
	 * draw - Draw sprite to graphics
	 * @param g Graphics context
	 * @param x X position
	 * @param y Y position
	 * @param mirror Horizontal mirror flag
	 * @param flip Vertical flip flag
	 * @param frame Animation frame index
	 * @param paletteIndex Palette index (for GLI sprites)
	 */
	public final void draw(Graphics g, int x, int y, boolean mirror, boolean flip, int frame, int paletteIndex) {
		if(type != 103 && type != 102) {
			drawFrame(g, x, y, mirror, flip, frame);
		} else {
			drawPacked(g, x, y, mirror, flip, frame, paletteIndex);
		}
	}
		
	
	/**
	 * drawFrame - Draw image-based sprite frame
	 * @param g Graphics context
	 * @param x X position
	 * @param y Y position
	 * @param mirror Horizontal mirror flag
	 * @param flip Vertical flip flag
	 * @param frame Animation frame index
	 */
	public final void drawFrame(Graphics g,int x,int y,boolean mirror,boolean flip,int frame)
	{
		byte[] partData = frameParts[frame];
		int imageW = images[imageIndex].getWidth();
		int imageH = images[imageIndex].getHeight();
		
		for (int i=0; i<partData.length; i+=4) {
			int srcIndex = ((int)partData[i]&0xFF)<<2;
			int flags = (int)partData[i+1]&0xFF;
			int srcX = (int)sourceRects[srcIndex]&0xFF;
			int srcY = (int)sourceRects[srcIndex+1]&0xFF;
			int srcW = (int)sourceRects[srcIndex+2]&0xFF;
			int srcH = (int)sourceRects[srcIndex+3]&0xFF;
			
			if ((srcX+srcW)>imageW)
				srcW = imageW-srcX;
			
			if ((srcY+srcH)>imageH)
				srcH = imageH-srcY;
			
			if ((srcW>0)&&(srcH>0)) {
				// Bit 0 of the part flags mirrors the piece and bit 1 flips it, combined with the
				// whole sprite's flags by XOR.
				boolean mirrorPiece = mirror^((flags&1)!=0);
				boolean flipPiece = flip^((flags&2)!=0);
				int drawX = x;
				int drawY = y;
				
				// Part offsets are mirrored about the anchor together with the sprite.
				if (mirror)
					drawX -= partData[i+2];
				else
					drawX += partData[i+2];
				
				if (flip)
					drawY -= partData[i+3];
				else
					drawY += partData[i+3];
				
				// A mirrored piece is shifted by its width so it extends away from the anchor.
				drawX -= (mirrorPiece ? srcW : 0);
				drawY -= (flipPiece ? srcH : 0);

				int rotation_flag = 0;
				if (mirrorPiece)
					rotation_flag = DirectGraphics.FLIP_HORIZONTAL;
				if (flipPiece)
					rotation_flag |= DirectGraphics.FLIP_VERTICAL;
				
				// drawImage draws the whole sheet. Clipping to the source rectangle, limited to
				// the 96x65 screen, leaves only that region visible.
				int clipX = drawX;
				int clipY = drawY;
				int clipW = srcW;
				int clipH = srcH;
				// Clip vertical
				if (clipY < 0) {
					clipH += (clipY - 0);
					clipY = 0;
				}
				if ((clipY + clipH) > 65) {
					clipH = 65 - clipY;
				}
				// Clip horizontal
				if (clipX < 0) {
					clipW += clipX;
					clipX = 0;
				}
				if ((clipX + clipW) > 96) {
					clipW = 96 - clipX;
				}
				g.setClip(clipX, clipY, clipW, clipH);

				if (rotation_flag == 0)
				{
					g.drawImage(images[imageIndex], drawX - srcX, drawY - srcY, Graphics.TOP|Graphics.LEFT);
				}
				else {
					Image image = images[imageIndex];
					int internalDrawX;
					int internalDrawY;
					if(mirrorPiece) {
						// Flipping mirrors the whole sheet, so the region's left edge moves to
						// imageW-srcX-srcW. With imageW 100, srcX 10 and srcW 20, that is 70.
						internalDrawX = drawX - (image.getWidth() - srcX - srcW);
					}else {
						internalDrawX = drawX - srcX;
					}
					if(flipPiece) {
						internalDrawY = drawY - (image.getHeight() - srcY - srcH);
					}else {
						internalDrawY = drawY - srcY;
					}
					DirectUtils.getDirectGraphics(g).drawImage(image, internalDrawX, internalDrawY, Graphics.TOP | Graphics.LEFT, rotation_flag);
				}
				// Restore the full-screen clip for later drawing.
				g.setClip(0, 0, 96, 65);
			}
		}
   }
	
	/**
	 * drawPacked - Draw GLI packed pixel sprite
	 * @param g Graphics context
	 * @param x X position
	 * @param y Y position
	 * @param mirror Horizontal mirror flag
	 * @param flip Vertical flip flag
	 * @param frame Animation frame index
	 * @param paletteIndex Palette index for colors
	 */
	public final void drawPacked(Graphics g, int x, int y, boolean mirror, boolean flip, int frame, int paletteIndex) {
		
		int flags = 0;
		if (mirror)
			flags = DirectGraphics.FLIP_HORIZONTAL;
		int w = spriteInfo[frame*4]&0xFF;
		int h = spriteInfo[(frame*4)+1]&0xFF;
		// Offsets are signed bytes, so they are not masked.
		int offsetX = spriteInfo[(frame*4)+2];
		int offsetY = spriteInfo[(frame*4)+3];	
		// Mirroring reflects the signed offset about the anchor. With w 12 and offsetX 3, x moves
		// by -15 when mirrored and by +3 otherwise.
		x += (mirror ? -w-offsetX : offsetX);
		y += offsetY;
		
		int pixelCount = 0;
		int totalPixels = w*h;
		int dataOffset = dataOffsets[frame];
		short[] palette = paletteTable[paletteIndex];

		// Run-length decode: high bits hold the repeat count, low bits the color index
		while (pixelCount < totalPixels) {
			int packedByte = (int)packedPixels[dataOffset++]&255;
			int repeatCount = packedByte>>shiftBits;
			packedByte &= indexMask;
			short pixelColor = palette[packedByte];

			// The bound is inclusive, so each run writes repeatCount+1 pixels. With shiftBits 4,
			// byte 0x37 gives colour 7 for 4 pixels.
			for (int i=pixelCount; i<=(pixelCount+repeatCount); i++)
				pixelBuffer[i] = pixelColor;

			pixelCount += repeatCount+1;
		}

		// Pixels are 4444 ARGB with a scanline length of w.
		DirectUtils.getDirectGraphics(g).drawPixels(pixelBuffer, true, 0, w, x, y, w, h, flags, DirectGraphics.TYPE_USHORT_4444_ARGB);

	}
}
