package obnonex.connectivity.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The reply to one request.
 */
public interface HttpResponse {
    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    InputStream getInputStream() throws IOException;

    URL getDestination();
}
