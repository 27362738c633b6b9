package valvirel.core.logging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The extensions of a CEF event, in the order they were first put.
 */
final class CefExtensions {

    private final LinkedHashMap<String, String> extensions = new LinkedHashMap<String, String>();

    void put(String key, String value) {

        extensions.put(key, value);
    }

    Map<String, String> getExtensions() {

        return extensions;
    }

    /**
     * @return the {key, value} pairs the management console takes, without the ones it does not
     *         require
     */
    String[][] getMcExtensions() {

        ArrayList<String[]> pairs = new ArrayList<String[]>(extensions.size());
        for (Map.Entry<String, String> entry : extensions.entrySet()) {
            if (!Extensions.isNotRequiredByMcSaas(entry.getKey())) {
                pairs.add(new String[] {entry.getKey(), entry.getValue()});
            }
        }
        return pairs.toArray(new String[pairs.size()][]);
    }
}
