/*
 * Supplies a shared response handler that only checks for status 200, ignores the body and returns
 * null, raising every other code through ApiExceptions.badStatusCode.
 */
package obnonex.connectivity.api;

import java.io.IOException;

import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;

public final class DummyStatusCodeHandler {
	
	public static final HttpResponseHandler<Void> HTTP_HANDLER = new HttpResponseHandler<Void>() {
        @Override
        public Void parseResponse(HttpResponse connection) throws IOException {
            int statusCode = connection.getResponseCode();

            if (statusCode != 200) {
            	throw ApiExceptions.badStatusCode(connection);
            }

            return null;
        }
    };

}
