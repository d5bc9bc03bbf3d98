package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members the
 * game calls. The flips and the 180-degree rotation are drawn with MIDP 2.0's drawRegion.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws the whole image flipped or turned by 180 degrees, as manipulation says. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean turned = (manipulation & 0x1FFF) % 360 == 180;
        boolean mirrorX = ((manipulation & FLIP_HORIZONTAL) != 0) != turned;
        boolean mirrorY = ((manipulation & FLIP_VERTICAL) != 0) != turned;
        int transform = mirrorX ? (mirrorY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (mirrorY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
