/*
 * Sends one API discovery request string to a remote receiver, reporting client errors separately
 * from I/O failures.
 */
package obnonex.apip;

import java.io.IOException;

import obnonex.connectivity.ClientErrorException;

public interface ApiDiscoveryTransport {
    
    void sendApiDiscoveryRequest(String apiDiscoveryRequest) throws ClientErrorException, IOException;

}
