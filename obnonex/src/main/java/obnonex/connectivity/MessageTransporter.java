/*
 * Requests node status, registers a node, and downloads a rule set into a file on the controller.
 * Each call takes the basic authentication and a ControllerApi, and getHttpConnectionUrl reports
 * the base URL in use.
 */
package obnonex.connectivity;

import java.io.File;
import java.io.IOException;

import obnonex.controller.ControllerApi;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;

public interface MessageTransporter {
    String getHttpConnectionUrl();

    NodeStatusResponseMessage requestNodeStatus(
            BasicAuthentication basicAuthentication, ControllerApi controllerApi, String authToken, NodeStatusRequestMessage nodeStatusRequestMessage) throws IOException;

    RegisterNodeResponseMessage registerNode(
            BasicAuthentication basicAuthentication, ControllerApi controllerApi, RequestMessage registerNodeRequestMessage) throws IOException;

    void fetchRulesToFile(
            BasicAuthentication basicAuthentication, ControllerApi rulesApi, String ruleSetId, File fileToStoreRuless) throws IOException;
}
