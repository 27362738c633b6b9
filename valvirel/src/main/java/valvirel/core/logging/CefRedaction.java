package valvirel.core.logging;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;

/**
 * The CEF extension keys left out of events, from the comma separated list in
 * <code>com.obnonex.log.cef.redaction</code>, read once.
 */
final class CefRedaction {

    private static final CefRedaction INSTANCE = new CefRedaction(Flag.getArrayValue(UserOptions.CEF_REDACTION));

    private final Set<String> redactedKeys;

    private CefRedaction(String[] redactedKeys) {

        this.redactedKeys = new HashSet<String>(Arrays.asList(redactedKeys));
    }

    static CefRedaction getInstance() {

        return INSTANCE;
    }

    boolean isAllowed(String key) {

        return !redactedKeys.contains(key);
    }
}
