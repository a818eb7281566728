import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** Help and About scroll; the objectives screen and the unit status pages open and close. */
public class TextsTest {

    Board b;

    void scrollToTheEnd(int entry, int screen) throws Exception {
        Game.mainMenu();
        while (b.mainMenu.values[b.mainMenu.index] != entry) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals(screen, b.screenState);
        assertEquals(0, b.cursorPos);
        assertTrue(b.cursorMax > 0);
        // held down, the text scrolls a line a frame and stops at its end
        b.keyPressed(Game.DOWN);
        // Three seconds of held frames must be enough to reach cursorMax. A longer text would fail
        // the next assert.
        Thread.sleep(3000);
        b.keyReleased(Game.DOWN);
        // The position stops at cursorMax instead of passing it.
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
        while (b.mapMenu.values[b.mapMenu.index] != 224) {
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

    /** Calls one of Board's text engine methods by name. */
    Object call(String name, Object... args) {
        try {
            for (Method m : Board.class.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m.invoke(b, args);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new AssertionError(name + " threw " + e.getCause(), e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + name);
    }

    /** Puts the bytes at the start of a 30 byte cell written at run time, the rest blank. */
    void write(int cell, int... bytes) {
        java.util.Arrays.fill(b.textBuffer, b.cellOffsets[cell], b.cellOffsets[cell] + 30, (byte) 126);
        for (int i = 0; i < bytes.length; i++) {
            b.textBuffer[b.cellOffsets[cell] + i] = (byte) bytes[i];
        }
    }

    /** Fills the first slots of a line built at run time; the rest stay empty (-1). */
    void slots(int line, int... cells) {
        java.util.Arrays.fill(b.lineItems, b.lineStarts[line], b.lineStarts[line] + 30, (short) -1);
        for (int i = 0; i < cells.length; i++) {
            b.lineItems[b.lineStarts[line] + i] = (short) cells[i];
        }
    }

    String cellText(int cell, int length) {
        int at = b.cellOffsets[cell];
        return java.util.Arrays.toString(java.util.Arrays.copyOfRange(b.textBuffer, at, at + length));
    }

    /** Runs the case with the text engine paused, then puts its texts back. */
    void withTexts(Runnable test) throws Exception {
        b = Game.start();
        // Copies are taken before the test writes. The finally block restores them even when an
        // assert fails, so later cases see the original texts.
        byte[] text = b.textBuffer.clone();
        short[] slots = b.lineItems.clone();
        Game.paused(() -> {
            try {
                test.run();
            } finally {
                System.arraycopy(text, 0, b.textBuffer, 0, text.length);
                System.arraycopy(slots, 0, b.lineItems, 0, slots.length);
            }
        });
    }

    @Test
    public void emptySlotsTakeNoRoomInALine() throws Exception {
        withTexts(() -> {
            // The last line and the last three cells serve as scratch space; withTexts puts them
            // back.
            int line = b.lineStarts.length - 1;
            int a = b.cellOffsets.length - 3, blank = a + 1, c = a + 2;
            write(a, 1, 2);
            write(blank);
            write(c, 3);
            slots(line, a, -1, c);
            int width = (Integer) call("measureRange", line, 0, 30);
            // a box just as wide as the line holds it on one row
            assertEquals(30, call("findLineEnd", line, 0, width));
            assertEquals(1, call("countLines", line, width));
            // a box continued after the empty slot looks back for its colour
            assertEquals((short) -1, call("drawTextBox", null, line, 2, 0, 0, 200, 24, 4, 0xFFFFFF));
            // an empty slot then an item that draws nothing: the next item starts the row
            slots(line, -1, blank, c);
            // Measuring only slot 2 (c) gives the same width as the whole line, so the -1 slot and
            // the blank cell add nothing.
            assertEquals(call("measureRange", line, 2, 3), call("measureRange", line, 0, 30));
        });
    }

    @Test
    public void writesStayInsideTheirCell() throws Exception {
        withTexts(() -> {
            int line = b.lineStarts.length - 1;
            int full = b.cellOffsets.length - 3, cell = full + 1, next = full + 2;
            write(next, 5, 5, 5, 5, 5, 5);
            // items are joined with 127 and the empty slot is skipped
            slots(line, 0, -1, 1);
            // Two items, one 127 joiner and one closing 126. For example, lengths 3 and 4 give 9.
            int length = b.cellLengths[0] + b.cellLengths[1] + 2;
            assertEquals(length, call("appendItems", line, cell, 0, (byte) 126));
            byte[] joined = new byte[length];
            System.arraycopy(b.textBuffer, b.cellOffsets[0], joined, 0, b.cellLengths[0]);
            joined[b.cellLengths[0]] = 127;
            System.arraycopy(b.textBuffer, b.cellOffsets[1], joined, b.cellLengths[0] + 1, b.cellLengths[1]);
            joined[length - 1] = 126;
            assertEquals(java.util.Arrays.toString(joined), cellText(cell, length));
            // text that fills the cell, a number, a run of one glyph and digits that reach its end
            java.util.Arrays.fill(b.textBuffer, b.cellOffsets[full], b.cellOffsets[full] + 30, (byte) 1);
            slots(line, full);
            call("appendItems", line, cell, 0, (byte) 126);
            assertEquals(cellText(full, 30), cellText(cell, 30));
            // 26 plus four digits and 20 plus 10 both end exactly at byte 30 of the cell.
            call("writeNumber", cell, 26, 1234, false, (byte) 126);
            call("fillRange", cell, (byte) 11, 20, 10, (byte) 126);
            slots(line, cell);
            call("writeDigits", "123456789012345678901234567890", line, 0, 5, (byte) 126);
            // The digits start at byte 5 and stop at byte 28. Byte 29 keeps the 126, so only 24 of
            // the 30 digits are written.
            assertEquals("[1, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 126]",
                    cellText(cell, 30));
            // The cell after the scratch cell still holds its six 5s.
            assertEquals("[5, 5, 5, 5, 5, 5]", cellText(next, 6));
        });
    }
}
