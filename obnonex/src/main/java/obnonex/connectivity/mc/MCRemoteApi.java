/*
 * Builds the remote API for the MC controller mode by wiring a message transporter and an events
 * transporter around one DefaultHttpTransport. Each side gets its own HttpConnection, so messages
 * and events can target different servers. The logger and the mode label reach both sides through
 * the shared transport.
 */
package obnonex.connectivity.mc;

import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.RemoteApi;
import obnonex.connectivity.http.DefaultHttpTransport;
import obnonex.connectivity.http.HttpTransport;
import obnonex.safezone.Logger;

public final class MCRemoteApi {
    
    /**
     * Throws even when reached by reflection, so no instance can be made and the class serves only
     * as a holder for the factory.
     */
    private MCRemoteApi() { throw new UnsupportedOperationException(); }
    
    public static RemoteApi 
        makeApi(Logger logger,
                HttpConnection messageConnection,
                HttpConnection eventConnection,
                ElasticsearchCredentials elasticsearchCredentials,
                String controllerModeLabel) {
        
        final HttpTransport httpTransport = 
            new DefaultHttpTransport(logger, controllerModeLabel);
        
        MessageTransporter messageTransporter = 
            new MCMessageTransporter(messageConnection, httpTransport);
        
        EventsTransporter eventTransporter = 
            new MCEventTransporter(logger, 
                                   eventConnection,
                                   elasticsearchCredentials,
                                   httpTransport);
        
        return new RemoteApi(eventTransporter, messageTransporter);
    }
}
