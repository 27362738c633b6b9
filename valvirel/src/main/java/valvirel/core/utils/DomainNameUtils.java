package valvirel.core.utils;

public final class DomainNameUtils {

    private DomainNameUtils() {}

    /**
     * True when the host of url is domain or a name under it, ignoring case: for domain
     * "example.com" both "https://example.com:8443/a" and "http://www.example.com" are in it,
     * "http://badexample.com" is not. url may also be a bare host, with or without a port.
     */
    public static boolean isUrlInDomain(String url, String domain) {
        String host = url.trim();
        final int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        host = cutAt(host, '/');
        host = cutAt(host, '?');
        host = cutAt(host, '#');
        host = host.substring(host.lastIndexOf('@') + 1);
        host = cutAt(host, ':');
        if (host.length() < domain.length()) {
            return false;
        }
        final int start = host.length() - domain.length();
        return host.regionMatches(true, start, domain, 0, domain.length())
               && (start == 0 || host.charAt(start - 1) == '.');
    }

    private static String cutAt(String s, char c) {
        final int i = s.indexOf(c);
        return i < 0 ? s : s.substring(0, i);
    }
}
