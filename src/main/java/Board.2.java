import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board extends FullCanvas implements Runnable {
    public int[] bitFlags = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
    public short activeMenu;
    public short previousMenu;
    public boolean running;
    public static long frameClock;
    public Thread thread = null;
    public Random random = new Random(System.currentTimeMillis());
    public Panel menuPanel;
    public Panel infoPanel;
    public Panel statusPanel;
    public Panel itemPanel;
    public Panel optionPanel;
    public Panel battlePanel;
    public Panel tradePanel;
    public Panel shopPanel;
    public Panel rosterPanel;
    public boolean soundEnabled;
    public Panel dialogPanel;
    public int frameCount;
    public boolean needsRedraw;
    public final byte[][] moveTable = new byte[10][2];
    public Unit[] units;
    public final byte[][] startPositions = new byte[8][2];
    public int deployLimit;
    public byte[] dataBuffer;
    public int selectedIndex;
    public Unit defender;
    public Unit attacker;
    // Colour of each roster slot: 10526880 free, 16777215 chosen, 16776960 required
    public int[] slotColors = new int[13];
    public int selectedCount;
    public byte[][] itemDefs = new byte[0][];
    public Vector inventory;
    public final Vector freeEntries = new Vector();
    // Capturable sites: x, y, type, owning army
    public final byte[][] sites = new byte[20][4];
    public static int siteCount;
    // Per tile: terrain, unit, site, move marker
    public byte[][][] tiles;
    /**
     * One row per terrain class: [0] goes into terrainBonus[2] and [1] is the move cost. 127 is
     * the same cost moveCost gives blocked tiles.
     */
    public final byte[][] terrainInfo = {{0, 1}, {-1, 2}, {3, 3}, {0, 1}, {0, 127}, {0, 1}, {0, 1}, {1, 2}, {0, 127}, {0, 127}};
    public final byte[] terrainBonus = {2, 0, 0, 6, 0};
    public static int tileOffset = 0;
    public final byte[][] alliancePairs = {{0, 1}, {0, 2}, {1, 2}};
    public byte gameMode;
    public int level;
    public int menuCursor;
    public int menuScroll;
    public byte savedTurn;
    public byte savedPhase;
    public boolean levelWon;
    public short gameState;
    public Army[] armies;
    public int currentArmy;
    public int phaseTimer;
    public static final byte[][] eventFlags = new byte[2][255];
    public int viewX;
    public int viewY;
    public int phase;
    public Image[] icons;
    public int animFrame;
    public short mapWidth;
    public short mapHeight;
    public short pixelWidth;
    public short pixelHeight;
    public short maxScrollX;
    public short maxScrollY;
    public int counterPos;
    public final Unit[] combatants = new Unit[2];
    public final boolean[] attacks = new boolean[2];
    public boolean paused;
    public Vector[] stores = new Vector[10];
    public short gold = 0;
    public boolean bonusLevel;
    public byte reviveCharges;
    public int[] palette = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415,
            10502410};
    public int eventCount1;
    public int eventCount2;
    public final byte[][] events1 = new byte[8][25];
    public final byte[][] events2 = new byte[8][25];
    public boolean levelLost;

    // Moves the player's units onto the level's start positions.
    private void placeStartingUnits() {
        // Units whose stats[26] is 8 get no start position. The rest take positions in order,
        // walking the member list from the end, so no more than deployLimit of them may qualify.
        int i = armies[0].count - 1;
        int next = 0;
        for (; i >= 0; i--) {
            Unit unit;
            if ((unit = units[armies[0].members[i]]).stats[26] != 8) {
                unit.stats[1] = (short) startPositions[next][0];
                unit.stats[2] = (short) startPositions[next][1];
                next++;
            }
        }
        armies[0].finishPlacement();
    }

    public final void moveUnit(Unit unit, int x, int y) {
        findPathTo(x, y);
        unit.setState((short) 2);
        fillLayer(3, (byte) -1);
        gameState = 29;
        setMenu((short) 55);
        if (x != unit.stats[1] || y != unit.stats[2]) {
            if (unit.isFriendly()) {
                playSound(0, 1);
            } else {
                // The return only skips the sound; path, state and menu are already set.
                if (unit.stats[4] == 4) {
                    return;
                }
                playSound(1, 1);
            }
        }
    }

    /**
     * Manhattan distance in tiles, taken from pixel positions.
     */
    public final int distance(Unit first, Unit second) {
        return Math.abs(tileX(first.pixelX) - tileX(second.pixelX)) + Math.abs(tileY(first.pixelY) - tileY(second.pixelY));
    }

    /**
     * A unit with stats[4] of 5 targets allies (alliance 1); any other unit targets non-allies
     * (0). -1 and the unit itself are never valid.
     */
    public final boolean isValidTarget(Unit unit, byte targetIndex) {
        if (targetIndex != -1) {
            if (targetIndex == unit.stats[0]) {
                return false;
            }
            Unit target = units[targetIndex];
            int relation = 0;
            if (unit.stats[4] == 5) {
                relation = 1;
            }
            if (armies[unit.stats[3]].alliance[target.stats[3]] == relation) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a user with stats[4] of 5, items 58 and 60 are refused once the target's stats[22] has
     * reached its stats[27].
     */
    public static boolean canUseItemOn(Unit user, Unit target, int slot) {
        int itemType;
        if (user.stats[4] == 5 && ((itemType = user.itemTypeAt(slot)) == 60 || itemType == 58) && target.stats[22] >= target.stats[27]) {
            return false;
        }
        return true;
    }

    /**
     * Item values 0 and 1 are the inclusive minimum and maximum distance in tiles.
     */
    public final boolean inRange(Unit unit, Unit target, int slot) {
        int dist;
        if ((dist = distance(unit, target)) >= unit.itemValue(slot, 0) && dist <= unit.itemValue(slot, 1)) {
            return true;
        }
        return false;
    }

    public final void resolveBattle(int attackerIndex, int defenderIndex, int swapWeapon) {
        attacker = units[attackerIndex];
        defender = units[defenderIndex];
        armies[defender.stats[3]].recordAttack(defender, attacker);
        combatants[0] = attacker;
        combatants[1] = defender;
        attacker.beginCombat();
        attacker.updateCombatStats();
        if (swapWeapon != 0) {
            attacker.itemValue(1, attacker.removeItem(0));
        }
        // Bonuses go on before any roll and come off at the end, so hit, damage and critical
        // values all include terrain and items.
        applyTerrain(attacker);
        applyTerrain(defender);
        // Flag bits for each side: 4 miss, 8 critical, 0x10 stops the opposing strike, 0x20
        // lethal, 0x40 strikes first, 1 does not strike.
        byte attackFlags = 0;
        byte counterFlags = 0;
        byte[] defenderWeapon = defender.items[0];
        int damage = 0;
        int counterDamage = 0;
        int dist = distance(attacker, defender);
        int hit = 1;
        boolean attackerSupports = attacker.hasSupportItem();
        boolean defenderSupports = defender.hasSupportItem();
        int critical = 0;
        int counterCritical = 0;
        if (randomInt(100) < attacker.hitChance(defender)) {
            if ((damage = attacker.damageAgainst(defender)) > 0 && randomInt(100) < attacker.chances[3] && !attackerSupports) {
                critical = 1;
                damage *= 2;
                attackFlags = 8;
            }
        } else {
            hit = 0;
            attackFlags = 4;
        }
        boolean counters = false;
        if (!attackerSupports && !defenderSupports && defenderWeapon != null) {
            // A plain, non-critical hit may set 0x10 and suppress the counter entirely. A critical
            // always leaves the counter open.
            if (hit != 0 && critical == 0 && randomInt(100) < attacker.chances[4]) {
                attackFlags |= 0x10;
            } else if (inRange(defender, attacker, 0)) {
                counters = true;
            }
        }
        if (counters) {
            int counterFirst = 0;
            // Striking first needs one roll below chances[5] and a separate roll at or above it.
            // Both tests on a single roll could never pass together.
            if (randomInt(100) < defender.chances[5] && randomInt(100) >= defender.chances[5]) {
                counterFlags = 64;
                counterFirst = 1;
            }
            if (randomInt(100) < defender.hitChance(attacker)) {
                if ((counterDamage = defender.damageAgainst(attacker)) > 0 && randomInt(100) < defender.chances[3]) {
                    counterDamage *= 2;
                    counterCritical = 1;
                    counterFlags = (byte) (counterFlags | 8);
                }
            } else {
                counterFlags = (byte) (counterFlags | 4);
            }
            // Striking first while also passing chances[4] cancels the attack: attacker flag 1 and
            // zero damage.
            if (counterFirst != 0 && counterCritical == 0 && randomInt(100) < defender.chances[4]) {
                counterFlags |= 0x10;
                attackFlags |= 1;
                damage = 0;
            }
        } else {
            // Flag 1 on the counter side tells startBattle that no counter happens.
            counterFlags = 1;
        }
        attacks[0] = true;
        attacks[1] = counters;
        if (attackerSupports) {
            // Support items: apply the effect, measure the change, then restore the HP
            short hp = defender.stats[22];
            byte itemId = attacker.items[0][0];
            defender.applyModifiers(itemDefs[itemId], 8);
            // The HP drop the effect would cause; an effect that raises HP gives a negative value.
            damage = hp - defender.stats[22];
            defender.stats[22] = hp;
        }
        // The side that strikes first decides. A lethal counter that strikes first cancels the
        // attacker's damage; otherwise a lethal attack cancels the counter.
        if ((counterFlags & 0x40) != 0) {
            if (attacker.stats[22] - counterDamage <= 0) {
                damage = 0;
            }
        } else if (defender.stats[22] - damage <= 0) {
            counterDamage = 0;
        }
        // 0x20 is computed after the cancellations above, so a cancelled strike never counts as
        // lethal.
        if (attacker.stats[22] - counterDamage <= 0) {
            counterFlags |= 0x20;
        }
        if (defender.stats[22] - damage <= 0) {
            attackFlags |= 0x20;
        }
        removeTerrain(attacker);
        removeTerrain(defender);
        // The last argument is true for any fight beyond adjacent tiles.
        startBattle(attackerIndex, defenderIndex, damage, counterDamage, attackFlags, counterFlags, dist > 1);
        selectedIndex = -1;
        fillLayer(3, (byte) -1);
        setMenu((short) 32);
    }

    private void resetSlots(int color) {
        selectedCount = 0;
        rosterPanel.setAll(true);
        for (int i = 0; i < slotColors.length; i++) {
            slotColors[i] = color;
        }
    }

    /**
     * Revives only a unit whose stats[15] is at or below 0 and that holds no support item.
     * stats[15] is restored as baseStat(15)×100, e.g. a base of 7 gives 700.
     */
    private void reviveAt(int slot) {
        int index = unitAtSlot(slot);
        if (reviveCharges > 0 && units[index].currentStat(15) <= 0 && !units[index].hasSupportItem()) {
            reviveCharges--;
            writeNumber(counterPos, 0, reviveCharges, false, (byte) 126);
            units[index].stats[15] = (short) (units[index].baseStat(15) * 100);
            slotColors[slot - 35] = 16777215;
            needsRedraw = true;
        }
    }

    private void updateCounters() {
        // The second number is written at the offset the first call returns, so both form one
        // counter.
        int offset = writeNumber(counterPos, 0, selectedCount, false, (byte) 47);
        writeNumber(counterPos, offset, deployLimit, false, (byte) 126);
        needsRedraw = true;
    }

    private void showRevivable() {
        resetSlots(10526880);
        for (int i = 0; i < armies[0].count; i++) {
            if (units[armies[0].members[i]].isActive()) {
                int slot = units[armies[0].members[i]].rosterSlot();
                rosterPanel.setItem(slot, false);
                if (units[armies[0].members[i]].currentStat(15) > 0) {
                    // A limit of 999 lets every living unit be marked.
                    toggleSlotColor(slot - 35, 16777215, armies[0].members[i], 999, true);
                }
            }
        }
        needsRedraw = true;
    }

    private void showSelectable() {
        resetSlots(10526880);
        for (int i = 0; i < armies[0].count; i++) {
            if (units[armies[0].members[i]].isActive()) {
                int slot = units[armies[0].members[i]].rosterSlot();
                rosterPanel.setItem(slot, false);
                if (isRequiredUnit(armies[0].members[i])) {
                    toggleSlot(slot, 16776960);
                } else if (units[armies[0].members[i]].stats[26] == 11) {
                    toggleSlot(slot, 16777215);
                } else {
                    units[armies[0].members[i]].setState((short) 8);
                }
            }
        }
        updateCounters();
    }

    /**
     * Required units are chosen first. Free slots then fill from the last member backwards until
     * deployLimit is reached. Toggling a required slot again returns 0 because it is not
     * removable, so it stays chosen.
     */
    private void autoSelect() {
        resetSlots(10526880);
        for (int i = 0; i < armies[0].count; i++) {
            if (units[armies[0].members[i]].isActive()) {
                int slot = units[armies[0].members[i]].rosterSlot();
                rosterPanel.setItem(slot, false);
                if (isRequiredUnit(armies[0].members[i])) {
                    toggleSlot(slot, 16776960);
                } else {
                    units[armies[0].members[i]].setState((short) 8);
                }
            }
        }
        for (int i = armies[0].count - 1; i >= 0; i--) {
            if (units[armies[0].members[i]].isActive()) {
                toggleSlot(units[armies[0].members[i]].rosterSlot(), 16777215);
            }
        }
        needsRedraw = true;
    }

    private int unitAtSlot(int slot) {
        for (int i = 0; i < armies[0].count; i++) {
            if (slot == units[armies[0].members[i]].rosterSlot()) {
                return armies[0].members[i];
            }
        }
        return -1;
    }

    private void toggleSlot(int slot, int color) {
        int index = unitAtSlot(slot);
        int result;
        Unit unit;
        short state;
        if ((result = toggleSlotColor(slot - 35, color, index, deployLimit, !isRequiredUnit(index))) == 1) {
            unit = units[index];
            state = 11;
            unit.setState(state);
        } else if (result == 2) {
            unit = units[index];
            state = 8;
            unit.setState(state);
        }
        updateCounters();
    }

    // Returns 1 when the slot was chosen, 2 when it was freed, 0 otherwise.
    private int toggleSlotColor(int slot, int color, int unitIndex, int limit, boolean removable) {
        needsRedraw = true;
        if (slotColors[slot] == 10526880) {
            if (selectedCount < limit && unitIndex >= 0) {
                selectedCount++;
                slotColors[slot] = color;
                return 1;
            }
        } else if (unitIndex >= 0 && removable) {
            slotColors[slot] = 10526880;
            selectedCount--;
            return 2;
        }
        return 0;
    }

    /**
     * Item definitions keep a pair count at [8] and key/value pairs from [9]; with 2 pairs the
     * keys sit at 9 and 11. A missing key returns 0, the same as a stored 0.
     */
    private int itemProperty(int item, int key) {
        for (int k = 0; k < itemDefs[item][8]; k++) {
            if (itemDefs[item][9 + k * 2] == key) {
                return itemDefs[item][9 + k * 2 + 1];
            }
        }
        return 0;
    }

    /**
     * Reuses 2-byte entries from freeEntries before allocating a new one.
     */
    private byte[] obtainEntry() {
        byte[] entry;
        if (freeEntries.size() > 0) {
            entry = (byte[]) freeEntries.elementAt(0);
            freeEntries.removeElementAt(0);
        } else {
            entry = new byte[2];
        }
        return entry;
    }

    /**
     * An entry of the same item whose uses are 0 is refilled in place; otherwise a pooled or new
     * entry is appended. Returns the entry's inventory index.
     */
    public final short addItem(byte item) {
        for (int i = inventory.size() - 1; i >= 0; i--) {
            byte[] entry;
            if ((entry = (byte[]) inventory.elementAt(i))[0] == item && entry[1] == 0) {
                entry[1] = itemDefs[item][6];
                return (short) i;
            }
        }
        byte[] entry;
        (entry = obtainEntry())[0] = item;
        entry[1] = itemDefs[item][6];
        inventory.addElement(entry);
        return (short) (inventory.size() - 1);
    }

    /**
     * Clears layer 2, then writes each site's index onto its tile, so a lookup gives -1 or a row
     * of sites.
     */
    private void indexSites() {
        fillLayer(2, (byte) -1);
        for (int i = siteCount - 1; i >= 0; i--) {
            tiles[sites[i][0]][sites[i][1]][2] = (byte) i;
        }
    }

    /**
     * The old owner loses the site type before the current army gains it; an unowned site (-1)
     * only adds.
     */
    public final void captureSite(Unit unit) {
        refreshBoardState();
        byte site;
        if ((site = tiles[unit.stats[1]][unit.stats[2]][2]) != -1) {
            byte owner = sites[site][3];
            byte type = sites[site][2];
            if (owner != -1) {
                armies[owner].loseSite(type);
            }
            sites[site][3] = (byte) unit.stats[3];
            armies[currentArmy].gainSite(type);
        }
    }

    public final boolean inBounds(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return true;
        }
        return false;
    }

    /**
     * Always covers a fixed 20×20 area whatever the map size, so tiles needs at least 20 columns
     * and 20 rows.
     */
    public final void fillLayer(int layer, byte value) {
        for (int x = 19; x >= 0; x--) {
            for (int y = 19; y >= 0; y--) {
                tiles[x][y][layer] = value;
            }
        }
    }

    /**
     * A site on the tile overrides terrain: its def supplies terrainBonus[2] and [4]. Bare terrain
     * gives [2] from terrainInfo and clears [4].
     */
    public final void loadTerrainBonus(int x, int y) {
        byte site;
        if ((site = tiles[x][y][2]) != -1) {
            byte[] def = siteDefs[sites[site][2]];
            terrainBonus[2] = def[4];
            terrainBonus[4] = def[5];
        } else {
            terrainBonus[2] = terrainInfo[terrainType(x, y)][0];
            terrainBonus[4] = 0;
        }
    }

    /**
     * Adds item and terrain bonuses for combat. removeTerrain must follow with the unit still on
     * the same tile, because terrainBonus is shared scratch reloaded from the unit's current tile
     * and exactly the same values have to be subtracted.
     */
    public final void applyTerrain(Unit unit) {
        applyTerrainBonus(unit, 0);
    }

    public final void applyTerrainBonus(Unit unit, int slot) {
        applyBonuses(unit, slot);
        loadTerrainBonus(tileX(unit.pixelX), tileY(unit.pixelY));
        unit.applyModifiers(terrainBonus, 0);
    }

    /**
     * A unit holding a support item gets no bonus from the slot, while slot 2 is always applied.
     * removeBonuses mirrors this exactly.
     */
    private static void applyBonuses(Unit unit, int slot) {
        if (!unit.hasSupportItem()) {
            unit.applyItemBonus(slot);
        }
        unit.applyItemBonus(2);
    }

    public final void removeTerrain(Unit unit) {
        removeTerrainBonus(unit, 0);
    }

    public final void removeTerrainBonus(Unit unit, int slot) {
        removeBonuses(unit, slot);
        loadTerrainBonus(tileX(unit.pixelX), tileY(unit.pixelY));
        unit.removeModifiers(terrainBonus, 0);
    }

    private static void removeBonuses(Unit unit, int slot) {
        if (!unit.hasSupportItem()) {
            unit.removeItemBonus(slot);
        }
        unit.removeItemBonus(2);
    }

    // Spends one use of the item in the slot; returns true when it is used up.
    public final boolean useItem(Unit unit, int slot) {
        byte[] item;
        byte[] def;
        // A def[6] of 0 means unlimited uses: the count is never decremented and the item never
        // removed.
        if ((item = unit.items[slot]) != null && (def = itemDefs[item[0]])[6] != 0 && --item[1] <= 0) {
            unit.removeItem(slot);
            return true;
        }
        return false;
    }

    public final boolean canEnter(Unit unit, int x, int y) {
        if (tiles[x][y][3] < 0) {
            return false;
        }
        byte occupant;
        if ((occupant = tiles[x][y][1]) != -1 && occupant != unit.stats[0]) {
            return false;
        }
        return true;
    }

    /**
     * An occupied tile costs 127 when the occupant's army is not allied with the mover, unless the
     * mover's stats[4] is 4. Site type 10 always costs 127. A null unit skips the occupant test.
     */
    private int moveCost(Unit unit, int x, int y) {
        byte occupant;
        if (unit != null && (occupant = tiles[x][y][1]) != -1) {
            Unit other = units[occupant];
            if (unit.stats[4] != 4 && armies[unit.stats[3]].alliance[other.stats[3]] == 0) {
                return 127;
            }
        }
        byte site;
        if ((site = tiles[x][y][2]) != -1 && sites[site][2] == 10) {
            return 127;
        }
        return terrainInfo[terrainType(x, y)][1];
    }

    /**
     * Tile codes map by range to rows of terrainInfo: 0–4 row 0, 5–9 row 1, 10–18 row 2, 19–20 row
     * 3, 21–27 row 4, 28–34 row 5, 35–36 row 6, 37–46 row 7, 47–49 row 8. Off-map, negative or 50
     * and above give row 9.
     */
    public final int terrainType(int x, int y) {
        if (!inBounds(x, y)) {
            return 9;
        }
        byte tile;
        if ((tile = tiles[x][y][0]) >= 50) {
            return 9;
        }
        if (tile >= 47) {
            return 8;
        }
        if (tile >= 37) {
            return 7;
        }
        if (tile >= 35) {
            return 6;
        }
        if (tile >= 28) {
            return 5;
        }
        if (tile >= 21) {
            return 4;
        }
        if (tile >= 19) {
            return 3;
        }
        if (tile >= 10) {
            return 2;
        }
        if (tile >= 5) {
            return 1;
        }
        if (tile >= 0) {
            return 0;
        }
        return 9;
    }

    private void startLevel() {
        try {
            loadLevel(level, true);
        } catch (Exception ex) {}
        enterPhase(0);
    }

    private void enterPhase(int phase) {
        selectedIndex = -1;
        viewX = 0;
        viewY = 0;
        this.phase = phase;
        syncView();
        currentArmy = -1;
        setMenu((short) 31);
        paused = false;
    }

    private void loadLevel(int number, boolean restoreState) throws Exception {
        selectedIndex = -1;
        levelWon = false;
        levelLost = false;
        fillLayer(1, (byte) -1);
        fillLayer(3, (byte) -1);
        ((AiArmy) armies[1]).reset();
        ((AiArmy) armies[2]).reset();
        // The reads below must follow the level file's byte order exactly; any skipped or extra
        // read shifts every later field.
        InputStream resourceAsStream = getClass().getResourceAsStream("/level" + number);
        DataInputStream stream = new DataInputStream(resourceAsStream);
        mapWidth = (short) stream.readByte();
        mapHeight = (short) stream.readByte();
        pixelWidth = (short) (mapWidth * 22);
        pixelHeight = (short) (mapHeight * 22);
        // The view is 208 pixels square. A 12-tile map is 264 pixels wide, so maxScrollX is 56.
        maxScrollX = (short) (pixelWidth - 208);
        maxScrollY = (short) (pixelHeight - 208);
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // tileOffset shifts every stored code before terrainType classifies it.
                tiles[x][y][0] = (byte) (tileOffset + stream.readByte());
            }
        }
        // sites has 20 rows, so a level must hold at most 20 sites.
        siteCount = stream.read();
        for (int s = 0; s < siteCount; s++) {
            for (int k = 0; k < 4; k++) {
                sites[s][k] = (byte) stream.read();
            }
        }
        // Units outside army 0 are set to state 3 before armies 1 and 2 load; only player units
        // are reset.
        for (int u = 39; u >= 0; u--) {
            Unit unit;
            if ((unit = units[u]).stats[3] != 0) {
                unit.setState((short) 3);
            } else {
                unit.reset();
            }
        }
        for (int p = 0; p < 3; p++) {
            int allied = 0;
            if (stream.readByte() != 0) {
                allied = 1;
            }
            // Alliance is written in both directions, so it stays symmetric.
            armies[alliancePairs[p][0]].alliance[alliancePairs[p][1]] = (byte) allied;
            armies[alliancePairs[p][1]].alliance[alliancePairs[p][0]] = (byte) allied;
        }
        armies[1].load(stream, false);
        armies[2].load(stream, false);
        eventCount1 = stream.readByte();
        readEvents(stream, events1, eventCount1);
        eventCount2 = stream.readByte();
        readEvents(stream, events2, eventCount2);
        indexSites();
        currentArmy = 0;
        // Masked to 0–255 because readByte is signed. eventFlags rows hold 255 entries.
        int flagCount = 0xff & stream.readByte();
        for (int f = 0; f < flagCount; f++) {
            eventFlags[1][f] = stream.readByte();
        }
        deployLimit = 0;
        // startPositions has 8 rows; deployLimit ends equal to the number of positions read.
        byte startCount = stream.readByte();
        for (int p = 0; p < startCount; p++) {
            startPositions[deployLimit][0] = stream.readByte();
            startPositions[deployLimit][1] = stream.readByte();
            deployLimit++;
        }
        bonusLevel = compactIndex(level) >= 9;
        if (restoreState) {
            savedTurn = stream.readByte();
            savedPhase = stream.readByte();
            armies[0].load(stream, false);
            armies[0].initUnits();
            // Each stored unit of gold counts as 50, e.g. 3 gives 150, added to the gold already
            // held.
            gold += stream.read() * 50;
            int storedCount = stream.read();
            for (int s = 0; s < storedCount; s++) {
                byte item = (byte) stream.read();
                addToStore(stores, addItem(item));
            }
            int playerFlagCount = 0xff & stream.readByte();
            for (int f = 0; f < playerFlagCount; f++) {
                eventFlags[0][f] = stream.readByte();
            }
            if (bonusLevel) {
                reviveCharges++;
            }
        }
        rebuildLists(compactIndex(number));
        autoSelect();
        resourceAsStream.close();
        scrollTo(0, 0, 22);
    }

    // Draws the floating value above a unit, if it has one.
    private void drawPopup(Graphics graphics, int x, int y, int unitIndex) {
        Unit unit = units[unitIndex];
        // A popupOffset of 0 means no popup; otherwise the box sits 34 pixels above y, shifted by
        // the offset.
        int top = y - 22 - 12 + unit.popupOffset;
        x += 10;
        if (unit.popupOffset != 0) {
            // Clipped to the 208×208 view.
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(palette[8]);
            graphics.fillRect(x - 3, top + 1, 17, 9);
            graphics.drawImage(icons[unit.popupIcon], x, top, 24);
            drawNumber(graphics, unit.popupValue, x + 6, top, 1, false, palette[0]);
        }
    }

    private void drawUnit(Graphics graphics, Unit unit, int x, int y) {
        drawCellSprite(graphics, x, y, unit.stats[4], unit.spriteFrame(false), unit.stats[3], 36);
    }
}
