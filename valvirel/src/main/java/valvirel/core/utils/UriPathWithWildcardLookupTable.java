package valvirel.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Values stored under URI paths with a wildcard at their start, end or both (see
 * {@link UriWildcardLocation}). A lookup returns the value of the longest path that matches, so
 * "/admin/users/" wins over "/admin/" for "/admin/users/1"; between equally long ones the first
 * added wins.
 */
public final class UriPathWithWildcardLookupTable<T> {

    private static final class Entry<T> {
        final String path;
        final UriWildcardLocation location;
        final T value;

        Entry(String path, UriWildcardLocation location, T value) {
            this.path = path;
            this.location = location;
            this.value = value;
        }

        boolean matches(String uriPath) {
            switch (location) {
                case START:         return uriPath.endsWith(path);
                case END:           return uriPath.startsWith(path);
                case START_AND_END: return uriPath.contains(path);
                default:            return uriPath.equals(path);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Entry)) return false;
            final Entry<?> other = (Entry<?>) obj;
            return path.equals(other.path) && location == other.location && ObjectsUtils.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return ObjectsUtils.hash(path, location, value);
        }
    }

    private final List<Entry<T>> entries = new ArrayList<Entry<T>>();

    /**
     * path is the pattern without its wildcards, as URIUtils.extractUriPathWithoutWildcards gives
     * it.
     */
    public void add(String path, UriWildcardLocation location, T value) {
        entries.add(new Entry<T>(path, location, value));
    }

    /**
     * The value of the longest matching path, or null when none matches.
     */
    public T match(String uriPath) {
        Entry<T> best = null;
        for (Entry<T> entry : entries) {
            if (entry.matches(uriPath) && (best == null || entry.path.length() > best.path.length())) {
                best = entry;
            }
        }
        return best == null ? null : best.value;
    }

    public List<T> getAllValues() {
        final List<T> values = new ArrayList<T>(entries.size());
        for (Entry<T> entry : entries) {
            values.add(entry.value);
        }
        return values;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UriPathWithWildcardLookupTable
               && entries.equals(((UriPathWithWildcardLookupTable<?>) obj).entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
