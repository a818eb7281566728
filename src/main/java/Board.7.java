import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Board extends FullCanvas implements Runnable {
    public int[] bitValues;

    public boolean paused;
    public static long frameClock;
    public Bitset defaultStyle;
    public Bitset cursorLayer;
    public Bitset commandMenu;
    public Bitset fontStyle;
    public Bitset listMenu;
    public int cursorIndex2;
    public final byte[][] moveTable;
    public final byte[][] dirTable;

    public Player[] units;
    public byte[] moveBuffer;
    public int focusCol;
    public int selectedIndex;
    public int menuSelection;
    public Player currentItem;
    public int detailRow;
    public final byte[][] slotData;
    public byte[][][] boardData;
    public final byte[][] cellCosts;
    public static int lastInput2;
    public byte pendingCommand;
    public int hoverX;
    public int gameSlot;
    public int lastSlot;
    public boolean hintsOn;
    public SelectionGroup[] sprites;
    public int cameraX;
    public Image[] images;
    public int viewX;
    public int cursorX;
    public int cursorY;
    public int dialogLine;
    public short mapWidth;
    public short mapHeight;
    public int animOffset;
    public int enemyCount;
    public int allyCount;
    public int alertLevel;
    public short menuStep;
    public short[][][][] animFrames;
    public short[] dataOffsets;
    public short[][] bonusTable;
    public Vector[] activeLists;
    public short[][][] drawCommands;
    public int itemCount;
    public int cursorIndex;
    public int lineIndex;
    public int activeUnit;
    public int lineCount;
    public byte mask;
    public int[] palette;
    public final int[] frameBases;
    public byte[][] dataBlocks;
    public short[] blockSizes;
    public int checkCountA;
    public int animFrame;
    public final byte[][] pathMap;
    public final byte[][] moveMap;
    public byte[][][] animData;
    private byte[] chunkBuf;
    private static int imageLength;
    private byte[] paletteBuffer;
    private static int frameSkip;
    public int[] offsets;
    private byte[] rowTemp;
    private int fontOffset;
    private int fontWidth;
    private int costA;
    private int panelY;
    private int charSpacing2;
    private byte[] flags;
    private short cachedLevel;
    private static short lastChoice;

    public RecordStore recordStore;
    public int[] flagMasks;
    public short[] cellOffsets;
    public byte[] byteCode;

    {
        this.bitValues = new int[]{
            1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024
        };
        this.moveTable = new byte[10][2];
        this.dirTable = new byte[2][2];
        this.slotData = new byte[20][4];
        this.cellCosts = new byte[][]{
            {0, 1},
            {-1, 2},
            {3, 3},
            {0, 1},
            {0, Byte.MAX_VALUE},
            {0, 1},
            {0, 1},
            {1, 2},
            {0, Byte.MAX_VALUE},
            {0, Byte.MAX_VALUE}
        };
        this.dataOffsets = new short[10];
        this.bonusTable = new short[2][6];
        this.activeLists = new Vector[10];
        this.drawCommands = new short[0][][];
        this.palette = new int[]{
            16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415,
            10502410
        };
        this.frameBases = new int[]{
            81, 84, 87, 90, 93, 96, 99, 102, 103, 104, 105
        };
        this.dataBlocks = new byte[11][];
        this.blockSizes = new short[11];
        this.pathMap = new byte[8][25];
        this.moveMap = new byte[8][25];
        this.animData = new byte[7][3][];
        this.chunkBuf = new byte[12300];
        this.paletteBuffer = new byte[130];
        this.offsets = new int[10];
        this.rowTemp = new byte[120];
        // MIDP Graphics anchors, picked by a command's [6]: LEFT, RIGHT, HCENTER, TOP|LEFT,
        // TOP|RIGHT, BOTTOM|LEFT, BOTTOM|RIGHT, HCENTER|VCENTER.
        this.flagMasks = new int[]{
            4, 8, 1, 20, 24, 36, 40, 3
        };
    }

    /**
     * Each command is [opcode, value, x, y, w or x2, h or y2 or colour index, anchor or colour
     * index]. A negative value skips the command, except for opcode 6, where it is a number to
     * print.
     */
    private void renderCommands(Graphics b, short[][] commands) {
        for (int i = 0; i < commands.length; i++) {
            if ((commands[i][1] < 0) && (commands[i][0] != 6)) {
                b.setClip(0, 0, 208, 208);
                continue;
            }

            switch (commands[i][0]) {
                case 1:
                    b.drawImage(this.images[commands[i][1]], commands[i][2], commands[i][3],
                            flagMasks[commands[i][6]]);
                    break;
                case 2:
                    drawItemAligned(b, commands[i][1], commands[i][2], commands[i][3],
                            flagMasks[commands[i][6]], palette[commands[i][5]]);
                    break;
                case 4:
                    drawTextBox(b, commands[i][1], 0, commands[i][2], commands[i][3], commands[i][4],
                            commands[i][5], flagMasks[commands[i][6]], 16777215);
                    break;
                case 5:
                    drawNumber(b, commands[i][1], commands[i][2], commands[i][3],
                            flagMasks[commands[i][6]], false, palette[commands[i][5]]);
                    break;
                case 6:
                    // Zero prints nothing.
                    if (commands[i][1] != 0) {
                        drawNumber(b, commands[i][1], commands[i][2], commands[i][3],
                                flagMasks[commands[i][6]], true, palette[commands[i][5]]);
                    }
                    break;
                case 7:
                    for (int j = 0; (j < 5); j++) {
                        // Value runs 0 to 5: that many icons from images[13 + j], and images[12]
                        // for the rest, 14 px apart.
                        if (j < commands[i][1]) {
                            b.drawImage(this.images[13 + j], (commands[i][2] + (14 * j)), commands[i][3],
                                    flagMasks[commands[i][6]]);
                        } else {
                            b.drawImage(this.images[12], (commands[i][2] + (14 * j)), commands[i][3],
                                    flagMasks[commands[i][6]]);
                        }
                    }
                    break;
                case 8:
                    b.setColor(palette[commands[i][6]]);
                    b.drawLine(commands[i][2], commands[i][3], commands[i][4],
                            commands[i][5]);
                    break;
                case 9:
                    b.setColor(palette[commands[i][5]]);
                    drawItem(b, animOffset + commands[i][1], 0, commands[i][2], commands[i][3]);
                    break;
                case 10:
                    drawUnit(b, commands[i][1], commands[i][2], commands[i][3]);
                    break;
                case 11:
                    b.drawImage(this.images[commands[i][1]], commands[i][2], commands[i][3], 20);
                    if (commands[i][4] != 0) {
                        int iconIndex = 20;
                        
                        // Icon 20 is used for positive values and 18 for negative ones, with its
                        // right edge 12 px inside x + 80.
                        if (commands[i][4] < 0) {
                            iconIndex = 18;
                        }
                        
                        b.drawImage(this.images[iconIndex], commands[i][2] + 80 - 12,
                                commands[i][3] + 3, 24);
                    }
                    break;
                case 12:
                    b.setColor(palette[commands[i][6]]);
                    b.drawRect(commands[i][2], commands[i][3], 105, 9);
                    // The filled part is total minus pending, and the pending part follows it in a
                    // second colour. For example, 10 and 3 fill barWidth(7) and then barWidth(3).
                    // The outline is redrawn so it stays on top.
                    b.fillRect(commands[i][2], commands[i][3], barWidth(commands[i][4] - commands[i][5]), 9);
                    if (commands[i][5] > 0) {
                        b.setColor(11184810);
                        b.fillRect(commands[i][2] + barWidth(commands[i][4] - commands[i][5]),
                                commands[i][3], barWidth(commands[i][5]), 9);
                    }
                    b.setColor(palette[commands[i][6]]);
                    b.drawRect(commands[i][2], commands[i][3], 105, 9);
                    break;
                case 14:
                    short unitIndex = commands[i][1];
                    drawCellSprite(b, commands[i][2], commands[i][3], this.units[unitIndex].stats[4],
                            this.units[unitIndex].getPosition(true), this.units[unitIndex].stats[3], flagMasks[commands[i][6]]);
                    break;
                default:
                    // A value above 1 fills with palette[8] and then outlines. A value of 1 fills
                    // only, since the break leaves the switch. A value of 0 outlines only.
                    if (commands[i][1] > 1) {
                        b.setColor(palette[8]);
                        b.fillRect(commands[i][2], commands[i][3], commands[i][4] - 1, commands[i][5] - 1);
                        b.setColor(palette[commands[i][6]]);
                    } else {
                        b.setColor(palette[commands[i][6]]);
                        if (commands[i][1] == 1) {
                            b.fillRect(commands[i][2], commands[i][3], commands[i][4] - 1, commands[i][5] - 1);
                            break;
                        }
                    }
                    b.drawRect(commands[i][2], commands[i][3], commands[i][4] - 1, commands[i][5] - 1);
            }

            // The clip is reset after every command because sprite drawing leaves a narrow clip
            // behind.
            b.setClip(0, 0, 208, 208);
        }
    }

    private void drawSelectionBar(Graphics g) {
        // Each visible line is 17 px. For example, cursorIndex 5 with lineIndex 3 puts the bar at
        // y 81.
        int b = ((this.cursorIndex - this.lineIndex)*17);

        g.setColor(palette[9]);
        g.drawRect(4, (47+b), 199, 15);
        g.drawImage(this.images[63], 6, (47+b+1), 24);
        g.drawImage(this.images[63], 201, (47+b+1), 20);
    }

    private int selectMenuItem(int action) {
        // Wraps to 0..2: any value of 3 or more becomes 0, and any negative becomes 2.
        if (action >= 3) {
            action = 0;
        } else if (action < 0) {
            action = 2;
        }

        resetCursor();
        buildSelectionDetail(this.activeUnit);
        this.drawCommands[2][0][1] = (short) (155 + action);
        this.drawCommands[2][0][5] = 0;
        // A negative value hides this command in renderCommands.
        this.drawCommands[2][1][1] = -1;
        this.itemCount = 6;

        switch (action) {
            case 0:
                buildUnitSlots(this.activeUnit);
                computeAttackRange(this.units[this.activeUnit].equipment[this.cursorIndex]);
                break;
            case 1:
                buildItemList(this.activeUnit);
                cancelAction();
                break;
            case 2:
                buildUnitDetail(this.activeUnit);
                confirmAction();
        }

        return action;
    }

    private int advanceSelection(int lstpoint) {
        int steping = 0;
        while (steping < 4) {
            steping++;
            
            this.lineCount = (this.lineCount + lstpoint);

            if (this.lineCount >= 4) {
                this.lineCount = 0;
            } else if (this.lineCount < 0) {
                this.lineCount = 3;
            }
            // Groups 0 to 2 with nothing alive are skipped. Group 3 is always accepted, so the
            // loop takes at most 4 steps.
            if ((this.lineCount < 3) && (this.sprites[this.lineCount].countAlive() <= 0)) {
                continue;
            }
            break;
        }
        
        this.drawCommands[2][0][1] = (short) (525 + this.lineCount);

        resetCursor();
        countItemTypes(this.lineCount < 3 ? this.lineCount : -1);
        nextTurn();
        return this.lineCount;
    }

    private static void drawVerticalBar(Graphics b, int x, int y, int w, int h, int index, int maxIndex, int color) {
        int step = h - w;
        int hstep = w / 2;
        b.setColor(color);
        b.drawLine(x, y + hstep, x, y + step);
        // maxIndex must be at least 2; at 1 the division throws ArithmeticException. For example,
        // h 50, w 6 and index 2 of 5 give a travel of 44 and a thumb at y + 22.
        b.fillRect((x - hstep), (y + ((step * index) / (maxIndex - 1))),
                w, w);
    }

    private void drawCellSprite(Graphics g, int x, int y, int type, int stage, int owner, int maskId) {
    	// Types 7 and up have one image each in frameBases, so they have no per-owner copies.
    	if (type >= 7) {
            owner = 0;
        }
    	
        // dataBlocks[type] holds 4-byte frame rectangles (source x, source y, width, height)
        // starting at 0. From blockSizes[type] on, it holds one 3-byte entry per stage: frame
        // index, x offset, y offset. All bytes are read unsigned.
        int pidx = (this.dataBlocks[type][(this.blockSizes[type] + (stage * 3) + 0)] & 0xFF);
        // With the RIGHT anchor bit (8), the x offset becomes minus the frame width, so the
        // frame's right edge lands on x. Bit 0x20 (BOTTOM) does the same for y.
        int pindex = (((maskId & 8) == 0
                ? this.dataBlocks[type][(this.blockSizes[type] + (stage * 3) + 1)] & 0xFF: -(this.dataBlocks[type][(pidx * 4) + 2] & 0xFF))
        );
        int i = (((maskId & 0x20) == 0
                ? this.dataBlocks[type][(this.blockSizes[type] + (stage * 3) + 2)] & 0xFF: -(this.dataBlocks[type][(pidx * 4) + 3] & 0xFF))
        );
        
        // Clipping to the frame and shifting the whole sheet back by the frame's source position
        // leaves only that frame visible.
        g.setClip((x + pindex), (y + i),
                this.dataBlocks[type][(pidx * 4) + 2] & 0xFF,
                this.dataBlocks[type][(pidx * 4) + 3] & 0xFF);
        
        g.drawImage(this.images[this.frameBases[type] + owner], (x + pindex) - (this.dataBlocks[type][(pidx * 4) + 0] & 0xFF),
                (y + i) - (this.dataBlocks[type][(pidx * 4) + 1] & 0xFF), 20);
        
        g.setClip(0, 0, 208, 208);
    }

    private final void resumeGame() {
        if (!loadGame(true)) {
            this.hoverX = 1;
            this.mask = 0;
            restartLevel();
        }
    }

    private final boolean checkRuleViolation() {
        // moveMap rules are checked first, so when both sets match, menu 490 wins.
        if (anyRuleMatches(this.moveMap, this.animFrame)) {
            setMenu((short) 490);
            return true;
        }

        if (anyRuleMatches(this.pathMap, this.checkCountA)) {
            setMenu((short) 491);
            return true;
        }

        return false;
    }

    private final boolean anyRuleMatches(byte[][] rules, int count) {
        // count must not exceed the number of rule rows. A count of 0 never matches.
        for (int i = (count - 1); i >= 0; i--) {
            if (ruleMatches(rules[i])) {
                return true;
            }
        }

        return false;
    }

    private final boolean ruleMatches(byte[] rule) {
        // rule[0] is the length byte stored by readRecords. All conditions must hold. Opcode 1
        // needs the unit's stats[26] to be 4. Opcode 2 needs the slot's [3] to equal the next
        // byte. Opcode 4 needs the threshold not to exceed cameraX. A rule with no conditions
        // matches.
        for (int end = rule[0], i = 1; i < end;) {
            switch (rule[i++]) {
                case 1:
                    if (this.units[rule[i++]].stats[26] != 4) {
                        return false;
                    }
                    break;
                case 2:
                    if ((this.slotData[rule[i++]][3] != rule[i++])) {
                        return false;
                    }
                    break;
                case 4:
                    if (rule[i++] > this.cameraX) {
                        return false;
                    }
            }
        }

        return true;
    }

    private static void readRecords(DataInputStream in, byte[][] dest, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            // A length above 127 reads as negative and yields an empty record. dest[i] needs room
            // for length + 1 bytes.
            byte length = in.readByte();
            dest[i][0] = length;
            for (int j = 0; j < length; j++) {
                dest[i][j + 1] = in.readByte();
            }
        }
    }

    private final boolean isItemUsedByRule(int itemId) {
        for (int i = 0; i < this.animFrame; i++) {
            int j = 1;
            while (j < this.moveMap[i][0]) {
                // Uses the same encoding as ruleMatches. Case 2 falls through into case 4 so that
                // both of its operands are skipped.
                switch (this.moveMap[i][j++]) {
                    case 1:
                        if ((this.moveMap[i][j++]) == itemId) {
                            return true;
                        }
                        break;
                    case 2:
                        j++;
                    case 4:
                        j++;
                }
            }
        }

        return false;
    }

    /**
     * Lengths go into statics that later calls rely on: loadImage, copyIntoBuffer and the
     * createImage calls. Read failures are swallowed, which can leave a buffer partly refreshed.
     * chunkBuf holds at most 12300 bytes and paletteBuffer 130.
     */
    private void readChunk(DataInputStream stream, int index) {
        switch (index) {
            case 0:
                try {
                    imageLength = stream.readInt();
                    readExactly(stream, this.chunkBuf, imageLength);
                } catch (Exception ignore) {
                }
                break;
            case 1: {
                try {
                    frameSkip = stream.readInt();
                    readExactly(stream, this.paletteBuffer, frameSkip);
                } catch (Exception ignore) {
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * chunkSize picks the chunk kind for readChunk (0 image, 1 palette), not a byte count. Any
     * exception is swallowed.
     */
    private void loadResource(String path, int chunkSize) {
        DataInputStream in;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(path));
            readChunk(in, chunkSize);
            in.close();
        } catch (Exception ignore) {
        }
    }

    // Reverses each pixel row in place, skipping the leading filter byte of every row.
    private void decodeRows(byte[] data, int map, boolean eof) {
        // A cached offset of 0 means the file has not been scanned yet. Each map's offset is
        // computed once and reused on later loads.
        if (this.offsets[map] == 0) {
            int i = findDataEnd(data);
            this.offsets[map] = i;
        }

        int b = this.offsets[map];
        int w = readIntBE(data, 16);
        int h = readIntBE(data, 20);

        // Row stride is w + 1, a filter byte plus one byte per pixel. rowTemp limits w to 120.
        for (int y = 0; y < h; y++) {
            b++;
            int j = b;

            for (int x = 0; x < w; x++, b++) {
                this.rowTemp[(w - x - 1)] = data[b];
            }

            System.arraycopy(this.rowTemp, 0, data, j, w);
        }

        int s = this.offsets[map] + (w + 1) * h;
        int e = imageLength - 16;

        if (eof) {
            e += 8;
        }

        // Moves 8 bytes from the file's tail (imageLength - 16, or imageLength - 8 when eof) to
        // just past the last row. For example, offsets 50, w 10 and h 4 give s = 94.
        System.arraycopy(data, e, data, s, 8);
    }

    // Walks the PNG chunks until the IDAT chunk and returns the offset of its first row.
    private int findDataEnd(byte[] data) {
        // Offset 33 is the 8-byte PNG signature plus the 25-byte IHDR chunk. Width and height come
        // from IHDR at bytes 16 and 20.
        int offset = 33;
        int chunkLength = 0;

        do {
            offset = offset + chunkLength;
            // The extra 4 skips the chunk's CRC. If no matching chunk exists, the scan runs past
            // the array and throws ArrayIndexOutOfBoundsException.
            chunkLength = readIntBE(data, offset) + 4;
            offset += 4;
            int code = readIntBE(data, offset);
            offset += 4;
            if (code == 1229209940) {
                return offset + 7;
            }
        } while (true);
    }

    private static int readIntBE(byte[] data, int index) {
        int result = 0;

        // Big-endian: bytes 00 00 01 02 give 258.
        for (int shift = 3; shift >= 0; shift--) {
            int idx = index++;
            result = (int) (result | ((0xFF & data[idx]) << 8 * shift));
        }

        return result;
    }

    private Image loadImage(int map, int variant, boolean mirrored) {
        byte[] imageData = loadLevelBytes(map, variant);

        if (mirrored) {
            decodeRows(imageData, map, true);
        }

        // The last 16 bytes of the file are left out of createImage.
        return Image.createImage(imageData, 0, imageLength - 16);
    }

    private byte[] loadLevelBytes(int index, int variant) {
        loadResource(new StringBuffer().append("/lpp_").append(index).append(".png").toString(), 0);

        // Only the first 7 types have palette variants, and variant 0 keeps the file's own
        // palette. The shared chunkBuf is returned, so the next load overwrites it; create the
        // image first.
        if (variant != 0 && index < 7) {
            copyIntoBuffer(this.chunkBuf, this.animData[index][variant],
                    this.animData[index][variant].length);
        }

        return this.chunkBuf;
    }

    private static byte[] copyIntoBuffer(byte[] dest, byte[] src, int len) {
        if (src == null) {
            return dest;
        }

        // Offset 33 is right after the IHDR chunk, so src overwrites the bytes that follow it.
        System.arraycopy(src, 0, dest, 33, len);
        return dest;
    }

    /**
     * Fills images 81 to 104. There are ten base images, and each of the first seven gets two more
     * by splicing palettes over its still-loaded bytes. This way frameBases[type] + owner picks an
     * owner's copy.
     */
    private void loadImages() throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/tu.png"));
        int imageIndex = 81;

        for (int i = 0; i < 10; i++) {
            readChunk(in, 0);
            this.images[imageIndex++] = Image.createImage(this.chunkBuf, 0, imageLength);

            if (i < 7) {
                for (int j = 1; j < 3; j++) {
                    readChunk(in, 1);
                    copyIntoBuffer(this.chunkBuf, this.paletteBuffer, frameSkip);
                    this.images[imageIndex++] = Image.createImage(this.chunkBuf, 0, imageLength);
                }
            }
        }

        in.close();
        in = new DataInputStream(getClass().getResourceAsStream("/bu.plt"));

        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 3; j++) {
                readChunk(in, 1);
                this.animData[i][j] = new byte[frameSkip];
                System.arraycopy(this.paletteBuffer, 0, this.animData[i][j], 0, frameSkip);
            }
        }

        in.close();
        // loadImages must run only once, because later chunk-1 reads have no buffer.
        this.paletteBuffer = null;
    }

    private static void readExactly(DataInputStream stream, byte[] dest, int length) throws IOException {
        int read = 0;
        int startOffset = 0;
        
        do {
            // Stops once length bytes are read or the stream ends.
            read = stream.read(dest, startOffset, length - startOffset);
            startOffset = (startOffset + read);
        } while ((read != -1) && (startOffset < length));
    }

    private void readAll(DataInputStream stream, byte[] dest) throws IOException {
        readExactly(stream, dest, dest.length);
    }

    private final void drawBoard(Graphics g) {
        // The minimap uses 6 px per cell, centred in the 208 px screen. For example, 20 columns
        // span 120 px starting at x 44.
        int b = ((208 - (6*mapWidth)) / 2);
        int d = ((208 - (6*mapHeight)) / 2);

        drawBox(g, (b - 1), (d - 1), (6*mapWidth) + 1, (6*mapHeight) + 1);

        g.setColor(6579200);
        g.fillRect(b, d, (6*mapWidth), (6*mapHeight));

        // Unit marks switch between two shade sets every 500 ms.
        int blinkState = ((frameClock / 500L) % 2) == 1 ? 1 : 0;
        // A value of 1 means draw nothing, for fill, border and unit colour alike.
        int fillColor = 1;
        int borderColor = 0;
        int unitColor = 1;

        for (int x = b, col = 0; col < mapWidth; x += 6, col++) {
            for (int y = d, row = 0; row < mapHeight; y += 6, row++) {
                switch (terrainClass(col, row)) {
                    case 2:
                    case 8:
                        fillColor = 11184810;
                        break;
                    case 3:
                        if (this.boardData[col][row][0] == 19) {
                            fillColor = 8750469;
                        }
                        break;
                    case 4:
                    case 6:
                        fillColor = 153;
                        break;
                    case 7:
                        fillColor = 5526528;
                        break;
                    default:
                        fillColor = 1;
                }

                int border;
                byte slotId = this.boardData[col][row][2];
                
                if (slotId != -1) {
                    // Slot type 10 uses a fixed fill and no border. Other slots are bordered by
                    // owner.
                    if (slotData[slotId][2] == 10) {
                        fillColor = 11184810;
                        border = 1;
                    } else {
                        switch (slotData[slotId][3]) {
                            case 0:
                                border = 255;
                                break;
                            case 1:
                                border = 16711680;
                                break;
                            case 2:
                                border = 65280;
                                break;
                            default:
                                border = 16777215;
                        }
                    }
                } else {
                    border = 1;
                }

                int unitId = this.boardData[col][row][1];
                
                if (unitId != -1) {
                	if (blinkState != 0) {		
                        switch (units[unitId].stats[3]) {
                            case 0:
                                unitColor = 255;
                                break;
                            case 1:
                                unitColor = 16711680;
                                break;
                            case 2:
                                unitColor = 65280;
                                break;
                        }
                    } else {
                        switch (units[unitId].stats[3]) {
                            case 0:
                                unitColor = 128;
                                break;
                            case 1:
                                unitColor = 8388608;
                                break;
                            case 2:
                                unitColor = 32768;
                                break;
                        }
                    }
                } else {
                    unitColor = 1;
                }

                if (fillColor != 1) {
                    g.setColor(fillColor);
                    g.fillRect(x, y, 6, 6);
                }

                if (border != 1) {
                    g.setColor(border);
                    g.drawRect(x, y, 5, 5);
                }

                if (unitColor != 1) {
                    g.setColor(unitColor);
                    // A unit is drawn as a 2 px cross over its cell.
                    g.fillRect((x + 2), y, 2, 6);
                    g.fillRect(x, (y + 2), 6, 2);
                }
            }
        }
    }

    private void drawInfoPanel(Graphics g) {
        drawBox(g, panelY, 158, 52, 30);
        drawItemAligned(g, fontOffset, (panelY + 26), 159, 1, 16777215);

        // panelY serves as the panel's x. The 6 px shift for the value rows is undone below, so
        // the two must stay paired.
        panelY += 6;
        drawItemAligned(g, 202, (panelY + 3), 168, 4, 16777215);
        // A zero value shows text 204 instead of a number.
        if (costA != 0) {
            drawNumber(g, costA, (panelY + 30), 168, 4, true, palette[1]);
        } else {
            drawItemAligned(g, 204, (panelY + 30), 168, 4, 16777215);
        }

        drawItemAligned(g, 203, (panelY + 3), 177, 4, 16777215);
        if (fontWidth != 0) {
            drawNumber(g, fontWidth, (panelY + 30), 177, 4, true, palette[1]);
        } else {
            drawItemAligned(g, 204, (panelY + 30), 177, 4, 16777215);
        }

        panelY -= 6;
        if (this.activeUnit >= 0) {
            drawBox(g, charSpacing2, 5, 60, 22);
            drawItemAligned(g, units[activeUnit].getAttackRange(), charSpacing2 + 30, 6, 1, 16777215);

            g.setClip(0, 0, 208, 208);
            drawUnit(g, this.activeUnit, (charSpacing2 + 5), 15);
        }

        g.setClip(0, 0, 208, 208);
    }

    private void drawUnit(Graphics g, int unitIndex, int x, int y) {
        updateUnitInfo(unitIndex);
        
        g.drawImage(this.images[71], x, y, 20);

        g.setColor(palette[0]);
        drawItem(g, this.alertLevel, 0, (x + 25) - (measureItem(this.alertLevel, 0) / 2), y);
    }

    // Writes the two stat values separated by '/'.
    private void updateUnitInfo(int unitIndex) {
        int length = writeNumber(this.alertLevel, 0, units[unitIndex].stats[22], false, (byte) 126);
        // Replaces the last byte of the first write with '/', so the second value starts right
        // after it.
        this.byteCode[this.cellOffsets[this.alertLevel] + (length - 1)] = 47;
        writeNumber(this.alertLevel, length, units[unitIndex].stats[27], false, (byte) 126);
    }

    private void updateFocus() {
        int tx = pixelToTileX(this.cursorX);
        int ty = pixelToTileY(this.cursorY);

        byte slotId = this.boardData[tx][ty][2];

        if (slotId != -1) {
            byte slotType = this.slotData[slotId][2];
            // A slot under the cursor takes priority over terrain for the panel contents.
            this.fontOffset = this.unitDefs[slotType][1];
            this.costA = this.unitDefs[slotType][4];
            this.fontWidth = this.unitDefs[slotType][5];
        } else {
            int classId = terrainClass(tx, ty);
            this.fontOffset = 193 + classId;
            this.costA = this.cellCosts[classId][0];
            this.fontWidth = 0;
        }

        this.activeUnit = this.boardData[tx][ty][1];

        // The panels go to the side away from the cursor: a cursor in the right half of the 208 px
        // view puts them on the left.
        if (((this.cursorX - this.viewX) + 11) > 104) {
            charSpacing2 = 7;
            panelY = 7;
        } else {
            panelY = 148;
            charSpacing2 = 141;
        }
    }

    private final boolean markReached(short level) {
        // Levels 500 to 518 map to flags 0 to 18. cachedLevel keeps the index even when this
        // returns false, and it returns true only the first time.
        if ((this.cachedLevel = toReachIndex(level)) == -1) {
            return false;
        }

        if (flags[this.cachedLevel] == 1) {
            return false;
        }

        flags[this.cachedLevel] = 1;
        return true;
    }

    private final boolean isPendingReward(short level) {
        short index;
        if ((index = toReachIndex(level)) == -1) {
            return false;
        }

        // True only while hints are on and the level is not yet reached.
        return this.hintsOn && (flags[index] == 0);
    }

    private static short toReachIndex(short level) {
        if (level >= 500 && level <= 518) {
            return (short) (level - 500);
        }

        return -1;
    }

    private void setPendingEvent(int score, short choice) {
        lastChoice = choice;
        // A score of -1 skips the fall and opens menu 497 directly.
        if (score == -1) {
            setMenu((short) 497);
        } else {
            beginFall(score, (short) 497, lastChoice);
        }
    }
}
