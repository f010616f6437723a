package unnamed;

import java.util.Random;

/**
 * A sequencer that moves nodes between a set of circular lanes, driven by operation flags and the card category compared each turn.
 */
public final class Sequencer extends Cohort {
	
	/**
	 * Bit masks for the flag indices zero to eight.
	 */
	public static final short[] powersOfTwo = {
		0x001,
		0x002,
		0x004,
		0x008,
		0x010,
		0x020,
		0x040,
		0x080,
		0x100
	};
	
	/**
	 * Bit flags of the operations applied during the current turn.
	 */
	public short flags;
	
	/**
	 * The lane index stored by operation eight; while that flag is set, it is the only chosen lane.
	 */
	public int forcedLane;
	
	/**
	 * Initializes the sequencer with the given number of lanes and the given cursor lane.
	 */
	public final void initialize(int laneCount, int cursor)
	{
		lanes = new Lane[laneCount];
		for (int i = 0; i < lanes.length; i++)
		{
			lanes[i] = new Lane();
		}
		order = new int[laneCount];
		this.cursor = cursor;
	}
	
	public final void reseed(Random random)
	{
		clearFlags();
		super.reseed(random);
	}

	/**
	 * Determines whether the given index is distinct from four.
	 */
	private static boolean isNotFour(int index)
	{
		if (index == 4)
		{
			return false;
		}
		return true;
	}

	/**
	 * Determines whether the given index is either four or eight.
	 */
	private static boolean isFourOrEight(int index)
	{
		if (index == 4 || index == 8)
		{
			return true;
		}
		return false;
	}

	/**
	 * Determines whether the given index is neither zero nor four.
	 */
	public static boolean isNotZeroOrFour(int index)
	{
		if (index == 0 || index == 4)
		{
			return false;
		}
		return true;
	}

	/**
	 * Determines whether the given operation may be applied to the given lane.
	 * <br>
	 * An operation already applied this turn is refused; with more than two lanes, operations zero and four are refused.
	 * On the cursor lane, every other operation but four is allowed; on other lanes only four and eight are.
	 */
	public final boolean isAllowed(int index, Lane lane)
	{
		if (this.hasFlag(index))
		{
			return false;
		}
		if (this.lanes.length > 2 && !isNotZeroOrFour(index))
		{
			return false;
		}
		if (lane == this.lanes[this.cursor])
		{
			return isNotFour(index);
		}
		return isFourOrEight(index);
	}

	/**
	 * Determines whether the given flag is set.
	 */
	public final boolean hasFlag(int index)
	{
		if ((flags & powersOfTwo[index]) != 0)
		{
			return true;
		}
		return false;
	}

	public final void clearFlag(int index)
	{
		flags &= ~powersOfTwo[index];
	}

	private void clearFlags()
	{
		flags = 0;
	}

	/**
	 * Applies the given operation to the given lane, sets its flag and records it on the lane.
	 * <br>
	 * Returns whether the operation changed the order of the lanes' nodes.
	 */
	public final boolean applyOperation(int operation, int lane)
	{
		boolean reordered = false;
		switch (operation) {
		case 0:
			reordered = true;
			// The modulo wraps the last lane onto lane zero, so with three lanes, lane two swaps
			// heads with lane zero.
			CircularList nextLane = this.lanes[(lane + 1) % this.lanes.length];
			CircularNode head = nextLane.removeHead();
			// Both lanes are assumed to hold a node; the head of the next lane is taken first,
			// then replaced by this lane's head.
			nextLane.prepend(this.lanes[lane].removeHead()); // swap the heads of this lane and the next one
			this.lanes[lane].prepend(head);
			break;
		case 3:
			reordered = true;
			// Each pass takes the node at position i and moves it to the front, which reverses the
			// lane. With A B C, pass one gives B A C and pass two gives C B A. The bound is read
			// again on every pass, but the size never changes.
			for (int i = 1; i < this.lanes[lane].size; i++) 
			{
				this.lanes[lane].prepend(this.lanes[lane].removeAt(i));
			}
			break;
		case 6:
			reordered = true;
			this.lanes[lane].advance();
			break;
		case 8:
			this.forcedLane = lane;
			break;
		default:
			break;
		}
		// The flag is set for every operation, including those the switch ignores, so isAllowed
		// refuses to repeat it this turn.
		this.flags |= powersOfTwo[operation];
		this.lanes[lane].clearFlag(operation);
		return reordered;
	}

	/**
	 * Plays one turn, comparing the given card category.
	 * <br>
	 * The head of each enabled lane moves into the pending list. If more than one lane is chosen, only the chosen lanes stay enabled;
	 * otherwise the first chosen lane becomes the cursor and receives all pending nodes.
	 * Returns whether the cursor lane then holds thirty nodes.
	 */
	public final boolean runTurn(int category)
	{
		int originalCursor = this.cursor;
		CircularNode cursorHead = this.lanes[this.cursor].head;
		int chosen;
		// While flag eight is set, the pick is skipped and only the stored lane is chosen.
		if (this.hasFlag(8)) {
			chosen = 1;
			this.order[0] = this.forcedLane;
		}
		else
		{
			chosen = this.pick(this.order, category);
		}
		for (int i = 0; i < this.lanes.length; i++)
		{
			if (this.lanes[i].hasEntries()) 
			{
				this.pending.append(this.lanes[i].removeHead());
				// With flag five set, a second head is moved, but only if the lane still has a
				// node after the first one is removed.
				if (this.lanes[i].size > 0 && this.hasFlag(5))
				{
					this.pending.append(this.lanes[i].removeHead());
				}
			}
		}
		
		if (chosen > 1)
		{
			for (int i = 0; i < this.lanes.length; i++) // disable them all
			{
				this.lanes[i].enabled = false;
			}
			for (int i = 0; i < chosen; i++) // enable the desired lanes
			{
				this.lanes[this.order[i]].enabled = true;
			}
			// The cursor moves only when its lane has been disabled or emptied; hasEntries is
			// false in either case.
			if (!this.lanes[this.cursor].hasEntries())
			{
				this.cursor = this.order[0]; // choose the first entry
			}
		} 
		else 
		{
			this.cursor = this.order[0];
			for (int i = 0; i < this.lanes.length; i++)
			{
				this.lanes[i].enabled = true;
			}
			CircularNode node;
			while (true)
			{
				// Pending is emptied in order, so the nodes keep their lane-index order at the end
				// of the cursor lane.
				node = this.pending.removeHead();
				if (node == null)
				{
					break;
				}
				this.lanes[this.cursor].append(node);
			}
			// This is only safe when the cursor is unchanged, because cursorHead was read from that
			// lane before the turn. Flag seven then puts that node back at the front.
			if (this.cursor == originalCursor && this.hasFlag(7))
			{
				this.lanes[this.cursor].remove(cursorHead);
				this.lanes[this.cursor].prepend(cursorHead);
			}

		}
		// Flags last for a single turn, so every operation is allowed again on the next turn.
		this.clearFlags();
		if (this.lanes[this.cursor].size == 30)
		{
			return true;
		}
		return false;
	}
	
}
