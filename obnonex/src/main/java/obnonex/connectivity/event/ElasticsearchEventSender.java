/*
 * Delivers a batch of security events to an Elasticsearch index through the transporter's legacy
 * bulk call and logs failures found in the bulk response. send returns true once the post returns;
 * failures only surface in the log. logDeliveryFailures walks the response items and the event
 * iterable in step, pairing the i-th item with the i-th event.
 */
package obnonex.connectivity.event;

import java.io.IOException;
import java.util.Iterator;

import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpDestinationImpl;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.controller.messages.ElasticsearchBulkResponseIndex;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

public final class ElasticsearchEventSender implements EventSender {
    private final EventsTransporter transporter;
    private final Logger logger;
    private final String indexName;
    private final SecurityEventFormats.EventFormat eventFormat;

    public ElasticsearchEventSender(EventsTransporter transporter,
                                    Logger logger,
                                    String indexName,
                                    SecurityEventFormats.EventFormat eventFormat) {
        this.transporter = transporter;
        this.logger = logger;
        this.indexName = indexName;
        this.eventFormat = eventFormat;
    }

    @Override
    public boolean send(String nodeId, Iterable<SecurityEvent> events, int sizeHint) throws IOException {
        ElasticsearchBulkResponseMessage response
                = transporter.postLegacyEvents(indexName, nodeId, events, sizeHint, eventFormat);

        logDeliveryFailures(response, events);

        // Returns true even when items failed; only an IOException from the post signals failure
        // to the caller.
        return true;
    }

    protected void logDeliveryFailures(ElasticsearchBulkResponseMessage response, Iterable<SecurityEvent> eventsBulk) {
        ElasticsearchBulkResponseIndex[] items = response.getItems();
        // Fewer items than requested means some events got no result at all; for example 10
        // requested and 8 items logs one summary line with both counts.
        if (response.getRequestedElementCount() > items.length) {
            logger.severe(
                    "Security event delivery to " + HttpDestinationImpl.ELASTICSEARCH + " failed." +
                            " Events count=" + response.getRequestedElementCount()
                            + " " + HttpDestinationImpl.ELASTICSEARCH + " received=" + items.length
            );
        }

        Iterator<SecurityEvent> iterator = eventsBulk.iterator();
        // The pairing relies on the items being in the order the events were sent.
        for (int i = 0; i < items.length; i++) {
            SecurityEvent event = iterator.next();
            ElasticsearchBulkResponseIndex index = items[i];
            // Any status other than 201 (HTTP Created) counts as a failure and is logged with the
            // formatted event and the returned error.
            if (index.getStatus() != 201) {
                logger.severe(
                        "Security event delivery to " + HttpDestinationImpl.ELASTICSEARCH + " failed." +
                                " Event: \"" + eventFormat.formatForLog(event) + "\"" +
                                " " + HttpDestinationImpl.ELASTICSEARCH + " failed with error: \"" + index.getError() + "\"");
            }
        }
    }
}
