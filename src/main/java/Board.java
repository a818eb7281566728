import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Board extends FullCanvas implements Runnable {

    /**
     * Each code appears once, so the scan order in the key handlers does not matter. A code not
     * listed here is ignored on both press and release.
     */
    public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
    /**
     * Parallel to keyCodes: a key sets the bit at its own index. Digit keys arrive as character
     * codes, so '4' (52) and the left arrow (-3) both give 1, '6' and right give 2, '2' and up
     * give 4, '8' and down give 8, and '5' and -5 give 16. The diagonals '1', '3', '7' and '9' set
     * two direction bits at once, e.g. '1' gives 5 = left 1 + up 4.
     */
    public int[] bitValues = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
    // bit mask of the keys held now
    public short cursorCol;
    // bit mask of the keys held in the previous frame
    public short cursorRow;
    public boolean paused;
    public static long frameClock;
    public long elapsedTime;
    public Thread gameThread = null;
    public boolean dirtyFlag;
    public Random random = new Random(System.currentTimeMillis());
    public Sequence titleSeq;
    public Sequence cursorSeq;
    public Sequence markerSeq;
    public Sequence menuSeq;
    public Sequence arrowSeq;
    public Sequence effectSeq;
    public Sequence iconSeq;
    public Sequence hitSeq;
    public Sequence flashSeq;
    public Sequence fontStyle;
    public Sequence panelSeq;
    public boolean menuVisible;
    public Sequence bannerSeq;
    public int scrollX;
    public int scrollY;
    public boolean needsRedraw2;
    public int frameCount;
    public final byte[][] pathPoints = new byte[10][2];
    public int pathLength;
    public Unit currentUnit;
    public final byte[][] attackRange = new byte[2][2];
    public final byte[] sideOrder = {0, 1};
    public Unit[] units;
    public final byte[][] directions = new byte[8][2];
    public int moveCount;
    public byte[] moveBuffer;
    public int focusRow;
    public int focusCol;
    public int selectedIndex;
    public int menuSelection;
    public Unit attackerUnit;
    public Unit defenderUnit;
    public int[] damageBuf = new int[13];
    public int damageCount;
    public final int[] directionKeys = {4, 1, 8, 2};
    public byte[][] mapLayers = new byte[0][];
    public final byte[] tabIds = {4, 5};
    public Vector allEntries;
    public final Vector pendingEvents = new Vector<>();
    public final byte[][] commandTable = {{76, 1, 4, 28, 2, 0, 1, 1, 2, 1}, {69, 2, 4, 28, 1, 0, 1, 1, 3, 10},
            {78, 3, 10, 14, 2, 1, 1, 1, 1, 1}, {22, 4, 10, 16, 1, 1, 1, 1, 6, 2}, {77, 5, 4, 28, 3, 0, 1, 1, 0, 1},
            {70, 6, 4, 28, 1, 2, 1, 1, 7, 5}, {26, 7, 4, 30, 1, 0, 1, 1, 15, 20}, {80, 8, 11, 21, 2, 0, 1, 1, 14, 1},
            {41, 9, 4, 28, 1, 0, 0, 0}, {68, 10, 0, 0, 1, 0, 0, 0}, {79, 11, 0, 0, 0, 0, 0, 0},
            {0, 9, 4, 28, 1, 1, 0, 0}};
    public final byte[][] effectSlots = new byte[20][4];
    public static int globalCounter;
    public byte[][][] boardData;
    public final byte[][] settingRanges = {{0, 1}, {-1, 2}, {3, 3}, {0, 1}, {0, 127}, {0, 1}, {0, 1}, {1, 2}, {0, 127}, {0, 127}};
    public final byte[] settings = {2, 0, 0, 6, 0};
    public static int lastInput2 = 0;
    public final byte[][] pairTable = {{0, 1}, {0, 2}, {1, 2}};
    public long lastTick;
    public byte animStep;
    public byte blinkStep = 1;
    public int mapX;
    public int mapY;
    public int mapWidth;
    public int mapHeight;
    public byte turnSide;
    public byte turnPhase;
    public boolean canUndo;
    public short screenState;
    public short backScreen;
    public short nextScreen;
    public int turnNumber;
    public boolean musicOn;
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean hintsOn;
    public SelectionGroup[] sprites;
    public final int[] phaseScreens = {29, 35, 32, 38};
    public int pendingRefresh;
    public int turnCounter;
    public static final byte[] terrainCosts = {5, 1, 3, 0, 0, 2, 2, 2, 1, 2, 1};
    public static final byte[][] recordBuffers = new byte[2][255];
    public int targetX;
    public int targetY;
    public byte[] statDeltas = new byte[6];
    public int expGain;
    public static Board instance;
    public Image[] images;
    public Image backgroundImage;
    public Image tileImage;
    public Image fontImage;
    public Image[] buffers = new Image[2];
    public Graphics[] bufferGraphics = new Graphics[2];
    public int cameraX;
    public int cameraY;
    public int cameraTargetX;
    public int cameraTargetY;
    public int scrollSpeed;
    public int cursorX;
    public int cursorY;
    public int cursorTargetX;
    public int cursorTargetY;
    public short mapCols;
    public short mapRows;
    public short tileCols;
    public short tileRows;
    public short originX;
    public short originY;
    public long lastSaveTime;
    public long lastLoadTime;
    public short lastButtons;
    public int animOffset;
    public int battleRound;
    public int expTotal;
    public int hudIconY;
    public int enemyCount;
    public int allyCount;
    public int alertLevel;
    public byte fadeLevel;
    public final Unit[] combatants = new Unit[2];
    public final boolean[] combatantHit = new boolean[2];
    public long battleTime;
    public byte battleStep;
    public boolean battleOver;
    public int damage;
    public int hitChance;
    public int critChance;
    public long messageTime;
    public boolean firstFrame = true;
    public boolean loading = false;
    public byte loadStep = 0;
    public short loadProgress;
    public short[][][][] animFrames;
    public byte[][] resourceData = new byte[10][];
    public short[] resourceIds = new short[10];
    public short[][][][] effectFrames;
    public int[][][] aiPlans = {{{100, 0, 10}, {9, 1, 6}, {2, 2, 10}, {0, 3, 10}},
            {{1, 0, 10}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}, {101, 4, 10}},
            {{4, 0, 8}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}}, {{4, 0, 8}, {9, 1, 6}},
            {{0, 0, 10}, {9, 1, 6}, {3, 2, 10}}, {{6, 0, 2}}, {{7, 0, 4}}, {{1, 0, 10}, {0, 1, 10}, {101, 2, 10}},
            {{4, 0, 8}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}},
            {{1, 0, 10}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}, {101, 4, 10}}};
    public int planIndex;
    public byte planStep;
    public Image[] portraits;
    public short[][] battleStats = new short[2][6];
    public int battleTimer;
    public byte[] battleActions = new byte[2];
    public Unit leftFighter;
    public Unit rightFighter;
    public int[] fighterDamage = new int[2];
    public boolean leftHit;
    public boolean rightHit;
    public boolean confirmPending = false;
    public int messageIndex;
    public Vector[] activeLists = new Vector[10];
    public Vector[] storedLists = new Vector[10];
    public Vector[] itemLists;
    public short activeCommand;
    public int pathStep;
    public short[][][] drawCommands = new short[0][][];
    public final int[] tabSizes = {3, 5, 4};
    public byte[] textBytes = new byte[0];
    public short[] itemIcons = {57, 43, 56, 44, 45, 42, 49, 46, -1, 55};
    public short textLength = 0;
    public byte[] inventoryFlags = new byte[8];
    public byte itemCount2;
    public int itemCount;
    public int cursorIndex;
    public int lineIndex;
    public int listIndex;
    public int activeUnit;
    public int subMenu;
    public int menuScroll;
    public boolean listDirty;
    public byte colorIndex;
    public int[] textColors = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415,
            10502410};
    public final int[] stringIds = {81, 84, 87, 90, 93, 96, 99, 102, 103, 104, 105};
    public byte[][] stringData = new byte[11][];
    public short[] stringLengths = new short[11];
    public int textX;
    public int textY;
    public final byte[][] visibleRows = new byte[8][25];
    public final byte[][] rowStates = new byte[8][25];
    public boolean rowsDirty;
    public byte[][][] portraitData = new byte[7][3][];
    private byte[] saveBuffer = new byte[12300];
    private static int savePos;
    private byte[] headerBuffer = new byte[130];
    private static int headerPos;
    public int[] scores = new int[10];
    private byte[] slotBuffer = new byte[120];
    private int readPos;
    private int readLength;
    private int writePos;
    private int writeLength;
    private int bitPos;
    private byte[] readBuffer;
    private short recordId;
    private static short recordCount;
    public String storeName;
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
    public int pendingId = -1;
    public int blinkFrame = 0;
    public short[] blockedMask;
    public short[] cellMask;
    public short[] bonusMask;
    public int[] colorTable = {4, 8, 1, 20, 24, 36, 40, 3};
    public byte codeMarker = 0;
    public int currentTrack = -1;
    public boolean musicPlaying;
    public boolean drawing;
    public Player[] players = new Player[16];
    public int playerCount = 0;
    public int volume;
    public int soundLevel = 1;
    public short[] eventIds;
    public short[] eventArgs;
    public byte[] eventFlags;
    public short[] scriptData;
    public byte[] scriptFlags;
    public byte[] scriptVars;
    public byte scriptState;
    public int[] scriptStack;
    public short scriptPos;
    public short scriptEnd;
    public static StringBuffer textBuffer;
    public short[] dialogIds;
    public byte[] dialogFlags;
    public byte[] dialogSpeakers;

    public final void start() {
        try {
            // The thread starts before dirtyFlag is cleared and the first screen is set. Any
            // exception is swallowed, and the remaining steps are skipped.
            gameThread = new Thread(this);
            gameThread.start();
            this.dirtyFlag = false;
            this.setMenu((short) 20);
            Display.getDisplay(GM.instance).setCurrent(this);
        } catch (Exception var2) {
        }

    }

    public final void resume() {
        this.paused = false;
        this.needsRedraw2 = true;
    }

    public final void pause() {
        this.paused = true;
        // Pausing also releases resources. resume only clears the flag and asks for a redraw.
        this.releaseResources();
    }

    public final void hideNotify() {
        this.pause();
    }

    public final void showNotify() {
        this.resume();
    }

    public final void run() {
        while(!this.dirtyFlag) {
            frameClock = System.currentTimeMillis();
            // elapsedTime is set from the start of the frame, so the frame's own work counts
            // toward the 62 ms. With 50 ms sleeps, a frame runs on the first wake-up at least 62
            // ms later; a 5 ms frame puts the next one about 105 ms after it. While paused the
            // loop keeps sleeping but runs no frames.
            if(frameClock >= this.elapsedTime && !this.paused) {
                this.elapsedTime = frameClock + 62L;
                this.drawing = false;
                // Screen 10 ends the loop: dirtyFlag stops the while, resources are released, and
                // then the MIDlet is destroyed. The check comes before input handling, so it takes
                // effect on the frame after screen 10 is set.
                if(this.screenState == (short) 10) {
                    this.dirtyFlag = true;
                    this.releaseResources();
                    this.gameThread = null;
                    ((MIDlet)GM.instance).notifyDestroyed();
                } else {
                    this.handleInput();
                    this.updateState();
                    this.repaint();
                    // serviceRepaints blocks until paint has run, so drawing finishes before the
                    // next frame reads input.
                    this.serviceRepaints();
                }
            }

            try {
                Thread.sleep(50L);
            } catch (Exception var2) {
            }
        }

    }

    /**
     * Opens screen 506 on the unit under the cursor. When that tile holds no unit (a negative
     * index), it uses the first index of sprites[0] instead.
     */
    private void selectDefaultUnit() {
        this.activeUnit = this.boardData[pixelToTileX(this.cursorX)][pixelToTileY(this.cursorY)][1];
        if(this.activeUnit < 0) {
            this.activeUnit = ((SelectionGroup)this.sprites[0]).indices[0];
        }
        this.setMenu((short) 506);
    }

    public final void keyPressed(int keyCode) {
        int i;
        for(i = this.keyCodes.length - 1; i >= 0; --i) {
            if(keyCode == this.keyCodes[i]) {
                this.cursorCol = (short)(this.cursorCol | this.bitValues[i]);
                return;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        int i;
        for(i = this.keyCodes.length - 1; i >= 0; --i) {
            if(keyCode == this.keyCodes[i]) {
                // The whole mask of the released key is cleared. Letting go of a diagonal
                // therefore also clears a plain direction bit that another key still holds, e.g.
                // releasing '1' while '4' is down drops bit 1 too.
                this.cursorCol = (short)(this.cursorCol & ~this.bitValues[i]);
                return;
            }
        }
    }

    private void handleInput() {
        // Screens 62 and 63 scroll on the held mask rather than on new presses, so the cursor
        // keeps moving one step per frame while up or down stays down. Up wins if both are held,
        // and the position stays within cursorMin..cursorMax.
        if(this.cursorCol != 0 && this.overlayMode == 0) {
            switch(this.screenState) {
                case 62:
                case 63:
                    if((this.cursorCol & 4) != 0) {
                        --this.cursorPos;
                        if(this.cursorPos < this.cursorMin) {
                            this.cursorPos = this.cursorMin;
                        }
                    } else if((this.cursorCol & 8) != 0) {
                        ++this.cursorPos;
                        if(this.cursorPos > this.cursorMax) {
                            this.cursorPos = this.cursorMax;
                        }
                    } else {
                        break;
                    }

                    this.needsRedraw2 = true;
                    this.advanceRows(this.cursorPos);
            }
        }

        // Everything below runs only on frames where the held mask changed. While keys are held
        // steady there are no presses, no releases and no cursorRow update.
        if(this.cursorRow != this.cursorCol) {
            // A bit counts as newly pressed only when it is set now and was clear last frame.
            // Previous 0001 and current 0101 give 0100, and the release test below gives 0000.
            short newlyPressed;
            // keys pressed since the previous frame
            if((newlyPressed = (short)((this.cursorRow ^ this.cursorCol) & this.cursorCol)) != 0) {
                // While an overlay is open it takes every new press, and none of the screen
                // handlers below sees it.
                if(this.overlayMode != 0) {
                    switch(this.overlayMode) {
                        case 1:
                        case 5:
                            if((newlyPressed & 32) != 0) {
                                this.endAction();
                            } else if(newlyPressed == 4) {
                                if(this.offsetY > 0) {
                                    this.offsetY = 0;
                                } else {
                                    --this.cursorPos;
                                    if(this.cursorPos < this.cursorMin) {
                                        this.cursorPos = this.cursorMin;
                                    }
                                }
                            } else if(newlyPressed == 8 || (newlyPressed & 64) != 0) {
                                if(this.offsetX >= 0) {
                                    this.offsetY = this.offsetX;
                                } else {
                                    ++this.cursorPos;
                                    if(this.cursorPos > this.cursorMax) {
                                        this.cursorPos = this.cursorMax;
                                        this.endAction();
                                    } else {
                                        this.offsetY = 0;
                                    }
                                }
                            }
                            break;
                        case 2:
                            this.endAction();
                            break;
                        case 3:
                            if((newlyPressed & 64) != 0) {
                                this.endAction();
                            }
                            break;
                        case 4:
                            if((newlyPressed & 64) != 0) {
                                // In both branches the screen change comes before endAction. Bit
                                // 64 goes to the fallCol screen and bit 32 goes to the fallRow
                                // screen.
                                this.setMenu(this.fallCol);
                                this.endAction();
                            } else if((newlyPressed & 32) != 0) {
                                this.setMenu(this.fallRow);
                                this.endAction();
                            }
                    }
                } else {
                    switch(this.screenState) {
                        case 26:
                            this.setMenu((short) 60);
                            break;
                        case 29:
                            // While pendingRefresh is non-zero, this screen only records a confirm
                            // on bit 64. The tests below are separate ifs, so several keys pressed
                            // in the same frame can each act.
                            if(this.pendingRefresh == 0) {
                                // This takes the held mask, not the new presses, so cursor
                                // movement continues while a direction stays down.
                                this.setMoveFlag(this.cursorCol);
                                if((newlyPressed & 128) != 0) {
                                    this.setMenu((short) 513);
                                }

                                if((newlyPressed & 32) != 0) {
                                    this.fillLayer(3, (byte) -1);
                                    this.setMenu((short) 65);
                                }

                                if((newlyPressed & 16) != 0) {
                                    int unitIdx;
                                    this.fillLayer(3, (byte) -1);
                                    int tileX = pixelToTileX(this.cursorX);
                                    int tileY = pixelToTileY(this.cursorY);
                                    // Layer 1 of boardData holds the index of the unit on that
                                    // tile, or -1 when the tile is empty. Only a unit whose
                                    // stats[25] equals stats[30] gets a move range. It is selected
                                    // only when stats[3] matches pendingRefresh, which is 0 on
                                    // this path.
                                    if((unitIdx = this.boardData[tileX][tileY][1]) != -1 && this.units[unitIdx].stats[25] == this.units[unitIdx].stats[30]) {
                                        this.computeMoveRange(this.units[unitIdx]);
                                        if(this.units[unitIdx].stats[3] == this.pendingRefresh) {
                                            this.selectedIndex = unitIdx;
                                            this.setMenu((short) 501);
                                        }
                                    }
                                }
                                if((newlyPressed & 256) != 0) this.setMenu((short) 30);
                                if((newlyPressed & 512) != 0) this.selectDefaultUnit();
                                if((newlyPressed & 64) != 0) {
                                    if(this.pendingRefresh == 0) {
                                        if(this.canUndo) {
                                            this.advanceTurn();
                                        } else {
                                            this.fillLayer(3, (byte) -1);
                                            // With nothing selected, the search starts from 0.
                                            // When findNextActive returns -1, the current
                                            // selection is kept.
                                            if(this.selectedIndex == -1) {
                                                this.selectedIndex = this.findNextActive(0);
                                            } else {
                                                int next;
                                                if((next = this.findNextActive(this.selectedIndex)) != -1) {
                                                    this.selectedIndex = next;
                                                }
                                            }

                                            if(this.selectedIndex != -1) {
                                                this.setCursor(pixelToTileX(this.units[this.selectedIndex].posX), pixelToTileY(this.units[this.selectedIndex].posY));
                                            }
                                        }
                                    } else {
                                        this.confirmPending = true;
                                    }
                                }
                            } else if((newlyPressed & 64) != 0) {
                                this.confirmPending = true;
                            }
                            break;
                        case 30:
                            if((newlyPressed & 64) != 0 || (newlyPressed & 256) != 0) this.setMenu((short) 29);
                            break;
                        case 35:
                            if((newlyPressed & 64) != 0) {
                                this.confirmPending = true;
                            }
                            break;
                        case 55:
                            if(this.pendingRefresh == 0 && (newlyPressed & 16) != 0) {
                                this.confirmPending = true;
                            }
                            if((newlyPressed & 64) != 0) {
                                this.confirmPending = true;
                            }
                            // pendingId is cleared whenever confirmPending is set, whether by a
                            // press in this frame or left over from an earlier one.
                            if(this.confirmPending) this.pendingId = -1;
                            break;
                        case 56:
                        case 57:
                        case 58:
                        case 60:
                        case 61:
                        case 65:
                        case 66:
                        case 67:
                        case 68:
                        case 75:
                        case 502:
                        case 507:
                        case 508:
                        case 518:
                            this.handleAction(newlyPressed);
                            break;
                        case 59:
                            if((newlyPressed & 64) != 0) this.setMenu((short) 56);
                            // Mask 15 covers all four direction bits, so any direction or diagonal
                            // steps to the next target. focusCol wraps to 0 once it reaches
                            // focusRow.
                            if((newlyPressed & 15) != 0) {
                                ++this.focusCol;
                                if(this.focusCol >= this.focusRow) {
                                    this.focusCol = 0;
                                }

                                Unit unit = this.units[this.moveBuffer[this.focusCol]];
                                this.applyDamage(unit.posX, unit.posY, 22);
                            }
                            // A flagged unit resolves the battle at once. Any other unit goes
                            // through confirmation screen 503 first.
                            if((newlyPressed & 16) != 0) {
                                if(this.units[this.selectedIndex].isFlagged()) {
                                    this.resolveBattle(this.selectedIndex, this.moveBuffer[this.focusCol], this.menuSelection);
                                } else {
                                    this.setMenu((short) 503);
                                }
                            }
                            break;
                        case 62:
                        case 63:
                            // This reads the held mask rather than new presses.
                            if((this.cursorCol & 16) != 0 || (this.cursorCol & 64) != 0) {
                                this.setMenu((short) 60);
                            }
                            break;
                        case 100:
                            if((this.cursorCol & 64) != 0) {
                                this.fadeLevel = 6;
                                this.pendingId = -1;
                            }
                            break;
                        case 160:
                            if(this.pendingRefresh != 0 && (newlyPressed & 64) != 0) {
                                this.confirmPending = true;
                            }
                            break;
                        case 210:
                            if((newlyPressed & 64) != 0) {
                                this.setMenu((short) 29);
                            }
                            break;
                        case 501:
                            this.setMoveFlag(this.cursorCol);
                            // Cancel puts the unit back to state 0, clears layer 3 and returns to
                            // map screen 29.
                            if((newlyPressed & 64) != 0) {
                                this.units[this.selectedIndex].setState((short) 0);
                                this.fillLayer(3, (byte) -1);
                                this.setMenu((short) 29);
                            }

                            // The unit moves only when canDeployAt accepts the tile under the
                            // cursor.
                            if((newlyPressed & 16) != 0) {
                                int tileX = pixelToTileX(this.cursorX);
                                int tileY = pixelToTileY(this.cursorY);
                                if(this.canDeployAt(this.units[this.selectedIndex], tileX, tileY)) {
                                    this.moveUnit(this.units[this.selectedIndex], tileX, tileY);
                                }
                            }
                            break;
                        case 503:
                            if((newlyPressed & 32) != 0 || (newlyPressed & 16) != 0) {
                                this.resolveBattle(this.selectedIndex, this.moveBuffer[this.focusCol], this.menuSelection);
                            } else if((newlyPressed & 64) != 0) {
                                this.setMenu((short) 59);
                            }
                            break;
                        // When neither bit 64 nor a select on sub-menu 0 applies, this case falls
                        // through to the 506 handling below.
                        case 509:
                            if((newlyPressed & 64) != 0) {
                                this.setMenu((short) 508);
                                break;
                            }
                            if((newlyPressed & 16) != 0 && this.subMenu == 0) {
                                this.openUnitCommands(this.cursorIndex);
                                break;
                            }
                        // The checks run in order: close, cycle unit, moveCursor, then left/right.
                        // Left and right are only seen when moveCursor returns false.
                        case 506:
                            if((newlyPressed & 512) != 0 || (newlyPressed & 64) != 0) {
                                this.closeMenu();
                                this.setMenu(this.backScreen);
                            } else if((newlyPressed & 32) != 0) {
                                // The second argument tells cycleTarget whether this is screen 506
                                // rather than 509 reached by falling through.
                                this.activeUnit = this.cycleTarget(this.activeUnit, this.screenState == 506);
                                this.selectMenuItem(this.subMenu);
                            } else if(this.moveCursor(newlyPressed, this.itemCount)) {
                                switch(this.subMenu) {
                                    case 0:
                                        this.openMenu(this.units[this.activeUnit].equipment[this.cursorIndex]);
                                        break;
                                    case 1:
                                        this.openStatusPage();
                                        break;
                                    case 2:
                                        this.openSkillPage();
                                }
                            } else if((newlyPressed & 1) != 0) {
                                this.subMenu = this.selectMenuItem(this.subMenu - 1);
                            } else if((newlyPressed & 2) != 0) {
                                this.subMenu = this.selectMenuItem(this.subMenu + 1);
                            }
                            break;
                        // Bit 32 flips between 511 and 510. Any other key falls through to the
                        // shared 510 handling.
                        case 511:
                            if((newlyPressed & 32) != 0) {
                                this.setMenu((short) 510);
                                break;
                            }
                        case 510:
                            if((newlyPressed & 64) != 0) {
                                this.setMenu(this.activeCommand);
                            } else if((newlyPressed & 32) != 0) {
                                this.setMenu((short) 511);
                            } else if((newlyPressed & 16) != 0) {
                                // Rows of drawCommands[5] are counted from the first visible line,
                                // so cursorIndex - lineIndex picks the on-screen row. A select
                                // needs a non-empty list and a zero in field 5 of that row.
                                if(this.itemLists[this.listIndex].size() > 0 && this.drawCommands[5][this.cursorIndex - this.lineIndex][5] == 0) {
                                    if(this.activeCommand == (short)509) {
                                        byte[] detail = this.peekEntry(this.itemLists, this.listIndex, this.cursorIndex);
                                        this.allEntries.lastIndexOf(detail);
                                        // On 511 the entry goes through useSelected. On 510 it is
                                        // removed from its list before it is equipped.
                                        if(this.screenState == 511) {
                                            this.useSelected();
                                        } else {
                                            this.removeEntryAt(this.itemLists, this.listIndex, this.cursorIndex);
                                        }
                                        // Swap the chosen entry into the active unit's slot
                                        if(this.fontStyle.values[this.fontStyle.index] == 252) {
                                            short old = this.addOrder(detail[0]);
                                            // The old slot value is read before equip overwrites
                                            // it, so it can be put back into activeLists. In the
                                            // 250 branch the previous item is not returned.
                                            short prev = this.units[this.activeUnit].stats[16 + this.pathStep];
                                            this.units[this.activeUnit].equip(this.pathStep, old);
                                            this.addEntry(this.activeLists, prev);
                                        } else if(this.fontStyle.values[this.fontStyle.index] == 250) {
                                            short old = this.addOrder(detail[0]);
                                            this.units[this.activeUnit].equip(this.pathStep, old);
                                        }
                                        this.setMenu((short) 509);
                                    } else {
                                        // Outside the equip flow, 510 rejects any entry that
                                        // isCardAvailable turns down, and 511 sells it.
                                        if(this.screenState == 510) {
                                            if(!this.isCardAvailable(this.peekEntry(this.itemLists, this.listIndex, this.cursorIndex))) this.rejectSelected();
                                        } else {
                                            this.sellSelected();
                                        }
                                    }
                                }
                            } else if(this.moveCursor(newlyPressed, this.itemLists[this.listIndex].size())) {
                                this.fillVisibleRows(this.itemLists, this.listIndex, this.lineIndex);
                                this.buildEntryDetail(this.peekEntry(this.itemLists, this.listIndex, this.cursorIndex));
                                this.setListHeader(this.itemLists);
                            } else if((newlyPressed & 1) != 0) {
                                --this.listIndex;
                                this.listIndex = this.clampIndex(this.itemLists, this.listIndex);
                            } else if((newlyPressed & 2) != 0) {
                                ++this.listIndex;
                                this.listIndex = this.clampIndex(this.itemLists, this.listIndex);
                            }
                            break;
                        case 513:
                            if((newlyPressed & 64) != 0) {
                                this.setMenu((short) 29);
                            } else if((newlyPressed & 2) != 0) {
                                this.advanceSelection(1);
                            } else if((newlyPressed & 1) != 0) {
                                this.advanceSelection(-1);
                            } else if(this.moveCursor(newlyPressed, (int)this.itemCount2)) {
                                this.confirmChoice();
                            }
                            break;
                    }
                }
            }

            // keys released since the previous frame
            if((newlyPressed = (short)((this.cursorRow ^ this.cursorCol) & this.cursorRow)) != 0 && this.overlayMode == 0) {
                switch(this.screenState) {
                    case 29:
                    case 501:
                        this.lastButtons = this.cursorCol;
                        break;
                }
            }

            // This is saved last, so both edge tests above compare against the previous frame.
            this.cursorRow = this.cursorCol;
        }

    }

    /**
     * The unit is set to state 5 while selectedIndex still points at it. The index is reset to -1
     * only afterwards.
     */
    public final void deselectUnit() {
        this.units[this.selectedIndex].setState((short)5);
        this.fillLayer(3, (byte)-1);
        this.selectedIndex = -1;
        this.setMenu((short)29);
        this.closeMenu();
    }
}
