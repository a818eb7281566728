/*
 * Runs a turn-based tactics game on a 208 × 208 full-screen canvas. A worker thread ticks every 62
 * ms or more: handleInput turns the key mask from keyPressed and keyReleased into screen changes,
 * updateState advances timers, scripts, battles and loading, and a synchronous repaint follows.
 * Nearly every screen change goes through setMenu, which runs exit work for the old screenState
 * and entry work for the new one, and records the old screen in backScreen. The map lives in
 * boardData[x][y][layer]: layer 0 holds tile codes, 1 the unit index, 2 the site index into
 * slotData, and 3 the move or reach marks. Text is drawn from textBuffer cells grouped into lines
 * through lineStarts and lineItems, with values written into reserved blank cells at run time.
 * Levels, images, text and sounds come from bundled resources, while options and saves are kept in
 * record stores.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The class is both the game's canvas and the Runnable whose run loop drives it. The constructor
 * stores itself in the static instance field, so other classes reach this single object through
 * Board.instance.
 */
public final class Board extends FullCanvas implements Runnable {

    /**
     * Parallel to bitValues: keyCodes[i] sets or clears bitValues[i] in keysHeld, so the two
     * arrays must keep the same length and order. In repeatCursorMove, bits 1, 2, 4 and 8 step the
     * cursor left, right, up and down. Four entries set two of those bits at once; for example, 5
     * is 1 | 4. Higher bits (16 to 1024) are the action keys that handleInput tests.
     */
    public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
    public int[] bitValues = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
    // bit mask of the keys held now
    public short keysHeld;
    // bit mask of the keys held in the previous frame
    public short keysHeldBefore;
    /**
     * Set by hideNotify through pause. While it is true, run skips every frame, so no input, state
     * or painting happens until showNotify resumes.
     */
    public boolean paused;
    /**
     * Static time stamp taken at the top of each run pass. Every timer (deadline, gameTime,
     * blinkTime, lastMoveTime, the battle delays) is compared with this value rather than a fresh
     * clock read, so all code in one frame sees the same time.
     */
    public static long frameClock;
    /**
     * Earliest time the next frame may run; run sets it 62 ms after the current frameClock.
     */
    public long elapsedTime;
    public Thread gameThread = null;
    /**
     * Ends run's loop at its next test. Screen 10 sets it, and start clears it.
     */
    public boolean stopRequested;
    public Random random = new Random(System.currentTimeMillis());
    /**
     * The menus are built in load stage 5. Each entry has a value (mostly a text index, such as
     * 205 to 254) and a bit. drawMenuPanel shows only entries whose bit is 0, and callers pass
     * entry values such as 213 or 251 to setBit.
     */
    public Bitset mapMenu;
    public Bitset unitCommandMenu;
    public Bitset itemMenu;
    public Bitset mainMenu;
    public Bitset infoMenu;
    public Bitset quitMenu;
    public Bitset difficultyMenu;
    public Bitset optionsMenu;
    public Bitset campMenu;
    public Bitset itemChoiceMenu;
    public Bitset rosterPanel;
    /**
     * When true, the next layoutMenu keeps the menu's current highlight and scroll instead of
     * seeking the first shown entry. Both layoutMenu and the end of setMenu clear it, so it lasts
     * for one layout only.
     */
    public boolean keepHighlight;
    /**
     * Menu that paint draws and handleAction drives on the current screen. setMenu clears it
     * before entry work, so each menu screen has to set its own.
     */
    public Bitset activeMenu;
    public int menuX;
    public int menuY;
    /**
     * Gates the first switch in paint, which redraws the panel screens. updateState's screen 112
     * also waits for paint to clear it.
     */
    public boolean needsRepaint;
    /**
     * Index of the first step in route, since findPathTo fills route from the target backwards; -1
     * when the target was unreachable.
     */
    public int routeIndex;
    /**
     * Tile x and y per step. With 10 rows, a route holds at most 10 steps.
     */
    public final byte[][] route = new byte[10][2];
    public int pathLength;
    public Player currentUnit;
    public final byte[][] dirTable = new byte[2][2];
    /**
     * The equipment slots that hold attack items. computeMoveRange, collectTargets and setMenu(56)
     * read them.
     */
    public final byte[] weaponSlots = {0, 1};
    /**
     * The 40 units created in load stage 5. A unit's index here is the value stored in boardData
     * layer 1 and in targetList.
     */
    public Player[] units;
    /**
     * Up to 8 tile positions read by loadLevel. deployLimit counts them and caps how many roster
     * units toggleSlotColor lets the player choose.
     */
    public final byte[][] startPositions = new byte[8][2];
    public int deployLimit;
    /**
     * Unit indexes collected by collectTargets. Its 10 entries bound how many targets one search
     * can record.
     */
    public byte[] targetList;
    public int targetCount;
    /**
     * Target highlighted on screen 59. Both handleInput and setMenu keep it in 0..targetCount - 1.
     */
    public int chosenTarget;
    /**
     * Unit being moved or commanded, or -1 when none. drawMap draws this unit at its pixel
     * position rather than from its tile.
     */
    public int selectedIndex;
    /**
     * Entry picked in item menu 56. resolveBattle and fillComparison treat any nonzero value as
     * weapon slot 1.
     */
    public int menuSelection;
    public Player defender;
    public Player attacker;
    /**
     * One colour per roster entry. The value 10526880 means free; toggleSlotColor writes other
     * values for chosen units.
     */
    public int[] slotColors = new int[13];
    /**
     * Number of roster entries currently marked. toggleSlotColor compares it with the limit.
     */
    public int selectedCount;
    /**
     * The order in which writeDirections emits direction glyphs.
     */
    public final int[] directionFlags = {4, 1, 8, 2};
    /**
     * Item definitions loaded in stage 1. The fields used here are: [0] category (indexes
     * categoryIcons and the item lists), [1] menu text, [2] price base, [3] required skill level,
     * [4] and [5] a range, [6] uses (0 for unlimited), and [8] the count of key/value pairs that
     * start at [9].
     */
    public byte[][] itemDefs = new byte[0][];
    public final byte[] statColumns = {4, 5};
    /**
     * Every item instance, as a 2-byte array {item id, uses left}. The category lists hold these
     * same arrays, and saves store positions in this vector.
     */
    public Vector allEntries;
    /**
     * Entries released by readState, reused by obtainEntry before new arrays are allocated.
     */
    public final Vector freeEntries = new Vector();
    /**
     * Rows per site type, as used here: [0] image, [1] name text, [2] and [3] owner flag offset,
     * [4] and [5] values shown and applied as tile bonuses, [6] 1 when the site shows an owner
     * flag. Command entry 208 is hidden when [6] is 0.
     */
    public final byte[][] unitDefs = {{76, 1, 4, 28, 2, 0, 1, 1, 2, 1}, {69, 2, 4, 28, 1, 0, 1, 1, 3, 10},
            {78, 3, 10, 14, 2, 1, 1, 1, 1, 1}, {22, 4, 10, 16, 1, 1, 1, 1, 6, 2}, {77, 5, 4, 28, 3, 0, 1, 1, 0, 1},
            {70, 6, 4, 28, 1, 2, 1, 1, 7, 5}, {26, 7, 4, 30, 1, 0, 1, 1, 15, 20}, {80, 8, 11, 21, 2, 0, 1, 1, 14, 1},
            {41, 9, 4, 28, 1, 0, 0, 0}, {68, 10, 0, 0, 1, 0, 0, 0}, {79, 11, 0, 0, 0, 0, 0, 0},
            {0, 9, 4, 28, 1, 1, 0, 0}};
    /**
     * Site rows {tile x, tile y, type, owner army or -1}. There are 20 rows, so a level may hold
     * at most 20 sites.
     */
    public final byte[][] slotData = new byte[20][4];
    /**
     * Number of rows of slotData the current level uses. Save settings write one byte per site, so
     * the count must match between save and load.
     */
    public static int siteCount;
    /**
     * Fixed 20 × 20 × 4 grid, whatever the level size: layer 0 tile code, 1 unit index or -1, 2
     * site index or -1, 3 move points, -1 or -2.
     */
    public byte[][][] boardData;
    /**
     * One row per terrain type from terrainType. [0] is the value shown and applied as the tile's
     * first bonus, and [1] is the move cost. A cost of 127 can only be entered with a budget of
     * 127 or more.
     */
    public final byte[][] cellCosts = {{0, 1}, {-1, 2}, {3, 3}, {0, 1}, {0, 127}, {0, 1}, {0, 1}, {1, 2}, {0, 127}, {0, 127}};
    /**
     * A 5-byte effect record passed to applyEffects and applyModifiers. loadTerrainBonus rewrites
     * only [2] and [4].
     */
    public final byte[] terrainBonus = {2, 0, 0, 6, 0};
    /**
     * Added to every tile code that loadLevel reads.
     */
    public static int tileOffset = 0;
    /**
     * The three army pairs that loadLevel sets symmetrically from the level's alliance bytes.
     */
    public final byte[][] alliancePairs = {{0, 1}, {0, 2}, {1, 2}};
    /**
     * Next time the cursor blink frame advances, 80 ms after the last step.
     */
    public long gameTime;
    /**
     * Cursor image offset, 0 to 2. blinkStep (+1 or -1) reverses at either end.
     */
    public byte cursorFrame;
    public byte blinkStep = 1;
    /**
     * Level number as used in resource names. compactIndex turns it into the index used for shops
     * and hints.
     */
    public int currentLevel;
    /**
     * Level held by each save record, or -1 when none. Options records keep these three values.
     */
    public int fullSaveLevel;
    public int backupLevel;
    public int quickSaveLevel;
    /**
     * Read from the level file. After the opening script, 1 opens the camp screen 507.
     */
    public byte savedTurn;
    /**
     * Read from the level file. After the opening script, 1 opens screen 498 when savedTurn is not
     * 1.
     */
    public byte savedPhase;
    /**
     * Set by screen 504 once armies[0].isReady() reports true. While it is set, bit 64 on screen
     * 29 ends the player's turn, and advanceTurn clears it on the next round.
     */
    public boolean canUndo;
    /**
     * Current screen. Every case in handleInput, updateState and paint is keyed by it.
     */
    public short screenState;
    /**
     * Screen that was left on the last setMenu call. Back keys, screen 160 and the choice menu 75
     * return to it.
     */
    public short backScreen;
    /**
     * Screen that the waiting screens 54, 55 and 112 go to when done. Full saves also store it.
     */
    public short actionDelay;
    public int difficulty;
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrateOn;
    public boolean hintsOn;
    /**
     * Three groups indexed by a unit's stats[3]. Group 0 is a SelectionGroup, and groups 1 and 2
     * are Lists, which the script code casts to.
     */
    public SelectionGroup[] armies;
    /**
     * First flag image per site owner. blinkFrame adds 0 to 2 to it.
     */
    public final int[] iconFrames = {29, 35, 32, 38};
    /**
     * Army whose turn it is, or -1 while a script runs. drawMap uses -1 to show script movers.
     */
    public int activeArmy;
    /**
     * Turns played this level. Lose rules with opcode 4 compare against it.
     */
    public int turnNumber;
    /**
     * Number of argument bytes after each script opcode, indexed by opcode. Screen 31 reads that
     * many bytes into commandBuffer.
     */
    public static final byte[] dirOffsets = {5, 1, 3, 0, 0, 2, 2, 2, 1, 2, 1};
    /**
     * Script bytes per phase. Every level load fills [1]; [0] is filled only when loadLevel
     * restores the roster section.
     */
    public static final byte[][] eventFlags = new byte[2][255];
    public int spawnedCount;
    /**
     * Read position within the current phase's script.
     */
    public int animTimer;
    /**
     * One script command: the opcode, then up to 5 argument bytes.
     */
    public byte[] commandBuffer = new byte[6];
    /**
     * Which script (0 opening, 1 closing) screen 31 reads from.
     */
    public int phase;
    public static Board instance;
    /**
     * Image table of 106 slots, created on screen 20 and filled by load stages 0 and 1.
     */
    public Image[] images;
    /**
     * Full-screen image loaded on screen 26. The splash and main menu draw it.
     */
    public Image backBuffer;
    public Image titleImage;
    /**
     * Tile sheet, 5 tiles of 22 px per row. drawSprite cuts map tiles from it.
     */
    public Image bannerImage;
    /**
     * Two off-screen buffers. flushBuffer copies between them when the view scrolls.
     */
    public Image[] backBuffers = new Image[2];
    public Graphics[] backGraphics = new Graphics[2];
    public int bufferIndex;
    /**
     * View position already drawn into the current back buffer. flushBuffer compares it with viewX
     * and viewY.
     */
    public int drawnViewX;
    public int drawnViewY;
    /**
     * Top-left map pixel shown on screen, kept within 0..clipWidth and 0..clipHeight.
     */
    public int viewX;
    public int viewY;
    /**
     * Cursor's top-left pixel, always on the map after setView clamps it.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Tile that screen 160 glides the cursor to.
     */
    public int glideTileX;
    public int glideTileY;
    public short mapWidth;
    public short mapHeight;
    /**
     * Map size in pixels (22 per tile). The clip values below are these minus the 208 px view.
     */
    public short pixelWidth;
    public short pixelHeight;
    public short clipWidth;
    public short clipHeight;
    /**
     * Current key-repeat interval in ms. It falls by 25 per step and resets to 180 when no
     * direction is held.
     */
    public long moveInterval;
    public long lastMoveTime;
    /**
     * Direction bits that repeatCursorMove acts on.
     */
    public short moveKeys;
    /**
     * Reserved text rows for run-time values, laid out by layoutHud.
     */
    public int firstTextLine;
    public int levelUpTextLine;
    public int statTextBase;
    public int rewardTextLine;
    public int countTextLine;
    public int effectTextLine;
    public int hpTextLine;
    /**
     * Divisor for battle delays. Values above 1 also apply damage at once and run several counting
     * steps per tick.
     */
    public byte battleSpeed;
    /**
     * Attacker and defender of the last resolveBattle, indexed like attacks.
     */
    public final Player[] combatants = new Player[2];
    /**
     * Whether each side struck. clearSlots spends one use of slot 0 per true entry.
     */
    public final boolean[] attacks = new boolean[2];
    /**
     * Start time of the current battle wait (setDelay), or the end time of a notice or the splash.
     */
    public long deadline;
    /**
     * Current state of updateBattle's state machine.
     */
    public byte battleState;
    /**
     * True when the side 0 fighter belongs to army 0. It gates experience counting.
     */
    public boolean canCounter;
    /**
     * Remaining experience steps for the weapon row and for stat 11.
     */
    public int attacksLeft;
    public int counterLeft;
    /**
     * Stat that the weapon row counts: 6 plus the weapon's category.
     */
    public int attackTarget;
    /**
     * Next time blinkOn flips while damage is shown.
     */
    public long blinkTime;
    public boolean blinkOn = true;
    /**
     * One-frame screen flash after an impact.
     */
    public boolean flashPending = false;
    /**
     * Vertical shake, flipped and then cleared by drawBattleScene.
     */
    public byte shakeOffset = 0;
    /**
     * Size of the 4-byte part of the last block read by readSpriteData.
     */
    public short lastBlockSize;
    /**
     * Per side, the animation set of that fighter's class, taken from classAnimations.
     */
    public short[][][][] animFrames;
    /**
     * Per class, the piece data read from bu.dat. battlePieceOffsets holds where the 3-byte piece
     * records start.
     */
    public byte[][] battleSprites = new byte[10][];
    public short[] battlePieceOffsets = new short[10];
    public short[][][][] classAnimations;
    /**
     * Per unit class, rows {key, animation index, sound event}. findUnitIndex matches the key
     * against the fighter's weapon.
     */
    public int[][][] encounterTable = {{{100, 0, 10}, {9, 1, 6}, {2, 2, 10}, {0, 3, 10}},
            {{1, 0, 10}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}, {101, 4, 10}},
            {{4, 0, 8}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}}, {{4, 0, 8}, {9, 1, 6}},
            {{0, 0, 10}, {9, 1, 6}, {3, 2, 10}}, {{6, 0, 2}}, {{7, 0, 4}}, {{1, 0, 10}, {0, 1, 10}, {101, 2, 10}},
            {{4, 0, 8}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}},
            {{1, 0, 10}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}, {101, 4, 10}}};
    /**
     * Battle wait in ms, already divided by battleSpeed.
     */
    public int stateDelay;
    /**
     * 15 for fights at a distance above 1, else 0. It spreads the two sides apart.
     */
    public byte mirrorFlag;
    /**
     * The two fighter images for the current battle. clearSlots drops them.
     */
    public Image[] icons;
    /**
     * Per side: [1] animation frame, [2] animation index, [3] result flags, [4] unit index, [5]
     * sound event.
     */
    public short[][] bonusTable = new short[2][6];
    /**
     * Side whose animation plays now.
     */
    public int activeSide;
    /**
     * Per side, the HP change still to apply to the opponent. Negative values raise HP.
     */
    public byte[] pendingDamage = new byte[2];
    public Player leftFighter;
    public Player rightFighter;
    /**
     * Class of each fighter, used to pick the piece data.
     */
    public int[] fighterClasses = new int[2];
    /**
     * Set by paint after it draws a save or load label. updateState waits for it before the slow
     * work.
     */
    public boolean actionReady;
    /**
     * True while a script command runs. paint's case 31 and 33 draws the map only then.
     */
    public boolean busy;
    /**
     * Fast-forward request during non-player phases. It is passed to every unit's updateState and
     * raises the scripted glide speed.
     */
    public boolean confirmPending = false;
    /**
     * Frames left before the battle screen opens.
     */
    public int countdown;
    /**
     * Player stock and shop stock, one Vector per item category (10).
     */
    public Vector[] activeLists = new Vector[10];
    public Vector[] shopLists = new Vector[10];
    /**
     * The list set that screens 510 and 511 show: either activeLists or shopLists.
     */
    public Vector[] itemLists;
    /**
     * Screen recorded by pushScreen, or 509 set by entries 250 and 252. Back keys on 510, 511 and
     * 61 return to it, and fillItemList and showItemDetail check it for 509.
     */
    public short activeCommand;
    /**
     * -1 when the lists were opened from camp; otherwise the equipment slot being filled.
     */
    public int slotFilter;
    /**
     * Groups of draw-command rows loaded in stage 1. renderCommands describes the row layout.
     */
    public short[][][] drawCommands = new short[0][][];
    /**
     * Modifier indexes shown on comparison rows 0 to 2.
     */
    public final int[] bonusStats = {3, 5, 4};
    /**
     * Item ids in sections that -128 separates. loadShopStock offers the first few sections.
     */
    public byte[] shopStock = new byte[0];
    /**
     * Icon per item category; -1 for category 8.
     */
    public short[] categoryIcons = {57, 43, 56, 44, 45, 42, 49, 46, -1, 55};
    public short gold = 0;
    /**
     * Sites per kind for screen 513, filled by countKinds.
     */
    public byte[] kindCounts = new byte[8];
    public byte siteKindCount;
    /**
     * Rows the unit sheet cursor can reach.
     */
    public int itemCount;
    /**
     * Cursor row in the full list. scrollOffset is the first visible row, and six rows show at
     * once.
     */
    public int cursorIndex;
    public int scrollOffset;
    /**
     * Item category shown on screens 510 and 511.
     */
    public int listIndex;
    /**
     * Unit shown on the sheet and the info panel. updateFocus sets it from the tile under the
     * cursor (-1 when empty).
     */
    public int activeUnit;
    /**
     * Unit sheet tab: 0 equipment, 1 skills, 2 stats.
     */
    public int subMenu;
    /**
     * Army shown on screen 513, 0 to 2, or 3 for unowned sites.
     */
    public int listedArmy;
    /**
     * True for levels whose compactIndex is 9 or more. It opens the last item category and entry
     * 245 at the camp.
     */
    public boolean bonusLevel;
    /**
     * Revive uses left, shown on the revive panel and saved with the game state.
     */
    public byte reviveCharges;
    /**
     * Colours indexed by draw commands. [8] fills panels, [9] frames and highlights.
     */
    public int[] palette = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415,
            10502410};
    /**
     * First image per sprite type. drawCellSprite adds the owner (0 to 2) for types below 7.
     */
    public final int[] frameBases = {81, 84, 87, 90, 93, 96, 99, 102, 103, 104, 105};
    /**
     * Per sprite type, the rectangle records and then the 3-byte frame records. blockSizes marks
     * where the frame records begin.
     */
    public byte[][] dataBlocks = new byte[11][];
    public short[] blockSizes = new short[11];
    /**
     * Number of rows used in winRules and loseRules. Each row is a length byte followed by
     * condition bytes.
     */
    public int winRuleCount;
    public int loseRuleCount;
    public final byte[][] winRules = new byte[8][25];
    public final byte[][] loseRules = new byte[8][25];
    public boolean levelDecided;
    /**
     * Palette chunks per fighter type (7) and owner (3), filled by loadImages.
     */
    public byte[][][] animData = new byte[7][3][];
    /**
     * Holds one PNG read by readChunk; imageLength is its length.
     */
    private byte[] chunkBuf = new byte[12300];
    private static int imageLength;
    /**
     * Holds one palette chunk while loadImages runs. It is released afterwards.
     */
    private byte[] paletteBuffer = new byte[130];
    private static int paletteLength;
    /**
     * Cached start of pixel data per image map; 0 means not yet found.
     */
    public int[] offsets = new int[10];
    /**
     * One pixel row while decodeRows reverses it. Images wider than 120 bytes do not fit.
     */
    private byte[] rowTemp = new byte[120];
    /**
     * Values for the terrain info panel, set by updateFocus.
     */
    private int tileNameText;
    private int tileDamageBonus;
    private int tileEvasionBonus;
    /**
     * x of the terrain and unit info panels. updateFocus places them on the side away from the
     * cursor.
     */
    private int terrainPanelX;
    private int unitPanelX;
    /**
     * Per hint screen 500 to 518, 1 once its hint was shown. Saves keep all 19 bytes.
     */
    private byte[] flags;
    /**
     * Hint index found by the last markReached call. setMenu uses it to pick the dialogue text.
     */
    private short cachedLevel;
    /**
     * Screen reopened after the save screen 497.
     */
    private static short lastChoice;
    /**
     * Record store that the last load or save used; null when closed.
     */
    public String recordName;
    public RecordStore recordStore;
    /**
     * Dialogue line or scroll position, kept between cursorMin and cursorMax.
     */
    public short cursorPos;
    public short cursorMin;
    public short cursorMax;
    /**
     * Item to continue from on the next page, or -1 when the current line fitted; paint sets it.
     */
    public short nextTextStart;
    public short textStart;
    /**
     * Size and text of the scrolling text screens 62 and 63.
     */
    public short scrollWidth;
    public short scrollHeight;
    public short scrollText;
    /**
     * 0 no overlay, 1 or 5 dialogue, 2 timed notice, 3 full-screen text, 4 two-choice question.
     */
    public short overlayMode;
    /**
     * Screen setMenu opens when the overlay ends, or -1.
     */
    private short lastInput = -1;
    /**
     * Text, icon and half height of the current overlay.
     */
    public int overlayText;
    public int overlayIcon;
    public int overlayHalfHeight;
    /**
     * Screens a question overlay opens for bit 32 and bit 64.
     */
    public short leftKeyScreen;
    public short rightKeyScreen;
    /**
     * Images drawn at the bottom corners; -1 shows none.
     */
    public int leftKeyIcon = -1;
    public int rightKeyIcon = -1;
    /**
     * Site flag animation frame, 0 to 2.
     */
    public int blinkFrame = 0;
    /**
     * 22 × 22 pixel masks blended over map tiles with drawPixels.
     */
    public short[] blockedMask;
    public short[] cellMask;
    public short[] bonusMask;
    /**
     * Anchor values indexed by field 6 of draw commands. They are also passed as hAlign, where 4,
     * 8 and 1 matter.
     */
    public int[] flagMasks = {4, 8, 1, 20, 24, 36, 40, 3};
    /**
     * Loading progress, 0 to 6, one stage per frame.
     */
    public byte loadStep = 0;
    /**
     * Sound that script opcode 3 plays, chosen by opcode 2; -1 for none.
     */
    public int scriptMusic = -1;
    /**
     * True while the looping music started by playMusicOnce is considered running.
     */
    public boolean musicPlaying;
    /**
     * Set by playMusic and cleared each frame, so at most one sound starts per frame.
     */
    public boolean soundLocked;
    /**
     * Sound players by index. Load stage 4 fills slots 0 to 13.
     */
    public javax.microedition.media.Player[] players = new javax.microedition.media.Player[16];
    public int currentTrack = 0;
    /**
     * First image of the inline text icons (codes 8 to 13).
     */
    public int imageBase;
    /**
     * Pixels between glyphs.
     */
    public int charSpacing = 1;
    /**
     * For each text line, lineStarts gives where its items start in lineItems. Each item is a cell
     * index, or -1 for an empty slot.
     */
    public short[] lineStarts;
    public short[] lineItems;
    public byte[] itemLengths;
    /**
     * For each cell, its start and length in textBuffer.
     */
    public short[] cellOffsets;
    public byte[] textBuffer;
    public byte[] cellLengths;
    /**
     * Escape byte in text. The next byte is a colour (0 to 7) or an inline image (8 to 13).
     */
    public byte codeMarker;
    /**
     * Colours for the escape codes 0 to 7; it is the palette.
     */
    public int[] colorTable;
    /**
     * First reserved line and cell; those after the loaded text are written at run time.
     */
    public short firstBlankLine;
    public short firstBlankCell;
    /**
     * Shared scratch buffer for number formatting.
     */
    public static StringBuffer sb;
    /**
     * Font tables: per glyph, an offset into glyphData and a width.
     */
    public short[] glyphOffsets;
    public byte[] glyphData;
    public byte[] glyphWidths;

    public final void start() {
        try {
            // The thread starts before stopRequested is cleared and the first screen is set. Any
            // exception is swallowed, and the remaining steps are skipped.
            gameThread = new Thread(this);
            gameThread.start();
            this.stopRequested = false;
            // Screen 20 creates the 106-slot images array and loads the title image. Until this
            // call, screenState is still 0 from the constructor, a value that updateState and
            // paint have no case for, so the thread's early frames do nothing.
            this.setMenu((short) 20);
            Display.getDisplay(GM.instance).setCurrent(this);
        } catch (Exception ignore) {
        }

    }

    /**
     * needsRepaint makes the next paint redraw the panel screens, which were not drawn while
     * paused.
     */
    public final void resume() {
        this.paused = false;
        this.needsRepaint = true;
    }

    /**
     * stopPlayer halts the current track and clears musicPlaying, so playMusicOnce can start the
     * music again later.
     */
    public final void pause() {
        this.paused = true;
        this.stopPlayer();
    }

    /**
     * Called when the canvas leaves the screen. Pausing stops frames and sound until showNotify.
     */
    public final void hideNotify() {
        this.pause();
    }

    public final void showNotify() {
        this.resume();
    }

    /**
     * Each pass sleeps 50 ms, and a frame runs only once frameClock reaches elapsedTime, which is
     * set 62 ms after the previous frame. With short frame work, frames therefore fall on every
     * second pass, about 100 ms apart.
     */
    public final void run() {
        while(!this.stopRequested) {
            frameClock = System.currentTimeMillis();
            if(frameClock >= this.elapsedTime && !this.paused) {
                this.elapsedTime = frameClock + 62L;
                // Cleared each frame so the first playMusic call of the frame may play; later
                // calls in the same frame are ignored.
                this.soundLocked = false;
                // Screen 10 ends the loop: stopRequested stops the while, resources are released,
                // and then the MIDlet is destroyed. The check comes before input handling, so it
                // takes effect on the frame after screen 10 is set.
                if(this.screenState == (short) 10) {
                    this.stopRequested = true;
                    this.stopPlayer();
                    this.gameThread = null;
                    ((MIDlet)GM.instance).notifyDestroyed();
                } else {
                    // Input first, then state, then a synchronous repaint, so each paint shows the
                    // state this frame produced.
                    this.handleInput();
                    this.updateState();
                    this.repaint();
                    this.serviceRepaints();
                }
            }

            try {
                Thread.sleep(50L);
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * Opens screen 506 on the unit under the cursor. When that tile holds no unit (a negative
     * index), it uses the first index of armies[0] instead.
     */
    private void selectDefaultUnit() {
        this.activeUnit = this.boardData[pixelToTileX(this.cursorX)][pixelToTileY(this.cursorY)][1];
        if(this.activeUnit < 0) {
            this.activeUnit = this.armies[0].indices[0];
        }
        this.setMenu((short) 506);
    }

    /**
     * Scans from the last entry. All codes are distinct, so at most one entry matches, and an
     * unknown code is ignored.
     */
    public final void keyPressed(int keyCode) {
        int i;
        for(i = this.keyCodes.length - 1; i >= 0; --i) {
            if(keyCode == this.keyCodes[i]) {
                this.keysHeld = (short)(this.keysHeld | this.bitValues[i]);
                return;
            }
        }
    }

    /**
     * Clears every bit of the matching entry. Releasing a two-bit key therefore also clears a
     * direction still held through another key.
     */
    public final void keyReleased(int keyCode) {
        int i;
        for(i = this.keyCodes.length - 1; i >= 0; --i) {
            if(keyCode == this.keyCodes[i]) {
                this.keysHeld = (short)(this.keysHeld & ~this.bitValues[i]);
                return;
            }
        }
    }

    /**
     * Runs once per frame. Held keys act first; then presses (bits set now but not in
     * keysHeldBefore) go to the overlay if one is shown, otherwise to the current screen; releases
     * come last.
     */
    private void handleInput() {
        // Screens 62 and 63 scroll for as long as a key is held, one wrapped line per frame,
        // clamped to cursorMin..cursorMax so scrolling stops at either end.
        if(this.keysHeld != 0 && this.overlayMode == 0) {
            switch(this.screenState) {
                case 62:
                case 63:
                    if((this.keysHeld & 4) != 0) {
                        --this.cursorPos;
                        if(this.cursorPos < this.cursorMin) {
                            this.cursorPos = this.cursorMin;
                        }
                    } else if((this.keysHeld & 8) != 0) {
                        ++this.cursorPos;
                        if(this.cursorPos > this.cursorMax) {
                            this.cursorPos = this.cursorMax;
                        }
                    } else {
                        break;
                    }

                    this.needsRepaint = true;
                    // advanceRows recounts textStart from the start of the text, stepping
                    // cursorPos wrapped lines.
                    this.advanceRows(this.cursorPos);
            }
        }

        // Everything below runs only on frames where the held mask changed. While keys are held
        // steady there are no presses, no releases and no keysHeldBefore update.
        if(this.keysHeldBefore != this.keysHeld) {
            short newlyPressed;
            // keys pressed since the previous frame
            if((newlyPressed = (short)((this.keysHeldBefore ^ this.keysHeld) & this.keysHeld)) != 0) {
                // While an overlay is up, no key reaches the screen below it.
                if(this.overlayMode != 0) {
                    switch(this.overlayMode) {
                        case 1:
                        case 5:
                            // Bit 32 closes a dialogue at once, whatever line it is on.
                            if((newlyPressed & 32) != 0) {
                                this.endAction();
                            } else if(newlyPressed == 4) {
                                if(this.textStart > 0) {
                                    this.textStart = 0;
                                } else {
                                    --this.cursorPos;
                                    if(this.cursorPos < this.cursorMin) {
                                        this.cursorPos = this.cursorMin;
                                    }
                                }
                            } else if(newlyPressed == 8 || (newlyPressed & 64) != 0) {
                                // Paging through a long line comes before moving to the next line.
                                if(this.nextTextStart >= 0) {
                                    this.textStart = this.nextTextStart;
                                } else {
                                    ++this.cursorPos;
                                    // Stepping past cursorMax ends the dialogue, with cursorPos
                                    // left at cursorMax.
                                    if(this.cursorPos > this.cursorMax) {
                                        this.cursorPos = this.cursorMax;
                                        this.endAction();
                                    } else {
                                        this.textStart = 0;
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Any new key dismisses a timed notice early; updateState also ends it
                            // after its deadline.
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
                                // 64 goes to rightKeyScreen and bit 32 goes to leftKeyScreen.
                                this.setMenu(this.rightKeyScreen);
                                this.endAction();
                            } else if((newlyPressed & 32) != 0) {
                                this.setMenu(this.leftKeyScreen);
                                this.endAction();
                            }
                    }
                } else {
                    switch(this.screenState) {
                        // Any key skips the splash screen to the main menu.
                        case 26:
                            this.setMenu((short) 60);
                            break;
                        case 29:
                            // While activeArmy is non-zero, this screen only records a confirm
                            // on bit 64. The tests below are separate ifs, so several keys pressed
                            // in the same frame can each act.
                            if(this.activeArmy == 0) {
                                // Every new press merges keysHeld into moveKeys, so a direction
                                // pressed along with another key still starts cursor repeat.
                                this.setMoveFlag(this.keysHeld);
                                // Bit 128 opens the site list 513, bit 32 the map menu 65, bit 256
                                // the overview map 30, and bit 512 the unit sheet 506 for the unit
                                // under the cursor.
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
                                    // only when stats[3] matches activeArmy, which is 0 on
                                    // this path.
                                    if((unitIdx = this.boardData[tileX][tileY][1]) != -1 && this.units[unitIdx].stats[25] == this.units[unitIdx].stats[30]) {
                                        // computeMoveRange runs for any unit on the tile whose
                                        // stats[25] equals stats[30], so a unit of another army
                                        // shows its range in layer 3 while the screen stays 29.
                                        this.computeMoveRange(this.units[unitIdx]);
                                        if(this.units[unitIdx].stats[3] == this.activeArmy) {
                                            this.selectedIndex = unitIdx;
                                            this.setMenu((short) 501);
                                        }
                                    }
                                }
                                if((newlyPressed & 256) != 0) this.setMenu((short) 30);
                                if((newlyPressed & 512) != 0) this.selectDefaultUnit();
                                if((newlyPressed & 64) != 0) {
                                    if(this.activeArmy == 0) {
                                        // canUndo is set by screen 504. With it set, bit 64 ends
                                        // the turn; without it, bit 64 moves the cursor to the
                                        // next army 0 unit whose stats[26] is 0.
                                        if(this.canUndo) {
                                            this.advanceTurn();
                                        } else {
                                            this.fillLayer(3, (byte) -1);
                                            if(this.selectedIndex == -1) {
                                                this.selectedIndex = this.findNextActive(0);
                                            } else {
                                                int next;
                                                // A -1 result keeps the current selection, so the
                                                // cursor glides back to the same unit.
                                                if((next = this.findNextActive(this.selectedIndex)) != -1) {
                                                    this.selectedIndex = next;
                                                }
                                            }

                                            if(this.selectedIndex != -1) {
                                                // glideCursorTo opens screen 160, which slides the
                                                // cursor 44 px per frame and then returns to screen
                                                // 29 through backScreen.
                                                this.glideCursorTo(pixelToTileX(this.units[this.selectedIndex].posX), pixelToTileY(this.units[this.selectedIndex].posY));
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
                            // The overview map closes on bit 64 or on bit 256, the key that opened
                            // it.
                            if((newlyPressed & 64) != 0 || (newlyPressed & 256) != 0) this.setMenu((short) 29);
                            break;
                        case 35:
                            if((newlyPressed & 64) != 0) {
                                // On screen 35 (a scripted cursor glide), bit 64 only raises
                                // confirmPending, which makes that glide four times faster.
                                this.confirmPending = true;
                            }
                            break;
                        case 55:
                            if(this.activeArmy == 0 && (newlyPressed & 16) != 0) {
                                this.confirmPending = true;
                            }
                            if((newlyPressed & 64) != 0) {
                                this.confirmPending = true;
                            }
                            // rightKeyIcon is cleared whenever confirmPending is set, whether by a
                            // press in this frame or left over from an earlier one.
                            if(this.confirmPending) this.rightKeyIcon = -1;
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
                            // These menu screens share handleAction, which reads activeMenu.
                            this.handleAction(newlyPressed);
                            break;
                        case 59:
                            if((newlyPressed & 64) != 0) this.setMenu((short) 56);
                            // Mask 15 covers all four direction bits, so any direction or diagonal
                            // steps to the next target. chosenTarget wraps to 0 once it reaches
                            // targetCount.
                            if((newlyPressed & 15) != 0) {
                                ++this.chosenTarget;
                                if(this.chosenTarget >= this.targetCount) {
                                    this.chosenTarget = 0;
                                }

                                Player unit = this.units[this.targetList[this.chosenTarget]];
                                this.moveCursorTo(unit.posX, unit.posY, 22);
                            }
                            // A support unit resolves the battle at once. Any other unit goes
                            // through confirmation screen 503 first.
                            if((newlyPressed & 16) != 0) {
                                if(this.units[this.selectedIndex].isSupport()) {
                                    this.resolveBattle(this.selectedIndex, this.targetList[this.chosenTarget], this.menuSelection);
                                } else {
                                    this.setMenu((short) 503);
                                }
                            }
                            break;
                        case 62:
                        case 63:
                            if((this.keysHeld & 16) != 0 || (this.keysHeld & 64) != 0) {
                                this.setMenu((short) 60);
                            }
                            break;
                        case 100:
                            if((this.keysHeld & 64) != 0) {
                                // Speed 6 divides later battle delays by 6, applies pending damage
                                // in one step and runs six experience steps per tick.
                                this.battleSpeed = 6;
                                this.rightKeyIcon = -1;
                            }
                            break;
                        case 160:
                            // During other armies' turns, bit 64 on the glide screen raises
                            // confirmPending.
                            if(this.activeArmy != 0 && (newlyPressed & 64) != 0) {
                                this.confirmPending = true;
                            }
                            break;
                        case 210:
                            if((newlyPressed & 64) != 0) {
                                this.setMenu((short) 29);
                            }
                            break;
                        case 501:
                            this.setMoveFlag(this.keysHeld);
                            // Bit 64 cancels the move: the unit goes back to state 0, the range
                            // marks are cleared and screen 29 returns.
                            if((newlyPressed & 64) != 0) {
                                this.units[this.selectedIndex].setState((short) 0);
                                this.fillLayer(3, (byte) -1);
                                this.setMenu((short) 29);
                            }

                            // The unit moves only when canEnter accepts the tile under the
                            // cursor.
                            if((newlyPressed & 16) != 0) {
                                int tileX = pixelToTileX(this.cursorX);
                                int tileY = pixelToTileY(this.cursorY);
                                if(this.canEnter(this.units[this.selectedIndex], tileX, tileY)) {
                                    this.moveUnit(this.units[this.selectedIndex], tileX, tileY);
                                }
                            }
                            break;
                        case 503:
                            // Bits 32 and 16 both confirm the attack from the comparison screen;
                            // bit 64 goes back to target choice.
                            if((newlyPressed & 32) != 0 || (newlyPressed & 16) != 0) {
                                this.resolveBattle(this.selectedIndex, this.targetList[this.chosenTarget], this.menuSelection);
                            } else if((newlyPressed & 64) != 0) {
                                this.setMenu((short) 59);
                            }
                            break;
                        case 509:
                            // On the equipment tab, bit 64 returns to the roster 508 instead of
                            // the generic exit below.
                            if((newlyPressed & 64) != 0) {
                                this.setMenu((short) 508);
                                break;
                            }
                            // Bit 16 on tab 0 opens the choice menu for the highlighted slot.
                            // Other keys fall through into the shared unit sheet handling.
                            if((newlyPressed & 16) != 0 && this.subMenu == 0) {
                                this.showSlotOptions(this.cursorIndex);
                                break;
                            }
                        case 506:
                            // Bit 512 or bit 64 closes the sheet and returns to the screen that
                            // opened it.
                            if((newlyPressed & 512) != 0 || (newlyPressed & 64) != 0) {
                                this.closeMenu();
                                this.setMenu(this.backScreen);
                            } else if((newlyPressed & 32) != 0) {
                                // On 506, units in state 8 are skipped; on 509 they are included.
                                this.activeUnit = this.cycleTarget(this.activeUnit, this.screenState == 506);
                                this.selectMenuItem(this.subMenu);
                            } else if(this.moveCursor(newlyPressed, this.itemCount)) {
                                switch(this.subMenu) {
                                    case 0:
                                        this.showItemDetail(this.units[this.activeUnit].equipment[this.cursorIndex]);
                                        break;
                                    case 1:
                                        this.updateCategoryLabel();
                                        break;
                                    case 2:
                                        this.updateCursorLabel();
                                }
                            } else if((newlyPressed & 1) != 0) {
                                // selectMenuItem wraps the tab: 0 to the left gives 2, and 2 to
                                // the right gives 0.
                                this.subMenu = this.selectMenuItem(this.subMenu - 1);
                            } else if((newlyPressed & 2) != 0) {
                                this.subMenu = this.selectMenuItem(this.subMenu + 1);
                            }
                            break;
                        case 511:
                            // Bit 32 on the shop 511 switches to the stock 510, and on 510 to 511,
                            // so the key toggles between the two lists.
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
                                // so cursorIndex - scrollOffset picks the on-screen row. A select
                                // needs a non-empty list and a zero in field 5 of that row.
                                if(this.itemLists[this.listIndex].size() > 0 && this.drawCommands[5][this.cursorIndex - this.scrollOffset][5] == 0) {
                                    // activeCommand 509 means the list was opened from the
                                    // equipment tab to fill or replace slot slotFilter.
                                    if(this.activeCommand == (short)509) {
                                        byte[] detail = this.peekItem(this.itemLists, this.listIndex, this.cursorIndex);
                                        this.allEntries.lastIndexOf(detail);
                                        // On 511 the entry goes through buyItem. On 510 it is
                                        // removed from its list before it is equipped.
                                        if(this.screenState == 511) {
                                            this.buyItem();
                                        } else {
                                            this.takeItem(this.itemLists, this.listIndex, this.cursorIndex);
                                        }
                                        // Swap the chosen entry into the active unit's slot
                                        if(this.itemChoiceMenu.values[this.itemChoiceMenu.index] == 252) {
                                            short old = this.addItem(detail[0]);
                                            short prev = this.units[this.activeUnit].stats[16 + this.slotFilter];
                                            this.units[this.activeUnit].equip(this.slotFilter, old);
                                            this.addPoolItem(this.activeLists, prev);
                                        } else if(this.itemChoiceMenu.values[this.itemChoiceMenu.index] == 250) {
                                            short old = this.addItem(detail[0]);
                                            this.units[this.activeUnit].equip(this.slotFilter, old);
                                        }
                                        this.setMenu((short) 509);
                                    } else {
                                        // Outside equipment mode, a stock item that
                                        // isCardAvailable rejects opens the sell choice, and any
                                        // shop item opens the buy choice.
                                        if(this.screenState == 510) {
                                            if(!this.isCardAvailable(this.peekItem(this.itemLists, this.listIndex, this.cursorIndex))) this.showUnusableMessage();
                                        } else {
                                            this.showRefusedMessage();
                                        }
                                    }
                                }
                            } else if(this.moveCursor(newlyPressed, this.itemLists[this.listIndex].size())) {
                                this.fillItemList(this.itemLists, this.listIndex, this.scrollOffset);
                                this.showItemDetail(this.peekItem(this.itemLists, this.listIndex, this.cursorIndex));
                                this.showGoldLine(this.itemLists);
                            } else if((newlyPressed & 1) != 0) {
                                --this.listIndex;
                                this.listIndex = this.selectCategory(this.itemLists, this.listIndex);
                            } else if((newlyPressed & 2) != 0) {
                                ++this.listIndex;
                                this.listIndex = this.selectCategory(this.itemLists, this.listIndex);
                            }
                            break;
                        case 513:
                            // Screen 513: bit 64 returns to the map, left and right step
                            // listedArmy, and up and down move through the site kinds.
                            if((newlyPressed & 64) != 0) {
                                this.setMenu((short) 29);
                            } else if((newlyPressed & 2) != 0) {
                                this.advanceSelection(1);
                            } else if((newlyPressed & 1) != 0) {
                                this.advanceSelection(-1);
                            } else if(this.moveCursor(newlyPressed, this.siteKindCount)) {
                                this.updateKindDetail();
                            }
                            break;
                    }
                }
            }

            // keys released since the previous frame
            if((newlyPressed = (short)((this.keysHeldBefore ^ this.keysHeld) & this.keysHeldBefore)) != 0 && this.overlayMode == 0) {
                switch(this.screenState) {
                    case 29:
                    case 501:
                        // Releasing a direction narrows moveKeys to what is still held. With
                        // nothing held, repeatCursorMove resets the interval to 180 ms.
                        this.moveKeys = this.keysHeld;
                        break;
                }
            }

            // Stored only when the mask changed, so an unchanged mask gives no presses or releases
            // in the next frame either.
            this.keysHeldBefore = this.keysHeld;
        }

    }

    /**
     * Ends the selected unit's action: state 5, range marks cleared, back to screen 29. closeMenu
     * runs after setMenu(29), so its screen 29 test can open the end-of-turn screen 504.
     */
    public final void deselectUnit() {
        this.units[this.selectedIndex].setState((short)5);
        this.fillLayer(3, (byte)-1);
        this.selectedIndex = -1;
        this.setMenu((short)29);
        this.closeMenu();
    }
    // Moves the player's units onto the level's start positions.
    private void placeStartingUnits() {
        // Walks army 0 from its last member, so the last roster units take the first start
        // positions. Only units not in state 8 take a position, and their number must stay within
        // the 8 rows of startPositions; deployLimit caps how many can leave state 8.
        int i = armies[0].count - 1;
        int next = 0;
        for (; i >= 0; i--) {
            Player unit;
            if ((unit = units[armies[0].indices[i]]).stats[26] != 8) {
                unit.stats[1] = startPositions[next][0];
                unit.stats[2] = startPositions[next][1];
                next++;
            }
        }
        // updateAll runs only after every new stats[1] and stats[2] is written.
        armies[0].updateAll();
    }

    public final void moveUnit(Player unit, int x, int y) {
        // findPathTo must run before fillLayer clears the layer-3 values it follows.
        findPathTo(x, y);
        unit.setState((short) 2);
        fillLayer(3, (byte) -1);
        // Screen 55 waits until every unit has stopped. For army 0 it then opens the command menu
        // 502; for other armies it goes to actionDelay.
        actionDelay = 29;
        setMenu((short) 55);
        // A sound plays only when the target differs from the unit's tile: track 0 for a town
        // unit, track 1 for others except stats[4] 4, which stays silent.
        if (x != unit.stats[1] || y != unit.stats[2]) {
            if (unit.isTown()) {
                playMusic(0, 1);
            } else {
                if (unit.stats[4] == 4) {
                    return;
                }
                playMusic(1, 1);
            }
        }
    }

    public final int distance(Player first, Player second) {
        return Math.abs(pixelToTileX(first.posX) - pixelToTileX(second.posX)) + Math.abs(pixelToTileY(first.posY) - pixelToTileY(second.posY));
    }

    public final boolean isValidTarget(Player unit, byte targetIndex) {
        if (targetIndex != -1) {
            if (targetIndex == unit.stats[0]) {
                return false;
            }
            Player target = units[targetIndex];
            int relation = 0;
            if (unit.stats[4] == 5) {
                relation = 1;
            }
            if (armies[unit.stats[3]].flags[target.stats[3]] == relation) {
                return true;
            }
        }
        return false;
    }

    public static boolean canUseItemOn(Player user, Player target, int slot) {
        int itemType;
        if (user.stats[4] == 5 && ((itemType = user.findEquipSlot(slot)) == 60 || itemType == 58) && target.stats[22] >= target.stats[27]) {
            return false;
        }
        return true;
    }

    /**
     * Item values 0 and 1 are the inclusive minimum and maximum distance in boardData.
     */
    public final boolean inRange(Player unit, Player target, int slot) {
        int dist;
        if ((dist = distance(unit, target)) >= unit.getItemStat(slot, 0) && dist <= unit.getItemStat(slot, 1)) {
            return true;
        }
        return false;
    }

    public final void resolveBattle(int attackerIndex, int defenderIndex, int swapWeapon) {
        attacker = units[attackerIndex];
        defender = units[defenderIndex];
        armies[defender.stats[3]].onTransfer(defender, attacker);
        combatants[0] = attacker;
        combatants[1] = defender;
        attacker.resetPosition();
        attacker.syncPosition();
        if (swapWeapon != 0) {
            attacker.equip(1, attacker.unequip(0));
        }
        // Bonuses go on before any roll and come off at the end, so hit, damage and critical
        // values all include terrain and equipment.
        applyTerrain(attacker);
        applyTerrain(defender);
        byte attackFlags = 0;
        byte counterFlags = 0;
        byte[] defenderWeapon = defender.equipment[0];
        int damage = 0;
        int counterDamage = 0;
        int dist = distance(attacker, defender);
        int hit = 1;
        boolean attackerSupports = attacker.isSupport();
        boolean defenderSupports = defender.isSupport();
        int critical = 0;
        int counterCritical = 0;
        if (randomInt(100) < attacker.getHitChance(defender)) {
            if ((damage = attacker.calcDamage(defender)) > 0 && randomInt(100) < attacker.modifiers[3] && !attackerSupports) {
                critical = 1;
                damage *= 2;
                attackFlags = 8;
            }
        } else {
            hit = 0;
            attackFlags = 4;
        }
        boolean counters = false;
        if (!attackerSupports && !defenderSupports && defenderWeapon != null) {
            if (hit != 0 && critical == 0 && randomInt(100) < attacker.modifiers[4]) {
                attackFlags |= 0x10;
            } else if (inRange(defender, attacker, 0)) {
                counters = true;
            }
        }
        if (counters) {
            int counterFirst = 0;
            // Striking first needs one roll below modifiers[5] and a separate roll at or above it.
            // Both tests on a single roll could never pass together.
            if (randomInt(100) < defender.modifiers[5] && randomInt(100) >= defender.modifiers[5]) {
                counterFlags = 64;
                counterFirst = 1;
            }
            if (randomInt(100) < defender.getHitChance(attacker)) {
                if ((counterDamage = defender.calcDamage(attacker)) > 0 && randomInt(100) < defender.modifiers[3]) {
                    counterDamage *= 2;
                    counterCritical = 1;
                    counterFlags = (byte) (counterFlags | 8);
                }
            } else {
                counterFlags = (byte) (counterFlags | 4);
            }
            // Striking first while also passing modifiers[4] cancels the attack: attacker flag 1 and
            // zero damage.
            if (counterFirst != 0 && counterCritical == 0 && randomInt(100) < defender.modifiers[4]) {
                counterFlags |= 0x10;
                attackFlags |= 1;
                damage = 0;
            }
        } else {
            // Flag 1 on the counter side tells setupCombat that no counter happens.
            counterFlags = 1;
        }
        attacks[0] = true;
        attacks[1] = counters;
        if (attackerSupports) {
            // Support items: apply the effect, measure the change, then restore the HP
            short hp = defender.stats[22];
            byte itemId = attacker.equipment[0][0];
            defender.applyEffects(itemDefs[itemId], 8);
            damage = hp - defender.stats[22];
            defender.stats[22] = hp;
        }
        if ((counterFlags & 0x40) != 0) {
            if (attacker.stats[22] - counterDamage <= 0) {
                damage = 0;
            }
        } else if (defender.stats[22] - damage <= 0) {
            counterDamage = 0;
        }
        if (attacker.stats[22] - counterDamage <= 0) {
            counterFlags |= 0x20;
        }
        if (defender.stats[22] - damage <= 0) {
            attackFlags |= 0x20;
        }
        removeTerrain(attacker);
        removeTerrain(defender);
        // The last argument is true for any fight beyond adjacent boardData.
        setupCombat(attackerIndex, defenderIndex, damage, counterDamage, attackFlags, counterFlags, dist > 1);
        selectedIndex = -1;
        fillLayer(3, (byte) -1);
        setMenu((short) 32);
    }

    private void resetSlots(int color) {
        selectedCount = 0;
        rosterPanel.fill(true);
        for (int i = 0; i < slotColors.length; i++) {
            slotColors[i] = color;
        }
    }

    /**
     * Revives only a unit whose stats[15] is at or below 0 and that holds no support item.
     * stats[15] is restored as findStatBonus(15)×100, e.g. a base of 7 gives 700.
     */
    private void reviveAt(int slot) {
        int index = unitAtSlot(slot);
        if (reviveCharges > 0 && units[index].getWhole(15) <= 0 && !units[index].isSupport()) {
            reviveCharges--;
            writeNumber(countTextLine, 0, reviveCharges, false, (byte) 126);
            units[index].stats[15] = (short) (units[index].findStatBonus(15) * 100);
            slotColors[slot - 35] = 16777215;
            needsRepaint = true;
        }
    }

    private void updateCounters() {
        int offset = writeNumber(countTextLine, 0, selectedCount, false, (byte) 47);
        writeNumber(countTextLine, offset, deployLimit, false, (byte) 126);
        needsRepaint = true;
    }

    private void showRevivable() {
        resetSlots(10526880);
        for (int i = 0; i < armies[0].count; i++) {
            if (units[armies[0].indices[i]].isAlive()) {
                int slot = units[armies[0].indices[i]].getAttackRange();
                rosterPanel.setBit(slot, false);
                if (units[armies[0].indices[i]].getWhole(15) > 0) {
                    toggleSlotColor(slot - 35, 16777215, armies[0].indices[i], 999, true);
                }
            }
        }
        needsRepaint = true;
    }

    private void showSelectable() {
        resetSlots(10526880);
        for (int i = 0; i < armies[0].count; i++) {
            if (units[armies[0].indices[i]].isAlive()) {
                int slot = units[armies[0].indices[i]].getAttackRange();
                rosterPanel.setBit(slot, false);
                if (isItemUsedByRule(armies[0].indices[i])) {
                    toggleSlot(slot, 16776960);
                } else if (units[armies[0].indices[i]].stats[26] == 11) {
                    toggleSlot(slot, 16777215);
                } else {
                    units[armies[0].indices[i]].setState((short) 8);
                }
            }
        }
        updateCounters();
    }

    private void autoSelect() {
        resetSlots(10526880);
        for (int i = 0; i < armies[0].count; i++) {
            if (units[armies[0].indices[i]].isAlive()) {
                int slot = units[armies[0].indices[i]].getAttackRange();
                rosterPanel.setBit(slot, false);
                if (isItemUsedByRule(armies[0].indices[i])) {
                    toggleSlot(slot, 16776960);
                } else {
                    units[armies[0].indices[i]].setState((short) 8);
                }
            }
        }
        for (int i = armies[0].count - 1; i >= 0; i--) {
            if (units[armies[0].indices[i]].isAlive()) {
                toggleSlot(units[armies[0].indices[i]].getAttackRange(), 16777215);
            }
        }
        needsRepaint = true;
    }

    private int unitAtSlot(int slot) {
        for (int i = 0; i < armies[0].count; i++) {
            if (slot == units[armies[0].indices[i]].getAttackRange()) {
                return armies[0].indices[i];
            }
        }
        return -1;
    }

    private void toggleSlot(int slot, int color) {
        int index = unitAtSlot(slot);
        int result;
        Player unit;
        short state;
        if ((result = toggleSlotColor(slot - 35, color, index, deployLimit, !isItemUsedByRule(index))) == 1) {
            unit = units[index];
            state = 11;
            unit.setState(state);
        } else if (result == 2) {
            unit = units[index];
            state = 8;
            unit.setState(state);
        }
        updateCounters();
    }

    // Returns 1 when the slot was chosen, 2 when it was freed, 0 otherwise.
    private int toggleSlotColor(int slot, int color, int unitIndex, int limit, boolean removable) {
        needsRepaint = true;
        if (slotColors[slot] == 10526880) {
            if (selectedCount < limit && unitIndex >= 0) {
                selectedCount++;
                slotColors[slot] = color;
                return 1;
            }
        } else if (unitIndex >= 0 && removable) {
            slotColors[slot] = 10526880;
            selectedCount--;
            return 2;
        }
        return 0;
    }

    private int itemProperty(int item, int key) {
        for (int k = 0; k < itemDefs[item][8]; k++) {
            if (itemDefs[item][9 + k * 2] == key) {
                return itemDefs[item][9 + k * 2 + 1];
            }
        }
        return 0;
    }

    private byte[] obtainEntry() {
        byte[] entry;
        if (freeEntries.size() > 0) {
            entry = (byte[]) freeEntries.elementAt(0);
            freeEntries.removeElementAt(0);
        } else {
            entry = new byte[2];
        }
        return entry;
    }

    public final short addItem(byte item) {
        for (int i = allEntries.size() - 1; i >= 0; i--) {
            byte[] entry;
            if ((entry = (byte[]) allEntries.elementAt(i))[0] == item && entry[1] == 0) {
                entry[1] = itemDefs[item][6];
                return (short) i;
            }
        }
        byte[] entry;
        (entry = obtainEntry())[0] = item;
        entry[1] = itemDefs[item][6];
        allEntries.addElement(entry);
        return (short) (allEntries.size() - 1);
    }

    /**
     * Clears layer 2, then writes each site's index onto its tile, so a lookup gives -1 or a row
     * of slotData.
     */
    private void indexSites() {
        fillLayer(2, (byte) -1);
        for (int i = siteCount - 1; i >= 0; i--) {
            boardData[slotData[i][0]][slotData[i][1]][2] = (byte) i;
        }
    }

    public final void captureSite(Player unit) {
        deselectUnit();
        byte site;
        if ((site = boardData[unit.stats[1]][unit.stats[2]][2]) != -1) {
            byte owner = slotData[site][3];
            byte type = slotData[site][2];
            if (owner != -1) {
                armies[owner].undispatchAt(type);
            }
            slotData[site][3] = (byte) unit.stats[3];
            armies[activeArmy].dispatchAt(type);
        }
    }

    public final boolean inBounds(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return true;
        }
        return false;
    }

    public final void fillLayer(int layer, byte value) {
        for (int x = 19; x >= 0; x--) {
            for (int y = 19; y >= 0; y--) {
                boardData[x][y][layer] = value;
            }
        }
    }

    /**
     * A site on the tile overrides terrain: its def supplies terrainBonus[2] and [4]. Bare terrain
     * gives [2] from cellCosts and clears [4].
     */
    public final void loadTerrainBonus(int x, int y) {
        byte site;
        if ((site = boardData[x][y][2]) != -1) {
            byte[] def = unitDefs[slotData[site][2]];
            terrainBonus[2] = def[4];
            terrainBonus[4] = def[5];
        } else {
            terrainBonus[2] = cellCosts[terrainType(x, y)][0];
            terrainBonus[4] = 0;
        }
    }

    public final void applyTerrain(Player unit) {
        applyTerrainBonus(unit, 0);
    }

    public final void applyTerrainBonus(Player unit, int slot) {
        applyBonuses(unit, slot);
        loadTerrainBonus(pixelToTileX(unit.posX), pixelToTileY(unit.posY));
        unit.applyEffects(terrainBonus, 0);
    }

    private static void applyBonuses(Player unit, int slot) {
        if (!unit.isSupport()) {
            unit.useSkill(slot);
        }
        unit.useSkill(2);
    }

    public final void removeTerrain(Player unit) {
        removeTerrainBonus(unit, 0);
    }

    public final void removeTerrainBonus(Player unit, int slot) {
        removeBonuses(unit, slot);
        loadTerrainBonus(pixelToTileX(unit.posX), pixelToTileY(unit.posY));
        unit.applyModifiers(terrainBonus, 0);
    }

    private static void removeBonuses(Player unit, int slot) {
        if (!unit.isSupport()) {
            unit.useItem(slot);
        }
        unit.useItem(2);
    }

    // Spends one use of the item in the slot; returns true when it is used up.
    public final boolean useItem(Player unit, int slot) {
        byte[] item;
        byte[] def;
        if ((item = unit.equipment[slot]) != null && (def = itemDefs[item[0]])[6] != 0 && --item[1] <= 0) {
            unit.unequip(slot);
            return true;
        }
        return false;
    }

    public final boolean canEnter(Player unit, int x, int y) {
        if (boardData[x][y][3] < 0) {
            return false;
        }
        byte occupant;
        if ((occupant = boardData[x][y][1]) != -1 && occupant != unit.stats[0]) {
            return false;
        }
        return true;
    }

    private int moveCost(Player unit, int x, int y) {
        byte occupant;
        if (unit != null && (occupant = boardData[x][y][1]) != -1) {
            Player other = units[occupant];
            if (unit.stats[4] != 4 && armies[unit.stats[3]].flags[other.stats[3]] == 0) {
                return 127;
            }
        }
        byte site;
        if ((site = boardData[x][y][2]) != -1 && slotData[site][2] == 10) {
            return 127;
        }
        return cellCosts[terrainType(x, y)][1];
    }

    /**
     * Layer 3 gets the move points left on every tile the unit can reach, -1 elsewhere, and -2 on
     * the tiles its weapons reach from a tile it can stop on.
     */
    public final void computeMoveRange(Player unit) {
        fillLayer(3, (byte) -1);
        spreadMove(unit, unit.stats[1], unit.stats[2], unit.stats[25]);
        for (int x = mapWidth - 1; x >= 0; x--) {
            for (int y = mapHeight - 1; y >= 0; y--) {
                if (canEnter(unit, x, y)) {
                    markReach(unit, x, y, weaponSlots[0]);
                    markReach(unit, x, y, weaponSlots[1]);
                }
            }
        }
    }

    // A tile keeps the largest number of points left on arrival.
    private void spreadMove(Player unit, int x, int y, int points) {
        if (points <= boardData[x][y][3]) {
            return;
        }
        boardData[x][y][3] = (byte) points;
        for (int i = 0; i < 4; i++) {
            int nx = x + Player.directions[i][0];
            int ny = y + Player.directions[i][1];
            int left;
            if (inBounds(nx, ny) && (left = points - moveCost(unit, nx, ny)) >= 0) {
                spreadMove(unit, nx, ny, left);
            }
        }
    }

    // Marks -2 on the empty tiles of layer 3 that the item in the slot reaches from (x, y).
    private void markReach(Player unit, int x, int y, int slot) {
        int min = unit.getItemStat(slot, 0);
        int max = unit.getItemStat(slot, 1);
        for (int tx = x - max; tx <= x + max; tx++) {
            for (int ty = y - max; ty <= y + max; ty++) {
                int dist = Math.abs(tx - x) + Math.abs(ty - y);
                if (dist != 0 && dist >= min && dist <= max && inBounds(tx, ty) && boardData[tx][ty][3] == -1) {
                    boardData[tx][ty][3] = -2;
                }
            }
        }
    }

    /**
     * Traces back from (x, y) through layer 3 to the unit's tile: route[0] is the target and
     * route[routeIndex] the first step. An unreachable target leaves routeIndex at -1.
     */
    public final void findPathTo(int x, int y) {
        routeIndex = -1;
        while (boardData[x][y][3] >= 0) {
            int best = boardData[x][y][3];
            int prevX = -1;
            int prevY = -1;
            for (int i = 0; i < 4; i++) {
                int nx = x + Player.directions[i][0];
                int ny = y + Player.directions[i][1];
                if (inBounds(nx, ny) && boardData[nx][ny][3] > best) {
                    best = boardData[nx][ny][3];
                    prevX = nx;
                    prevY = ny;
                }
            }
            if (prevX < 0) {
                return;
            }
            route[++routeIndex][0] = (byte) x;
            route[routeIndex][1] = (byte) y;
            x = prevX;
            y = prevY;
        }
    }

    // Lists in targetList[0..targetCount) every unit that weapon slot 0 or 1 can hit.
    public final void computeAttackRange(Player unit) {
        collectTargets(unit, -1);
    }

    // Lists the units the weapon in the slot can hit and be used on.
    private void attackUnit(Player unit, int slot) {
        collectTargets(unit, slot);
    }

    // A slot of -1 takes both weapon slots. Distances are measured from the unit's pixel position.
    private void collectTargets(Player unit, int slot) {
        targetCount = 0;
        for (int x = mapWidth - 1; x >= 0; x--) {
            for (int y = mapHeight - 1; y >= 0; y--) {
                byte target = boardData[x][y][1];
                if (isValidTarget(unit, target) && (slot < 0
                        ? inRange(unit, units[target], weaponSlots[0]) || inRange(unit, units[target], weaponSlots[1])
                        : inRange(unit, units[target], slot) && canUseItemOn(unit, units[target], slot))) {
                    targetList[targetCount++] = target;
                }
            }
        }
        int x = pixelToTileX(unit.posX);
        int y = pixelToTileY(unit.posY);
        markReach(unit, x, y, slot < 0 ? weaponSlots[0] : slot);
        markReach(unit, x, y, slot < 0 ? weaponSlots[1] : slot);
    }

    /**
     * Tile codes map by range to rows of cellCosts: 0–4 row 0, 5–9 row 1, 10–18 row 2, 19–20 row
     * 3, 21–27 row 4, 28–34 row 5, 35–36 row 6, 37–46 row 7, 47–49 row 8. Off-map, negative or 50
     * and above give row 9.
     */
    public final int terrainType(int x, int y) {
        if (!inBounds(x, y)) {
            return 9;
        }
        byte tile;
        if ((tile = boardData[x][y][0]) >= 50) {
            return 9;
        }
        if (tile >= 47) {
            return 8;
        }
        if (tile >= 37) {
            return 7;
        }
        if (tile >= 35) {
            return 6;
        }
        if (tile >= 28) {
            return 5;
        }
        if (tile >= 21) {
            return 4;
        }
        if (tile >= 19) {
            return 3;
        }
        if (tile >= 10) {
            return 2;
        }
        if (tile >= 5) {
            return 1;
        }
        if (tile >= 0) {
            return 0;
        }
        return 9;
    }

    private void startLevel() {
        try {
            loadLevel(currentLevel, true);
        } catch (Exception ex) {}
        enterPhase(0);
    }

    private void enterPhase(int phase) {
        selectedIndex = -1;
        spawnedCount = 0;
        animTimer = 0;
        this.phase = phase;
        syncView();
        activeArmy = -1;
        setMenu((short) 31);
        busy = false;
    }

    private void loadLevel(int number, boolean restoreState) throws Exception {
        selectedIndex = -1;
        canUndo = false;
        levelDecided = false;
        fillLayer(1, (byte) -1);
        fillLayer(3, (byte) -1);
        ((Lists) armies[1]).clearLists();
        ((Lists) armies[2]).clearLists();
        InputStream resourceAsStream = getClass().getResourceAsStream("/level" + number);
        DataInputStream stream = new DataInputStream(resourceAsStream);
        mapWidth = stream.readByte();
        mapHeight = stream.readByte();
        pixelWidth = (short) (mapWidth * 22);
        pixelHeight = (short) (mapHeight * 22);
        // The view is 208 pixels square. A 12-tile map is 264 pixels wide, so clipWidth is 56.
        clipWidth = (short) (pixelWidth - 208);
        clipHeight = (short) (pixelHeight - 208);
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                boardData[x][y][0] = (byte) (tileOffset + stream.readByte());
            }
        }
        // sites has 20 rows, so a level must hold at most 20 slotData.
        siteCount = stream.read();
        for (int s = 0; s < siteCount; s++) {
            for (int k = 0; k < 4; k++) {
                slotData[s][k] = (byte) stream.read();
            }
        }
        // Units outside army 0 are set to state 3 before armies 1 and 2 load; only player units
        // are refreshModifiers.
        for (int u = 39; u >= 0; u--) {
            Player unit;
            if ((unit = units[u]).stats[3] != 0) {
                unit.setState((short) 3);
            } else {
                unit.refreshModifiers();
            }
        }
        for (int p = 0; p < 3; p++) {
            int allied = 0;
            if (stream.readByte() != 0) {
                allied = 1;
            }
            armies[alliancePairs[p][0]].flags[alliancePairs[p][1]] = (byte) allied;
            armies[alliancePairs[p][1]].flags[alliancePairs[p][0]] = (byte) allied;
        }
        armies[1].load(stream, false);
        armies[2].load(stream, false);
        winRuleCount = stream.readByte();
        readRecords(stream, winRules, winRuleCount);
        loseRuleCount = stream.readByte();
        readRecords(stream, loseRules, loseRuleCount);
        indexSites();
        activeArmy = 0;
        int flagCount = 0xff & stream.readByte();
        for (int f = 0; f < flagCount; f++) {
            eventFlags[1][f] = stream.readByte();
        }
        deployLimit = 0;
        byte startCount = stream.readByte();
        for (int p = 0; p < startCount; p++) {
            startPositions[deployLimit][0] = stream.readByte();
            startPositions[deployLimit][1] = stream.readByte();
            deployLimit++;
        }
        bonusLevel = compactIndex(currentLevel) >= 9;
        if (restoreState) {
            savedTurn = stream.readByte();
            savedPhase = stream.readByte();
            armies[0].load(stream, false);
            armies[0].collectMembers();
            gold += stream.read() * 50;
            int storedCount = stream.read();
            for (int s = 0; s < storedCount; s++) {
                byte item = (byte) stream.read();
                addPoolItem(activeLists, addItem(item));
            }
            int playerFlagCount = 0xff & stream.readByte();
            for (int f = 0; f < playerFlagCount; f++) {
                eventFlags[0][f] = stream.readByte();
            }
            if (bonusLevel) {
                reviveCharges++;
            }
        }
        loadShopStock(compactIndex(number));
        autoSelect();
        resourceAsStream.close();
        moveCursorTo(0, 0, 22);
    }

    // Draws the floating value above a unit, if it has one.
    private void drawPopup(Graphics graphics, int x, int y, int unitIndex) {
        Player unit = units[unitIndex];
        // A effectTimer of 0 means no popup; otherwise the box sits 34 pixels above y, shifted by
        // the offset.
        int top = y - 22 - 12 + unit.effectTimer;
        x += 10;
        if (unit.effectTimer != 0) {
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(palette[8]);
            graphics.fillRect(x - 3, top + 1, 17, 9);
            graphics.drawImage(images[unit.effectId], x, top, 24);
            drawNumber(graphics, unit.effectValue, x + 6, top, 1, false, palette[0]);
        }
    }

    private void drawUnit(Graphics graphics, Player unit, int x, int y) {
        drawCellSprite(graphics, x, y, unit.stats[4], unit.getPosition(false), unit.stats[3], 36);
    }

  private boolean moveCursorToward(final int tileX, final int tileY,
      final int speed) {
    short tx = tileToPixelX(tileX);
    short ty = tileToPixelY(tileY);
    byte sx = sign(tx - cursorX);
    byte sy = sign(ty - cursorY);

    int nx = cursorX + speed * sx;
    int ny = cursorY + speed * sy;

    if (Math.abs(tx - nx) < speed) {
      nx = tx;
    }

    if (Math.abs(ty - ny) < speed) {
      ny = ty;
    }

    moveCursorTo(nx, ny, 22);

    return (tx == nx) && (ty == ny);
  }

  private void drawMap(Graphics g) {
    int tileCol = viewX / 22;
    int tileRow = viewY / 22;
    int tileEndCol = 11;
    int tileEndRow = 11;
    int offX = viewX % 22;
    int offY = viewY % 22;
    int drawX = 0;
    int drawY = 0;
    g.drawImage(backBuffers[bufferIndex], 0, 0, 20);

    if (tileCol + 11 >= mapWidth) {
      tileEndCol = mapWidth - tileCol;
    }

    if (tileRow + 11 >= mapHeight) {
      tileEndRow = mapHeight - tileRow;
    }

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

        if ((slotIndex = this.boardData[mapX][yy][1]) != -1 && slotIndex != this.selectedIndex) {
          if (units[slotIndex].hasActed()) {
            drawCellSprite(g, ox, oy + 22 - 1, 10, this.units[slotIndex].stats[4], this.units[slotIndex].stats[3], 36);
          } else {
            drawUnit(g, this.units[slotIndex], ox, oy + 22 - 1);
          }

          drawPopup(g, drawX - offX, drawY - offY + 22 - 1, slotIndex);
        }

        // The selected unit is drawn in the row just below its top edge
        if (this.selectedIndex != -1) {
          Player selected = this.units[this.selectedIndex];
          int dx = selected.posX - viewX;
          if (yy == pixelToTileY(selected.posY - 1) + 1 && selected.stats[26] != 4 && dx >= -22 && dx <= 208) {
            drawUnit(g, selected, dx, selected.posY - viewY + 22 - 1);
            drawPopup(g, this.units[this.selectedIndex].posX - viewX, this.units[this.selectedIndex].posY - viewY + 22 - 1,
              this.selectedIndex);
          }
        }

        drawY += 22;
      }

      drawY = 0;
      drawX += 22;
    }

    if (this.selectedIndex < 0 && this.activeArmy < 0) {
      drawMarkers(g);
    }

  }

  private void drawCursor(Graphics g) {
    // The image is picked by cursorFrame and drawn 1 px outside the tile so the frame surrounds
    // it.
    g.drawImage(images[23 + this.cursorFrame], cursorX - viewX - 1, cursorY - viewY - 1, 20);
  }

  /**
   * setMenu is skipped when the glide state is already active.
   */
  public final void glideCursorTo(final int tileX, final int tileY) {
    glideTileX = tileX;
    glideTileY = tileY;
    if (screenState != 160) {
      setMenu((short) 160);
    }
  }

  private void repeatCursorMove(final int step) {
    if (frameClock - lastMoveTime < moveInterval) {
      return;
    }
    lastMoveTime = frameClock;

    if ((moveKeys & 15) != 0) {
      if ((moveKeys & 0x1) != 0) {
        cursorX -= 22;
      } else if ((moveKeys & 0x2) != 0) {
        cursorX += 22;
      }
      if ((moveKeys & 0x4) != 0) {
        cursorY -= 22;
      } else if ((moveKeys & 0x8) != 0) {
        cursorY += 22;
      }

      moveCursorTo(cursorX, cursorY, step);

      // Key repeat speeds up while a direction is held
      moveInterval -= 25L;
      if (moveInterval < 5L) {
        moveInterval = 5L;
      }
    } else {
      moveInterval = 180L;
    }
  }

  private void setMoveFlag(final short bit) {
    moveKeys = mergeFlags(bit, moveKeys);
    // The last-move time is set back by twice the interval so the next repeatCursorMove call
    // moves at once.
    lastMoveTime = frameClock - (moveInterval << 1);
  }

  // A newly pressed direction clears the opposite one
  private static short mergeFlags(final short nbit, short bit) {
    bit = (short) (bit | nbit);
    if ((nbit & 0x1) != 0) {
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

  private void moveCursorTo(int x, int y, final int margin) {
    setView(x, y, margin, margin);
  }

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

  public static byte sign(int v) {
    return (byte) (v > 0 ? 1 : v < 0 ? -1 : 0);
  }

  // A uniform value in 0..n-1.
  public final int randomInt(int n) {
    return random.nextInt(n);
  }

  /**
   * levelDecided latches: once true it is never rechecked.
   */
  private void closeMenu() {
    updateFocus();
    if (!levelDecided) {
      levelDecided = checkWinLose();
    }

    if (!canUndo && screenState == 29 && armies[0].isReady()) {
      setMenu((short) 504);
    }

  }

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
   * HUD rows are laid out back to back from firstBlankCell. With firstBlankCell 0, the rows are 0,
   * 12, 16, 17, 18 and 38. Rows levelUpTextLine to levelUpTextLine + 3 are filled per stat when a
   * level is gained.
   */
  private void layoutHud() {
    firstTextLine = firstBlankCell;
    levelUpTextLine = firstTextLine + 6 + 6;
    rewardTextLine = 4 + levelUpTextLine;
    lineItems[lineStarts[255] + 2] = (short) rewardTextLine;
    hpTextLine = rewardTextLine + 1;
    effectTextLine = hpTextLine + 1;
    countTextLine = effectTextLine + 20;
    lineItems[lineStarts[534] + 1] = (short) countTextLine;
    lineItems[lineStarts[533] + 1] = (short) countTextLine;
    lineItems[lineStarts[532] + 1] = (short) countTextLine;
    statTextBase = firstBlankLine;
  }


  private void queueDraw(final int row, final int itemId, final int length, final int command) {
    int base = this.cellOffsets[row];
    this.textBuffer[base] = codeMarker;
    this.textBuffer[base + 1] = 0;
    base = base + 2 + this.appendItems(itemId, row, base + 2 - this.cellOffsets[row], (byte) 127) - 2;
    this.textBuffer[base] = codeMarker;
    this.textBuffer[base + 1] = (byte) command;
    this.writeNumber(row, base + 1 - this.cellOffsets[row] + 1, length, true, (byte) 126);
  }




  /**
   * Reads two counts, then count1 4-byte records and count2 3-byte records. lastBlockSize marks where
   * the 3-byte part begins. For example, counts 2 and 3 give 17 bytes with lastBlockSize 8. A negative
   * count throws.
   */
  private byte[] readSpriteData(DataInputStream inputstream)
    throws Exception
  {
    short count1 = inputstream.readShort();
    short count2 = inputstream.readShort();
    byte[] data = new byte[count1 * 4 + count2 * 3];
    lastBlockSize = (short) (count1 * 4);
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

    // battleSpeed 1 is normal speed. Every delay is divided by it, so it must not be 0.
    battleSpeed = 1;
    bonusTable[0][4] = (short) leftUnit;
    bonusTable[1][4] = (short) rightUnit;

    Player leftPlayer = units[leftUnit];
    Player rightPlayer = units[rightUnit];
    activeSide = 0;

    pendingDamage[0] = (byte) leftHealth;
    pendingDamage[1] = (byte) rightHealth;
    bonusTable[0][3] = leftFlags;
    bonusTable[1][3] = rightFlags;

    if ((leftPlayer.stats[3] != 0) && ((leftPlayer.stats[3] == 1) || (rightPlayer.stats[3] == 0))) {
      bonusTable[0][4] = (short) rightUnit;
      bonusTable[1][4] = (short) leftUnit;
      this.activeSide = 1;
      pendingDamage[0] = (byte) rightHealth;
      pendingDamage[1] = (byte) leftHealth;
      bonusTable[0][3] = rightFlags;
      bonusTable[1][3] = leftFlags;
    }

    leftFighter = units[bonusTable[0][4]];
    rightFighter = this.units[bonusTable[1][4]];
    int otherSide = (this.activeSide + 1) % 2;
    if ((rightFlags & 0x40) != 0) {
      this.activeSide = otherSide;
    }

    fighterClasses[0] = leftFighter.stats[4];
    fighterClasses[1] = rightFighter.stats[4];
    animFrames[1] = classAnimations[fighterClasses[1]];
    animFrames[0] = classAnimations[fighterClasses[0]];
    mirrorFlag = (byte) (mirror ? 15 : 0);
    writeExperience(this.leftFighter.getWhole(24) + 1, this.leftFighter.getFraction(24));
  }

  private void beginRound() {
    short type1 = this.leftFighter.stats[4];
    short type2 = this.rightFighter.stats[4];
    this.icons[0] = this.loadImage(this.leftFighter.stats[4], this.leftFighter.stats[3], false);
    this.icons[1] = this.loadImage(this.rightFighter.stats[4], this.rightFighter.stats[3], true);
    this.bonusTable[0][1] = this.bonusTable[1][1] = 0;
    int entry = this.findUnitIndex(type1, this.leftFighter);
    this.bonusTable[0][2] = (short) this.encounterTable[type1][entry][1];
    this.bonusTable[0][5] = (short) this.encounterTable[type1][entry][2];
    entry = this.findUnitIndex(type2, this.rightFighter);
    this.bonusTable[1][2] = (short) this.encounterTable[type2][entry][1];
    this.bonusTable[1][5] = (short) this.encounterTable[type2][entry][2];
    this.canCounter = this.leftFighter.stats[3] == 0;
    this.attacksLeft = this.counterLeft = 0;

    Graphics g = this.backGraphics[this.bufferIndex];
    this.drawMap(g);
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);

    for (int x = 0; x < 208; x += 22)
      for (int y = 0; y < 208; y += 22)
        dg.drawPixels(this.blockedMask, true, 0, 22, x, y, 22, 22, 0, 4444);

    this.setBattleState((byte) 0);
    if ((this.bonusTable[this.activeSide][3] & 0x40) != 0) {
      this.setDelay(2000);
    }
  }

  /**
   * Maps the first equipped item to an encounter key: 10 becomes 101, 16 and 21 become 100, and
   * others are looked up in itemDefs. With no equipment or no match, entry 0 is used.
   */
  private int findUnitIndex(final int type, final Player unit) {
    int index = 0;
    if (unit.equipment[0] != null) {
      byte item;
      if ((item = unit.equipment[0][0]) == 10) {
        item = 101;
      } else if (item != 16 && item != 21) {
        item = this.itemDefs[item][0];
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
          result[i][j][k][1] = stream.readByte();
        }
      }
    }

    stream.close();
    return result;
  }

  private void clearSlots() {
    icons[0] = icons[1] = null;
    for (int i = 0; i < 2; ++i) {
      if (attacks[i]) {
        useItem(combatants[i], 0);
      }
    }
  }

  private boolean advanceFrame(final int index) {
    ++this.bonusTable[index][1];
    int last = animFrames[index][bonusTable[index][2]].length - 1;

    if (this.bonusTable[index][1] >= last) {
      this.bonusTable[index][1] = (byte) (last - 1);
      return true;
    } else {
      return false;
    }
  }

  /**
   * State delays are 200 ms for 1, 750 ms for 2, 3000 ms for 7 and 1000 ms otherwise, before
   * division by battleSpeed.
   */
  private void setBattleState(final byte state) {
    battleState = state;
    int delay = 1000;
    switch (battleState) {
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
    this.stateDelay = delay / battleSpeed;
    this.deadline = frameClock;
  }

  /**
   * Frame values above 10 carry a sound cue: the cue plays and only the remainder is kept as the
   * duration in 80 ms units. For example, 13 plays the event and waits 3 * 80 = 240 ms at
   * battleSpeed 1. The result is divided by battleSpeed here and again in setDelay.
   */
  private void advanceStep() {
    int step = animFrames[activeSide][bonusTable[activeSide][2]][bonusTable[activeSide][1]][1];
    if (step > 10) {
      short event = bonusTable[activeSide][5];
      byte item;
      if (event == 6 && ((item = itemDefs[units[bonusTable[activeSide][4]].equipment[0][0]][1]) == 85 || item == 86 || item == 88)) {
        event = 5;
      }

      playMusic(event, 1);
      step %= 10;
    }

    setDelay(step * 80 / battleSpeed);
  }

  private void updateBattle() {
    short otherUnit = this.bonusTable[(this.activeSide + 1) % 2][4];
    short activeUnit = this.bonusTable[this.activeSide][4];
    short leftUnit = this.bonusTable[0][4];
    short rightUnit = this.bonusTable[1][4];

    if ((this.battleState == 5)) {
      if(this.blinkTime < frameClock) {
        this.blinkTime = frameClock + 100L;
        this.blinkOn = !this.blinkOn;
      }

      // Pending damage is applied one point per tick at normal speed, or all at once when
      // battleSpeed > 1. Once the other unit's stats[22] is not above 0, the remainder is dropped.
      if ((this.pendingDamage[this.activeSide] != 0)) {
        if ((this.battleSpeed <= 1)) {
          if ((this.units[otherUnit].stats[22] > 0)) {
            int delta = -sign(this.pendingDamage[this.activeSide]);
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
    } else if((this.battleState == 6) && ((this.attacksLeft > 0) || (this.counterLeft > 0))) {
      // battleSpeed counter steps are taken per tick so faster speeds finish sooner.
      for (int steps = battleSpeed, n = 0; n < steps; ++n) {
        if (attacksLeft-- > 0) {
          drawCommands[10][2][4]++;
          drawCommands[10][2][5]++;
          if (units[leftUnit].incrementStat(this.attackTarget)) {
            fillCategoryRow(drawCommands[10], leftUnit, 0, itemDefs[units[leftUnit].equipment[0][0]][0], 0);
            playMusic(7, 1);
          }
        }

        if (counterLeft-- > 0) {
          drawCommands[10][5][4]++;
          drawCommands[10][5][5]++;
          if (units[leftUnit].incrementStat(11)) {
            fillCategoryRow(drawCommands[10], leftUnit, 1, 5, 0);
            playMusic(7, 1);
          }
        }
      }

      if ((this.attacksLeft <= 0) && (this.counterLeft <= 0)) {
        this.setDelay(2000);
      }

      writeExperience(this.units[leftUnit].getWhole(24) + 1, this.units[leftUnit].getFraction(24));
      return;
    }

    if ((frameClock - deadline > stateDelay)) {
      byte nextState;
      switch (battleState) {
        case 0:
          nextState = 1;
          break;
        case 1:
          if (animFrames[activeSide][bonusTable[activeSide][2]][bonusTable[activeSide][1]][1] == 1) {
            short unitType;
            if (((unitType = units[activeUnit].stats[4]) == 6) || (pendingDamage[activeSide] != 0 && (unitType != 5))) {
              flashPending = true;
            }

            if (canCounter) {
              if (activeSide == 0 && units[leftUnit].equipment[0] != null) {
                attackTarget = itemDefs[units[leftUnit].equipment[0][0]][0] + 6;
                attacksLeft = units[leftUnit].getCap(attackTarget, (bonusTable[0][3] & 0x20) != 0);

                if ((bonusTable[activeSide][3] & 0x4) != 0) {
                  attacksLeft = (attacksLeft + 1) / 2;
                }

                fillCategoryRow(drawCommands[10], leftUnit, 0, itemDefs[units[leftUnit].equipment[0][0]][0], 0);
              }

              if ((otherUnit == leftUnit) && units[otherUnit].stats[3] == 0 &&
                  (units[leftUnit].equipment[2] != null) && (units[rightUnit].stats[4] != 5) && (units[rightUnit].stats[4] != 6)) {
                counterLeft = units[leftUnit].getCap(11, (bonusTable[0][3] & 0x20) != 0);
                if ((bonusTable[activeSide][3] & 0x4) != 0) {
                  counterLeft = (counterLeft + 1) / 2;
                }

                fillCategoryRow(drawCommands[10], leftUnit, 1, 5, 0);
              }
            }

            if ((bonusTable[activeSide][3] & 0x4) == 0 && units[bonusTable[activeSide][4]].stats[4] != 5) {
              playMusic(9, 1);
              vibrate();
            }

            if (pendingDamage[activeSide] != 0) {
              battleState = 5;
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
            short reward = (short) (10 * currentLevel + randomInt(10));
            gold += reward;
            writeNumber(rewardTextLine, 0, reward, false, (byte) 126);
            showNotice(255, 50, true);
          }
          return;
        case 5:
          if((bonusTable[activeSide][3] & 0x20) != 0) {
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
                queueDraw(levelUpTextLine + i, 256 + i, Player.damageBuffer[i], 3);
                lineItems[lineStarts[statTextBase + 0] + i] = (short) (levelUpTextLine + i);
              } else {
                lineItems[lineStarts[statTextBase + 0] + i] = -1;
              }
            }

            nextState = 7;
            break;
          }
          // no level-up: fall through and finish like state 7
        case 7:
          clearCategoryRow(drawCommands[10], 0);
          clearCategoryRow(drawCommands[10], 1);
          nextState = 3;
          break;
        default:
          return;
      }

      setBattleState(nextState);
    }
  }

    private static final short ALL_PLAYERS = 40;

    private void drawBattleScene(Graphics g1) {
        g1.setClip(0, 0, 208, 208);
        int otherSide = (this.activeSide + 1) % 2;
        g1.translate(0, 35 + this.shakeOffset);
        // the vertical shake offset flips sign once, then settles at zero
        if (this.shakeOffset > 0) {
            this.shakeOffset = (byte) -this.shakeOffset;
        } else if (this.shakeOffset < 0) {
            this.shakeOffset = 0;
        }
        g1.drawImage(this.images[28], 104 - this.mirrorFlag + 10, 103, 24);
        g1.drawImage(this.images[28], 104 + this.mirrorFlag - 10, 103, 20);
        if (this.mirrorFlag == 0) {
            g1.drawImage(this.images[27], 104, 103, 17);
        }
        // The opposing layer is drawn first so the active side ends on top. It is skipped only
        // when battleState is 5, bit 4 of the active flags is clear and blinkOn is false.
        if (this.battleState != 5 || (this.bonusTable[this.activeSide][3] & 4) != 0 || this.blinkOn) {
            this.drawPieceLayer(g1, otherSide);
        }
        this.drawPieceLayer(g1, this.activeSide);
        g1.translate(-g1.getTranslateX(), -g1.getTranslateY());
        g1.setClip(0, 0, 208, 208);
        g1.setColor(16777215);
        this.drawUnit(g1, this.bonusTable[0][4], 54 - this.mirrorFlag, 180);
        g1.setClip(0, 0, 208, 208);
        this.drawUnit(g1, this.bonusTable[1][4], 114 + this.mirrorFlag, 180);
        if (this.flashPending) {
            g1.setClip(0, 0, 208, 208);
            this.clearScreen(g1, 16777215);
            this.flashPending = false;
            if (this.units[this.bonusTable[this.activeSide][4]].stats[4] != 6) {
                // Starting from 1, the next frames draw at 36, then 34, then 35 again, since
                // drawBattleScene flips and then clears the offset on each call.
                this.shakeOffset = 1;
            }
        }
        switch (this.battleState) {
            case 0:
                if ((this.bonusTable[this.activeSide][3] & 64) != 0) {
                    this.drawCell(g1, 152, 104, 30, 1, 16777215);
                }
                break;
            case 5:
                if ((this.bonusTable[this.activeSide][3] & 8) != 0) {
                    this.drawCell(g1, 150, 104, 30, 1, 16777215);
                } else if ((this.bonusTable[this.activeSide][3] & 16) != 0) {
                    this.drawCell(g1, 151, 104, 30, 1, 16777215);
                } else if ((this.bonusTable[this.activeSide][3] & 4) != 0) {
                    this.drawCell(g1, 149, 104, 30, 1, 16777215);
                }
                break;
            case 7:
                g1.setClip(0, 0, 208, 208);
                // Case 7 adds the statTextBase text box and then continues into case 6 for the shared
                // lines.
                this.drawTextBox(g1, this.statTextBase, 0, 104, 80, 138, 40, 1, 16777215);
                // falls through
            case 6:
                this.drawTextBox(g1, 153, 0, 104, 60, 138, 40, 1, 16777215);
                g1.setClip(0, 0, 208, 208);
                this.renderCommands(g1, this.drawCommands[10]);
                break;
            default:
                break;
        }

    }

    private void drawPieceLayer(Graphics g, int side) {
        short frame;
        if ((frame = this.bonusTable[side][1]) >= 0 && (this.bonusTable[side][3] & 128) == 0) {
            int shift = this.mirrorFlag + 88 - 104;
            if (side == 1) {
                shift = -shift;
            }
            g.translate(-shift, 0);
            short anim = this.bonusTable[side][2];
            // Draws entries from animFrames[..][frame][0] up to one before animFrames[..][frame +
            // 1][0], last first, so a frame needs a following entry to mark its end.
            // fighterClasses[side] must index one of the 10 battleSprites slots.
            for (int k = this.animFrames[side][anim][frame + 1][0] - this.animFrames[side][anim][frame][0] - 1; k >= 0; --k) {
                int id = this.animFrames[side][anim][frame][0] + k;
                // Each piece is a 3-byte record at battlePieceOffsets[n] + 3 * id: size index, then
                // x, then y. The "& 255" reads the signed bytes as 0..255.
                int posX = 255 & this.battleSprites[this.fighterClasses[side]][this.battlePieceOffsets[this.fighterClasses[side]] + 3 * id + 1];
                int posY = 255 & this.battleSprites[this.fighterClasses[side]][this.battlePieceOffsets[this.fighterClasses[side]] + 3 * id + 2];
                int sizeId = 255 & this.battleSprites[this.fighterClasses[side]][this.battlePieceOffsets[this.fighterClasses[side]] + 3 * id + 0];
                int width = 255 & this.battleSprites[this.fighterClasses[side]][sizeId * 4 + 2];
                int height = 255 & this.battleSprites[this.fighterClasses[side]][sizeId * 4 + 3];
                if (side == 0) {
                    g.setClip(posX, posY, width, height);
                    g.drawImage(this.icons[side], posX - (255 & this.battleSprites[this.fighterClasses[side]][sizeId * 4 + 0]),
                            posY - (255 & this.battleSprites[this.fighterClasses[side]][sizeId * 4 + 1]), 20);
                } else {
                    // the second side is drawn mirrored across the screen
                    g.setClip(208 - posX - width, posY, width, height);
                    g.drawImage(this.icons[side],
                            208 - posX + (255 & this.battleSprites[this.fighterClasses[side]][sizeId * 4 + 0])
                            - this.icons[side].getWidth(),
                            posY - (255 & this.battleSprites[this.fighterClasses[side]][sizeId * 4 + 1]), 20);
                }
            }
            g.translate(shift, 0);
        }
    }

    public Board() {
        instance = this;
        for (int i = 0; i < 2; ++i) {
            this.backBuffers[i] = Image.createImage(208, 208);
            this.backGraphics[i] = this.backBuffers[i].getGraphics();
        }

        this.bufferIndex = 0;
        this.backScreen = 0;
        this.screenState = 0;
    }

    private void flushBuffer() {
        // drawnViewX and drawnViewY hold the view position already drawn into the back buffer, so
        // a nonzero difference means the view moved since then.
        int dx = this.drawnViewX - this.viewX;
        int dy = this.drawnViewY - this.viewY;
        if (dx != 0 || dy != 0) {
            int nextBufferIndex = (this.bufferIndex + 1) % 2;
            this.backGraphics[nextBufferIndex].setClip(0, 0, 208, 208);
            this.backGraphics[nextBufferIndex].drawImage(this.backBuffers[this.bufferIndex], dx, dy, 0);
            this.bufferIndex = nextBufferIndex;
            // This must run before drawnViewX and drawnViewY are updated, since it reads the same
            // differences.
            this.redrawScrolled();
            this.drawnViewX = this.viewX;
            this.drawnViewY = this.viewY;
        }

    }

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
                byte backgroundIndex = this.boardData[pixelX][pixelY][0];
                int backgroundX = backgroundIndex % 5 * 22;
                int backgroundY = backgroundIndex / 5 * 22;
                this.backGraphics[this.bufferIndex].setClip(px, py, 22, 22);
                this.backGraphics[this.bufferIndex].drawImage(this.bannerImage, px - backgroundX, py - backgroundY, 0);
                this.backGraphics[this.bufferIndex].setClip(0, 0, 208, 208);
                if (this.activeArmy == 0) {

                    if (this.boardData[pixelX][pixelY][3] >= 0 && this.boardData[pixelX][pixelY][1] == -1) {
                        dgOffScrG.drawPixels(this.cellMask, true, 0, 22, px, py, 22, 22, 0, 4444);
                    }
                    if (this.boardData[pixelX][pixelY][3] <= -2) {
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
        if ((dx = this.drawnViewX - this.viewX) != 0) {
            x1 = this.viewX;
            if (dx < 0) {
                x1 = this.viewX + 208 + dx;
            }

            int x2 = x1 + Math.abs(dx);
            this.drawSprite(pixelToTileX(x1), pixelToTileY(this.viewY),
                    pixelToTileX(x2) - pixelToTileX(x1) + 1, pixelToTileY(this.viewY + 208) + 1);
        }

        if ((x1 = this.drawnViewY - this.viewY) != 0) {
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
        this.drawSprite(pixelToTileX(this.viewX), pixelToTileY(this.viewY), 11, 11);
        this.drawnViewX = this.viewX;
        this.drawnViewY = this.viewY;
    }

    private final void drawUnitSheet(Graphics g) {

        this.clearScreen(g, 0);
        this.renderCommands(g, this.drawCommands[0]);
        this.renderCommands(g, this.drawCommands[1]);
        this.renderCommands(g, this.drawCommands[2]);
        switch (this.subMenu) {
            case 0:
                this.renderCommands(g, this.drawCommands[4]);
                this.renderCommands(g, this.drawCommands[3]);
                this.drawSelectionBar(g);
                break;
            case 1:
                this.renderCommands(g, this.drawCommands[9]);
                this.renderCommands(g, this.drawCommands[8]);
                this.drawSelectionBar(g);
                break;
            case 2:
                this.renderCommands(g, this.drawCommands[7]);
                this.renderCommands(g, this.drawCommands[8]);
                this.drawSelectionBar(g);
                break;
            default:
                this.drawSelectionBar(g);
        }

    }
    private final void drawMarkers(Graphics g) {
        for (int id = ALL_PLAYERS - 1; id >= 0; --id) {
            Player unit;
            short state;
            if (id != this.selectedIndex && ((state = (unit = this.units[id]).stats[26]) == 1 || state == 10
                    || state == 12 || state == 2)) {
                this.drawUnit(g, unit, unit.posX - this.viewX, unit.posY - this.viewY + 22 - 1);
            }
        }

    }

    private final void drawBoardFrame(Graphics g) {
        this.drawMap(g);
        g.setClip(0, 0, 208, 208);
        this.drawBox(g, 28, 36, 72, 136);
        this.drawBox(g, 107, 36, 72, 136);
        g.translate(28, 36);
        this.renderCommands(g, this.drawCommands[11]);
        this.renderCommands(g, this.drawCommands[12]);
        this.renderCommands(g, this.drawCommands[13]);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 208, 208);
        g.drawImage(this.images[67], 104, 36, 3);
        g.drawImage(this.images[66], 104, 173, 3);
    }

    private final void drawPanelWith(Graphics g, int extraText, int[] itemColors) {
        this.drawMap(g);
        this.drawMenuPanel(g, this.activeMenu, this.menuX, this.menuY, false, extraText, itemColors);
    }

    private final void drawBattle(Graphics g) {
        this.clearScreen(g, 0);
        this.renderCommands(g, this.drawCommands[0]);
        this.renderCommands(g, this.drawCommands[6]);
        this.renderCommands(g, this.drawCommands[2]);
        this.renderCommands(g, this.drawCommands[5]);
        this.renderCommands(g, this.drawCommands[3]);
        int listSize;
        if ((listSize = this.itemLists[this.listIndex].size()) > 6) {
            this.drawVerticalBar(g, this.drawCommands[0][2][2] + this.drawCommands[0][2][4] - 5 - 2,
                    this.drawCommands[0][2][3] + 5, 5,
                    this.drawCommands[0][2][5] - 5 - 5 - 4,
                    this.cursorIndex, listSize, this.palette[9]);
        }

        this.drawSelectionBar(g);
    }

    public final void paint(Graphics g) {
        this.flushBuffer();
        if (this.needsRepaint) {
            switch (this.screenState) {
                case 56:
                case 57:
                case 58:
                case 65:
                case 112:
                case 502:
                    this.drawMap(g);
                    this.drawMenuPanel(g, this.activeMenu, this.menuX, this.menuY, false, -1, null);
                    break;
                case 60:
                    g.drawImage(this.backBuffer, 0, 0, 20);
                    this.drawMenuPanel(g, this.activeMenu, this.menuX, this.menuY, false, -1, null);
                    break;
                case 61:
                case 66:
                case 67:
                case 68:
                    this.drawMenuPanel(g, this.activeMenu, this.menuX, this.menuY, false, -1, null);
                    break;
                case 62:
                case 63:
                    this.drawBox(g, 4, 4, 198, 198);
                    this.drawScrolledText(g, 10, 10, 4, 16777215);
                    break;
                case 75:
                    this.drawMenuPanel(g, this.itemChoiceMenu, 104, 104, false, -1, null);
                    break;
                case 210:
                    this.clearScreen(g, 0);
                    this.renderCommands(g, this.drawCommands[16]);
                    this.renderCommands(g, this.drawCommands[6]);
                    break;
                case 503:
                    this.drawBoardFrame(g);
                    break;
                case 506:
                case 509:
                    this.drawUnitSheet(g);
                    break;
                case 507:
                    this.drawPanelWith(g, -1, null);
                    break;
                case 508:
                    this.drawPanelWith(g, 533, this.slotColors);
                    break;
                case 510:
                case 511:
                    this.drawMap(g);
                    this.drawBattle(g);
                    break;
                case 513:
                    this.clearScreen(g, 0);
                    this.renderCommands(g, this.drawCommands[0]);
                    this.renderCommands(g, this.drawCommands[6]);
                    this.renderCommands(g, this.drawCommands[2]);
                    this.renderCommands(g, this.drawCommands[14]);
                    this.renderCommands(g, this.drawCommands[15]);
                    if (this.siteKindCount > 6) {
                        this.drawVerticalBar(g, this.drawCommands[0][2][2] + this.drawCommands[0][2][4] - 5,
                                this.drawCommands[0][2][3] + 5,
                                5, this.drawCommands[0][2][5] - 5 - 5,
                                this.cursorIndex,
                                this.siteKindCount, 16777215);

                    }
                    this.drawSelectionBar(g);
                    break;
                case 518:
                    this.drawPanelWith(g, '\u0216', this.slotColors);
            }
            this.needsRepaint = false;
        }

        switch (this.screenState) {
            case 20:
            case 25:
                this.clearScreen(g, 16777215);
                if (this.titleImage != null) {
                    g.drawImage(this.titleImage, 104, 104, 3);
                }

                g.setColor(0);
                g.drawRect(50, 180, 107, 8);
                // loadStep counts 0 to 6, and multiplying before dividing keeps precision. For
                // example, 3 gives 104 * 3 / 6 = 52 px of the 104.
                g.fillRect(52, 182, 104 * this.loadStep / 6, 5);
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
                this.drawBattleScene(g);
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
                this.nextTextStart = this.drawTextBox(g, this.cursorPos, this.textStart, 7, 137, 194, 44, 4, 16777215);
                break;
            case 2:
                this.drawLabeledIcon(g, this.overlayText, this.overlayIcon, 104, 104);
                break;
            case 3:
                this.drawBox(g, 4, 4, 198, 198);
                this.drawTextBox(g, this.overlayText, 0, 104, 104 - this.overlayHalfHeight, 192, 208, 1, 16777215);
                break;
            case 4:
                // The box height is 2 * overlayHalfHeight + 10, centered on y 104 like the text box
                // inside it.
                this.drawBox(g, 30, 104 - this.overlayHalfHeight - 5, 148, this.overlayHalfHeight + this.overlayHalfHeight + 10);
                this.drawTextBox(g, this.overlayText, 0, 104, 104 - this.overlayHalfHeight, 138, this.overlayHalfHeight + this.overlayHalfHeight, 1, 16777215);
        }

        g.setClip(0, 0, 208, 208);
        this.drawImageAt(g, this.leftKeyIcon, 10, 200, 3);
        this.drawImageAt(g, this.rightKeyIcon, 198, 200, 3);
    }

    private void drawLabeledIcon(Graphics g, int textIndex, int iconIndex, int centerX, int centerY) {
        int textWidth = this.measureLine(textIndex);
        if (iconIndex >= 0) {
            textWidth += 15;
        }
        if (iconIndex >= 0) {
            textWidth += 4;
        }
        int n = textWidth / 2;
        this.drawBox(g, centerX - n - 4, centerY - 6 - 4, (n + 4) * 2, 20);
        int textX = this.drawCell(g, textIndex, centerX - n, centerY - 6, 4, 16777215);
        textX += 4;
        g.setClip(0, 0, 208, 208);
        if (iconIndex >= 0) {
            g.drawImage(this.images[iconIndex], centerX - n + textX + 7, centerY, 3);
        }
    }

    public final void advanceTurn() {
        this.confirmPending = false;
        // Steps through groups 0, 1, 2 and wraps, skipping any group whose limit is 13. At least
        // one group must have another limit, or the loop never ends. updateStateHints runs on each wrap
        // to 0.
        do {
            ++this.activeArmy;
            if (this.activeArmy >= 3) {
                this.activeArmy = 0;
                this.canUndo = false;
                this.updateStateHints(this.screenState);
            }
        } while (this.armies[this.activeArmy].limit == 13);

        // Only a full round, back to group 0, advances turnNumber and refreshes every unit's
        // modifiers.
        if (this.activeArmy == 0) {
            ++this.turnNumber;
            for (int id = ALL_PLAYERS - 1; id >= 0; --id) {

                this.units[id].refreshModifiers();
            }
        }

        this.setMenu((short) 493);
    }

    /**
     * Returns the next unit after startId, wrapping past ALL_PLAYERS - 1, whose stats[3] is
     * the active army and whose stats[26] is 0, or -1 if there is none. startId itself is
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
            if (id == startId || this.units[id].stats[3] == this.activeArmy && this.units[id].stats[26] == 0) {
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
        for (int i = 0; i < 3; ++i) {
            this.armies[i].activateAll();
        }

        this.armies[this.activeArmy].updateAll();
    }

    private void startTurn() {
        this.updateAllPlayers();
        this.fillLayer(3, (byte) -1);
        if (this.armies[this.activeArmy].countAlive() > 0) {
            this.showNotice(535 + this.activeArmy, -1, false);
        }

    }

    private void updateState() {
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
            // Blink phase: every 80 clock units cursorFrame moves by blinkStep and turns around
            // at 2 and 0. From the initial 0 and +1 it runs 1, 2, 1, 0, 1, 2, and so on. The next
            // tick is set from the current frameClock, so skipped frames are not replayed.
            if (this.gameTime < frameClock) {
                this.gameTime = frameClock + 80L;
                this.cursorFrame = (byte) (this.cursorFrame + this.blinkStep);
                if (this.cursorFrame == 2 || this.cursorFrame == 0) {
                    this.blinkStep = (byte) (-this.blinkStep);
                }
            }

            switch (this.screenState) {
                case 20:
                    this.setMenu((short) 25);
                    break;
                case 25:
                    // Loads one stage per frame, with loadStep going 0 to 5, then moves on. This
                    // spreads six loads over six frames.
                    if (this.loadStep < 6) {
                        this.loadStage(this.loadStep);
                        this.loadStep = (byte) (this.loadStep + 1);
                    } else {
                        this.setMenu((short) 26);
                    }
                    break;
                case 26:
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
                    this.armies[this.activeArmy].onBegin();

                    for (unit = 39; unit >= 0; --unit) {
                        this.units[unit].updateState(this.confirmPending);
                    }

                    if (this.activeArmy == 0) {
                        this.repeatCursorMove(22);
                    }
                    break;
                case 31:
                    // read the next scripted command, followed by its arguments
                    this.commandBuffer[0] = eventFlags[this.phase][this.animTimer++];

                    for (unit = 0; unit < dirOffsets[this.commandBuffer[0]]; ++unit) {
                        this.commandBuffer[unit + 1] = eventFlags[this.phase][this.animTimer++];
                    }

                    this.setMenu((short) 33);
                    this.busy = false;
                    break;
                case 32:
                    --this.countdown;
                    if (this.countdown <= 0) {
                        this.beginRound();
                        this.setMenu((short) 100);
                    }
                    break;
                case 33: {
                    // execute the scripted command held in commandBuffer
                    Lists lists = (Lists) this.armies[1];
                    this.busy = true;
                    switch (this.commandBuffer[0]) {
                        case 0: {
                            byte unitIndex = this.commandBuffer[1];
                            Player spawned = this.units[unitIndex];
                            spawned.stats[1] = this.commandBuffer[2];
                            spawned.stats[2] = this.commandBuffer[3];
                            spawned.stats[3] = this.commandBuffer[4];
                            spawned.stats[4] = this.commandBuffer[5];
                            spawned.enterLevel(unitIndex);
                            spawned.setState((short) 0);
                            lists.indices[lists.count + this.spawnedCount] = unitIndex;
                            ++this.spawnedCount;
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

                            for (int h = lists.count; h < lists.count + this.spawnedCount; ++h) {
                                if (lists.indices[h] == unitIndex) {
                                    queueIndex = h;
                                    break;
                                }
                            }

                            if (queueIndex >= 0) {
                                lists.findPath(mover.stats[1], mover.stats[2], this.commandBuffer[2], this.commandBuffer[3], mover, false);
                                Lists.collectPath(lists.unitQueues[queueIndex]);
                                mover.setPath(lists.unitQueues[queueIndex]);
                                // A town mover sets scriptMusic to 0, and that value is never
                                // replaced by 1 afterwards. Otherwise the first mover whose
                                // stats[4] is not 4 sets it to 1. Opcode 3 consumes it and resets
                                // it to -1.
                                if (mover.isTown()) {
                                    this.scriptMusic = 0;
                                } else if (this.scriptMusic < 0 && mover.stats[4] != 4) {
                                    this.scriptMusic = 1;
                                }
                            }

                            this.setMenu((short) 31);
                            return;
                        }
                        case 3:
                            this.actionDelay = 31;
                            this.playMusic(this.scriptMusic, 1);
                            this.scriptMusic = -1;
                            this.setMenu((short) 55);
                            return;
                        case 4:
                            this.confirmPending = false;

                            for (int l = 0; l < this.spawnedCount; ++l) {
                                this.units[lists.indices[lists.count + l]].setState((short) 3);
                                Vector queue = lists.unitQueues[lists.count + l];
                                Lists.recycleBytes(queue, 0, queue.size());
                            }

                            if (this.phase == 0) {
                                for (int l = 0; l < 3; ++l) {
                                    this.armies[l].refresh();
                                }

                                this.activeArmy = 0;
                                this.turnNumber = 0;
                                if (this.savedTurn == 1) {
                                    this.setMenu((short) 507);
                                } else if (this.savedPhase == 1) {
                                    this.setMenu((short) 498);
                                } else {
                                    this.setMenu((short) 499);
                                }
                            } else if (compactIndex(this.currentLevel) == 15) {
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
                            this.showDialogue((this.commandBuffer[1] & 255) + 284, (this.commandBuffer[2] & 255) + 284);
                            return;
                        case 7:
                            this.setMenu((short) 34);
                            this.showNotice((this.commandBuffer[1] & 255) + 480, this.commandBuffer[2] >= 0 ? this.commandBuffer[2] + 42 : -1, true);
                            return;
                        case 8:
                            this.setMenu((short) 34);
                            this.beginSlide((this.commandBuffer[1] & 255) + 284);
                            this.busy = false;
                            return;
                        case 9:
                            this.units[this.commandBuffer[1]].setHeading(this.commandBuffer[2]);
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
                    if (this.confirmPending) {
                        range = 44;
                    }

                    if (this.moveCursorToward(this.commandBuffer[1], this.commandBuffer[2], range)) {
                        this.setMenu((short) 31);
                    }

                    this.setView(this.cursorX, this.cursorY, 82, 82);
                    break;
                }
                case 36:
                    if (--this.commandBuffer[1] <= 0) {
                        this.setMenu((short) 31);
                    }
                    break;
                case 37:
                    if (this.actionReady) {
                        // currentLevel is advanced and stats[27] is copied into stats[22] for group
                        // 0 before saveGame, so the save already holds the new values.
                        ++this.currentLevel;

                        for (unit = 0; unit < this.armies[0].count; ++unit) {
                            Player member;
                            (member = this.units[this.armies[0].indices[unit]]).stats[22] = member.stats[27];
                        }

                        this.saveGame(true);
                        this.startLevel();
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
                        if ((item = member.stats[26]) == 1 || item == 2 || item == 12 || item == 10 || item == 9) {
                            i = 0;
                        }
                    }

                    if (this.selectedIndex != -1) {
                        this.moveCursorTo(this.units[this.selectedIndex].posX, this.units[this.selectedIndex].posY, 22);
                    }

                    if (i != 0) {
                        if (this.activeArmy >= 0) {
                            this.armies[this.activeArmy].onEnd();
                        }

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
                    this.updateBattle();
                    break;
                case 112:
                    if (!this.needsRepaint) {
                        this.setMenu(this.actionDelay);
                    }
                    break;
                case 160:
                    if (this.moveCursorToward(this.glideTileX, this.glideTileY, 44)) {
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
                    this.startTurn();
                    this.actionDelay = 29;
                    this.setMenu((short) 54);
                    this.selectedIndex = this.findNextActive(0);
                    if (this.selectedIndex >= 0) {
                        this.moveCursorTo(this.units[this.selectedIndex].posX, this.units[this.selectedIndex].posY, 22);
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

                        if (lastChoice != -1) {
                            this.setMenu(lastChoice);
                        }
                    }
                    break;
                case 498:
                    switch (compactIndex(this.currentLevel)) {
                        case 1:
                            this.pushScreen((short) 500);
                            break;
                        case 2:
                            this.pushScreen((short) 505);
                            break;
                        case 3:
                            this.pushScreen((short) 512);
                            break;
                        case 4:
                            this.pushScreen((short) 515);
                            break;
                        default:
                            this.pushScreen((short) 492);
                    }
                    break;
                case 499:
                    this.fillLayer(1, (byte) -1);
                    this.enterPhase(1);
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
                    if (this.bonusLevel) {
                        int i = -1;
                        switch (compactIndex(this.currentLevel)) {
                            case 4:
                                i = 514;
                                break;
                            case 6:
                                i = 516;
                                break;
                            case 9:
                                i = 517;
                        }

                        // When compactIndex(currentLevel) matches none of 4, 6 or 9, -1 is passed
                        // and checked like a reward id.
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
        this.needsRepaint = true;
        this.activeMenu = null;
        switch (this.screenState) {
            case 32:
                this.attacker.setState((short) 5);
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
                this.keepHighlight = true;
                break;
            case 61:
                this.keepHighlight = true;
                this.saveOptions();
                break;
            case 100:
                this.clearSlots();
                break;
            case 112:
                this.screenState = 65;
        }

        if (menu == this.activeCommand) {
            this.activeCommand = 0;
        }

        Player unit;
        int index;
        byte[] weapon;
        int slot;
        switch (menu) {
            case 20:
                this.images = new Image[106];
                this.titleImage = this.loadImage(0);
                break;
            case 26:
                this.titleImage = null;
                System.gc();
                this.backBuffer = this.loadImage(2);
                this.bannerImage = this.loadImage(3);
                this.musicPlaying = false;
                this.playMusicOnce(12, 1);
                this.deadline = frameClock + 5000L;
                break;
            case 29:
                this.syncView();
                this.stopPlayer();
                break;
            case 32:
                this.countdown = 5;
                this.attacker.setHeading(this.attacker.getDirectionTo(this.defender.stats[1], this.defender.stats[2]));
                this.moveCursorTo(this.defender.posX, this.defender.posY, 22);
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
                unit = this.units[this.selectedIndex];
                this.showMenu(this.itemMenu, 20, 20);
                this.fillLayer(3, (byte) -1);
                this.computeAttackRange(unit);

                // Equipment slots 0 and 1 (from weaponSlots) each get bit 1 unless some unit in
                // targetList[0..targetCount) can be both passed through and hit from that slot. An
                // empty slot also keeps bit 1. Entry 2 is always 1.
                for (slot = 0; slot < 2; ++slot) {
                    boolean flag = true;
                    if ((weapon = unit.equipment[this.weaponSlots[slot]]) != null) {
                        for (index = 0; index < this.targetCount; ++index) {
                            Player target = this.units[this.targetList[index]];
                            if (this.inRange(unit, target, this.weaponSlots[slot]) && this.canUseItemOn(unit, target, this.weaponSlots[slot])) {
                                flag = false;
                                break;
                            }
                        }

                        this.itemMenu.values[slot] = this.itemDefs[weapon[0]][1];
                    }

                    this.itemMenu.bits[slot] = (byte) (flag ? 1 : 0);
                }

                this.itemMenu.bits[2] = 1;
                index = this.itemMenu.index;
                this.layoutMenu(this.itemMenu, false);
                if (index >= 0 && this.itemMenu.bits[index] == 0) {
                    this.itemMenu.index = index;
                }

                this.keepHighlight = true;
                break;
            case 57:
                this.showMenu(this.itemMenu, 20, 20);
                unit = this.units[this.selectedIndex];

                for (slot = 0; slot < 2; ++slot) {
                    this.itemMenu.values[slot] = this.itemDefs[unit.equipment[slot][0]][1];
                    this.itemMenu.bits[slot] = 0;
                }

                this.itemMenu.bits[2] = 1;
                break;
            case 58:
                this.showMenu(this.itemMenu, 20, 20);
                unit = this.units[this.selectedIndex];

                for (slot = 0; slot < 3; ++slot) {
                    if (unit.equipment[3 + slot] != null) {
                        this.itemMenu.values[slot] = this.itemDefs[unit.equipment[3 + slot][0]][1];
                        this.itemMenu.bits[slot] = 0;
                    } else {
                        this.itemMenu.bits[slot] = 1;
                    }
                }
                break;
            case 59:
                this.fillLayer(3, (byte) -1);
                this.attackUnit(this.units[this.selectedIndex], this.menuSelection);
                // Pulls chosenTarget back into 0..targetCount-1. When targetCount is 0 it becomes 0 and
                // targetList[0] is still read.
                if (this.chosenTarget >= this.targetCount || this.chosenTarget < 0) {
                    this.chosenTarget = 0;
                }

                unit = this.units[this.targetList[this.chosenTarget]];
                this.moveCursorTo(unit.posX, unit.posY, 22);
                this.syncView();
                break;
            case 60:
                this.mainMenu.setBit(213, this.quickSaveLevel < 0);
                this.mainMenu.setBit(214, this.fullSaveLevel < 0);
                // layoutMenu may change keepHighlight; keep the previous value
                boolean keptHighlight = this.keepHighlight;
                this.layoutMenu(this.mainMenu, false);
                this.keepHighlight = keptHighlight;
                // Centres the menu in a 208-wide area. For example, a width of 120 gives x = 44.
                this.showMenu(this.mainMenu, (208 - this.mainMenu.width) / 2, 85);
                this.activeArmy = 0;
                this.playMusicOnce(12, 1);
                break;
            case 61:
                this.showMenu(this.optionsMenu, 104, 100);
                this.applyToggleState(true);
                this.keepHighlight = false;
                break;
            case 62:
                this.initScroll((short) 282, (short) 180, (short) 187);
                break;
            case 63:
                this.initScroll((short) 283, (short) 180, (short) 187);
                break;
            case 65:
                this.mapMenu.setBit(223, this.fullSaveLevel < 0);
                this.showMenu(this.mapMenu, 20, 20);
                break;
            case 66:
                this.showMenu(this.difficultyMenu, 104, 100);
                break;
            case 67:
                this.showMenu(this.infoMenu, 60, 60);
                break;
            case 68:
                this.showMenu(this.quitMenu, 60, 60);
                break;
            case 75:
                this.keepHighlight = false;
                this.activeMenu = this.itemChoiceMenu;
                break;
            case 112:
                this.activeMenu = this.mapMenu;
                this.keepHighlight = true;
                break;
            case 160:
                this.moveKeys = 0;
                break;
            case 210:
                this.showListTitle(501);
                // Stores 501 plus compactIndex(currentLevel). For example, an index of 3 stores
                // 504.
                this.drawCommands[16][2][1] = (short) (502 + compactIndex(this.currentLevel) - 1);
                break;
            case 492:
                this.turnNumber = 0;
                break;
            case 493:
                if (this.activeArmy == 0) {
                    this.showTurnNotice();
                }
                break;
            case 498:
                this.stopPlayer();
                this.playMusic(11, 1);
                this.placeStartingUnits();
                this.updateAllPlayers();
                break;
            case 502:
                this.fillLayer(3, (byte) -1);
                unit = this.units[this.selectedIndex];
                this.computeAttackRange(this.units[this.selectedIndex]);
                this.syncView();
                int tileX = pixelToTileX(unit.posX);
                int tileY = pixelToTileY(unit.posY);

                // All of 205 to 207 are set first. Then only the one matching stats[4] (5 gives
                // 207, 6 gives 206, anything else gives 205) is cleared, provided targetCount is
                // above 0.
                for (slot = 0; slot < 3; ++slot) {
                    this.unitCommandMenu.setBit(205 + slot, true);
                }

                if (unit.stats[4] == 5) {
                    this.unitCommandMenu.setBit(207, this.targetCount <= 0);
                } else if (unit.stats[4] == 6) {
                    this.unitCommandMenu.setBit(206, this.targetCount <= 0);
                } else {
                    this.unitCommandMenu.setBit(205, this.targetCount <= 0);
                }

                // Bit 210 is set when either of the first two equipment slots is empty or the unit
                // is a support unit.
                this.unitCommandMenu.setBit(210, unit.equipment[0] == null || unit.equipment[1] == null || unit.isSupport());
                this.unitCommandMenu.setBit(211, true);

                for (slot = 0; slot < 3; ++slot) {
                    if (unit.equipment[3 + slot] != null) {
                        this.unitCommandMenu.setBit(211, false);
                        break;
                    }
                }

                byte site;
                if ((site = this.boardData[tileX][tileY][2]) != -1) {
                    this.unitCommandMenu.setBit(208, unitDefs[this.slotData[site][2]][6] == 0);
                    if (this.selectedIndex != -1 && this.slotData[site][3] == this.units[this.selectedIndex].stats[3]) {
                        this.unitCommandMenu.setBit(208, true);
                    }
                } else {
                    this.unitCommandMenu.setBit(208, true);
                }

                this.showMenu(this.unitCommandMenu, 20, 20);
                break;
            case 503:
                this.fillComparison(this.drawCommands[12], this.selectedIndex, this.menuSelection, this.targetList[this.chosenTarget], 0);
                this.fillComparison(this.drawCommands[13], this.targetList[this.chosenTarget], 0, this.selectedIndex, this.menuSelection);
                break;
            case 506:
                this.resetCursor();
                this.subMenu = this.selectMenuItem(2);
                break;
            case 507:
                this.showMenu(this.campMenu, 20, 20);
                this.campMenu.setBit(245, !this.bonusLevel);
                this.showRevivable();
                this.playMusicOnce(13, -1);
                break;
            case 508:
                this.showSelectable();
                this.activeMenu = this.rosterPanel;
                break;
            case 509:
                this.subMenu = this.selectMenuItem(0);
                break;
            case 510:
                this.itemLists = this.activeLists;
                this.listIndex = this.selectCategory(this.activeLists, this.listIndex);
                break;
            case 511:
                this.itemLists = this.shopLists;
                this.listIndex = this.selectCategory(this.shopLists, this.listIndex);
                break;
            case 513:
                this.showListTitle(229);
                this.listedArmy = -1;
                this.advanceSelection(1);
                break;
            case 518:
                this.writeNumber(this.countTextLine, 0, this.reviveCharges, false, (byte) 126);
                this.activeMenu = this.rosterPanel;
        }

        if (this.activeMenu != null) {
            this.layoutMenu(this.activeMenu, this.activeMenu == this.optionsMenu);
        }

        this.keepHighlight = false;
        if (this.hintsOn && this.markReached(menu)) {
            short wait = -1;
            if (this.screenState == 500 || this.screenState == 505 || this.screenState == 512 || this.screenState == 515) {
                wait = 492;
            }

            this.beginDialogue(263 + this.cachedLevel, 263 + this.cachedLevel, wait);
        } else if (this.overlayMode == 0) {
            this.updateStateHints(menu);
        }

        this.backScreen = this.screenState;
        this.screenState = menu;
        return menu;
    }

    /**
     * Chooses leftKeyIcon and rightKeyIcon for a newly entered state. Some paths leave
     * rightKeyIcon at its previous value.
     */
    private void updateStateHints(short state) {
        switch (state) {
            case 29:
            case 504:
                if (this.activeArmy == 0) {
                    this.leftKeyIcon = 5;
                }
                break;
            case 503:
                this.leftKeyIcon = 8;
                break;
            case 506:
            case 509:
                this.leftKeyIcon = 6;
                break;
            case 508:
                this.leftKeyIcon = 4;
                break;
            case 510:
                this.leftKeyIcon = 9;
                break;
            case 511:
                this.leftKeyIcon = 11;
                break;
            default:
                this.leftKeyIcon = -1;
        }

        switch (state) {
            case 29:
                if (this.activeArmy != 0 && !this.confirmPending) {
                    this.rightKeyIcon = 10;
                    break;
                }

                if (!this.canUndo && this.activeArmy == 0) {
                    this.rightKeyIcon = 6;
                    break;
                }
            case 504:
                // For any army other than 0, rightKeyIcon keeps its previous value.
                if (this.activeArmy == 0) {
                    this.rightKeyIcon = 3;
                }
                break;
            case 30:
            case 65:
            case 506:
            case 509:
            case 510:
            case 511:
            case 513:
                this.rightKeyIcon = 2;
                break;
            case 35:
            case 55:
                if (!this.confirmPending) {
                    this.rightKeyIcon = 10;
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
                this.rightKeyIcon = 1;
                break;
            case 62:
            case 63:
            case 210:
                this.rightKeyIcon = 8;
                break;
            case 100:
                this.rightKeyIcon = 10;
                break;
            case 160:
                if (this.activeArmy != 0 && !this.confirmPending) {
                    this.rightKeyIcon = 10;
                }
                break;
            default:
                this.rightKeyIcon = -1;
        }

        this.needsRepaint = true;
    }

    /**
     * card[0] indexes itemDefs. A card counts as available while [2] of its entry is 0.
     */
    private boolean isCardAvailable(byte[] card) {
        return this.itemDefs[card[0]][2] == 0;
    }

    private void showSlotOptions(int slot) {
        slotFilter = slot;
        this.itemChoiceMenu.fill(true);
        Bitset panel;
        int message;
        if (units[activeUnit].equipment[slot] != null) {
            this.itemChoiceMenu.setBit(251, false);
            this.itemChoiceMenu.setBit(252, false);
            if (!isCardAvailable(units[activeUnit].equipment[slot])) {
                panel = this.itemChoiceMenu;
                message = 253;
                panel.setBit(message, false);
            }
        } else {
            panel = this.itemChoiceMenu;
            message = 250;
            panel.setBit(message, false);
        }
        setMenu((short) 75);
    }

    /**
     * Each set flag adds two bytes, codeMarker and then its glyph, in the order 4, 1, 8, 2.
     * Returns the index of the terminator. For example, flags 5 write four bytes and return start
     * + 4, and flags 0 return start.
     */
    private int writeDirections(int line, int start, int flags) {
        int pos = start;
        for (int n = 0; n < directionFlags.length; n++) {
            if ((flags & directionFlags[n]) != 0) {
                textBuffer[cellOffsets[line] + pos] = codeMarker;
                textBuffer[cellOffsets[line] + pos + 1] = directionGlyph(directionFlags[n]);
                pos += 2;
            }
        }
        textBuffer[cellOffsets[line] + pos] = 126;
        return pos;
    }

    private void fillComparison(short[][] layout, int unitIndex, int slotFlag, int otherIndex, int otherSlotFlag) {
        Player unit = units[unitIndex];
        Player other = units[otherIndex];
        int slot = 0;
        int otherSlot = 0;
        short[][] otherLayout = drawCommands[13];
        int lineShift = 0;
        int otherShift = 6;
        if (layout == drawCommands[13]) {
            lineShift = 6;
            otherShift = 0;
            otherLayout = drawCommands[12];
        }
        if (slotFlag != 0) {
            slot = 1;
        }
        if (otherSlotFlag != 0) {
            otherSlot = 1;
        }
        for (int line = firstTextLine + 0 + lineShift; line <= firstTextLine + 2 + lineShift; line++) {
            fillRange(line, (byte) 11, 0, 9, (byte) 126);
        }
        textBuffer[cellOffsets[firstTextLine + 4 + lineShift]] = 126;
        textBuffer[cellOffsets[firstTextLine + 3 + lineShift]] = 126;
        textBuffer[cellOffsets[firstTextLine + 5 + lineShift]] = 126;
        // Both slots detached here are reattached at the end, and no return lies in between, so
        // both removeTerrainBonus calls always run.
        applyTerrainBonus(unit, slot);
        applyTerrainBonus(other, otherSlot);
        layout[1][1] = (short) unitIndex;
        byte directions = 0;
        int otherFlags = 0;
        layout[2][1] = 53;
        layout[4][1] = 53;
        layout[6][1] = -1;
        otherLayout[0][1] = (short) otherIndex;
        layout[2][4] = 0;
        otherLayout[4][4] = 0;
        if (unit.equipment[2] != null) {
            layout[4][1] = categoryIcons[itemDefs[unit.equipment[2][0]][0]];
            writeDirections(firstTextLine + 4 + lineShift, 0, itemProperty(unit.equipment[2][0], 9));
        } else {
            layout[4][1] = 51;
            textBuffer[cellOffsets[firstTextLine + 4 + lineShift]] = 126;
        }
        if (unit.equipment[slot] != null) {
            layout[6][1] = layout[2][1] = categoryIcons[itemDefs[unit.equipment[slot][0]][0]];
            directions = unit.modifiers[8];
            writeDirections(firstTextLine + 5 + lineShift, 0, directions);
        } else {
            textBuffer[cellOffsets[firstTextLine + 5 + lineShift]] = 126;
        }
        if (other.equipment[2] != null) {
            otherFlags = itemProperty(other.equipment[2][0], 9);
        }
        if (inRange(unit, other, slot) && canUseItemOn(unit, other, slot)) {
            if ((directions & otherFlags) != 0) {
                layout[2][4] = 1;
                otherLayout[4][4] = -1;
            }
            int pos = writeNumber(firstTextLine + 3 + lineShift, 0, unit.calcDamage(other), false, (byte) 127);
            textBuffer[cellOffsets[firstTextLine + 3 + lineShift] + pos++] = 47;
            textBuffer[cellOffsets[firstTextLine + 3 + lineShift] + pos++] = 127;
            int end = pos + writeNumber(firstTextLine + 3 + lineShift, pos, unit.getHitChance(other), false, (byte) 12);
            textBuffer[cellOffsets[firstTextLine + 3 + lineShift] + end] = 126;
            // Line n gets text 260 + n followed by modifiers[bonusStats[n]]. A stat of 0 keeps the
            // blank line.
            for (int n = 0; n < bonusStats.length; n++) {
                if (unit.modifiers[bonusStats[n]] != 0) {
                    int labelEnd;
                    int lineEnd = (labelEnd = appendItems(260 + n, firstTextLine + 0 + n + lineShift, 0, (byte) 127))
                            + writeNumber(firstTextLine + 0 + n + lineShift, labelEnd, unit.modifiers[bonusStats[n]], false, (byte) 12);
                    textBuffer[cellOffsets[firstTextLine + 0 + n + lineShift] + lineEnd] = 126;
                }
            }
        } else {
            layout[6][1] = -1;
            fillRange(firstTextLine + 3 + lineShift, (byte) 11, 0, 9, (byte) 126);
            fillRange(firstTextLine + 5 + lineShift, (byte) 11, 0, 9, (byte) 126);
            fillRange(firstTextLine + 4 + otherShift, (byte) 11, 0, 9, (byte) 126);
        }
        removeTerrainBonus(unit, slot);
        removeTerrainBonus(other, otherSlot);
    }

    private void updateKindDetail() {
        drawCommands[15][0][1] = (short) (517 + drawCommands[14][cursorIndex - scrollOffset][4]);
        short[] row;
        int index;
        short value;
        if (drawCommands[15][0][1] < 0) {
            row = drawCommands[15][1];
            index = 1;
            value = -1;
        } else {
            row = drawCommands[15][1];
            index = 1;
            value = unitDefs[drawCommands[14][cursorIndex - scrollOffset][4]][0];
        }
        row[index] = value;
        needsRepaint = true;
    }

    private void updateCategoryLabel() {
        drawCommands[8][0][1] = (short) (173 + drawCommands[9][(cursorIndex - scrollOffset) * 3][4]);
        needsRepaint = true;
    }

    private void fillCategoryList(int unitIndex) {
        int row = 0;
        for (int category = 0; category < 10; category++) {
            // Rows above the window get a negative index, so they are counted but not written.
            // itemCount therefore covers the whole list.
            if (fillCategoryRow(drawCommands[9], unitIndex, row - scrollOffset, category, 0)) {
                row++;
            }
        }
        itemCount = row;
        for (; row < 6; row++) {
            clearCategoryRow(drawCommands[9], row);
        }
        needsRepaint = true;
    }

    private boolean fillCategoryRow(short[][] layout, int unitIndex, int row, int category, int style) {
        Player unit = units[unitIndex];
        int base = row * 3;
        int level;
        if ((level = unit.getWhole(6 + category)) > 0) {
            // Only rows inside the visible window are written
            if (row >= 0 && row < 6) {
                layout[base][1] = categoryIcons[category];
                layout[base][4] = (short) category;
                layout[base + 1][1] = (short) level;
                layout[base + 2][1] = 0;
                layout[base + 2][4] = (short) unit.getFraction(6 + category);
                layout[base + 2][5] = (short) style;
            }
            return true;
        }
        return false;
    }

    private static int addFivePercent(int value) {
        return value * 105 / 100;
    }

    private static void clearCategoryRow(short[][] layout, int row) {
        int base = row * 3;
        layout[base][1] = -1;
        layout[base][4] = -174;
        layout[base][5] = 0;
        layout[base + 1][1] = -1;
        layout[base + 2][1] = -1;
    }

    private void updateCursorLabel() {
        drawCommands[8][0][1] = (short) (167 + cursorIndex);
        needsRepaint = true;
    }

    private void showUnitStats(int unitIndex) {
        Player unit;
        int slotOnly;
        if ((slotOnly = (unit = units[unitIndex]).stats[26] != 8 && unit.stats[26] != 11 ? 0 : 1) != 0) {
            applyBonuses(unit, 0);
        } else {
            applyTerrain(unit);
        }
        short attack = unit.getMaxHp();
        int end = writeRange(firstTextLine + 3, 0, unit.getItemStat(0, 0), unit.getItemStat(0, 1));
        textBuffer[cellOffsets[firstTextLine + 3] + ++end] = 126;
        drawCommands[7][6][1] = attack < 0 ? 0 : attack;
        drawCommands[7][7][1] = 3;
        drawCommands[7][8][1] = unit.modifiers[6] < 0 ? 0 : unit.modifiers[6];
        drawCommands[7][9][1] = unit.modifiers[2] < 0 ? 0 : unit.modifiers[2];
        drawCommands[7][10][1] = unit.modifiers[1] < 0 ? 0 : unit.modifiers[1];
        drawCommands[7][11][1] = unit.modifiers[0] < 0 ? 0 : unit.modifiers[0];
        if (unit.equipment[0] != null) {
            writeDirections(firstTextLine + 5, 0, unit.modifiers[8]);
        } else {
            textBuffer[cellOffsets[firstTextLine + 5] + 0] = 126;
        }
        if (unit.equipment[2] != null) {
            writeDirections(firstTextLine + 4, 0, unit.modifiers[9]);
        } else {
            textBuffer[cellOffsets[firstTextLine + 4] + 0] = 126;
        }
        if (slotOnly != 0) {
            removeBonuses(unit, 0);
        } else {
            removeTerrain(unit);
        }
        needsRepaint = true;
    }

    private void showUnitSummary(int unitIndex) {
        Player unit;
        // Nonzero stats[3] shows attribute 23 alone on screen 154. Otherwise screen 153 shows
        // it together with getFraction(24).
        if ((unit = units[unitIndex]).stats[3] != 0) {
            drawCommands[1][3][1] = 154;
            writeNumber(lineItems[lineStarts[154] + 2], 0, unit.stats[23], false, (byte) 126);
        } else {
            drawCommands[1][3][1] = 153;
            writeExperience(unit.stats[23], unit.getFraction(24));
        }
        drawCommands[1][4][1] = (short) unitIndex;
        drawCommands[1][0][1] = (short) unitIndex;
        drawCommands[1][1][1] = (short) unit.getAttackRange();
        drawCommands[1][2][1] = (short) (12 + unit.stats[4]);
        needsRepaint = true;
    }

    private void writeExperience(int value, int progress) {
        writeNumber(lineItems[lineStarts[153] + 2], 0, value, false, (byte) 126);
        short line = lineItems[lineStarts[153] + 6];
        textBuffer[cellOffsets[line] + writeNumber(line, 0, progress, false, (byte) 12)] = 126;
    }

    private void showEquipment(int unitIndex) {
        Player unit = units[unitIndex];
        for (int slot = scrollOffset; slot < 6 && slot - scrollOffset < 6; slot++) {
            short[] nameRow;
            int nameIndex;
            short nameValue;
            if (unit.equipment[slot] != null) {
                byte id = unit.equipment[slot][0];
                drawCommands[4][slot - scrollOffset][1] = categoryIcons[itemDefs[id][0]];
                if (drawCommands[4][slot - scrollOffset][1] == -1) {
                    short[] iconRow;
                    int iconIndex;
                    short icon;
                    switch (id) {
                        case 69:
                            iconRow = drawCommands[4][slot - scrollOffset];
                            iconIndex = 1;
                            icon = 48;
                            break;
                        case 71:
                            iconRow = drawCommands[4][slot - scrollOffset];
                            iconIndex = 1;
                            icon = 47;
                            break;
                        default:
                            iconRow = drawCommands[4][slot - scrollOffset];
                            iconIndex = 1;
                            icon = 54;
                            break;
                    }
                    iconRow[iconIndex] = icon;
                }
                nameRow = drawCommands[4][6 + slot - scrollOffset];
                nameIndex = 1;
                nameValue = (short) (id + 48);
            } else {
                short[] iconRow;
                int iconIndex;
                short icon;
                if (slot < 2) {
                    iconRow = drawCommands[4][slot - scrollOffset];
                    iconIndex = 1;
                    icon = 53;
                } else if (slot < 3) {
                    iconRow = drawCommands[4][slot - scrollOffset];
                    iconIndex = 1;
                    icon = 51;
                } else {
                    iconRow = drawCommands[4][slot - scrollOffset];
                    iconIndex = 1;
                    icon = 52;
                }
                iconRow[iconIndex] = icon;
                nameRow = drawCommands[4][6 + slot - scrollOffset];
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
                drawCommands[3][n][1] = -1;
            }
        } else {
            byte id = item[0];
            int pos = 0;
            int flags;
            if ((flags = itemProperty(id, 9) | itemProperty(id, 8)) != 0) {
                pos = writeDirections(firstTextLine + 6, 0, flags);
                textBuffer[cellOffsets[firstTextLine + 6] + pos++] = 127;
            }
            writeItemName(firstTextLine + 6, item, pos);
            drawCommands[3][0][1] = 6;
            short[] row;
            int index;
            short value;
            if (activeCommand == 509) {
                row = drawCommands[3][0];
                index = 5;
                value = drawCommands[5][cursorIndex - scrollOffset][5];
            } else {
                row = drawCommands[3][0];
                index = 5;
                value = 0;
            }
            row[index] = value;
            drawCommands[3][1][1] = categoryIcons[itemDefs[id][0]];
            short[] levelRow;
            int levelIndex;
            short levelValue;
            if (itemDefs[id][3] > 0) {
                levelRow = drawCommands[3][2];
                levelIndex = 1;
                levelValue = (short) (12 + itemDefs[id][3]);
            } else {
                levelRow = drawCommands[3][2];
                levelIndex = 1;
                levelValue = -1;
            }
            levelRow[levelIndex] = levelValue;
            if (itemDefs[id][0] >= 6 && itemDefs[id][0] <= 8) {
                copyItemRefs(135 + (id - 58), statTextBase + 1);
            } else {
                writeItemEffects(id, statTextBase + 1);
            }
            drawCommands[3][3][1] = (short) (statTextBase + 1);
        }
        needsRepaint = true;
    }

    private void loadShopStock(int sections) {
        for (int n = 0; n < shopLists.length; n++) {
            shopLists[n].removeAllElements();
        }
        int section = 0;
        // -128 separates the sections of the stock list
        for (int n = 0; section < sections && n < shopStock.length; n++) {
            if (shopStock[n] != -128) {
                addPoolItem(shopLists, addItem(shopStock[n]));
            } else {
                section++;
            }
        }
    }

    private void createItemLists() {
        for (int n = 0; n < 10; n++) {
            activeLists[n] = new Vector(10);
            shopLists[n] = new Vector(10);
        }
    }

    public final void addPoolItem(Vector[] lists, int index) {
        byte[] item = (byte[]) allEntries.elementAt(index);
        lists[itemDefs[item[0]][0]].addElement(item);
    }

    private byte[] takeItem(Vector[] lists, int category, int index) {
        byte[] item;
        if ((item = peekItem(lists, category, index)) != null) {
            lists[category].removeElementAt(index);
        }
        return item;
    }

    private byte[] peekItem(Vector[] lists, int category, int index) {
        byte[] item = null;
        if (cursorIndex < lists[category].size()) {
            item = (byte[]) lists[category].elementAt(index);
        }
        return item;
    }

    private int selectCategory(Vector[] lists, int category) {
        // The last category is reachable only when bonusLevel is set. Out-of-range values
        // wrap, and -1 becomes the last shown category.
        int count = 10;
        boolean enabled = true;
        if (!bonusLevel) {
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
        if (slotFilter >= 0) {
            enabled = false;
            if (slotFilter == 2) {
                if (category == 5) {
                    enabled = units[activeUnit].getWhole(11) > 0;
                }
            } else {
                boolean allowed;
                if (slotFilter > 2) {
                    if (category == 8) {
                        allowed = true;
                        enabled = allowed;
                    }
                } else if (category < 5 || category == 9 || category == 7 || category == 6) {
                    allowed = units[activeUnit].getWhole(6 + category) > 0;
                    enabled = allowed;
                }
            }
        }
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
        // fillItemList and showItemDetail compare activeCommand with 509, so it must be recorded
        // before setMenu.
        activeCommand = screenState;
        setMenu(screen);
    }

    private void showListTitle(int title) {
        drawCommands[6][0][1] = (short) title;
        drawCommands[6][1][1] = -1;
        drawCommands[6][2][1] = -1;
        drawCommands[2][1][1] = -1;
        needsRepaint = true;
    }

    private void showGoldLine(Vector[] lists) {
        int title = 160;
        if (lists == activeLists) {
            title = 159;
        }
        drawCommands[6][0][1] = (short) title;
        drawCommands[6][2][1] = 50;
        drawCommands[6][1][1] = gold;
        needsRepaint = true;
    }

    private void writeItemName(int line, byte[] item, int start) {
        byte id = item[0];
        int pos = appendItems(id + 48, line, start, (byte) 126);
        if (itemDefs[id][6] > 0) {
            // Steps back onto the terminator that appendItems left, appends the suffix bytes, then
            // writes item[1].
            textBuffer[cellOffsets[line] + --pos] = 127;
            textBuffer[cellOffsets[line] + ++pos] = 36;
            textBuffer[cellOffsets[line] + ++pos] = codeMarker;
            textBuffer[cellOffsets[line] + ++pos] = 3;
            pos++;
            writeNumber(line, pos, item[1], false, (byte) 126);
        }
    }

    private void writeItemEffects(int item, int screen) {
        int row = 0;
        for (int n = 0; n < itemDefs[item][8] && row < itemLengths[screen]; n++) {
            byte effect;
            if ((effect = itemDefs[item][9 + n * 2]) != 8 && effect != 9) {
                lineItems[lineStarts[screen] + row] = (short) (effectTextLine + row);
                writeEffect(effectTextLine + row, effect, itemDefs[item][9 + n * 2 + 1], effect == 3 || effect == 4 || effect == 5);
                row++;
            }
            if (row == 1 && itemDefs[item][4] > 0) {
                lineItems[lineStarts[screen] + row] = (short) (effectTextLine + row);
                int line = effectTextLine + row;
                int pos = appendItems(120, line, 0, (byte) 127);
                textBuffer[cellOffsets[line] + pos] = codeMarker;
                textBuffer[cellOffsets[line] + ++pos] = 1;
                pos++;
                int end = writeRange(line, pos, itemDefs[item][4], itemDefs[item][5]);
                textBuffer[cellOffsets[line] + ++end] = codeMarker;
                textBuffer[cellOffsets[line] + ++end] = 0;
                textBuffer[cellOffsets[line] + ++end] = 126;
                row++;
            }
        }
        for (; row < itemLengths[screen]; row++) {
            lineItems[lineStarts[screen] + row] = -1;
        }
    }

    private int writeRange(int line, int start, int low, int high) {
        int pos = start + writeNumber(line, start, low, false, (byte) 127);
        pos--;
        if (low != high) {
            textBuffer[cellOffsets[line] + pos] = 11;
            pos = pos++ + writeNumber(line, pos, high, false, (byte) 127);
        }
        pos--;
        return pos;
    }

    private void writeEffect(int line, int effect, int value, boolean percent) {
        int pos = appendItems(121 + effect, line, 0, (byte) 127);
        textBuffer[cellOffsets[line] + --pos] = codeMarker;
        textBuffer[cellOffsets[line] + ++pos] = 1;
        int end = pos++ + writeNumber(line, pos, value, true, (byte) 126);
        if (percent) {
            textBuffer[cellOffsets[line] + end++] = 12;
        }
        textBuffer[cellOffsets[line] + end] = codeMarker;
        textBuffer[cellOffsets[line] + ++end] = 0;
        textBuffer[cellOffsets[line] + ++end] = 126;
    }

    private void fillItemList(Vector[] lists, int category, int first) {
        for (int row = 0; row < 6; row++) {
            drawCommands[5][row][1] = -1;
            drawCommands[5][row][5] = drawCommands[2][0][5];
            drawCommands[5][row + 6][1] = 0;
        }
        for (int row = 0; row < 6 && row < lists[category].size(); row++) {
            byte[] item;
            byte id = (item = (byte[]) lists[category].elementAt(first + row))[0];
            writeItemName(firstTextLine + row, item, 0);
            drawCommands[5][row][1] = (short) row;
            // && binds tighter than ||. A row is greyed on screen 509 when the unit's skill is
            // below the item's getAttackRange. In the shop it is greyed when the price exceeds gold.
            if (activeCommand == 509 && drawCommands[5][row][5] == 0 && units[activeUnit].getWhole(6 + category) < itemDefs[id][3]
                    || lists == shopLists && itemPrice(item) > gold) {
                drawCommands[5][row][5] = 2;
            }
            int price = -itemPrice(item);
            if (lists == activeLists) {
                price /= -2;
            }
            drawCommands[5][row + 6][1] = (short) price;
        }
        needsRepaint = true;
    }

    private void sellItem(byte[] item) {
        gold += itemPrice(item) / 2;
    }

    private void buyItem() {
        gold -= itemPrice((byte[]) itemLists[listIndex].elementAt(cursorIndex));
    }

    private void showCategoryHeader(int category, boolean enabled) {
        drawCommands[2][0][1] = (short) (183 + category);
        drawCommands[2][1][1] = categoryIcons[category];
        short[] row;
        int index;
        short value;
        if (enabled) {
            row = drawCommands[2][0];
            index = 5;
            value = 0;
        } else {
            row = drawCommands[2][0];
            index = 5;
            value = 2;
        }
        row[index] = value;
        needsRepaint = true;
    }

    private void showUnusableMessage() {
        itemChoiceMenu.fill(true);
        itemChoiceMenu.setBit(253, false);
        setMenu((short) 75);
    }

    private void showRefusedMessage() {
        itemChoiceMenu.fill(true);
        itemChoiceMenu.setBit(254, false);
        setMenu((short) 75);
    }

    private void countKinds(int owner) {
        for (int n = 0; n < 8; n++) {
            kindCounts[n] = 0;
        }
        for (int n = 0; n < siteCount; n++) {
            if (slotData[n][3] == owner && slotData[n][2] < 8) {
                kindCounts[slotData[n][2]]++;
            }
        }
        int row = 0;
        for (int kind = 0; kind < 8; kind++) {
            if (kindCounts[kind] > 0) {
                drawCommands[14][row][1] = (short) (1 + kind);
                drawCommands[14][row][4] = (short) kind;
                drawCommands[14][row + 6][1] = kindCounts[kind];
                row++;
            }
        }
        // siteKindCount is the number of distinct kinds, not of slotData.
        siteKindCount = (byte) row;
        for (; row < 8 && row < 6; row++) {
            drawCommands[14][row][1] = -1;
            drawCommands[14][row][4] = -518;
            drawCommands[14][row + 6][1] = -1;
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
            default:
                return (byte) glyph;
        }
        glyph = value;
        return (byte) glyph;
    }

    private boolean moveCursor(short keys, int count) {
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
            if (scrollOffset > cursorIndex - 6 + 1) {
                return true;
            }
            board = this;
            offset = cursorIndex - 6 + 1;
        }
        board.scrollOffset = offset;
        return true;
    }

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
                    drawCell(b, commands[i][1], commands[i][2], commands[i][3],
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
                    if (commands[i][1] != 0) {
                        drawNumber(b, commands[i][1], commands[i][2], commands[i][3],
                                flagMasks[commands[i][6]], true, palette[commands[i][5]]);
                    }
                    break;
                case 7:
                    for (int j = 0; (j < 5); j++) {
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
                    drawItem(b, firstTextLine + commands[i][1], 0, commands[i][2], commands[i][3]);
                    break;
                case 10:
                    drawUnit(b, commands[i][1], commands[i][2], commands[i][3]);
                    break;
                case 11:
                    b.drawImage(this.images[commands[i][1]], commands[i][2], commands[i][3], 20);
                    if (commands[i][4] != 0) {
                        int iconIndex = 20;
                        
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
                    // second colour. For example, 10 and 3 fill addFivePercent(7) and then addFivePercent(3).
                    // The outline is redrawn so it stays on top.
                    b.fillRect(commands[i][2], commands[i][3], addFivePercent(commands[i][4] - commands[i][5]), 9);
                    if (commands[i][5] > 0) {
                        b.setColor(11184810);
                        b.fillRect(commands[i][2] + addFivePercent(commands[i][4] - commands[i][5]),
                                commands[i][3], addFivePercent(commands[i][5]), 9);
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

            b.setClip(0, 0, 208, 208);
        }
    }

    private void drawSelectionBar(Graphics g) {
        // Each visible line is 17 px. For example, cursorIndex 5 with scrollOffset 3 puts the bar at
        // y 81.
        int b = ((this.cursorIndex - this.scrollOffset)*17);

        g.setColor(palette[9]);
        g.drawRect(4, (47+b), 199, 15);
        g.drawImage(this.images[63], 6, (47+b+1), 24);
        g.drawImage(this.images[63], 201, (47+b+1), 20);
    }

    private int selectMenuItem(int action) {
        if (action >= 3) {
            action = 0;
        } else if (action < 0) {
            action = 2;
        }

        resetCursor();
        showUnitSummary(this.activeUnit);
        this.drawCommands[2][0][1] = (short) (155 + action);
        this.drawCommands[2][0][5] = 0;
        this.drawCommands[2][1][1] = -1;
        this.itemCount = 6;

        switch (action) {
            case 0:
                showEquipment(this.activeUnit);
                showItemDetail(this.units[this.activeUnit].equipment[this.cursorIndex]);
                break;
            case 1:
                fillCategoryList(this.activeUnit);
                updateCategoryLabel();
                break;
            case 2:
                showUnitStats(this.activeUnit);
                updateCursorLabel();
        }

        return action;
    }

    private int advanceSelection(int step) {
        int tries = 0;
        while (tries < 4) {
            tries++;
            
            this.listedArmy = (this.listedArmy + step);

            if (this.listedArmy >= 4) {
                this.listedArmy = 0;
            } else if (this.listedArmy < 0) {
                this.listedArmy = 3;
            }
            if ((this.listedArmy < 3) && (this.armies[this.listedArmy].countAlive() <= 0)) {
                continue;
            }
            break;
        }
        
        this.drawCommands[2][0][1] = (short) (525 + this.listedArmy);

        resetCursor();
        countKinds(this.listedArmy < 3 ? this.listedArmy : -1);
        updateKindDetail();
        return this.listedArmy;
    }

    private static void drawVerticalBar(Graphics b, int x, int y, int w, int h, int index, int maxIndex, int color) {
        int step = h - w;
        int hstep = w / 2;
        b.setColor(color);
        b.drawLine(x, y + hstep, x, y + step);
        b.fillRect((x - hstep), (y + ((step * index) / (maxIndex - 1))),
                w, w);
    }

    private void drawCellSprite(Graphics g, int x, int y, int type, int stage, int owner, int maskId) {
    	if (type >= 7) {
            owner = 0;
        }
    	
        int pidx = (this.dataBlocks[type][(this.blockSizes[type] + (stage * 3) + 0)] & 0xFF);
        int pindex = (((maskId & 8) == 0
                ? this.dataBlocks[type][(this.blockSizes[type] + (stage * 3) + 1)] & 0xFF: -(this.dataBlocks[type][(pidx * 4) + 2] & 0xFF))
        );
        int i = (((maskId & 0x20) == 0
                ? this.dataBlocks[type][(this.blockSizes[type] + (stage * 3) + 2)] & 0xFF: -(this.dataBlocks[type][(pidx * 4) + 3] & 0xFF))
        );
        
        g.setClip((x + pindex), (y + i),
                this.dataBlocks[type][(pidx * 4) + 2] & 0xFF,
                this.dataBlocks[type][(pidx * 4) + 3] & 0xFF);
        
        g.drawImage(this.images[this.frameBases[type] + owner], (x + pindex) - (this.dataBlocks[type][(pidx * 4) + 0] & 0xFF),
                (y + i) - (this.dataBlocks[type][(pidx * 4) + 1] & 0xFF), 20);
        
        g.setClip(0, 0, 208, 208);
    }

    private final void resumeGame() {
        if (!loadGame(true)) {
            this.currentLevel = 1;
            this.reviveCharges = 0;
            startLevel();
        }
    }

    private final boolean checkWinLose() {
        // loseRules are checked first, so when both sets match, menu 490 wins.
        if (anyRuleMatches(this.loseRules, this.loseRuleCount)) {
            setMenu((short) 490);
            return true;
        }

        if (anyRuleMatches(this.winRules, this.winRuleCount)) {
            setMenu((short) 491);
            return true;
        }

        return false;
    }

    private final boolean anyRuleMatches(byte[][] rules, int count) {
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
        // byte. Opcode 4 needs the threshold not to exceed turnNumber. A rule with no conditions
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
                    if (rule[i++] > this.turnNumber) {
                        return false;
                    }
            }
        }

        return true;
    }

    private static void readRecords(DataInputStream in, byte[][] dest, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            byte length = in.readByte();
            dest[i][0] = length;
            for (int j = 0; j < length; j++) {
                dest[i][j + 1] = in.readByte();
            }
        }
    }

    private final boolean isItemUsedByRule(int itemId) {
        for (int i = 0; i < this.loseRuleCount; i++) {
            int j = 1;
            while (j < this.loseRules[i][0]) {
                switch (this.loseRules[i][j++]) {
                    case 1:
                        if ((this.loseRules[i][j++]) == itemId) {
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
                    paletteLength = stream.readInt();
                    readExactly(stream, this.paletteBuffer, paletteLength);
                } catch (Exception ignore) {
                }
                break;
            }
            default:
                break;
        }
    }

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
        if (this.offsets[map] == 0) {
            this.offsets[map] = findDataEnd(data);
        }

        int b = this.offsets[map];
        int w = readIntBE(data, 16);
        int h = readIntBE(data, 20);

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

        System.arraycopy(data, e, data, s, 8);
    }

    // Walks the PNG chunks until the IDAT chunk and returns the offset of its first row.
    private int findDataEnd(byte[] data) {
        int offset = 33;
        int chunkLength = 0;

        do {
            offset = offset + chunkLength;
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

        for (int shift = 3; shift >= 0; shift--) {
            result = result | ((0xFF & data[index++]) << 8 * shift);
        }

        return result;
    }

    private Image loadImage(int map, int variant, boolean mirrored) {
        byte[] imageData = loadLevelBytes(map, variant);

        if (mirrored) {
            decodeRows(imageData, map, true);
        }

        return Image.createImage(imageData, 0, imageLength - 16);
    }

    private byte[] loadLevelBytes(int index, int variant) {
        loadResource(new StringBuffer().append("/lpp_").append(index).append(".png").toString(), 0);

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

        System.arraycopy(src, 0, dest, 33, len);
        return dest;
    }

    private void loadImages() throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/tu.png"));
        int imageIndex = 81;

        for (int i = 0; i < 10; i++) {
            readChunk(in, 0);
            this.images[imageIndex++] = Image.createImage(this.chunkBuf, 0, imageLength);

            if (i < 7) {
                for (int j = 1; j < 3; j++) {
                    readChunk(in, 1);
                    copyIntoBuffer(this.chunkBuf, this.paletteBuffer, paletteLength);
                    this.images[imageIndex++] = Image.createImage(this.chunkBuf, 0, imageLength);
                }
            }
        }

        in.close();
        in = new DataInputStream(getClass().getResourceAsStream("/bu.plt"));

        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 3; j++) {
                readChunk(in, 1);
                this.animData[i][j] = new byte[paletteLength];
                System.arraycopy(this.paletteBuffer, 0, this.animData[i][j], 0, paletteLength);
            }
        }

        in.close();
        this.paletteBuffer = null;
    }

    private static void readExactly(DataInputStream stream, byte[] dest, int length) throws IOException {
        int read = 0;
        int startOffset = 0;
        
        do {
            read = stream.read(dest, startOffset, length - startOffset);
            startOffset = (startOffset + read);
        } while ((read != -1) && (startOffset < length));
    }

    private void readAll(DataInputStream stream, byte[] dest) throws IOException {
        readExactly(stream, dest, dest.length);
    }

    private final void drawBoard(Graphics g) {
        int b = ((208 - (6*mapWidth)) / 2);
        int d = ((208 - (6*mapHeight)) / 2);

        drawBox(g, (b - 1), (d - 1), (6*mapWidth) + 1, (6*mapHeight) + 1);

        g.setColor(6579200);
        g.fillRect(b, d, (6*mapWidth), (6*mapHeight));

        int blinkState = ((frameClock / 500L) % 2) == 1 ? 1 : 0;
        int fillColor = 1;
        int borderColor = 0;
        int unitColor = 1;

        for (int x = b, col = 0; col < mapWidth; x += 6, col++) {
            for (int y = d, row = 0; row < mapHeight; y += 6, row++) {
                switch (terrainType(col, row)) {
                    case 2:
                    case 8:
                        fillColor = 11184810;
                        break;
                    case 3:
                        fillColor = this.boardData[col][row][0] == 19 ? 8750469 : 1;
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
                    g.fillRect((x + 2), y, 2, 6);
                    g.fillRect(x, (y + 2), 6, 2);
                }
            }
        }
    }

    private void drawInfoPanel(Graphics g) {
        drawBox(g, terrainPanelX, 158, 52, 30);
        drawCell(g, tileNameText, (terrainPanelX + 26), 159, 1, 16777215);

        // The 6 px shift of terrainPanelX for the value rows is undone below, so the two must stay
        // paired.
        terrainPanelX += 6;
        drawCell(g, 202, (terrainPanelX + 3), 168, 4, 16777215);
        if (tileEvasionBonus != 0) {
            drawNumber(g, tileEvasionBonus, (terrainPanelX + 30), 168, 4, true, palette[1]);
        } else {
            drawCell(g, 204, (terrainPanelX + 30), 168, 4, 16777215);
        }

        drawCell(g, 203, (terrainPanelX + 3), 177, 4, 16777215);
        if (tileDamageBonus != 0) {
            drawNumber(g, tileDamageBonus, (terrainPanelX + 30), 177, 4, true, palette[1]);
        } else {
            drawCell(g, 204, (terrainPanelX + 30), 177, 4, 16777215);
        }

        terrainPanelX -= 6;
        if (this.activeUnit >= 0) {
            drawBox(g, unitPanelX, 5, 60, 22);
            drawCell(g, units[activeUnit].getAttackRange(), unitPanelX + 30, 6, 1, 16777215);

            g.setClip(0, 0, 208, 208);
            drawUnit(g, this.activeUnit, (unitPanelX + 5), 15);
        }

        g.setClip(0, 0, 208, 208);
    }

    private void drawUnit(Graphics g, int unitIndex, int x, int y) {
        updateUnitInfo(unitIndex);
        
        g.drawImage(this.images[71], x, y, 20);

        g.setColor(palette[0]);
        drawItem(g, this.hpTextLine, 0, (x + 25) - (measureItem(this.hpTextLine, 0) / 2), y);
    }

    // Writes the two stat values separated by '/'.
    private void updateUnitInfo(int unitIndex) {
        int length = writeNumber(this.hpTextLine, 0, units[unitIndex].stats[22], false, (byte) 126);
        this.textBuffer[this.cellOffsets[this.hpTextLine] + (length - 1)] = 47;
        writeNumber(this.hpTextLine, length, units[unitIndex].stats[27], false, (byte) 126);
    }

    private void updateFocus() {
        int tx = pixelToTileX(this.cursorX);
        int ty = pixelToTileY(this.cursorY);

        byte slotId = this.boardData[tx][ty][2];

        if (slotId != -1) {
            byte slotType = this.slotData[slotId][2];
            this.tileNameText = this.unitDefs[slotType][1];
            this.tileEvasionBonus = this.unitDefs[slotType][4];
            this.tileDamageBonus = this.unitDefs[slotType][5];
        } else {
            int classId = terrainType(tx, ty);
            this.tileNameText = 193 + classId;
            this.tileEvasionBonus = this.cellCosts[classId][0];
            this.tileDamageBonus = 0;
        }

        this.activeUnit = this.boardData[tx][ty][1];

        if (((this.cursorX - this.viewX) + 11) > 104) {
            unitPanelX = 7;
            terrainPanelX = 7;
        } else {
            terrainPanelX = 148;
            unitPanelX = 141;
        }
    }

    private final boolean markReached(short level) {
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

        return this.hintsOn && (flags[index] == 0);
    }

    private static short toReachIndex(short level) {
        if (level >= 500 && level <= 518) {
            return (short) (level - 500);
        }

        return -1;
    }

    private void setPendingEvent(int text, short choice) {
        lastChoice = choice;
        // A text of -1 skips the question and opens menu 497 directly.
        if (text == -1) {
            setMenu((short) 497);
        } else {
            askQuestion(text, (short) 497, lastChoice);
        }
    }

    private ByteArrayInputStream openRecordRead(String recordName) throws Exception {
        recordStore = RecordStore.openRecordStore(recordName, false);
        RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
        return new ByteArrayInputStream(re.nextRecord());
    }

    private ByteArrayOutputStream openRecordWrite(String recordName) throws Exception {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception ignore) {
        }
        recordStore = RecordStore.openRecordStore(recordName, true);
        return new ByteArrayOutputStream();
    }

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
     * The byte order here must match saveOptions: sound, music, hints, fullSaveLevel,
     * quickSaveLevel, backupLevel, vibrate. Level values go through a byte cast so a stored 255
     * reads back as -1. A record that is too short reads -1 past the end, which gives false for
     * the flags and -1 for the levels.
     */
    private void loadOptions() {
        ByteArrayInputStream input = null;
        try {
            input = openRecordRead("OpSt");
            soundOn = input.read() > 0;
            musicOn = input.read() > 0;
            hintsOn = input.read() > 0;
            fullSaveLevel = (byte) input.read();
            quickSaveLevel = (byte) input.read();
            backupLevel = (byte) input.read();
            vibrateOn = input.read() > 0;
        } catch (Exception ex) {
            soundOn = true;
            musicOn = true;
            vibrateOn = true;
            hintsOn = true;
            backupLevel = -1;
            quickSaveLevel = -1;
            fullSaveLevel = -1;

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

    private void saveOptions() {
        try {
            ByteArrayOutputStream output = openRecordWrite("OpSt");
            output.write(soundOn ? 1 : 0);
            output.write(musicOn ? 1 : 0);
            output.write(hintsOn ? 1 : 0);
            output.write(fullSaveLevel);
            output.write(quickSaveLevel);
            output.write(backupLevel);
            output.write(vibrateOn ? 1 : 0);
            saveRecord(output);
        } catch (Exception ignore) {
        }

    }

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

    private boolean loadGame(boolean isQuickLoad) {
        stopPlayer();
        int index = 39;

        try {
            for (; index >= 0; index--) {
                units[index].setState((short) 3);
            }

            if (isQuickLoad) {
                recordName = "PlSt";
                currentLevel = quickSaveLevel;
            } else {
                currentLevel = fullSaveLevel;
                recordName = "GmSt";
                loadLevel(currentLevel, false);
            }

            // A quick load at level 0 or 1 reads no record and only loads the level.
            if (!isQuickLoad || currentLevel > 1) {
                ByteArrayInputStream input = openRecordRead(recordName);
                DataInputStream data = new DataInputStream(input);
                readState(data);
                if (!isQuickLoad) {
                    readSettings(data);
                }

                closeRecordInput(input);
            }

            if (isQuickLoad) {
                loadLevel(currentLevel, true);
                enterPhase(0);
            } else {
                // When the backup level differs from the quick-save level but matches the
                // loaded game, the "AdSt" copy is restored into "PlSt" and becomes the current
                // quick save.
                if (backupLevel > 1 && backupLevel != quickSaveLevel && backupLevel == currentLevel) {
                    copyRecord("AdSt", "PlSt");
                    quickSaveLevel = backupLevel;
                    saveOptions();
                }

                for (int i = 0; i < ALL_PLAYERS; ++i) {
                    Player unit = units[i];
                    short state;
                    if ((actionDelay == 29 || unit.stats[3] != 0) && ((state = unit.stats[26]) == 0 || state == 5 || state == 13)) {
                        unit.setTile(unit.stats[0]);
                    }
                }

                syncView();
                if (actionDelay != 29) {
                    showRevivable();
                }

                setMenu(actionDelay);
                closeMenu();
                moveCursorTo(units[1].posX, units[1].posY, 22);
            }

            return true;
        } catch (Exception ex) {
            // A record that fails to read leaves its store open; closed here, the next save can
            // replace it.
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignore) {
            }
            recordStore = null;
            return false;
        }
    }

    /**
     * A quick save stores its level in quickSaveLevel and a full save stores it in
     * fullSaveLevel. saveOptions at the end persists both.
     */
    private boolean saveGame(boolean isQuickSave) {
        try {
            if (isQuickSave) {
                quickSaveLevel = currentLevel;
                recordName = "PlSt";
            } else {
                fullSaveLevel = currentLevel;
                recordName = "GmSt";
            }

            ByteArrayOutputStream output = openRecordWrite(recordName);
            DataOutputStream data = new DataOutputStream(output);
            writeState(data);
            if (!isQuickSave) {
                writeSettings(data);
            }

            saveRecord(output);
            // After a full save at a level above 1 that also holds the quick save, "PlSt" is
            // copied to "AdSt" and backupLevel records that level.
            if (!isQuickSave && currentLevel > 1 && backupLevel != currentLevel && quickSaveLevel == currentLevel) {
                copyRecord("PlSt", "AdSt");
                backupLevel = quickSaveLevel;
            }

            saveOptions();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Record layout: entry count, raw entry bytes, both slot tables, gold, mask,
     * difficulty, armies[0], then 19 flag bytes. readState must read exactly this order.
     */
    private void writeState(DataOutputStream out) throws Exception {
        short count = (short) allEntries.size();
        out.writeShort(count);

        for (short i = 0; i < count; ++i) {
            out.write((byte[]) allEntries.elementAt(i));
        }

        writeSlots(out, activeLists);
        writeSlots(out, shopLists);
        out.writeShort(gold);
        out.writeByte(reviveCharges);
        out.writeByte(difficulty);
        armies[0].save(out);

        for (int i = 0; i < 19; ++i) {
            out.write(flags[i]);
        }

    }

    private void writeSlots(DataOutputStream out, Vector[] lists) throws Exception {
        for (short list = 0; list < 10; ++list) {
            short size = (short) lists[list].size();
            out.writeByte(size);

            for (short i = 0; i < size; ++i) {
                byte[] entry = (byte[]) lists[list].elementAt(i);
                out.writeShort(allEntries.lastIndexOf(entry));
            }
        }

    }

    private void writeSettings(DataOutputStream out) throws Exception {
        out.writeShort(actionDelay);
        // Only the low byte of turnNumber is written. read() returns it as 0 to 255.
        out.write(turnNumber);

        // siteCount must be the same when loading as it was when saving, or every later field
        // shifts.
        for (int i = 0; i < siteCount; ++i) {
            out.writeByte(slotData[i][3]);
        }

        armies[1].save(out);
        armies[2].save(out);
    }

    private void readState(DataInputStream in) throws Exception {
        Lists.transfer(allEntries, freeEntries, 0, allEntries.size());
        short count = in.readShort();

        for (short i = 0; i < count; ++i) {
            byte[] entry = obtainEntry();
            // Each entry is filled to the length of the buffer obtainEntry returns, so saved
            // entries must have that same length.
            readAll(in, entry);
            allEntries.addElement(entry);
        }

        readSlots(in, activeLists);
        readSlots(in, shopLists);
        gold = in.readShort();
        reviveCharges = in.readByte();
        difficulty = in.readByte();
        armies[0].load(in, true);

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
        turnNumber = in.read();

        for (int i = 0; i < siteCount; ++i) {
            slotData[i][3] = in.readByte();
        }

        armies[1].load(in, true);
        armies[2].load(in, true);
    }

    private void beginDialogue(int firstLine, int lastLine, short action) {
        lastInput = action;
        showDialogue(firstLine, lastLine);
    }

    /**
     * Both the cursor and its lower bound start at the first line. The last line becomes the upper
     * bound.
     */
    private void showDialogue(int firstLine, int lastLine) {
        cursorMin = cursorPos = (short) firstLine;
        cursorMax = (short) lastLine;
        textStart = 0;
        overlayMode = 1;
        leftKeyIcon = 2;
        rightKeyIcon = 7;
    }

    private void beginWait(int text, int icon, boolean withSound, short action) {
        lastInput = action;
        showNotice(text, icon, withSound);
    }

    private void showNotice(int text, int icon, boolean withSound) {
        overlayMode = 2;
        overlayText = text;
        overlayIcon = icon;
        rightKeyIcon = -1;
        leftKeyIcon = -1;
        if (withSound) {
            playMusic(3, 1);
        }

        deadline = frameClock + 1500L;
    }

    private void beginSlide(int text) {
        overlayMode = 3;
        overlayText = text;
        leftKeyIcon = -1;
        rightKeyIcon = 7;
        overlayHalfHeight = countLines(text, 192) * LINE_HEIGHT / 2;
    }

    private void askQuestion(int text, short leftScreen, short rightScreen) {
        overlayMode = 4;
        overlayText = text;
        leftKeyIcon = 8;
        rightKeyIcon = 2;
        leftKeyScreen = leftScreen;
        rightKeyScreen = rightScreen;
        overlayHalfHeight = countLines(text, 138) * LINE_HEIGHT / 2;
    }

    private void endAction() {
        overlayMode = 0;
        if (lastInput == -1) {
            updateStateHints(screenState);
        } else {
            short pending = lastInput;
            lastInput = -1;
            setMenu(pending);
        }

    }

    private void drawImageAt(Graphics graphics, int i, int x, int y, int mode) {
        if (i >= 0) {
            graphics.drawImage(images[i], x, y, mode);
        }

    }

    private void initScroll(short text, short width, short height) {
        cursorMin = 0;
        cursorPos = 0;
        nextTextStart = 0;
        textStart = 0;
        scrollText = text;
        scrollWidth = width;
        // Rounded down to a whole line. For example, height 30 gives scrollHeight 24 (two rows).
        scrollHeight = (short) (height - height % LINE_HEIGHT);
        // This is the last scroll position. For example, 10 lines with scrollHeight 24 give
        // 10 - 2 - 1 = 7.
        cursorMax = (short) (countLines(text, width) - scrollHeight / LINE_HEIGHT - 1);
    }

    private void advanceRows(int times) {
        textStart = 0;

        for (int i = 0; i < times; ++i) {
            textStart = (short) findLineEnd(scrollText, textStart, scrollWidth);
        }

    }

    private void drawScrolledText(Graphics graphics, int x, int y, int hAlign, int color) {
        drawTextBox(graphics, scrollText, textStart, x, y, scrollWidth, scrollHeight, hAlign, color);
        graphics.setClip(0, 0, 208, 208);
        if (cursorMin < cursorMax) {
            drawVerticalBar(graphics, x + scrollWidth + 8, y, 6, scrollHeight, cursorPos, cursorMax + 1, 16776960);
        }

    }

    private void showTurnNotice() {
        writeNumber(countTextLine, 0, turnNumber + 1, false, (byte) 126);
        showNotice(532, -1, false);
    }

    // Steps to the next unit of the same team, wrapping around and skipping units in state 4
    // (and in state 8 when requested).
    private int cycleTarget(int startIdx, boolean skipMarked) {
        short team = units[startIdx].stats[3];

        int idx = startIdx;
        do {
            if (++idx >= ALL_PLAYERS) {
                idx = 0;
            }
        } while (units[idx].stats[26] == 4 || units[idx].stats[26] == 8 && skipMarked || team != units[idx].stats[3]);

        return idx;
    }

    /**
     * Returns 0 for null. Otherwise the price is itemDefs[type][2] * 50, scaled by data[1] /
     * itemDefs[type][6] when that divisor is non-zero. For example, base 4, data[1] 3 and divisor
     * 6 give 200 * 3 / 6 = 100. Multiplying first keeps the integer division from losing
     * precision.
     */
    private int itemPrice(byte[] data) {
        int price = 0;
        byte divisor;
        if (data != null) {
            price = itemDefs[data[0]][2] * 50;
            if ((divisor = itemDefs[data[0]][6]) != 0) {
                price = price * data[1] / divisor;
            }
        }

        return price;
    }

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
                if ((col == 1 || row == 1 || col == 20 || row == 20) && col > 0 && row > 0 && col < 21 && row < 21) {
                    flag = -24576;
                }

                cellMask[col + row * 22] = (short) (15 | flag);
                bonusMask[col + row * 22] = (short) (3840 | flag);
            }
        }

        for (int i = 0; i < total; ++i) {
            image[i] = header.readShort();
            header.readLong();
            count[i] = header.readShort();
        }

        header.close();
        byte[] buffer = new byte[count[0]];
        DataInputStream pack = new DataInputStream(getClass().getResourceAsStream("/p.pak"));

        for (int i = 0; i < total; ++i) {
            int offset = 0;
            short size = count[i];

            int read;
            do {
                read = pack.read(buffer, offset, size - offset);
                offset += read;
            } while (read != -1 && offset < size);

            images[image[i]] = Image.createImage(buffer, 0, size);
        }

        pack.close();
    }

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
                    itemDefs = new byte[count][];

                    for (int i = 0; i < count; ++i) {
                        short length = s.readShort();
                        itemDefs[i] = new byte[length];

                        for (int j = 0; j < length; ++j) {
                            itemDefs[i][j] = s.readByte();
                        }
                    }

                    short bufLength = s.readShort();
                    shopStock = new byte[bufLength];

                    for (int i = 0; i < bufLength; ++i) {
                        shopStock[i] = s.readByte();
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
                        battleSprites[i] = readSpriteData(units);
                        battlePieceOffsets[i] = lastBlockSize;
                    }

                    units.close();
                    animFrames = new short[2][][][];
                    classAnimations = loadAnimations("/bu.frm");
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
                    return;
                case 5:
                    boardData = new byte[20][20][4];
                    allEntries = new Vector(20);
                    units = new Player[ALL_PLAYERS];
                    targetList = new byte[10];
                    targetCount = 0;

                    for (int i = 39; i >= 0; i--) {
                        units[i] = new Player();
                    }

                    armies = new SelectionGroup[3];
                    armies[0] = new SelectionGroup(0);
                    armies[1] = new Lists(1);
                    armies[2] = new Lists(2);
                    createItemLists();
                    unitCommandMenu = new Bitset(7, 205);
                    mainMenu = new Bitset(7, 212);
                    mapMenu = new Bitset(8, 219);
                    infoMenu = new Bitset(3, 227);
                    quitMenu = new Bitset(2, 230);
                    itemMenu = new Bitset(3);
                    optionsMenu = new Bitset(8, 234);
                    difficultyMenu = new Bitset(2, 232);
                    campMenu = new Bitset(8, 242);
                    itemChoiceMenu = new Bitset(5, 250);
                    rosterPanel = new Bitset(13, 35);
                    rosterPanel.visibleCount = 10;
                    break;
                default:
                    return;
            }
        } catch (Exception ignore) {
        }

    }

    private javax.microedition.media.Player createPlayer(String path, String type) throws Exception {
        InputStream input = getClass().getResourceAsStream(path);
        javax.microedition.media.Player player = Manager.createPlayer(input, type);
        player.realize();
        return player;
    }

    private void stopPlayer() {
        musicPlaying = false;

        try {
            players[currentTrack].stop();
        } catch (Exception ignore) {
        }

    }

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
            musicPlaying = true;
        }
    }

    private void vibrate() {
        if (vibrateOn) {
            try {
                DeviceControl.startVibra(50, 100L);
            } catch (Exception exception) {
            }
        }

    }

    // Keys on the menu screens: up and down move the highlight, 64 goes back, 16 selects.
    private void handleAction(short keys) {
        Bitset menu = this.activeMenu;
        short id = menu.values[menu.index];
        Player unit = this.selectedIndex >= 0 ? this.units[this.selectedIndex] : null;
        if ((keys & 4) != 0) {
            menu.cycle(true);
            this.needsRepaint = true;
        } else if ((keys & 8) != 0) {
            menu.cycle(false);
            this.needsRepaint = true;
        } else if ((keys & 64) != 0) {
            switch (this.screenState) {
                case 56:
                case 57:
                case 58:
                    this.setMenu((short) 502);
                    break;
                case 61:
                    this.setMenu(this.activeCommand);
                    break;
                case 65:
                    this.setMenu((short) 29);
                    break;
                case 66:
                    this.setMenu((short) 60);
                    break;
                case 67:
                case 68:
                    this.setMenu((short) 65);
                    break;
                case 75:
                    this.setMenu(this.backScreen);
                    break;
                case 502:
                    unit.setState((short) 0);
                    this.fillLayer(3, (byte) -1);
                    this.setMenu((short) 29);
                    break;
                case 508:
                case 518:
                    this.setMenu((short) 507);
            }
        } else if ((keys & 32) != 0) {
            if (this.screenState == 508) {
                this.activeUnit = this.unitAtSlot(id);
                this.setMenu((short) 509);
            }
        } else if ((keys & 16) != 0) {
            switch (this.screenState) {
                case 56:
                    this.menuSelection = menu.index;
                    this.setMenu((short) 59);
                    return;
                case 57:
                    if (menu.index != 0) {
                        unit.equip(1, unit.unequip(0));
                    }
                    this.setMenu((short) 502);
                    return;
                case 58: {
                    short hp = unit.stats[22];
                    this.deselectUnit();
                    unit.useSkill(3 + menu.index);
                    this.useItem(unit, 3 + menu.index);
                    unit.startEffect(71, unit.stats[22] - hp);
                    return;
                }
                case 61:
                    this.applyToggleState(false);
                    this.setMenu((short) 61);
                    return;
                case 66:
                    this.difficulty = menu.index;
                    this.currentLevel = 1;
                    this.reviveCharges = 0;
                    this.startLevel();
                    return;
                case 508:
                    this.toggleSlot(id, 16777215);
                    return;
                case 518:
                    this.reviveAt(id);
                    return;
            }
            switch (id) {
                case 205:
                case 206:
                case 207:
                    this.setMenu((short) 56);
                    break;
                case 208:
                    this.captureSite(unit);
                    break;
                case 209:
                    this.deselectUnit();
                    break;
                case 210:
                    this.setMenu((short) 57);
                    break;
                case 211:
                    this.setMenu((short) 58);
                    break;
                case 212:
                    this.setMenu((short) 66);
                    break;
                case 213:
                    this.setMenu((short) 494);
                    break;
                case 214:
                case 223:
                    this.setMenu((short) 495);
                    break;
                case 215:
                case 225:
                case 247:
                    this.pushScreen((short) 61);
                    break;
                case 216:
                    this.setMenu((short) 62);
                    break;
                case 217:
                    this.setMenu((short) 63);
                    break;
                case 218:
                case 231:
                case 249:
                    this.setMenu((short) 10);
                    break;
                case 219:
                    this.setMenu((short) 29);
                    break;
                case 220:
                    this.advanceTurn();
                    break;
                case 221:
                    this.selectDefaultUnit();
                    break;
                case 222:
                    this.setPendingEvent(this.fullSaveLevel < 0 ? -1 : 531, (short) 112);
                    break;
                case 224:
                    this.setMenu((short) 67);
                    break;
                case 226:
                    this.setMenu((short) 68);
                    break;
                case 227:
                    this.setMenu((short) 210);
                    break;
                case 228:
                    this.setMenu((short) 30);
                    break;
                case 229:
                    this.setMenu((short) 513);
                    break;
                case 230:
                case 248:
                    this.setMenu((short) 60);
                    break;
                case 242:
                    this.setMenu((short) 498);
                    break;
                case 243:
                    this.setMenu((short) 508);
                    break;
                case 244:
                    this.slotFilter = -1;
                    this.pushScreen((short) 511);
                    break;
                case 245:
                    this.setMenu((short) 518);
                    break;
                case 246:
                    this.actionDelay = 507;
                    this.setPendingEvent(this.fullSaveLevel < 0 ? -1 : 531, (short) 507);
                    break;
                case 250:
                case 252:
                    this.activeCommand = 509;
                    this.setMenu((short) 510);
                    break;
                case 251:
                    this.addPoolItem(this.activeLists, this.units[this.activeUnit].unequip(this.slotFilter));
                    this.setMenu(this.backScreen);
                    break;
                case 253:
                    if (this.backScreen == 509) {
                        this.sellItem(this.units[this.activeUnit].equipment[this.slotFilter]);
                        this.units[this.activeUnit].unequip(this.slotFilter);
                    } else {
                        this.sellItem(this.takeItem(this.itemLists, this.listIndex, this.cursorIndex));
                    }
                    this.setMenu(this.backScreen);
                    break;
                case 254: {
                    byte item = this.peekItem(this.itemLists, this.listIndex, this.cursorIndex)[0];
                    this.buyItem();
                    this.addPoolItem(this.activeLists, this.addItem(item));
                    this.setMenu(this.backScreen);
                }
            }
        }
    }

    /**
     * A fresh entry (keepHighlight false) scrolls to the first shown entry and, unless keepIndex,
     * highlights it. menu.width becomes the widest entry plus a 4 px margin on each side.
     */
    private void layoutMenu(Bitset menu, boolean keepIndex) {
        if (!this.keepHighlight) {
            menu.seekFirstFree(!keepIndex);
        }
        this.keepHighlight = false;
        int width = 0;
        for (int i = menu.size - 1; i >= 0; i--) {
            width = Math.max(width, this.measureLine(menu.values[i]));
        }
        menu.width = width + 8;
    }

    // Draws the shown entries of the menu in a box at (x, y), 12 px a row, with an optional footer.
    private void drawMenuPanel(Graphics g, Bitset menu, int x, int y, boolean flag, int extraText, int[] itemColors) {
        int rows = Math.min(menu.countZerosIn(0, menu.size - 1), menu.visibleCount);
        int w = menu.width;
        int h = rows * LINE_HEIGHT + 6;
        if (extraText >= 0) {
            h += LINE_HEIGHT;
            w = Math.max(w, this.measureLine(extraText) + 8);
        }
        g.setClip(0, 0, 208, 208);
        this.drawBox(g, x, y, w, h);
        int row = 0;
        for (int i = menu.cursor; i < menu.size && row < rows; i++) {
            if (menu.bits[i] == 0) {
                int rowY = y + 3 + row * LINE_HEIGHT;
                if (i == menu.index) {
                    g.setColor(this.palette[9]);
                    g.drawRect(x + 2, rowY - 1, w - 4, LINE_HEIGHT);
                }
                this.drawCell(g, menu.values[i], x + 4, rowY, 4, itemColors != null ? itemColors[i] : 16777215);
                row++;
            }
        }
        if (extraText >= 0) {
            this.drawCell(g, extraText, x + 4, y + 3 + rows * LINE_HEIGHT, 4, 16777215);
        }
    }

    /**
     * Options come in pairs (sound, music, vibration, hints); the even entry shows while the option
     * is on. Leaving entering false first flips the highlighted pair's option.
     */
    private void applyToggleState(boolean entering) {
        Bitset menu = this.optionsMenu;
        if (!entering) {
            switch (menu.index / 2) {
                case 0:
                    this.soundOn = !this.soundOn;
                    break;
                case 1:
                    this.musicOn = !this.musicOn;
                    break;
                case 2:
                    this.vibrateOn = !this.vibrateOn;
                    break;
                default:
                    this.hintsOn = !this.hintsOn;
            }
            this.stopPlayer();
        }
        boolean[] on = {this.soundOn, this.musicOn, this.vibrateOn, this.hintsOn};
        for (int i = 0; i < 4; i++) {
            menu.setBit(234 + 2 * i, !on[i]);
            menu.setBit(235 + 2 * i, on[i]);
        }
        if (menu.bits[menu.index] != 0) {
            menu.index ^= 1;
        }
    }

    // An opaque panel with a frame.
    private void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(this.palette[8]);
        g.fillRect(x, y, w, h);
        g.setColor(this.palette[9]);
        g.drawRect(x, y, w, h);
    }

    private void showMenu(Bitset menu, int x, int y) {
        activeMenu = menu;
        menuX = x;
        menuY = y;
    }

    private static void clearScreen(Graphics graphics, int palette) {
        graphics.setColor(palette);
        graphics.fillRect(0, 0, 208, 208);
    }

    private void loadText(String path, int num, int[] colors, int blankLines, int blankCells) throws Exception {
        colorTable = colors;
        imageBase = num;
        sb = new StringBuffer(10);
        loadData(path, blankLines, blankCells);
        loadFont();
    }

    private static final int LINE_HEIGHT = 12;

    private static final int CELLS_PER_SHEET = 30;

    private void loadData(String path, int blankLines, int blankCells) throws Exception {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        codeMarker = (byte) (dis.readByte() - 1);
        short textLength = dis.readShort();
        short itemsLength = dis.readShort();
        firstBlankCell = dis.readShort();
        // Cells from firstBlankCell on are blank 30-byte slots appended after the loaded text, for
        // writing at run time.
        int cellCount = firstBlankCell + blankCells;
        textBuffer = new byte[textLength + blankCells * CELLS_PER_SHEET];
        cellOffsets = new short[cellCount];
        cellLengths = new byte[cellCount];

        short offset = 0;
        int i;
        for (i = 0; i < firstBlankCell; i++) {
            cellOffsets[i] = offset;
            cellLengths[i] = dis.readByte();
            for (int j = 0; j < cellLengths[i]; j++) {
                textBuffer[offset++] = dis.readByte();
            }
        }
        for (i = 0; i < blankCells; i++) {
            cellOffsets[firstBlankCell + i] = offset;
            cellLengths[firstBlankCell + i] = (byte) CELLS_PER_SHEET;
            offset += CELLS_PER_SHEET;
        }

        firstBlankLine = dis.readShort();
        // Lines from firstBlankLine on get 30 slots each, all -1. drawRow skips -1 slots.
        int itemCount = firstBlankLine + blankLines;
        lineStarts = new short[itemCount];
        itemLengths = new byte[itemCount];
        lineItems = new short[itemsLength + blankLines * CELLS_PER_SHEET];
        short itemOffset = 0;
        for (i = 0; i < firstBlankLine; i++) {
            lineStarts[i] = itemOffset;
            itemLengths[i] = (byte) (dis.readByte() & 0xff);
            for (int j = 0; j < itemLengths[i]; j++) {
                lineItems[itemOffset++] = dis.readShort();
            }
        }
        for (i = 0; i < blankLines; i++) {
            lineStarts[firstBlankLine + i] = itemOffset;
            itemLengths[firstBlankLine + i] = (byte) CELLS_PER_SHEET;
            for (int j = 0; j < itemLengths[firstBlankLine + i]; j++) {
                lineItems[itemOffset++] = -1;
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
        if ((hAlign & 4) == 0) {
            int span = measureRange(line, startItem, endItem);
            if ((hAlign & 8) != 0) {
                offset = span;
            } else if ((hAlign & 1) != 0) {
                offset = span / 2 + 1;
            }
        }
        if (g != null) {
            g.setColor(color);
        }
        int width = 0;
        for (int i = startItem; i < endItem; i++) {
            if (lineItems[lineStarts[line] + i] >= 0) {
                if (width > 0) {
                    width += 4;
                }
                int w = drawItem(g, lineItems[lineStarts[line] + i], startPos, x + width - offset, y);
                // An item that draws nothing takes back the gap added before it, if one was.
                if (w <= 0) {
                    if (width > 0) {
                        width -= 4;
                    }
                }
                width += w;
                startPos = 0;
            }
        }
        return width;
    }

    private int drawItem(Graphics g, int index, int startPos, int x, int y) {
        return drawChars(g, textBuffer, cellOffsets[index] + startPos, cellOffsets[index] + cellLengths[index], x, y);
    }

    // 127 is a 4 pixel space, 126 ends the text
    private int drawChars(Graphics g, byte[] buffer, int startPos, int endPos, int x, int y) {
        int x2 = 0;
        for (int j = startPos; j < endPos; j++) {
            byte ch = buffer[j];
            if (ch == 127) {
                x2 += 4;
            } else if (ch == codeMarker) {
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
        if (i == 127) {
            return 4;
        }
        if (g != null) {
            for (int j = 0; j < glyphData[glyphOffsets[i]]; j++) {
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
        int len = cellLengths[src];
        for (int j = len - 1; j >= 0; j--) {
            if (textBuffer[off + j] == codeMarker && j + 1 < len && textBuffer[off + j + 1] < 8) {
                color = colorTable[textBuffer[off + j + 1]];
                break;
            }
        }
        return color;
    }

    // Draws wrapped lines until maxHeight is passed; returns the item to go on from, or -1 when all were drawn.
    private short drawTextBox(Graphics g, int src, int startItem, int xOffset, int y, int boxWidth, int maxHeight, int hAlign, int fallbackColor) {
        int lineY = 0;
        int ti;
        for (ti = startItem - 1; ti >= 0; ti--) {
            int cell = lineItems[lineStarts[src] + ti];
            int c = cell < 0 ? -1 : findColor(cell);
            if (c >= 0) { fallbackColor = c; break; }
        }
        if (g != null) g.setColor(fallbackColor);
        while (lineY <= maxHeight) {
            int beforeLine = startItem;
            startItem = findLineEnd(src, startItem, boxWidth);
            ti = 16777215;
            if (g != null) ti = g.getColor();
            drawRow(g, src, beforeLine, ti, 0, startItem, xOffset, y + lineY, hAlign);
            lineY += LINE_HEIGHT;
            if (startItem >= itemLengths[src]) return -1;
        }
        return (short)startItem;
    }

    private int findLineEnd(int src, int startItem, int boxWidth) {
        int cur = 0;
        int j = startItem;
        while (j < itemLengths[src]) {
            // The 4 pixel gap is counted before every drawn item but the first on the line,
            // matching drawRow's spacing; empty (-1) slots take none.
            if (cur > 0 && lineItems[lineStarts[src] + j] >= 0) cur += 4;
            cur += measureItem(lineItems[lineStarts[src] + j], 0);
            if (cur > boxWidth) return j;
            if (j > startItem && lineItems[lineStarts[src] + j - 1] >= 0) {
                int prevCell = lineItems[lineStarts[src] + j - 1];
                if (textBuffer[cellOffsets[prevCell] + cellLengths[prevCell] - 1] == codeMarker) return j;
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
            if (next == start) break;
            count++;
            start = next;
        }
        return count;
    }

    private int writeNumber(int index, int pos, int value, boolean showSign, byte terminator) {
        if (showSign) {
            textBuffer[cellOffsets[index] + pos] = (byte) (value < 0 ? 11 : 10);
            pos++;
        }
        sb.delete(0, sb.length());
        sb.append(Math.abs(value));
        int i;
        for (i = 0; i < sb.length() && pos + i < cellLengths[index]; i++) {
            textBuffer[cellOffsets[index] + pos + i] = (byte) (sb.charAt(i) - 48);
        }
        if (pos + i < cellLengths[index]) {
            textBuffer[cellOffsets[index] + pos + i] = terminator;
        }
        return showSign ? sb.length() + 2 : sb.length() + 1;
    }

    private int appendItems(int index, int dstIndex, int dstPos, byte terminator) {
        int i;
        int j = -1;
        for (i = 0; i < itemLengths[index]; i++) {
            short cell = lineItems[lineStarts[index] + i];
            if (cell < 0) {
                continue;
            }
            dstPos += j + 1;
            for (j = 0; j < cellLengths[cell] && dstPos + j < cellLengths[dstIndex]; j++) {
                textBuffer[cellOffsets[dstIndex] + dstPos + j] = textBuffer[cellOffsets[cell] + j];
            }
            if (dstPos + j < cellLengths[dstIndex]) {
                textBuffer[cellOffsets[dstIndex] + dstPos + j] = 127;
            }
        }
        if (dstPos + j < cellLengths[dstIndex]) {
            textBuffer[cellOffsets[dstIndex] + dstPos + j] = terminator;
        }
        return dstPos + j + 1;
    }

    private void copyItemRefs(int src, int dst) {
        int i;
        for (i = 0; i < itemLengths[src] && i < itemLengths[dst]; i++) {
            lineItems[lineStarts[dst] + i] = lineItems[lineStarts[src] + i];
        }
        for (; i < itemLengths[dst]; i++) {
            lineItems[lineStarts[dst] + i] = -1;
        }
    }

    private void fillRange(int index, byte ch, int start, int len, byte terminator) {
        int i;
        for (i = 0; i < len; i++) {
            if (start + i >= cellLengths[index]) {
                return;
            }
            textBuffer[cellOffsets[index] + start + i] = ch;
        }
        if (start + i < cellLengths[index]) {
            textBuffer[cellOffsets[index] + start + i] = terminator;
        }
    }

    private void writeDigits(String s, int dstIndex, int dstRow, int pos, byte terminator) {
        int i = 0;
        int dstCell = lineItems[lineStarts[dstIndex] + dstRow];
        for (i = 0; i < s.length() && pos + i < cellLengths[dstCell] - 1; i++) {
            char c = s.charAt(i);
            byte b = 43;
            if (c >= 48 && c <= 57) {
                b = (byte) (c - 48);
            }
            textBuffer[cellOffsets[dstCell] + pos + i] = b;
        }
        textBuffer[cellOffsets[dstCell] + pos + i] = terminator;
    }

}
