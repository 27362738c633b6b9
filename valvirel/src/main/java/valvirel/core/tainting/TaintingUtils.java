package valvirel.core.tainting;

/**
 * Helpers to show taint in logs.
 */
public final class TaintingUtils {

    private static final char TAINTED = '^';
    private static final char UNTAINTED = ' ';

    private TaintingUtils() {
    }

    /**
     * A line to print under the string, with a marker under each tainted char: for "id = 1 OR 1=1"
     * with "1 OR 1=1" tainted it gives "     ^^^^^^^^". An untainted string gives blanks only.
     */
    public static String createTaintedStringMarkers(String string) {
        final TaintData[] taintData = TaintBackend.getTaintData(string);
        final char[] markers = new char[string.length()];
        for (int i = 0; i < markers.length; i++) {
            markers[i] = taintData != null && i < taintData.length && taintData[i] != null ? TAINTED : UNTAINTED;
        }
        return new String(markers);
    }
}
