/*
 * Fixed-capacity ring buffer of events, filled by producers through addEvent and drained by a
 * consumer in batches, with every state change made under one lock. Taking a batch removes nothing
 * from the buffer. Slots are freed only when the batch calls ackEvents, which also records the
 * flush time.
 */
package obnonex.events;

public final class CyclicEventBuffer<T> implements EventsBuffer<T> {

	private final static int DEFAULT_CAPACITY = 100000;

	private final Object lock = new Object();

	private final T[] items;
	private final int capacity;
	private int size;
	private int writePosition;
	private int readPosition;

	private long lastFlushTimestamp;

	public CyclicEventBuffer(int capacity) {
		this.capacity = capacity;
		items = (T[]) new Object[capacity];
	}

	public CyclicEventBuffer() {
		this(DEFAULT_CAPACITY);
	}

	public void addEvent(T securityEvent) {
		synchronized (lock) {
			// When the buffer is full, the new event is dropped and older unsent events are kept.
			if (size == capacity) {
				return;
			} else {
				size++;
				items[writePosition++] = securityEvent;
				if (writePosition == capacity) {
					writePosition = 0;
				}
			}
		}
	}

	@Override
	public EventBufferUsage getEventsBufferUsage() {
		synchronized (lock) {
			return new EventBufferUsage(size, lastFlushTimestamp, capacity);
		}
	}

	@Override
	public EventBatch<T> getMessageBatch(int batchSize) {
		synchronized (lock) {
			// The batch length is capped at the current size, so an empty buffer gives an empty
			// batch; the nested usage call takes the same lock again, which Java allows.
			return new CyclicEventBufferBatch<T>(items, readPosition, Math.min(batchSize, size), getEventsBufferUsage(), this);
		}
	}

	void ackEvents(int ackSize) {
		synchronized (lock) {
			size -= ackSize;
			// Wraps by subtraction: with capacity 100, readPosition 95 and an ack of 10, 105
			// becomes 5.
			readPosition += ackSize;
			if (readPosition >= capacity) {
				readPosition -= capacity;
			}
			lastFlushTimestamp = System.currentTimeMillis();
		}
	}

}
