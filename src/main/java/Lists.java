import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Row i of actions, savedActions and unitQueues belongs to the member at super.indices[i]. In
 * actions, [0] is the code, [1],[2] a tile, [3] turns to wait, [4] a fallback action with its tile
 * in [5],[6], [7] a target unit and [8] a weapon or item slot. In onBegin, limit 3 picks a unit, 1
 * runs its action, and other values go to super.onBegin.
 */
public 
final class Lists
	extends SelectionGroup
{
	/**
			Number of argument bytes stored after the action code,
			indexed by action code.
	*/
	public static final byte actionSizes[] =
	{
		0,
		0,
		2,					// move: x, y
		0,
		0,
		4,					// pick up item: x, y, turns left to wait, fallback action
		0,
		0,
		0,
		0,
		0,
		0,
	};
	
	// pathfinding lists and pools of reusable short/byte buffers
	public static final Vector openList = new Vector(10),
								closedList = new Vector(10),
								shortPool = new Vector(),
								bytePool = new Vector();
								
	// path steps queued for each unit
	public Vector unitQueues[];
	
	public byte actions[][] = new byte[26][9],			// characterAction, x/y, slot-or-temp
	savedActions[][] = new byte[26][3];		// action saved before an interruption, restored later

	public static final int bestCell[] = { 0, 0 };
	public static final int targetCell[] = { 0, 0 };
	
	public static final byte candidates[] = new byte[20];
	public int candidateCount;

	public int bestSide, bestUnit, bestScore;
	
	public
	Lists(final int new_limit)
	{
		super(new_limit);
		
		// Each queue holds byte[2] steps, with the goal first and the next step last.
		unitQueues = new Vector[26];
		
		for (int i=0 ; i<26 ; i++)
		{
			unitQueues[i] = new Vector(5);
		}
	}
	
	public final
	void refresh()
	{
		clearLists();
		syncUnits();
	}
	
	public final
	void clearLists()
	{
		recycleShorts(openList, 0, openList.size());
		recycleShorts(closedList, 0, closedList.size());
		
		for (int i=0 ; i<26 ; i++)
		{
			recycleBytes(unitQueues[i], 0, unitQueues[i].size());
			// A zero code marks that nothing is saved.
			savedActions[i][0] = 0;
		}
	}
	
	// When the destination is not in this group, a member of this group that is
	// the source and is in action 3 starts moving to the destination's tile.
	public final
	void onTransfer(Player source, Player destination)
	{
		if (isOwnedBy(destination))
		{
			return;
		}
		
		// Members are matched by unit slot from the last member down. If the source is not a
		// member, nothing changes.
		final short slotIndex = source.stats[0];
		int actionIndex = -1;
		int i = count - 1;
		
		OUT:
		while (i>=0)
		{
			if (super.indices[i] == slotIndex)
			{
				actionIndex = i;
				break OUT;
			}
			
			i--;
		}
		
		if (actionIndex >= 0 && actions[actionIndex][0] == 3)
		{
			// The waiting action is saved first so it can be restored once the move ends.
			saveAction(actionIndex);
			
			actions[actionIndex][0] = 2;
			actions[actionIndex][1] = (byte)destination.stats[1];
			actions[actionIndex][2] = (byte)destination.stats[2];
		}
	}	
	
	/**
			Rests every unit of the group and resets the action
			targets that depend on the unit's current position.
	*/
	private
	void syncUnits()
	{
		for (int i=0 ; i<count ; i++)
		{
			final Player unit = board.units[super.indices[i]];
			
			unit.rest();
			
			switch (actions[i][0])
			{
				case 1:
				case 3:
				case 4:
					// target the tile the unit is standing on
					actions[i][1] = (byte)unit.stats[1];
					actions[i][2] = (byte)unit.stats[2];
					break;
				case 5:
					unit.setTile((short)-1);
					unit.setState((short)8);
					break;
				default:
					break;
			}
		}
	}
	
	/**
			Sometimes actions can be interrupted, in which
			they are saved in a separate array to allow the AI to continue later.
	*/
	private
	void saveAction(final int i)
	{
		// a saved action already exists, so don't overwrite it
		if (savedActions[i][0] > 0)
		{
			return;
		}
		
		// Only the code and target tile are saved. Bytes [3] to [8] are not.
		for (int j=2 ; j>=0 ; j--)
		{
			savedActions[i][j] = actions[i][j];
		}
	}
	
	/**
			Restores the saved action, or else makes the unit
			wait on the tile of the currently selected unit.
	*/
	private
	void restoreAction(final int i)
	{
		final byte action;
			
		if ((action = savedActions[i][0]) > 0)
		{
			for (int j=2 ; j>=0 ; j--)
			{
				actions[i][j] = savedActions[i][j];
			}
		}
		else
		{
			actions[i][0] = 1;
			
			final Player unit = board.units[super.indices[slot]];
			
			actions[i][1] = (byte)Board.pixelToTileX(unit.posX);
			actions[i][2] = (byte)Board.pixelToTileY(unit.posY);
		}
		
		// Clearing the marker lets the next saveAction store a new action.
		savedActions[i][0] = 0;
	}
	
	// takes a pooled short buffer, or allocates a new one
	private static
	short[] takeShortBuffer()
	{
		final short result[];
		
		if (shortPool.size() > 0)
		{
			result = (short[])shortPool.elementAt(0);
			shortPool.removeElementAt(0);
		}
		else
		{
			result = new short[5];
		}
		
		return result;
	}
	
	private static
	void recycleShorts(final Vector vector, final int firstIndex, final int elemCount)
	{
		transfer(vector, shortPool, firstIndex, elemCount);
	}
	
	public static
	void recycleBytes(final Vector vector, final int firstIndex, final int elemCount)
	{
		transfer(vector, bytePool, firstIndex, elemCount);
	}
	
	// Transfer byte/short buffers between two Vector's (no index checks, but should be safe).
	// (no elements are created or destroyed during transfer, else use addElement
	//	and removeElement individually every time).
	public static
	void transfer(final Vector dst, final Vector src, final int firstIndex, final int elemCount)
	{
		// Each removal shifts the rest down, so firstIndex stays fixed. Elements leave the first
		// vector in order and are appended to the end of the second. Example: firstIndex 1 and
		// elemCount 2 on [a,b,c,d] leave [a,d] and append b, then c.
		for (int i=0 ; i<elemCount ; i++)
		{
			src.addElement(dst.elementAt(firstIndex));
			dst.removeElementAt(firstIndex);
		}
	}
	
	private static
	byte[] takeByteBuffer()
	{
		final byte result[];
		
		if (bytePool.size() > 0)
		{
			result = (byte[])bytePool.elementAt(0);
			bytePool.removeElementAt(0);
		}
		else
		{
			result = new byte[2];
		}
		
		return result;
	}
	
	/**
			This method keeps an ordered list to avoid continually sorting.
	*/
	private static
	void insertSorted(final short entry[])
	{
		int position = 0;
		boolean inserted = false;
		
		// find the first element with an estimated total cost >= this one's, and insert before that element.
		for (int i=0 ; i<openList.size() ; i++)
		{
			final short thisEntry[] = (short[])openList.elementAt(i);
			
			// A new entry goes before older entries with the same estimate, so among ties the
			// newest node is expanded first.
			if (thisEntry[3] >= entry[3])
			{
				position = i;
				openList.insertElementAt(entry, position);
				inserted = true;
				break;
			}
		}
		
		if (!inserted)
		{
			openList.addElement(entry);
		}
	}
	
	// cost of entering a tile; 10000 marks it as impassable
	private static
	int stepCost(final int newX, final int newY, final Player unit, final boolean blockEnemies)
	{
		int stepCost = board.cellCosts[board.terrainType(newX, newY)][1];
		
		// A table cost of 127 marks impassable terrain.
		if (stepCost == 127)
		{
			stepCost = 10000;
		}
		
		if (blockEnemies && board.inBounds(newX, newY))
		{
			final byte occupant;
			
			// -1 marks an empty tile. A tile held by any other unit blocks, and only the unit's
			// own tile stays passable.
			if ((occupant = board.boardData[newX][newY][1]) != -1 && occupant != unit.stats[0])
			{
				stepCost = 10000;
			}
		}
		
		return stepCost;
	}
	
	private static
	short[] findNode(final Vector list, final int x, final int y)
	{
		for (int i=list.size()-1 ; i>=0 ; i--)
		{
			final short current[] = (short[])list.elementAt(i);
			
			if (current[0] == x && current[1] == y)
			{
				return current;
			}
		}
		
		return null;
	}
	
	private boolean hasBetterNode(final Vector list, final int x, final int y, final int costSoFar)
	{
		final short node[];
		
		if ((node = findNode(list, x, y)) != null)
		{
			// Only an equal or cheaper node at the same tile makes the new one redundant.
			if (node[2] <= costSoFar)
			{
				return true;
			}
		}
		else
		{
			return false;
		}
		
		return false;
	}
	
	// returns true if a path to the destination was found
	public final
	boolean findPath(final int startX, final int startY, final int newX, final int newY, final Player unit, final boolean blockEnemies)
	{
		recycleShorts(openList, 0, openList.size());
		recycleShorts(closedList, 0, closedList.size());
		
		// Node layout: [0],[1] is the tile, [2] the cost so far, [3] that cost plus the Manhattan
		// distance to the goal, and [4] the parent's index in closedList, or -1 for the start.
		short seed[] = takeShortBuffer();
		
		seed[0] = (short)startX;
		seed[1] = (short)startY;
		seed[3] = 0;
		seed[2] = seed[3];
		seed[4] = -1;
		insertSorted(seed);
		
		for (int counter = 0 ; openList.size() > 0 ; counter++)
		{
			final short parent[] = (short[])openList.elementAt(0);
			
			openList.removeElement(parent);
			
			// The search stops after 200 expansions and reports no path.
			if (counter >= 200)
			{
				recycleShorts(openList, 0, openList.size());
				recycleShorts(closedList, 0, closedList.size());
				return false;
			}
			
			if (parent[0] == newX && parent[1] == newY)
			{
				// On success the goal is the last closed node. Both lists are left filled for
				// collectPath, which returns them to the pool.
				closedList.addElement(parent);
				
				return true;
			}
			
			OUTER:
			for (int i=3 ; i>=0 ; i--)
			{
				final int nextX = parent[0] + Player.directions[i][0];
				final int nextY = parent[1] + Player.directions[i][1];
				final int costSoFar;

				// A sum of 10000 or more means an impassable tile was entered.
				if ((costSoFar = parent[2] + stepCost(nextX, nextY, unit, blockEnemies)) >= 10000)
				{
					continue;
				}
				
				if (hasBetterNode(openList, nextX, nextY, costSoFar) || hasBetterNode(closedList, nextX, nextY, costSoFar))
				{
					continue;
				}
				
				final short child[];
					
				child = takeShortBuffer();
				child[0] = (short)nextX;
				child[1] = (short)nextY;
				child[2] = (short)costSoFar;
				child[3] = (short)(costSoFar + Math.abs(nextX - newX) + Math.abs(nextY - newY));
				// The parent is appended to closedList at the end of this iteration, so its index
				// there will equal the current size.
				child[4] = (short)closedList.size();
					
				final short node[];
				
				// now check bestCost of all nodes with the same coordinates
				if ((node = findNode(openList, nextX, nextY)) != null)
				{
					// if node had a better costSoFar, leave the current child unchanged
					if (node[2] > costSoFar)
					{
						// if node had a worse costSoFar, then this child will replace the worse node.
						openList.removeElement(node);
						
						shortPool.addElement(node);
					}
					else
					{
						continue OUTER;
					}
				}
					
				insertSorted(child);
			}
			
			closedList.addElement(parent);
		}
		
		recycleShorts(openList, 0, openList.size());
		recycleShorts(closedList, 0, closedList.size());
		
		return false;
	}
	
	public static
	void collectPath(final Vector result)
	{
		recycleBytes(result, 0, result.size());
		
		// Precondition: findPath has just returned true, so the last closed node is the goal.
		// Example: start (2,2) and goal (4,2) give [(4,2),(3,2)]. The start has link -1 and is
		// left out, so the next step ends up last.
		int i = closedList.size() - 1;

		// follow the parent links back from the goal, leaving out the start node
		do
		{
			final short lastLeaf[] = (short[])closedList.elementAt(i);
			
			if ((i = lastLeaf[4]) != -1)
			{
				final byte leaf[] = takeByteBuffer();
				
				leaf[0] = (byte)lastLeaf[0];
				leaf[1] = (byte)lastLeaf[1];
				
				result.addElement(leaf);
			}
		}
		while (i != -1);
			
		recycleShorts(openList, 0, openList.size());
		recycleShorts(closedList, 0, closedList.size());
	}
	
	// Finds the best tile from which the unit can reach the target with the given
	// weapon and stores it in bestCell; returns false if there is none.
	private static
	boolean findFiringCell(final Player aiUnit, final int itemSlot, final int targetSlot)
	{
		final int range = aiUnit.getItemStat(board.weaponSlots[itemSlot], 1), minRange = aiUnit.getItemStat(board.weaponSlots[itemSlot], 0);
		final Player target = board.units[targetSlot];
		final int centerX = target.stats[1], centerY = target.stats[2];
		int bestValue = -1;
		
		// Only tiles whose Manhattan distance to the target lies between minRange and range are
		// kept, and the target's own tile is excluded. Example: range 2 and minRange 1 around
		// (5,5) accept (5,7) but not (6,7).
		for (int x=centerX-range ; x<=centerX+range ; x++)
		{
			for (int y=centerY-range ; y<=centerY+range ; y++)
			{
				if (!board.inBounds(x, y))
				{
					continue;
				}

				final int dist = Math.abs(centerX - x) + Math.abs(centerY - y);
				
				if (dist != 0 && dist >= minRange && dist <= range)
				{
					int value = board.boardData[x][y][3];

					// bonus if the target can't reach back from this distance
					if ((dist < target.getItemStat(0, 0) || dist > target.getItemStat(0, 1)))
					{
						value += 10;
					}
					
					board.loadTerrainBonus(x, y);
					
					final int damageBonus = 2*board.terrainBonus[4];
					final int evasionBonus = 4*board.terrainBonus[2];
					
					value += damageBonus + evasionBonus;
					if (value > bestValue && board.canEnter(aiUnit, x, y))
					{
						bestValue = value;
						
						bestCell[0] = x;
						bestCell[1] = y;
					}
				}
			}
		}
		
		// False means no tile scored above -1 and also passed canEnter.
		return bestValue >= 0;
	}
	
	public final
	void onEnd()
	{
		byte action = actions[slot][0];
		
		// don't end unit yet if the turn has not advanced past
		// one of these actions.
		if (slot >= 0 && (action == 10 || action == 11 || action == 9))
		{
			limit = 1;
		}
		else
		{
			board.deselectUnit();
			finishUnit();
		}
	}
	
	private
	void finishUnit()
	{
		limit = 3;
		
		final Player unit = board.units[super.indices[slot]];
		
		final short unitState = unit.stats[26];
		
		// Zeroing stats[25] keeps findActiveUnit from picking this unit again.
		unit.stats[25] = 0;
		
		if (unitState != 4 && unitState != 8)
		{
			unit.setState((short)5);
		}
		
		// With slot at -1, the next onBegin with limit 3 looks for another unit.
		slot = -1;
		board.fillLayer(3, (byte)-1);
	}
	
	private
	int findActiveUnit()
	{
		for (int i=count-1 ; i>=0 ; i--)
		{
			final Player unit = board.units[super.indices[i]];
			
			final short status;
			
			// Only units with stats[25] above zero and state 0 or 8 still act. The last member is
			// tried first.
			if (unit.stats[25] > 0 && ((status = unit.stats[26]) == 0 || status == 8))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	// get ready for a turn
	public final
	void updateAll()
	{
		super.updateAll();
		limit = 3;
		
		slot = findActiveUnit();
	}
	
	private
	void issueMove(final int x, final int y)
	{
		board.selectedIndex = super.indices[slot];
		board.moveUnit(board.units[board.selectedIndex], x, y);
		// With limit 2, onBegin passes control to super.onBegin.
		limit = 2;
	}
	
	// When low on health, use an equipped item of type 69 or 71, first moving
	// to a tile away from the enemies unless the unit is in action 3 or 4.
	private
	boolean tryAttackWith(final Player selectedUnit)
	{
		final short maxHp;
		
		// The item is used only when stats[22] is at most 10 or at most 30 percent of stats[27].
		// Example: 20 of 80 gives 25, so the item is used. stats[27] must be nonzero whenever
		// stats[22] exceeds 10.
		if ((maxHp = selectedUnit.stats[22]) > 10 && (maxHp * 100) / selectedUnit.stats[27] > 30)
		{
			return false;
		}
		
		for (int i=0 ; i<3 ; i++)
		{
			// Equipment slots 3 to 5 are searched, and the chosen slot number is stored in
			// actions[8].
			final byte weapon[] = selectedUnit.equipment[i + 3];
			
			if (weapon == null)
			{
				continue;
			}
			
			final byte weaponType = weapon[0];
			
			if (weaponType == 69 || weaponType == 71)
			{
				final byte curAction;
				
				// A unit in action 3 or 4 uses the item where it stands.
				if ((curAction = actions[slot][0]) != 3 && curAction != 4)
				{
					int bestX = 0, bestY = 0;
					int bestValue = -1;
						
					// look for highest cumulative distance/defense
					for (int x=board.mapWidth-1 ; x>=0 ; x--)
					{
						for (int y=board.mapHeight-1 ; y>=0 ; y--)
						{
							if (board.canEnter(selectedUnit, x, y))
							{
								int value = 0;
								
								for (int j=39 ; j>=0 ; j--)
								{
									final Player target = board.units[j];
									final short targetState = target.stats[26];
									
									if ((targetState == 5 || targetState == 0) && !isOwnedBy(target))
									{
										value += Math.abs(x - Board.pixelToTileX(target.posX)) + Math.abs(y - Board.pixelToTileY(target.posY));
									}
								}
								
								board.loadTerrainBonus(x, y);
								
								final int damageBonus = 2*board.terrainBonus[4];
								final int evasionBonus = 4*board.terrainBonus[2];
								
								value += damageBonus + evasionBonus;
								if (value > bestValue)
								{
									bestValue = value;
									bestX = x;
									bestY = y;
								}
							}
						}
					}
					
					issueMove(bestX, bestY);
				}
				
				// Action 9 runs on the next onBegin, since onEnd keeps limit at 1 for it.
				saveAction(slot);
				
				actions[slot][0] = 9;
				actions[slot][8] = (byte)(i+3);
				
				return true;
			}
		}
		
		return false;
	}
	
	private
	boolean tryUseItem(final Player unit)
	{
		byte item;
		candidateCount = 0;

		for (int x=board.mapWidth-1 ; x>=0 ; x--)
		{
			for (int y=board.mapHeight-1 ; y>=0 ; y--)
			{
				if ((item = board.boardData[x][y][2]) != -1 && board.canEnter(unit, x, y))
				{
					final byte siteDef[] = board.unitDefs[board.slotData[item][2]];
					final byte owner = board.slotData[item][3];
						
					// only sites marked capturable whose owner, if any, is not an ally
					if (siteDef[6] == 1 && (owner == -1 || flags[owner] != 1))
					{
						candidates[candidateCount++] = item;
					}
				}
			}
		}
		
		if (candidateCount > 0)
		{
			saveAction(slot);
			// pick one of the candidates at random
			item = candidates[board.randomInt(candidateCount)];
			actions[slot][0] = 11;
			actions[slot][8] = item;
			issueMove(board.slotData[item][0], board.slotData[item][1]);
			return true;
		}
		
		return false;
	}
	
	/**
			Scores an attack on the target with the given weapon and
			records it if it is at least as good as the best so far.
	*/
	private
	boolean scoreMove(final Player selectedUnit, final int cellY, final int cellX)
	{
		// cellY is used as the target unit index and cellX as the weapon index.
		final int range = selectedUnit.getItemStat(cellX, 0), minRange = selectedUnit.getItemStat(cellX, 1);

		// applyTerrainBonus/removeTerrainBonus and applyTerrain/removeTerrain bracket the damage calculation and
		// must stay paired.
		board.applyTerrainBonus(selectedUnit, cellX);
	
		final Player target = board.units[cellY];
	
		board.applyTerrain(target);
	
		int value = selectedUnit.calcDamage(target);
	
		// Example: damage 8 at hit chance 75 gives 600. A damaged target adds a quarter, giving
		// 750. Being out of the target's reach adds a half, giving 1125.
		value *= selectedUnit.getHitChance(target);
	
		if (target.stats[22] != target.stats[27])
		{
			value += value >> 2;
		}
	
		if (range < target.getItemStat(0, 0) ||
			minRange > target.getItemStat(0, 1))
		{
			value += value >> 1;
		}
	
		board.removeTerrain(target);
		board.removeTerrainBonus(selectedUnit, cellX);
		
		// An equal score replaces the best, so the later option wins ties. Because bestScore
		// starts at 0, a zero score is still recorded.
		if (value >= bestScore)
		{
			bestScore = value;
			bestUnit = cellY;
			bestSide = cellX;

			return true;
		}
	
		return false;
	}
	
	// Picks a target and a weapon for an attack from a firing tile.
	private
	boolean tryRangedAttack(final Player selectedUnit)
	{
		byte enemy;
		candidateCount = 0;
		bestUnit = -1;
		bestScore = 0;
		bestSide = -1;

		for (int i=board.mapWidth-1 ; i>=0 ; i--)
		{
			for (int j=board.mapHeight-1 ; j>=0 ; j--)
			{
				if ((enemy = board.boardData[i][j][3]) != -1)
				{
					final byte target = board.boardData[i][j][1];
					
					if (board.isValidTarget(selectedUnit, target))
					{
						int targetSide = -1;
						
						OUTER:
						for (int g=0 ; g<2 ; g++)
						{
							if (Board.canUseItemOn(selectedUnit, board.units[target], g) &&
								findFiringCell(selectedUnit, g, target))
							{
								targetSide = g;
								
								if (board.difficulty > 0)
								{
									// score every option and keep the best one
									if (scoreMove(selectedUnit, target, g))
									{
										// Every findFiringCell call overwrites bestCell, so the
										// chosen tile is copied out.
										targetCell[0] = bestCell[0];
										targetCell[1] = bestCell[1];
									}
								}
								else
								{
									break OUTER;
								}
							}
						}
						
						if (targetSide >= 0)
						{
							candidates[candidateCount++] = target;
						}
					}
				}
			}
		}
		
		if (candidateCount > 0)
		{
			saveAction(slot);
			
			actions[slot][0] = 8;
			
			// without a scored best target, pick one at random
			int target;
			
			// bestUnit stays -1 when scoring is off.
			if ((target = bestUnit) < 0)
			{
				target = candidates[board.randomInt(candidateCount)];
			}
			
			actions[slot][7] = (byte)target;
			
			// without scoring, take the first weapon that has a firing tile
			if (board.difficulty <= 0)
			{
				bestSide = -1;

				for (int i=0 ; i<2 ; i++)
				{
					if (findFiringCell(selectedUnit, i, target))
					{
						bestSide = i;
						targetCell[0] = bestCell[0];
						targetCell[1] = bestCell[1];
						break;
					}
				}
				
				if (bestSide < 0)
				{
					System.out.println("BAD weapon!");
				}
			}
			
			actions[slot][8] = (byte)bestSide;
			
			return true;
		}
		
		return false;
	}
	
	private
	void revertToFallback(final int i)
	{
		actions[i][0] = actions[i][4];
	
		// a fallback move also takes its stored coordinates
		if (actions[i][4] == 2)
		{
			actions[i][1] = actions[i][5];
			actions[i][2] = actions[i][6];
		}
	}
	
	public final
	void onBegin()
	{
		switch (limit)
		{
			case 3:
				if (slot == -1)
				{
					slot = findActiveUnit();
				}
				
				if (slot != -1)
				{
					final Player selectedUnit = board.units[super.indices[slot]];
					
					if (selectedUnit.stats[26] != 8)
					{
						board.glideCursorTo(selectedUnit.stats[1], selectedUnit.stats[2]);
					}
					
					limit = 1;
				}
				else
				{
					finishTurn();
				}
				
				break;
			case 1:
				final Player unit = board.units[super.indices[slot]];
				
				switch (actions[slot][0])
				{
					case 11:
						board.captureSite(unit);
						endCurrentAction();
						break;
					case 8:
						final Player target = board.units[actions[slot][7]];
						final byte weapon = actions[slot][8];
						final short tileX = target.stats[1], tileY = target.stats[2];
						
						// give up if the target's tile is empty
						if (board.boardData[tileX][tileY][3] == -1)
						{
							endCurrentAction();
						}
						else if (weapon >= 0)
						{
							// move to the firing tile, then attack
							actions[slot][0] = 10;
							actions[slot][8] = weapon;
							
							issueMove(targetCell[0], targetCell[1]);
						}
						else
						{
							endCurrentAction();
						}
						
						break;
					case 1:
						board.computeMoveRange(unit);
						
						// Using an item, healing and attacking come before moving. Each one
						// returns after setting up its own action.
						if (tryUseItem(unit) || tryAttackWith(unit) || tryRangedAttack(unit))
						{
							return;
						}
					
						if (unit.stats[1] == actions[slot][1] && unit.stats[2] == actions[slot][2])
						{
							finishUnit();
							return;
						}
							
						// not on the target tile yet: start moving there
						saveAction(slot);
							
						actions[slot][0] = 2;
						break;
					case 2:
						board.computeMoveRange(unit);
						
						if (tryUseItem(unit) || tryAttackWith(unit) || tryRangedAttack(unit))
						{
							return;
						}
						
						// follow the path is one assigned, else find a new one.
						if (unitQueues[slot].size() > 0)
						{
							final Vector queue = unitQueues[slot];
							final int queueSize;
							
							if ((queueSize = queue.size()) <= 1)
							{
								recycleBytes(queue, 0, queueSize);
								endCurrentAction();
								return;
							}
							
							// find the farthest reachable step within the unit's movement
							int index = -1;
							
							int range;
							
							if ((range = unit.stats[30]) > queueSize)
							{
								range = queueSize;
							}
							
							// Step i2 counts from the nearest step, at the end of the queue. index
							// keeps the farthest step within stats[30] that passes canEnter.
							for (int i2=0 ; i2<range ; i2++)
							{
								final byte segment[] = (byte[])queue.elementAt(queueSize-1 - i2);
								
								if (board.canEnter(unit, segment[0], segment[1]))
								{
									index = i2;
								}
							}
							
							if (index < 0)
							{
								// no step is reachable, so find a new path around other units
								if (!findPath(unit.stats[1], unit.stats[2], actions[slot][1], actions[slot][2], unit, true))
								{
									// if no path exists, then end the AI
									endCurrentAction();
									return;
								}
									
								collectPath(queue);
							}
							else
							{
								final byte segment[] = (byte[])queue.elementAt(queueSize-1 - index);
								
								// Drops the steps nearer than the chosen one, which stays as the
								// last entry. Example: queueSize 5, stats[30] 3 and steps 0 to 2
								// reachable give index 2. Elements 3 and 4 are pooled and the unit
								// moves to element 2.
								recycleBytes(queue, queueSize-index, index);
								
								issueMove(segment[0], segment[1]);
							}
						}
						else
						{
							// Find a new path then continue, since queue list is empty at this point.
							if (!findPath(unit.stats[1], unit.stats[2], actions[slot][1], actions[slot][2], unit, false))
							{
								// if no path exists, then end the AI
								endCurrentAction();
								return;
							}
							
							collectPath(unitQueues[slot]);
								
							if (unitQueues[slot].size() <= 0)
							{
								endCurrentAction();
								return;
							}
						}
						
						break;
					case 3:
					case 4:
						if (tryAttackWith(unit))
						{
							return;
						}
				
						board.computeAttackRange(unit);
					
						if (board.targetCount > 0)
						{
							for (int i=0 ; i<2 ; i++)
							{
								if (board.inRange(unit, board.units[board.targetList[0]], i))
								{
									saveAction(slot);
									
									actions[slot][0] = 10;
									actions[slot][8] = (byte)i;
									actions[slot][7] = board.targetList[0];
									
									return;
								}
							}
							
							return;
						}
						
						if (unit.stats[1] == actions[slot][1] && unit.stats[2] == actions[slot][2])
						{
							finishUnit();
							return;
						}
						
						saveAction(slot);
						actions[slot][0] = 2;
						break;
					case 5:
						// This is a post-decrement. With [3] at 2 the unit waits two calls, and
						// the third call goes on with [3] at -1.
						if (actions[slot][3]-- > 0)
						{
							// still waiting
							finishUnit();
							return;
						}
						
						final short occupant = board.boardData[unit.stats[1]][unit.stats[2]][1];
						
						board.computeMoveRange(unit);
						board.findPathTo(actions[slot][1], actions[slot][2]);
						
						if (board.routeIndex >= 0 && board.canEnter(unit, actions[slot][1], actions[slot][2]))
						{
							issueMove(actions[slot][1], actions[slot][2]);
							
							if (occupant != -1)
							{
								board.units[occupant].setTile(occupant);
							}
							
							revertToFallback(slot);
							return;
						}
						
						if (occupant != -1)
						{
							// the tile can't be reached yet, so wait one more turn
							actions[slot][3]++;
							finishUnit();
							return;
						}
						
						// the item can't be reached: give up on it
						unit.setState((short)0);
						unit.rest();
						
						revertToFallback(slot);
				
						finishUnit();
						
						break;
					case 9:
						final byte slotIndex = actions[slot][8];
						short hpBefore;
						
						hpBefore = unit.stats[22];
						unit.useSkill(slotIndex);
						board.useItem(unit, slotIndex);
						
						endCurrentAction();
						board.actionDelay = board.screenState;
						// show the change in stats[22]
						unit.startEffect(71, unit.stats[22] - hpBefore);
						
						board.setMenu((short)54);
						
						break;
					case 10:
						// endCurrentAction sets slot to -1, so the slot is copied first.
						final int unitSlot = slot;
						endCurrentAction();
						
						board.resolveBattle(super.indices[unitSlot], actions[unitSlot][7], actions[unitSlot][8]);
						break;
					default:
						endCurrentAction();
						break;
				}
				
				break;
			default:
				super.onBegin();
				break;
		}
	}
	
	// ends the current unit's action and restores any saved one
	private
	void endCurrentAction()
	{
		restoreAction(slot);
		finishUnit();
	}
	
	// no active units are left, so end this group's turn
	private
	void finishTurn()
	{
		limit = 0;
		slot = -1;
		board.advanceTurn();
	}
	
	public final
	void save(final DataOutputStream out)
	{
		try
		{
			// Each member is written from the last down as: unit data, action code, at least two
			// argument bytes, the fallback's arguments for action 5, then savedActions [2], [1],
			// [0]. load reads in the same order. Example: action 5 with fallback 2 writes 1 + 4 +
			// 2 + 3 = 10 bytes after the unit data.
			out.writeByte(count);
	
			for (int i=count-1 ; i>=0 ; i--)
			{
				board.units[super.indices[i]].save(out);
			
				byte k = 0;
				
				out.writeByte(actions[i][k++]);
				
				// at least two argument bytes are always written
				int unitSize;
				
				if ((unitSize = actionSizes[actions[i][0]]) < 2)
				{
					unitSize = 2;
				}
				
				for (int j=0 ; j<unitSize ; j++)
				{
					out.writeByte(actions[i][k++]);
				}
				
				// a pick up action also stores its fallback action's arguments
				if (actions[i][0] == 5)
				{
					for (int j=0 ; j<actionSizes[actions[i][4]] ; j++)
					{
						out.writeByte(actions[i][k++]);
					}
				}
				
				for (int j=2 ; j>=0 ; j--)
				{
					out.writeByte(savedActions[i][j]);
				}
			}
		}
		catch (final Exception e)
		{
		}
	}
	
	public final
	void load(final DataInputStream in, final boolean loadAll)
	{
		try
		{
			count = in.readByte();
	
			for (int i=count-1 ; i>=0 ; i--)
			{
				final short slotIndex = in.readByte();
			
				super.indices[i] = (byte)slotIndex;
				
				final Player unit = board.units[super.indices[i]];
				
				unit.load(in, slotIndex, loadAll);
				
				int k = 0;
				
				actions[i][k++] = in.readByte();
				
				// Without loadAll only actionSizes bytes are read, and savedActions is left as it
				// was.
				int unitSize = actionSizes[actions[i][0]];
				
				// a full load reads at least two argument bytes
				if (loadAll && unitSize < 2)
				{
					unitSize = 2;
				}
				
				for (int j=0 ; j<unitSize ; j++)
				{
					actions[i][k++] = in.readByte();
				}
				
				if (actions[i][0] == 5)
				{
					// Action 5's four argument bytes have already filled [4], so the fallback's
					// size is known here.
					for (int j=0 ; j<actionSizes[actions[i][4]] ; j++)
					{
						actions[i][k++] = in.readByte();
					}
				}
				
				if (loadAll)
				{
					for (int j=2 ; j>=0 ; j--)
					{
						savedActions[i][j] = in.readByte();
					}
				}
			}
		}
		catch (final Exception e)
		{
		}
	}
}
