package valvirel.core.armr.http;

import drlvm.unsafe.Inaccessible;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

/**
 * Values kept under ARMR URI patterns. A lookup tries the exact path, then the patterns with a
 * wildcard (the longest match wins), then the pattern that matches every path ("*").
 */
@Inaccessible
public final class UriPatternTable<T> {

    private final Map<String, T> byPattern = new LinkedHashMap<String, T>();
    private final Map<String, T> exactPaths = new HashMap<String, T>();
    private final UriPathWithWildcardLookupTable<T> wildcardPaths = new UriPathWithWildcardLookupTable<T>();
    private T anyPath;

    /**
     * @return the value already kept under the same pattern, which stays; null when the value
     *         was added
     */
    public T put(String pattern, T value) {
        T existing = byPattern.get(pattern);
        if (existing != null) {
            return existing;
        }
        byPattern.put(pattern, value);
        UriWildcardLocation location = URIUtils.findWildcardLocation(pattern);
        String path = URIUtils.extractUriPathWithoutWildcards(pattern, location);
        if (path.isEmpty()) {
            anyPath = value;
        } else if (location == UriWildcardLocation.NONE) {
            exactPaths.put(path, value);
        } else {
            wildcardPaths.add(path, location, value);
        }
        return null;
    }

    /**
     * @return the value for the URI path, or null when no pattern matches it
     */
    public T get(String uriPath) {
        T value = exactPaths.get(uriPath);
        if (value == null) {
            value = wildcardPaths.match(uriPath);
        }
        return value != null ? value : anyPath;
    }

    public boolean isEmpty() {
        return byPattern.isEmpty();
    }

    public void clear() {
        byPattern.clear();
        exactPaths.clear();
        wildcardPaths.clear();
        anyPath = null;
    }

    public Collection<T> values() {
        return byPattern.values();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UriPatternTable && byPattern.equals(((UriPatternTable<?>) o).byPattern);
    }

    @Override
    public int hashCode() {
        return byPattern.hashCode();
    }
}
