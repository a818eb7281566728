import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A level's win rule leads on to the next level, its lose rule back to the start; 18 is the last. */
public class WinLoseTest {

    Board b;

    /**
     * Forgetting saves first keeps earlier tests' saves from changing what each case sees. Every
     * case starts on level 1.
     */
    @Before
    public void level1WithoutSaves() throws Exception {
        Game.start();
        Game.forgetSaves();
        Game.newGame();
        b = Game.board;
    }

    @Test
    public void victoryPlaysTheOutroSavesAndOpensTheNextLevel() throws Exception {
        // Unit 20's stat 22 is set to 1 before unit 1 attacks.
        b.units[20].stats[22] = 1;
        Game.attack(b.units[1], 3, 1, 0, 99, 99);
        Game.playUntil(507);
        assertTrue(Game.notices.toString(), Game.notices.contains(538) && Game.notices.contains(285) && Game.notices.contains(286));
        assertEquals(2, b.currentLevel);
        // The win made a quick save for the level it opened.
        assertEquals(2, b.quickSaveLevel);
        assertEquals(3, b.armies[0].count);
    }

    @Test
    public void defeatShowsItsNoticeAndStartsTheLevelAgain() throws Exception {
        // the required unit 0 misses and falls to the counter
        b.units[0].stats[22] = 1;
        Game.attack(b.units[0], 2, 2, 99, 99, 0, 99);
        Game.playUntil(29);
        assertTrue(Game.notices.toString(), Game.notices.contains(539));
        assertEquals(1, b.currentLevel);
        // The restart puts unit 0 back: stat 26 to 0 and stat 22 to 20.
        assertEquals(0, b.units[0].stats[26]);
        assertEquals(20, b.units[0].stats[22]);
    }

    @Test
    public void winningLevel18EndsTheGame() throws Exception {
        // Starting from 17, the win moves on to 18, the last level.
        b.currentLevel = 17;
        b.units[20].stats[22] = 1;
        Game.attack(b.units[1], 3, 1, 0, 99, 99);
        Game.playUntil(507);
        assertEquals(18, b.currentLevel);
        // start the battle; the enemies fall, which the next cursor step notices
        Game.press(Game.FIRE);
        Game.playersTurn();
        Game.paused(() -> {
            b.units[20].setState((short) 4);
            b.units[21].setState((short) 4);
        });
        Game.press(Game.LEFT);
        // After level 18 the game goes back to the main menu, 60, with notice 480.
        Game.playUntil(60);
        assertTrue(Game.notices.toString(), Game.notices.contains(538) && Game.notices.contains(480));
    }
}
