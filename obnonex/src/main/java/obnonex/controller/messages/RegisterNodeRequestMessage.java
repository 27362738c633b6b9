/*
 * Assembles the node registration body from the product, the application and node fingerprints,
 * the agent name and two Obnonex properties. The agent name and the ContainerHome and
 * ControllerKey properties are read once per instance, while the public getters forward to the
 * fingerprint objects on each call. toJSONString and toString both go through those getters, and
 * both add the product's ARMR info last.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONAware;
import com.obnonex.json.simple.JSONObject;

import obnonex.AgentName;
import obnonex.Product;
import obnonex.controller.ApplicationFingerprint;
import obnonex.safezone.Configuration;

public final class RegisterNodeRequestMessage extends RequestMessage implements JSONAware {
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final Product product;
    private final String containerHome;
    private final String controllerKey;
    /**
     * Set from AgentName during field initialisation, before the constructor body runs, and fixed
     * for the instance.
     */
    private final String name = AgentName.getName();

    /**
     * None of product, applicationFingerprint or nodeFingerprint is checked here; a null one
     * surfaces only when a getter or the serialisation dereferences it.
     */
    public RegisterNodeRequestMessage(Product product,
                                      ApplicationFingerprint applicationFingerprint,
                                      NodeFingerprint nodeFingerprint) {
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.product = product;
        // Read at construction, so a property changed later is not reflected in an existing
        // message.
        containerHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
        controllerKey = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerKey");
    }

    public String getContainerHome() {
        return containerHome;
    }

    public String getControllerKey() {
        return controllerKey;
    }

    public String getName() {
        return name;
    }

    /**
     * Delegates on every call instead of copying; a null nodeFingerprint throws here.
     */
    public String getFqdn() {
        return nodeFingerprint.getFqdn();
    }

    public String getOperatingSystemName() {
        return nodeFingerprint.getOperatingSystemName();
    }

    public String getOperatingSystemVersion() {
        return nodeFingerprint.getOperatingSystemVersion();
    }

    public String getArchitecture() {
        return nodeFingerprint.getArchitecture();
    }

    public String getJavaVmSpecificationVersion() {
        return nodeFingerprint.getJavaVmSpecificationVersion();
    }

    public String getJavaVmVersion() {
        return nodeFingerprint.getJavaVmVersion();
    }

    public String getJavaVmVendor() {
        return nodeFingerprint.getJavaVmVendor();
    }

    public String getHostJavaHome() {
        return nodeFingerprint.getHostJavaHome();
    }

    public String getHostJavaVersion() {
        return nodeFingerprint.getHostJavaVersion();
    }

    public String getObnonexHome() {
        return nodeFingerprint.getObnonexHome();
    }

    public String getAgentPath() {
        return nodeFingerprint.getAgentPath();
    }

    /**
     * Same delegation to applicationFingerprint, which likewise must be non-null.
     */
    public String getApplicationPath() {
        return applicationFingerprint.getApplicationPath();
    }

    public String getApplicationArgs() {
        return applicationFingerprint.getApplicationArgs();
    }

    /**
     * Unlike the status message, every key is written unconditionally, including hostJavaHome,
     * hostJavaVersion and the three javaVm keys next to runtimeLanguage "JAVA"; a null property
     * value is passed to put as is.
     */
    @Override
    public String toJSONString() {
        final JSONObject json = new JSONObject();

        json.put("name", getName());
        json.put("agentPath", getAgentPath());
        json.put("applicationArgs", getApplicationArgs());
        json.put("applicationPath", getApplicationPath());
        json.put("architecture", getArchitecture());
        json.put("containerHome", containerHome);
        json.put("controllerKey", controllerKey);
        json.put("fqdn", getFqdn());
        json.put("hostJavaHome", getHostJavaHome());
        json.put("hostJavaVersion", getHostJavaVersion());
        json.put("javaVmSpecificationVersion", getJavaVmSpecificationVersion());
        json.put("javaVmVendor", getJavaVmVendor());
        json.put("javaVmVersion", getJavaVmVersion());
        json.put("operatingSystemName", getOperatingSystemName());
        json.put("operatingSystemVersion", getOperatingSystemVersion());
        json.put("obnonexHome", getObnonexHome());
        // product must be non-null; its name and version are read again on each serialisation.
        json.put("product", product.productName());
        json.put("version", product.version());
        json.put("runtimeLanguage", "JAVA");

        // The ARMR info comes straight from the product rather than from a separate argument.
        writeArmrInfo(json, product.getArmrInfo());

        return json.toJSONString();
    }

    /**
     * Follows the JSON keys but leaves out controllerKey; the application fingerprint comes first,
     * printed through its own toString.
     */
    public String toString() {
        final StringBuilder result = new StringBuilder()
                .append(applicationFingerprint)
                .append(", name : ").append(getName())
                .append(", agentPath : ").append(getAgentPath())
                .append(", architecture : ").append(getArchitecture())
                .append(", containerHome : ").append(containerHome)
                .append(", fqdn : ").append(getFqdn())
                .append(", hostJavaHome : ").append(getHostJavaHome())
                .append(", hostJavaVersion : ").append(getHostJavaVersion())
                .append(", javaVmSpecificationVersion : ").append(getJavaVmSpecificationVersion())
                .append(", javaVmVendor : ").append(getJavaVmVendor())
                .append(", javaVmVersion : ").append(getJavaVmVersion())
                .append(", operatingSystemName : ").append(getOperatingSystemName())
                .append(", operatingSystemVersion : ").append(getOperatingSystemVersion())
                .append(", obnonexHome : ").append(getObnonexHome())
                .append(", ").append("product").append(" : ").append(product.productName())
                .append(", ").append("version").append(" : ").append(product.version())
                .append(", runtimeLanguage : ").append("JAVA");
        appendArmrInfo(result, product.getArmrInfo());
        return result.toString();
    }
}
