package valvirel.core.tainting;

/**
 * The real hash code of a String, as String.hashCode would give it, for stores that may have put a
 * taint marker in the String's hash field.
 */
public final class HashcodeHelper {

    private HashcodeHelper() {
    }

    public static int computeHashCode(String string) {
        return TaintTrampolineImpl.computeHashCode(string);
    }
}
