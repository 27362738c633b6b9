/*
 * Defines the three remote destinations the agent talks to: the controller, Elasticsearch, and the
 * web portal. Their host, port, security and relay settings are read from the agent properties
 * when the enum class initialises. The mode helpers route both messages and events to CLOUD_API in
 * portal mode; otherwise messages go to MANAGEMENT_CONSOLE and events go to ELASTICSEARCH.
 */
package obnonex.connectivity;

import obnonex.controller.ControllerModeChecker;
import obnonex.safezone.Configuration;

public enum HttpDestinationImpl implements HttpDestination {

    MANAGEMENT_CONSOLE  ("Controller" ,   Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerHost"),        Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerPort"),        Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSecure"),        Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerRelay"),        Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerRelayPort","48080")),
    ELASTICSEARCH       ("Elasticsearch", Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchHost"),   Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchPort"),   Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ElasticsearchSecure"), Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ElasticsearchRelay"), Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchRelayPort","49200")),
    /**
     * The portal reuses the controller host but fixes port 443, a secure connection, no relay, and
     * relay port "48080", regardless of the controller's own port and flags.
     */
    CLOUD_API           ("Web Portal" ,   Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerHost"),        "443",                                                                                        true,                                                                                false,                                                                              "48080")
    ;
    public static HttpDestination getMessagesDestination(ControllerModeChecker controllerMode) { return controllerMode.isPortal() ? CLOUD_API : MANAGEMENT_CONSOLE; }
    public static HttpDestination getEventsDestination(ControllerModeChecker controllerMode) { return controllerMode.isPortal() ? CLOUD_API : ELASTICSEARCH; }

    private final String label;
    /**
     * Not final so setDifferentHost can change it. Because each constant exists once per class
     * loader, a change affects every user of that destination.
     */
    private String host;
    private final String port;
    private final boolean isConnectionSecure;
    private final boolean shouldUseRelay;
    private final String relayPort;

    HttpDestinationImpl(String label, String host, String port, boolean isConnectionSecure, boolean shouldUseRelay, String relayPort) {
        this.label = label;
        this.host = host;
        this.port = port;
        this.isConnectionSecure = isConnectionSecure;
        this.shouldUseRelay = shouldUseRelay;
        this.relayPort = relayPort;
    }

    @Override public String getLabel() { return label; }
    @Override public void setDifferentHost(String differentHost) { this.host = differentHost; }
    @Override public String getHost() { return host; }
    @Override public String getPort() { return port; }
    @Override public boolean isConnectionSecure() { return isConnectionSecure; }
    @Override public boolean shouldUseRelay() { return shouldUseRelay; }
    @Override public String getRelayPort() { return relayPort; }

    @Override
    public String toString() {
        return getLabel();
    }
}
