/*
 * Carries node status updates, node registration and rule downloads to the portal over an
 * AwsHttpTransport. Each call resolves a route from the given ControllerApi on the stored
 * HttpConnection. Every call takes its own BasicAuthentication, and the two calls that send a body
 * pass NO_ENCODING. The class also offers three static helpers that prepare a raw
 * HttpURLConnection: one forces TLS 1.2 on HTTPS connections, one turns off caching and redirect
 * following, and one adds a token header when a token is present.
 */
package obnonex.connectivity.portal;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.ContentEncoder;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.api.FileDownloadHandler;
import obnonex.connectivity.api.NodeStatusResponseHandlers;
import obnonex.connectivity.api.RegisterNodeResponseHandlers;
import obnonex.connectivity.aws.AwsHttpTransport;
import obnonex.connectivity.aws.JsonWebToken;
import obnonex.connectivity.aws.Tls12Utils;
import obnonex.controller.ControllerApi;
import obnonex.controller.ControllerException;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;
import obnonex.safezone.Logger;

public class PortalMessageTransporter implements MessageTransporter {

    private final AwsHttpTransport httpTransport;
    private final HttpConnection httpConnection;
    
    public PortalMessageTransporter(HttpConnection httpConnection,
                                    AwsHttpTransport httpTransport) throws ControllerException {
        this.httpTransport = httpTransport;
        this.httpConnection = httpConnection;
    }
    
    @Override
    public NodeStatusResponseMessage 
            requestNodeStatus(BasicAuthentication basicAuthorization,
                              ControllerApi apiVersion,
                              String nodeId,
                              NodeStatusRequestMessage request) throws IOException {
        
        URL endpointUrl = httpConnection.absoluteURL(apiVersion.putNodeStatusRoute(nodeId));
        // Headers follow the request's media type, so the body and its declared content type come
        // from the same object.
        Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());
        
        // NO_ENCODING sends the status body as is, unlike the GZIP-compressed event batches.
        return httpTransport.send(basicAuthorization, 
                                  HttpRequestMethod.PUT, 
                                  endpointUrl, 
                                  headers,
                                  request.getBytes(),
                                  ContentEncoder.NO_ENCODING,
                                  NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }

    @Override
    public RegisterNodeResponseMessage 
            registerNode(BasicAuthentication basicAuthorization,
                         ControllerApi apiVersion,
                         RequestMessage request) throws IOException {
        
        URL endpointUrl = httpConnection.absoluteURL(apiVersion.postRegisterNodeRoute());
        
        Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());
        
        // Same pattern as the status call, but a POST to a route that carries no node id.
        return httpTransport.send(basicAuthorization, 
                                  HttpRequestMethod.POST, 
                                  endpointUrl, 
                                  headers,
                                  request.getBytes(),
                                  ContentEncoder.NO_ENCODING,
                                  RegisterNodeResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }
    
    @Override 
    public void fetchRulesToFile(BasicAuthentication basicAuthentication,
                                 ControllerApi apiVersion,
                                 String nodeId,
                                 File target) throws IOException {

        URL endpointUrl = httpConnection.absoluteURL(apiVersion.getRulesRoute(nodeId));
        // A fresh mutable map is built for each call, because the Accept header is added to it
        // below.
        Map<String, String> headers = new HashMap<>();
        
        headers.put("Accept", "application/octet-stream");
        
        // GET through query carries no body; the reply goes to target through the
        // FileDownloadHandler, and nothing is returned.
        httpTransport.query(basicAuthentication, 
                            HttpRequestMethod.GET, 
                            endpointUrl, 
                            headers, 
                            new FileDownloadHandler(target));
    }

    /**
     * Only an HTTPS connection can be switched to TLS 1.2. For a plain HTTP connection the cast
     * fails and the ClassCastException is swallowed, so the call simply does nothing.
     */
    public static void forceTls12IfSupported(Logger logger, HttpURLConnection conn) {
        try {
            Tls12Utils.forceTls12IfSupported(logger, (HttpsURLConnection) conn);
        } catch (ClassCastException ignore) {}
    }

    public static void customizeConnection(HttpURLConnection conn) {
        // Turns off cached replies, so each request reaches the server.
        conn.setUseCaches(false);
        // Redirects are not followed automatically, so a 3xx reply comes back to the caller as is,
        // instead of the request being re-sent to another location.
        conn.setInstanceFollowRedirects(false);
    }

    public static void setJsonWebToken(HttpURLConnection conn, final JsonWebToken jsonWebToken) {
        // An absent token adds no header at all rather than an empty one; jsonWebToken itself must
        // not be null, or isPresent() throws.
        if (jsonWebToken.isPresent()) {
            conn.setRequestProperty("X-WTK-Token", jsonWebToken.getValue());
        }
    }

	@Override
	public String getHttpConnectionUrl() {
		// Returns the base URL of the message connection, not any resolved route.
		return httpConnection.getUrl();
	}
}
