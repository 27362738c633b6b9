package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.util.Map;

/**
 * The environment a process is started with.
 */
@Inaccessible
public final class EnvironmentPropertiesContainer {

    /**
     * No environment was given: the process gets the one of this JVM, read when asked.
     */
    public static final EnvironmentPropertiesContainer NULL_VALUE = new EnvironmentPropertiesContainer(null);

    private final Map<String, String> properties;

    private EnvironmentPropertiesContainer(Map<String, String> properties) {
        this.properties = properties;
    }

    public static EnvironmentPropertiesContainer from(Map<String, String> properties) {
        return new EnvironmentPropertiesContainer(properties);
    }

    /**
     * @return the value of the variable, or null
     */
    public String valueOf(String name, boolean caseSensitive) {
        Map<String, String> map = properties != null ? properties : System.getenv();
        if (caseSensitive) {
            return map.get(name);
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
