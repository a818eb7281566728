/*
 * Plays attacks on a fresh level-1 game through the real key handlers, with no direct calls into
 * the battle code. The setup puts enemy unit 20 on (3,2). Each test then walks unit 1 from (2,1)
 * to (3,1), the tile just above it, and checks the command menu, the battle result or the map. The
 * rolls come from BattleTest.rolls, which hands nextInt the given numbers in order and then 99, so
 * each outcome is fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Attack: weapon, target, forecast, the battle scene, its damage, counter and experience. */
public class AttackTest {

    Board b;
    Player unit;
    Player enemy;

    @Before
    public void enemyBesideTheUnitsPath() throws Exception {
        Game.newGame();
        b = Game.board;
        unit = b.units[1];
        enemy = b.units[20];
        Game.paused(() -> Game.place(enemy, 3, 2));
    }

    /** Moves unit 1 next to the enemy and opens the command menu. */
    void moveBesideEnemy() throws Exception {
        // The first press selects unit 1 on its tile and the second moves it; waitFor covers the
        // walk, which takes several frames.
        Game.cursorTo(2, 1);
        Game.press(Game.FIRE);
        Game.cursorTo(3, 1);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(502, 5000));
    }

    void attack() throws Exception {
        // The highlight must start on entry 205 before the four confirming presses.
        assertEquals(205, b.unitCommandMenu.values[b.unitCommandMenu.index]);
        Game.press(Game.FIRE);
        assertEquals(56, b.screenState);
        Game.press(Game.FIRE);
        assertEquals(59, b.screenState);
        assertEquals(20, b.targetList[b.chosenTarget]);
        Game.press(Game.FIRE);
        assertEquals(503, b.screenState);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(100, 3000));
    }

    @Test
    public void battleDealsDamageTakesTheCounterAndGivesExperience() throws Exception {
        moveBesideEnemy();
        // Per BattleTest's reading of the same rolls: a hit with no critical and no block, then a
        // counter that hits without a critical.
        b.random = BattleTest.rolls(0, 99, 99, 99, 0, 99);
        unit.stats[24] = 95;
        attack();
        assertTrue(Game.waitFor(29, 20000));
        // The enemy starts with 20 in stats[22] and loses 12 to the hit.
        assertEquals(20 - 12, enemy.stats[22]);
        assertTrue(unit.stats[22] < 22);
        // experience passed 100: the unit rose a level
        assertEquals(2, unit.stats[23]);
        assertEquals(5, unit.stats[26]);
    }

    @Test
    public void aFallenUnitLeavesTheMap() throws Exception {
        // Five is below the 12 a hit deals, so the first hit is lethal and no counter rolls are
        // needed.
        enemy.stats[22] = 5;
        moveBesideEnemy();
        b.random = BattleTest.rolls(0, 99, 99);
        attack();
        // A polling loop is used here because waitFor only watches the screen state, not a unit
        // field.
        long end = System.currentTimeMillis() + 20000;
        while (enemy.stats[26] != 4 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(4, enemy.stats[26]);
        // Layer 1 holds the unit on each tile, and -1 means the enemy's tile (3,2) is now empty.
        assertEquals(-1, b.boardData[3][2][1]);
    }

    @Test
    public void attackIsHiddenWithNoEnemyInReach() throws Exception {
        Game.paused(() -> Game.place(enemy, 7, 7));
        moveBesideEnemy();
        // Bit 0 stands for entry 205, and it is set because no enemy is in reach.
        assertEquals(1, b.unitCommandMenu.bits[0]);
        assertEquals(209, b.unitCommandMenu.values[b.unitCommandMenu.index]);
        Game.press(Game.DOWN);
        assertEquals(209, b.unitCommandMenu.values[b.unitCommandMenu.index]);
    }
}
