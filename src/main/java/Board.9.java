import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board extends FullCanvas implements Runnable {

    private static final int CELLS_PER_SHEET = 30;
    private static final int CURSOR_H = 12;

    public byte[] byteCode;
    // Byte in byteCode that precedes a color code (0-7) or an icon code (8-13)
    public byte codeMarker;
    public int[] colorTable;
    public short hudBase;
    public short hudStart;
    public int charSpacing = 1;
    public short[] glyphOffsets;
    public byte[] glyphData;
    public byte[] glyphWidths;
    public Image[] images;
    public int imageBase;
    public short[] cellOffsets;
    public byte[] sfxData;

    public static StringBuffer sb;
    public final byte[][] keyBindings = new byte[8][2];
    public byte blinkStep = 1;

    public Bitset defaultStyle;
    public Bitset cursorIndex2;
    public int levelCount;
    public Bitset commandMenu;

    public int cameraX;
    public int counter;
    public int ticks;
    public short[] bgmNotes;
    public short[] bgmTimes;
    public byte[] itemLengths;
    public boolean busy;
    public boolean confirmPending = false;
    public boolean hasSpecialUnits;

    private void loadData(String path, int prefixed, int suffixed) throws Exception {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        // The file stores the marker plus one.
        codeMarker = (byte) (dis.readByte() - 1);
        short byteCodeLen = dis.readShort();
        short timesLen = dis.readShort();
        hudStart = dis.readShort();
        // Cells from hudStart on are blank 30-byte slots appended after the loaded text, for
        // writing at run time.
        int cellCount = hudStart + suffixed;
        byteCode = new byte[byteCodeLen + suffixed * CELLS_PER_SHEET];
        cellOffsets = new short[cellCount];
        sfxData = new byte[cellCount];

        short offset = 0;
        int i;
        for (i = 0; i < hudStart; i++) {
            cellOffsets[i] = offset;
            sfxData[i] = dis.readByte();
            for (int j = 0; j < sfxData[i]; j++) {
                byteCode[offset++] = dis.readByte();
            }
        }
        for (i = 0; i < suffixed; i++) {
            cellOffsets[hudStart + i] = offset;
            sfxData[hudStart + i] = (byte) CELLS_PER_SHEET;
            offset += CELLS_PER_SHEET;
        }

        hudBase = dis.readShort();
        // Lines from hudBase on get 30 slots each, all -1. drawRow skips -1 slots.
        int itemCount = hudBase + prefixed;
        bgmNotes = new short[itemCount];
        itemLengths = new byte[itemCount];
        bgmTimes = new short[timesLen + prefixed * CELLS_PER_SHEET];
        short timesOffset = 0;
        for (i = 0; i < hudBase; i++) {
            bgmNotes[i] = timesOffset;
            itemLengths[i] = (byte) (dis.readByte() & 0xff);
            for (int j = 0; j < itemLengths[i]; j++) {
                bgmTimes[timesOffset++] = dis.readShort();
            }
        }
        for (i = 0; i < prefixed; i++) {
            bgmNotes[hudBase + i] = timesOffset;
            itemLengths[hudBase + i] = (byte) CELLS_PER_SHEET;
            for (int j = 0; j < itemLengths[hudBase + i]; j++) {
                bgmTimes[timesOffset++] = -1;
            }
        }
        dis.close();
    }

    private void loadFont() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/fnt"));
            short totalBytes = dis.readShort();
            byte charCount = dis.readByte();
            glyphWidths = new byte[charCount];
            glyphData = new byte[totalBytes];
            glyphOffsets = new short[charCount];
            short offset = 0;
            for (int c = 0; c < charCount; c++) {
                glyphOffsets[c] = offset;
                // Low nibble holds width minus 1, high nibble holds rectangle count minus 1.
                // Example: 0x25 gives width 6 and 3 rectangles.
                int cw = dis.readByte() & 0xff;
                glyphWidths[c] = (byte) ((cw & 15) + 1);
                int rects = (cw >> 4) + 1;
                glyphData[offset++] = (byte) rects;
                for (int r = 0; r < rects; r++) {
                    glyphData[offset++] = dis.readByte();
                    glyphData[offset++] = dis.readByte();
                }
            }
            dis.close();
        } catch (Exception e) {
            // font stays (partly) unloaded
        }
    }

    private int measureItem(int index, int startPos) {
        if (index < 0) {
            return 0;
        }
        return drawItem(null, index, startPos, 0, 0);
    }

    private int measureLine(int line) {
        return measureRange(line, 0, itemLengths[line]);
    }

    private int measureRange(int line, int startItem, int endItem) {
        return drawRow(null, line, startItem, 0, 0, endItem, 0, 0, 4);
    }

    // hAlign: 4 = no alignment, 8 = right aligned, 1 = centered
    private int drawRow(Graphics g, int line, int startItem, int color, int startPos, int endItem, int x, int y, int hAlign) {
        int offset = 0;
        // measureRange calls back here with hAlign 4, so alignment never recurses.
        if ((hAlign & 4) == 0) {
            int span = measureRange(line, startItem, endItem);
            if ((hAlign & 8) != 0) {
                offset = span;
            } else if ((hAlign & 1) != 0) {
                // Example: a span of 40 starts the row at x - 21.
                offset = span / 2 + 1;
            }
        }
        if (g != null) {
            g.setColor(color);
        }
        int width = 0;
        for (int i = startItem; i < endItem; i++) {
            if (bgmTimes[bgmNotes[line] + i] >= 0) {
                if (width > 0) {
                    width += 4;
                }
                int w = drawItem(g, bgmTimes[bgmNotes[line] + i], startPos, x + width - offset, y);
                // An item that draws nothing takes back the gap added before it, unless it is the
                // first item.
                if (w <= 0) {
                    if (i != startItem) {
                        width -= 4;
                    }
                }
                width += w;
                // startPos only skips bytes of the first drawn item.
                startPos = 0;
            }
        }
        return width;
    }

    private int drawItem(Graphics g, int index, int startPos, int x, int y) {
        return drawChars(g, byteCode, cellOffsets[index] + startPos, cellOffsets[index] + sfxData[index], x, y);
    }

    // 127 is a 4 pixel space, 126 ends the text
    private int drawChars(Graphics g, byte[] buffer, int startPos, int endPos, int x, int y) {
        int x2 = 0;
        for (int j = startPos; j < endPos; j++) {
            byte ch = buffer[j];
            if (ch == 127) {
                x2 += 4;
            } else if (ch == codeMarker) {
                // A marker as the last byte ends the text; findLineEnd treats such a cell as a
                // line break.
                if (j + 1 >= endPos) {
                    return x2;
                }
                j++;
                ch = buffer[j];
                if (ch < 8) {
                    if (g != null) {
                        g.setColor(colorTable[ch]);
                    }
                } else if (ch < 14) {
                    if (g != null) {
                        int xx = g.getClipX();
                        int xy = g.getClipY();
                        int xw = g.getClipWidth();
                        int xh = g.getClipHeight();
                        // Icons are clipped to 24x24 and drawn one pixel up with anchor 20 (TOP |
                        // LEFT), but advance only 12 pixels.
                        g.setClip(x + x2, y, 24, 24);
                        g.drawImage(images[imageBase + ch - 8], x + x2, y - 1, 20);
                        g.setClip(xx, xy, xw, xh);
                    }
                    x2 += 12;
                }
            } else if (ch == 126) {
                return x2;
            } else {
                if (x2 > 0) {
                    x2 += charSpacing;
                }
                x2 += drawGlyph(g, x + x2, y, ch);
            }
        }
        return x2;
    }

    private int getGlyphWidth(int ch) {
        return glyphWidths[ch];
    }

    private int drawGlyph(Graphics g, int x, int y, int i) {
        // 127 is a 4 pixel space with no glyph data.
        if (i == 127) {
            return 4;
        }
        if (g != null) {
            for (int j = 0; j < glyphData[glyphOffsets[i]]; j++) {
                // First rect byte packs x (high nibble) and y (low nibble). Second byte packs
                // length minus 1 shifted left once, with bit 0 set for a vertical run.
                int gx = (glyphData[glyphOffsets[i] + j * 2 + 1] & 0xff) >> 4;
                int gy = glyphData[glyphOffsets[i] + j * 2 + 1] & 15;
                int gl = glyphData[glyphOffsets[i] + j * 2 + 2] >> 1;
                if ((glyphData[glyphOffsets[i] + j * 2 + 2] & 1) == 0) {
                    g.fillRect(x + gx, y + gy, gl + 1, 1);
                } else {
                    g.fillRect(x + gx, y + gy, 1, gl + 1);
                }
            }
        }
        return glyphWidths[i];
    }

    private int drawCell(Graphics g, int index, int x, int y, int hAlign, int color) {
        return drawRow(g, index, 0, color, 0, itemLengths[index], x, y, hAlign);
    }

    private int drawNumber(Graphics g, int number, int x, int y, int r, boolean showSign, int color) {
        sb.delete(0, sb.length());
        sb.append(String.valueOf(Math.abs(number)));
        int digit = 10;
        if (number < 0) {
            digit = 11;
        }
        int total = 0;
        if (r != 4) {
            if (showSign) {
                total = getGlyphWidth(digit) + charSpacing;
            }
            for (int i = 0; i < sb.length(); i++) {
                total += getGlyphWidth(sb.charAt(i) - 48) + charSpacing;
            }
            // Drops the spacing added after the last glyph. r uses the same 4/8/1 flags as hAlign.
            total -= charSpacing;
            if (r == 8) {
                x -= total;
            } else if (r == 1) {
                x -= total / 2;
            }
        }
        total = 0;
        if (g != null) {
            g.setColor(color);
        }
        if (showSign) {
            total += drawGlyph(g, x + total, y, digit);
            total += charSpacing;
        }
        for (int i = 0; i < sb.length(); i++) {
            total += drawGlyph(g, x + total, y, sb.charAt(i) - 48);
            total += charSpacing;
        }
        return total - charSpacing;
    }

    // Find last color tag in src, return palette color or -1.
    private int findColor(int src) {
        int color = -1;
        short off = cellOffsets[src];
        int len = sfxData[src];
        // Scans backwards, so the last color tag in the cell wins.
        for (int j = len - 1; j >= 0; j--) {
            if (byteCode[off + j] == codeMarker && j + 1 < len && byteCode[off + j + 1] < 8) {
                color = colorTable[byteCode[off + j + 1]];
                break;
            }
        }
        return color;
    }

    // Draws wrapped lines until maxHeight is passed; returns the item to go on from, or -1 when all were drawn.
    private short drawTextBox(Graphics g, int src, int startItem, int xOffset, int y, int boxWidth, int maxHeight, int hAlign, int fallbackColor) {
        int lineY = 0;
        int ti;
        // Walks back over earlier items so a box continued from startItem resumes in the last
        // color tag set before it.
        for (ti = startItem - 1; ti >= 0; ti--) {
            int c = findColor(bgmTimes[bgmNotes[src] + ti]);
            if (c >= 0) { fallbackColor = c; break; }
        }
        if (g != null) g.setColor(fallbackColor);
        // A row may start at exactly maxHeight, so rows are drawn until lineY passes it.
        while (lineY <= maxHeight) {
            int beforeLine = startItem;
            startItem = findLineEnd(src, startItem, boxWidth);
            // ti is reused here as the row color. Without a Graphics it falls back to 0xFFFFFF,
            // which only matters for measuring.
            ti = 16777215;
            if (g != null) ti = g.getColor();
            drawRow(g, src, beforeLine, ti, 0, startItem, xOffset, y + lineY, hAlign);
            lineY += CURSOR_H;
            if (startItem >= itemLengths[src]) return -1;
        }
        return (short)startItem;
    }

    private int findLineEnd(int src, int startItem, int boxWidth) {
        int cur = 0;
        int j = startItem;
        while (j < itemLengths[src]) {
            // The 4 pixel gap is counted before every item but the first on the line, matching
            // drawRow's spacing.
            if (j != startItem) cur += 4;
            cur += measureItem(bgmTimes[bgmNotes[src] + j], 0);
            if (cur > boxWidth) return j;
            // A cell whose last byte is codeMarker forces a break after it, even when the next
            // item would still fit.
            if (j > startItem && bgmTimes[bgmNotes[src] + j - 1] >= 0) {
                int prevCell = bgmTimes[bgmNotes[src] + j - 1];
                if (byteCode[cellOffsets[prevCell] + sfxData[prevCell] - 1] == codeMarker) return j;
            }
            j++;
        }
        return j;
    }

    private int countLines(int src, int boxWidth) {
        int count = 0;
        int start = 0;
        while (start < itemLengths[src]) {
            int next = findLineEnd(src, start, boxWidth);
            // Stops when a single item is wider than boxWidth, so such an item and any after it
            // are not counted.
            if (next == start) break;
            count++;
            start = next;
        }
        return count;
    }

    private int writeNumber(int index, int pos, int value, boolean showSign, byte terminator) {
        if (showSign) {
            // Glyph 11 is used for negative values and glyph 10 otherwise, as in drawNumber.
            byteCode[cellOffsets[index] + pos] = (byte) (value < 0 ? 11 : 10);
            pos++;
        }
        sb.delete(0, sb.length());
        sb.append(Math.abs(value));
        int i;
        for (i = 0; i < sb.length() && pos + i < sfxData[index]; i++) {
            byteCode[cellOffsets[index] + pos + i] = (byte) (sb.charAt(i) - 48);
        }
        byteCode[cellOffsets[index] + pos + i] = terminator;
        // The count always includes the sign and terminator, even when digits were clipped.
        // Example: -7 with a sign writes 11, 7, terminator and returns 3.
        return showSign ? sb.length() + 2 : sb.length() + 1;
    }

    private int appendItems(int index, int dstIndex, int dstPos, byte terminator) {
        int i;
        int j = -1;
        for (i = 0; i < itemLengths[index]; i++) {
            short cell = bgmTimes[bgmNotes[index] + i];
            // j starts at -1, so the first item lands at dstPos; each later item skips the
            // previous item's bytes plus its 127 separator. Example: items of 3 and 2 bytes from 0
            // fill 0-2, 127 at 3, then 4-5.
            dstPos += j + 1;
            for (j = 0; j < sfxData[cell] && dstPos + j < sfxData[dstIndex]; j++) {
                byteCode[cellOffsets[dstIndex] + dstPos + j] = byteCode[cellOffsets[cell] + j];
            }
            byteCode[cellOffsets[dstIndex] + dstPos + j] = 127;
        }
        // This overwrites the separator after the last item. In the 3 and 2 byte example the
        // terminator goes at 6 and 7 is returned.
        byteCode[cellOffsets[dstIndex] + dstPos + j] = terminator;
        return dstPos + j + 1;
    }

    /**
     * Copies cell indices, not text, so both lines then share the same cells. Leftover dst slots
     * become -1.
     */
    private void copyItemRefs(int src, int dst) {
        int i;
        for (i = 0; i < itemLengths[src] && i < itemLengths[dst]; i++) {
            bgmTimes[bgmNotes[dst] + i] = bgmTimes[bgmNotes[src] + i];
        }
        for (; i < itemLengths[dst]; i++) {
            bgmTimes[bgmNotes[dst] + i] = -1;
        }
    }

    private void fillRange(int index, byte ch, int start, int len, byte terminator) {
        int i;
        for (i = 0; i < len; i++) {
            // If the range reaches the cell end, this returns without writing a terminator.
            if (start + i >= sfxData[index]) {
                return;
            }
            byteCode[cellOffsets[index] + start + i] = ch;
        }
        byteCode[cellOffsets[index] + start + i] = terminator;
    }

    private void writeDigits(String s, int dstIndex, int dstRow, int pos, byte terminator) {
        int i = 0;
        int dstCell = bgmTimes[bgmNotes[dstIndex] + dstRow];
        for (i = 0; i < s.length() && i < sfxData[dstCell] - 1; i++) {
            char c = s.charAt(i);
            // Characters other than '0'-'9' are written as code 43.
            byte b = 43;
            if (c >= 48 && c <= 57) {
                b = (byte) (c - 48);
            }
            byteCode[cellOffsets[dstCell] + pos + i] = b;
        }
        byteCode[cellOffsets[dstCell] + pos + i] = terminator;
    }
}
