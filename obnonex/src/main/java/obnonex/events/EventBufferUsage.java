package obnonex.events;

/**
 * A snapshot of how full the events buffer is.
 */
public final class EventBufferUsage {
	private static final EventBufferUsage NONE = new EventBufferUsage(0, 0, 0);

	private final int size;
	private final long lastFlushTimestamp;
	private final int capacity;

	public EventBufferUsage(final int size, final long lastFlushTimestamp, final int capacity) {
		this.size = size;
		this.lastFlushTimestamp = lastFlushTimestamp;
		this.capacity = capacity;
	}

	/**
	 * No buffer: empty, never flushed.
	 */
	public static EventBufferUsage none() {
		return NONE;
	}

	public int getEventBufferSize() {
		return size;
	}

	public long getEventBufferLastFlushTimestamp() {
		return lastFlushTimestamp;
	}

	public int getMaxBufferSize() {
		return capacity;
	}

	public boolean isFull() {
		return capacity > 0 && size >= capacity;
	}
}
