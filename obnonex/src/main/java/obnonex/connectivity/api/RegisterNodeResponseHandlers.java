/*
 * Provides the handler for node-registration responses. Only status 200 is accepted, and its body
 * is mapped from JSON onto a new RegisterNodeResponseMessage; other codes go through
 * ApiExceptions.badStatusCode.
 */
package obnonex.connectivity.api;

import java.io.IOException;
import java.io.InputStream;

import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.controller.messages.RegisterNodeResponseMessage;

public final class RegisterNodeResponseHandlers {
	
 public static final HttpResponseHandler<RegisterNodeResponseMessage> DEFAULT_RESPONSE_HANDLER = new HttpResponseHandler<RegisterNodeResponseMessage>() {
        @Override
        public RegisterNodeResponseMessage parseResponse(HttpResponse connection) throws IOException {
            // The status is checked before the body is touched, so an error response is never
            // parsed as a registration message.
            if (connection.getResponseCode() != 200) {
                throw ApiExceptions.badStatusCode(connection);
            }
            final InputStream inputStream = connection.getInputStream();
            return JsonMessagesTranslator.mapJsonToResponseMessage(inputStream, new RegisterNodeResponseMessage());
        }
    };
}
