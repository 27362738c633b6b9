/*
 * Sends security events and API discovery records to the portal over an AwsHttpTransport, and
 * checks that the events endpoint answers. Each method resolves a fixed route on the stored
 * HttpConnection and encodes the body as UTF-8. It then passes the body to the transport with null
 * where basic credentials would go. Both event posts ask for GZIP compression, while the discovery
 * message is sent uncompressed. The class keeps no state beyond its final fields.
 */
package obnonex.connectivity.portal;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.ContentEncoder;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.api.ApiDiscoveryResponseHandler;
import obnonex.connectivity.api.DummyStatusCodeHandler;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.connectivity.aws.AwsHttpTransport;
import obnonex.controller.ControllerException;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

public class PortalEventsTransporter implements EventsTransporter {

    /**
     * Both event formats post to this versioned route, and the connectivity check targets it as
     * well.
     */
    private static final String EVENTS_API_ROUTE = "/events/2";
    /**
     * Discovery records use their own versioned route rather than the events route.
     */
    private static final String API_DISCOVERY_URL = "/api_discovery/1";
    private static final Charset IO_CHARSET = Charset.forName("UTF-8");
    
    private final Logger logger;
    private final AwsHttpTransport httpTransport;
    private final HttpConnection httpConnection;
    
    public PortalEventsTransporter(Logger logger, 
                                   HttpConnection httpConnection,
                                   AwsHttpTransport httpTransport) throws ControllerException {
        this.logger = logger;
        this.httpConnection = httpConnection;
        this.httpTransport = httpTransport;
    }
    
    @Override
    public void testConnectivity() throws IOException {
        // The check probes the events route itself rather than a server root, so it tests the
        // exact endpoint that event posts use.
        URL endpointUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);
        
        // null is passed in the credentials position, so no basic authentication is supplied for
        // this call.
        httpTransport.query(null, 
                            HttpRequestMethod.HEAD, 
                            endpointUrl, 
                            new HashMap<String, String>(), 
                            DummyStatusCodeHandler.HTTP_HANDLER);
    }
    
    @Override
    public EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(Iterable<SecurityEvent> events, int sizeHint)
            throws IOException {
    
        // The body is built the same way as on the MC side; only the transport call below differs,
        // by adding an encoder.
        String request = SecurityEventFormats.makeRequestV1(events, sizeHint);
        URL targetUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);

        Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

        // The encoder argument asks the transport to compress the body with GZIP; the headers
        // built above are the plain JSON defaults.
        return httpTransport.send(null, 
                                  HttpRequestMethod.POST, 
                                  targetUrl, 
                                  headers, 
                                  request.getBytes(IO_CHARSET), 
                                  ContentEncoder.GZIP,
                                  SecurityEventFormats.JSON_V1_RESPONSE_PARSER);
    }

    @Override
    public ElasticsearchBulkResponseMessage postLegacyEvents(String indexName, 
                                                             String nodeId, 
                                                             Iterable<SecurityEvent> events, 
                                                             int sizeHint, 
                                                             SecurityEventFormats.EventFormat eventFormat)
            throws IOException {
        
        // Returns both the request body and how many messages went into it.
        SecurityEventFormats.LegacyRequest legacyRequest =
            SecurityEventFormats.createRequest(logger, nodeId, events, eventFormat, indexName);
        URL targetUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);
        Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

        // Legacy batches are compressed the same way as JSON batches.
        ContentEncoder encoder = ContentEncoder.GZIP;
        
        ElasticsearchBulkResponseMessage response = httpTransport.send(null, 
                                                                       HttpRequestMethod.POST, 
                                                                       targetUrl, 
                                                                       headers, 
                                                                       legacyRequest.request.getBytes(IO_CHARSET),
                                                                       encoder, 
                                                                       SecurityEventFormats.LEGACY_RESPONSE_PARSER);
        
        // The count of messages the request carried is attached to the parsed response, so a
        // caller can weigh the reply against what was sent.
        response.setRequestedElementCount(legacyRequest.messageCount);
        return response;
    }

    @Override
    public void sendApiDiscoveryMessage(String message) throws IOException {
        URL endpointUrl = httpConnection.absoluteURL(API_DISCOVERY_URL);
        
        final Map<String, String> headers = 
            CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        
        // The message is wrapped in brackets to form a one-element JSON array, so {"a":1} is sent
        // as [{"a":1}]. It is sent uncompressed, and the transport's return value is ignored.
        httpTransport.send(null, 
                           HttpRequestMethod.POST, 
                           endpointUrl, 
                           headers, 
                           ("[" + message + "]").getBytes(IO_CHARSET), 
                           ContentEncoder.NO_ENCODING,
                           ApiDiscoveryResponseHandler.HTTP_HANDLER);
    }
}
