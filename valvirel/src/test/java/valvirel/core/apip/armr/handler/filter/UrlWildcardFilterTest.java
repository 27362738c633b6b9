package valvirel.core.apip.armr.handler.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The URL patterns of an ARMR api filter: a prefix that ends at a segment boundary, and one '*'
 * that stands for exactly one path segment (or the start of one).
 */
class UrlWildcardFilterTest {

    private static boolean accepts(String pattern, String url) {
        return UrlWildcardFilter.forUrlPattern(pattern).accepts(url);
    }

    @Test
    void prefixesEndAtASegmentBoundary() {
        assertTrue(accepts("/api", "/api"));
        assertTrue(accepts("/api", "/api/items"));
        assertFalse(accepts("/api", "/apix"));
        assertTrue(accepts("/api/", "/api/items"));
        assertFalse(accepts("/api/", "/api"));
        assertFalse(accepts("/api", null));
    }

    @Test
    void wildcardStandsForOneSegment() {
        assertTrue(accepts("/api/*/items", "/api/v1/items"));
        assertTrue(accepts("/api/*/items", "/api/v1/items/7"));
        assertFalse(accepts("/api/*/items", "/api/v1/itemsx"));
        assertFalse(accepts("/api/*/items", "/api/v1/v2/items"));
        assertTrue(accepts("/api/*/items/", "/api/v1/items/7"));
        assertFalse(accepts("/api/*/items/", "/api//items/7"));
    }

    @Test
    void wildcardWithinASegment() {
        assertTrue(accepts("/files/*.txt", "/files/a.txt"));
        assertTrue(accepts("/files/*.txt", "/files/a.txt/raw"));
        assertFalse(accepts("/files/*.txt", "/files/a.csv"));
        assertFalse(accepts("/files/*.txt", "/files/a.txtx"));
    }

    @Test
    void filtersOfARule() {
        assertTrue(ApiContextFilters.forFilter(null).accepts(null));
        assertFalse(ApiContextFilters.anyOf(Collections.<ApiContextFilter>emptyList()).accepts("/api"));
    }
}
