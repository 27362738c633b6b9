/*
 * Posts security events either in legacy index-based form or as pure JSON, sends API discovery
 * messages, and tests connectivity. Each method reports transport failures as IOException. The
 * event posting methods take a maximum batch size and return the parsed bulk response.
 */
package obnonex.connectivity;

import java.io.IOException;

import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;

public interface EventsTransporter {
    ElasticsearchBulkResponseMessage postLegacyEvents(String indexNamePrefix, String suffixDatePattern, Iterable<SecurityEvent> events, final int maxBatchSize, SecurityEventFormats.EventFormat format) throws IOException;

    EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(Iterable<SecurityEvent> events, final int maxBatchSize) throws IOException;

    void sendApiDiscoveryMessage(String apiDiscoveryRequest) throws IOException;

    void testConnectivity() throws IOException;
}
