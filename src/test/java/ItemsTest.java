/*
 * Each test starts level 1 and acts through command, which selects a unit, moves it, waits for the
 * command menu (502), steps DOWN at most seven times to the wanted entry and confirms it. The
 * tests check a weapon swap between stats[16] and stats[17], a potion's heal and popup, and the
 * capture of the site on (8,8).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Swapping weapons, using an item and capturing a site through the unit's command menu. */
public class ItemsTest {

    Board b;

    @Before
    public void level1() throws Exception {
        Game.newGame();
        b = Game.board;
    }

    /** Moves the unit on (x,y) to (toX,toY) and picks the command menu entry. */
    void command(int x, int y, int toX, int toY, int entry) throws Exception {
        Game.cursorTo(x, y);
        Game.press(Game.FIRE);
        Game.cursorTo(toX, toY);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(502, 5000));
        // The bound keeps a missing entry from looping forever; the assertion below then fails
        // instead.
        for (int i = 0; i < 7 && b.unitCommandMenu.values[b.unitCommandMenu.index] != entry; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(entry, b.unitCommandMenu.values[b.unitCommandMenu.index]);
        Game.press(Game.FIRE);
    }

    @Test
    public void swapWeapons() throws Exception {
        Player unit = b.units[0];
        short sword = unit.stats[16];
        short bow = unit.stats[17];
        command(1, 1, 1, 2, 210);
        assertEquals(57, b.screenState);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(502, b.screenState);
        // The two weapon slots trade places.
        assertEquals(bow, unit.stats[16]);
        assertEquals(sword, unit.stats[17]);
        assertEquals(3, unit.equipment[0][0]);
    }

    @Test
    public void potionHealsWithAPopupAndIsUsedUp() throws Exception {
        Player unit = b.units[0];
        // Starting at 5 of 20 hp, half of the maximum (10) gives 15, and effectValue holds that 10
        // for the popup.
        unit.stats[22] = 5;
        command(1, 1, 1, 2, 211);
        assertEquals(58, b.screenState);
        Game.press(Game.FIRE);
        assertEquals(29, b.screenState);
        // 50% of the 20 hp the unit can have
        assertEquals(15, unit.stats[22]);
        assertEquals(71, unit.effectId);
        assertEquals(10, unit.effectValue);
        // The used potion empties slot 3.
        assertNull(unit.equipment[3]);
    }

    @Test
    public void capturedSiteChangesOwnerAndGivesItsBonus() throws Exception {
        Player unit = b.units[1];
        // (8,7) is one tile above the only site, which the level file places at (8,8).
        Game.paused(() -> Game.place(unit, 8, 7));
        // one weapon and no site under it: neither swap nor capture is offered
        Game.cursorTo(8, 7);
        Game.press(Game.FIRE);
        // The second FIRE on the unit's own tile is a move of zero steps, which opens the command
        // menu.
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(502, 5000));
        // bits is indexed by entry id minus 205, and a set bit marks swap (210) and capture (208)
        // as unavailable.
        assertEquals(1, b.unitCommandMenu.bits[210 - 205]);
        assertEquals(1, b.unitCommandMenu.bits[208 - 205]);
        Game.press(Game.SOFT2);
        int bonus = unit.modifiers[2];
        // Moving onto (8,8), the site tile, makes capture available.
        command(8, 7, 8, 8, 208);
        assertEquals(29, b.screenState);
        // slotData[site][3] holds the owning army: -1 at load, 0 once the player's army takes it.
        assertEquals(0, b.slotData[0][3]);
        assertEquals(bonus + 1, unit.modifiers[2]);
    }
}
