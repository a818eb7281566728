import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode, in this process, and drives its Board
 * with key presses held for a few frames, as a player would.
 */
final class Game {

    /**
     * Arrows and soft keys use negative key codes. STAR, HASH and ZERO are the character codes of
     * '*', '#' and '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static final int STAR = 42, HASH = 35, ZERO = 48;

    static Board board;
    /** The screens the game showed, in order, while start waited for the main menu. */
    static final java.util.List<Short> seen = new java.util.ArrayList<>();

    static synchronized Board start() throws Exception {
        // Only the first call starts the MIDlet. Later calls, from every test, reuse the same
        // running Board.
        if (board == null) {
            // Started in this process with the system class loader, so GM and Board here are the
            // classes the MIDlet runs.
            Headless.main(new String[] {"--usesystemclassloader", "GM"});
            while (GM.instance == null) {
                Thread.sleep(20);
            }
            board = GM.instance.world;
            // Waits up to about 20 seconds (4000 x 5 ms) for the main menu, 60.
            for (int i = 0; i < 4000 && board.screenState != 60; i++) {
                // Only changes of screen are kept, so the failure message stays short.
                if (seen.isEmpty() || seen.get(seen.size() - 1) != board.screenState) {
                    seen.add(board.screenState);
                }
                Thread.sleep(5);
            }
            if (board.screenState != 60) {
                throw new AssertionError("no main menu, screens " + seen);
            }
            // the tips that open once on each screen's first visit are left to OptionsTest
            board.hintsOn = false;
        }
        return board;
    }

    static void press(int keyCode) throws InterruptedException {
        board.keyPressed(keyCode);
        // Held 130 ms, the key is seen as down over a few frames and released before the next
        // press.
        Thread.sleep(130);
        board.keyReleased(keyCode);
        Thread.sleep(130);
    }

    /**
     * Returns whether the screen showed. The callers assert on it.
     */
    static boolean waitFor(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (board.screenState != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return board.screenState == screen;
    }

    /** Runs the action between two frames of the game loop. */
    static void paused(Runnable action) throws InterruptedException {
        board.paused = true;
        // The sleep lets the frame in progress finish before the action runs. finally resumes the
        // loop even when the action throws.
        Thread.sleep(150);
        try {
            action.run();
        } finally {
            board.paused = false;
        }
    }

    static void mainMenu() throws InterruptedException {
        paused(() -> {
            // Any open box is closed first, so the main menu takes the keys.
            board.overlayMode = 0;
            board.setMenu((short) 60);
        });
    }

    /** New game from the main menu, through level 1's intro, to the player's turn on the map. */
    static void newGame() throws Exception {
        start();
        mainMenu();
        press(FIRE);
        // 66 is the difficulty choice. The FIRE below takes the first difficulty.
        if (!waitFor(66, 3000)) {
            throw new AssertionError("no difficulty choice, screen " + board.screenState);
        }
        press(FIRE);
        playersTurn();
    }

    /** Answers dialogues, notices and hints with the back key until the player's turn on the map. */
    static void playersTurn() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // 29 with no box and army 0 is the player's turn on the map.
        while (!(board.screenState == 29 && board.overlayMode == 0 && board.activeArmy == 0)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no map, screen " + board.screenState);
            }
            // Screen 35 is also left with SOFT2.
            if (board.overlayMode != 0 || board.screenState == 35) {
                press(SOFT2);
            } else {
                Thread.sleep(50);
            }
        }
    }

    /** Every dialogue line and notice that playUntil answered. */
    static final java.util.Set<Integer> notices = new java.util.HashSet<>();

    /** The attacker moves to (x,y) and attacks unit 20, put beside it, with the given rolls. */
    static void attack(Player attacker, int x, int y, int... rolls) throws Exception {
        // Unit 20 stands right of the destination tile.
        paused(() -> place(board.units[20], x + 1, y));
        cursorTo(attacker.stats[1], attacker.stats[2]);
        press(FIRE);
        cursorTo(x, y);
        press(FIRE);
        if (!waitFor(502, 5000)) {
            throw new AssertionError("no command menu, screen " + board.screenState);
        }
        // The rolls are set once the command menu shows. The four FIREs choose attack, the target,
        // confirm the forecast and start the battle.
        board.random = BattleTest.rolls(rolls);
        for (int i = 0; i < 4; i++) {
            press(FIRE);
        }
    }

    /** Plays on, answering every box with the back key, until the screen shows. */
    static void playUntil(int screen) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(board.screenState == screen && board.overlayMode == 0) && System.currentTimeMillis() < end) {
            if (board.overlayMode != 0) {
                // Text ids and dialogue positions go into the one set.
                notices.add((int) board.overlayText);
                notices.add((int) board.cursorPos);
            }
            if (board.overlayMode != 0 || board.screenState == 100) {
                press(SOFT2);
            }
            Thread.sleep(20);
        }
        if (board.screenState != screen) {
            throw new AssertionError("screen " + board.screenState + " instead of " + screen);
        }
    }

    /** A new game whose first battle is won at once, leading to the given level's camp. */
    static void camp(int level) throws Exception {
        newGame();
        // One below the wanted level, since winning this battle moves on to the next.
        board.currentLevel = level - 1;
        // With 1 left, the first hit wins the battle.
        board.units[20].stats[22] = 1;
        // Rolls: a hit, no critical, no block.
        attack(board.units[1], 3, 1, 0, 99, 99);
        playUntil(507);
    }

    /** Deletes the quick save and the full save, as on a new phone. */
    static void forgetSaves() {
        for (String name : new String[] {"PlSt", "GmSt", "AdSt"}) {
            try {
                javax.microedition.rms.RecordStore.deleteRecordStore(name);
            } catch (Exception none) {
                // not saved yet
            }
        }
    }

    /** Moves the cursor tile by tile with the arrow keys. */
    static void cursorTo(int x, int y) throws InterruptedException {
        // At most 40 steps, then the cursor counts as stuck.
        for (int i = 0; i < 40; i++) {
            int cx = Board.pixelToTileX(board.cursorX);
            int cy = Board.pixelToTileY(board.cursorY);
            if (cx == x && cy == y) {
                return;
            }
            // x is matched first, then y.
            int key = cx < x ? RIGHT : cx > x ? LEFT : cy < y ? DOWN : UP;
            board.keyPressed(key);
            // A 40 ms press moves one tile. A held key repeats.
            Thread.sleep(40);
            board.keyReleased(key);
            Thread.sleep(120);
        }
        throw new AssertionError("cursor stuck");
    }

    /** Puts a unit on a tile the way a respawn does. */
    static void place(Player unit, int x, int y) {
        // The unit leaves its old tile before its coordinates change, then setState(0) puts it
        // back on the map.
        unit.setTile((short) -1);
        unit.stats[1] = (short) x;
        unit.stats[2] = (short) y;
        unit.setState((short) 0);
    }
}
