// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what Board calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Hands out the DirectGraphics of a Graphics. */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // The manipulation argument is ignored and every format is read as 4444 ARGB. Nokia's
            // flips and rotates, and takes other formats.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                // Only the part inside the clip is drawn: MicroEmulator's drawRGB does not clip.
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (left >= right || top >= bottom) {
                    return;
                }
                int w = right - left;
                int[] argb = new int[w * (bottom - top)];
                for (int row = top; row < bottom; row++) {
                    for (int col = left; col < right; col++) {
                        int p = pixels[offset + (row - y) * scanlength + col - x] & 0xFFFF;
                        int a = transparency ? (p >> 12) & 15 : 15;
                        argb[(row - top) * w + col - left] =
                                (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                    }
                }
                g.drawRGB(argb, 0, w, left, top, w, bottom - top, transparency);
            }
        };
    }
}
