package obnonex.connectivity.api;

import java.io.IOException;

import obnonex.connectivity.http.HttpResponse;

final class ApiExceptions {

    private ApiExceptions() { }

    /**
     * The exception for a reply whose status code the handler does not accept.
     */
    static IOException badStatusCode(final HttpResponse response) throws IOException {
        return new IOException("Response code [" + response.getResponseCode() + "] for URL["
                + response.getDestination() + "] - " + response.getResponseMessage());
    }
}
