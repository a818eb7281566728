/*
 * Checks movement and targeting on level 1's 10×10 map. Board's range and path methods are called
 * between frames through Game.paused, and their results are read from boardData[x][y][layer].
 * Layer 0 holds terrain, layer 1 the unit on a tile (-1 if none) and layer 2 the site index. Layer
 * 3 holds the move points left on reaching a tile, with -2 for tiles only in weapon reach and -1
 * for tiles out of reach. findPathTo then fills route and routeIndex from layer 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Move range, paths and attack targets on level 1's map. */
public class MapTest {

    Board b;

    @Before
    public void level1() throws Exception {
        Game.newGame();
        b = Game.board;
    }

    @Test
    public void moveRangeCountsPointsDownAndMarksWeaponReach() throws Exception {
        Player unit = b.units[1];
        Game.paused(() -> b.computeMoveRange(unit));
        // unit 1 stands on (2,1) with 4 points; plain ground costs 1 a tile, its sword reaches 1
        assertEquals(4, b.boardData[2][1][3]);
        assertEquals(3, b.boardData[3][1][3]);
        assertEquals(0, b.boardData[6][1][3]);
        assertEquals(-2, b.boardData[7][1][3]);
        assertEquals(-1, b.boardData[8][1][3]);
        // the ally on (1,1) can be passed but not stopped on
        assertEquals(3, b.boardData[1][1][3]);
        assertTrue(!b.canEnter(unit, 1, 1));
    }

    @Test
    public void blockedTilesAndEnemiesAreWalkedAround() throws Exception {
        Player unit = b.units[1];
        Game.paused(() -> {
            // Terrain 21 on (3,1) and the enemy on (2,2) block both ways east.
            b.boardData[3][1][0] = 21;
            Game.place(b.units[20], 2, 2);
            b.computeMoveRange(unit);
            b.findPathTo(4, 1);
        });
        // Layer 3 and the route are already computed, so this restore does not change what is
        // asserted.
        b.boardData[3][1][0] = 0;
        assertTrue(b.boardData[3][1][3] < 0);
        assertTrue(b.boardData[2][2][3] < 0);
        // around the wall through row 0: (2,0) (3,0) (4,0) (4,1)
        assertEquals(3, b.routeIndex);
        assertArrayEquals(new byte[] {4, 1}, b.route[0]);
        assertArrayEquals(new byte[] {2, 0}, b.route[3]);
    }

    @Test
    public void pathToAnUnreachableTileIsEmpty() throws Exception {
        Game.paused(() -> {
            b.computeMoveRange(b.units[1]);
            b.findPathTo(9, 9);
        });
        // Both an unreachable tile and the unit's own tile give an empty route (-1).
        assertEquals(-1, b.routeIndex);
        Game.paused(() -> b.findPathTo(2, 1));
        assertEquals(-1, b.routeIndex);
    }

    @Test
    public void selectedUnitWalksItsPathAndWaits() throws Exception {
        Game.cursorTo(2, 1);
        Game.press(Game.FIRE);
        assertEquals(501, b.screenState);
        Game.cursorTo(4, 2);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(502, 5000));
        Player unit = b.units[1];
        // posX and posY are in pixels, 22 per tile, so the unit ends on (4,2).
        assertEquals(4 * 22, unit.posX);
        assertEquals(2 * 22, unit.posY);
        // "wait" is the only entry enabled besides the unusable ones
        while (b.unitCommandMenu.values[b.unitCommandMenu.index] != 209) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals(29, b.screenState);
        // After waiting, stats[26] is 5, stats[1] holds the new x, and layer 1 records unit 1 on
        // (4,2).
        assertEquals(5, unit.stats[26]);
        assertEquals(4, unit.stats[1]);
        assertEquals(1, b.boardData[4][2][1]);
    }

    @Test
    public void heldKeyRepeatsAndMapKeysOpenTheirScreens() throws Exception {
        Game.cursorTo(2, 1);
        // Holding RIGHT for 1.2 s with no release must repeat: more than two tiles past (2,1).
        b.keyPressed(Game.RIGHT);
        Thread.sleep(1200);
        b.keyReleased(Game.RIGHT);
        assertTrue(Board.pixelToTileX(b.cursorX) > 4);
        // Each pair is a key and the screen it opens from the map; SOFT2 must return to the map
        // (29).
        int[][] keys = {{Game.STAR, 30}, {Game.HASH, 513}, {Game.ZERO, 506}};
        for (int[] key : keys) {
            Game.press(key[0]);
            assertEquals(key[1], b.screenState);
            Game.press(Game.SOFT2);
            assertEquals(29, b.screenState);
        }
    }

    @Test
    public void aTileOutOfRangeIsRefused() throws Exception {
        Game.cursorTo(2, 1);
        Game.press(Game.FIRE);
        // (8,1) is out of reach in layer 3, so the selection screen (501) stays and the unit does
        // not move.
        Game.cursorTo(8, 1);
        Game.press(Game.FIRE);
        assertEquals(501, b.screenState);
        Game.press(Game.SOFT2);
        assertEquals(29, b.screenState);
        assertEquals(2 * 22, b.units[1].posX);
    }

    @Test
    public void attackTargetsAreEnemiesInReachOfAWeapon() throws Exception {
        Player unit = b.units[1];
        Game.paused(() -> {
            Game.place(b.units[20], 3, 1);
            // Layer 3 is cleared to -1 first, so only the marks from computeAttackRange are read.
            b.fillLayer(3, (byte) -1);
            b.computeAttackRange(unit);
        });
        assertEquals(1, b.targetCount);
        assertEquals(20, b.targetList[0]);
        // (2,2), just below the unit, is inside the sword's reach of 1.
        assertEquals(-2, b.boardData[2][2][3]);
        // the ally next to it is no target, and an enemy two tiles off is out of the sword's reach
        Game.paused(() -> {
            Game.place(b.units[20], 4, 1);
            b.computeAttackRange(unit);
        });
        assertEquals(0, b.targetCount);
    }

    @Test
    public void levelFileGivesMapSitesArmiesAndStartPositions() throws Exception {
        // The numbers below come straight from level 1's file: map size, one site at (8,8), enemy
        // unit 20 on x 7, two deployable units on (1,1) and (2,1), and two win rules against one
        // lose rule.
        assertEquals(10, b.mapWidth);
        assertEquals(10, b.mapHeight);
        assertEquals(1, Board.siteCount);
        assertArrayEquals(new byte[] {8, 8, 0, -1}, b.slotData[0]);
        assertEquals(0, b.boardData[8][8][2]);
        assertEquals(1, b.armies[1].count);
        assertEquals(0, b.armies[2].count);
        Player enemy = b.units[b.armies[1].indices[0]];
        assertEquals(20, enemy.stats[0]);
        assertEquals(7, enemy.stats[1]);
        assertEquals(1, enemy.stats[3]);
        assertEquals(2, b.armies[0].count);
        assertEquals(2, b.deployLimit);
        assertArrayEquals(new byte[] {1, 1}, b.startPositions[0]);
        assertArrayEquals(new byte[] {2, 1}, b.startPositions[1]);
        assertEquals(2, b.winRuleCount);
        assertEquals(1, b.loseRuleCount);
        assertEquals(0, b.units[0].equipment[0][0]);
    }
}
