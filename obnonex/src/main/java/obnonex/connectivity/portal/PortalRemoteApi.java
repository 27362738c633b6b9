/*
 * Builds the remote API for the portal mode. AwsKeys feed an AwsHttpAuthenticator, which together
 * with the organisation id and controller label makes one AwsHttpTransport shared by the message
 * and events transporters. Each transporter still gets its own HttpConnection, so messages and
 * events can go to different servers.
 */
package obnonex.connectivity.portal;

import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.RemoteApi;
import obnonex.connectivity.aws.AwsHttpAuthenticator;
import obnonex.connectivity.aws.AwsHttpTransport;
import obnonex.connectivity.aws.AwsKeys;
import obnonex.controller.ControllerException;
import obnonex.safezone.Logger;

public class PortalRemoteApi {

    private PortalRemoteApi() { throw new UnsupportedOperationException(); }
    
    /**
     * ControllerException is declared by both transporter constructors and passes straight up to
     * the caller.
     */
    public static RemoteApi makeApi(Logger logger,
                                          HttpConnection messageConnection,
                                          HttpConnection eventConnection,
                                          String orgId,
                                          String controllerLabel,
                                          AwsKeys awsKeys) throws ControllerException {
        
        AwsHttpAuthenticator awsAuthenticator = new AwsHttpAuthenticator(awsKeys, logger);
        AwsHttpTransport awsHttpTransport = new AwsHttpTransport(awsAuthenticator, orgId, logger, controllerLabel);
        
        MessageTransporter messageTransporter = 
            new PortalMessageTransporter(messageConnection, awsHttpTransport);
        
        EventsTransporter eventTransporter = 
            new PortalEventsTransporter(logger, eventConnection, awsHttpTransport);
        
        return new RemoteApi(eventTransporter, messageTransporter);
    }
    
}
