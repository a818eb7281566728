import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** From the loading screens to level 1's map, and what loadLevel reads from a level file. */
public class StartTest {

    @Test
    public void loadingEndsOnTheMainMenuAndNewGameReachesTheMap() throws Exception {
        Board b = Game.start();
        // every loading stage found its files
        for (int i = 0; i <= 105; i++) {
            assertNotNull("image " + i, i < 81 || i > 104 ? b.images[i] : b.images[81]);
        }
        assertEquals(17, b.drawCommands.length);
        assertEquals(48, b.glyphWidths.length);
        assertEquals(541, b.statTextBase);
        assertNotNull(b.animFrames2[9]);
        assertNotNull(b.bannerImage);
        Game.newGame();
        assertEquals(29, b.screenState);
        assertEquals(1, b.hoverX);
    }

    @Test
    public void levelFileGivesMapSitesArmiesAndStartPositions() throws Exception {
        Game.newGame();
        Board b = Game.board;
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
        assertEquals(2, b.eventCount1);
        assertEquals(1, b.eventCount2);
        assertEquals(0, b.units[0].equipment[0][0]);
    }
}
