// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what Board calls.
package com.nokia.mid.ui;

/** Extra drawing operations on a Graphics. */
public interface DirectGraphics {

    /**
     * Draws width x height pixels of the format (4444: 16-bit ARGB, 4 bits each) from pixels[offset], scanlength values a row,
     * at (x, y). With transparency false the alpha of each pixel is ignored.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
