package valvirel.core.env;

import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.trampolines.FastStringBuilderTrampoline;

/**
 * The <code>Object.toString()</code> hooks in a virtualized environment: StringBuilder and
 * StringBuffer go through their trampolines, so their taint reaches the new String.
 */
public final class ToStringSupport {

    private ToStringSupport() {
    }

    public static String toString(Object o) {
        Class clazz = o.getClass();
        if (clazz == StringBuilder.class) {
            return FastStringBuilderTrampoline.toString((StringBuilder) o);
        }
        if (clazz == StringBuffer.class) {
            return FastStringBufferTrampoline.toString((StringBuffer) o);
        }
        return o.toString();
    }
}
