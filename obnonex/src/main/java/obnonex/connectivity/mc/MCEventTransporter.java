/*
 * Sends security events and API discovery records to an Elasticsearch cluster over HTTP, and
 * checks that the cluster answers. Every call resolves a route against the injected HttpConnection
 * and encodes the body as UTF-8. It then hands the body to the shared HttpTransport, together with
 * the stored credentials and a parser or handler chosen per call. The two event posts and the
 * discovery message all go to the cluster's bulk endpoint; only the connectivity test targets the
 * cluster root. The class keeps no state beyond its final fields, which are set once in the
 * constructor.
 */
package obnonex.connectivity.mc;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.api.ApiDiscoveryResponseHandler;
import obnonex.connectivity.api.DummyStatusCodeHandler;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.connectivity.http.HttpTransport;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

public class MCEventTransporter implements EventsTransporter {
    
    /**
     * A HEAD request on the cluster root asks for status and headers only, so the connectivity
     * check transfers no body.
     */
    private static final String ES_CLUSTER_ROOT = "/";
    private static final String BULK_REQUEST_MARKER = "_bulk";    
    /**
     * Resolves to "/_bulk", the bulk endpoint at the cluster root; no index is named in the path,
     * so the target index has to be named inside the body's action lines.
     */
    private static final String EVENTS_API_ROUTE = "/" + BULK_REQUEST_MARKER;
    
    /**
     * Every request body on this transporter is encoded with this charset, the usual encoding for
     * JSON over HTTP.
     */
    private static final Charset IO_CHARSET = Charset.forName("UTF-8");
    
    private final Logger logger;
    private final HttpTransport httpTransport;
    private final HttpConnection httpConnection;
    /**
     * Declared with the wider BasicAuthentication type so it can be passed straight to
     * HttpTransport, while the constructor accepts the ElasticsearchCredentials subtype.
     */
    private final BasicAuthentication elasticsearchCredentials;
    
    public MCEventTransporter(Logger logger,
                              HttpConnection httpConnection, 
                              ElasticsearchCredentials elasticsearchCredentials,
                              HttpTransport httpTransport) {
        this.logger = logger;
        this.httpConnection = httpConnection;
        this.httpTransport = httpTransport;
        this.elasticsearchCredentials = elasticsearchCredentials;
    }
    
    @Override
    public void testConnectivity() throws IOException {
        URL endpointUrl = httpConnection.absoluteURL(ES_CLUSTER_ROOT);
        // Sends an empty header map and returns nothing, so the caller learns of a failed check
        // only through an exception.
        httpTransport.query(elasticsearchCredentials, 
                            HttpRequestMethod.HEAD, 
                            endpointUrl, 
                            new HashMap<String, String>(), 
                            DummyStatusCodeHandler.HTTP_HANDLER);
    }
    
    @Override
    public EventsInFormatV1BulkPureJsonResponseMessage 
        postJsonEvents(Iterable<SecurityEvent> events, int sizeHint) 
            throws IOException {
        
        // sizeHint only goes to the request builder; the whole batch is built in memory as one
        // string before anything is sent.
        String request = SecurityEventFormats.makeRequestV1(events, sizeHint);
        URL targetUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);

        Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        
        // Uses the same credentials, route and JSON headers as the legacy path; only the body
        // format and the response parser differ.
        return httpTransport.send(elasticsearchCredentials, 
                                  HttpRequestMethod.POST, 
                                  targetUrl, 
                                  headers, 
                                  request.getBytes(IO_CHARSET), 
                                  SecurityEventFormats.JSON_V1_RESPONSE_PARSER);
    }
    
    @Override
    public ElasticsearchBulkResponseMessage 
        postLegacyEvents(String indexName, 
                         String nodeId, 
                         Iterable<SecurityEvent> events, 
                         int sizeHint, 
                         SecurityEventFormats.EventFormat eventFormat) 
            throws IOException {
        
        // The legacy builder also takes the logger, node id and index name, and returns both the
        // body and the number of messages it put into it.
        SecurityEventFormats.LegacyRequest legacyRequest = SecurityEventFormats.createRequest(logger, 
                                                    nodeId, 
                                                    events, 
                                                    eventFormat, 
                                                    indexName);
        
        URL targetUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);
        Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        ElasticsearchBulkResponseMessage response = httpTransport.send(elasticsearchCredentials, 
                                                                       HttpRequestMethod.POST, 
                                                                       targetUrl, 
                                                                       headers, 
                                                                       legacyRequest.request.getBytes(IO_CHARSET), 
                                                                       SecurityEventFormats.LEGACY_RESPONSE_PARSER);
        
        // Attaches the number of messages the request carried, so the returned response holds both
        // the sent count and what the parser read from the reply.
        response.setRequestedElementCount(legacyRequest.messageCount);
        return response;
    }
    
    @Override    
    public void sendApiDiscoveryMessage(String message) throws IOException {
        
        // The bulk body has exactly two newline-terminated lines: an action line naming the
        // api_discovery index, then the document. Because the bulk format splits on newlines,
        // message must be single-line JSON, and the final newline is needed for the last line to
        // be read.
        final String payload = 
            "{\"index\":{\"_index\": \"api_discovery\"}}\n" + 
            message + "\n";
        
        URL targetUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        
        // Nothing is returned to the caller; whatever the discovery handler yields is discarded
        // here.
        httpTransport.send(
            elasticsearchCredentials,
            HttpRequestMethod.POST, 
            targetUrl, 
            headers, 
            payload.getBytes(IO_CHARSET), 
            ApiDiscoveryResponseHandler.HTTP_HANDLER
        );
    }
}
