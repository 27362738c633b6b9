package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

/**
 * The options of a tainted rule parameter, by their key.
 */
@Inaccessible
public enum ParameterType {
    TAINT_SOURCE("source"),
    SAFE_INJECTION_ENABLED("safeinjectionenabled");

    final String key;

    ParameterType(String key) {
        this.key = key;
    }
}
