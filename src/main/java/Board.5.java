import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Board extends FullCanvas implements Runnable {

    public int[] bitValues = new int[]{1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
    public short cursorCol;
    public boolean paused;
    public static long frameClock;
    public Thread gameThread = null;
    public Menu attacker;
    public Menu board;
    public Menu hintButton;
    public Menu actionMenu;
    public Menu defaultStyle;
    public Menu helpMenu;
    public Menu helpButton;
    public Menu cursorLayer;
    public Menu commandMenu;
    public Menu fontStyle;
    public Menu listMenu;
    public boolean needsRedraw;
    public Menu activeMenu;
    public boolean needsRedraw2;
    public Player activeUnit2;
    public final byte[] directions = new byte[]{0, 1};
    public Player[] units;
    public byte[] moveBuffer;
    public int focusRow;
    public int focusCol;
    public int selectedIndex;
    public int menuSelection;
    public Player currentItem;
    public Player attackerUnit;
    public byte[][] cardTable = new byte[0][];
    public final byte[][] slotData = new byte[20][4];
    public byte[][][] boardData;
    public static int lastInput2 = 0;
    public long gameTime;
    public byte pendingCommand;
    public byte blinkStep = 1;
    public int hoverX;
    public int gameSlot;
    public int lastSlot;
    public int hoverY;
    public byte difficulty;
    public byte facing;
    public boolean canUndo;
    public short screenState;
    public short backScreen;
    public short actionDelay;
    public int difficulty3;
    public boolean hintsOn;
    public SelectionGroup[] sprites;
    public int activeArmy;
    public int cameraX;
    /**
     * Argument count per script opcode 0 to 10, read by state 31 after the opcode byte.
     */
    public static final byte[] dirOffsets = new byte[]{5, 1, 3, 0, 0, 2, 2, 2, 1, 2, 1};
    public static final byte[][] codeBook = new byte[2][255];
    public int animFrame2;
    public int animTimer;
    /**
     * Opcode in [0] followed by up to 5 argument bytes.
     */
    public byte[] commandBuffer = new byte[6];
    public int dirtyCounter;
    public Image[] images;
    public Image backBuffer;
    public Image titleImage;
    public Image bannerImage;
    public int itemIndex;
    public int itemPage;
    public int viewX;
    public int viewY;
    public int cursorX;
    public int cursorY;
    public int dialogLine;
    public int dialogCount;
    public short lastButtons;
    public int animOffset;
    public int enemyCount;
    public long deadline;
    public int counterLeft;
    public int attackTarget;
    public short bodyBytes;
    public int eventIndex;
    public short[][] bonusTable = new short[2][6];
    public boolean actionReady;
    public boolean busy;
    public boolean confirmPending = false;
    public int countdown;
    public Vector[] activeLists = new Vector[10];
    public Vector[] passiveLists = new Vector[10];
    public Vector[] itemLists;
    public short activeCommand;
    public short[][][] drawCommands = new short[0][][];
    public int listIndex;
    public int subMenu;
    public int lineCount;
    public boolean hasSpecialUnits;
    public byte mask;
    private short cachedLevel;
    private static short lastChoice;
    public RecordStore recordStore;
    public short overlayMode;
    public int focusTarget = -1;
    public int actionHint = -1;
    public byte lastFlag = 0;
    public int pendingId = -1;
    public boolean inputLocked;
    public static StringBuffer logBuffer;

    private void updateState() {
        // A non-zero overlayMode replaces the whole per-frame state logic. Only mode 2 does
        // anything here, ending the action once its deadline has passed.
        if (this.overlayMode != 0) {
            switch (this.overlayMode) {
                case 2:
                    if (this.deadline < frameClock) {
                        this.endAction();
                    }
                default:
                    break;
            }
        } else {
            int unit;
            // Blink phase: every 80 clock units pendingCommand moves by blinkStep and turns around
            // at 2 and 0. From the initial 0 and +1 it runs 1, 2, 1, 0, 1, 2, and so on. The next
            // tick is set from the current frameClock, so skipped frames are not replayed.
            if (this.gameTime < frameClock) {
                this.gameTime = frameClock + 80L;
                this.pendingCommand = (byte) (this.pendingCommand + this.blinkStep);
                if (this.pendingCommand == 2 || this.pendingCommand == 0) {
                    this.blinkStep = (byte) (-this.blinkStep);
                }
            }

            switch (this.screenState) {
                case 20:
                    this.setMenu((short) 25);
                    break;
                case 25:
                    // Loads one stage per frame, with lastFlag going 0 to 5, then moves on. This
                    // spreads six loads over six frames.
                    if (this.lastFlag < 6) {
                        this.loadStage(this.lastFlag);
                        this.lastFlag = (byte) (this.lastFlag + 1);
                    } else {
                        this.setMenu((short) 26);
                    }
                    break;
                case 26:
                    // deadline was set to 5000 past frameClock when state 26 was entered.
                    if (frameClock > this.deadline) {
                        this.setMenu((short) 60);
                    }
                    break;
                case 28:
                    this.setMenu((short) 29);
                    this.closeMenu();
                    break;
                case 29:
                case 0x1f5:
                    this.sprites[this.activeArmy].onBegin();

                    // Assumes units holds at least 40 entries. Units are updated from the highest
                    // index down.
                    for (unit = 39; unit >= 0; --unit) {
                        this.units[unit].updateState(this.confirmPending);
                    }

                    if (this.activeArmy == 0) {
                        this.changeMenu(22);
                    }
                    break;
                case 31:
                    // read the next scripted command, followed by its arguments
                    this.commandBuffer[0] = codeBook[this.dirtyCounter][this.animTimer++];

                    // dirOffsets gives each opcode's argument count. For example, opcode 0 takes 5
                    // arguments (unit, then stats 1 to 4), which fills commandBuffer[1..5]; opcode
                    // 2 takes 3 (unit, x, y). commandBuffer has 6 bytes, so no opcode may take
                    // more than 5.
                    for (unit = 0; unit < dirOffsets[this.commandBuffer[0]]; ++unit) {
                        this.commandBuffer[unit + 1] = codeBook[this.dirtyCounter][this.animTimer++];
                    }

                    this.setMenu((short) 33);
                    this.busy = false;
                    break;
                case 32:
                    --this.countdown;
                    if (this.countdown <= 0) {
                        this.resolveAttack();
                        this.setMenu((short) 100);
                    }
                    break;
                // States 31 and 33 form the script loop: 31 fetches one command, and 33 runs it.
                // Most commands go straight back to 31; the others go to a waiting state (34, 35,
                // 36, or 55 via actionDelay) that returns to 31 when done.
                case 33: {
                    // execute the scripted command held in commandBuffer
                    Lists lists = (Lists) this.sprites[1];
                    this.busy = true;
                    switch (this.commandBuffer[0]) {
                        case 0: {
                            byte unitIndex = this.commandBuffer[1];
                            Player spawned = this.units[unitIndex];
                            spawned.stats[1] = (short) this.commandBuffer[2];
                            spawned.stats[2] = (short) this.commandBuffer[3];
                            spawned.stats[3] = (short) this.commandBuffer[4];
                            spawned.stats[4] = (short) this.commandBuffer[5];
                            spawned.enterLevel((short) unitIndex);
                            spawned.setState((short) 0);
                            ((SelectionGroup) lists).indices[lists.count + this.animFrame2] = unitIndex;
                            ++this.animFrame2;
                            this.setMenu((short) 31);
                            return;
                        }
                        case 1: {
                            byte unitIndex = this.commandBuffer[1];
                            this.units[unitIndex].setState((short) 3);
                            this.setMenu((short) 31);
                            return;
                        }
                        case 2: {
                            byte unitIndex = this.commandBuffer[1];
                            Player mover = this.units[unitIndex];
                            int queueIndex = -1;

                            // Only units spawned by this script are searched. A move for any other
                            // unit index is ignored, and the script continues.
                            for (int h = lists.count; h < lists.count + this.animFrame2; ++h) {
                                if (((SelectionGroup) lists).indices[h] == unitIndex) {
                                    queueIndex = h;
                                    break;
                                }
                            }

                            if (queueIndex >= 0) {
                                lists.findPath(mover.stats[1], mover.stats[2], this.commandBuffer[2], this.commandBuffer[3], mover, false);
                                Lists.collectPath(lists.unitQueues[queueIndex]);
                                mover.setPath(lists.unitQueues[queueIndex]);
                                // A town mover sets pendingId to 0, and that value is never
                                // replaced by 1 afterwards. Otherwise the first mover whose
                                // stats[4] is not 4 sets it to 1. Opcode 3 consumes it and resets
                                // it to -1.
                                if (mover.isTown()) {
                                    this.pendingId = 0;
                                } else if (this.pendingId < 0 && mover.stats[4] != 4) {
                                    this.pendingId = 1;
                                }
                            }

                            this.setMenu((short) 31);
                            return;
                        }
                        case 3:
                            // After state 55 sees every unit idle it goes to actionDelay, which
                            // brings the script back to 31.
                            this.actionDelay = 31;
                            this.playMusic(this.pendingId, 1);
                            this.pendingId = -1;
                            this.setMenu((short) 55);
                            return;
                        case 4:
                            this.confirmPending = false;

                            // End of script: every spawned unit is put into state 3, and its path
                            // queue is returned before the branch below chooses the next screen.
                            for (int l = 0; l < this.animFrame2; ++l) {
                                this.units[((SelectionGroup) lists).indices[lists.count + l]].setState((short) 3);
                                Vector queue = lists.unitQueues[lists.count + l];
                                Lists.recycleBytes(queue, 0, queue.size());
                            }

                            if (this.dirtyCounter == 0) {
                                for (int l = 0; l < 3; ++l) {
                                    this.sprites[l].refresh();
                                }

                                this.activeArmy = 0;
                                this.cameraX = 0;
                                if (this.difficulty == 1) {
                                    this.setMenu((short) 507);
                                } else if (this.facing == 1) {
                                    this.setMenu((short) 498);
                                } else {
                                    this.setMenu((short) 499);
                                }
                            } else if (compactIndex(this.hoverX) == 15) {
                                this.setMenu((short) 60);
                            } else {
                                this.setMenu((short) 37);
                            }
                            return;
                        case 5:
                            this.setMenu((short) 35);
                            return;
                        case 6:
                            this.setMenu((short) 34);
                            // The & 255 reads the byte as unsigned, so the resulting id lies in
                            // 284..539.
                            this.resetPosition((this.commandBuffer[1] & 255) + 284, (this.commandBuffer[2] & 255) + 284);
                            return;
                        case 7:
                            this.setMenu((short) 34);
                            // A negative second argument means no value (-1). Otherwise 42 is
                            // added.
                            this.showNotice((this.commandBuffer[1] & 255) + 480, this.commandBuffer[2] >= 0 ? this.commandBuffer[2] + 42 : -1, true);
                            return;
                        case 8:
                            this.setMenu((short) 34);
                            this.beginSlide((this.commandBuffer[1] & 255) + 284);
                            this.busy = false;
                            return;
                        case 9:
                            this.units[this.commandBuffer[1]].setHeading((short) this.commandBuffer[2]);
                            this.setMenu((short) 31);
                            return;
                        case 10:
                            this.setMenu((short) 36);
                            return;
                        default:
                            this.setMenu((short) 31);
                            return;
                    }
                }
                case 34:
                    this.setMenu((short) 31);
                    break;
                case 35: {
                    int range = 11;
                    // With confirmPending the cursor steps 44 per frame instead of 11, reaching
                    // the script target sooner.
                    if (this.confirmPending) {
                        range = 44;
                    }

                    if (this.moveCursorToward(this.commandBuffer[1], this.commandBuffer[2], range)) {
                        this.setMenu((short) 31);
                    }

                    // The view follows the cursor every frame while it travels.
                    this.setView(this.cursorX, this.cursorY, 82, 82);
                    break;
                }
                case 36:
                    // commandBuffer[1] is reused as a frame countdown. A value of 0 or 1 ends
                    // after a single frame.
                    if (--this.commandBuffer[1] <= 0) {
                        this.setMenu((short) 31);
                    }
                    break;
                case 37:
                    if (this.actionReady) {
                        // hoverX is advanced and stats[27] is copied into stats[22] for group 0
                        // before saveGame, so the save already holds the new values.
                        ++this.hoverX;

                        for (unit = 0; unit < this.sprites[0].count; ++unit) {
                            Player member;
                            (member = this.units[((SelectionGroup) this.sprites[0]).indices[unit]]).stats[22] = member.stats[27];
                        }

                        this.saveGame(true);
                        this.restartLevel();
                    }
                    break;
                case 54: {
                    // wait until no unit is in state 9 any more
                    int i = 1;

                    for (unit = 39; unit >= 0; --unit) {
                        Player member = this.units[unit];
                        member.updateState(this.confirmPending);
                        if (member.stats[26] == 9) {
                            i = 0;
                        }
                    }

                    if (i != 0) {
                        this.setMenu(this.actionDelay);
                    }
                    break;
                }
                case 55: {
                    // wait until every unit has finished its current action
                    int i = 1;

                    for (unit = 39; unit >= 0; --unit) {
                        Player member = this.units[unit];
                        member.updateState(this.confirmPending);
                        short item;
                        // States 1, 2, 9, 10 and 12 count as still acting. Every unit is updated
                        // before any decision is made.
                        if ((item = member.stats[26]) == 1 || item == 2 || item == 12 || item == 10 || item == 9) {
                            i = 0;
                        }
                    }

                    // While waiting, damage-area feedback stays centred on the selected unit.
                    if (this.selectedIndex != -1) {
                        this.applyDamage(this.units[this.selectedIndex].posX, this.units[this.selectedIndex].posY, 22);
                    }

                    if (i != 0) {
                        if (this.activeArmy >= 0) {
                            this.sprites[this.activeArmy].collectMembers();
                        }

                        // Only army 0 gets the command screen 502. Other armies continue at
                        // actionDelay.
                        if (this.activeArmy == 0) {
                            this.confirmPending = false;
                            this.setMenu((short) 502);
                        } else {
                            this.setMenu(this.actionDelay);
                        }
                    }
                    break;
                }
                case 100:
                    this.updateState2();
                    break;
                case 112:
                    if (!this.needsRedraw2) {
                        this.setMenu(this.actionDelay);
                    }
                    break;
                case 160:
                    // backScreen is the state that was active when 160 was entered. It is only
                    // correct if no other setMenu runs while the cursor travels.
                    if (this.moveCursorToward(this.dialogLine, this.dialogCount, 44)) {
                        this.setMenu(this.backScreen);
                        this.closeMenu();
                    }
                    break;
                case 490:
                    this.beginWait(539, -1, false, (short) 496);
                    break;
                case 491:
                    this.beginWait(538, -1, true, (short) 499);
                    break;
                case 492:
                    this.confirmPending = false;
                    this.setMenu((short) 493);
                    break;
                case 493:
                    this.loadGameLevel();
                    this.actionDelay = 29;
                    this.setMenu((short) 54);
                    this.selectedIndex = this.findNextActive(0);
                    if (this.selectedIndex >= 0) {
                        this.applyDamage(this.units[this.selectedIndex].posX, this.units[this.selectedIndex].posY, 22);
                    }
                    this.closeMenu();
                    break;
                case 494:
                    if (this.actionReady) {
                        this.loadGame(true);
                    }
                    break;
                case 495:
                    if (this.actionReady) {
                        this.loadGame(false);
                    }
                    break;
                case 496:
                    if (this.actionReady) {
                        this.resumeGame();
                    }
                    break;
                case 497:
                    if (this.actionReady) {
                        if (this.saveGame(false)) {
                            this.showNotice(529, 8, false);
                        } else {
                            this.showNotice(530, 2, false);
                        }

                        // lastChoice of -1 leaves the game in state 497 after the notice.
                        if (lastChoice != -1) {
                            this.setMenu(lastChoice);
                        }
                    }
                    break;
                case 498:
                    switch (compactIndex(this.hoverX)) {
                        case 1:
                            this.applyCommand((short) 500);
                            break;
                        case 2:
                            this.applyCommand((short) 505);
                            break;
                        case 3:
                            this.applyCommand((short) 512);
                            break;
                        case 4:
                            this.applyCommand((short) 515);
                            break;
                        default:
                            this.applyCommand((short) 492);
                    }
                    break;
                case 499:
                    this.fillLayer(1, (byte) -1);
                    this.beginLevel(1);
                    break;
                case 500:
                case 505:
                case 512:
                case 515:
                    if (!this.isPendingReward(this.screenState)) {
                        this.setMenu((short) 492);
                    }
                    break;
                case 504:
                    this.canUndo = true;
                    this.setMenu((short) 29);
                    break;
                case 507:
                    if (this.hasSpecialUnits) {
                        int i = -1;
                        switch (compactIndex(this.hoverX)) {
                            case 4:
                                i = 514;
                                break;
                            case 6:
                                i = 516;
                                break;
                            case 9:
                                i = 517;
                        }

                        // When compactIndex(hoverX) matches none of 4, 6 or 9, -1 is passed and
                        // checked like a reward id.
                        if (this.isPendingReward((short) i)) {
                            this.setMenu((short) i);
                        }
                    }
                    break;
                case 514:
                case 516:
                case 517:
                    this.setMenu((short) 507);
            }

        }
    }

    // Leaves the current screen state and enters the given one.
    public final int setMenu(short menu) {
        this.needsRedraw2 = true;
        this.activeMenu = null;
        switch (this.screenState) {
            case 32:
                this.attackerUnit.setState((short) 5);
                break;
            case 57:
            case 58:
            case 62:
            case 63:
            case 67:
            case 68:
            case 510:
            case 511:
            case 518:
                this.needsRedraw = true;
                break;
            case 61:
                this.needsRedraw = true;
                this.saveOptions();
                break;
            case 100:
                this.clearSlots();
                break;
            case 112:
                // Leaving 112 rewrites the current state to 65, so backScreen becomes 65 rather
                // than 112.
                this.screenState = 65;
        }

        // Entering the state held in activeCommand clears activeCommand.
        if (menu == this.activeCommand) {
            this.activeCommand = 0;
        }

        Player la;
        int i1;
        byte[] bs;
        int i2;
        switch (menu) {
            case 20:
                this.images = new Image[106];
                this.titleImage = this.loadImage(0);
                break;
            case 26:
                // The title image is dropped, and a collection is requested before the larger
                // images load, to keep peak heap use down.
                this.titleImage = null;
                System.gc();
                this.backBuffer = this.loadImage(2);
                this.bannerImage = this.loadImage(3);
                this.inputLocked = false;
                this.playMusicOnce(12, 1);
                this.deadline = frameClock + 5000L;
                break;
            case 29:
                this.syncView();
                this.redrawAll();
                break;
            case 32:
                this.countdown = 5;
                this.attackerUnit.useItem(this.attackerUnit.getDirectionTo(this.currentItem.stats[1], this.currentItem.stats[2]));
                this.applyDamage(this.currentItem.posX, this.currentItem.posY, 22);
                break;
            case 37:
            case 494:
            case 495:
            case 496:
            case 497:
                this.actionReady = false;
                break;
            case 54:
            case 55:
            case 501:
                this.syncView();
                break;
            case 56:
                la = this.units[this.selectedIndex];
                this.setCursor(this.hintButton, 20, 20);
                this.fillLayer(3, (byte) -1);
                this.computeAttackRange(la);

                // Equipment slots 0 and 1 (from directions) each get bit 1 unless some unit in
                // moveBuffer[0..focusRow) can be both passed through and hit from that slot. An
                // empty slot also keeps bit 1. Entry 2 is always 1.
                for (i2 = 0; i2 < 2; ++i2) {
                    boolean flag = true;
                    if ((bs = la.equipment[this.directions[i2]]) != null) {
                        for (i1 = 0; i1 < this.focusRow; ++i1) {
                            Player la1 = this.units[this.moveBuffer[i1]];
                            if (this.canPassThrough(la, la1, this.directions[i2]) && this.canAttack(la, la1, this.directions[i2])) {
                                flag = false;
                                break;
                            }
                        }

                        short s = (short) this.cardTable[bs[0]][1];
                        this.hintButton.values[i2] = s;
                    }

                    this.hintButton.bits[i2] = (byte) (flag ? 1 : 0);
                }

                this.hintButton.bits[2] = 1;
                // layoutMenu may move the highlight, so the previous index is put back, but only
                // if that entry still has bit 0.
                i1 = this.hintButton.index;
                this.layoutMenu(this.hintButton, false);
                if (i1 >= 0 && this.hintButton.bits[i1] == 0) {
                    this.hintButton.index = i1;
                }

                this.needsRedraw = true;
                break;
            case 57:
                this.setCursor(this.hintButton, 20, 20);
                la = this.units[this.selectedIndex];

                for (i2 = 0; i2 < 2; ++i2) {
                    short s = (short) this.cardTable[la.equipment[i2][0]][1];
                    this.hintButton.values[i2] = s;
                    this.hintButton.bits[i2] = 0;
                }

                this.hintButton.bits[2] = 1;
                break;
            case 58:
                this.setCursor(this.hintButton, 20, 20);
                la = this.units[this.selectedIndex];

                for (i2 = 0; i2 < 3; ++i2) {
                    // Slots 3 to 5 fill entries 0 to 2. An empty slot gets bit 1.
                    if (la.equipment[3 + i2] != null) {
                        short s = (short) this.cardTable[la.equipment[3 + i2][0]][1];
                        this.hintButton.values[i2] = s;
                        this.hintButton.bits[i2] = 0;
                    } else {
                        this.hintButton.bits[i2] = 1;
                    }
                }
                break;
            case 59:
                this.fillLayer(3, (byte) -1);
                this.attackUnit(this.units[this.selectedIndex], this.menuSelection);
                // Pulls focusCol back into 0..focusRow-1. When focusRow is 0 it becomes 0 and
                // moveBuffer[0] is still read.
                if (this.focusCol >= this.focusRow || this.focusCol < 0) {
                    this.focusCol = 0;
                }

                la = this.units[this.moveBuffer[this.focusCol]];
                this.applyDamage(la.posX, la.posY, 22);
                this.syncView();
                break;
            case 60:
                this.actionMenu.setBit(213, this.hoverY < 0);
                this.actionMenu.setBit(214, this.gameSlot < 0);
                // layoutMenu may change needsRedraw; keep the previous value
                boolean flag2 = this.needsRedraw;
                this.layoutMenu(this.actionMenu, false);
                this.needsRedraw = flag2;
                // Centres the menu in a 208-wide area. For example, a mark of 120 gives x = 44.
                this.setCursor(this.actionMenu, (208 - this.actionMenu.mark) / 2, 85);
                this.activeArmy = 0;
                this.playMusicOnce(12, 1);
                break;
            case 61:
                this.setCursor(this.cursorLayer, 104, 100);
                this.applyToggleState(true);
                this.needsRedraw = false;
                break;
            case 62:
                this.initScroll((short) 282, (short) 180, (short) 187);
                break;
            case 63:
                this.initScroll((short) 283, (short) 180, (short) 187);
                break;
            case 65:
                this.attacker.setBit(223, this.gameSlot < 0);
                this.setCursor(this.attacker, 20, 20);
                break;
            case 66:
                this.setCursor(this.helpButton, 104, 100);
                break;
            case 67:
                this.setCursor(this.defaultStyle, 60, 60);
                break;
            case 68:
                this.setCursor(this.helpMenu, 60, 60);
                break;
            case 75:
                this.needsRedraw = false;
                this.activeMenu = this.fontStyle;
                break;
            case 112:
                this.activeMenu = this.attacker;
                this.needsRedraw = true;
                break;
            case 160:
                this.lastButtons = 0;
                break;
            case 210:
                this.setHeaderView(501);
                // Stores 501 plus compactIndex(hoverX). For example, an index of 3 stores 504.
                this.drawCommands[16][2][1] = (short) (502 + compactIndex(this.hoverX) - 1);
                break;
            case 492:
                this.cameraX = 0;
                break;
            case 493:
                if (this.activeArmy == 0) {
                    this.resetLevel();
                }
                break;
            case 498:
                this.redrawAll();
                this.playMusic(11, 1);
                this.restoreSpawnPositions();
                this.updateAllPlayers();
                break;
            case 502:
                this.fillLayer(3, (byte) -1);
                la = this.units[this.selectedIndex];
                this.computeAttackRange(this.units[this.selectedIndex]);
                this.syncView();
                int j = pixelToTileX(la.posX);
                int l = pixelToTileY(la.posY);

                // All of 205 to 207 are set first. Then only the one matching stats[4] (5 gives
                // 207, 6 gives 206, anything else gives 205) is cleared, provided focusRow is
                // above 0.
                for (i2 = 0; i2 < 3; ++i2) {
                    this.board.setBit(205 + i2, true);
                }

                if (la.stats[4] == 5) {
                    this.board.setBit(207, this.focusRow <= 0);
                } else if (la.stats[4] == 6) {
                    this.board.setBit(206, this.focusRow <= 0);
                } else {
                    this.board.setBit(205, this.focusRow <= 0);
                }

                // Bit 210 is set when either of the first two equipment slots is empty or the unit
                // is flagged.
                this.board.setBit(210, la.equipment[0] == null || la.equipment[1] == null || la.isFlagged());
                // Bit 211 stays set unless one of slots 3 to 5 holds something.
                this.board.setBit(211, true);

                for (i2 = 0; i2 < 3; ++i2) {
                    if (la.equipment[3 + i2] != null) {
                        this.board.setBit(211, false);
                        break;
                    }
                }

                byte b1;
                // A value of -1 in layer 2 means the tile has no slotData entry, so 208 is set.
                // Otherwise 208 is set when the slot's unitDefs entry has 0 at [6] or the slot's
                // [3] equals the unit's stats[3].
                if ((b1 = this.boardData[j][l][2]) != -1) {
                    this.board.setBit(208, unitDefs[this.slotData[b1][2]][6] == 0);
                    if (this.selectedIndex != -1 && this.slotData[b1][3] == this.units[this.selectedIndex].stats[3]) {
                        this.board.setBit(208, true);
                    }
                } else {
                    this.board.setBit(208, true);
                }

                this.setCursor(this.board, 20, 20);
                break;
            case 503:
                // Built twice with the selected unit and the focused target in swapped roles.
                this.layoutPair(this.drawCommands[12], this.selectedIndex, this.menuSelection, this.moveBuffer[this.focusCol], 0);
                this.layoutPair(this.drawCommands[13], this.moveBuffer[this.focusCol], 0, this.selectedIndex, this.menuSelection);
                break;
            case 506:
                this.resetCursor();
                this.subMenu = this.selectMenuItem(2);
                break;
            case 507:
                this.setCursor(this.commandMenu, 20, 20);
                this.commandMenu.setBit(245, !this.hasSpecialUnits);
                this.highlightActive();
                this.playMusicOnce(13, -1);
                break;
            case 508:
                this.refreshSelection();
                this.activeMenu = this.listMenu;
                break;
            case 509:
                this.subMenu = this.selectMenuItem(0);
                break;
            case 510:
                this.itemLists = this.activeLists;
                this.listIndex = this.clampIndex(this.activeLists, this.listIndex);
                break;
            case 511:
                this.itemLists = this.passiveLists;
                this.listIndex = this.clampIndex(this.passiveLists, this.listIndex);
                break;
            case 513:
                this.setHeaderView(229);
                this.lineCount = -1;
                this.advanceSelection(1);
                break;
            case 518:
                this.writeNumber(this.enemyCount, 0, this.mask, false, (byte) 126);
                this.activeMenu = this.listMenu;
        }

        if (this.activeMenu != null) {
            this.layoutMenu(this.activeMenu, this.activeMenu == this.cursorLayer);
        }

        this.needsRedraw = false;
        // A reached hint mark takes priority over the state hints. If the state being left is a
        // reward state (500, 505, 512, 515), the hint returns to 492.
        if (this.hintsOn && this.markReached(menu)) {
            short wait = -1;
            if (this.screenState == 500 || this.screenState == 505 || this.screenState == 512 || this.screenState == 515) {
                wait = 492;
            }

            this.beginMove(263 + this.cachedLevel, 263 + this.cachedLevel, wait);
        } else if (this.overlayMode == 0) {
            this.updateStateHints(menu);
        }

        // backScreen always holds the state just left, which state 160 relies on to return.
        this.backScreen = this.screenState;
        this.screenState = menu;
        return menu;
    }

    /**
     * Chooses focusTarget and actionHint for a newly entered state. Some paths leave actionHint at
     * its previous value.
     */
    private void updateStateHints(short state) {
        switch (state) {
            case 29:
            case 504:
                if (this.activeArmy == 0) {
                    this.focusTarget = 5;
                }
                break;
            case 503:
                this.focusTarget = 8;
                break;
            case 506:
            case 509:
                this.focusTarget = 6;
                break;
            case 508:
                this.focusTarget = 4;
                break;
            case 510:
                this.focusTarget = 9;
                break;
            case 511:
                this.focusTarget = 11;
                break;
            default:
                this.focusTarget = -1;
        }

        switch (state) {
            case 29:
                // In state 29, hint 10 is used for another army when nothing is pending, and hint
                // 6 for army 0 when canUndo is off. The remaining cases fall through to the 504
                // rule.
                if (this.activeArmy != 0 && !this.confirmPending) {
                    this.actionHint = 10;
                    break;
                }

                if (!this.canUndo && this.activeArmy == 0) {
                    this.actionHint = 6;
                    break;
                }
            case 504:
                // For any army other than 0, actionHint keeps its previous value.
                if (this.activeArmy == 0) {
                    this.actionHint = 3;
                }
                break;
            case 30:
            case 65:
            case 506:
            case 509:
            case 510:
            case 511:
            case 513:
                this.actionHint = 2;
                break;
            case 35:
            case 55:
                if (!this.confirmPending) {
                    this.actionHint = 10;
                }
                break;
            case 56:
            case 57:
            case 58:
            case 59:
            case 61:
            case 66:
            case 67:
            case 68:
            case 501:
            case 502:
            case 503:
            case 508:
            case 518:
                this.actionHint = 1;
                break;
            case 62:
            case 63:
            case 210:
                this.actionHint = 8;
                break;
            case 100:
                this.actionHint = 10;
                break;
            case 160:
                if (this.activeArmy != 0 && !this.confirmPending) {
                    this.actionHint = 10;
                }
                break;
            default:
                this.actionHint = -1;
        }

        this.needsRedraw2 = true;
    }

    /**
     * card[0] indexes cardTable. A card counts as available while [2] of its entry is 0.
     */
    private boolean isCardAvailable(byte[] card) {
        return this.cardTable[card[0]][2] == 0;
    }


}
