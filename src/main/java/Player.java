/*
 * Models one game unit: fixed-point stats (hundredths) in a short array, tile and pixel position,
 * equipped items and a modifiers array used in combat. setState stores a state code in stats[26]
 * with the tile bookkeeping for it, and updateState runs once per tick to animate, walk a route or
 * path, or show effect text. Movement goes waypoint, moveToward (state 1, remembering the prior
 * state), moveStep, then state 10 back to that state. A Player can only be built once
 * Board.instance and its boardData exist, because the constructor's setState(3) writes to the
 * board.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Player {

    /**
     * Static, so every Player shares the board read by the last constructor.
     */
    public static Board world;
    public short[] stats = new short[35];
    /*
     * stats[1]: tile x stats[2]: tile y stats[3]: team (-1 = inactive) stats[4]: class (row of classTable)
     * stats[16-21]: equipped item ids (-1 = empty) stats[22]: hp stats[23]: level stats[24]: experience
     * stats[26]: state stats[27]: maximum hp
     */
    // columns 0-4: base values of stats 27, 28, 29, 34 and 30; column 5: value of stats[11] (x100);
    // column 6: number of bonus pairs; then {stat index, value (x100)} pairs
    public static final byte[][] classTable = { {20, 0, 1, 0, (byte) 6, 2, 3, (byte) 6, 1, (byte) 8, 1, (byte) 15, 1},
            {22, 0, 0, 0, (byte) 4, 2, 4, (byte) 6, 1, (byte) 7, 1, (byte) 9, 1, (byte) 15, 1},
            {18, 0, 0, 2, (byte) 3, 2, 3, (byte) 8, 1, (byte) 10, 1, (byte) 15, 1},
            {16, 0, 2, 0, (byte) 4, 2, 2, (byte) 10, 1, (byte) 15, 2},
            {16, 2, 0, 0, (byte) 5, 1, 3, (byte) 6, 1, (byte) 9, 1, (byte) 15, 1},
            {14, 2, 0, 0, (byte) 4, 1, 1, (byte) 12, 1}, {14, 2, 0, 0, (byte) 3, 1, 1, (byte) 13, 1},
            {14, -1, 0, 0, (byte) 4, 2, 2, (byte) 6, 1, (byte) 7, 1}, {18, 0, -1, 0, (byte) 4, 2, 4, (byte) 6, 1, (byte) 9, 1, (byte) 10, 1, (byte) 15, 1},
            {16, 0, 0, 0, (byte) 5, 2, 3, (byte) 8, 1, (byte) 7, 1, (byte) 15, 1}};
    /**
     * Pairs with statSlots by position: stats[28], [29], [34] and [30] map to modifiers[0], [1],
     * [6] and [2], the same mapping refreshModifiers uses; -1 means stats[27] has no modifier.
     */
    private static final int[] statIndices = new int[] {27, 28, 29, 34, 30};
    private static final int[] statSlots = new int[] {-1, 0, 1, 6, 2};
    /**
     * Static scratch shared by all players: the gaps found by the last applyScaling call, index 0
     * being the max hp change.
     */
    public static short[] damageBuffer = new short[4];
    /**
     * Indexed by the whole part of a stat, 0 to 5, to give getCap's step.
     */
    private static final short[] expTable = new short[] {0, 15, 7, 5, 4, 0};
    /**
     * Static, so one flag serves all players; set by incrementStat, cleared by addLevels.
     */
    public static boolean levelUpPending = false;
    /**
     * Vector of byte[] {x, y} tile waypoints, consumed from its last element.
     */
    public Vector path;
    public short targetX; // where the target is in pixels
    public short targetY;
    public short posX; // pixels
    public short posY;
    /**
     * Per-tick direction of travel, each -1, 0 or 1, set by moveToward.
     */
    public byte dx;
    public byte dy;
    public short facing; // index into spawnPoints
    /**
     * Direction code from compareDirection; setHeading also loads the matching spawnPoints row.
     */
    public short heading;
    public short effectId; // data for effect text
    public byte effectValue;
    public byte effectTimer = 0; // 0 = no effect running
    public byte effectStep;
    public short savedState;
    public byte[] modifiers;
    public byte[][] equipment; // first two slots, then support slots
    public static final byte[][] directions = new byte[][] {{0, 1}, {0, -1}, {-1, 0}, {1, 0}};
    /**
     * Bobbing offset that advanceStep moves between 0 and baseY - 1.
     */
    public int stepOffset;
    public int stepDir = 1;
    public int stepTimer;
    public int[][] spawnPoints = new int[][] {{9, 3}, {0, 3}, {6, 3}, {3, 3}}; // {base, range} per direction
    private int baseX;
    private int baseY;

    /**
     * Adds one hundredth to the stat and to experience in stats[24]. A level-up is flagged once
     * whole experience plus one exceeds the level: at level 2, experience 200 gives 3 > 2. Returns
     * true when the stat crosses a whole number, as 199 to 200.
     */
    public final boolean incrementStat(int statNum) {
        boolean increased = false;
        int wholeStat = getWhole(statNum);
        stats[statNum] += 1;
        stats[24] += 1;
        if (getWhole(24) + 1 > stats[23]) {
            levelUpPending = true;
        }
        if (getWhole(statNum) > wholeStat) {
            increased = true;
        }
        return increased;
    }

    /**
     * The step comes from expTable by whole stat, doubled for warriors, then cut to the distance
     * left to 500. Example: 495 has whole 4, cap 4, doubled to 8, cut to 5. At exactly 500 the
     * table gives 0.
     */
    public final int getCap(int statNum, boolean warrior) {
        int wholeStat = getWhole(statNum);
        int cap = expTable[wholeStat];
        if (warrior) {
            cap *= 2;
        }
        int nextStat = 500 - stats[statNum]; // up to 5.00
        if (cap > nextStat && nextStat > 0) {
            cap = nextStat;
        }
        return cap;
    }

    public final short getDirectionTo(int x, int y) {
        return compareDirection(stats[1], stats[2], x, y);
    }

    /**
     * Starts inactive: team -1, all six item ids -1, and state 3, which also clears the board
     * entry of tile (0, 0) since stats[1] and stats[2] are still 0.
     */
    public Player() {
        equipment = new byte[6][];
        world = Board.instance;
        stats[3] = -1;
        // 0-6 are copied from stats[28..34]; 8 and 9 are bit masks; 15: heal percent used by rest();
        // 16: percent reduction applied by getMaxHp()
        modifiers = new byte[17];
        for (int i = 5; i >= 0; i--) {
            stats[16 + i] = -1;
        }
        setState((short) 3);
    }

    /**
     * State 12 makes updateState walk this path and clears the unit's tile entry.
     */
    public final void setPath(Vector v) {
        path = v;
        setState((short) 12);
    }

    public final boolean isTown() {
        return stats[4] == 9 || stats[4] == 0;
    }

    /**
     * Called on the defender. Damage starts at the attacker's modifiers[6], is halved when the
     * defender's mask modifiers[8] shares a bit with the attacker's modifiers[9], and gains one
     * attacker bonus per set bit of the defender's mask. Example: 10 halved to 5, mask 0b0101
     * adding attacker bonuses 2 and 3 gives 10, and a getMaxHp of 30 returns 20.
     */
    public final int calcDamage(Player attacker) {
        short damage = attacker.modifiers[6];
        if ((modifiers[8] & attacker.modifiers[9]) != 0) {
            damage >>= 1;
        }
        byte mask = 1;
        for (int i = 0; i < 4; i++) {
            // Each set bit i of modifiers[8] adds the other unit's modifiers[10 + i].
            if ((modifiers[8] & mask) != 0) {
                damage += attacker.modifiers[10 + i];
            }
            mask <<= 1;
        }
        int remaining = getMaxHp() - damage;
        if (remaining < 0) {
            remaining = 0;
        }
        return remaining;
    }

    // modifier 7 reduced by the percentage in modifier 16
    public final short getMaxHp() {
        // Integer math: modifiers[7] 40 with modifiers[16] 25 gives 40 - 1000 / 100 = 30.
        short baseHp = modifiers[7];
        return (short) (baseHp - baseHp * modifiers[16] / 100);
    }

    /**
     * Reads the item definition whose index is held in the slot entry, choosing the column through
     * world.statColumns; an empty slot gives 0.
     */
    public final int getItemStat(int equipmentSlot, int statType) {
        int itemStat = 0;
        int index;
        if ((index = findEquipSlot(equipmentSlot)) >= 0) {
            byte[] item = world.itemDefs[index];
            itemStat = item[world.statColumns[statType]];
            if (statType == 1 && item[7] > 0) {
                itemStat += modifiers[14];
            }
        }
        return itemStat;
    }

    /**
     * Support classes always hit; otherwise the result stays between 5 and 95, and 50 when both
     * values are 0.
     */
    public final int getHitChance(Player defender) {
        if (isSupport()) {
            return 100;
        }
        // Negative values become 0 so the ratio below stays between -1 and 1.
        short evasion = defender.modifiers[0];
        short accuracy = modifiers[1];
        if (evasion < 0) {
            evasion = 0;
        }
        if (accuracy < 0) {
            accuracy = 0;
        }
        if (evasion + accuracy == 0) {
            return 50;
        }
        // Example: accuracy 30 and evasion 10 give 100 * 20 / 40 + 50 = 100, clamped to 95.
        int hitChance = 100 * (accuracy - evasion) / (accuracy + evasion) + 50;
        if (hitChance < 5) {
            hitChance = 5;
        }
        if (hitChance > 95) {
            hitChance = 95;
        }
        return hitChance;
    }

    /**
     * advanceStep runs in every state; only states 1, 2, 9 and 12 do more.
     */
    public final void updateState(boolean immediate) {
        advanceStep();
        switch (stats[26]) {
            case 1: // step toward the current target
                moveStep(immediate);
                break;
            case 2: // follow the board's route
                if (world.routeIndex >= 0) {
                    byte targetPathX;
                    byte targetPathY;
                    short oldDir;
                    // skip waypoints that continue in the same direction
                    do {
                        targetPathX = world.route[world.routeIndex][0];
                        targetPathY = world.route[world.routeIndex][1];
                        oldDir = compareDirection(Board.pixelToTileX(posX), Board.pixelToTileY(posY), targetPathX,
                                targetPathY);
                        // Each pass consumes one entry of the board's shared route from routeIndex
                        // downward. Passes continue while the next entry lies in the same
                        // direction, so the unit heads straight to the end of a run; with
                        // immediate set only one entry is taken per call.
                        world.routeIndex--;
                    } while (oldDir == (world.routeIndex >= 0
                            ? compareDirection(targetPathX, targetPathY, world.route[world.routeIndex][0],
                                    world.route[world.routeIndex][1])
                            : (short) -1) && !immediate);
                    setHeading(oldDir);
                    stats[25] = world.boardData[targetPathX][targetPathY][3];
                    // If the unit already stands on the waypoint, moveToward leaves state 2 in
                    // place and the next tick continues the route.
                    moveToward(Board.tileToPixelX(targetPathX), Board.tileToPixelY(targetPathY));
                    return;
                }
                setState((short) 6);
                return;
            case 9: // show effect text
                tickEffect();
                return;
            case 12: { // follow the own path
                int size = path.size();
                if (size > 0) {
                    // Same straight-run skipping as the route case, on this unit's path from its
                    // last element.
                    int count = 0;
                    byte targetPathX2;
                    byte targetPathY2;
                    short oldDir;
                    byte[] next;
                    // skip waypoints that continue in the same direction
                    do {
                        count++;
                        byte[] point = (byte[]) path.elementAt(size - count);
                        targetPathX2 = point[0];
                        targetPathY2 = point[1];
                        oldDir = compareDirection(Board.pixelToTileX(posX), Board.pixelToTileY(posY), targetPathX2,
                                targetPathY2);
                    } while (oldDir == (size - count > 0
                            ? compareDirection(targetPathX2, targetPathY2,
                                    (next = (byte[]) path.elementAt(size - count - 1))[0], next[1])
                            : (short) -1) && !immediate);
                    // Hands the count waypoints taken in the loop, at the end of the vector, to
                    // Lists.recycleBytes.
                    Lists.recycleBytes(path, size - count, count);
                    setHeading(oldDir);
                    moveToward(Board.tileToPixelX(targetPathX2), Board.tileToPixelY(targetPathY2));
                    return;
                }
                syncPosition();
                // setState(0) respawns with heading 3, so the heading of the last step is kept and
                // reapplied, which also reloads its spawnPoints row.
                short battleDirection = heading;
                setState((short) 0);
                setHeading(battleDirection);
                return;
            }
            default:
                break;
        }
    }

    /**
     * With both directions zero the unit is already there and the state stays as it was; otherwise
     * state 1 saves the current state in savedState.
     */
    private void moveToward(short x, short y) {
        dx = Board.sign(x - posX);
        dy = Board.sign(y - posY);
        if (dx != 0 || dy != 0) {
            targetX = x;
            targetY = y;
            setState((short) 1);
        }
    }

    /**
     * Moves 5 pixels per tick on each moving axis. Arrival is found when the sign of the remaining
     * distance changes: from x 0 to target 12, positions 5 and 10 keep sign 1 and 15 flips it, so
     * x snaps to 12. State 10 then restores the state saved by moveToward.
     */
    private void moveStep(boolean immediate) {
        byte prevDx = Board.sign(targetX - posX);
        byte prevDy = Board.sign(targetY - posY);
        posX += dx * 5;
        posY += dy * 5;
        if (immediate || Board.sign(targetX - posX) != prevDx || Board.sign(targetY - posY) != prevDy) {
            // target reached or passed, snap to it
            posX = targetX;
            posY = targetY;
            setState((short) 10);
        }
    }

    /**
     * The horizontal difference wins: 0 when the target x is larger, 2 when smaller; with equal x,
     * 1 when the target y is smaller, else 3, which includes the same tile. Example: (2, 5) to (2,
     * 1) gives 1.
     */
    private static short compareDirection(int x, int y, int targetX, int targetY) {
        int dirPriority;
        if ((dirPriority = targetX - x) > 0) {
            return 0;
        }
        if (dirPriority < 0) {
            return 2;
        }
        if ((dirPriority = targetY - y) < 0) {
            return 1;
        }
        return 3;
    }

    public final void setHeading(short direction) {
        heading = direction;
        loadPosition(heading);
    }

    /**
     * With the flag set, returns the fixed spawnPoints value for facing; otherwise the loaded base
     * plus the bobbing offset.
     */
    public final int getPosition(boolean stop) {
        if (stop) {
            return spawnPoints[facing][0];
        }
        return baseX + stepOffset;
    }

    private void loadPosition(short direction) {
        baseX = spawnPoints[direction][0];
        baseY = spawnPoints[direction][1];
    }

    /**
     * stepTimer runs 1, 0, -1, so the offset moves on every second call and bounces: with baseY 3
     * it goes 0, 1, 2, 1, 0, 1.
     */
    private void advanceStep() {
        stepTimer -= 1;
        if (stepTimer < 0) {
            stepTimer = 1;
            stepOffset += stepDir;
            if (stepOffset >= baseY - 1 || stepOffset <= 0) {
                stepDir = -stepDir;
            }
        }
    }

    /**
     * Rebuilds modifiers from scratch, then applies the offset-7 effect list of the unit
     * definition of every site owned by this unit's team. Because applyEffects also handles codes
     * 17 to 20, such a list can change hp or state here too.
     */
    public final void refreshModifiers() {
        int i;
        for (i = 16; i >= 0; i--) {
            modifiers[i] = (byte) (i < 7 ? stats[28 + i] : 0); // set base value or 0
        }
        for (i = Board.siteCount - 1; i >= 0; i--) {
            if (world.slotData[i][3] == stats[3]) {
                byte triggerType = world.slotData[i][2];
                applyEffects(world.unitDefs[triggerType], 7);
            }
        }

    }

    /**
     * Returns the definition index in the entry's first byte, not the allEntries id kept in
     * stats[16 + slot].
     */
    public final int findEquipSlot(int slot) {
        if (equipment[slot] == null) {
            return -1; // no item
        }
        return equipment[slot][0];
    }

    /**
     * Undoes useSkill for one slot. The skill bonus is recomputed from stats[6 + type] now, so it
     * matches what useSkill added only if that stat's whole part has not changed in between.
     */
    public final boolean useItem(int slot) {
        int index;
        if ((index = findEquipSlot(slot)) >= 0) {
            // remove item stats, which useSkill never added for item 70 on support classes
            if (index != 70 || !isSupport()) {
                applyModifiers(world.itemDefs[index], 8);
            }
            byte type = world.itemDefs[index][0];
            int j;
            if ((j = getWhole(6 + type)) > 1) {
                if (type == 5) {
                    modifiers[0] -= (j - 1);
                }
                if (slot < 2 && type != 6 && type != 7) {
                    modifiers[1] -= (j - 1);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Adds the item's offset-8 effect list plus a bonus from the skill stat for its type. Example:
     * type 5 with stats[11] at 350 has whole part 3 and adds 2 to modifiers[0], and in slot 0 or 1
     * also 2 to modifiers[1]. Returns false for an empty slot.
     */
    public final boolean useSkill(int slot) {
        int index;
        if ((index = findEquipSlot(slot)) >= 0) {
            // apply item stats, item 70 has no effect on support classes
            if (index != 70 || !isSupport()) {
                applyEffects(world.itemDefs[index], 8);
            }
            byte type = world.itemDefs[index][0];
            int j;
            if ((j = getWhole(6 + type)) > 1) {
                if (type == 5) {
                    modifiers[0] += (j - 1);
                }
                if (slot < 2 && type != 6 && type != 7) {
                    modifiers[1] += (j - 1);
                }
            }
            return true;
        }
        return false;
    }

    // reverses the plain modifier entries of applyEffects
    public final void applyModifiers(byte[] source, int offset) {
        // Codes 17 and above are skipped, so damage, healing, rest and state changes are not
        // undone; masks 8 and 9 have the bits cleared rather than subtracted.
        for (int i = source[offset] - 1; i >= 0; i--) {
            byte modifier = source[offset + i * 2 + 1];
            byte amount = source[offset + i * 2 + 2];
            if (modifier < 17) {
                if (modifier != 8 && modifier != 9) {
                    modifiers[modifier] -= amount;
                } else {
                    modifiers[modifier] &= ~amount;
                }
            }
        }
    }

    /**
     * source[offset] holds the entry count, followed by that many {code, amount} pairs read last
     * to first. Codes 0 to 16 other than the masks add to that modifier; 17 to 20 act on hp or
     * state. Code 20 lowers stats[22] with no clamp or state change, unlike heal.
     */
    public final void applyEffects(byte[] source, int offset) {
        for (int i = source[offset] - 1; i >= 0; i--) {
            byte modifier = source[offset + i * 2 + 1];
            byte amount = source[offset + i * 2 + 2];
            switch (modifier) {
            case 20: // direct damage
                stats[22] -= amount;
                break;
            case 8:
                modifiers[modifier] |= amount;
                break;
            case 9:
                modifiers[modifier] |= amount;
                break;
            case 18:
                rest();
                break;
            case 17: // heal by percent of max hp
                heal(calcHeal(amount));
                break;
            case 19:
                setState((short) 13);
                break;
            default:
                modifiers[modifier] += amount;
            }
        }
    }

    /**
     * Percent of max hp stats[27], cut so hp does not pass the max: max 40, hp 35 and 25% give 10,
     * cut to 5.
     */
    private int calcHeal(int healPercent) {
        if (healPercent != 0) {
            short maxHp = stats[27];
            short currentHp = stats[22];
            int healAmount = maxHp * healPercent / 100;
            if (currentHp + healAmount > maxHp) {
                healAmount = maxHp - currentHp;
            }
            return healAmount;
        }
        return 0;
    }

    /**
     * Returns true when hp ends at or below zero; hp is then 0 and state 4 clears the tile.
     * Negative amounts act as damage.
     */
    public final boolean heal(int healAmount) {
        stats[22] += healAmount;
        if (stats[22] <= 0) {
            stats[22] = 0;
            setState((short) 4);
            return true;
        } else if (stats[22] > stats[27]) {
            stats[22] = stats[27];
        }
        return false;
    }

    public final void rest() {
        short state = stats[26];
        // The heal is computed before the state change, and setState runs before startEffect so
        // state 9 saves the new state (0, or 5 from state 13) and returns to it when the text
        // ends.
        if (state != 4 && state != 8) {
            int healAmount = calcHeal(modifiers[15]);
            
            short newState;
            if (state != 13) {
                newState = 0;
            } else {
                newState = 5;
            }
            setState(newState);
            
            if (healAmount > 0) {
                stats[22] += healAmount;
                startEffect(71, healAmount); // 'G' = 71
            }
        }
    }

    /**
     * After the per-state work it always resets the bobbing step and stores the code in stats[26].
     * States 2, 3, 4 and 12 clear the tile entry; 0, 5 and 13 write stats[0] into it.
     */
    public final void setState(short state) {
        switch (state) {
        case 0:
            respawn();
            break;
        case 1:
        case 9:
            savedState = stats[26]; // state to return to afterwards
            break;
        case 2:
        case 12:
            setTile((short) -1);
            break;
        case 3:
            setTile((short) -1);
            // Slots empty from 5 down, so slot 1 is already empty when slot 0 goes and unequip(0)
            // has nothing to move up.
            for (int slot = 5; slot >= 0; slot--) {
                if (findEquipSlot(slot) >= 0) {
                    equipment[slot][1] = 0;
                }
                unequip(slot);
            }
            stats[3] = -1;
            break;
        case 4:
            setTile((short) -1);
            // Team 0 hands each equipped item id back to the board's pool.
            if (stats[3] == 0) {
                for (int slot = 0; slot < 6; slot++) {
                    if (equipment[slot] != null) {
                        Board.instance.addPoolItem(world.activeLists, stats[16 + slot]);
                    }
                }
            }
            break;
        case 5:
        case 13:
            stats[25] = 0;
            // Tile coordinates come from the pixel position before the entry is written, so it
            // lands on the tile the unit stands on.
            syncPosition();
            setTile(stats[0]);
            heading = facing;
            loadPosition(heading);
            break;
        case 10:
            // The stored code becomes savedState, so 10 itself is never kept.
            state = savedState; // return to saved state
            break;
        default:
            break;
        }
        stepOffset = 0;
        stepDir = 1;
        stats[26] = state;
    }

    /**
     * Writes board entry 1 of the current tile; callers clear it before the tile changes and set
     * it after syncPosition.
     */
    public final void setTile(short index) {
        world.boardData[stats[1]][stats[2]][1] = (byte) index;
    }

    public final void respawn() {
        loadTile();
        setTile(stats[0]);
        // resetPosition then copies stats[30] into stats[25] and loads the base from facing.
        heading = 3;
        resetPosition();
    }

    /**
     * Returns the raw table value, not scaled by 100, or 0 when the class has no pair for that
     * stat.
     */
    public final short findStatBonus(int classBonus) {
        // bonus that this player's class gives to the given stat
        short bonus = 0;
        byte bonusCount = classTable[stats[4]][6];
        byte i = 0;
        while (i < bonusCount) {
            if (classTable[stats[4]][7 + i * 2] == classBonus) {
                bonus = classTable[stats[4]][7 + i * 2 + 1];
                break;
            }
            i++;
        }
        return bonus;
    }

    public final void resetPosition() {
        stats[25] = stats[30];
        loadPosition(facing);
    }

    public final boolean hasActed() {
        if ((stats[3] == world.activeArmy && stats[25] == 0)
            || stats[26] == 13) {
            return true;
        }
        return false;
    }

    private void loadTile() {
        posX = Board.tileToPixelX(stats[1]);
        posY = Board.tileToPixelY(stats[2]);
    }

    public final void syncPosition() {
        stats[1] = (short) Board.pixelToTileX(posX);
        stats[2] = (short) Board.pixelToTileY(posY);
    }

    public final boolean isAlive() {
        if (stats[26] != 4 && stats[26] != 3) {
            return true;
        }
        return false;
    }

    public final boolean isSupport() {
        if (stats[4] != 5 && stats[4] != 6) {
            return false;
        }
        return true;
    }

    /**
     * Example: no override with class 3 gives 15; an override of 2 gives 24.
     */
    public final int getAttackRange() {
        // stats[5] overrides the class-based value when set
        if (stats[5] < 0) {
            return 12 + stats[4];
        }
        return stats[5] + 22;
    }

    /**
     * Stats hold hundredths: 350 has whole part 3 and fraction 50.
     */
    public final int getWhole(int statIndex) {
        return stats[statIndex] / 100;
    }

    public final int getFraction(int statIndex) {
        return stats[statIndex] % 100;
    }

    /**
     * Adds the gap between the level-scaled class value and the current stat, so the stat
     * matches that value; the gap is negative when the stat is above it.
     */
    private void applyScaling(boolean includeHp) {
        short classIndex = stats[4];
        for (int i = 0; i < 4; i++) {
            // scale = 100% + 25% per level above 1
            short modifier = (short) (classTable[classIndex][i] * (100 + (stats[23] - 1) * 25) / 100);
            // Example: class 0 column 0 is 20; at level 3 the target is 20 * 150 / 100 = 30, so
            // stats[27] at 20 gains 10. Column 4, stats[30], is never scaled.
            damageBuffer[i] = (short) (modifier - stats[statIndices[i]]);
            stats[statIndices[i]] += damageBuffer[i];
            int slot;
            // Mirroring the gap into modifiers keeps them in step without refreshModifiers.
            if ((slot = statSlots[i]) >= 0) {
                modifiers[slot] += damageBuffer[i];
            }
        }
        if (includeHp) {
            stats[22] += damageBuffer[0]; // current hp follows the max hp change
        }
    }

    public final void addLevels(int levels) {
        stats[23] += levels;
        applyScaling(true);
        // The flag is static, so this clears it for every player.
        levelUpPending = false;
    }

    /**
     * Needs stats[4] set. Resets level to 1 and experience to 0, fills hp to the new max and
     * empties all slots.
     */
    private void applyClassStats() {
        for (int i = 0; i < 5; i++) {
            stats[statIndices[i]] = classTable[stats[4]][i];
        }
        stats[11] = (short) (classTable[stats[4]][5] * 100);
        for (int i = 0; i < classTable[stats[4]][6]; i++) { // bonus count
            stats[classTable[stats[4]][7 + i * 2]] = (short) (classTable[stats[4]][7
                + i * 2 + 1] * 100);
        }
        stats[23] = 1;
        stats[24] = 0;
        stats[22] = stats[27];
        for (int i = 5; i >= 0; i--) {
            unequip(i);
        }
    }

    /**
     * With isSaveGame the stream follows what save writes after its first byte; otherwise it is
     * scenario data where stat values and items are bytes. Any exception ends the load with fields
     * as far as they were read.
     */
    public final void load(DataInputStream in, short level, boolean isSaveGame) {
        try {
            for (int i = 0; i < 35; i++) {
                stats[i] = 0;
            }

            for (int i = 0; i < 6; i++) {
                equipment[i] = null;
            }
            // Tile x, tile y, team, class and the range override; the class must be known before
            // applyClassStats.
            for (int i = 0; i < 5; i++) {
                stats[1 + i] = in.readByte();
            }
            applyClassStats();
            byte statAdjustCount = in.readByte();
            for (int i = 0; i < statAdjustCount; i++) {
                short statIndex = in.readByte();
                short newStatValue;
                if (isSaveGame) {
                    newStatValue = in.readShort();
                } else {
                    newStatValue = (short) (in.readByte() * 100);
                    // A scenario stat above the class value adds a level per whole point and the
                    // gap to experience: a stat applyScaling does not touch at 100 with a file
                    // value of 3 adds 2 levels and 200 experience.
                    if (stats[statIndex] < newStatValue) {
                        addLevels((newStatValue - stats[statIndex]) / 100);
                        stats[24] += newStatValue - stats[statIndex];
                    }
                }
                stats[statIndex] = newStatValue;
            }
            for (int i = 0; i <= 5; i++) {
                if (isSaveGame) {
                    short item = in.readShort();
                    if (item >= 0) {
                        equip(i, item);
                    } else {
                        stats[16 + i] = -1;
                    }
                } else {
                    byte item = in.readByte();
                    if (item >= 0) {
                        // Scenario item bytes go through world.addItem, whose result is the stored
                        // id; save games hold that id directly.
                        equip(i, world.addItem(item));
                    } else {
                        stats[16 + i] = -1;
                    }
                }
            }
            // For save games the hp and modifiers set here are overwritten below.
            enterLevel(level);
            if (isSaveGame) {
                for (int i = 0; i < 6; i++) {
                    stats[22 + i] = in.readShort();
                }
                applyScaling(false); // don't heal player for HP gained from leveling up
                for (int i = 0; i < 17; i++) {
                    modifiers[i] = (byte) in.read();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the removed id, or -1. Emptying slot 0 while slot 1 holds an item moves that item
     * into slot 0.
     */
    public final short unequip(int slot) {
        equipment[slot] = null;
        short item = stats[16 + slot];
        stats[16 + slot] = -1;
        if (slot == 0 && equipment[1] != null) { // move second item into first slot
            equip(0, unequip(1));
        }
        return item;
    }

    public final void equip(int slot, short itemId) {
        if (slot == 1 && equipment[0] == null) {
            slot = 0; // equip to first slot if no equipment
        }
        // The entry's first byte is the definition index that findEquipSlot reads.
        equipment[slot] = (byte[]) world.allEntries.elementAt(itemId);
        stats[16 + slot] = itemId;
    }

    /**
     * Town classes 0 and 9 use spawnPoints row 2, others row 3.
     */
    public final void enterLevel(short level) {
        stats[0] = level;
        stats[22] = stats[27];
        refreshModifiers();
        loadTile();
        facing = (short) (isTown() ? 2 : 3);
        loadPosition(facing);
    }

    /**
     * Writes level and stats[1] to stats[5] as bytes, 10 {index, value} pairs for stats[6] to
     * stats[15], the six item ids, stats[22] to stats[27] as shorts and 17 modifier bytes.
     * writeByte keeps only the low byte.
     */
    public final void save(DataOutputStream out) {
        try {
            out.writeByte(stats[0]);
            int i;
            for (i = 0; i < 5; i++) {
                out.writeByte(stats[1 + i]);
            }
            out.writeByte(10);
            for (i = 0; i < 10; i++) {
                out.writeByte(i + 6);
                out.writeShort(stats[i + 6]);
            }
            for (i = 0; i <= 5; i++) {
                out.writeShort(stats[i + 16]);
            }
            for (i = 0; i < 6; i++) {
                out.writeShort(stats[22 + i]);
            }
            for (i = 0; i < 17; i++) {
                out.write(modifiers[i]);
            }
        } catch (Exception e) {
        }
    }

    public final void startEffect(int id, int level) {
        effectId = (short) id;
        effectValue = (byte) level;
        effectTimer = -1;
        effectStep = -4;
        // State 9 saves the current state, which tickEffect restores once the text finishes.
        setState((short) 9);
    }

    /**
     * The timer goes -5, -9, then clamps at -12 and turns: -8, -4, 0. It then holds at 1 while
     * effectStep climbs from 5; past 14 the timer is cleared and the saved state restored, 16
     * ticks after startEffect.
     */
    private void tickEffect() {
        if (effectTimer == 0) {
            return;
        }
        effectTimer += effectStep;
        if (effectTimer < -12) {
            effectTimer = -12;
            effectStep = 4;
            return;
        }
        if (effectTimer >= 0) {
            effectTimer = 1;
            effectStep += 1;
            if (effectStep > 14) {
                effectTimer = 0;
                setState(savedState);
            }
        }
    }
}
