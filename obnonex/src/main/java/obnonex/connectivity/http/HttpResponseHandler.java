/*
 * Callback that turns an HTTP response into a typed result.
 */
package obnonex.connectivity.http;

import java.io.IOException;

public interface HttpResponseHandler<T> {
    T parseResponse(HttpResponse response) throws IOException;
}
