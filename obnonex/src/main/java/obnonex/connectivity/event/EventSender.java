package obnonex.connectivity.event;

import java.io.IOException;

import obnonex.events.SecurityEvent;

/**
 * Delivers one batch of security events.
 */
public interface EventSender {
    /**
     * @return true when the events were delivered and may leave the buffer
     */
    boolean send(String nodeId, Iterable<SecurityEvent> events, int sizeHint) throws IOException;
}
