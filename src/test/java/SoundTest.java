import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** Sound effects and music reach MicroEmulator's players, and are skipped while switched off. */
public class SoundTest {

    Board b;

    /** A track has been started once its player runs or, at its end, has closed. */
    boolean started(int track) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            int state = b.players[track].getState();
            if (state == Player.STARTED || state == Player.CLOSED) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Selects the unit on (x,1) and moves it one tile down: the move sound, track 1. */
    void moveUnit(int x) throws Exception {
        Game.cursorTo(x, 1);
        Game.press(Game.FIRE);
        Game.cursorTo(x, 2);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(502, 5000));
        Game.press(Game.SOFT2);
    }

    @Test
    public void soundsAndMusicPlayUnlessSwitchedOff() throws Exception {
        b = Game.start();
        // The players are the emulator's own classes. They open only because a mixer is available.
        assertTrue(b.players[1].getClass().getName().startsWith("javax.microedition.media."));
        b.soundOn = false;
        b.musicOn = false;
        Game.newGame();
        moveUnit(2);
        // With sound off, the move does not start track 1.
        assertTrue(!started(1));
        b.soundOn = true;
        moveUnit(2);
        assertTrue(started(1));
        assertEquals(1, b.currentTrack);
        // the camp's music waits until music is switched on in its options
        Game.camp(2);
        assertTrue(!started(13));
        // Entry 247 opens the camp options. DOWN then FIRE there switches music on.
        while (b.campMenu.values[b.campMenu.index] != 247) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(b.musicOn);
        Game.press(Game.SOFT2);
        // SOFT2 leaves the options and returns to the camp screen, 507.
        assertEquals(507, b.screenState);
        assertTrue(started(13));
        assertEquals(13, b.currentTrack);
    }
}
