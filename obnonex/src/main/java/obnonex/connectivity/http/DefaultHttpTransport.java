/*
 * Implements the HttpTransport exchange step with plain HttpURLConnection: it adds Content-Length
 * and a standard Authorization header to the caller's map, opens and configures the connection,
 * writes the raw body, connects, and lets the response handler build the result. The connection is
 * disconnected in every case, and TLS handshake failures are logged before being rethrown.
 */
package obnonex.connectivity.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import obnonex.Messages;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.SSLUtils;
import obnonex.safezone.Logger;

public class DefaultHttpTransport extends HttpTransport {
    private static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Timeouts in milliseconds: 20 seconds to connect, 50 seconds to wait while reading.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 20000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 50000;

    private final Logger logger;
    private final String controllerModeLabel;

    public DefaultHttpTransport(Logger logger, String controllerModeLabel) {
        this.logger = logger;
        this.controllerModeLabel = controllerModeLabel;
    }

    @Override
    protected <T> T exchange(BasicAuthentication authentication,
                             HttpRequestMethod method,
                             URL destination,
                             Map<String, String> headers,
                             byte[] content, HttpResponseHandler<T> responseHandler)
            throws IOException {
        if (content != null) {
            headers.put("Content-Length", Integer.toString(content.length));
        }

        if (authentication != null && !BasicAuthentication.AGENT_NOT_REGISTERED.equals(authentication)) {
            // Unlike the AWS transport, credentials go in the Authorization header and no
            // organization or token headers are involved.
            headers.put(AUTHORIZATION_HEADER, authentication.basicAuthFormat());
        }

        HttpURLConnection conn = (HttpURLConnection) SSLUtils.trustAllIfDisabled(destination.openConnection());

        customizeConnection(conn);

        conn.setDoInput(true);
        conn.setDoOutput(content != null);
        conn.setRequestMethod(method.name());

        for (String headerKey : headers.keySet()) {
            conn.setRequestProperty(headerKey, headers.get(headerKey));
        }
        if (content != null) {
            OutputStream connStream = conn.getOutputStream();
            try {
                // The body is written as is, with no content encoding.
                connStream.write(content);
            } finally {
                connStream.close();
            }
        }

        try {
            conn.connect();

            return responseHandler.parseResponse(new UrlConnectionHttpResponse(conn));
        } catch (SSLHandshakeException handshakeException) {
            logger.severe(Messages.handshakeExceptionMessage(controllerModeLabel));
            throw handshakeException;
        } finally {
            // Runs after parseResponse returns, so the handler must consume everything it needs
            // before then.
            conn.disconnect();
        }
    }

    private static void customizeConnection(HttpURLConnection conn) {
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
    }
}
