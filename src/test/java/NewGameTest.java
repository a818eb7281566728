import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** New game: the difficulty choice, level 1's intro script, then its battle. */
public class NewGameTest {

    @Test
    public void difficultyIntroScriptThenBattle() throws Exception {
        Board b = Game.start();
        Game.mainMenu();
        Game.press(Game.FIRE);
        assertEquals(66, b.screenState);
        // DOWN picks the second difficulty, index 1.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, b.difficulty);
        Set<Integer> dialogues = new HashSet<>();
        Set<String> cursor = new HashSet<>();
        Set<String> actor = new HashSet<>();
        Player walker = b.units[30];
        long end = System.currentTimeMillis() + 30000;
        // Cursor and actor tiles are sampled every 10 ms, so each step of the script is caught.
        while (!(b.screenState == 29 && b.overlayMode == 0 && b.activeArmy == 0) && System.currentTimeMillis() < end) {
            cursor.add(Board.pixelToTileX(b.cursorX) + "," + Board.pixelToTileY(b.cursorY));
            // Positions only count while the walker's stats[3] is 1.
            if (walker.stats[3] == 1) {
                actor.add(Board.pixelToTileX(walker.posX) + "," + Board.pixelToTileY(walker.posY));
            }
            if (b.overlayMode == 1) {
                // Mode 1 marks a dialogue, whose line is in cursorPos.
                dialogues.add((int) b.cursorPos);
                Game.press(Game.SOFT2);
            } else if (b.overlayMode != 0) {
                Game.press(Game.SOFT2);
            }
            Thread.sleep(10);
        }
        assertEquals(29, b.screenState);
        assertTrue(dialogues.contains(284));
        // the script moves the cursor to (5,5) and walks an actor from (3,3) to (5,3), then removes it
        assertTrue(cursor.contains("5,5"));
        assertTrue(actor.contains("3,3") && actor.contains("4,3") && actor.contains("5,3"));
        // The script leaves the walker in state 3 after it is removed.
        assertEquals(3, walker.stats[26]);
        // the battle: the player's units on the start positions, the enemy on its tile
        assertEquals(1, b.boardData[2][1][1]);
        assertEquals(0, b.boardData[1][1][1]);
        assertEquals(20, b.boardData[7][7][1]);
        assertEquals(1, b.currentLevel);
    }
}
