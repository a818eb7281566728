/*
 * Tests the camp screen (507), reached by Game.camp, which wins level 1's battle at once with
 * currentLevel set to one below the wanted level. choose scrolls the camp menu with DOWN until the
 * entry with the given text id is highlighted, then confirms it. The tests follow screen states,
 * the selected count, unit equipment, the unequipped-item pool in activeLists[0], gold and revive
 * charges.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The deployment camp: roster, equipment page, shop, revive and the start of the battle. */
public class CampTest {

    Board b;

    /** Picks the camp menu entry with the given text id. */
    void choose(int id) throws Exception {
        // The id must be in the menu; the loop has no other exit.
        while (b.campMenu.values[b.campMenu.index] != id) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void rosterKeepsRequiredUnitsAndEquipmentPageChangesSlots() throws Exception {
        Game.camp(2);
        b = Game.board;
        choose(243);
        assertEquals(508, b.screenState);
        // Three units start out chosen.
        assertEquals(3, b.selectedCount);
        // unit 0 is required by the lose rule: it stays chosen
        assertEquals(35, b.rosterPanel.values[b.rosterPanel.index]);
        // Confirming the required unit 0 only changes its slot colour; the count stays at 3.
        Game.press(Game.FIRE);
        assertEquals(16776960, b.slotColors[0]);
        assertEquals(3, b.selectedCount);
        // The second row (unit 1) toggles: deselecting drops the count to 2 and sets its stats[26]
        // to 8, and confirming again restores 3.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(2, b.selectedCount);
        assertEquals(8, b.units[1].stats[26]);
        Game.press(Game.FIRE);
        assertEquals(3, b.selectedCount);
        // equipment page of unit 1: remove its sword, then equip it again
        Game.press(Game.SOFT1);
        assertEquals(509, b.screenState);
        assertEquals(1, b.activeUnit);
        // The pool size is taken before the changes: unequipping the sword adds one item to it,
        // and re-equipping takes that item back out.
        int pool = b.activeLists[0].size();
        Game.press(Game.FIRE);
        assertEquals(75, b.screenState);
        assertEquals(251, b.itemChoiceMenu.values[b.itemChoiceMenu.index]);
        Game.press(Game.FIRE);
        assertNull(b.units[1].equipment[0]);
        assertEquals(pool + 1, b.activeLists[0].size());
        Game.press(Game.FIRE);
        assertEquals(250, b.itemChoiceMenu.values[b.itemChoiceMenu.index]);
        Game.press(Game.FIRE);
        assertEquals(510, b.screenState);
        Game.press(Game.FIRE);
        assertEquals(509, b.screenState);
        assertNotNull(b.units[1].equipment[0]);
        assertEquals(pool, b.activeLists[0].size());
        // Two backs leave the item screen and then the equipment page.
        Game.press(Game.SOFT2);
        Game.press(Game.SOFT2);
        assertEquals(507, b.screenState);
    }

    @Test
    public void shopBuysAndSellsForGold() throws Exception {
        Game.camp(2);
        b = Game.board;
        int gold = b.gold;
        int pool = b.activeLists[0].size();
        choose(244);
        assertEquals(511, b.screenState);
        Game.press(Game.FIRE);
        assertEquals(254, b.itemChoiceMenu.values[b.itemChoiceMenu.index]);
        // The first entry (254) buys the highlighted sword for 100 gold and adds it to the pool.
        Game.press(Game.FIRE);
        assertEquals(gold - 100, b.gold);
        assertEquals(pool + 1, b.activeLists[0].size());
        // buy until the sword is too dear: its row is greyed and cannot be bought
        while (b.gold >= 100) {
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
        }
        gold = b.gold;
        // The greyed row ignores FIRE: the screen and the gold stay unchanged.
        Game.press(Game.FIRE);
        assertEquals(511, b.screenState);
        assertEquals(gold, b.gold);
        // the inventory sells for half the price
        Game.press(Game.SOFT1);
        assertEquals(510, b.screenState);
        Game.press(Game.FIRE);
        assertEquals(253, b.itemChoiceMenu.values[b.itemChoiceMenu.index]);
        int swords = b.activeLists[0].size();
        Game.press(Game.FIRE);
        // Selling refunds 50, half the 100 paid, and removes one sword from the pool.
        assertEquals(gold + 50, b.gold);
        assertEquals(swords - 1, b.activeLists[0].size());
        Game.press(Game.SOFT2);
        assertEquals(507, b.screenState);
    }

    @Test
    public void bonusLevelRevivesAFallenUnitThenTheBattleStarts() throws Exception {
        // camp(12) plays level 11's battle to reach the camp of level 12, where bonusLevel gives
        // one revive charge.
        Game.camp(12);
        b = Game.board;
        assertTrue(b.bonusLevel);
        assertEquals(1, b.reviveCharges);
        // Zeroing stats[15] makes unit 1 eligible for revival; reviving sets it above 0.
        b.units[1].stats[15] = 0;
        choose(243);
        Game.press(Game.SOFT2);
        choose(245);
        assertEquals(518, b.screenState);
        // Row 36 is unit 1, one below the 35 of unit 0.
        Game.press(Game.DOWN);
        assertEquals(36, b.rosterPanel.values[b.rosterPanel.index]);
        Game.press(Game.FIRE);
        assertEquals(0, b.reviveCharges);
        assertTrue(b.units[1].stats[15] > 0);
        Game.press(Game.SOFT2);
        // Entry 242 starts the battle, and playersTurn answers the level's dialogues until the
        // map.
        choose(242);
        Game.playersTurn();
        assertEquals(12, b.currentLevel);
        assertEquals(29, b.screenState);
    }
}
