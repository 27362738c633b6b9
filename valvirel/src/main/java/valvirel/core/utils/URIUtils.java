package valvirel.core.utils;

public final class URIUtils {

    /**
     * The ARMR URI pattern that matches every path.
     */
    public static final String ARMR_WILDCARD = "*";

    private static final char WILDCARD = '*';

    private URIUtils() {}

    public static UriWildcardLocation findWildcardLocation(String uriPattern) {
        int start = 0;
        while (start < uriPattern.length() && uriPattern.charAt(start) == WILDCARD) {
            start++;
        }
        if (start == uriPattern.length()) {
            return start == 0 ? UriWildcardLocation.NONE : UriWildcardLocation.WILDCARD_ONLY;
        }
        final boolean atEnd = uriPattern.charAt(uriPattern.length() - 1) == WILDCARD;
        if (start > 0) {
            return atEnd ? UriWildcardLocation.START_AND_END : UriWildcardLocation.START;
        }
        return atEnd ? UriWildcardLocation.END : UriWildcardLocation.NONE;
    }

    /**
     * The pattern without the wildcards at the location given: "/admin/*" with END gives "/admin/".
     * For NONE the pattern is returned as it is, for WILDCARD_ONLY "" is returned.
     */
    public static String extractUriPathWithoutWildcards(String uriPattern, UriWildcardLocation location) {
        int start = 0;
        int end = uriPattern.length();
        if (location == UriWildcardLocation.WILDCARD_ONLY) {
            return "";
        }
        if (location == UriWildcardLocation.START || location == UriWildcardLocation.START_AND_END) {
            while (uriPattern.charAt(start) == WILDCARD) {
                start++;
            }
        }
        if (location == UriWildcardLocation.END || location == UriWildcardLocation.START_AND_END) {
            while (uriPattern.charAt(end - 1) == WILDCARD) {
                end--;
            }
        }
        return uriPattern.substring(start, end);
    }
}
