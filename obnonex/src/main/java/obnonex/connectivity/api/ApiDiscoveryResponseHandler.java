/*
 * Provides the response handler for API discovery: status 200 returns nothing, and every other
 * status raises an exception of one of two kinds depending on its range.
 */
package obnonex.connectivity.api;

import java.io.IOException;

import obnonex.connectivity.ClientErrorException;
import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;

public final class ApiDiscoveryResponseHandler {

	public static final HttpResponseHandler<Void> HTTP_HANDLER = new HttpResponseHandler<Void>() {
        @Override
        public Void parseResponse(HttpResponse connection) throws IOException {
            final int statusCode = connection.getResponseCode();
            
            if (statusCode == 200) {
            	return null;
            } else if (200 <= statusCode && statusCode <= 499){
                final String message = "Response code [" + statusCode + "] for URL[" + connection.getDestination() + "] - " + connection.getResponseMessage();
                throw new ClientErrorException(message);
            } else {
            	throw ApiExceptions.badStatusCode(connection);
            }
        }
    };
}
