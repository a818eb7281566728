import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The options menu: each entry toggles its option, shows its state and is saved on leaving. */
public class OptionsTest {

    static int savedByte(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("OpSt", false);
        try {
            return store.getRecord(1)[index];
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void soundToggleIsShownAndSaved() throws Exception {
        Board b = Game.start();
        Game.mainMenu();
        // main menu: new game, options (continue and load are hidden without saves)
        Game.press(Game.DOWN);
        assertEquals(215, b.actionMenu.values[b.actionMenu.index]);
        Game.press(Game.FIRE);
        assertEquals(61, b.screenState);
        boolean sound = b.soundOn;
        assertEquals(sound ? 234 : 235, b.cursorLayer.values[b.cursorLayer.index]);
        Game.press(Game.FIRE);
        assertEquals(!sound, b.soundOn);
        // the pair shows its other half, highlighted
        assertEquals(sound ? 235 : 234, b.cursorLayer.values[b.cursorLayer.index]);
        assertEquals(sound ? 1 : 0, b.cursorLayer.bits[0]);
        Game.press(Game.SOFT2);
        assertEquals(60, b.screenState);
        assertEquals(sound ? 0 : 1, savedByte(0));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT2);
        assertTrue(b.soundOn == sound);
    }
}
