/*
 * Maps each supported controller API flavour to the HTTP routes used to register a node, report
 * its status and fetch its rules, and holds the shared header names and date pattern.
 * ControllerMode picks the constant: V2 when an OrgId is configured, LEGACY_UNVERSIONED otherwise.
 */
package obnonex.controller;

public enum ControllerApi {

    LEGACY_UNVERSIONED("legacy API") {
        @Override public String postRegisterNodeRoute() { return "/api/nodes"; }
        @Override public String putNodeStatusRoute(final String nodeId) { return "/api/nodes/" + nodeId + "/status"; }
        @Override public String getRulesRoute(final String nodeId) { return "/api/files/jvc.rules?nodeId=" + nodeId; }
    },

    V2("API v2") {
        @Override public String postRegisterNodeRoute() { return "/api/2/agents"; }
        // Unlike the legacy routes, V2 routes ignore nodeId, so the node is not identified in the
        // path or the query string.
        @Override public String putNodeStatusRoute(String nodeId) { return "/api/2/agents/status"; }
        @Override public String getRulesRoute(String nodeId) { return "/api/2/agents/file/jvc.rules"; }
    };

    static final long VERSION2 = 2l;

    public static final String HTTP_REQUEST_ORG_ID_HEADER_NAME = "X-WTK-OrgId";
    public static final String HTTP_REQUEST_AUTH_HEADER_NAME = "X-WTK-Auth";
    public static final String JVM_AGENT_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

    private final String label;

    private ControllerApi(final String label) { this.label = label; }

    public abstract String postRegisterNodeRoute();
    public abstract String putNodeStatusRoute(String nodeId);
    public abstract String getRulesRoute(String nodeId);

    public String getLabel() { return this.label; }
}
