import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SelectionGroup {
	public int armyId, count, slot;
	public short limit;
	public byte[] indices, flags;
	public static Board board;

	public void onBegin() { }
	public void onEnd() { }
	public final void activateAll() {
		for (int i = count - 1; i >= 0; --i) {
			board.units[indices[i]].resetPosition();
		}
	}
	public void updateAll() {
		for (int j = count - 1; j >= 0; --j) {
			board.units[indices[j]].rest();
		}
	}
	public final void dispatchAt(int i) {
		for (int j = count - 1; j >= 0; --j) {
			board.units[indices[j]].applyEffects(board.unitDefs[i], 7);
		}
	}
	public final void undispatchAt(int i) {
		for (int j = count - 1; j >= 0; --j) {
			board.units[indices[j]].applyModifiers(board.unitDefs[i], 7);
		}
	}
	public void onTransfer(Player src, Player dst) { }
	public SelectionGroup(int i) {
		armyId = i;
		indices = new byte[26];
		limit = 10;
		board = Board.instance;
		flags = new byte[3];
		flags[armyId] = 1;
	}
	public void refresh() {
		collectMembers();
	}
	// Gathers the indices of all players whose owner stat matches this group.
	public final void collectMembers() {
		count = 0;
		// Scans board slots 39 down to 0, so indices ends up in descending slot order. Its 26
		// entries hold at most 26 matches.
		for (int i = 39; i >= 0; --i) {
			if (board.units[i].stats[3] == armyId) {
				indices[count++] = (byte) i;
			}
		}
	}
	public final boolean isOwnedBy(Player p) {
		// Looks up the group named by p's owner stat (stats[3]) and checks whether that group's
		// flags entry for this army is 1.
		return board.armies[p.stats[3]].flags[armyId] == 1;
	}
	public final boolean isReady() {
		for (int i = count - 1; i >= 0; --i) {
			Player p = board.units[indices[i]];
			// Returns false as soon as one member has stats[25] above zero while stats[26] is
			// zero. An empty group is ready.
			if (p.stats[25] > 0 && p.stats[26] == 0) {
				return false;
			}
		}
		return true;
	}
	public final int countAlive() {
		int n = 0;
		for (int i = count - 1; i >= 0; --i) {
			if (board.units[indices[i]].isAlive()) {
				++n;
			}
		}
		return n;
	}
	public final void advance() {
		for (int i = count - 1; i >= 0; --i) {
			Player p = board.units[indices[i]];
			if (p.stats[26] == 0) {
				p.setTile(p.stats[0]);
			}
		}
	}
	public void save(DataOutputStream out) {
		try {
			// Only living players are written, so the leading count byte matches the number of
			// records that follow.
			out.writeByte(countAlive());
			for (int i = count - 1; i >= 0; --i) {
				Player p = board.units[indices[i]];
				if (p.isAlive()) {
					p.save(out);
				}
			}
		} catch (Exception e) { }
	}
	/**
	 * Restores what save wrote: a count byte, then for each entry the player's own index byte
	 * followed by that player's data. Entries fill indices from the top down, so their order is
	 * reversed relative to the stream.
	 */
	public void load(DataInputStream in, boolean clear) {
		try {
			count = in.readByte();
			for (int i = count - 1; i >= 0; --i) {
				short index = in.readByte();
				board.units[index].load(in, index, clear);
				indices[i] = (byte) index;
			}
		} catch (Exception e) { }
	}
}
