/*
 * Builds the node status report sent to the controller. create picks the concrete class from the
 * API and uses the message format to decide which optional parts go in; the constructor stores
 * them, the setters add the rules digest and the API discovery results afterwards, and
 * toJSONString writes only the parts that are present. toString gives a shorter text form that
 * leaves out most of those parts.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONAware;
import com.obnonex.json.simple.JSONObject;

import obnonex.ArmrInfo;
import obnonex.Product;
import obnonex.Semver;
import obnonex.controller.ApplicationFingerprint;
import obnonex.controller.ControllerApi;
import obnonex.events.EventBufferUsage;
import obnonex.safezone.Logger;

public class NodeStatusRequestMessage extends RequestMessage implements JSONAware {
    protected static final Logger logger = Logger.getInstance();
    protected final Semver product;
    protected final boolean withArmrVersion;
    protected final int eventBufferSize;
    protected final EventWriteStatus eventWriteStatus;
    protected final long eventBufferLastFlushTimestamp;
    protected final ApplicationFingerprint applicationFingerprint;
    protected final NodeFingerprint nodeFingerprint;
    protected final ContainerFingerprint containerFingerprint;
    protected final ArmrInfo armrInfo;
    /**
     * Defaults to an empty string, so the jvcRulesMd5 key is always written even when
     * setJvcRulesMd5 was never called.
     */
    protected String jvcRulesMd5 = "";
    /**
     * Boxed and left null so that toJSONString omits the two API discovery keys until the matching
     * setter has run.
     */
    protected Long apiDiscoveryTimestamp;
    protected String apiDiscoveryStatus;

    /**
     * Reads only the format's node and container fingerprint flags, plus an equality check against
     * MINIMAL. For example, with a format whose node fingerprint flag is false, both the node
     * fingerprint and the product are passed as null, so the JSON carries no fqdn, product or
     * version keys. eventsBufferUsage is read on every path; product is dereferenced on all but
     * the V2 path with the MINIMAL format.
     */
    public static NodeStatusRequestMessage create(ControllerApi controllerApi,
                                                  NodeStatusRequestMessageFormat messageFormat,
                                                  Product product,
                                                  ApplicationFingerprint applicationFingerprint,
                                                  NodeFingerprint nodeFingerprint,
                                                  EventBufferUsage eventsBufferUsage,
                                                  EventWriteStatus eventWriteStatus) {

        boolean isWithNodeFingerprint = messageFormat.isWithNodeFingerprint();
        // The container flag does two jobs: it decides whether a new ContainerFingerprint is
        // built, and it is passed on as withArmrVersion.
        boolean isWithContainerFingerprint = messageFormat.isWithContainerFingerprint();

        // When controllerApi equals ControllerApi.V2 the V1 subclass is built, and only on that
        // path does the MINIMAL format also drop the application fingerprint and the ARMR info;
        // the other path always passes both on.
        return (ControllerApi.V2.equals(controllerApi)) ?
                new NodeStatusRequestMessageV1(
                        NodeStatusRequestMessageFormat.MINIMAL.equals(messageFormat) ? null : applicationFingerprint,
                        isWithNodeFingerprint ? nodeFingerprint : null,
                        isWithContainerFingerprint ? new ContainerFingerprint() : null,
                        isWithNodeFingerprint ? product : null,
                        NodeStatusRequestMessageFormat.MINIMAL.equals(messageFormat) ? null : product.getArmrInfo(),
                        isWithContainerFingerprint,
                        eventsBufferUsage.getEventBufferSize(),
                        eventWriteStatus,
                        eventsBufferUsage.getEventBufferLastFlushTimestamp()
                ) :
                new NodeStatusRequestMessage(
                        applicationFingerprint,
                        isWithNodeFingerprint ? nodeFingerprint : null,
                        isWithContainerFingerprint ? new ContainerFingerprint() : null,
                        isWithNodeFingerprint ? product : null,
                        product.getArmrInfo(),
                        isWithContainerFingerprint,
                        eventsBufferUsage.getEventBufferSize(),
                        eventWriteStatus,
                        eventsBufferUsage.getEventBufferLastFlushTimestamp());
    }

    public NodeStatusRequestMessage(ApplicationFingerprint applicationFingerprint,
                                    NodeFingerprint nodeFingerprint,
                                    ContainerFingerprint containerFingerprint,
                                    Semver product,
                                    ArmrInfo armrInfo,
                                    boolean withArmrVersion,
                                    int eventBufferSize,
                                    EventWriteStatus eventWriteStatus,
                                    long eventBufferLastFlushTimestamp) {
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.containerFingerprint = containerFingerprint;
        this.product = product;
        // Missing ARMR versions or models are only logged; the message is still built with the
        // incomplete armrInfo, and a null armrInfo is not logged at all.
        if (armrInfo != null && (armrInfo.getVersions() == null || armrInfo.getModels() == null)) {
            logger.severe("Unable to provide ARMR version information to the Management Console");
        }
        this.armrInfo = armrInfo;
        this.withArmrVersion = withArmrVersion;
        this.eventBufferSize = eventBufferSize;
        this.eventWriteStatus = eventWriteStatus;
        this.eventBufferLastFlushTimestamp = eventBufferLastFlushTimestamp;
    }

    public void setJvcRulesMd5(String value) {
        jvcRulesMd5 = value;
    }

    public void setApiDiscoveryTimestamp(long apiDiscoveryTimestamp) {
        this.apiDiscoveryTimestamp = apiDiscoveryTimestamp;
    }

    public void setApiDiscoveryStatus(String apiDiscoveryStatus) {
        this.apiDiscoveryStatus = apiDiscoveryStatus;
    }

    @Override
    public String toJSONString() {
        final JSONObject json = new JSONObject();

        json.put("jvcRulesMd5", jvcRulesMd5);
        json.put("eventBufferSize", eventBufferSize);
        // A timestamp of zero or below counts as no known flush and the key is left out; for
        // example 0 omits it, while 42 writes it.
        if (eventBufferLastFlushTimestamp > 0) {
            json.put("eventBufferLastFlushTimestamp", eventBufferLastFlushTimestamp);
        }
        // eventWriteStatus must be non-null, since toString is called on it here and in toString.
        json.put("eventWriteStatus", eventWriteStatus.toString());
        // create passes a product only when it also passes the node fingerprint, so product and
        // version normally appear together with the node fields.
        if (product != null) {
            json.put("product", product.productName());
            json.put("version", product.version());
        }
        if (nodeFingerprint != null) {
            json.put("fqdn", nodeFingerprint.getFqdn());
            json.put("operatingSystemName", nodeFingerprint.getOperatingSystemName());
            json.put("operatingSystemVersion", nodeFingerprint.getOperatingSystemVersion());
            json.put("architecture", nodeFingerprint.getArchitecture());
            json.put("javaVmSpecificationVersion", nodeFingerprint.getJavaVmSpecificationVersion());
            json.put("javaVmVersion", nodeFingerprint.getJavaVmVersion());
            json.put("javaVmVendor", nodeFingerprint.getJavaVmVendor());
            json.put("hostJavaHome", nodeFingerprint.getHostJavaHome());
            json.put("hostJavaVersion", nodeFingerprint.getHostJavaVersion());
            json.put("obnonexHome", nodeFingerprint.getObnonexHome());
            json.put("agentPath", nodeFingerprint.getAgentPath());
        }
        if (applicationFingerprint != null) {
            json.put("applicationPath", applicationFingerprint.getApplicationPath());
            json.put("applicationArgs", applicationFingerprint.getApplicationArgs());
        }
        if (containerFingerprint != null) {
            json.put("agentName", containerFingerprint.getAgentName());
        }
        if (apiDiscoveryTimestamp != null) {
            json.put("apiDiscoveryTimestamp", apiDiscoveryTimestamp);
        }
        if (apiDiscoveryStatus != null) {
            json.put("apiDiscoveryStatus", apiDiscoveryStatus);
        }

        // armrInfo may be null here (MINIMAL format on the V2 path); it is passed as is to the
        // inherited writeArmrInfo.
        writeArmrInfo(json, armrInfo);

        return json.toString();
    }

    /**
     * Leaves out the node, container, product and API discovery fields; a null application
     * fingerprint prints as "null".
     */
    public String toString() {
        StringBuilder result = new StringBuilder()
                .append(applicationFingerprint)
                .append(", jvcRulesMd5:").append(jvcRulesMd5);
        appendArmrInfo(result, armrInfo);
        result.append(", eventBufferSize:").append(eventBufferSize);

        if (eventBufferLastFlushTimestamp > 0) {
            result.append(", eventBufferLastFlushTimestamp:").append(eventBufferLastFlushTimestamp);
        }

        return result.append(", ")
                .append("eventWriteStatus").append(':').append(eventWriteStatus.toString())
                .toString();
    }
}
