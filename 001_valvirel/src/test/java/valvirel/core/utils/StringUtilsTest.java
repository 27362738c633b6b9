package valvirel.core.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The layout helpers read Java 9+ byte-coded strings: Latin-1 one byte per char, UTF-16 two.
 */
class StringUtilsTest {

    @Test
    void readsLatin1AndUtf16Strings() {
        assertFalse(StringUtils.CHAR_CODED_STRING);

        String latin1 = new String(new char[] {'c', 'a', 'f', '\u00e9'});
        assertTrue(StringUtils.isLatin1Coded(latin1));
        assertEquals(4, StringUtils.getByteValue(latin1).length);
        assertEquals('\u00e9', StringUtils.getLatin1Char(StringUtils.getByteValue(latin1), 3));

        String utf16 = new String(new char[] {'x', '\u20ac'});
        assertTrue(StringUtils.isUtf16Coded(utf16));
        assertEquals('\u20ac', StringUtils.getUtf16Char(StringUtils.getByteValue(utf16), 1));

        String inflated = StringUtils.inflate(latin1);
        assertTrue(StringUtils.isUtf16Coded(inflated));
        assertEquals(latin1, StringUtils.newUtf16String(StringUtils.getByteValue(inflated), 0, 4));
        assertEquals("af", StringUtils.newLatin1String(StringUtils.getByteValue(latin1), 1, 2));
    }
}
