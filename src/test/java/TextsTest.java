import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and About scroll; the objectives screen and the unit status pages open and close. */
public class TextsTest {

    Board b;

    void scrollToTheEnd(int entry, int screen) throws Exception {
        Game.mainMenu();
        while (b.actionMenu.values[b.actionMenu.index] != entry) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals(screen, b.screenState);
        assertEquals(0, b.cursorPos);
        assertTrue(b.cursorMax > 0);
        // held down, the text scrolls a line a frame and stops at its end
        b.keyPressed(Game.DOWN);
        Thread.sleep(3000);
        b.keyReleased(Game.DOWN);
        assertEquals(b.cursorMax, b.cursorPos);
        Game.press(Game.UP);
        assertTrue(b.cursorPos < b.cursorMax);
        Game.press(Game.SOFT2);
        assertEquals(60, b.screenState);
    }

    @Test
    public void helpAndAboutScroll() throws Exception {
        b = Game.start();
        scrollToTheEnd(216, 62);
        scrollToTheEnd(217, 63);
    }

    @Test
    public void objectivesAndUnitStatusOpenAndClose() throws Exception {
        Game.newGame();
        b = Game.board;
        // map menu, information, objectives
        Game.press(Game.SOFT1);
        while (b.titleSeq.values[b.titleSeq.index] != 224) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals(67, b.screenState);
        Game.press(Game.FIRE);
        assertEquals(210, b.screenState);
        assertEquals(502, b.drawCommands[16][2][1]);
        Game.press(Game.SOFT2);
        assertEquals(29, b.screenState);
        // the unit sheet: its three pages, then the next unit
        Game.cursorTo(2, 1);
        Game.press(Game.ZERO);
        assertEquals(506, b.screenState);
        assertEquals(1, b.activeUnit);
        assertEquals(2, b.subMenu);
        Game.press(Game.LEFT);
        assertEquals(1, b.subMenu);
        Game.press(Game.LEFT);
        assertEquals(0, b.subMenu);
        Game.press(Game.SOFT1);
        assertEquals(0, b.activeUnit);
        Game.press(Game.SOFT2);
        assertEquals(29, b.screenState);
    }
}
