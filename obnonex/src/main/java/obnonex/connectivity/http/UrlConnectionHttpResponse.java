package obnonex.connectivity.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlConnectionHttpResponse implements HttpResponse {
    private final HttpURLConnection connection;

    public UrlConnectionHttpResponse(final HttpURLConnection connection) {
        this.connection = connection;
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public URL getDestination() {
        return connection.getURL();
    }
}
