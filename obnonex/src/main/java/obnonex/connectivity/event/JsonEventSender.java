/*
 * Posts security events as JSON through the transporter and turns the response's OK flag into the
 * send result, logging one generic severe line on failure without per-event detail.
 */
package obnonex.connectivity.event;

import java.io.IOException;

import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpDestinationImpl;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

public final class JsonEventSender implements EventSender {
    private final EventsTransporter transporter;
    private final Logger logger;

    public JsonEventSender(EventsTransporter transporter, Logger logger) {
        this.transporter = transporter;
        this.logger = logger;
    }

    @Override
    public boolean send(String nodeId, Iterable<SecurityEvent> events, int sizeHint) throws IOException {
        EventsInFormatV1BulkPureJsonResponseMessage response = transporter.postJsonEvents(events, sizeHint);

        if (!response.isOK()) {
            logDeliveryFailures();
        }

        // False signals a rejected delivery to the caller, while transport errors arrive as an
        // IOException instead.
        return response.isOK();
    }

    private void logDeliveryFailures() {
        logger.severe("Security event delivery to " + HttpDestinationImpl.CLOUD_API + " failed.");
    }
}
