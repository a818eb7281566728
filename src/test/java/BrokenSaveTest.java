/*
 * Reproduces a save over a corrupt full save. A one-byte record goes into the "GmSt" store, the
 * private loadGame must fail on it, and then private saveGame must succeed. Both are called
 * through reflection inside one paused frame, and the store must end with a single record longer
 * than one byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** A full save over a record that failed to load; on its own, as that load leaves the game reset. */
public class BrokenSaveTest {

    @Test
    public void aSaveReplacesARecordThatFailedToLoad() throws Exception {
        Board b = Game.start();
        RecordStore broken = RecordStore.openRecordStore("GmSt", true);
        // One byte is too short for loadGame to read.
        broken.addRecord(new byte[] {0}, 0, 1);
        broken.closeRecordStore();
        Method load = Board.class.getDeclaredMethod("loadGame", boolean.class);
        Method save = Board.class.getDeclaredMethod("saveGame", boolean.class);
        load.setAccessible(true);
        save.setAccessible(true);
        Object[] results = new Object[2];
        Game.paused(() -> {
            try {
                b.fullSaveLevel = 1;
                results[0] = load.invoke(b, false);
                b.currentLevel = 1;
                results[1] = save.invoke(b, false);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertFalse((Boolean) results[0]);
        assertTrue((Boolean) results[1]);
        // the save took the broken record's place
        RecordStore saved = RecordStore.openRecordStore("GmSt", false);
        // Still one record, so the save overwrote the broken one instead of adding a second.
        assertEquals(1, saved.getNumRecords());
        assertTrue(saved.enumerateRecords(null, null, false).nextRecord().length > 1);
        saved.closeRecordStore();
    }
}
