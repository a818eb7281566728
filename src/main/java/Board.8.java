import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Board extends FullCanvas implements Runnable {
    public int[] directionMasks = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
    public static long frameClock;
    public Bitset cursorX2;
    public Bitset attacker;
    public Bitset hintButton;
    public Bitset board;
    public Bitset defaultStyle;
    public Bitset helpMenu;
    public Bitset helpButton;
    public Bitset cursorLayer;
    public Bitset commandMenu;
    public Bitset fontStyle;
    public Bitset listMenu;
    public Bitset activeMenu;
    public int cursorIndex;
    public int cursorLeft;
    public int detailIndex;
    public Unit[] units;
    public final byte[][] offsetPairs = new byte[8][2];
    public byte[] moveBuffer;
    public int focusRow;
    public byte[][] cardTable = new byte[0][];
    public Vector allEntries;
    public final Vector activeRecords = new Vector();
    public final byte[][] slotData = new byte[20][4];
    public static int slotCount;
    public byte[][][] boardData;
    public byte phase;
    public int hoverX;
    public int gameSlot;
    public int lastSlot;
    public int hoverY;
    public short screenState;
    public short actionDelay;
    public int difficulty3;
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrateOn;
    public boolean hintsOn;
    public SelectionGroup[] sprites;
    public int levelIndex;
    public Image[] images;
    public Image titleImage;
    public int scrollPos;
    public int scrollLimit;
    public int itemIndex;
    public int itemTotal;
    public long deadline;
    public int frameIndex;
    public int frameTotal;
    public int animTick;
    public short lastBlockSize;
    public short[][][][] animFrames;
    public byte[][] levelData = new byte[10][];
    public short[] dataOffsets = new short[10];
    public short[][][][] frameData;
    public int pageIndex;
    public Image[] icons;
    public int anchorX;
    public int anchorY;
    public Vector[] activeLists = new Vector[10];
    public Vector[] passiveLists = new Vector[10];
    public int selectedSlot;
    public short[][][] drawCommands = new short[0][][];
    public byte[] saveBuf = new byte[0];
    public short accumulatedWidth = 0;
    public int textCursor;
    public byte mask;
    public int[] palette = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415,
            10502410};
    public byte[][] dataBlocks = new byte[11][];
    public short[] blockSizes = new short[11];
    private byte[] flags;
    public String recordName;
    public RecordStore recordStore;
    public short cursorPos;
    public short cursorMin;
    public short cursorMax;
    public short offsetX;
    public short offsetY;
    public short pieceRow;
    public short focusIdx;
    public short pageCount;
    public short overlayMode;
    private short lastInput = -1;
    public int menuTop;
    public int menuLeft;
    public int menuWidth;
    public short fallRow;
    public short fallCol;
    public int focusTarget = -1;
    public int actionHint = -1;
    public short[] blockedMask;
    public short[] cellMask;
    public short[] bonusMask;
    public boolean musicPlaying;
    public boolean soundLocked;
    public Player[] players = new Player[16];
    public int currentTrack = 0;
    public int imageBase;
    public int[] colorTable;
    public static StringBuffer logBuffer;

    /**
     * Returns only the first record of the store and leaves the store open in recordStore; the
     * caller must pass the stream to closeRecordInput. A missing store makes openRecordStore
     * throw, and callers treat that as "no saved data".
     */
    private ByteArrayInputStream openRecordRead(String recordName) throws Exception {
        recordStore = RecordStore.openRecordStore(recordName, false);
        RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
        return new ByteArrayInputStream(re.nextRecord());
    }

    /**
     * Each store holds exactly one record, so the old store is deleted before a fresh one is
     * created. Deleting a store that does not exist throws, which is ignored.
     */
    private ByteArrayOutputStream openRecordWrite(String recordName) throws Exception {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception ignore) {
        }
        recordStore = RecordStore.openRecordStore(recordName, true);
        return new ByteArrayOutputStream();
    }

    /**
     * Writes the whole buffer as the store's single record, then closes the store and clears
     * recordStore so the next open starts clean.
     */
    private void saveRecord(ByteArrayOutputStream output) throws Exception {
        byte[] buf = output.toByteArray();
        recordStore.addRecord(buf, 0, buf.length);
        output.close();
        recordStore.closeRecordStore();
        recordStore = null;
    }

    private void closeRecordInput(ByteArrayInputStream input) throws Exception {
        recordStore.closeRecordStore();
        input.close();
        recordStore = null;
    }

    /**
     * The byte order here must match saveOptions: sound, music, hints, gameSlot, hoverY, lastSlot,
     * vibrate. Slot values go through a byte cast so a stored 255 reads back as -1. A record that
     * is too short reads -1 past the end, which gives false for the flags and -1 for the slots.
     */
    private void loadOptions() {
        ByteArrayInputStream input = null;
        try {
            input = openRecordRead("OpSt");
            soundOn = input.read() > 0;
            musicOn = input.read() > 0;
            hintsOn = input.read() > 0;
            gameSlot = (byte) input.read();
            hoverY = (byte) input.read();
            lastSlot = (byte) input.read();
            vibrateOn = input.read() > 0;
        } catch (Exception ex) {
            soundOn = true;
            musicOn = true;
            vibrateOn = true;
            hintsOn = true;
            lastSlot = -1;
            hoverY = -1;
            gameSlot = -1;

            for (int i = 0; i < 19; ++i) {
                flags[i] = 0;
            }
        }

        if (input != null) {
            try {
                closeRecordInput(input);
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * write(int) keeps only the low 8 bits, so a slot of -1 is stored as 255 and restored by the
     * byte cast in loadOptions.
     */
    private void saveOptions() {
        try {
            ByteArrayOutputStream output = openRecordWrite("OpSt");
            output.write(soundOn ? 1 : 0);
            output.write(musicOn ? 1 : 0);
            output.write(hintsOn ? 1 : 0);
            output.write(gameSlot);
            output.write(hoverY);
            output.write(lastSlot);
            output.write(vibrateOn ? 1 : 0);
            saveRecord(output);
        } catch (Exception ignore) {
        }

    }

    /**
     * The source is read fully into memory and closed before the target is opened, because both
     * opens share the recordStore field. Any failure, such as a missing source, leaves the target
     * untouched.
     */
    private void copyRecord(String source, String target) {
        try {
            ByteArrayInputStream input = openRecordRead(source);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int read;
            do {
                read = input.read();
                if (read >= 0) {
                    buffer.write(read);
                }
            } while (read >= 0);

            closeRecordInput(input);
            byte[] data = buffer.toByteArray();
            buffer.close();
            ByteArrayOutputStream output = openRecordWrite(target);

            for (int i = 0; i < data.length; ++i) {
                output.write(data[i]);
            }

            saveRecord(output);
        } catch (Exception ignore) {
        }

    }

    /**
     * Every unit is reset to state 3 before anything is read. If loading fails part-way, false is
     * returned and that reset still holds.
     */
    private boolean loadGame(boolean isQuickLoad) {
        stopPlayer();
        int index = 39;

        try {
            for (; index >= 0; index--) {
                units[index].setState((short) 3);
            }

            if (isQuickLoad) {
                recordName = "PlSt";
                hoverX = hoverY;
            } else {
                hoverX = gameSlot;
                recordName = "GmSt";
                loadLevel(hoverX, false);
            }

            // A quick load from slot 0 or 1 reads no record and only loads the level.
            if (!isQuickLoad || hoverX > 1) {
                ByteArrayInputStream input = openRecordRead(recordName);
                DataInputStream data = new DataInputStream(input);
                readState(data);
                // Settings follow the state only in "GmSt" records, matching the write order in
                // saveGame.
                if (!isQuickLoad) {
                    readSettings(data);
                }

                closeRecordInput(input);
            }

            if (isQuickLoad) {
                loadLevel(hoverX, true);
                enterState(0);
            } else {
                // When the backup slot lastSlot differs from the quick-save slot but matches the
                // loaded game, the "AdSt" copy is restored into "PlSt" and becomes the current
                // quick save.
                if (lastSlot > 1 && lastSlot != hoverY && lastSlot == hoverX) {
                    copyRecord("AdSt", "PlSt");
                    hoverY = lastSlot;
                    saveOptions();
                }

                for (int i = 0; i < 40; ++i) {
                    Unit unit = units[i];
                    short state;
                    if ((actionDelay == 29 || unit.stats[3] != 0) && ((state = unit.stats[26]) == 0 || state == 5 || state == 13)) {
                        unit.useSkill(unit.stats[0]);
                    }
                }

                syncView();
                if (actionDelay != 29) {
                    highlightActive();
                }

                setMenu(actionDelay);
                closeMenu();
                applyDamage(units[1].posX, units[1].posY, 22);
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A quick save stores its slot in hoverY and a full save stores it in gameSlot. saveOptions at
     * the end persists both.
     */
    private boolean saveGame(boolean isQuickSave) {
        try {
            if (isQuickSave) {
                hoverY = hoverX;
                recordName = "PlSt";
            } else {
                gameSlot = hoverX;
                recordName = "GmSt";
            }

            ByteArrayOutputStream output = openRecordWrite(recordName);
            DataOutputStream data = new DataOutputStream(output);
            writeState(data);
            if (!isQuickSave) {
                writeSettings(data);
            }

            saveRecord(output);
            // After a full save into a slot above 1 that also holds the quick save, "PlSt" is
            // copied to "AdSt" and lastSlot records that slot.
            if (!isQuickSave && hoverX > 1 && lastSlot != hoverX && hoverY == hoverX) {
                copyRecord("PlSt", "AdSt");
                lastSlot = hoverY;
            }

            saveOptions();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Record layout: entry count, raw entry bytes, both slot tables, accumulatedWidth, mask,
     * difficulty3, sprites[0], then 19 flag bytes. readState must read exactly this order.
     */
    private void writeState(DataOutputStream out) throws Exception {
        short count = (short) allEntries.size();
        out.writeShort(count);

        for (short i = 0; i < count; ++i) {
            out.write((byte[]) allEntries.elementAt(i));
        }

        writeSlots(out, activeLists);
        writeSlots(out, passiveLists);
        out.writeShort(accumulatedWidth);
        out.writeByte(mask);
        out.writeByte(difficulty3);
        sprites[0].save(out);

        for (int i = 0; i < 19; ++i) {
            out.write(flags[i]);
        }

    }

    private void writeSlots(DataOutputStream out, Vector[] lists) throws Exception {
        for (short list = 0; list < 10; ++list) {
            short size = (short) lists[list].size();
            // The size is written as a single byte, so each list must hold fewer than 128 entries
            // to read back correctly through readByte.
            out.writeByte(size);

            for (short i = 0; i < size; ++i) {
                byte[] entry = (byte[]) lists[list].elementAt(i);
                // Lists are saved as positions in allEntries. Vector.lastIndexOf compares arrays
                // by identity, so every listed entry must be the same array object held in
                // allEntries.
                out.writeShort(allEntries.lastIndexOf(entry));
            }
        }

    }

    private void writeSettings(DataOutputStream out) throws Exception {
        out.writeShort(actionDelay);
        // Only the low byte of levelIndex is written. read() returns it as 0 to 255.
        out.write(levelIndex);

        // slotCount must be the same when loading as it was when saving, or every later field
        // shifts.
        for (int i = 0; i < slotCount; ++i) {
            out.writeByte(slotData[i][3]);
        }

        sprites[1].save(out);
        sprites[2].save(out);
    }

    /**
     * Entries are read before the slot tables, because readSlots resolves indices against
     * allEntries.
     */
    private void readState(DataInputStream in) throws Exception {
        Lists.transfer(allEntries, activeRecords, 0, allEntries.size());
        short count = in.readShort();

        for (short i = 0; i < count; ++i) {
            byte[] entry = obtainBuffer();
            // Each entry is filled to the length of the buffer obtainBuffer returns, so saved
            // entries must have that same length.
            readAll(in, entry);
            allEntries.addElement(entry);
        }

        readSlots(in, activeLists);
        readSlots(in, passiveLists);
        accumulatedWidth = in.readShort();
        mask = in.readByte();
        difficulty3 = in.readByte();
        sprites[0].load(in, true);

        for (int i = 0; i < 19; ++i) {
            flags[i] = (byte) in.read();
        }

    }

    private void readSlots(DataInputStream in, Vector[] lists) throws Exception {
        for (short list = 0; list < 10; ++list) {
            lists[list].removeAllElements();
            byte size = in.readByte();

            for (short i = 0; i < size; ++i) {
                short target = in.readShort();
                lists[list].addElement((byte[]) allEntries.elementAt(target));
            }
        }

    }

    private void readSettings(DataInputStream in) throws Exception {
        actionDelay = in.readShort();
        levelIndex = in.read();

        for (int i = 0; i < slotCount; ++i) {
            slotData[i][3] = in.readByte();
        }

        sprites[1].load(in, true);
        sprites[2].load(in, true);
    }

    private void beginMove(int itemIndex, int max, short action) {
        lastInput = action;
        resetPosition(itemIndex, max);
    }

    /**
     * Both the cursor and its lower bound start at the first argument. The second argument becomes
     * the upper bound.
     */
    private void resetPosition(int max, int secondMax) {
        cursorMin = cursorPos = (short) max;
        cursorMax = (short) secondMax;
        offsetY = 0;
        overlayMode = 1;
        focusTarget = 2;
        actionHint = 7;
    }

    private void beginWait(int max, int secondMax, boolean refresh, short action) {
        lastInput = action;
        showNotice(max, secondMax, refresh);
    }

    private void showNotice(int max, int secondMax, boolean timed) {
        overlayMode = 2;
        menuTop = max;
        menuLeft = secondMax;
        actionHint = -1;
        focusTarget = -1;
        if (timed) {
            playMusic(3, 1);
        }

        // The notice times out 1500 ms after the current frame clock.
        deadline = frameClock + 1500L;
    }

    private void beginSlide(int max) {
        overlayMode = 3;
        menuTop = max;
        focusTarget = -1;
        actionHint = 7;
        // This is half the text height for 12-pixel lines wrapped at 192 pixels. For example, 5
        // lines give 30.
        menuWidth = countLines(max, 192) * 12 / 2;
    }

    private void beginFall(int max, short secondMax, short third) {
        overlayMode = 4;
        menuTop = max;
        focusTarget = 8;
        actionHint = 2;
        fallRow = secondMax;
        fallCol = third;
        // Same half-height rule with a 138-pixel wrap width.
        menuWidth = countLines(max, 138) * 12 / 2;
    }

    private void endAction() {
        overlayMode = 0;
        if (lastInput == -1) {
            enterState(screenState);
        } else {
            // The pending action is cleared before setMenu, so setMenu can queue a new one without
            // it being lost.
            short pending = lastInput;
            lastInput = -1;
            setMenu(pending);
        }

    }

    private void drawImageAt(Graphics graphics, int i, int x, int y, int mode) {
        // A negative index draws nothing.
        if (i >= 0) {
            graphics.drawImage(images[i], x, y, mode);
        }

    }

    private void initScroll(short max, short secondMax, short startY) {
        cursorMin = 0;
        cursorPos = 0;
        offsetX = 0;
        offsetY = 0;
        pageCount = max;
        pieceRow = secondMax;
        // Rounded down to a whole line. For example, startY 30 gives focusIdx 24 (two rows).
        focusIdx = (short) (startY - startY % 12);
        // This is the last scroll position. For example, 10 lines with focusIdx 24 give 10 - 2 - 1
        // = 7.
        cursorMax = (short) (countLines(max, secondMax) - focusIdx / 12 - 1);
    }

    /**
     * The offset is recomputed from the start of the text, one line end per step.
     */
    private void advanceRows(int times) {
        offsetY = 0;

        for (int i = 0; i < times; ++i) {
            offsetY = (short) findLineEnd(pageCount, offsetY, pieceRow);
        }

    }

    private void paintBoard(Graphics graphics, int palette, int bgImg, int borderImg, int scale) {
        drawTextBox(graphics, pageCount, offsetY, palette, bgImg, pieceRow, focusIdx, borderImg, scale);
        // The clip is reset to the full 208x208 screen after the text box. The scrollbar appears
        // only when the text has more lines than fit.
        graphics.setClip(0, 0, 208, 208);
        if (cursorMin < cursorMax) {
            drawVerticalBar(graphics, palette + pieceRow + 8, bgImg, 6, focusIdx, cursorPos, cursorMax + 1, 16776960);
        }

    }

    private void resetLevel() {
        writeNumber(itemIndex, 0, levelIndex + 1, false, (byte) 126);
        showNotice(532, -1, false);
    }

    // Steps to the next unit of the same team, wrapping around and skipping units in state 4
    // (and in state 8 when requested).
    private int cycleTarget(int startIdx, boolean skipMarked) {
        short team = units[startIdx].stats[3];

        int idx = startIdx;
        do {
            if (++idx >= 40) {
                idx = 0;
            }
        } while (units[idx].stats[26] == 4 || units[idx].stats[26] == 8 && skipMarked || team != units[idx].stats[3]);

        return idx;
    }

    /**
     * Returns 0 for null. Otherwise the score is cardTable[type][2] * 50, scaled by data[1] /
     * cardTable[type][6] when that divisor is non-zero. For example, base 4, data[1] 3 and divisor
     * 6 give 200 * 3 / 6 = 100. Multiplying first keeps the integer division from losing
     * precision.
     */
    private int computeScore(byte[] data) {
        int score = 0;
        byte divisor;
        if (data != null) {
            score = cardTable[data[0]][2] * 50;
            if ((divisor = cardTable[data[0]][6]) != 0) {
                score = score * data[1] / divisor;
            }
        }

        return score;
    }

    /**
     * Returns null when the resource is missing or cannot be decoded.
     */
    private static Image loadImage(int number) {
        try {
            return Image.createImage("/" + number + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    // Reads the image index and sizes from p.hdr, then the packed PNG data from p.pak.
    private void loadSprites() throws Exception {
        DataInputStream header = new DataInputStream(getClass().getResourceAsStream("/p.hdr"));
        short total = header.readShort();
        short[] image = new short[total];
        short[] count = new short[total];
        blockedMask = new short[484];

        // Grids are 22 by 22 and indexed as col + row * 22.
        for (int col = 0; col < 22; ++col) {
            for (int row = 0; row < 22; ++row) {
                blockedMask[col + row * 22] = -20480;
            }
        }

        cellMask = new short[484];
        bonusMask = new short[484];

        for (int col = 0; col < 22; ++col) {
            for (int row = 0; row < 22; ++row) {
                int flag = 16384;
                // Only the ring one cell inside the outer edge (index 1 or 20) gets the second
                // flag value. The outermost cells keep 16384.
                if ((col == 1 || row == 1 || col == 20 || row == 20) && col > 0 && row > 0 && col < 21 && row < 21) {
                    flag = -24576;
                }

                cellMask[col + row * 22] = (short) (15 | flag);
                bonusMask[col + row * 22] = (short) (3840 | flag);
            }
        }

        for (int i = 0; i < total; ++i) {
            image[i] = header.readShort();
            // Each header entry is an image index, 8 skipped bytes, then the data size.
            header.readLong();
            count[i] = header.readShort();
        }

        header.close();
        // The buffer is sized from the first entry only, so p.hdr must list the largest image
        // first. images must already be allocated.
        byte[] buffer = new byte[count[0]];
        DataInputStream pack = new DataInputStream(getClass().getResourceAsStream("/p.pak"));

        for (int i = 0; i < total; ++i) {
            int offset = 0;
            short size = count[i];

            int read;
            // read may return fewer bytes than asked for, so reading repeats until the whole image
            // is in the buffer.
            do {
                read = pack.read(buffer, offset, size - offset);
                offset += read;
            } while (read != -1 && offset < size);

            images[image[i]] = Image.createImage(buffer, 0, size);
        }

        pack.close();
    }

    /**
     * Loads one part per call so loading can be spread over several frames. Exceptions are
     * swallowed, so a failed stage leaves its fields partly set. Stage 5 creates units, which
     * loadGame requires.
     */
    private void loadStage(int stage) {
        System.gc();

        try {
            switch (stage) {
                case 0:
                    loadSprites();
                    break;
                case 1: {
                    loadImages();
                    DataInputStream s = new DataInputStream(getClass().getResourceAsStream("/bt.d"));
                    short count = s.readShort();
                    cardTable = new byte[count][];

                    for (int i = 0; i < count; ++i) {
                        short length = s.readShort();
                        cardTable[i] = new byte[length];

                        for (int j = 0; j < length; ++j) {
                            cardTable[i][j] = s.readByte();
                        }
                    }

                    // After the card table, bt.d holds the save buffer bytes and then the nested
                    // draw-command groups, each prefixed by a short length.
                    short bufLength = s.readShort();
                    saveBuf = new byte[bufLength];

                    for (int i = 0; i < bufLength; ++i) {
                        saveBuf[i] = s.readByte();
                    }

                    short commandCount = s.readShort();
                    drawCommands = new short[commandCount][][];

                    for (int i = 0; i < commandCount; ++i) {
                        short groupCount = s.readShort();
                        drawCommands[i] = new short[groupCount][];

                        for (int j = 0; j < groupCount; ++j) {
                            short length = s.readShort();
                            drawCommands[i][j] = new short[length];

                            for (int k = 0; k < length; ++k) {
                                drawCommands[i][j][k] = s.readShort();
                            }
                        }
                    }

                    s.close();
                    break;
                }
                case 2:
                    loadText("/texts.res", 71, palette, 2, 40);
                    writeDigits(((MIDlet) GM.instance).getAppProperty("MIDlet-Version"), 282, 7, 2, (byte) 126);
                    break;
                case 3: {
                    flags = new byte[19];
                    loadOptions();
                    DataInputStream s = new DataInputStream(getClass().getResourceAsStream("/tu.dat"));

                    for (int i = 0; i < 11; ++i) {
                        dataBlocks[i] = readSpriteData(s);
                        blockSizes[i] = lastBlockSize;
                    }

                    s.close();
                    icons = new Image[2];
                    DataInputStream units = new DataInputStream(getClass().getResourceAsStream("/bu.dat"));

                    for (int i = 0; i < 10; ++i) {
                        levelData[i] = readSpriteData(units);
                        dataOffsets[i] = lastBlockSize;
                    }

                    units.close();
                    animFrames = new short[2][][][];
                    frameData = loadFrames("/bu.frm");
                    // Dropping the old reference first lets that image be collected before the new
                    // one is decoded.
                    titleImage = null;
                    titleImage = loadImage(1);
                    break;
                }
                case 4:
                    layoutHud();

                    for (int i = 0; i < 12; ++i) {
                        players[i] = createPlayer("/" + i + ".mid", "audio/midi");
                    }

                    players[12] = createPlayer("/12.mid", "audio/midi");
                    players[13] = createPlayer("/13.mid", "audio/midi");
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    return;
                case 5:
                    boardData = new byte[20][20][4];
                    allEntries = new Vector(20);
                    units = new Unit[40];
                    moveBuffer = new byte[10];
                    focusRow = 0;

                    for (int i = 39; i >= 0; i--) {
                        units[i] = new Unit();
                    }

                    sprites = new SelectionGroup[3];
                    sprites[0] = new SelectionGroup(0);
                    sprites[1] = new Lists(1);
                    sprites[2] = new Lists(2);
                    initLists();
                    attacker = new Bitset(7, 205);
                    board = new Bitset(7, 212);
                    cursorX2 = new Bitset(8, 219);
                    defaultStyle = new Bitset(3, 227);
                    helpMenu = new Bitset(2, 230);
                    hintButton = new Bitset(3);
                    cursorLayer = new Bitset(8, 234);
                    helpButton = new Bitset(2, 232);
                    commandMenu = new Bitset(8, 242);
                    fontStyle = new Bitset(5, 250);
                    listMenu = new Bitset(13, 35);
                    listMenu.visibleCount = 10;
                    break;
                default:
                    return;
            }
        } catch (Exception ignore) {
        }

    }

    /**
     * The player is only realized here. playMusic prefetches it when it is first played.
     */
    private Player createPlayer(String path, String type) throws Exception {
        InputStream input = getClass().getResourceAsStream(path);
        Player player = Manager.createPlayer(input, type);
        player.realize();
        return player;
    }

    private void stopPlayer() {
        // The flag is cleared even if stop throws.
        musicPlaying = false;

        try {
            players[currentTrack].stop();
        } catch (Exception ignore) {
        }

    }

    /**
     * Does nothing while sound is off, while soundLocked is set, or for a negative index. The
     * previous track is deallocated before the new one is prefetched to free its resources. Each
     * step has its own try, so one failure does not skip the rest.
     */
    private void playMusic(int index, int loopCount) {
        if (soundOn && !soundLocked && index >= 0) {
            if (players[currentTrack] != null) {
                stopPlayer();
            }

            try {
                players[currentTrack].deallocate();
                players[index].prefetch();
            } catch (Exception ignore) {
            }

            currentTrack = index;

            try {
                players[currentTrack].setLoopCount(loopCount);
            } catch (Exception ignore) {
            }

            try {
                players[currentTrack].start();
            } catch (Exception ignore) {
            }

            soundLocked = true;
        }

    }

    private void playMusicOnce(int index, int loopCount) {
        if (!musicPlaying && musicOn) {
            playMusic(index, loopCount);
            // musicPlaying is set even when playMusic did nothing, so later calls stay blocked
            // until stopPlayer clears it.
            musicPlaying = true;
        }
    }

    private void vibrate() {
        if (vibrateOn) {
            try {
                // Frequency 50 on the 0 to 100 scale, for 100 ms.
                DeviceControl.startVibra(50, 100L);
            } catch (Exception exception) {
            }
        }

    }

    private void setCursor(Bitset menu, int index, int left) {
        activeMenu = menu;
        cursorIndex = index;
        cursorLeft = left;
    }

    private static void clearScreen(Graphics graphics, int palette) {
        graphics.setColor(palette);
        graphics.fillRect(0, 0, 208, 208);
    }

    private void loadText(String path, int num, int[] colors, int type, int bid) throws Exception {
        colorTable = colors;
        imageBase = num;
        logBuffer = new StringBuffer(10);
        loadData(path, type, bid);
        loadFont();
    }
}
