/*
 * Carries node-to-controller messages over HTTP: node status updates, node registration and
 * downloading the rule set into a file. Each method asks the given ControllerApi for the route,
 * resolves it on the stored HttpConnection and sends the request through the shared HttpTransport.
 * No credentials are held here; each call receives its own BasicAuthentication, so the caller
 * decides which identity every request uses.
 */
package obnonex.connectivity.mc;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.api.FileDownloadHandler;
import obnonex.connectivity.api.NodeStatusResponseHandlers;
import obnonex.connectivity.api.RegisterNodeResponseHandlers;
import obnonex.connectivity.http.HttpTransport;
import obnonex.controller.ControllerApi;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;

public class MCMessageTransporter implements MessageTransporter {
    
    private final HttpTransport httpTransport;
    private final HttpConnection httpConnection;
    
    public MCMessageTransporter(HttpConnection httpConnection,
                                HttpTransport httpTransport) {
        this.httpTransport = httpTransport;
        this.httpConnection = httpConnection;
    }

    @Override
    public NodeStatusResponseMessage 
        requestNodeStatus(BasicAuthentication basicAuthorization, 
                          ControllerApi apiVersion,
                          String nodeId, 
                          NodeStatusRequestMessage request) throws IOException {
        
        // The route comes from apiVersion and includes nodeId, so the path depends on which
        // controller API version the caller passes.
        URL endpointUrl = httpConnection.absoluteURL(apiVersion.putNodeStatusRoute(nodeId));
        
        // Headers are built from the request's own media type, so the body and its declared
        // content type come from the same object.
        Map<String, String> headers =
            CommonHttpHeaders.makeHttpHeaders(request.getMediaType());
        
        // request.getBytes() supplies the already encoded body; this class does no serialization
        // of its own.
        return httpTransport.send(basicAuthorization, 
                                  HttpRequestMethod.PUT, 
                                  endpointUrl, 
                                  headers,
                                  request.getBytes(),
                                  NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER);     
    }
    
    @Override
    public RegisterNodeResponseMessage registerNode(BasicAuthentication basicAuthorization,
                                                    ControllerApi apiVersion,
                                                    RequestMessage request)
                                                    throws IOException {
        
        URL endpointUrl = httpConnection.absoluteURL(apiVersion.postRegisterNodeRoute());
        Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());
        
        // Same pattern as the status call, but a POST to a route that carries no node id.
        return httpTransport.send(basicAuthorization, 
                                  HttpRequestMethod.POST, 
                                  endpointUrl, 
                                  headers,
                                  request.getBytes(),
                                  RegisterNodeResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }
    
    @Override
    public void fetchRulesToFile(BasicAuthentication basicAuthentication,
                                 ControllerApi apiVersion,
                                 String nodeId,
                                 File target) throws IOException {
        
        URL endpointUrl = httpConnection.absoluteURL(apiVersion.getRulesRoute(nodeId));
        // A fresh mutable map is built for each call, because a header is added to it below.
        Map<String, String> headers = new HashMap<>();
        
        // Asks for the rules as a binary stream rather than a JSON message.
        headers.put("Accept", "application/octet-stream");
        
        // query is used instead of send because a GET carries no body; the reply goes to target
        // through the FileDownloadHandler, and nothing is returned.
        httpTransport.query(basicAuthentication, 
                            HttpRequestMethod.GET, 
                            endpointUrl, 
                            headers, 
                            new FileDownloadHandler(target));
    }

    @Override
    public String getHttpConnectionUrl() {
        // Returns the base URL of the message connection, not any resolved route.
        return httpConnection.getUrl();
    }
}
