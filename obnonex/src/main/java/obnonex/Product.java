/*
 * Lists the product editions, each tied to the rule types it supports, and selects the running
 * edition from configuration. getCurrentlyRunning picks the constant; initializeArmrInfo must run
 * before getArmrInfo returns anything but null.
 */
package obnonex;

import obnonex.safezone.Configuration;

import java.util.Locale;

public enum Product implements Semver {
    ENTERPRISE(ArmrInfo.ALL_ARMR_RULE_TYPES),
    PATCH("patch"),
    SECURE(ArmrInfo.ALL_ARMR_RULE_TYPES);

    public static final String PRODUCT_JSON_KEY = "product";
    public static final String VERSION_JSON_KEY = "version";
    public static final String RUNTIME_LANGUAGE = "JAVA";

    private final String[] supportedArmrModels;
    private ArmrInfo armrInfo;

    /**
     * ENTERPRISE and SECURE share the same ALL_ARMR_RULE_TYPES array reference.
     */
    Product(final String... armrModels) {
        supportedArmrModels = armrModels;
    }

    public String productName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String version() {
        return valvirelVersion();
    }

    public ArmrInfo getArmrInfo() {
        return armrInfo;
    }

    public void initializeArmrInfo() {
        this.armrInfo = ArmrInfo.make(supportedArmrModels);
    }

    private static String valvirelVersion() {
        try {
                return Configuration.getValvirelJarManifestValues().get("Implementation-Version");
        }
        catch (Exception ignore) {
            return null;
        }
    }

    /**
     * A container home wins over envFlag, and null gives SECURE. Otherwise names match ignoring
     * case: "Patch" gives PATCH and "basic" gives null.
     */
    public static Product getCurrentlyRunning(final String envFlag) {
        if (Configuration.hasContainerHome()) {
            return ENTERPRISE;
        }
        if (envFlag == null) {
            return SECURE;
        }

        return chooseProduct(envFlag);
    }

    private static Product chooseProduct(final String envFlag) {
        for (final Product value: values()) {
            if (value.name().equalsIgnoreCase(envFlag)) {
                return value;
            }
        }

        return null;
    }
}
