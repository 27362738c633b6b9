/*
 * Sends HTTP requests through HttpURLConnection with X-WTK authentication and organization
 * headers, then hands the open connection to a caller-supplied handler that turns the response
 * into a result. send and query both funnel into exchange, query passing no body and no encoder.
 * exchange fills the caller's header map, lets the AwsHttpAuthenticator add its own data last,
 * opens and configures the connection, writes the encoded body, and passes any X-WTK-Token
 * response header to the authenticator. The authenticator is shared state across requests: it
 * contributes to outgoing headers and receives tokens from responses.
 */
package obnonex.connectivity.aws;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import obnonex.Messages;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.ContentEncoder;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.SSLUtils;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.connectivity.http.UrlConnectionHttpResponse;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public final class AwsHttpTransport {
    /**
     * Timeouts in milliseconds: 20 seconds to establish the connection, 50 seconds to wait for
     * data while reading.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 20000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 50000;

    private final Logger logger;
    private final AwsHttpAuthenticator authenticator;
    private final String orgId;
    private final String controllerModeLabel;

    public AwsHttpTransport(AwsHttpAuthenticator authenticator, String orgId, Logger logger, String controllerModeLabel) {
        this.authenticator = authenticator;
        this.orgId = orgId;
        this.logger = logger;
        this.controllerModeLabel = controllerModeLabel;
    }

    /**
     * Sends a request with a body; encoder must not be null, since exchange reads its content
     * encoding and uses it to write the body.
     */
    public <T> T send(BasicAuthentication authentication,
                      HttpRequestMethod method,
                      URL destination,
                      Map<String, String> headers,
                      byte[] content,
                      ContentEncoder encoder,
                      HttpResponseHandler<T> responseHandler) throws IOException {
        return exchange(authentication, method, destination, headers, content, encoder, responseHandler);
    }

    /**
     * Sends a request without a body, so no Content-Length or Content-Encoding header is added and
     * the connection is not opened for output.
     */
    public <T> T query(BasicAuthentication authentication,
                       HttpRequestMethod method,
                       URL destination,
                       Map<String, String> headers,
                       HttpResponseHandler<T> responseHandler) throws IOException {
        return exchange(authentication, method, destination, headers, null, null, responseHandler);
    }

    /**
     * headers must be mutable: entries are put into the caller's map, so after the call it also
     * holds the transport and authenticator headers.
     */
    private <T> T exchange(BasicAuthentication authentication,
                           HttpRequestMethod method,
                           URL destination,
                           Map<String, String> headers,
                           byte[] content, ContentEncoder encoder, HttpResponseHandler<T> responseHandler)
            throws IOException {
        if (content != null) {
            headers.put("Content-Length", Integer.toString(content.length));

            // Content-Encoding is sent only when the encoder reports one; a null encoding leaves
            // the header out.
            if (encoder.getContentEncoding() != null) {
                headers.put("Content-Encoding", encoder.getContentEncoding());
            }
        }

        // The auth header is skipped both for a null authentication and for the
        // AGENT_NOT_REGISTERED marker, compared with equals against the shared constant.
        if (authentication != null && !BasicAuthentication.AGENT_NOT_REGISTERED.equals(authentication)) {
            headers.put("X-WTK-Auth", authentication.basicAuthFormat());
        }
        headers.put("X-WTK-OrgId", orgId);

        // Called after every other header is in the map, so the authenticator sees the final
        // headers together with the method, URL and body.
        authenticator.addAuthenticationData(destination, method, headers, content);

        HttpURLConnection conn = (HttpURLConnection) SSLUtils.trustAllIfDisabled(destination.openConnection());

        customizeConnection(conn);
        // Applied after the basic settings; for a plain HTTP connection it does nothing.
        forceTls12IfSupported(logger, conn);

        conn.setDoInput(true);
        // Output is enabled only when there is a body, which getOutputStream below requires.
        conn.setDoOutput(content != null);
        conn.setRequestMethod(method.name());

        for (String headerKey : headers.keySet()) {
            conn.setRequestProperty(headerKey, headers.get(headerKey));
        }
        if (content != null) {
            // The body is written and its stream closed before connect, and the stream is closed
            // even if encoding throws.
            OutputStream connStream = conn.getOutputStream();
            try {
                encoder.writeTo(content, connStream);
            } finally {
                connStream.close();
            }
        }

        try {
            conn.connect();
            // A non-blank X-WTK-Token response header is parsed and handed to the authenticator; a
            // blank or missing header leaves its token unchanged.
            String responseJsonWebToken = conn.getHeaderField("X-WTK-Token");
            if (!StringUtils.isBlank(responseJsonWebToken)) {
                JsonWebToken jsonWebToken = JsonWebToken.makeFromValue(responseJsonWebToken);
                authenticator.setJsonWebToken(jsonWebToken);
            }
            return responseHandler.parseResponse(new UrlConnectionHttpResponse(conn));
        } catch (SSLHandshakeException handshakeException) {
            logger.severe(Messages.handshakeExceptionMessage(controllerModeLabel));
            throw handshakeException;
        } finally {
            // Disconnects on every exit path, including after the handler returns, so handlers
            // must finish reading inside parseResponse.
            conn.disconnect();
        }
    }

    private static void customizeConnection(HttpURLConnection conn) {
        conn.setUseCaches(false);
        // Redirects are not followed, so a 3xx response reaches the handler as is.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
    }

    private static void forceTls12IfSupported(Logger logger, HttpURLConnection conn) {
        // Non-HTTPS connections are left untouched.
        if (!(conn instanceof HttpsURLConnection)) {
            return;
        }
        try {
            Tls12Utils.forceTls12IfSupported(logger, (HttpsURLConnection) conn);
        } catch (ClassCastException ignore) { // was not able to cast to HttpsURLConnection just ignore it
        }
    }
}
