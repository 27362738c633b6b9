/*
 * Registration body holding the same data as RegisterNodeRequestMessage but exposing nothing
 * beyond serialisation. Its getters are private and only feed toJSONString and toString, which
 * report the Java home and version as runtimeHome and runtimeVersion and omit the three javaVm
 * keys. The agent name and the two Obnonex properties are fixed at construction.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONAware;
import com.obnonex.json.simple.JSONObject;

import obnonex.AgentName;
import obnonex.Product;
import obnonex.controller.ApplicationFingerprint;
import obnonex.safezone.Configuration;

public final class RegisterNodeRequestMessageV1 extends RequestMessage implements JSONAware {
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final Product product;
    private final String containerHome;
    private final String controllerKey;
    /**
     * Set from AgentName during field initialisation, before the constructor body.
     */
    private final String name = AgentName.getName();

    public RegisterNodeRequestMessageV1(Product product,
                                        ApplicationFingerprint applicationFingerprint,
                                        NodeFingerprint nodeFingerprint) {
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.product = product;
        // Both properties are read once here; later changes to the Obnonex properties do not reach
        // this message.
        containerHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
        controllerKey = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerKey");
    }

    /**
     * The private getters delegate on each call, so a null nodeFingerprint or
     * applicationFingerprint only fails during serialisation.
     */
    private String getFqdn() {
        return nodeFingerprint.getFqdn();
    }

    private String getOperatingSystemName() {
        return nodeFingerprint.getOperatingSystemName();
    }

    private String getOperatingSystemVersion() {
        return nodeFingerprint.getOperatingSystemVersion();
    }

    private String getArchitecture() {
        return nodeFingerprint.getArchitecture();
    }

    private String getHostJavaHome() {
        return nodeFingerprint.getHostJavaHome();
    }

    private String getHostJavaVersion() {
        return nodeFingerprint.getHostJavaVersion();
    }

    private String getObnonexHome() {
        return nodeFingerprint.getObnonexHome();
    }

    private String getAgentPath() {
        return nodeFingerprint.getAgentPath();
    }

    private String getApplicationPath() {
        return applicationFingerprint.getApplicationPath();
    }

    private String getApplicationArgs() {
        return applicationFingerprint.getApplicationArgs();
    }

    /**
     * Every key is written unconditionally; runtimeLanguage is always the literal "JAVA", while
     * runtimeHome and runtimeVersion come from the java.home and java.version values that
     * NodeFingerprint captured.
     */
    @Override
    public String toJSONString() {
        final JSONObject json = new JSONObject();

        json.put("agentPath", getAgentPath());
        json.put("applicationArgs", getApplicationArgs());
        json.put("applicationPath", getApplicationPath());
        json.put("architecture", getArchitecture());
        json.put("containerHome", containerHome);
        json.put("controllerKey", controllerKey);
        json.put("fqdn", getFqdn());
        // Uses the field directly, since this class has no getName.
        json.put("name", name);
        json.put("operatingSystemName", getOperatingSystemName());
        json.put("operatingSystemVersion", getOperatingSystemVersion());
        json.put("runtimeHome", getHostJavaHome());
        json.put("runtimeVersion", getHostJavaVersion());
        json.put("obnonexHome", getObnonexHome());
        // product is dereferenced on each call, so it must be non-null.
        json.put("product", product.productName());
        json.put("version", product.version());
        json.put("runtimeLanguage", "JAVA");

        // The product's ARMR info is added last, as in the other registration message.
        writeArmrInfo(json, product.getArmrInfo());

        return json.toJSONString();
    }

    /**
     * Mirrors the JSON keys except controllerKey, which the text form leaves out.
     */
    public String toString() {
        final StringBuilder result = new StringBuilder()
                .append(applicationFingerprint)
                .append(", agentPath : ").append(getAgentPath())
                .append(", architecture : ").append(getArchitecture())
                .append(", containerHome : ").append(containerHome)
                .append(", fqdn : ").append(getFqdn())
                .append(", name : ").append(name)
                .append(", operatingSystemName : ").append(getOperatingSystemName())
                .append(", operatingSystemVersion : ").append(getOperatingSystemVersion())
                .append(", runtimeHome : ").append(getHostJavaHome())
                .append(", runtimeVersion : ").append(getHostJavaVersion())
                .append(", obnonexHome : ").append(getObnonexHome())
                .append(", ").append("product").append(" : ").append(product.productName())
                .append(", ").append("version").append(" : ").append(product.version())
                .append(", runtimeLanguage : ").append("JAVA");
        appendArmrInfo(result, product.getArmrInfo());
        return result.toString();
    }
}
