/*
 * Front end that records security events into a cyclic buffer with the default capacity of 100000
 * and reads them back as batches. The volatile suspended flag lets another thread stop and restart
 * recording. While recording is suspended, cefEvent drops events instead of buffering them.
 */
package obnonex.events;

public class HostEvents {
    private final EventsBuffer<SecurityEvent> events;
    private volatile boolean isSuspended;

    public HostEvents() {
        events = new CyclicEventBuffer<SecurityEvent>();
    }

    public void suspendEvents() {
        isSuspended = true;
    }

    public void resumeEvents() {
        isSuspended = false;
    }

    public void cefEvent(String message, String agentId, String[] headers, String[][] extensions) {
        if (!isSuspended) {
            // Stamps the event with the current time, whereas the deprecated overload takes its
            // time from the caller.
            final SecurityEvent event = new SecurityEvent(System.currentTimeMillis(), message, agentId, headers, extensions);
            events.addEvent(event);
        }
    }

    @Deprecated
    public void cefEvent(long time, String message, String agentId, String[] headers, String[][] extensions) {
        if (!isSuspended) {
            final SecurityEvent event = new SecurityEvent(time, message, agentId, headers, extensions);
            events.addEvent(event);
        }
    }

    public EventBufferUsage getEventsBufferUsage() {
        return events.getEventsBufferUsage();
    }

    public EventBatch<SecurityEvent> getEventsBatch(int eventsBatchSize) {
        return events.getMessageBatch(eventsBatchSize);
    }
}
