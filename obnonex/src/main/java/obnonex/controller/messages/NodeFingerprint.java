/*
 * Takes a one-time snapshot of the host: its canonical host name, the operating system and JVM
 * details from system properties, and two Obnonex property values. The getters only return what
 * the constructor captured, so later changes to those properties are not seen by an existing
 * instance.
 */
package obnonex.controller.messages;

import java.net.InetAddress;
import java.net.UnknownHostException;

import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public class NodeFingerprint {
    /**
     * Starts empty and keeps that value when the local host lookup fails, so getFqdn returns ""
     * rather than null in that case.
     */
    private String fqdn = "";
    private final String operatingSystemName;
    private final String operatingSystemVersion;
    private final String architecture;
    private final String javaVmSpecificationVersion;
    private final String javaVmVersion;
    private final String javaVmVendor;
    private final String hostJavaHome;
    private final String hostJavaVersion;
    private final String obnonexHome;
    private final String agentPath;

    /**
     * Each construction repeats the host lookup and all the property reads.
     */
    public NodeFingerprint(Logger logger) {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            // Per the InetAddress contract, the canonical name can fall back to the textual IP
            // address when no name can be resolved.
            fqdn = localhost.getCanonicalHostName();
        } catch (UnknownHostException uhe) {
            logger.debug("Unable to aquire network properties of this instance: " +
                    uhe.getMessage());
        }
        // System.getProperty returns null for an unset key, so unlike fqdn any of these fields can
        // be null.
        operatingSystemName = System.getProperty("os.name");
        operatingSystemVersion = System.getProperty("os.version");
        architecture = System.getProperty("os.arch");
        javaVmSpecificationVersion = System.getProperty("java.vm.specification.version");
        javaVmVersion = System.getProperty("java.vm.version");
        javaVmVendor = System.getProperty("java.vm.vendor");
        hostJavaHome = System.getProperty("java.home");
        hostJavaVersion = System.getProperty("java.version");
        // These two come from the Obnonex properties rather than from system properties.
        obnonexHome = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome");
        agentPath = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexAgent");
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getOperatingSystemName() {
        return operatingSystemName;
    }

    public String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getJavaVmSpecificationVersion() {
        return javaVmSpecificationVersion;
    }

    public String getJavaVmVersion() {
        return javaVmVersion;
    }

    public String getJavaVmVendor() {
        return javaVmVendor;
    }

    public String getHostJavaHome() {
        return hostJavaHome;
    }

    public String getHostJavaVersion() {
        return hostJavaVersion;
    }

    public String getObnonexHome() {
        return obnonexHome;
    }

    public String getAgentPath() {
        return agentPath;
    }
}
