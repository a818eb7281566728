import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;

/** A level's win rule leads on to the next level, its lose rule back to the start; 18 is the last. */
public class WinLoseTest {

    Board b;
    Set<Integer> notices = new HashSet<>();

    @Before
    public void level1WithoutSaves() throws Exception {
        Game.start();
        Game.forgetSaves();
        Game.newGame();
        b = Game.board;
    }

    /** Unit 1 attacks unit 20 with the given rolls. */
    void attack(Player attacker, int x, int y, int... rolls) throws Exception {
        Game.paused(() -> Game.place(b.units[20], x + 1, y));
        Game.cursorTo(attacker.stats[1], attacker.stats[2]);
        Game.press(Game.FIRE);
        Game.cursorTo(x, y);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(502, 5000));
        b.random = BattleTest.rolls(rolls);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.FIRE);
        }
    }

    /** Plays on, answering every box with the back key, until the screen shows. */
    void playUntil(int screen) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(b.screenState == screen && b.overlayMode == 0) && System.currentTimeMillis() < end) {
            if (b.overlayMode != 0) {
                notices.add((int) b.menuTop);
                notices.add((int) b.cursorPos);
            }
            if (b.overlayMode != 0 || b.screenState == 100) {
                Game.press(Game.SOFT2);
            }
            Thread.sleep(20);
        }
        assertEquals(screen, b.screenState);
    }

    @Test
    public void victoryPlaysTheOutroSavesAndOpensTheNextLevel() throws Exception {
        b.units[20].stats[22] = 1;
        attack(b.units[1], 3, 1, 0, 99, 99);
        playUntil(507);
        assertTrue(notices.toString(), notices.contains(538) && notices.contains(285) && notices.contains(286));
        assertEquals(2, b.hoverX);
        assertEquals(2, b.hoverY);
        assertEquals(3, b.armies[0].count);
    }

    @Test
    public void defeatShowsItsNoticeAndStartsTheLevelAgain() throws Exception {
        // the required unit 0 misses and falls to the counter
        b.units[0].stats[22] = 1;
        attack(b.units[0], 2, 2, 99, 99, 0, 99);
        playUntil(29);
        assertTrue(notices.toString(), notices.contains(539));
        assertEquals(1, b.hoverX);
        assertEquals(0, b.units[0].stats[26]);
        assertEquals(20, b.units[0].stats[22]);
    }

    @Test
    public void winningLevel18EndsTheGame() throws Exception {
        b.hoverX = 17;
        b.units[20].stats[22] = 1;
        attack(b.units[1], 3, 1, 0, 99, 99);
        playUntil(507);
        assertEquals(18, b.hoverX);
        // start the battle; the enemies fall, which the next cursor step notices
        Game.press(Game.FIRE);
        Game.playersTurn();
        Game.paused(() -> {
            b.units[20].setState((short) 4);
            b.units[21].setState((short) 4);
        });
        Game.press(Game.LEFT);
        playUntil(60);
        assertTrue(notices.toString(), notices.contains(538) && notices.contains(480));
    }
}
