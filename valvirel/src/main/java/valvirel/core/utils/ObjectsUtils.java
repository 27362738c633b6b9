package valvirel.core.utils;

import java.util.Arrays;

/**
 * The null-safe equals and hash of java.util.Objects.
 */
public final class ObjectsUtils {

    private ObjectsUtils() {}

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
