package obnonex.events;

/**
 * Events taken from the buffer for one send. They leave the buffer only when acked.
 */
public interface EventBatch<T> extends Iterable<T> {
	EventBufferUsage getBufferUsage();

	void ack();
}
