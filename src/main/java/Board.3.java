import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board extends FullCanvas implements Runnable
{
  public int[] bitValues = {
    0x1, 0x1,   0x2, 0x2,    0x4, 0x4,    0x8, 0x8,
    0x10, 0x10, 0x5, 0x6,    0x9, 0xa,    0x20, 0x40,
    0x80, 0x100, 0x200, 0x400 };

  public short cursorCol;
  public static long frameClock;
  public long elapsedTime;
  public Thread gameThread = null;
  public boolean dirtyFlag;
  public Random random = new Random(System.currentTimeMillis());
  public Bitset board;
  public Bitset actionMenu;
  public Bitset defaultStyle;
  public Bitset helpMenu;
  public Bitset helpButton;
  public Bitset cursorLayer;
  public Bitset commandMenu;
  public boolean needsRedraw;
  public int cursorY2;
  public boolean needsRedraw2;
  public int cursorIndex2;
  public final byte[][] moveTable = new byte[10][2];
  public int levelCount;
  public Player activeUnit2;
  public final byte[] directions = { 0, 1 };
  public Player[] units;
  public int roundDelay;
  public int selectedIndex;
  public byte[][] cardTable = new byte[0][];
  public Vector allEntries;
  public final byte[][] slotData = new byte[20][4];
  public byte[][][] boardData;
  public byte pendingCommand;
  public int hoverX;
  public int hoverY;
  public boolean canUndo;
  public short screenState;
  public int difficulty3;
  public SelectionGroup[] sprites;
  public final int[] iconFrames = { 29, 35, 32, 38 };
  public int activeArmy;
  public int cameraX;
  public int animFrame2;
  public int animTimer;
  public Image[] images;
  public Image[] backBuffers = new Image[2];
  public Graphics[] backGraphics = new Graphics[2];
  public int bufferIndex;
  public int viewX;
  public int viewY;
  public int cursorX;
  public int cursorY;
  public int dialogIndex;
  public int dialogCount;
  public short mapWidth;
  public short mapHeight;
  public short pixelWidth;
  public short pixelHeight;
  public short clipWidth;
  public short clipHeight;
  public long lastSaveTime;
  public long lastLoadTime;
  public short lastButtons;
  public int battleRound;
  public int expTotal;
  public int statTextBase;
  public int hudIconY;
  public int enemyCount;
  public int dialogLine;
  public int alertLevel;
  public byte fadeLevel;
  public final Player[] battlePair = new Player[2];
  public final boolean[] battleFlags = new boolean[2];
  public long deadline;
  public byte lastDir;
  public boolean canCounter;
  public int attacksLeft;
  public int counterLeft;
  public int attackTarget;
  public long blinkTime;
  public boolean blinkOn = true;
  public boolean alertShown = false;
  public short bodyBytes;
  public short[][][][] animFrames;
  public short[][][][] animFrames2;
  public int stateDelay;
  public byte mirrorFlag;
  public Image[] icons;
  public short[][] bonusTable = new short[2][6];
  public int activeSide;
  public byte[] pendingDamage = new byte[2];
  public Player attacker2;
  public Player defender;
  public int[] damageTotals = new int[2];
  public int pathStep2;
  public short[][][] drawCommands = new short[0][][];
  public short accumulatedWidth = 0;
  public boolean loaded;
  public int blinkFrame = 0;
  public short[] blockedMask;
  public short[] bgmNotes;
  public short[] bgmTimes;
  public short[] cellOffsets;
  public byte[] byteCode;
  public byte codeMarker;
  public short hudBase;
  public short hudStart;
  public static StringBuffer logBuffer;

  /**
   * Steps the cursor toward tile (px, py) by up to speed pixels per axis. It snaps once within
   * speed so it never overshoots. For example, going from 44 toward 110 at speed 30 gives 74, then
   * 104, then snaps to 110. Returns true on arrival.
   */
  private boolean moveCursorToward(final int px, final int py,
      final int speed) {
    short target = tileToPixelX(px);
    short ty = tileToPixelY(py);
    byte sx = signOf(target - cursorX);
    byte sy = signOf(ty - cursorY);

    int nx = cursorX + speed * sx;
    int ny = cursorY + speed * sy;

    if (Math.abs(target - nx) < speed) {
      nx = target;
    }

    if (Math.abs(ty - ny) < speed) {
      ny = ty;
    }

    applyDamage(nx, ny, 22);

    return (target == nx) && (ty == ny);
  }

  private void drawMap(Graphics g) {
    // 22 px tiles on a 208 px screen need 10 columns. 11 are drawn to cover the partial tile left
    // by the scroll offset. For example, viewX 50 starts at column 2, drawn at x = -6.
    int tileCol = viewX / 22;
    int tileRow = viewY / 22;
    int tileEndCol = 11;
    int tileEndRow = 11;
    int offX = viewX % 22;
    int offY = viewY % 22;
    int drawX = 0;
    int drawY = 0;
    g.drawImage(backBuffers[bufferIndex], 0, 0, 20);

    // Trims the last columns and rows at the map edge so boardData is never indexed past mapWidth
    // or mapHeight.
    if (tileCol + 11 >= mapWidth) {
      tileEndCol = mapWidth - tileCol;
    }

    if (tileRow + 11 >= mapHeight) {
      tileEndRow = mapHeight - tileRow;
    }

    // blinkFrame cycles 0, 1, 2 once per drawMap call. Each icon frame base therefore needs three
    // consecutive images.
    ++blinkFrame;
    if (blinkFrame >= 3) {
      blinkFrame = 0;
    }

    byte slotIndex;
    byte enemyIndex;
    for (int col = 0; col < tileEndCol; col++) {
      int mapX = tileCol + col;

      for (int row = 0; row < tileEndRow; ++row) {
        int yy = tileRow + row;
        int ox = drawX - offX;
        int oy = drawY - offY;
        slotIndex = this.boardData[mapX][yy][2];
        int armyIndex = 38;
        if (slotIndex != -1) {
          enemyIndex = this.slotData[slotIndex][2];
          byte dirIndex;
          if ((dirIndex = this.slotData[slotIndex][3]) != -1) {
            armyIndex = this.iconFrames[dirIndex];
          }

          g.setClip(0, 0, 208, 208);
          g.drawImage(images[this.unitDefs[enemyIndex][0]], ox + 11, oy + 22, 33);
          if (this.unitDefs[enemyIndex][6] == 1) {
            g.drawImage(this.images[armyIndex + this.blinkFrame], ox + this.unitDefs[enemyIndex][2], oy - 22 + this.unitDefs[enemyIndex][3], 36);
          }
        }

        // The selected unit is skipped here because it is drawn at its pixel position below, which
        // may lie between tiles.
        if ((slotIndex = this.boardData[mapX][yy][1]) != -1 && slotIndex != this.selectedIndex) {
          if (units[slotIndex].isBattleOver()) {
            drawCellSprite(g, ox, oy + 22 - 1, 10, this.units[slotIndex].stats[4], this.units[slotIndex].stats[3], 36);
          } else {
            drawUnitInfo(g, this.units[slotIndex], ox, oy + 22 - 1);
          }

          drawUnitSprite(g, drawX - offX, drawY - offY + 22 - 1, slotIndex);
        }

        // The selected unit is drawn in the row just below its top edge
        if (this.selectedIndex != -1) {
          Player selected = this.units[this.selectedIndex];
          int dx = selected.posX - viewX;
          // Integer division truncates toward zero, so posY 0 gives -1 / 22 = 0 and the unit is
          // drawn in row 1. Units more than a tile off screen horizontally are skipped.
          if (yy == pixelToTileY(selected.posY - 1) + 1 && selected.stats[26] != 4 && dx >= -22 && dx <= 208) {
            drawUnitInfo(g, selected, dx, selected.posY - viewY + 22 - 1);
            drawUnitSprite(g, this.units[this.selectedIndex].posX - viewX, this.units[this.selectedIndex].posY - viewY + 22 - 1,
              this.selectedIndex);
          }
        }

        drawY += 22;
      }

      drawY = 0;
      drawX += 22;
    }

    // Markers are drawn only when no unit is selected and no army is active.
    if (this.selectedIndex < 0 && this.activeArmy < 0) {
      drawMarkers(g);
    }

  }

  private void drawCursor(Graphics g) {
    // The image is picked by pendingCommand and drawn 1 px outside the tile so the frame surrounds
    // it.
    g.drawImage(images[23 + this.pendingCommand], cursorX - viewX - 1, cursorY - viewY - 1, 20);
  }

  /**
   * setMenu is skipped when the dialog state is already active.
   */
  public final void openDialog(final int index, final int count) {
    dialogIndex = index;
    dialogCount = count;
    if (screenState != 160) {
      setMenu((short) 160);
    }
  }

  /**
   * Handles key repeat, with bits 0x1 left, 0x2 right, 0x4 up and 0x8 down. The move interval
   * starts at 180 ms and drops by 25 per repeat (180, 155, 130, ...) down to 5, and it resets when
   * no direction is held.
   */
  private void changeMenu(final int step) {
    if (frameClock - lastLoadTime < lastSaveTime) {
      return;
    }
    lastLoadTime = frameClock;

    if ((lastButtons & 15) != 0) {
      if ((lastButtons & 0x1) != 0) {
        cursorX -= 22;
      } else if ((lastButtons & 0x2) != 0) {
        cursorX += 22;
      }
      if ((lastButtons & 0x4) != 0) {
        cursorY -= 22;
      } else if ((lastButtons & 0x8) != 0) {
        cursorY += 22;
      }

      applyDamage(cursorX, cursorY, step);

      // Key repeat speeds up while a direction is held
      lastSaveTime -= 25L;
      if (lastSaveTime < 5L) {
        lastSaveTime = 5L;
      }
    } else {
      lastSaveTime = 180L;
    }
  }

  private void setMoveFlag(final short bit) {
    lastButtons = mergeFlags(bit, lastButtons);
    // The last-move time is set back by twice the interval so the next changeMenu call moves at
    // once.
    lastLoadTime = frameClock - (lastSaveTime << 1);
  }

  // A newly pressed direction clears the opposite one
  private static short mergeFlags(final short nbit, short bit) {
    bit = (short) (bit | nbit);
    if ((nbit & 0x1) != 0) {
      // -3 is ~0x2 and clears right; -2, -9 and -5 clear left, down and up.
      bit &= -3;
    } else if ((nbit & 0x2) != 0) {
      bit &= -2;
    }

    if ((nbit & 0x4) != 0) {
      bit &= -9;
    } else if ((nbit & 0x8) != 0) {
      bit &= -5;
    }

    return bit;
  }

  private void applyDamage(int x, int y, final int margin) {
    setView(x, y, margin, margin);
  }

  /**
   * The cursor is clamped to the map first. The view then scrolls so the 22 px cursor keeps at
   * least the given margin from each screen edge. For example, with margin 22 and viewX 0, cursorX
   * 176 exceeds 0 + 208 - 22 - 22 = 164, so viewX becomes 12.
   */
  private void setView(int x, int y, final int marginX, final int marginY) {
    cursorX = x;
    cursorY = y;
    cursorX = clampPixelX(cursorX);
    cursorY = clampPixelY(cursorY);

    if (cursorX - viewX < marginX) {
      viewX = cursorX - marginX;
    }

    if (cursorX > viewX + 208 - marginX - 22) {
      viewX = cursorX - (208 - marginX - 22);
    }

    if (cursorY - viewY < marginY) {
      viewY = cursorY - marginY;
    }

    if (cursorY > viewY + 208 - marginY - 22) {
      viewY = cursorY - (208 - marginY - 22);
    }

    viewX = clampViewX(viewX);
    viewY = clampViewY(viewY);
    closeMenu();
  }

  /**
   * Keeps a whole 22 px tile inside the map.
   */
  private int clampPixelX(final int x) {
    if (x < 0) {
      return 0;
    }
    if (x > pixelWidth - 22) {
      return pixelWidth - 22;
    }
    return x;
  }

  private int clampPixelY(final int y) {
    if (y < 0) {
      return 0;
    }
    if (y > pixelHeight - 22) {
      return pixelHeight - 22;
    }
    return y;
  }

  private int clampViewX(int x) {
    if (x < 0) {
      return 0;
    } else {
      return x > this.clipWidth ? this.clipWidth : x;
    }
  }

  private int clampViewY(int y) {
    if (y < 0) {
      return 0;
    } else {
      return y > this.clipHeight ? this.clipHeight : y;
    }
  }

  /**
   * A 22 px tile is assumed throughout. The short result wraps for tiles past 1489.
   */
  public static short tileToPixelX(final int tx) {
    return (short) (tx * 22);
  }

  public static short tileToPixelY(final int ty) {
    return (short) (ty * 22);
  }

  public static int pixelToTileX(final int px) {
    return px / 22;
  }

  public static int pixelToTileY(final int py) {
    return py / 22;
  }

  /**
   * loaded latches: once true it is never rechecked.
   */
  private void closeMenu() {
    updateFocus();
    if (!loaded) {
      loaded = checkRuleViolation();
    }

    if (!canUndo && screenState == 29 && sprites[0].isReady()) {
      setMenu((short) 504);
    }

  }

  /**
   * Drops indices 3, 8 and 10 (returns -1 for them) and closes the gaps. For example, 4 becomes 3,
   * 9 becomes 7 and 11 becomes 8.
   */
  private static int compactIndex(final int index) {
    if ((index != 3) && (index != 8) && (index != 10)) {
      if (index > 10) {
        return index - 3;
      }
      if (index > 8) {
        return index - 2;
      }
      if (index > 3) {
        return index - 1;
      }
      return index;
    } else {
      return -1;
    }
  }

  /**
   * HUD rows are laid out back to back from hudStart. With hudStart 0, the rows are 0, 12, 16, 17,
   * 18 and 38. Rows expTotal to expTotal + 3 are filled per stat when a level is gained.
   */
  private void layoutHud() {
    battleRound = hudStart;
    expTotal = battleRound + 6 + 6;
    hudIconY = 4 + expTotal;
    bgmTimes[bgmNotes[255] + 2] = (short) hudIconY;
    alertLevel = hudIconY + 1;
    dialogLine = alertLevel + 1;
    enemyCount = dialogLine + 20;
    bgmTimes[bgmNotes[534] + 1] = (short) enemyCount;
    bgmTimes[bgmNotes[533] + 1] = (short) enemyCount;
    bgmTimes[bgmNotes[532] + 1] = (short) enemyCount;
    statTextBase = hudBase;
  }


  /**
   * Each row is written as marker and 0, then the items, then marker and command, then the number.
   * Offsets passed on are relative to the row start in cellOffsets.
   */
  private void queueDraw(final int row, final int itemId, final int length, final int command) {
    int base = this.cellOffsets[row];
    this.byteCode[base] = codeMarker;
    this.byteCode[base + 1] = 0;
    base = base + 2 + this.appendItems(itemId, row, base + 2 - this.cellOffsets[row], (byte) 127) - 2;
    this.byteCode[base] = codeMarker;
    this.byteCode[base + 1] = (byte) command;
    this.writeNumber(row, base + 1 - this.cellOffsets[row] + 1, length, true, (byte) 126);
  }




  /**
   * Reads two counts, then count1 4-byte records and count2 3-byte records. bodyBytes marks where
   * the 3-byte part begins. For example, counts 2 and 3 give 17 bytes with bodyBytes 8. A negative
   * count throws.
   */
  private byte[] readSpriteData(DataInputStream inputstream)
    throws Exception
  {
    short count1 = inputstream.readShort();
    short count2 = inputstream.readShort();
    byte[] data = new byte[count1 * 4 + count2 * 3];
    bodyBytes = (short) (count1 * 4);
    int index = 0;

    for (int c = 0; c < count1; ++c)
      for (int k = 0; k < 4; ++k)
        data[index++] = inputstream.readByte();

    for (int i = 0; i < count2; ++i)
      for (int j = 0; j < 3; ++j)
        data[index++] = inputstream.readByte();

    return data;
  }



  private void setupCombat(
    final int leftUnit, final int rightUnit,
    final int leftHealth, final int rightHealth,
    final byte leftFlags, final byte rightFlags,
    final boolean mirror) {

    // fadeLevel 1 is normal speed. Every delay is divided by it, so it must not be 0.
    fadeLevel = 1;
    bonusTable[0][4] = (short) leftUnit;
    bonusTable[1][4] = (short) rightUnit;

    Player leftPlayer = units[leftUnit];
    Player rightPlayer = units[rightUnit];
    activeSide = 0;

    pendingDamage[0] = (byte) leftHealth;
    pendingDamage[1] = (byte) rightHealth;
    bonusTable[0][3] = leftFlags;
    bonusTable[1][3] = rightFlags;

    // Sides are swapped so that row 0 of bonusTable and pendingDamage always holds the attacker.
    // The rows are: [1] frame, [2] animation, [3] flags, [4] unit index, [5] sound event.
    if ((leftPlayer.stats[3] != 0) && ((leftPlayer.stats[3] == 1) || (rightPlayer.stats[3] == 0))) {
      bonusTable[0][4] = (short) rightUnit;
      bonusTable[1][4] = (short) leftUnit;
      this.activeSide = 1;
      pendingDamage[0] = (byte) rightHealth;
      pendingDamage[1] = (byte) leftHealth;
      bonusTable[0][3] = rightFlags;
      bonusTable[1][3] = leftFlags;
    }

    attacker2 = units[bonusTable[0][4]];
    defender = this.units[bonusTable[1][4]];
    int otherSide = (this.activeSide + 1) % 2;
    // 0x40 is tested on the rightFlags argument as passed, before any swap. When set, the other
    // side acts first.
    if ((rightFlags & 0x40) != 0) {
      this.activeSide = otherSide;
    }

    damageTotals[0] = attacker2.stats[4];
    damageTotals[1] = defender.stats[4];
    animFrames[1] = animFrames2[damageTotals[1]];
    animFrames[0] = animFrames2[damageTotals[0]];
    mirrorFlag = (byte) (mirror ? 15 : 0);
    centerViewOn(this.attacker2.getWhole(24) + 1, this.attacker2.getFraction(24));
  }

  private void beginRound() {
    short type1 = this.attacker2.stats[4];
    short type2 = this.defender.stats[4];
    this.icons[0] = this.loadUnitImage(this.attacker2.stats[4], this.attacker2.stats[3], false);
    this.icons[1] = this.loadUnitImage(this.defender.stats[4], this.defender.stats[3], true);
    this.bonusTable[0][1] = this.bonusTable[1][1] = 0;
    int entry = this.findUnitIndex(type1, this.attacker2);
    this.bonusTable[0][2] = (short) this.encounterTable[type1][entry][1];
    this.bonusTable[0][5] = (short) this.encounterTable[type1][entry][2];
    entry = this.findUnitIndex(type2, this.defender);
    this.bonusTable[1][2] = (short) this.encounterTable[type2][entry][1];
    this.bonusTable[1][5] = (short) this.encounterTable[type2][entry][2];
    this.canCounter = this.attacker2.stats[3] == 0;
    this.attacksLeft = this.counterLeft = 0;

    Graphics g = this.backGraphics[this.bufferIndex];
    this.drawMap(g);
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);

    // Overlays the 22x22 ARGB 4444 mask on every tile of the 208 px back buffer.
    for (int x = 0; x < 208; x += 22)
      for (int y = 0; y < 208; y += 22)
        dg.drawPixels(this.blockedMask, true, 0, 22, x, y, 22, 22, 0, 4444);

    this.setState((byte) 0);
    // Flag 0x40 on the acting side adds a 2 s pause before the first step.
    if ((this.bonusTable[this.activeSide][3] & 0x40) != 0) {
      this.setDelay(2000);
    }
  }

  /**
   * Maps the first equipped item to an encounter key: 10 becomes 101, 16 and 21 become 100, and
   * others are looked up in cardTable. With no equipment or no match, entry 0 is used.
   */
  private int findUnitIndex(final int type, final Player unit) {
    int index = 0;
    if (unit.equipment[0] != null) {
      byte item;
      if ((item = unit.equipment[0][0]) == 10) {
        item = 101;
      } else if (item != 16 && item != 21) {
        item = this.cardTable[item][0];
      } else {
        item = 100;
      }
      for (int i = 0; i < this.encounterTable[type].length; ++i) {
        if (this.encounterTable[type][i][0] == item) {
          return i;
        }
      }
    }
    return index;
  }

  /**
   * Reads 10 groups. Each group is a count byte, then for each sequence a count byte followed by
   * (short, byte) frames. The counts are signed bytes, so values above 127 throw. The stream is
   * left open if a read fails.
   */
  private short[][][][] loadAnimations(final String name) throws Exception
  {
    DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(name));
    short[][][][] result = new short[10][][][];

    for (int i = 0; i < 10; ++i) {
      byte count1 = stream.readByte();
      result[i] = new short[count1][][];

      for (int j = 0; j < count1; ++j) {
        byte count2 = stream.readByte();
        result[i][j] = new short[count2][2];
        for (int k = 0; k < count2; ++k) {
          result[i][j][k][0] = stream.readShort();
          result[i][j][k][1] = (short) stream.readByte();
        }
      }
    }

    stream.close();
    return result;
  }

  private void clearSlots() {
    icons[0] = icons[1] = null;
    for (int i = 0; i < 2; ++i) {
      if (battleFlags[i]) {
        tickOrder(battlePair[i], 0);
      }
    }
  }

  /**
   * Returns true once the frame reaches the last index, and parks it on the one before. For
   * example, with a 5-frame sequence, last is 4, and reaching 4 resets the frame to 3.
   */
  private boolean advanceFrame(final int index) {
    ++this.bonusTable[index][1];
    int last = animFrames[index][bonusTable[index][2]].length - 1;

    if (this.bonusTable[index][1] >= last) {
      this.bonusTable[index][1] = (short) (byte) (last - 1);
      return true;
    } else {
      return false;
    }
  }

  /**
   * State delays are 200 ms for 1, 750 ms for 2, 3000 ms for 7 and 1000 ms otherwise, before
   * division by fadeLevel.
   */
  private void setState(final byte direction) {
    lastDir = direction;
    int delay = 1000;
    switch (lastDir) {
      case 1:
        delay = 200;
        break;
      case 2:
        delay = 750;
        break;
      case 7:
        delay = 3000;
    }

    setDelay(delay);
  }

  private void setDelay(final int delay) {
    this.stateDelay = delay / fadeLevel;
    this.deadline = frameClock;
  }

  /**
   * Frame values above 10 carry a sound cue: the cue plays and only the remainder is kept as the
   * duration in 80 ms units. For example, 13 plays the event and waits 3 * 80 = 240 ms at
   * fadeLevel 1. The result is divided by fadeLevel here and again in setDelay.
   */
  private void advanceStep() {
    int step = animFrames[activeSide][bonusTable[activeSide][2]][bonusTable[activeSide][1]][1];
    if (step > 10) {
      short event = bonusTable[activeSide][5];
      byte item;
      if (event == 6 && ((item = cardTable[units[bonusTable[activeSide][4]].equipment[0][0]][1]) == 85 || item == 86 || item == 88)) {
        event = 5;
      }

      playMusic(event, 1);
      step %= 10;
    }

    setDelay(step * 80 / fadeLevel);
  }

  private void updateState2() {
    short otherUnit = this.bonusTable[(this.activeSide + 1) % 2][4];
    short activeUnit = this.bonusTable[this.activeSide][4];
    short leftUnit = this.bonusTable[0][4];
    short rightUnit = this.bonusTable[1][4];

    if ((this.lastDir == 5)) {
      if(this.blinkTime < frameClock) {
        this.blinkTime = frameClock + 100L;
        this.blinkOn = !this.blinkOn;
      }

      // Pending damage is applied one point per tick at normal speed, or all at once when
      // fadeLevel > 1. Once the other unit's stats[22] is not above 0, the remainder is dropped.
      if ((this.pendingDamage[this.activeSide] != 0)) {
        if ((this.fadeLevel <= 1)) {
          if ((this.units[otherUnit].stats[22] > 0)) {
            int delta = -signOf(this.pendingDamage[this.activeSide]);
            this.units[otherUnit].heal(delta);
            this.pendingDamage[this.activeSide] = (byte) (this.pendingDamage[this.activeSide] + delta);
          } else {
            this.pendingDamage[this.activeSide] = 0;
          }
        } else {
          units[otherUnit].heal(-this.pendingDamage[activeSide]);

          this.pendingDamage[this.activeSide] = 0;
        }

        return;
      }
    } else if((this.lastDir == 6) && ((this.attacksLeft > 0) || (this.counterLeft > 0))) {
      // fadeLevel counter steps are taken per tick so faster speeds finish sooner.
      for (int steps = 1 * fadeLevel, n = 0; n < steps; ++n) {
        if (attacksLeft-- > 0) {
          drawCommands[10][2][4]++;
          drawCommands[10][2][5]++;
          if (units[leftUnit].incrementStat(this.attackTarget)) {
            fillItemRow(drawCommands[10], leftUnit, 0, cardTable[units[leftUnit].equipment[0][0]][0], 0);
            playMusic(7, 1);
          }
        }

        if (counterLeft-- > 0) {
          drawCommands[10][5][4]++;
          drawCommands[10][5][5]++;
          if (units[leftUnit].incrementStat(11)) {
            fillItemRow(drawCommands[10], leftUnit, 1, 5, 0);
            playMusic(7, 1);
          }
        }
      }

      if ((this.attacksLeft <= 0) && (this.counterLeft <= 0)) {
        this.setDelay(2000);
      }

      centerViewOn(this.units[leftUnit].getWhole(24) + 1, this.units[leftUnit].getFraction(24));
      return;
    }

    // A state advances only after stateDelay ms have passed since setDelay stamped the deadline.
    // States 5 and 6 return early above while they still have work, so they hold this check off.
    if ((frameClock - deadline > stateDelay)) {
      byte nextState;
      switch (lastDir) {
        case 0:
          nextState = 1;
          break;
        case 1:
          if (animFrames[activeSide][bonusTable[activeSide][2]][bonusTable[activeSide][1]][1] == 1) {
            short unitType;
            if (((unitType = units[activeUnit].stats[4]) == 6) || (pendingDamage[activeSide] != 0 && (unitType != 5))) {
              alertShown = true;
            }

            if (canCounter) {
              if (activeSide == 0 && units[leftUnit].equipment[0] != null) {
                attackTarget = cardTable[units[leftUnit].equipment[0][0]][0] + 6;
                attacksLeft = units[leftUnit].getCap(attackTarget, (bonusTable[0][3] & 0x20) != 0);

                if ((bonusTable[activeSide][3] & 0x4) != 0) {
                  // Halves the count, rounding up: 5 gives 3.
                  attacksLeft = (attacksLeft + 1) / 2;
                }

                fillItemRow(drawCommands[10], leftUnit, 0, cardTable[units[leftUnit].equipment[0][0]][0], 0);
              }

              if ((otherUnit == leftUnit) && units[otherUnit].stats[3] == 0 &&
                  (units[leftUnit].equipment[2] != null) && (units[rightUnit].stats[4] != 5) && (units[rightUnit].stats[4] != 6)) {
                counterLeft = units[leftUnit].getCap(11, (bonusTable[0][3] & 0x20) != 0);
                if ((bonusTable[activeSide][3] & 0x4) != 0) {
                  counterLeft = (counterLeft + 1) / 2;
                }

                fillItemRow(drawCommands[10], leftUnit, 1, 5, 0);
              }
            }

            if ((bonusTable[activeSide][3] & 0x4) == 0 && units[bonusTable[activeSide][4]].stats[4] != 5) {
              playMusic(9, 1);
              vibrate();
            }

            // With damage still pending, the machine jumps into state 5 with a 1 ms delay so
            // draining starts on the next tick.
            if (pendingDamage[activeSide] != 0) {
              lastDir = 5;
              setDelay(1);
              return;
            }

            nextState = 5;
          } else {
            advanceFrame(activeSide);
            advanceStep();
            return;
          }
          break;
        case 2:
          // A finished side is marked with 0x1 and the turn passes over. When the side that now
          // acts is already marked, combat ends. It goes to state 3 if side 0 has 0x80 or both
          // item rows are empty, and to state 6 otherwise.
          if (advanceFrame(activeSide)) {
            bonusTable[activeSide][1] = 0;
            bonusTable[activeSide][3] = (short) (bonusTable[activeSide][3] | 0x1);
            activeSide = (activeSide + 1) % 2;
            if ((bonusTable[activeSide][3] & 0x1) != 0) {
              if ((bonusTable[0][3] & 0x80) != 0 || drawCommands[10][0][1] < 0 && drawCommands[10][3][1] < 0) {
                nextState = 3;
              } else {
                nextState = 6;
              }
            } else {
              nextState = 0;
            }
          } else {
            advanceStep();
            return;
          }
          break;
        case 3:
          setMenu((short) 28);
          if ((units[leftUnit].stats[3] == 0) && (units[rightUnit].stats[26] == 4)) {
            short reward = (short) (10 * hoverX + findSlot(10));
            accumulatedWidth += reward;
            writeNumber(hudIconY, 0, reward, false, (byte) 126);
            showNotice(255, 50, true);
          }
          return;
        case 5:
          if((bonusTable[activeSide][3] & 0x20) != 0) {
            // 129 is 0x80 | 0x1. It marks the other side as finished, so it takes no turn.
            bonusTable[(activeSide + 1) % 2][3] = (short) (bonusTable[(activeSide + 1) % 2][3] | 129);
          }

          nextState = 2;
          break;
        case 6:
          if (Player.levelUpPending) {
            units[leftUnit].addLevels(1);
            playMusic(7, 1);

            for (int i = 0; i < 4; ++i) {
              if (Player.damageBuffer[i] > 0) {
                // Rows are queued only for positive gains. A time of -1 hides a row.
                queueDraw(expTotal + i, 256 + i, Player.damageBuffer[i], 3);
                bgmTimes[bgmNotes[statTextBase + 0] + i] = (short) (expTotal + i);
              } else {
                bgmTimes[bgmNotes[statTextBase + 0] + i] = -1;
              }
            }

            nextState = 7;
            break;
          }
          // no level-up: fall through and finish like state 7
        case 7:
          clearRow(drawCommands[10], 0);
          clearRow(drawCommands[10], 1);
          nextState = 3;
          break;
        default:
          return;
      }

      setState(nextState);
    }
  }

}
