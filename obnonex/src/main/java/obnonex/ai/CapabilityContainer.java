package obnonex.ai;

import java.util.Collections;
import java.util.Map;

/**
 * Holds the capability map that the launcher hands to core.jar. The core reads it by reflection
 * through the no-argument static getCapabilities().
 */
public final class CapabilityContainer {

    private static volatile Map<String, Object> capabilities = Collections.emptyMap();

    private CapabilityContainer() { }

    public static void setCapabilities(final Map<String, Object> newCapabilities) {
        capabilities = Collections.unmodifiableMap(newCapabilities);
    }

    public static Map<String, Object> getCapabilities() {
        return capabilities;
    }
}
