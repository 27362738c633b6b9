package valvirel.core.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Textual normalization with '/' separators (not Windows).
 */
class PathNormalizerTest {

    @Test
    void normalizesByText() {
        assertEquals("/a/b/d", PathNormalizer.normalize("/a/./b//c/../d/"));
        assertEquals("/x", PathNormalizer.normalize("/../x"));
        assertEquals("/", PathNormalizer.normalize("/a/.."));
        assertEquals("../../b", PathNormalizer.normalize("../a/../../b"));
        assertEquals(".", PathNormalizer.normalize("a/.."));
        assertNull(PathNormalizer.normalize(null));
    }
}
