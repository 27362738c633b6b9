/*
 * Status message variant that NodeStatusRequestMessage.create builds when the controller API is
 * V2. It keeps all of the parent's state, setters and toString, and replaces only the JSON form:
 * the node section reports runtimeLanguage, runtimeHome and runtimeVersion instead of hostJavaHome
 * and hostJavaVersion. Because the body is copied rather than delegated to the parent, a key added
 * to the parent's toJSONString does not reach this class.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

import obnonex.ArmrInfo;
import obnonex.Semver;
import obnonex.controller.ApplicationFingerprint;

public class NodeStatusRequestMessageV1 extends NodeStatusRequestMessage {

    public NodeStatusRequestMessageV1(ApplicationFingerprint applicationFingerprint,
                                      NodeFingerprint nodeFingerprint,
                                      ContainerFingerprint containerFingerprint,
                                      Semver product,
                                      ArmrInfo armrInfo,
                                      boolean withArmrVersion,
                                      int eventBufferSize,
                                      EventWriteStatus eventWriteStatus,
                                      long eventBufferLastFlushTimestamp) {
        super(applicationFingerprint, nodeFingerprint, containerFingerprint, product, armrInfo, withArmrVersion,
                eventBufferSize, eventWriteStatus, eventBufferLastFlushTimestamp);
    }

    /**
     * Every other key and its condition matches the parent: jvcRulesMd5 and eventBufferSize
     * always, the flush timestamp only when positive, and the API discovery fields only once they
     * are set.
     */
    @Override
    public String toJSONString() {
        final JSONObject json = new JSONObject();

        json.put("jvcRulesMd5", jvcRulesMd5);
        json.put("eventBufferSize", eventBufferSize);
        if (eventBufferLastFlushTimestamp > 0) {
            json.put("eventBufferLastFlushTimestamp", eventBufferLastFlushTimestamp);
        }
        json.put("eventWriteStatus", eventWriteStatus.toString());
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
            // Written as a fixed "JAVA" and only inside the node section, so a message built
            // without a node fingerprint carries no runtime keys at all.
            json.put("runtimeLanguage", "JAVA");
            json.put("runtimeHome", nodeFingerprint.getHostJavaHome());
            json.put("runtimeVersion", nodeFingerprint.getHostJavaVersion());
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

        // armrInfo is null when create applied the MINIMAL format, which on this path also removes
        // applicationPath and applicationArgs.
        writeArmrInfo(json, armrInfo);

        return json.toString();
    }

}
