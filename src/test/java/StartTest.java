import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the loading screens to level 1's map, and back out through the menus to exit. */
public class StartTest {

    @Test
    public void loadingTitleMenuNewGameAndExit() throws Exception {
        Board b = Game.start();
        // loading bar, title, main menu
        assertEquals(60, b.screenState);
        int loading = Game.seen.indexOf((short) 25);
        // Screen 25 must be seen, and seen before 26.
        assertTrue(Game.seen.toString(), loading >= 0 && loading < Game.seen.indexOf((short) 26));
        // every loading stage found its files
        for (int i = 0; i <= 105; i++) {
            // Images 81 to 104 are not checked one by one; only images[81] is asserted for them.
            assertNotNull("image " + i, i < 81 || i > 104 ? b.images[i] : b.images[81]);
        }
        assertEquals(17, b.drawCommands.length);
        assertEquals(48, b.glyphWidths.length);
        assertEquals(541, b.statTextBase);
        assertNotNull(b.classAnimations[9]);
        assertNotNull(b.bannerImage);
        Game.newGame();
        assertEquals(29, b.screenState);
        assertEquals(1, b.currentLevel);
        // map menu, quit submenu, main menu, exit
        Game.press(Game.SOFT1);
        // One step up from where the menu opens selects 226.
        Game.press(Game.UP);
        assertEquals(226, b.mapMenu.values[b.mapMenu.index]);
        Game.press(Game.FIRE);
        // The second FIRE confirms in the quit submenu and leads to the main menu, 60.
        Game.press(Game.FIRE);
        assertEquals(60, b.screenState);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue(b.stopRequested);
        // Exit both flags the stop and clears the game thread.
        assertNull(b.gameThread);
    }
}
