import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Before;
import org.junit.Test;

/** resolveBattle's hit, critical, counter and lethal rules, with the rolls of randomInt set. */
public class BattleTest {

    Board b;
    Player attacker;
    Player defender;

    /** Hands out the given rolls in order, then 99 (every "roll < chance" test fails). */
    static Random rolls(final int... values) {
        return new Random() {
            // The index runs across every nextInt call, so each fight needs its own rolls().
            int next;

            public int nextInt(int n) {
                // The clamp to n - 1 keeps the roll inside nextInt's range even for a given 99 or
                // a small n.
                return Math.min(next < values.length ? values[next++] : 99, n - 1);
            }
        };
    }

    @Before
    public void unitsSideBySide() throws Exception {
        Game.newGame();
        b = Game.board;
        attacker = b.units[0];
        defender = b.units[20];
        // (2,2) and (2,3) are next to each other, so a sword reaches either way.
        Game.paused(() -> Game.place(defender, 2, 2));
        Game.paused(() -> Game.place(attacker, 2, 3));
    }

    /** Damage dealt and taken, and both sides' flags, read before the battle scene drains them. */
    int[] fight(Random random) throws InterruptedException {
        int[] result = new int[4];
        // All of this happens in one pause, so the game loop cannot start the scene and drain
        // pendingDamage before it is read.
        Game.paused(() -> {
            b.random = random;
            b.resolveBattle(0, 20, 0);
            result[0] = b.pendingDamage[0];
            result[1] = b.pendingDamage[1];
            // Index 0 holds the attacker's flags and index 1 the defender's, both in column 3.
            result[2] = b.bonusTable[0][3];
            result[3] = b.bonusTable[1][3];
        });
        return result;
    }

    @Test
    public void hitCriticalAndMiss() throws Exception {
        // hit, no critical, no block; the counter does not strike first and misses
        int[] hit = fight(rolls(0, 99, 99, 99, 99));
        assertTrue(hit[0] > 0);
        assertEquals(0, hit[2]);
        // Flag 4 marks a miss, here the counter's.
        assertEquals(4, hit[3]);
        assertEquals(0, hit[1]);
        // a critical doubles the damage
        attacker.modifiers[3] = 10;
        int[] critical = fight(rolls(0, 0));
        assertEquals(2 * hit[0], critical[0]);
        // Flag 8 marks a critical.
        assertEquals(8, critical[2] & 8);
        // a miss does no damage
        int[] miss = fight(rolls(99));
        assertEquals(0, miss[0]);
        assertEquals(4, miss[2]);
        assertEquals(32, b.screenState);
    }

    @Test
    public void counterNeedsAWeapon() throws Exception {
        // hit, no critical, no block, then the counter hits without critical
        int[] counter = fight(rolls(0, 99, 99, 99, 0, 99));
        assertTrue(counter[1] > 0);
        assertEquals(0, counter[3]);
        // without a weapon the defender cannot answer
        Game.paused(() -> defender.unequip(0));
        // These rolls would let a counter hit and crit. Zero damage and flag 1 therefore come from
        // the missing weapon alone.
        int[] none = fight(rolls(0, 99, 99, 0, 0, 0));
        assertEquals(0, none[1]);
        assertEquals(1, none[3]);
    }

    @Test
    public void lethalAttackCancelsTheCounter() throws Exception {
        // With 1 left, any hit is lethal.
        defender.stats[22] = 1;
        int[] lethal = fight(rolls(0, 99, 99, 99, 0, 99));
        // Flag 0x20 marks the lethal blow, and no counter damage follows it.
        assertEquals(0x20, lethal[2] & 0x20);
        assertEquals(0, lethal[1]);
    }

    @Test
    public void eachMaskBitTakesItsOwnModifier() {
        // the attacker's mask has bit 1 only: the defender's modifier 11 counts, 10 does not
        attacker.modifiers[7] = 20;
        attacker.modifiers[16] = 0;
        // Mask 2 has bit 1 only. Worked: 20 - 3 - 5 = 12, with modifier 10's 7 left out.
        attacker.modifiers[8] = 2;
        defender.modifiers[9] = 0;
        defender.modifiers[6] = 3;
        defender.modifiers[10] = 7;
        defender.modifiers[11] = 5;
        assertEquals(20 - 3 - 5, attacker.calcDamage(defender));
    }

    @Test
    public void aLevelUpFollowsANegativeClassValue() {
        // class 7's second value is -1, which scales to -2 at level 5
        attacker.stats[4] = 7;
        // Level 4 plus one gives level 5, where class 7's value scales to -2.
        attacker.stats[23] = 4;
        attacker.stats[28] = -1;
        attacker.addLevels(1);
        assertEquals(-2, attacker.stats[28]);
    }
}
