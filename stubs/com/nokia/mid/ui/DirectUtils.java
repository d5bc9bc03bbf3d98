package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member the
 * game calls, wrapping a MIDP 2.0 Graphics.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
