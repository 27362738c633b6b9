/*
 * Turns node-status responses into NodeStatusResponseMessage objects. A 200 body is read as JSON
 * into a fresh message; 401, 403 and 404 produce a message that carries only the status code
 * instead of an exception; any other code is raised through ApiExceptions.badStatusCode.
 */
package obnonex.connectivity.api;

import java.io.IOException;
import java.io.InputStream;

import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.controller.messages.NodeStatusResponseMessage;

public final class NodeStatusResponseHandlers {
	
	public static final HttpResponseHandler<NodeStatusResponseMessage> DEFAULT_RESPONSE_HANDLER = new HttpResponseHandler<NodeStatusResponseMessage>() {
        @Override
        public NodeStatusResponseMessage parseResponse(HttpResponse connection) throws IOException {
            int responseStatusCode = connection.getResponseCode();
            // The accepted error codes are handled before 200, so callers can inspect an
            // unauthorized, forbidden or not-found result without catching an exception.
            if(isAcceptedErrorResponseCode(responseStatusCode)){
            	return new NodeStatusResponseMessage(responseStatusCode);
            } else if (responseStatusCode == 200) {
            	final InputStream inputStream = connection.getInputStream();
        		return JsonMessagesTranslator.mapJsonToResponseMessage(inputStream, new NodeStatusResponseMessage());
            } else {
            	throw ApiExceptions.badStatusCode(connection);
            }
        }
    };
	
    /**
     * Package-private, so other code in this package can share the same 401/403/404 set.
     */
    static boolean isAcceptedErrorResponseCode(int httpResponseCode) {
		switch (httpResponseCode) {
			case 401:
				return true;
			case 403:
				return true;
			case 404:
				return true;
			default:
				return false;
		}
	}
}
