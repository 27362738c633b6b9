/*
 * Drains security events from HostEvents and passes them in batches to an EventSender for one
 * node. Each sendSecurityEvents call takes a batch and, if the buffer was full when the batch was
 * taken, puts a buffer-full warning event first. It acknowledges the batch only when the sender
 * reports success, so events from a failed send stay buffered for the next call.
 */
package obnonex.events;

import java.io.IOException;
import java.util.Iterator;

import obnonex.connectivity.event.EventSender;

public final class EventsDispatcher {

	private static final int MAX_BATCH_SIZE = 100000;
	public static final int DEFAULT_BATCH_SIZE = 1000;

	private final EventSender sender;
	private final HostEvents hostEvents;

	private int eventsBatchSize = DEFAULT_BATCH_SIZE;

	public EventsDispatcher(EventSender sender, HostEvents hostEvents) {
		this.sender = sender;
		this.hostEvents = hostEvents;
	}

	public void setEventsBatchSize(long eventsBatchSize) {
		// Negative values fall back to 1000 and large values are capped at 100000. Zero is kept,
		// and it makes sendSecurityEvents return without sending.
		this.eventsBatchSize = eventsBatchSize < 0 ? DEFAULT_BATCH_SIZE :
			(int)Math.min(eventsBatchSize, (long)MAX_BATCH_SIZE);
	}

	public void sendSecurityEvents(String nodeId) throws IOException {
		if (eventsBatchSize < 1) {
			return;
		}
		final EventBatch<SecurityEvent> eventsBatch = hostEvents.getEventsBatch(eventsBatchSize);
		Iterable<SecurityEvent> iterableEvents = (Iterable<SecurityEvent>)eventsBatch;
		// Fullness comes from the usage snapshot taken together with the batch, not from the live
		// buffer.
		boolean sendBufferFullEvent = eventsBatch.getBufferUsage().isFull();
		if (sendBufferFullEvent) {
			final SecurityEvent bufferFullEvent = SecurityEvent.bufferIsFullEvent(System.currentTimeMillis(),
					nodeId, hostEvents.getEventsBufferUsage().getMaxBufferSize());
			iterableEvents = prepend(bufferFullEvent, iterableEvents);
		}
		// This check uses its own iterator and uses up nothing, because both the batch and the
		// prepended Iterable hand out a fresh iterator on each call.
		if (!iterableEvents.iterator().hasNext()) {
			return;
		} else {
			// The hint counts all buffered events in the snapshot, not just the batch length, plus
			// one for the warning; a full buffer of 100000 gives 100001.
			final int sizeHint = eventsBatch.getBufferUsage().getEventBufferSize() + (sendBufferFullEvent ? 1 : 0);
			if (sender.send(nodeId, iterableEvents, sizeHint)) {
				eventsBatch.ack();
			}
		}
	}

	private static Iterable<SecurityEvent> prepend(final SecurityEvent firstEvent, final Iterable<SecurityEvent> iterableEvents) {
		return new Iterable<SecurityEvent>() {
			public Iterator<SecurityEvent> iterator() {
				return new PrependIterator(firstEvent, iterableEvents.iterator());
			}
		};
	}

	private static final class PrependIterator implements Iterator<SecurityEvent> {

		private final SecurityEvent firstEvent;
		private final Iterator<SecurityEvent> tail;

		/**
		 * Stays false until the first event has been returned, so hasNext is true for that event
		 * even when the tail is empty.
		 */
		private boolean lookingAtTail;

		PrependIterator(SecurityEvent firstEvent, Iterator<SecurityEvent> tail) {
			this.firstEvent = firstEvent;
			this.tail = tail;
		}

		@Override
		public boolean hasNext() {
			return !lookingAtTail || tail.hasNext();
		}

		@Override
		public SecurityEvent next() {
			if (lookingAtTail) {
				return tail.next();
			} else {
				lookingAtTail = true;
				return firstEvent;
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

}
