import java.io.DataInputStream;
import java.io.IOException;

import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData {

    public static SpriteData[] sprites;

    int id;
    private int sheet;
    private byte[] sc;
    private byte[][] ghostMode;
    private byte[][] parts;
    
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
        sc = new byte[n << 2];
        for (int i = 0; i < n; i++) {
            sc[i << 2] = (byte) d.readUnsignedByte();
            sc[(i << 2) + 1] = (byte) d.readUnsignedByte();
            sc[(i << 2) + 2] = (byte) d.readUnsignedByte();
            sc[(i << 2) + 3] = (byte) d.readUnsignedByte();
        }
        
        n = d.readUnsignedShort();
        ghostMode = new byte[n][];
        for (int i = 0; i < n; i++) {
        	// Each entry starts with two skipped bytes, then a count of four-byte records.
        	d.skipBytes(2);
        	int z = d.readUnsignedByte();
            ghostMode[i] = new byte[z << 2];
            for (int j = 0; j < z << 2; j++) {
                ghostMode[i][j] = (byte) d.readUnsignedByte();
            }
        }

        n = d.readUnsignedShort();
        parts = new byte[n][];
        for (int i = 0; i < n; i++) {
        	// One skipped byte, then a count of two-byte pairs.
        	d.skipBytes(1);
            int z = d.readUnsignedByte();
            parts[i] = new byte[z << 1];
            d.readFully(parts[i], 0, z << 1);
        }
        
        applyRegionClip(sheet, sc);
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
    public static final void createSprite(int slot, int baseRow, int c1, int c2, int c3, int c4, int c5) {
        GameCanvas.images[2][slot] = buildSheet(kit(c1, c2, c3, c4, c5));
    }

    private static int[] kit(int c1, int c2, int c3, int c4, int c5) {
        return new int[] {colours[c1], colours[c2], colours[c3], colours[c4], colours[c5], 0x101010, 0xF0F0F0};
    }

    // A sheet image filled band by band, then its mirrored copies for the flip slots 1 to 3
    // (h, v, both), which are the lcdui transforms 2, 1 and 3.
    private static Image[][] buildSheet(int[] rows) {
        int[] rgb = new int[rows.length << 9];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = rows[i >> 9];
        }
        Image img = Image.createRGBImage(rgb, 32, rows.length << 4, false);
        Image[][] fx = new Image[4][1];
        for (int f = 0; f < 4; f++) {
            fx[f][0] = Image.createImage(img, 0, 0, 32, rows.length << 4, (f & 1) << 1 | f >> 1);
        }
        return fx;
    }

    // sc holds four bytes per piece: x, y, width, height
    public final void applyRegionClip(int i, byte[] sc) {
    	int d = i;
    	try {
    	byte[][] regions = null;
    	// Only sheets with more than one region are rewritten; otherwise sc keeps its coordinates
    	// as read.
    	if(GameCanvas.clipRegions[d] != null && GameCanvas.clipRegions[d].length > 1) {
    		regions = GameCanvas.clipRegions[d];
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
	        	
	        	int x2, y2, w2, h2;
	        	
	        	// find the region that contains the piece's centre
	        	int regid;
	        	for(regid = 0; regid < regions.length; regid++) {
	        		x2 = regions[regid][0] & 0xff;
		        	y2 = regions[regid][1] & 0xff;
		        	w2 = regions[regid][2] & 0xff;
		        	h2 = regions[regid][3] & 0xff;
		        	if(midx >= x2 && midy >= y2 && midx <= x2 + w2 && midy <= y2 + h2) {
		        		break;
		        	}
	        	}
	        	
	        	// A centre outside every region falls back to region 0.
	        	if(regid >= regions.length) regid = 0;
	        	
	        	// Offsets are taken from the chosen region's origin.
	        	x -= regions[regid][0] & 0xff;
	        	y -= regions[regid][1] & 0xff;
	        	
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
            	sc[(j << 2) + 2] = (byte) ((regid & 0x38) << 2 | (w & 0x1f)); // regio en lengte instoppen
            	sc[(j << 2) + 3] = (byte) ((regid & 0x07) << 5 | (h & 0x1f));
	        }
    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    public static final void copyFrameParts(int width, int n, int z, int n2, int z2) {
        // The six ranges 0-5, 6-11, 12-17, 18-26, 27-38 and 39-47 fill all 48 bytes of the row.
        System.arraycopy(sheetData[n], 0, bakMa[width], 0, 6);
        System.arraycopy(sheetData[z], 27, bakMa[width], 27, 12);
        System.arraycopy(sheetData[n], 12, bakMa[width], 12, 6);
        
    	System.arraycopy(sheetData[z2], 6, bakMa[width], 6, 6);
    	System.arraycopy(sheetData[n2], 18, bakMa[width], 18, 9);
    	System.arraycopy(sheetData[n], 39, bakMa[width], 39, 9);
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

    public static final void drawPiece(Graphics g, int id, int n, int i, int x, int y, int w, int h, int fxMask, int dstX, int dstY) {
        if( GameCanvas.images == null || GameCanvas.images[id] == null || GameCanvas.images[id][n] == null || GameCanvas.images[id][n][fxMask] == null || GameCanvas.images[id][n][fxMask][i] == null) return;
        
        int x1, y1;

        Image img = GameCanvas.images[id][n][fxMask][i];
        int vh = img.getHeight();
        int vw = img.getWidth();
        x1 = dstX - x;
        y1 = dstY - y;
        // A mirrored image counts the source offset from the far edge: vw 64, x 10, w 8, dstX 100
        // gives 54.
        if (fxMask == 1) { // h flip
            x1 = dstX + x + w - vw;
        } else if (fxMask == 2) {
            y1 = dstY + y + h - vh;
        } else if (fxMask == 3) {
            x1 = dstX + x + w - vw;
            y1 = dstY + y + h - vh;
        }
        g.drawImage(img, x1, y1, Graphics.LEFT | Graphics.TOP);
    }
    
    public final void draw(Graphics g, int x, int y, boolean h, boolean v, int f, int c) {
        drawFrame(g, x, y, h, v, f, c);
    }
    
    public final void drawFrame(Graphics g, int x, int y, boolean h, boolean v, int f, int c) {
        int x1, y1, s, n, i, xi, yi, m;
        
        boolean bkh = h;
        int z;
        byte[] ii = ghostMode[f];
        int j = sheet;
		outloop:
        for (int m2 = 0; m2 < ii.length; m2 += 4) {
        	// Restored for each piece because the region check below may clear it.
        	h = bkh;
        	int mt = 0;
			if( (ii[m2] & 0xff) == 48 && !Entity.paused && id == 122 ) continue outloop;
			
			int piece = (ii[m2] & 0xff) << 2;
			s = ii[m2 + 1] & 0xff;
			
            n = sc[piece] & 0xff;
            z = sc[piece + 1] & 0xff;
            
            i = sc[piece + 2] & 0xff;
            int h2 = sc[piece + 3] & 0xff;

			// Only sheets of more than one region carry the region index (see applyRegionClip).
			if(GameCanvas.clipRegions[j] != null && GameCanvas.clipRegions[j].length > 1) {
				// region index is packed into the top three bits of the width and height bytes
				mt = ((i >> 2) & 0x38) | ((h2 >> 5) & 0x07);
				
				if(id == 122 && mt >= 8 || id == 123 && mt >= 12) h = false;
				i &= 0x1f;
				h2 &= 0x1f;
			}
			
            Image img = GameCanvas.images[j][c][0][mt];
            x1 = img.getWidth();
            y1 = img.getHeight();
            
            if (n + i > x1) {
                i = x1 - n;
            }
            if (z + h2 > y1) {
                h2 = y1 - z;
            }
            // Pieces clamped to nothing by the image bounds are skipped.
            if (i <= 0 || h2 <= 0) {
                continue outloop;
            }
            x1 = x;
            y1 = y;
            // Bits 0 and 1 of s flip a single piece, combined by XOR with the whole-frame flip.
            m = flipFlags(h ^ (s & 1) != 0, v ^ (s & 2) != 0);
            xi = x1;
            yi = y1;
            if ((s & 1) != 0) {
                xi -= i - ii[m2 + 2];
            } else {
                xi += ii[m2 + 2];
            }
            if ((s & 2) != 0) {
                yi -= h2 - ii[m2 + 3];
            } else {
                yi += ii[m2 + 3];
            }
            if (h) {
                // Mirrors around x: x 50, xi 55, width 10 gives 35.
                xi = (x1 << 1) - xi - i;
            }
            if (v) {
                yi = (y1 << 1) - yi - h2;
            }

            // clipRect only narrows, so the play area is reset before each piece.
            g.setClip(0, 0, 240, 320);

            g.clipRect(xi, yi, i, h2);
            drawPiece(g, j, c, mt, n, z, i, h2, m, xi, yi);
        }
        g.setClip(0, 0, 240, 320);
    }

    public final int getPartHeight(int n, int z) {
        int a = (parts[n][(z << 1) + 1] & 0xff) >> 1;
        return a;
    }

    public final int getPartOffset(int n, int z) {
        // Nine-bit offset: second byte's bit 0 is bit 8, so bytes 16 and 35 give 272, and height
        // 17.
        int a = (parts[n][z << 1] & 0xff) + (((parts[n][(z << 1) + 1] & 1) << 8));
        return a;
    }

    public final int getPartCount(int n) {
        return parts[n].length >> 1;
    }
}
