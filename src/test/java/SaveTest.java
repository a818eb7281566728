import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saving from the map menu and the camp; Load game and Continue from the main menu. */
public class SaveTest {

    Board b;

    /**
     * Opens the map menu and steps down until the entry with this id is selected. The entry must
     * be present, or DOWN is pressed without end.
     */
    void mapMenu(int id) throws Exception {
        Game.press(Game.SOFT1);
        while (b.mapMenu.values[b.mapMenu.index] != id) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /**
     * Waits up to 10 s for the map with no overlay. Each overlay in mode 2 has its text recorded
     * in Game.notices and is closed with SOFT2. After the time runs out the assert fails.
     */
    void waitUntilMap() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!(b.screenState == 29 && b.overlayMode == 0) && System.currentTimeMillis() < end) {
            if (b.overlayMode == 2) {
                Game.notices.add((int) b.overlayText);
                Game.press(Game.SOFT2);
            }
            Thread.sleep(20);
        }
        assertEquals(29, b.screenState);
    }

    @Test
    public void mapSaveAsksBeforeOverwritingAndLoadRestores() throws Exception {
        Game.newGame();
        b = Game.board;
        // no save yet: the main menu hid Continue and Load, the map menu hides Load
        assertEquals(1, b.mainMenu.bits[213 - 212]);
        assertEquals(1, b.mainMenu.bits[214 - 212]);
        mapMenu(222);
        waitUntilMap();
        assertTrue(Game.notices.contains(529));
        assertEquals(1, b.fullSaveLevel);
        Game.press(Game.SOFT1);
        // The map menu's bits start at 219, so Load (223) is bits[4]. It is shown (0) once a save
        // exists.
        assertEquals(0, b.mapMenu.bits[223 - 219]);
        Game.press(Game.SOFT2);
        // a second save asks first; the back key keeps the old save
        Game.paused(() -> Game.place(b.units[1], 5, 5));
        b.gold = 7;
        mapMenu(222);
        // Overlay mode 4 with text 531 is the question asked before overwriting.
        assertEquals(4, b.overlayMode);
        assertEquals(531, b.overlayText);
        Game.press(Game.SOFT2);
        waitUntilMap();
        mapMenu(223);
        waitUntilMap();
        // These are the values from the first save, not from the move to (5,5) or the gold set to
        // 7.
        assertEquals(2, b.units[1].stats[1]);
        assertEquals(1, b.units[1].stats[2]);
        assertEquals(1, b.boardData[2][1][1]);
        assertEquals(100, b.gold);
        // now the left soft key confirms the overwrite
        Game.paused(() -> Game.place(b.units[1], 5, 5));
        mapMenu(222);
        Game.press(Game.SOFT1);
        waitUntilMap();
        Game.paused(() -> Game.place(b.units[1], 6, 6));
        mapMenu(223);
        waitUntilMap();
        // 5 means the confirmed save kept (5,5), not the later move to (6,6).
        assertEquals(5, b.units[1].stats[1]);
    }

    @Test
    public void campSaveThenContinueAndLoadFromTheMainMenu() throws Exception {
        Game.camp(2);
        b = Game.board;
        int gold = b.gold;
        int items = b.allEntries.size();
        while (b.campMenu.values[b.campMenu.index] != 246) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        if (b.overlayMode == 4) {
            // the other test's save is overwritten
            Game.press(Game.SOFT1);
        }
        Game.playUntil(507);
        assertEquals(2, b.fullSaveLevel);
        Game.mainMenu();
        assertEquals(0, b.mainMenu.bits[213 - 212]);
        assertEquals(0, b.mainMenu.bits[214 - 212]);
        // Continue: the quick save made when level 2 began
        Game.press(Game.DOWN);
        assertEquals(213, b.mainMenu.values[b.mainMenu.index]);
        Game.press(Game.FIRE);
        Game.playUntil(507);
        assertEquals(2, b.currentLevel);
        assertEquals(3, b.armies[0].count);
        // Load game: the camp as it was saved
        b.gold = 1;
        Game.mainMenu();
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(214, b.mainMenu.values[b.mainMenu.index]);
        Game.press(Game.FIRE);
        Game.playUntil(507);
        assertEquals(gold, b.gold);
        assertEquals(items, b.allEntries.size());
        assertEquals(2, b.currentLevel);
    }
}
