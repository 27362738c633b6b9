/*
 * Turns a URL pattern into a matcher in which the first asterisk is a wildcard. forUrlPattern
 * splits the pattern at that asterisk. It then picks one of four matcher classes by whether an
 * asterisk exists and whether the pattern ends in a slash. The wildcard covers characters within
 * one path segment, because matching looks for the first slash after the prefix.
 */
package valvirel.core.apip.armr.handler.filter;

/**
 * Parses asterisk wildcards in URL patterns.
 */
public final class UrlWildcardFilter {
    private static final class SimpleUrlPrefix implements ApiContextFilter {
        private final String prefix;

        SimpleUrlPrefix(final String prefix) {
            this.prefix = prefix;
        }

        public boolean accepts(final String url) {
            // A pattern ending in "/" matches by plain prefix, so "/api/" accepts "/api/users/1".
            return url != null && url.startsWith(prefix);
        }
    }

    private static final class NoTrailingSlashUrlPrefix implements ApiContextFilter {
        private final String prefix;

        public NoTrailingSlashUrlPrefix(final String prefix) {
            this.prefix = prefix;
        }

        public boolean accepts(final String url)
        {
            if (url == null) {
                return false;
            }
            if (!url.startsWith(prefix)) {
                return false;
            }
            // The prefix must end at the end of the URL or at a path boundary: "/api" accepts
            // "/api" and "/api/x" but not "/apix".
            if (prefix.length() == url.length() || url.charAt(prefix.length()) == '/') {
                return true;
            } else {
                return false;
            }
        }
    }

    private static final class TrailingSlashUrlPattern implements ApiContextFilter {
        private final String prefix;
        private final String suffix;
        /**
         * This is the offset of the suffix's first slash. It is at least 0 here, because the
         * pattern ends in a slash that comes after the asterisk.
         */
        private final int firstSuffixSlash;

        public TrailingSlashUrlPattern(final String prefix, final String suffix, final int firstSuffixSlash) {
            this.prefix = prefix;
            this.suffix = suffix;
            this.firstSuffixSlash = firstSuffixSlash;
        }

        public boolean accepts(final String url)
        {
            if (url == null) {
                return false;
            }
            // Quick reject when the URL is too short to hold both fixed parts.
            if (url.length() < (prefix.length() + suffix.length())) {
                return false;
            }

            if (!url.startsWith(prefix)) {
                return false;
            }

            // The search starts one past the prefix, so a suffix starting with a slash needs at
            // least one wildcard character. If no slash is found, the result is -1, which fails
            // the next check.
            int indexOf = url.indexOf('/', prefix.length() + 1);
            if (indexOf < (prefix.length() + firstSuffixSlash)) {
                // There is no slash where it is expected to be.
                return false;
            }

            return url.regionMatches(indexOf - firstSuffixSlash, suffix, 0, suffix.length());
        }
    }

    private static final class NoTrailingSlashUrlPattern implements ApiContextFilter {
        private final String prefix;
        private final String suffix;
        /**
         * This is the offset of the suffix's first slash, or the suffix length if it has none. The
         * suffix's end then lines up with the end of the wildcard segment.
         */
        private final int assumedFirstSlash;

        public NoTrailingSlashUrlPattern(final String prefix, final String suffix, final int assumedFirstSlash) {
            this.prefix = prefix;
            this.suffix = suffix;
            this.assumedFirstSlash = assumedFirstSlash;
        }

        public boolean accepts(final String url)
        {
            if (url == null) {
                return false;
            }
            if (url.length() < (prefix.length() + suffix.length())) {
                return false;
            }

            if (!url.startsWith(prefix)) {
                return false;
            }


            final int indexOf = url.indexOf('/', prefix.length() + 1);
            final int end = indexOf < 0 ? url.length() : indexOf;
            if (end < (prefix.length() + assumedFirstSlash)) {
                // There is no slash where it is expected to be.
                return false;
            }

            if (!url.regionMatches(end - assumedFirstSlash, suffix, 0, suffix.length())) {
                return false;
            }

            int afterSuffix = end - assumedFirstSlash + suffix.length();
            if (afterSuffix == url.length() || url.charAt(afterSuffix) == '/') {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * pattern must not be null. Characters after the first asterisk, including any further
     * asterisk, are compared literally.
     */
    public static ApiContextFilter forUrlPattern(final String pattern) {

        boolean endsWith = pattern.endsWith("/");
        int indexOf = pattern.indexOf('*');
        if (indexOf < 0) {
            if (endsWith) {
                return new SimpleUrlPrefix(pattern);
            } else {
                return new NoTrailingSlashUrlPrefix(pattern);
            }
        } else {
            String prefix = pattern.substring(0, indexOf);
            String suffix = pattern.substring(indexOf + 1);
            final int firstSuffixSlash = suffix.indexOf('/');
            if (endsWith) {
                return new TrailingSlashUrlPattern(prefix, suffix, firstSuffixSlash);
            } else {
                int assumedFirstSlash = firstSuffixSlash >= 0 ? firstSuffixSlash : suffix.length();
                return new NoTrailingSlashUrlPattern(prefix, suffix, assumedFirstSlash);
            }
        }
    }
}
