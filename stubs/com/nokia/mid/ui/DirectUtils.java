// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what Board calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Hands out the DirectGraphics of a Graphics. */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                        int a = transparency ? (p >> 12) & 15 : 15;
                        int r = (p >> 8) & 15;
                        int gr = (p >> 4) & 15;
                        int b = p & 15;
                        argb[row * width + col] = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
                    }
                }
                g.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
