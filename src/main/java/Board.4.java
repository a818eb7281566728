import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board extends FullCanvas implements Runnable   {
    private static final short ALL_PLAYERS = 40; //Tổng số nhân vật.
    public final byte[] directions = new byte[]{0, 1};
    /**
     * Parallel to bitValues: keyCodes[i] sets bitValues[i]. 48 to 57 are the MIDP codes for digits
     * 0 to 9, 35 is '#' and 42 is '*'. Each of the digits 4, 6, 2, 8 and 5 shares its bit with the
     * negative code next to it.
     */
    public int[] keyCodes = new int[]{52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
    /**
     * The values for 49, 51, 55 and 57 are ORs of two single bits, so those keys set both bits at
     * once. For example, 0x0005 for 49 is 0x0001 (from 52) | 0x0004 (from 50).
     */
    public int[] bitValues = new int[]{0x0001, 0x0001, 0x0002, 0x0002, 0x0004, 0x0004, 0x0008, 0x0008, 0x0010,
        0x0010, 0x0005, 0x0006, 0x0009, 0x000A, 0x0020, 0x0040, 0x0080,
        0x0100, 0x0200, 0x0400};
    public short pendingState;
    public boolean running;
    public boolean soundOn;
    public Image[] images;
    public Image backBuffer;
    public Bitset board;
    public Bitset actionMenu;
    public Bitset defaultStyle;
    public Bitset helpMenu;
    public Bitset helpButton;
    public Bitset cursorLayer;
    public Bitset commandMenu;
    public Bitset fontStyle;
    public Bitset activeMenu;
    public int cursorX2;
    public int cursorY2;
    public boolean update;
    public Player[] units;
    public int selectedIndex;
    public byte[][][] mapCells;
    public byte pendingCommand;
    public boolean canUndo;
    public short scr;
    public short lastScr;
    public byte lastDir;
    public SelectionGroup[] sprites;
    public int activeArmy;
    public int cameraX;
    public int moveCount;
    public static Board instance;
    public Image titleImage;
    public Image bannerImage;
    public Image[] backBuffers = new Image[2];
    public Graphics[] backGraphics = new Graphics[2];
    public int bufferIndex;
    public int itemIndex;
    public int itemPage;
    public int viewX;
    public int viewY;
    public short mapWidth;
    public short mapHeight;
    public int expTotal;
    public boolean showOpponent = true;
    public boolean flashPending = false;
    public byte difficulty2 = 0;
    public short[][][][] animFrames;
    public byte[][] levelData = new byte[10][];
    public short[] dataOffsets = new short[10];
    public byte mirrorFlag;
    public Image[] icons;
    public short[][] bonusTable = new short[2][6];
    public int activeSide;
    public int[] damageTotals = new int[2];
    public boolean actionReady;
    public boolean busy;
    public int[] damageBuf = new int[13];
    public boolean confirmPending = false;
    public Vector[] itemLists;
    public short[][][] drawCommands = new short[0][][];
    public byte itemCount2;
    public int cursorIndex;
    public int listIndex;
    public int subMenu;
    /**
     * RGB colors; 16777215 is 0xFFFFFF, white.
     */
    public int[] palette = new int[]{16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415, 10502410};
    public short cursorPos;
    public short offsetX;
    public short offsetY;
    public short overlayMode;
    public int focusTarget = -1;
    public int actionHint = -1;
    public short[] cellMask;
    public byte lastFlag = 0;
    public static StringBuffer textBuffer;

    private void drawHud(Graphics g1) {
        g1.setClip(0, 0, 208, 208);
        int otherSide = (this.activeSide + 1) % 2;
        g1.translate(0, 35 + this.difficulty2);
        // the vertical shake offset flips sign once, then settles at zero
        if (this.difficulty2 > 0) {
            this.difficulty2 = (byte) -this.difficulty2;
        } else if (this.difficulty2 < 0) {
            this.difficulty2 = 0;
        }
        // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so the two copies of image 28 part as
        // mirrorFlag grows. At 0 they overlap by 20 px, and at 10 they meet at x 104.
        g1.drawImage(this.images[28], 104 - this.mirrorFlag + 10, 103, 24);
        g1.drawImage(this.images[28], 104 + this.mirrorFlag - 10, 103, 20);
        if (this.mirrorFlag == 0) {
            g1.drawImage(this.images[27], 104, 103, 17);
        }
        // The opposing layer is drawn first so the active side ends on top. It is skipped only
        // when lastDir is 5, bit 4 of the active flags is clear and showOpponent is false.
        if (this.lastDir != 5 || (this.bonusTable[this.activeSide][3] & 4) != 0 || this.showOpponent) {
            this.drawPieceLayer(g1, otherSide);
        }
        this.drawPieceLayer(g1, this.activeSide);
        // Clears whatever translation is in place, including the shake offset, before the status
        // row at y 180.
        g1.translate(-g1.getTranslateX(), -g1.getTranslateY());
        g1.setClip(0, 0, 208, 208);
        g1.setColor(16777215);
        this.drawUnitStatus(g1, this.bonusTable[0][4], 54 - this.mirrorFlag, 180);
        g1.setClip(0, 0, 208, 208);
        this.drawUnitStatus(g1, this.bonusTable[1][4], 114 + this.mirrorFlag, 180);
        if (this.flashPending) {
            g1.setClip(0, 0, 208, 208);
            this.clearScreen(g1, 16777215);
            this.flashPending = false;
            if (this.units[this.bonusTable[this.activeSide][4]].attributes[4] != 6) {
                // Starting from 1, the next frames draw at 36, then 34, then 35 again, since
                // drawHud flips and then clears the offset on each call.
                this.difficulty2 = 1;
            }
        }
        switch (this.lastDir) {
            case 0:
                if ((this.bonusTable[this.activeSide][3] & 64) != 0) {
                    this.drawItemAligned(g1, 152, 104, 30, 1, 16777215);
                }
                break;
            case 5:
                if ((this.bonusTable[this.activeSide][3] & 8) != 0) {
                    this.drawItemAligned(g1, 150, 104, 30, 1, 16777215);
                } else if ((this.bonusTable[this.activeSide][3] & 16) != 0) {
                    this.drawItemAligned(g1, 151, 104, 30, 1, 16777215);
                } else if ((this.bonusTable[this.activeSide][3] & 4) != 0) {
                    this.drawItemAligned(g1, 149, 104, 30, 1, 16777215);
                }
                break;
            case 7:
                g1.setClip(0, 0, 208, 208);
                // Case 7 adds the expTotal text box and then continues into case 6 for the shared
                // lines.
                this.drawTextBox(g1, this.expTotal, 0, 104, 80, 138, 40, 1, 16777215);
                // falls through
            case 6:
                this.drawTextBox(g1, 153, 0, 104, 60, 138, 40, 1, 16777215);
                g1.setClip(0, 0, 208, 208);
                this.drawCommands(g1, this.drawCommands[10]);
                break;
            default:
                break;
        }

    }

    private void drawPieceLayer(Graphics g, int side) {
        short frame;
        if ((frame = this.bonusTable[side][1]) >= 0 && (this.bonusTable[side][3] & 128) == 0) {
            // The shift is mirrorFlag - 16. It is negated for side 1 so the two sides slide in
            // opposite directions, and it is undone after the loop.
            int shift = this.mirrorFlag + 88 - 104;
            if (side == 1) {
                shift = -shift;
            }
            g.translate(-shift, 0);
            short anim = this.bonusTable[side][2];
            // Draws entries from animFrames[..][frame][0] up to one before animFrames[..][frame +
            // 1][0], last first, so a frame needs a following entry to mark its end.
            // damageTotals[side] must index one of the 10 levelData slots.
            for (int k = this.animFrames[side][anim][frame + 1][0] - this.animFrames[side][anim][frame][0] - 1; k >= 0; --k) {
                int id = this.animFrames[side][anim][frame][0] + k;
                // Each piece is a 3-byte record at dataOffsets[n] + 3 * id: size index, then x,
                // then y. The "& 255" reads the signed bytes as 0..255.
                int posX = 255 & this.levelData[this.damageTotals[side]][this.dataOffsets[this.damageTotals[side]] + 3 * id + 1];
                int posY = 255 & this.levelData[this.damageTotals[side]][this.dataOffsets[this.damageTotals[side]] + 3 * id + 2];
                int sizeId = 255 & this.levelData[this.damageTotals[side]][this.dataOffsets[this.damageTotals[side]] + 3 * id + 0];
                // The size index picks a 4-byte entry at the start of the same array: source x,
                // source y, width, height.
                int width = 255 & this.levelData[this.damageTotals[side]][sizeId * 4 + 2];
                int height = 255 & this.levelData[this.damageTotals[side]][sizeId * 4 + 3];
                if (side == 0) {
                    g.setClip(posX, posY, width, height);
                    g.drawImage(this.icons[side], posX - (255 & this.levelData[this.damageTotals[side]][sizeId * 4 + 0]),
                            posY - (255 & this.levelData[this.damageTotals[side]][sizeId * 4 + 1]), 20);
                } else {
                    // the second side is drawn mirrored across the screen
                    g.setClip(208 - posX - width, posY, width, height);
                    // The source column counts from the right edge of icons[1], so the visible
                    // strip is columns getWidth() - srcX - width to getWidth() - srcX. That sheet
                    // is therefore read as a horizontally flipped copy.
                    g.drawImage(this.icons[side],
                            208 - posX + (255 & this.levelData[this.damageTotals[side]][sizeId * 4 + 0])
                            - this.icons[side].getWidth(),
                            posY - (255 & this.levelData[this.damageTotals[side]][sizeId * 4 + 1]), 20);
                }
            }
            g.translate(shift, 0);
        }
    }

    public Board() {
        instance = this;
        for (int i = 0; i < 2; ++i) {
            // Creates two 208x208 off-screen buffers. bufferIndex names the one holding the
            // current map picture, and flushBuffer alternates between them.
            this.backBuffers[i] = Image.createImage(208, 208);
            this.backGraphics[i] = this.backBuffers[i].getGraphics();
        }

        this.bufferIndex = 0;
        this.lastScr = 0;
        this.scr = 0;
    }

    private void flushBuffer() {
        // itemIndex and itemPage hold the view position already drawn into the back buffer, so a
        // nonzero difference means the view moved since then.
        int dx = this.itemIndex - this.viewX;
        int dy = this.itemPage - this.viewY;
        if (dx != 0 || dy != 0) {
            int nextBufferIndex = (this.bufferIndex + 1) % 2;
            this.backGraphics[nextBufferIndex].setClip(0, 0, 208, 208);
            // The old picture is copied into the other buffer shifted by (dx, dy), so source and
            // target are never the same image, and only the uncovered strip is redrawn. For
            // example, if viewX grew by 5, dx is -5, the copy moves 5 px left and the 5 px strip
            // at the right is refilled.
            this.backGraphics[nextBufferIndex].drawImage(this.backBuffers[this.bufferIndex], dx, dy, 0);
            this.bufferIndex = nextBufferIndex;
            // This must run before itemIndex and itemPage are updated, since it reads the same
            // differences.
            this.redrawScrolled();
            this.itemIndex = this.viewX;
            this.itemPage = this.viewY;
        }

    }
    public short[] bonusMask;

    /**
     * Arguments are tile coordinates and counts, not pixels. The range is clamped to 0..mapWidth
     * and 0..mapHeight, and a zero or negative count draws nothing.
     */
    private void drawSprite(int x, int y, int width, int height) {
        DirectGraphics dgOffScrG = DirectUtils.getDirectGraphics(this.backGraphics[this.bufferIndex]);
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        int endX;
        if ((endX = x + width) > this.mapWidth) {
            endX = this.mapWidth;
        }

        int endY;
        if ((endY = y + height) > this.mapHeight) {
            endY = this.mapHeight;
        }

        for (int pixelX = x; pixelX < endX; ++pixelX) {
            for (int pixelY = y; pixelY < endY; ++pixelY) {
                int px = tileToPixelX(pixelX) - this.viewX;
                int py = tileToPixelY(pixelY) - this.viewY;
                byte backgroundIndex = this.mapCells[pixelX][pixelY][0];
                // The tileset holds 5 tiles of 22 px per row, so index 7 sits at column 2, row 1,
                // source (44, 22). The clip cuts that one tile out.
                int backgroundX = backgroundIndex % 5 * 22;
                int backgroundY = backgroundIndex / 5 * 22;
                this.backGraphics[this.bufferIndex].setClip(px, py, 22, 22);
                this.backGraphics[this.bufferIndex].drawImage(this.bannerImage, px - backgroundX, py - backgroundY, 0);
                this.backGraphics[this.bufferIndex].setClip(0, 0, 208, 208);
                if (this.activeArmy == 0) {

                    if (this.mapCells[pixelX][pixelY][3] >= 0 && this.mapCells[pixelX][pixelY][1] == -1) {
                        // Overlays are 22x22 ARGB 4444 pixel arrays drawn with transparency, and
                        // only while activeArmy is 0.
                        dgOffScrG.drawPixels(this.cellMask, true, 0, 22, px, py, 22, 22, 0, 4444);
                    }
                    if (this.mapCells[pixelX][pixelY][3] <= -2) {
                        dgOffScrG.drawPixels(this.bonusMask, true, 0, 22, px, py, 22, 22, 0, 4444);
                    }
                }

            }
        }

        this.backGraphics[this.bufferIndex].setClip(0, 0, 208, 208);
    }

    private void redrawScrolled() {
        int dx;
        int x1;
        // A positive dx means the view moved left, so the strip starts at viewX. A negative dx
        // means it moved right, and the strip sits at the right edge, 208 + dx from viewX. The +1
        // covers a tile cut by the strip edge.
        if ((dx = this.itemIndex - this.viewX) != 0) {
            x1 = this.viewX;
            if (dx < 0) {
                x1 = this.viewX + 208 + dx;
            }

            int x2 = x1 + Math.abs(dx);
            this.drawSprite(pixelToTileX(x1), pixelToTileY(this.viewY),
                    pixelToTileX(x2) - pixelToTileX(x1) + 1, pixelToTileY(this.viewY + 208) + 1);
        }

        // Here x1 holds the vertical difference, handled the same way as dx.
        if ((x1 = this.itemPage - this.viewY) != 0) {
            int y = this.viewY;
            if (x1 < 0) {
                y = this.viewY + 208 + x1;
            }

            int y2 = y + Math.abs(x1);
            this.drawSprite(pixelToTileX(this.viewX), pixelToTileY(y),
                    pixelToTileX(this.viewX + 208) + 1, pixelToTileY(y2) - pixelToTileY(y) + 1);
        }

    }

    private void syncView() {
        // 11 tiles of 22 px cover the 208 px screen even when partial tiles show at both edges,
        // since 208 / 22 is about 9.5. Recording the view afterwards stops the next flushBuffer
        // from shifting the fresh buffer.
        this.drawSprite(pixelToTileX(this.viewX), pixelToTileY(this.viewY), 11, 11);
        this.itemIndex = this.viewX;
        this.itemPage = this.viewY;
    }

    private final void drawMap2(Graphics g) {

        this.clearScreen(g, 0);
        // Layers 0 to 2 are drawn in every submenu, and subMenu picks which pair goes on top.
        this.drawCommands(g, this.drawCommands[0]);
        this.drawCommands(g, this.drawCommands[1]);
        this.drawCommands(g, this.drawCommands[2]);
        switch (this.subMenu) {
            case 0:
                this.drawCommands(g, this.drawCommands[4]);
                this.drawCommands(g, this.drawCommands[3]);
                this.drawSelectionBar(g);
                break;
            case 1:
                this.drawCommands(g, this.drawCommands[9]);
                this.drawCommands(g, this.drawCommands[8]);
                this.drawSelectionBar(g);
                break;
            case 2:
                this.drawCommands(g, this.drawCommands[7]);
                this.drawCommands(g, this.drawCommands[8]);
                this.drawSelectionBar(g);
                break;
            default:
                this.drawSelectionBar(g);
        }

    }
    private final void drawMarkers(Graphics g) {
        // Runs from the highest id down and skips the selected unit. The y offset of 22 - 1 places
        // the info on the bottom row of the unit's 22 px tile.
        for (int id = ALL_PLAYERS - 1; id >= 0; --id) {
            Player unit;
            short state;
            if (id != this.selectedIndex && ((state = (unit = this.units[id]).attributes[26]) == 1 || state == 10
                    || state == 12 || state == 2)) {
                this.drawUnitInfo(g, unit, unit.pixelX - this.viewX, unit.pixelY - this.viewY + 22 - 1);
            }
        }

    }

    private final void drawBoardFrame(Graphics g) {
        this.drawMap(g);
        g.setClip(0, 0, 208, 208);
        this.drawBox(g, 28, 36, 72, 136);
        this.drawBox(g, 107, 36, 72, 136);
        g.translate(28, 36);
        this.drawCommands(g, this.drawCommands[11]);
        this.drawCommands(g, this.drawCommands[12]);
        this.drawCommands(g, this.drawCommands[13]);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 208, 208);
        g.drawImage(this.images[67], 104, 36, 3);
        g.drawImage(this.images[66], 104, 173, 3);
    }

    private final void drawPanelWith(Graphics g, int boxWID1, int[] boxHIT1) {
        this.drawMap(g);
        this.drawMenuPanel(g, this.activeMenu, this.cursorX2, this.cursorY2, false, boxWID1, boxHIT1);
    }

    private final void drawBattle(Graphics g) {
        this.clearScreen(g, 0);
        this.drawCommands(g, this.drawCommands[0]);
        this.drawCommands(g, this.drawCommands[6]);
        this.drawCommands(g, this.drawCommands[2]);
        this.drawCommands(g, this.drawCommands[5]);
        this.drawCommands(g, this.drawCommands[3]);
        int listSize;
        // The scroll bar appears only when the list holds more than 6 entries.
        if ((listSize = this.itemLists[this.listIndex].size()) > 6) {
            this.drawVerticalBar(g, this.drawCommands[0][2][2] + this.drawCommands[0][2][4] - 5 - 2,
                    this.drawCommands[0][2][3] + 5, 5,
                    this.drawCommands[0][2][5] - 5 - 5 - 4,
                    this.cursorIndex, listSize, this.palette[9]);
        }

        this.drawSelectionBar(g);
    }

    public final void paint(Graphics g) {
        // Runs first so the back buffer matches the current view before any branch draws from it.
        this.flushBuffer();
        // This switch runs only on frames flagged by update, and the flag is cleared after it. The
        // second switch runs on every frame.
        if (this.update) {
            switch (this.scr) {
                case 56:
                case 57:
                case 58:
                case 65:
                case 112:
                case 502:
                    this.drawMap(g);
                    this.drawMenuPanel(g, this.activeMenu, this.cursorX2, this.cursorY2, false, -1, (int[]) null);
                    break;
                case 60:
                    g.drawImage(this.backBuffer, 0, 0, 20);
                    this.drawMenuPanel(g, this.activeMenu, this.cursorX2, this.cursorY2, false, -1, (int[]) null);
                    break;
                case 61:
                case 66:
                case 67:
                case 68:
                    this.drawMenuPanel(g, this.activeMenu, this.cursorX2, this.cursorY2, false, -1, (int[]) null);
                    break;
                case 62:
                case 63:
                    this.drawBox(g, 4, 4, 198, 198);
                    this.paintBoard(g, 10, 10, 4, 16777215);
                    break;
                case 75:
                    this.drawMenuPanel(g, this.fontStyle, 104, 104, false, -1, (int[]) null);
                    break;
                case 210:
                    this.clearScreen(g, 0);
                    this.drawCommands(g, this.drawCommands[16]);
                    this.drawCommands(g, this.drawCommands[6]);
                    break;
                case 503:
                    this.drawBoardFrame(g);
                    break;
                case 506:
                case 509:
                    this.drawMap2(g);
                    break;
                case 507:
                    this.drawPanelWith(g, -1, (int[]) null);
                    break;
                case 508:
                    this.drawPanelWith(g, 533, this.damageBuf);
                    break;
                case 510:
                case 511:
                    this.drawMap(g);
                    this.drawBattle(g);
                    break;
                case 513:
                    this.clearScreen(g, 0);
                    this.drawCommands(g, this.drawCommands[0]);
                    this.drawCommands(g, this.drawCommands[6]);
                    this.drawCommands(g, this.drawCommands[2]);
                    this.drawCommands(g, this.drawCommands[14]);
                    this.drawCommands(g, this.drawCommands[15]);
                    if (this.itemCount2 > 6) {
                        this.drawVerticalBar(g, this.drawCommands[0][2][2] + this.drawCommands[0][2][4] - 5,
                                this.drawCommands[0][2][3] + 5,
                                5, this.drawCommands[0][2][5] - 5 - 5,
                                this.cursorIndex,
                                this.itemCount2, 16777215);

                    }
                    this.drawSelectionBar(g);
                    break;
                case 518:
                    this.drawPanelWith(g, '\u0216', this.damageBuf);
            }
            this.update = false;
        }

        switch (this.scr) {
            case 20:
            case 25:
                this.clearScreen(g, 16777215);
                if (this.titleImage != null) {
                    g.drawImage(this.titleImage, 104, 104, 3);
                }

                g.setColor(0);
                g.drawRect(50, 180, 107, 8);
                // lastFlag counts 0 to 6, and multiplying before dividing keeps precision. For
                // example, 3 gives 104 * 3 / 6 = 52 px of the 104.
                g.fillRect(52, 182, 104 * this.lastFlag / 6, 5);
                break;
            case 26:
                g.drawImage(this.backBuffer, 0, 0, 20);
                break;
            case 29:
            case 160:
            case 501:
            case 504:
                this.drawMap(g);
                if (this.activeArmy == 0) {
                    this.drawCursor(g);
                    this.drawInfoPanel(g);
                }
                break;
            case 30:
                this.drawMap(g);
                this.drawBoard(g);
                break;
            case 31:
            case 33:
                if (this.busy) {
                    this.drawMap(g);
                }
                break;
            case 32:
                this.drawMap(g);
                this.drawCursor(g);
                break;
            case 34:
            case 35:
            case 36:
            case 54:
            case 55:
                this.drawMap(g);
                break;
            case 37:
            case 494:
            case 495:
            case 496:
            case 497:
                this.drawLabeledIcon(g, 540, -1, 104, 104);
                this.actionReady = true;
                break;
            case 59:
                this.drawMap(g);
                this.drawCursor(g);

                this.drawInfoPanel(g);
                break;
            case 100:
                g.drawImage(this.backBuffers[this.bufferIndex], 0, 0, 20);
                g.translate(0, 0);
                this.drawHud(g);
                g.translate(0, 0);
                break;
            case 490:
            case 491:
            case 492:
            case 493:
            case 498:
            case 500:
            case 505:
            case 512:
            case 515:
                this.drawMap(g);
        }

        g.setClip(0, 0, 208, 208);
        switch (this.overlayMode) {
            case 1:
            case 5:
                this.drawBox(g, 4, 134, 199, 56);
                this.offsetX = this.drawTextBox(g, this.cursorPos, this.offsetY, 7, 137, 194, 44, 4, 16777215);
                break;
            case 2:
                this.drawLabeledIcon(g, this.menuTop, this.menuLeft, 104, 104);
                break;
            case 3:
                this.drawBox(g, 4, 4, 198, 198);
                this.drawTextBox(g, this.menuTop, 0, 104, 104 - this.menuWidth, 192, 208, 1, 16777215);
                break;
            case 4:
                // The box height is 2 * menuWidth + 10, centered on y 104 like the text box inside
                // it.
                this.drawBox(g, 30, 104 - this.menuWidth - 5, 148, this.menuWidth + this.menuWidth + 10);
                this.drawTextBox(g, this.menuTop, 0, 104, 104 - this.menuWidth, 138, this.menuWidth + this.menuWidth, 1, 16777215);
        }

        g.setClip(0, 0, 208, 208);
        this.drawImageAt(g, this.focusTarget, 10, 200, 3);
        this.drawImageAt(g, this.actionHint, 198, 200, 3);
    }
    public int menuTop;
    public int menuLeft;
    public int menuWidth;

    private void drawLabeledIcon(Graphics g, int textIndex, int iconIndex, int centerX, int centerY) {
        int textWIDit = this.measureLine(textIndex);
        if (iconIndex >= 0) {
            textWIDit += 15;
        }
        if (iconIndex >= 0) {
            textWIDit += 4;
        }
        // For example, 60 px of text with an icon gives 79, so n is 39 and the box is 86 px wide,
        // starting at centerX - 43.
        int n = textWIDit / 2;
        this.drawBox(g, centerX - n - 4, centerY - 6 - 4, (n + 4) * 2, 20);
        int textX = this.drawItemAligned(g, textIndex, centerX - n, centerY - 6, 4, 16777215);
        textX += 4;
        g.setClip(0, 0, 208, 208);
        if (iconIndex >= 0) {
            g.drawImage(this.images[iconIndex], centerX - n + textX + 7, centerY, 3);
        }
    }

    public final void advanceTurn() {
        this.confirmPending = false;
        // Steps through groups 0, 1, 2 and wraps, skipping any group whose limit is 13. At least
        // one group must have another limit, or the loop never ends. beginLevel runs on each wrap
        // to 0.
        do {
            ++this.activeArmy;
            if (this.activeArmy >= 3) {
                this.activeArmy = 0;
                this.canUndo = false;
                this.beginLevel(this.scr);
            }
        } while (this.sprites[this.activeArmy].limit == 13);

        // Only a full round, back to group 0, advances cameraX and refreshes every unit's
        // modifiers.
        if (this.activeArmy == 0) {
            ++this.cameraX;
            for (int id = ALL_PLAYERS - 1; id >= 0; --id) {

                this.units[id].refreshModifiers();
            }
        }

        this.setMenu((short) 493);
    }

    /**
     * Returns the next unit after startId, wrapping past ALL_PLAYERS - 1, whose attributes[3] is
     * the active army and whose attributes[26] is 0, or -1 if there is none. startId itself is
     * never returned. startId must be in 0..ALL_PLAYERS - 1, otherwise the loop only ends on a
     * match.
     */
    private int findNextActive(int startId) {
        int id = startId;

        while (true) {
            ++id;
            if (id >= ALL_PLAYERS) {
                id = 0;
            }
            if (id == startId || this.units[id].attributes[3] == this.activeArmy && this.units[id].attributes[26] == 0) {
                break;
            }
        }

        if (id == startId) {
            return -1;
        } else {
            return id;
        }
    }

    private void updateAllPlayers() {
        // Every group is activated before only the active group is updated.
        for (int i = 0; i < 3; ++i) {
            this.sprites[i].activateAll();
        }

        this.sprites[this.activeArmy].updateAll();
    }

    private void startTurn() {
        this.updateAllPlayers();
        this.showNotice(3, (byte) -1);
        if (this.sprites[this.activeArmy].countAlive() > 0) {
            // Message ids 535 to 537 follow activeArmy 0 to 2, and the message is shown only when
            // countAlive() for that group is above 0.
            this.showMessage(535 + this.activeArmy, -1, false);
        }

    }

}
