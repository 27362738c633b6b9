package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

/**
 * The Java runtime: its feature version (4 for 1.4, 8 for 1.8, 17 ...) and the VM family.
 */
@Inaccessible
public final class JREInfo {

    private static final JREInfo HOST = new JREInfo(System.getProperty("java.specification.version"),
            System.getProperty("java.vm.name", ""), System.getProperty("java.vm.vendor", ""));

    private final int version;
    private final String vmName;
    private final String vmVendor;

    /**
     * @param specificationVersion "1.8" style up to Java 8, "9" style from then on
     */
    private JREInfo(String specificationVersion, String vmName, String vmVendor) {
        String v = specificationVersion.startsWith("1.") ? specificationVersion.substring(2) : specificationVersion;
        int end = 0;
        while (end < v.length() && Character.isDigit(v.charAt(end))) {
            end++;
        }
        this.version = Integer.parseInt(v.substring(0, end));
        this.vmName = vmName;
        this.vmVendor = vmVendor;
    }

    public static JREInfo getHostInfo() {
        return HOST;
    }

    /**
     * @return the highest class file major version the runtime loads: 48 for Java 1.4 ... 61 for Java 17
     */
    public int getMajorClassVersion() {
        return 44 + version;
    }

    public boolean isJava4() {
        return version == 4;
    }

    public boolean isJava5Minus() {
        return version <= 5;
    }

    public boolean isJava5Plus() {
        return version >= 5;
    }

    public boolean isJava6Plus() {
        return version >= 6;
    }

    public boolean isJava9Plus() {
        return version >= 9;
    }

    public boolean isJava17Minus() {
        return version <= 17;
    }

    /**
     * IBM J9 and its open successor OpenJ9.
     */
    public boolean isIBM() {
        return vmName.contains("J9") || vmVendor.startsWith("IBM");
    }

    public boolean isJRockit() {
        return vmName.contains("JRockit");
    }

    /**
     * A HotSpot built from OpenJDK, whoever the vendor.
     */
    public boolean isOpenJDK() {
        return vmName.startsWith("OpenJDK");
    }

    /**
     * Oracle's own HotSpot builds.
     */
    public boolean isOracle() {
        return vmName.startsWith("Java HotSpot");
    }
}
