/*
 * Read-only view over a slice of the ring buffer's array that starts at readStart and holds size
 * items. It iterates with wraparound and frees those items in the owner when ack is called. The
 * array is shared, not copied, so the items stay meaningful only until the owner reuses those
 * slots after the ack.
 */
package obnonex.events;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class CyclicEventBufferBatch<T> implements EventBatch<T> {

	private final T[] items;
	private final int capacity;
	private final int readStart;
	private final int size;
	private final CyclicEventBuffer<T> owner;
	private boolean acked;
	private final EventBufferUsage bufferUsage;

	CyclicEventBufferBatch(T[] items, int readStart, int size, EventBufferUsage bufferUsage, CyclicEventBuffer<T> owner) {
		this.items = items;
		this.capacity = items.length;
		this.readStart = readStart;
		this.size = size;
		this.bufferUsage = bufferUsage;
		this.owner = owner;
	}

	public Iterator<T> iterator() {
		return new BufferIterator();
	}

	public EventBufferUsage getBufferUsage() {
		return bufferUsage;
	}

	public void ack() {
		// The acked flag turns repeated calls into no-ops, so the owner subtracts this batch's
		// size only once.
		if (acked) return;
		acked = true;
		owner.ackEvents(size);
	}

	private final class BufferIterator implements Iterator<T> {

		private int itemsRemaining = size;
		private int readPosition = readStart;

		public boolean hasNext() {
			return itemsRemaining > 0;
		}

		public T next() {
			if (itemsRemaining == 0) {
				throw new NoSuchElementException();
			} else {
				itemsRemaining--;
				T res = items[readPosition++];
				// Wraps to the array start: with capacity 4, readStart 3 and size 2, the iterator
				// reads index 3 and then index 0.
				if (readPosition == capacity) readPosition = 0;
				return res;
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}


	}

}
