package obnonex.utils;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

    private StringUtils() { }

    public static boolean isBlank(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * "a, b,,c" gives [a, b, c]; null gives an empty list.
     */
    public static List<String> csvToList(final String csv) {
        final List<String> result = new ArrayList<String>();
        if (csv != null) {
            for (String element : csv.split(",")) {
                if (!element.trim().isEmpty()) {
                    result.add(element.trim());
                }
            }
        }
        return result;
    }

    public static String join(final String[] elements, final String separator) {
        if (elements == null) {
            return null;
        }
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            result.append(i > 0 ? separator : "").append(elements[i]);
        }
        return result.toString();
    }

    public static String trim(final String value) {
        return value == null ? null : value.trim();
    }

    /**
     * True when the value holds a quote, a backslash or a control character, which would need
     * escaping inside a JSON string.
     */
    public static boolean isNotSafeValueForJSON(final String value) {
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"' || c == '\\' || Character.isISOControl(c)) {
                return true;
            }
        }
        return false;
    }
}
