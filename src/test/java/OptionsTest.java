import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.Test;

/** The options menu: each pair toggles its option, shows its state and is kept over a restart. */
public class OptionsTest {

    @Test
    public void everyOptionTogglesShowsItsStateAndIsKept() throws Exception {
        Board b = Game.start();
        // start() turned hints off. It is set on again so this test can see it toggled.
        b.hintsOn = true;
        Game.mainMenu();
        // main menu: new game, options (continue and load are hidden without saves)
        Game.press(Game.DOWN);
        assertEquals(215, b.mainMenu.values[b.mainMenu.index]);
        Game.press(Game.FIRE);
        assertEquals(61, b.screenState);
        // every option starts on: the even entry of each pair shows
        for (int pair = 0; pair < 4; pair++) {
            // Bit 2*pair set hides the even entry. Ids 234 + 2*pair and 235 + 2*pair are the on
            // and off halves.
            assertEquals(0, b.optionsMenu.bits[2 * pair]);
            assertEquals(234 + 2 * pair, b.optionsMenu.values[b.optionsMenu.index]);
            Game.press(Game.FIRE);
            // the pair shows its other half, still highlighted
            assertEquals(1, b.optionsMenu.bits[2 * pair]);
            assertEquals(235 + 2 * pair, b.optionsMenu.values[b.optionsMenu.index]);
            // DOWN skips the hidden half and lands on the next pair.
            Game.press(Game.DOWN);
        }
        boolean[] off = {b.soundOn, b.musicOn, b.vibrateOn, b.hintsOn};
        assertEquals("[false, false, false, false]", java.util.Arrays.toString(off));
        Game.press(Game.SOFT2);
        assertEquals(60, b.screenState);
        // a restart reads the options back from the record store
        b.soundOn = b.musicOn = b.vibrateOn = b.hintsOn = true;
        Method load = Board.class.getDeclaredMethod("loadOptions");
        load.setAccessible(true);
        Game.paused(() -> {
            try {
                load.invoke(b);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        boolean[] kept = {b.soundOn, b.musicOn, b.vibrateOn, b.hintsOn};
        assertEquals("[false, false, false, false]", java.util.Arrays.toString(kept));
        // The options menu opens again with the first pair's off half, 235, showing.
        Game.press(Game.FIRE);
        assertEquals(1, b.optionsMenu.bits[0]);
        assertEquals(235, b.optionsMenu.values[b.optionsMenu.index]);
    }

    @Test
    public void fillSetsEverySlotOfAMenuWithoutAnIdBase() {
        // like the weapon and item menus, whose entries get their text ids later
        Bitset menu = new Bitset(3);
        // fill(true) sets every slot and leaves freeCount at 0. fill(false) frees all 3.
        menu.fill(true);
        assertEquals("[1, 1, 1]", java.util.Arrays.toString(menu.bits));
        assertEquals(0, menu.freeCount);
        menu.fill(false);
        assertEquals("[0, 0, 0]", java.util.Arrays.toString(menu.bits));
        assertEquals(3, menu.freeCount);
    }
}
