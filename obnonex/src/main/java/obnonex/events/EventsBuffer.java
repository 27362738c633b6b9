package obnonex.events;

/**
 * Holds events until a batch of them is acked.
 */
public interface EventsBuffer<T> {
	void addEvent(T event);

	EventBufferUsage getEventsBufferUsage();

	EventBatch<T> getMessageBatch(int batchSize);
}
