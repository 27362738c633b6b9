/*
 * Decides the controller mode from the OrgId property. A non-blank OrgId means portal mode with
 * API V2 and the events route "/events/2"; otherwise it is console mode with the legacy API and
 * the bulk route. Other classes query it through ControllerModeChecker to choose connections,
 * credentials and labels.
 */
package obnonex.controller;

import obnonex.Messages;
import obnonex.connectivity.HttpDestinationImpl;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public class ControllerMode implements ControllerModeChecker {
    private static final String EVENTS_ROUTE_LOCAL_ELASTICSEARCH = "/_bulk";
    private static final String EVENTS_API_ROUTE = "/events/2";
    private final Logger logger;
    private final String orgId;
    private ControllerApi controllerApi;

    static ControllerMode createControllerMode(final Logger logger) {
        return new ControllerMode(logger, Configuration.OBNONEX_PROPERTIES.getObnonexProperty("OrgId"));
    }

    public ControllerMode(final Logger logger, final String orgId) {
        this.logger = logger;
        this.orgId = orgId;
        // Example: a null OrgId selects LEGACY_UNVERSIONED, while an OrgId set to any non-blank
        // text selects V2; the choice is logged at info level.
        if ( hasOrgId() ) {
            logger.debug("OrgId configured to " + orgId);
            setControllerApi(ControllerApi.V2);
        } else {
            setControllerApi(ControllerApi.LEGACY_UNVERSIONED);
        }
        logger.info(Messages.selectedControllerApi(this, this.controllerApi));
    }

    public boolean hasOrgId() { return !StringUtils.isBlank(orgId); }

    public boolean isPortal(){ return hasOrgId(); }

    public String getOrgId() {
        return orgId;
    }

    public ControllerApi getControllerApi() {
        return controllerApi;
    }

    /**
     * Package-private, and the field is not final, so the API chosen in the constructor can be
     * replaced later from within the package.
     */
    void setControllerApi(final ControllerApi version) {
        logger.debug("ControllerApi set to " + version);
        this.controllerApi = version;
    }

    public String getSecurityEventsRoute(){
        return isPortal() ? EVENTS_API_ROUTE : EVENTS_ROUTE_LOCAL_ELASTICSEARCH;
    }

    public String controllerLabel() {
        return isPortal() ? HttpDestinationImpl.CLOUD_API.getLabel() : HttpDestinationImpl.MANAGEMENT_CONSOLE.getLabel();
    }
}
