import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** Ending the turn: the computer's army captures and attacks, then the player's turn returns. */
public class EndTurnTest {

    Board b;

    /** Ends the turn from the map menu and plays until the player's turn, noting what happened. */
    Set<String> endTurn() throws Exception {
        Set<String> seen = new HashSet<>();
        Game.press(Game.SOFT1);
        Game.press(Game.DOWN);
        // 220 is the end-turn entry, one below the first in the map menu.
        assertEquals(220, b.mapMenu.values[b.mapMenu.index]);
        Game.press(Game.FIRE);
        long end = System.currentTimeMillis() + 60000;
        do {
            seen.add("screen " + b.screenState + " army " + b.activeArmy);
            if (b.overlayMode != 0) {
                seen.add("notice " + b.overlayText);
            }
            if (b.screenState == 100) {
                // the back key speeds the battle up
                Game.press(Game.SOFT2);
            }
            Thread.sleep(20);
        } while (!(b.screenState == 29 && b.activeArmy == 0 && b.overlayMode == 0) && System.currentTimeMillis() < end);
        return seen;
    }

    @Test
    public void computerArmyCapturesAttacksAndHandsTheTurnBack() throws Exception {
        Game.newGame();
        b = Game.board;
        Player unit = b.units[1];
        // (7,5) puts unit 1 near the enemy's start on (7,7), so the computer attacks it on the
        // second turn.
        Game.paused(() -> Game.place(unit, 7, 5));
        // the back key before every unit has acted only jumps to the next unit
        Game.press(Game.SOFT2);
        // SOFT2 did not end the turn: army 0 still moves.
        assertEquals(0, b.activeArmy);
        Set<String> first = endTurn();
        assertTrue(first.toString(), first.contains("screen 55 army 1"));
        // Column 3 of site 0 is its owner. Army 1 took it during its turn.
        assertEquals(1, b.slotData[0][3]);
        assertTrue(first.contains("notice 536") && first.contains("notice 535"));
        Set<String> second = endTurn();
        assertTrue(second.toString(), second.contains("screen 100 army 1"));
        // Unit 20 ended one tile from unit 1, the distance an attack needs.
        assertEquals(1, Math.abs(b.units[20].stats[1] - 7) + Math.abs(b.units[20].stats[2] - 5));
        assertEquals(2, b.turnNumber);
        assertEquals(29, b.screenState);
    }
}
