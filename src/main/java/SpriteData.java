import java.io.DataInputStream;
import java.io.IOException;

import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData {

    public static SpriteData[] sprites;

    int id;
    private int sheet;
    private byte[] pieceRects;
    private byte[][] framePieces;
    private byte[][] animations;
    
    public static byte[][] sheetData;
    
    public static byte[][] bakMa = new byte[3][48];

    // Colour codes of the team records: 0-11 kits (6 is the keepers'), 12-15 skin, 15-22 hair.
    static final int[] colours = {0xF0F0F0, 0x202020, 0xD02020, 0x2040D0, 0xF0D020, 0x20A040,
            0xF08020, 0x60B0F0, 0x102060, 0x802030, 0x7030A0, 0x909090, 0xF0C8A0, 0xD0A070,
            0xA07040, 0x604020, 0x101010, 0xE0C040, 0x704010, 0x402010, 0xC05020, 0xA0A0A0,
            0xA07030};

    // Placeholder art: each sheet is 32 px wide and made of 16-px bands of one colour. Ball:
    // white, black, shadow. Goals: white, net. Players and keepers: shirt, shorts, socks, skin,
    // hair, black, white, in the keeper look until createSprite recolours a slot. Effects:
    // yellow, red, shadow, white, blue, orange.
    private static final int[][] bands = {{0xF0F0F0, 0x101010, 0x404040}, {0xF0F0F0, 0xC0C0C0},
            kit(6, 6, 6, 13, 19), kit(6, 6, 6, 13, 19),
            {0xF0D020, 0xD02020, 0x404040, 0xF0F0F0, 0x2040D0, 0xF08020}};

    public final void load(DataInputStream d) throws IOException {
        id = d.readUnsignedShort();
        // Sheet index is id minus 120, so ids below 120 give a negative index.
        sheet = id - 120;

        int n = d.readUnsignedShort();
        pieceRects = new byte[n << 2];
        for (int i = 0; i < n; i++) {
            pieceRects[i << 2] = (byte) d.readUnsignedByte();
            pieceRects[(i << 2) + 1] = (byte) d.readUnsignedByte();
            pieceRects[(i << 2) + 2] = (byte) d.readUnsignedByte();
            pieceRects[(i << 2) + 3] = (byte) d.readUnsignedByte();
        }
        
        n = d.readUnsignedShort();
        framePieces = new byte[n][];
        for (int i = 0; i < n; i++) {
        	// Each entry starts with two skipped bytes, then a count of four-byte records.
        	d.skipBytes(2);
        	int z = d.readUnsignedByte();
            framePieces[i] = new byte[z << 2];
            for (int j = 0; j < z << 2; j++) {
                framePieces[i][j] = (byte) d.readUnsignedByte();
            }
        }

        n = d.readUnsignedShort();
        animations = new byte[n][];
        for (int i = 0; i < n; i++) {
        	// One skipped byte, then a count of two-byte pairs.
        	d.skipBytes(1);
            int z = d.readUnsignedByte();
            animations[i] = new byte[z << 1];
            d.readFully(animations[i], 0, z << 1);
        }
        
        applyRegionClip(sheet, pieceRects);
        // drawFrame does not check for missing images, so every palette slot (up to
        // 8 + 22 * team + 21) starts with the sheet's own look.
        Image[][] look = buildSheet(bands[sheet]);
        GameCanvas.images[sheet] = new Image[52][][];
        for (int i = 0; i < 52; i++) {
            GameCanvas.images[sheet][i] = look;
        }
    }

    // Palette slot of the players' sheet from kit colour codes: shirt, shorts, socks, skin,
    // hair. The placeholder bands have no use for the base palette row.
    public static final void createSprite(int slot, int baseRow, int shirtColour, int shortsColour, int socksColour, int skinColour, int hairColour) {
        GameCanvas.images[2][slot] = buildSheet(kit(shirtColour, shortsColour, socksColour, skinColour, hairColour));
    }

    private static int[] kit(int shirtColour, int shortsColour, int socksColour, int skinColour, int hairColour) {
        return new int[] {colours[shirtColour], colours[shortsColour], colours[socksColour], colours[skinColour], colours[hairColour], 0x101010, 0xF0F0F0};
    }

    // A sheet image filled band by band, then its mirrored copies for the flip slots 1 to 3
    // (h, v, both), which are the lcdui transforms 2, 1 and 3.
    private static Image[][] buildSheet(int[] rows) {
        int[] rgb = new int[rows.length << 9];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = rows[i >> 9];
        }
        Image img = Image.createRGBImage(rgb, 32, rows.length << 4, false);
        Image[][] flipImages = new Image[4][1];
        for (int f = 0; f < 4; f++) {
            flipImages[f][0] = Image.createImage(img, 0, 0, 32, rows.length << 4, (f & 1) << 1 | f >> 1);
        }
        return flipImages;
    }

    // sc holds four bytes per piece: x, y, width, height
    public final void applyRegionClip(int sheetIndex, byte[] sc) {
    	try {
    	byte[][] regions = null;
    	// Only sheets with more than one region are rewritten; otherwise sc keeps its coordinates
    	// as read.
    	if(GameCanvas.clipRegions[sheetIndex] != null && GameCanvas.clipRegions[sheetIndex].length > 1) {
    		regions = GameCanvas.clipRegions[sheetIndex];
    	}
    	
    	if(regions != null) {
	        int l = sc.length >> 2;
	        for(int j = 0; j < l; j++) {
	        	int x = sc[j << 2] & 0xff;
	        	int y = sc[(j << 2) + 1] & 0xff;
	        	int w = sc[(j << 2) + 2];
	        	int h = sc[(j << 2) + 3];
	        	
	        	int midx = x + (w >> 1);
	        	int midy = y + (h >> 1);
	        	
	        	int regionX, regionY, regionWidth, regionHeight;
	        	
	        	// find the region that contains the piece's centre
	        	int regionIndex;
	        	for(regionIndex = 0; regionIndex < regions.length; regionIndex++) {
	        		regionX = regions[regionIndex][0] & 0xff;
		        	regionY = regions[regionIndex][1] & 0xff;
		        	regionWidth = regions[regionIndex][2] & 0xff;
		        	regionHeight = regions[regionIndex][3] & 0xff;
		        	if(midx >= regionX && midy >= regionY && midx <= regionX + regionWidth && midy <= regionY + regionHeight) {
		        		break;
		        	}
	        	}
	        	
	        	// A centre outside every region falls back to region 0.
	        	if(regionIndex >= regions.length) regionIndex = 0;
	        	
	        	// Offsets are taken from the chosen region's origin.
	        	x -= regions[regionIndex][0] & 0xff;
	        	y -= regions[regionIndex][1] & 0xff;
	        	
	        	// A piece starting before the region origin is trimmed, so stored x and y never go
	        	// negative.
	        	if(x < 0) {
	        		w += x;
	        		x = 0;
	        	}
	        	if(y < 0) {
	        		h += y;
	        		y = 0;
	        	}
	        	
	        	sc[j << 2] = (byte) x;
            	sc[(j << 2) + 1] = (byte) y;
            	// Width and height must fit in five bits, since the top three bits carry the
            	// region index.
            	if(w > 31) w = 31;
            	if(h > 31) h = 31;
            	// Region index bits 3-5 go into the width byte and bits 0-2 into the height byte;
            	// region 10 with width 20 gives 52.
            	sc[(j << 2) + 2] = (byte) ((regionIndex & 0x38) << 2 | (w & 0x1f)); // region index into the width and height bytes
            	sc[(j << 2) + 3] = (byte) ((regionIndex & 0x07) << 5 | (h & 0x1f));
	        }
    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    public static final void copyFrameParts(int targetRow, int n, int z, int n2, int z2) {
        // The six ranges 0-5, 6-11, 12-17, 18-26, 27-38 and 39-47 fill all 48 bytes of the row.
        System.arraycopy(sheetData[n], 0, bakMa[targetRow], 0, 6);
        System.arraycopy(sheetData[z], 27, bakMa[targetRow], 27, 12);
        System.arraycopy(sheetData[n], 12, bakMa[targetRow], 12, 6);
        
    	System.arraycopy(sheetData[z2], 6, bakMa[targetRow], 6, 6);
    	System.arraycopy(sheetData[n2], 18, bakMa[targetRow], 18, 9);
    	System.arraycopy(sheetData[n], 39, bakMa[targetRow], 39, 9);
    }

    /**
     * The result indexes the effect slot used by drawPiece: 1 horizontal, 2 vertical, 3 both.
     */
    static final int flipFlags(boolean h, boolean v) {
        if (!h && !v) {
            return 0;
        } else if (h && !v) {
            return 1;
        } else if (!h && v) {
            return 2;
        } else {
            return 3;
        }
    }

    // The DirectGraphics manipulation that drawTiles expects; both flips are a 180 turn.
    static final int toTransform(boolean h, boolean v) {
        return h && v ? 180 : (h ? DirectGraphics.FLIP_HORIZONTAL : 0) | (v ? DirectGraphics.FLIP_VERTICAL : 0);
    }

    public static final void drawPiece(Graphics g, int sheetIndex, int paletteSlot, int regionIndex, int x, int y, int w, int h, int fxMask, int dstX, int dstY) {
        if( GameCanvas.images == null || GameCanvas.images[sheetIndex] == null || GameCanvas.images[sheetIndex][paletteSlot] == null || GameCanvas.images[sheetIndex][paletteSlot][fxMask] == null || GameCanvas.images[sheetIndex][paletteSlot][fxMask][regionIndex] == null) return;
        
        int x1, y1;

        Image img = GameCanvas.images[sheetIndex][paletteSlot][fxMask][regionIndex];
        int imageHeight = img.getHeight();
        int imageWidth = img.getWidth();
        x1 = dstX - x;
        y1 = dstY - y;
        // A mirrored image counts the source offset from the far edge: vw 64, x 10, w 8, dstX 100
        // gives 54.
        if (fxMask == 1) { // h flip
            x1 = dstX + x + w - imageWidth;
        } else if (fxMask == 2) {
            y1 = dstY + y + h - imageHeight;
        } else if (fxMask == 3) {
            x1 = dstX + x + w - imageWidth;
            y1 = dstY + y + h - imageHeight;
        }
        g.drawImage(img, x1, y1, Graphics.LEFT | Graphics.TOP);
    }
    
    public final void draw(Graphics g, int x, int y, boolean flipH, boolean flipV, int frameNumber, int paletteSlot) {
        drawFrame(g, x, y, flipH, flipV, frameNumber, paletteSlot);
    }
    
    public final void drawFrame(Graphics g, int x, int y, boolean flipH, boolean flipV, int frameNumber, int paletteSlot) {
        int imageWidth, imageHeight, pieceFlags, sourceX, pieceWidth, pieceX, pieceY, fxSlot;
        
        boolean frameFlipH = flipH;
        int sourceY;
        byte[] placements = framePieces[frameNumber];
        for (int placementOffset = 0; placementOffset < placements.length; placementOffset += 4) {
        	// Restored for each piece because the region check below may clear it.
        	flipH = frameFlipH;
        	int regionIndex = 0;
			if( (placements[placementOffset] & 0xff) == 48 && !Entity.paused && id == 122 ) continue;
			
			int piece = (placements[placementOffset] & 0xff) << 2;
			pieceFlags = placements[placementOffset + 1] & 0xff;
			
            sourceX = pieceRects[piece] & 0xff;
            sourceY = pieceRects[piece + 1] & 0xff;
            
            pieceWidth = pieceRects[piece + 2] & 0xff;
            int pieceHeight = pieceRects[piece + 3] & 0xff;

			// Only sheets of more than one region carry the region index (see applyRegionClip).
			if(GameCanvas.clipRegions[sheet] != null && GameCanvas.clipRegions[sheet].length > 1) {
				// region index is packed into the top three bits of the width and height bytes
				regionIndex = ((pieceWidth >> 2) & 0x38) | ((pieceHeight >> 5) & 0x07);
				
				if(id == 122 && regionIndex >= 8 || id == 123 && regionIndex >= 12) flipH = false;
				pieceWidth &= 0x1f;
				pieceHeight &= 0x1f;
			}
			
            Image img = GameCanvas.images[sheet][paletteSlot][0][regionIndex];
            imageWidth = img.getWidth();
            imageHeight = img.getHeight();
            
            if (sourceX + pieceWidth > imageWidth) {
                pieceWidth = imageWidth - sourceX;
            }
            if (sourceY + pieceHeight > imageHeight) {
                pieceHeight = imageHeight - sourceY;
            }
            // Pieces clamped to nothing by the image bounds are skipped.
            if (pieceWidth <= 0 || pieceHeight <= 0) {
                continue;
            }
            // Bits 0 and 1 of pieceFlags flip a single piece, combined by XOR with the whole-frame flip.
            fxSlot = flipFlags(flipH ^ (pieceFlags & 1) != 0, flipV ^ (pieceFlags & 2) != 0);
            pieceX = x;
            pieceY = y;
            if ((pieceFlags & 1) != 0) {
                pieceX -= pieceWidth - placements[placementOffset + 2];
            } else {
                pieceX += placements[placementOffset + 2];
            }
            if ((pieceFlags & 2) != 0) {
                pieceY -= pieceHeight - placements[placementOffset + 3];
            } else {
                pieceY += placements[placementOffset + 3];
            }
            if (flipH) {
                // Mirrors around x: x 50, pieceX 55, width 10 gives 35.
                pieceX = (x << 1) - pieceX - pieceWidth;
            }
            if (flipV) {
                pieceY = (y << 1) - pieceY - pieceHeight;
            }

            // clipRect only narrows, so the play area is reset before each piece.
            g.setClip(0, 0, 240, 320);

            g.clipRect(pieceX, pieceY, pieceWidth, pieceHeight);
            drawPiece(g, sheet, paletteSlot, regionIndex, sourceX, sourceY, pieceWidth, pieceHeight, fxSlot, pieceX, pieceY);
        }
        g.setClip(0, 0, 240, 320);
    }

    public final int getFrameDuration(int n, int z) {
        return (animations[n][(z << 1) + 1] & 0xff) >> 1;
    }

    public final int getFrameNumber(int n, int z) {
        // Nine-bit offset: second byte's bit 0 is bit 8, so bytes 16 and 35 give 272, and height
        // 17.
        return (animations[n][z << 1] & 0xff) + ((animations[n][(z << 1) + 1] & 1) << 8);
    }

    public final int getFrameCount(int n) {
        return animations[n].length >> 1;
    }
}
