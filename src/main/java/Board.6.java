import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board extends FullCanvas implements Runnable {
    public int[] flagValues = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
    public short pendingScreen;
    public boolean running;
    public Thread thread = null;
    public Panel headerPanel;
    public Panel menuPanel;
    public Panel listPanel;
    public Panel infoPanel;
    public Panel messagePanel;
    public Panel statusPanel;
    public Panel helpPanel;
    public int tickCount;
    public boolean needsRepaint;
    public int frameCount;
    public Player[] units;
    public int originX;
    public int originY;
    public int viewWidth;
    public int viewHeight;
    public int lineHeight;
    /**
     * This order sets the order in which writeDirections writes directions.
     */
    public final int[] directionFlags = {4, 1, 8, 2};
    public byte[][] itemDefs = new byte[0][];
    public Vector itemPool;
    public final Vector itemQueue = new Vector<>();
    /**
     * Each row holds a kind at index 2 and an owner at index 3, and the first entryCount rows are
     * in use.
     */
    public final byte[][] entries = new byte[20][4];
    public static int entryCount;
    public byte mode;
    public int cursor;
    public short currentScreen;
    public Entity[] entities;
    public int stepCount;
    public static Board instance;
    public Image[] images;
    public Image backgroundImage;
    public Graphics[] bufferGraphics = new Graphics[2];
    public int canvasWidth;
    public int canvasHeight;
    public int halfWidth;
    public int halfHeight;
    public int firstTextLine;
    public int fontHeight;
    public int detailScreen;
    public int fontWidth;
    public int effectTextLine;
    public final boolean[] keyStates = new boolean[2];
    public Vector[] sellLists = new Vector[10];
    public Vector[] shopLists = new Vector[10];
    public Vector[] activeLists;
    public short previousScreen;
    public int slotFilter;
    public short[][][] layouts = new short[0][][];
    public final int[] bonusStats = {3, 5, 4};
    public byte[] shopStock = new byte[0];
    /**
     * Indexed by item category. The -1 at index 8 means that category has no icon.
     */
    public short[] categoryIcons = {57, 43, 56, 44, 45, 42, 49, 46, -1, 55};
    public short gold = 0;
    public byte[] kindCounts = new byte[8];
    public byte kindTotal;
    public int listCount;
    public int cursorIndex;
    public int scrollOffset;
    public int categoryIndex;
    public int selectedUnit;
    public boolean showAllCategories;
    public short[] screenLineStart;
    public short[] screenLines;
    public byte[] screenLineCounts;
    public short[] lineOffsets;
    /**
     * Text lines; 126 ends a line.
     */
    public byte[] textBuffer;
    public byte controlChar;

    private void showSlotOptions(int slot) {
        // slotFilter is set here so that selectCategory later filters categories by this slot.
        slotFilter = slot;
        this.messagePanel.clear(true);
        Panel panel;
        int message;
        if (units[selectedUnit].slots[slot] != null) {
            this.messagePanel.addMessage(251, false);
            this.messagePanel.addMessage(252, false);
            // Message 253 is added after 251 and 252 when the item in the slot is not usable.
            if (!isUsable(units[selectedUnit].slots[slot])) {
                panel = this.messagePanel;
                message = 253;
                panel.addMessage(message, false);
            }
        } else {
            panel = this.messagePanel;
            message = 250;
            panel.addMessage(message, false);
        }
        showScreen((short) 75);
    }

    /**
     * Each set flag adds two bytes, controlChar and then its glyph, in the order 4, 1, 8, 2.
     * Returns the index of the terminator. For example, flags 5 write four bytes and return start
     * + 4, and flags 0 return start.
     */
    private int writeDirections(int line, int start, int flags) {
        int pos = start;
        for (int n = 0; n < directionFlags.length; n++) {
            if ((flags & directionFlags[n]) != 0) {
                textBuffer[lineOffsets[line] + pos] = controlChar;
                textBuffer[lineOffsets[line] + pos + 1] = directionGlyph(directionFlags[n]);
                pos += 2;
            }
        }
        textBuffer[lineOffsets[line] + pos] = 126;
        return pos;
    }

    private void fillComparison(short[][] layout, int unitIndex, int slotFlag, int otherIndex, int otherSlotFlag) {
        Player unit = units[unitIndex];
        Player other = units[otherIndex];
        int slot = 0;
        int otherSlot = 0;
        short[][] otherLayout = layouts[13];
        int lineShift = 0;
        int otherShift = 6;
        // Layout 13 writes text lines 6 to 11 and layout 12 writes lines 0 to 5. The other side
        // always gets the remaining layout.
        if (layout == layouts[13]) {
            lineShift = 6;
            otherShift = 0;
            otherLayout = layouts[12];
        }
        if (slotFlag != 0) {
            slot = 1;
        }
        if (otherSlotFlag != 0) {
            otherSlot = 1;
        }
        // Lines 0 to 2 of this half are blanked first, so stats equal to 0 leave no stale text.
        for (int line = firstTextLine + 0 + lineShift; line <= firstTextLine + 2 + lineShift; line++) {
            fillLine(line, (byte) 11, 0, 9, (byte) 126);
        }
        textBuffer[lineOffsets[firstTextLine + 4 + lineShift]] = 126;
        textBuffer[lineOffsets[firstTextLine + 3 + lineShift]] = 126;
        textBuffer[lineOffsets[firstTextLine + 5 + lineShift]] = 126;
        // Both slots detached here are reattached at the end, and no return lies in between, so
        // both attachSlot calls always run.
        detachSlot(unit, slot);
        detachSlot(other, otherSlot);
        layout[1][1] = (short) unitIndex;
        byte directions = 0;
        int otherFlags = 0;
        layout[2][1] = 53;
        layout[4][1] = 53;
        layout[6][1] = -1;
        otherLayout[0][1] = (short) otherIndex;
        layout[2][4] = 0;
        otherLayout[4][4] = 0;
        if (unit.slots[2] != null) {
            layout[4][1] = categoryIcons[itemDefs[unit.slots[2][0]][0]];
            writeDirections(firstTextLine + 4 + lineShift, 0, itemFlags(unit.slots[2][0], 9));
        } else {
            layout[4][1] = 51;
            textBuffer[lineOffsets[firstTextLine + 4 + lineShift]] = 126;
        }
        if (unit.slots[slot] != null) {
            layout[6][1] = layout[2][1] = categoryIcons[itemDefs[unit.slots[slot][0]][0]];
            directions = unit.stats[8];
            writeDirections(firstTextLine + 5 + lineShift, 0, directions);
        } else {
            textBuffer[lineOffsets[firstTextLine + 5 + lineShift]] = 126;
        }
        if (other.slots[2] != null) {
            otherFlags = itemFlags(other.slots[2][0], 9);
        }
        if (canEquip(unit, other, slot) && isCompatible(unit, other, slot)) {
            if ((directions & otherFlags) != 0) {
                layout[2][4] = 1;
                otherLayout[4][4] = -1;
            }
            int start = 0;
            int pos = start + writeNumber(firstTextLine + 3 + lineShift, 0, unit.hitChance(other), false, (byte) 127);
            textBuffer[lineOffsets[firstTextLine + 3 + lineShift] + pos++] = 47;
            textBuffer[lineOffsets[firstTextLine + 3 + lineShift] + pos++] = 127;
            int end = pos + writeNumber(firstTextLine + 3 + lineShift, pos, unit.damageAgainst(other), false, (byte) 12);
            textBuffer[lineOffsets[firstTextLine + 3 + lineShift] + end] = 126;
            // Line n gets text 260 + n followed by stats[bonusStats[n]]. A stat of 0 keeps the
            // blank line.
            for (int n = 0; n < bonusStats.length; n++) {
                if (unit.stats[bonusStats[n]] != 0) {
                    int labelEnd;
                    int lineEnd = (labelEnd = writeText(260 + n, firstTextLine + 0 + n + lineShift, 0, (byte) 127))
                            + writeNumber(firstTextLine + 0 + n + lineShift, labelEnd, unit.stats[bonusStats[n]], false, (byte) 12);
                    textBuffer[lineOffsets[firstTextLine + 0 + n + lineShift] + lineEnd] = 126;
                }
            }
        } else {
            // When the comparison does not apply, the unit's lines 3 and 5 are blanked, along with
            // line 4 of the other layout's half.
            layout[6][1] = -1;
            fillLine(firstTextLine + 3 + lineShift, (byte) 11, 0, 9, (byte) 126);
            fillLine(firstTextLine + 5 + lineShift, (byte) 11, 0, 9, (byte) 126);
            fillLine(firstTextLine + 4 + otherShift, (byte) 11, 0, 9, (byte) 126);
        }
        attachSlot(unit, slot);
        attachSlot(other, otherSlot);
    }

    private void updateKindDetail() {
        layouts[15][0][1] = (short) (517 + layouts[14][cursorIndex - scrollOffset][4]);
        short[] row;
        int index;
        short value;
        // A negative label means the row under the cursor is an empty row left by countKinds.
        if (layouts[15][0][1] < 0) {
            row = layouts[15][1];
            index = 1;
            value = -1;
        } else {
            row = layouts[15][1];
            index = 1;
            value = (short) kindInfo[layouts[14][cursorIndex - scrollOffset][4]][0];
        }
        row[index] = value;
        needsRepaint = true;
    }

    private void updateCategoryLabel() {
        // Each category row spans three cells, hence the factor of 3.
        layouts[8][0][1] = (short) (173 + layouts[9][(cursorIndex - scrollOffset) * 3][4]);
        needsRepaint = true;
    }

    private void fillCategoryList(int unitIndex) {
        int row = 0;
        for (int category = 0; category < 10; category++) {
            // Rows above the window get a negative index, so they are counted but not written.
            // listCount therefore covers the whole list.
            if (fillCategoryRow(layouts[9], unitIndex, row - scrollOffset, category, 0)) {
                row++;
            }
        }
        listCount = row;
        for (; row < 6; row++) {
            clearCategoryRow(layouts[9], row);
        }
        needsRepaint = true;
    }

    private boolean fillCategoryRow(short[][] layout, int unitIndex, int row, int category, int style) {
        Player unit = units[unitIndex];
        int base = row * 3;
        int level;
        // Category c uses skill 6 + c, and a category with skill level 0 gets no row.
        if ((level = unit.skillLevel(6 + category)) > 0) {
            // Only rows inside the visible window are written
            if (row >= 0 && row < 6) {
                layout[base][1] = categoryIcons[category];
                layout[base][4] = (short) category;
                layout[base + 1][1] = (short) level;
                layout[base + 2][1] = 0;
                layout[base + 2][4] = (short) unit.skillProgress(6 + category);
                layout[base + 2][5] = (short) style;
            }
            return true;
        }
        return false;
    }

    private static int addFivePercent(int value) {
        // Integer arithmetic truncates, so 99 gives 103. Values above 20,452,225 overflow int.
        return value * 105 / 100;
    }

    private static void clearCategoryRow(short[][] layout, int row) {
        int base = row * 3;
        layout[base][1] = -1;
        // -174 plus the 173 added in updateCategoryLabel gives -1 for a cleared row.
        layout[base][4] = -174;
        layout[base][5] = 0;
        layout[base + 1][1] = -1;
        layout[base + 2][1] = -1;
    }

    private void updateCursorLabel() {
        layouts[8][0][1] = (short) (167 + cursorIndex);
        needsRepaint = true;
    }

    private void showUnitStats(int unitIndex) {
        Player unit;
        int slotOnly;
        // Units whose attribute 26 is 8 or 11 strip only slot 0. The restore at the end must use
        // the same choice.
        if ((slotOnly = (unit = units[unitIndex]).attributes[26] != 8 && unit.attributes[26] != 11 ? 0 : 1) != 0) {
            stripSlot(unit, 0);
        } else {
            stripAll(unit);
        }
        short attack = unit.attackPower();
        int end = writeRange(firstTextLine + 3, 0, unit.damage(0, 0), unit.damage(0, 1));
        // The terminator goes one past the index writeRange returns.
        textBuffer[lineOffsets[firstTextLine + 3] + ++end] = 126;
        // Negative values are shown as 0.
        layouts[7][6][1] = attack < 0 ? (short) 0 : attack;
        layouts[7][7][1] = 3;
        layouts[7][8][1] = unit.stats[6] < 0 ? (short) 0 : (short) unit.stats[6];
        layouts[7][9][1] = unit.stats[2] < 0 ? (short) 0 : (short) unit.stats[2];
        layouts[7][10][1] = unit.stats[1] < 0 ? (short) 0 : (short) unit.stats[1];
        layouts[7][11][1] = unit.stats[0] < 0 ? (short) 0 : (short) unit.stats[0];
        if (unit.slots[0] != null) {
            writeDirections(firstTextLine + 5, 0, unit.stats[8]);
        } else {
            textBuffer[lineOffsets[firstTextLine + 5] + 0] = 126;
        }
        if (unit.slots[2] != null) {
            writeDirections(firstTextLine + 4, 0, unit.stats[9]);
        } else {
            textBuffer[lineOffsets[firstTextLine + 4] + 0] = 126;
        }
        if (slotOnly != 0) {
            restoreSlot(unit, 0);
        } else {
            restoreAll(unit);
        }
        needsRepaint = true;
    }

    private void showUnitSummary(int unitIndex) {
        Player unit;
        // Nonzero attributes[3] shows attribute 23 alone on screen 154. Otherwise screen 153 shows
        // it together with skillProgress(24).
        if ((unit = units[unitIndex]).attributes[3] != 0) {
            layouts[1][3][1] = 154;
            writeNumber(screenLines[screenLineStart[154] + 2], 0, unit.attributes[23], false, (byte) 126);
        } else {
            layouts[1][3][1] = 153;
            writeExperience(unit.attributes[23], unit.skillProgress(24));
        }
        layouts[1][4][1] = (short) unitIndex;
        layouts[1][0][1] = (short) unitIndex;
        layouts[1][1][1] = (short) unit.level();
        layouts[1][2][1] = (short) (12 + unit.attributes[4]);
        needsRepaint = true;
    }

    private void writeExperience(int value, int progress) {
        writeNumber(screenLines[screenLineStart[153] + 2], 0, value, false, (byte) 126);
        short line = screenLines[screenLineStart[153] + 6];
        textBuffer[lineOffsets[line] + writeNumber(line, 0, progress, false, (byte) 12)] = 126;
    }

    private void showEquipment(int unitIndex) {
        Player unit = units[unitIndex];
        // At most six slots are shown, and slots before scrollOffset are skipped.
        for (int slot = scrollOffset; slot < 6 && slot - scrollOffset < 6; slot++) {
            short[] nameRow;
            int nameIndex;
            short nameValue;
            if (unit.slots[slot] != null) {
                byte id = unit.slots[slot][0];
                layouts[4][slot - scrollOffset][1] = categoryIcons[itemDefs[id][0]];
                // Category 8 has icon -1, so its items get an icon chosen by id instead.
                if (layouts[4][slot - scrollOffset][1] == -1) {
                    short[] iconRow;
                    int iconIndex;
                    short icon;
                    switch (id) {
                        case 69:
                            iconRow = layouts[4][slot - scrollOffset];
                            iconIndex = 1;
                            icon = 48;
                            break;
                        case 71:
                            iconRow = layouts[4][slot - scrollOffset];
                            iconIndex = 1;
                            icon = 47;
                            break;
                        default:
                            iconRow = layouts[4][slot - scrollOffset];
                            iconIndex = 1;
                            icon = 54;
                            break;
                    }
                    iconRow[iconIndex] = icon;
                }
                nameRow = layouts[4][6 + slot - scrollOffset];
                nameIndex = 1;
                // Item names are text entries id + 48, the same as in writeItemName.
                nameValue = (short) (id + 48);
            } else {
                short[] iconRow;
                int iconIndex;
                short icon;
                // Empty slots 0 and 1 share one icon, slot 2 has its own, and slots 3 to 5 share
                // another.
                if (slot < 2) {
                    iconRow = layouts[4][slot - scrollOffset];
                    iconIndex = 1;
                    icon = 53;
                } else if (slot < 3) {
                    iconRow = layouts[4][slot - scrollOffset];
                    iconIndex = 1;
                    icon = 51;
                } else {
                    iconRow = layouts[4][slot - scrollOffset];
                    iconIndex = 1;
                    icon = 52;
                }
                iconRow[iconIndex] = icon;
                nameRow = layouts[4][6 + slot - scrollOffset];
                nameIndex = 1;
                nameValue = 158;
            }
            nameRow[nameIndex] = nameValue;
        }
        needsRepaint = true;
    }

    private void showItemDetail(byte[] item) {
        if (item == null) {
            for (int n = 0; n < 4; n++) {
                layouts[3][n][1] = -1;
            }
        } else {
            byte id = item[0];
            int pos = 0;
            int flags;
            // Flags from fields 9 and 8 are merged. With none set, the name starts at 0 and no
            // separator is written.
            if ((flags = itemFlags(id, 9) | itemFlags(id, 8)) != 0) {
                pos = writeDirections(firstTextLine + 6, 0, flags);
                textBuffer[lineOffsets[firstTextLine + 6] + pos++] = 127;
            }
            writeItemName(firstTextLine + 6, item, pos);
            layouts[3][0][1] = 6;
            short[] row;
            int index;
            short value;
            // Coming from screen 509, the detail copies the selected row's style, so a greyed row
            // gives a greyed detail.
            if (previousScreen == 509) {
                row = layouts[3][0];
                index = 5;
                value = layouts[5][cursorIndex - scrollOffset][5];
            } else {
                row = layouts[3][0];
                index = 5;
                value = 0;
            }
            row[index] = value;
            layouts[3][1][1] = categoryIcons[itemDefs[id][0]];
            short[] levelRow;
            int levelIndex;
            short levelValue;
            if (itemDefs[id][3] > 0) {
                levelRow = layouts[3][2];
                levelIndex = 1;
                levelValue = (short) (12 + itemDefs[id][3]);
            } else {
                levelRow = layouts[3][2];
                levelIndex = 1;
                levelValue = -1;
            }
            levelRow[levelIndex] = levelValue;
            if (itemDefs[id][0] >= 6 && itemDefs[id][0] <= 8) {
                // Categories 6 to 8 use text 135 + (id - 58), so id 58 maps to text 135.
                writeSpellText(135 + (id - 58), detailScreen + 1);
            } else {
                writeItemEffects(id, detailScreen + 1);
            }
            layouts[3][3][1] = (short) (detailScreen + 1);
        }
        needsRepaint = true;
    }

    private void loadShopStock(int sections) {
        for (int n = 0; n < shopLists.length; n++) {
            shopLists[n].removeAllElements();
        }
        // Loading stops after the given number of separators, so 0 loads nothing and 2 loads the
        // first two sections. The lists are cleared above, so repeated loads do not duplicate
        // items.
        int section = 0;
        // -128 separates the sections of the stock list
        for (int n = 0; section < sections && n < shopStock.length; n++) {
            if (shopStock[n] != -128) {
                addPoolItem(shopLists, poolIndex(shopStock[n]));
            } else {
                section++;
            }
        }
    }

    private void createItemLists() {
        for (int n = 0; n < 10; n++) {
            sellLists[n] = new Vector<>(10);
            shopLists[n] = new Vector<>(10);
        }
    }

    public final void addPoolItem(Vector[] lists, int index) {
        byte[] item = (byte[]) itemPool.elementAt(index);
        // The item's category, field 0 of its definition, picks the list, and categories run 0 to
        // 9. The lists must already exist (see createItemLists).
        lists[itemDefs[item[0]][0]].addElement(item);
    }

    private byte[] takeItem(Vector[] lists, int category, int index) {
        byte[] item;
        if ((item = peekItem(lists, category, index)) != null) {
            // Nothing is removed when peekItem returns null.
            lists[category].removeElementAt(index);
        }
        return item;
    }

    private byte[] peekItem(Vector[] lists, int category, int index) {
        byte[] item = null;
        // Returns null when cursorIndex is past the end of the list, for example in an empty
        // category.
        if (cursorIndex < lists[category].size()) {
            item = (byte[]) lists[category].elementAt(index);
        }
        return item;
    }

    private int selectCategory(Vector[] lists, int category) {
        // The last category is reachable only when showAllCategories is set. Out-of-range values
        // wrap, and -1 becomes the last shown category.
        int count = 10;
        boolean enabled = true;
        if (!showAllCategories) {
            count--;
        }
        int wrapped;
        if (category >= count) {
            wrapped = 0;
            category = wrapped;
        } else if (category < 0) {
            wrapped = count - 1;
            category = wrapped;
        }
        // A negative slotFilter leaves every category enabled. Otherwise slot 2 allows only
        // category 5, and only with skill 11. Slots above 2 allow only category 8. Slots 0 and 1
        // allow categories 0 to 4, 6, 7 and 9 when the matching skill is above 0.
        if (slotFilter >= 0) {
            enabled = false;
            if (slotFilter == 2) {
                if (category == 5) {
                    enabled = units[selectedUnit].skillLevel(11) > 0;
                }
            } else {
                boolean allowed;
                if (slotFilter > 2) {
                    if (category == 8) {
                        allowed = true;
                        enabled = allowed;
                    }
                } else if (category < 5 || category == 9 || category == 7 || category == 6) {
                    allowed = units[selectedUnit].skillLevel(6 + category) > 0;
                    enabled = allowed;
                }
            }
        }
        // The cursor is reset before the list is filled and the detail is read, because peekItem
        // reads cursorIndex.
        resetCursor();
        showGoldLine(lists);
        showCategoryHeader(category, enabled);
        fillItemList(lists, category, 0);
        showItemDetail(peekItem(lists, category, cursorIndex));
        return category;
    }

    private void resetCursor() {
        cursorIndex = 0;
        scrollOffset = 0;
    }

    private void pushScreen(short screen) {
        // fillItemList and showItemDetail compare previousScreen with 509, so it must be recorded
        // before showScreen.
        previousScreen = currentScreen;
        showScreen(screen);
    }

    private void showListTitle(int title) {
        layouts[6][0][1] = (short) title;
        layouts[6][1][1] = -1;
        layouts[6][2][1] = -1;
        layouts[2][1][1] = -1;
        needsRepaint = true;
    }

    private void showGoldLine(Vector[] lists) {
        int title = 160;
        if (lists == sellLists) {
            title = 159;
        }
        layouts[6][0][1] = (short) title;
        layouts[6][2][1] = 50;
        layouts[6][1][1] = gold;
        needsRepaint = true;
    }

    private void writeItemName(int line, byte[] item, int start) {
        byte id = item[0];
        int pos = writeText(id + 48, line, start, (byte) 126);
        if (itemDefs[id][6] > 0) {
            // Steps back onto the terminator that writeText left, appends the suffix bytes, then
            // writes item[1].
            textBuffer[lineOffsets[line] + --pos] = 127;
            textBuffer[lineOffsets[line] + ++pos] = 36;
            textBuffer[lineOffsets[line] + ++pos] = controlChar;
            textBuffer[lineOffsets[line] + ++pos] = 3;
            pos++;
            writeNumber(line, pos, item[1], false, (byte) 126);
        }
    }

    private void writeItemEffects(int item, int screen) {
        int row = 0;
        // Effects are stored as pairs of kind and value at 9 + n*2, with their count in field 8.
        // Kinds 8 and 9 get no line.
        for (int n = 0; n < itemDefs[item][8] && row < screenLineCounts[screen]; n++) {
            byte effect;
            if ((effect = itemDefs[item][9 + n * 2]) != 8 && effect != 9) {
                screenLines[screenLineStart[screen] + row] = (short) (effectTextLine + row);
                writeEffect(effectTextLine + row, effect, itemDefs[item][9 + n * 2 + 1], effect == 3 || effect == 4 || effect == 5);
                row++;
            }
            // This runs at most once, right after the first written effect, because row then moves
            // to 2. An item with no written effect gets no range line.
            if (row == 1 && itemDefs[item][4] > 0) {
                screenLines[screenLineStart[screen] + row] = (short) (effectTextLine + row);
                int line = effectTextLine + row;
                int pos = writeText(120, line, 0, (byte) 127);
                textBuffer[lineOffsets[line] + pos] = controlChar;
                textBuffer[lineOffsets[line] + ++pos] = 1;
                pos++;
                int end = writeRange(line, pos, itemDefs[item][4], itemDefs[item][5]);
                textBuffer[lineOffsets[line] + ++end] = controlChar;
                textBuffer[lineOffsets[line] + ++end] = 0;
                textBuffer[lineOffsets[line] + ++end] = 126;
                row++;
            }
        }
        // Unused lines of the screen are set to -1.
        for (; row < screenLineCounts[screen]; row++) {
            screenLines[screenLineStart[screen] + row] = -1;
        }
    }

    private int writeRange(int line, int start, int low, int high) {
        int pos = start + writeNumber(line, start, low, false, (byte) 127);
        pos--;
        if (low != high) {
            textBuffer[lineOffsets[line] + pos] = 11;
            // Java evaluates pos++ before the call, so the high number is written from one byte
            // past the separator, while the sum still adds to the old position.
            pos = pos++ + writeNumber(line, pos, high, false, (byte) 127);
        }
        pos--;
        return pos;
    }

    private void writeEffect(int line, int effect, int value, boolean percent) {
        int pos = writeText(121 + effect, line, 0, (byte) 127);
        textBuffer[lineOffsets[line] + --pos] = controlChar;
        textBuffer[lineOffsets[line] + ++pos] = 1;
        // pos++ yields the old value, so the number is written from pos + 1 and end counts from
        // the old pos.
        int end = pos++ + writeNumber(line, pos, value, true, (byte) 126);
        if (percent) {
            textBuffer[lineOffsets[line] + end++] = 12;
        }
        textBuffer[lineOffsets[line] + end] = controlChar;
        textBuffer[lineOffsets[line] + ++end] = 0;
        textBuffer[lineOffsets[line] + ++end] = 126;
    }

    private void fillItemList(Vector[] lists, int category, int first) {
        for (int row = 0; row < 6; row++) {
            layouts[5][row][1] = -1;
            // Each row starts with the header's style, so a disabled category greys every row.
            layouts[5][row][5] = layouts[2][0][5];
            layouts[5][row + 6][1] = 0;
        }
        for (int row = 0; row < 6 && row < lists[category].size(); row++) {
            byte[] item;
            byte id = (item = (byte[]) lists[category].elementAt(first + row))[0];
            writeItemName(firstTextLine + row, item, 0);
            layouts[5][row][1] = (short) row;
            // && binds tighter than ||. A row is greyed on screen 509 when the unit's skill is
            // below the item's level. In the shop it is greyed when the price exceeds gold.
            if (previousScreen == 509 && layouts[5][row][5] == 0 && units[selectedUnit].skillLevel(6 + category) < itemDefs[id][3]
                    || lists == shopLists && itemPrice(item) > gold) {
                layouts[5][row][5] = 2;
            }
            int price = -itemPrice(item);
            if (lists == sellLists) {
                // Dividing the negated price by -2 gives a positive half price. For example, 31
                // becomes -31 and then 15, the same amount sellItem pays. Shop rows keep the
                // negative full price.
                price /= -2;
            }
            layouts[5][row + 6][1] = (short) price;
        }
        needsRepaint = true;
    }

    private void sellItem(byte[] item) {
        // Integer division truncates, so a price of 31 pays 15.
        gold += itemPrice(item) / 2;
    }

    private void buyItem() {
        // The price is read from the list, so this must run while the item is still at
        // cursorIndex.
        gold -= itemPrice((byte[]) activeLists[categoryIndex].elementAt(cursorIndex));
    }

    private void showCategoryHeader(int category, boolean enabled) {
        layouts[2][0][1] = (short) (183 + category);
        layouts[2][1][1] = categoryIcons[category];
        short[] row;
        int index;
        short value;
        if (enabled) {
            row = layouts[2][0];
            index = 5;
            value = 0;
        } else {
            row = layouts[2][0];
            index = 5;
            value = 2;
        }
        row[index] = value;
        needsRepaint = true;
    }

    private void showUnusableMessage() {
        messagePanel.clear(true);
        messagePanel.addMessage(253, false);
        showScreen((short) 75);
    }

    private void showRefusedMessage() {
        messagePanel.clear(true);
        messagePanel.addMessage(254, false);
        showScreen((short) 75);
    }

    /**
     * Counts entries whose field 3 equals owner, grouped by the kind in field 2. Kinds 8 and above
     * are ignored.
     */
    private void countKinds(int owner) {
        for (int n = 0; n < 8; n++) {
            kindCounts[n] = 0;
        }
        for (int n = 0; n < entryCount; n++) {
            if (entries[n][3] == owner && entries[n][2] < 8) {
                kindCounts[entries[n][2]]++;
            }
        }
        // Kinds with a nonzero count are packed into consecutive rows, and each count goes in the
        // cell six rows later.
        int row = 0;
        for (int kind = 0; kind < 8; kind++) {
            if (kindCounts[kind] > 0) {
                layouts[14][row][1] = (short) (1 + kind);
                layouts[14][row][4] = (short) kind;
                layouts[14][row + 6][1] = (short) kindCounts[kind];
                row++;
            }
        }
        // kindTotal is the number of distinct kinds, not of entries.
        kindTotal = (byte) row;
        for (; row < 8 && row < 6; row++) {
            layouts[14][row][1] = -1;
            // -518 plus the 517 added in updateKindDetail gives -1, which hides the detail for an
            // empty row.
            layouts[14][row][4] = -518;
            layouts[14][row + 6][1] = -1;
        }
    }

    private static byte directionGlyph(int flag) {
        int glyph = -1;
        int value;
        switch (flag) {
            case 1:
                value = 10;
                break;
            case 2:
                value = 12;
                break;
            case 4:
                value = 9;
                break;
            case 8:
                value = 11;
                break;
            // Flags other than 1, 2, 4 and 8 give -1.
            default:
                return (byte) glyph;
        }
        glyph = value;
        return (byte) glyph;
    }

    private boolean moveCursor(short keys, int count) {
        // An empty list counts as one row, so the cursor stays at 0.
        if (count <= 0) {
            count = 1;
        }
        if ((keys & 4) != 0) {
            cursorIndex--;
        } else {
            if ((keys & 8) == 0) {
                return false;
            }
            cursorIndex++;
        }
        // Moving past either end wraps around, and wrapping to the top also resets the scroll.
        if (cursorIndex < 0) {
            cursorIndex = count - 1;
        } else if (cursorIndex >= count) {
            resetCursor();
        }
        // Keep the cursor inside the six visible rows
        Board board;
        int offset;
        if (scrollOffset > cursorIndex) {
            board = this;
            offset = cursorIndex;
        } else {
            // Scrolling down puts the cursor on the bottom row. For example, cursor 7 gives offset
            // 2, showing rows 2 to 7.
            if (scrollOffset > cursorIndex - 6 + 1) {
                return true;
            }
            board = this;
            offset = cursorIndex - 6 + 1;
        }
        board.scrollOffset = offset;
        return true;
    }
}
