package unnamed;

/**
 * A circular doubly linked list of {@link CircularNode}s.
 */
public class CircularList {
	/**
	 * The current head node.
	 * <br>
	 * As this object represents a circular list, the node before the head is the tail.
	 */
	public CircularNode head;
	
	/** The number of nodes in the list. */
	public int size;
	
	/**
	 * This indicates whether the list should be processed.
	 * <br>
	 * If a list is disabled, {@link #hasEntries()} reports it as having no entries.
	 */
	public boolean enabled = true;
	
	/**
	 * Removes and returns the first element.
	 */
	public final CircularNode removeHead()
	{
		// With zero nodes nothing changes and the null head is returned, which is how the pending
		// list in runTurn signals that it is empty.
		CircularNode head = this.head;
		if (this.size == 1)
		{
			this.head = null;
			this.size--;
		}
		else if (this.size != 0)
		{
			// The new head inherits the old tail as its predecessor, and the tail's next is
			// relinked, so the ring stays closed without touching the removed node's own links.
			this.head = head.next;
			this.head.prev = head.prev;
			this.head.prev.next = this.head;
			this.size--;
		}
		return head;
	}
	
	/**
	 * Removes and returns the specified index.
	 */
	public final CircularNode removeAt(int index)
	{
		CircularNode removee = this.head;
		if (this.size == 1)
		{
			this.head = null;
			this.size--;
		}
		else
		{
			// The index is not reduced modulo size, so with three nodes an index of four walks to
			// the node at position one.
			for (int i = 0; i < index; i++)
			{
				removee = removee.next;
			}
			if (removee == this.head)
			{
				removeHead();
			}
			else
			{
				removee.next.prev = removee.prev;
				removee.prev.next = removee.next;
				this.size--;
			}
		}
		return removee;
	}

	/**
	 * The node is assumed to belong to this list; with one node the head is cleared whatever node
	 * is passed.
	 */
	public final void remove(CircularNode removee)
	{
		if (this.size == 1)
		{
			this.head = null;
			this.size--;
		}
		else if (removee == this.head) 
		{
			removeHead();
		}
		else 
		{
			removee.next.prev = removee.prev;
			removee.prev.next = removee.next;
			this.size--;
		}
	}

	public final void append(CircularNode node)
	{
		if (this.size == 0)
		{
			this.head = node;
			this.head.next = node;
			this.head.prev = node;
		}
		else
		{
			// The new node goes between the tail and the head, so it becomes the new tail while
			// the head stays the same.
			CircularNode oldTail = this.head.prev;
			this.head.prev = node;
			node.next = this.head;
			node.prev = oldTail;
			oldTail.next = node;
		}
		this.size++;
	}

	public final void prepend(CircularNode node)
	{
		if (this.size == 0)
		{
			this.head = node;
			this.head.next = node;
			this.head.prev = node;
		}
		else
		{
			CircularNode oldTail = this.head.prev;
			this.head.prev = node;
			oldTail.next = node;
			node.next = this.head;
			node.prev = oldTail;
			// Linked exactly like append, then the head moves onto the new node, so it comes
			// before the old head.
			this.head = node;
		}
		this.size++;
	}

	/**
	 * Shifts the head node down the list by one.
	 */
	public final void advance()
	{
		this.head = this.head.next;
	}

	public final boolean hasEntries()
	{
		if (this.size != 0 && this.enabled)
		{
			return true;
		}
		return false;
	}

	/**
	 * Only the count and the enabled state are reset; the head and the node links are left as they
	 * were.
	 */
	public void reset()
	{
		this.size = 0;
		this.enabled = true;
	}
}
