package valvirel.core.tainting;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Taint positions through URL encoding and decoding: a kept char keeps its taint, '+' takes the
 * blank's, every char of the "%XX" escapes of a char takes that char's, and a decoded char takes
 * the taint of the escape of its first byte.
 */
class URLCoderTainterTest {
    private static final TaintData A = taint("a"), B = taint("b"), C = taint("c"), D = taint("d");

    private static TaintData taint(String label) {
        return new TaintData(TaintSource.DATABASE, TaintDescription.fromLabel(label));
    }

    @Test
    void encodingSpreadsTheTaintOfACharOverItsEscapes() throws Exception {
        String plain = "a b/\u00e9";
        String encoded = URLEncoder.encode(plain, "UTF-8");
        assertEquals("a+b%2F%C3%A9", encoded);
        assertArrayEquals(new TaintData[] {A, null, B, C, C, C, D, D, D, D, D, D},
                URLCoderTainter.propagateTaintingFromPlainToEncode(new TaintData[] {A, null, B, C, D}, plain, encoded, "UTF-8"));
    }

    @Test
    void decodingGivesEachCharTheTaintOfItsFirstEscape() throws Exception {
        String encoded = "x+%C3%A9%41";
        String decoded = URLDecoder.decode(encoded, "UTF-8");
        assertEquals("x \u00e9A", decoded);
        TaintData[] taint = {A, B, C, null, null, null, null, null, D, null, null};
        assertArrayEquals(new TaintData[] {A, B, C, D},
                URLCoderTainter.propagateTaintingFromEncodeToDecode(taint, encoded, decoded, "UTF-8"));
    }

    @Test
    void textsThatDoNotLineUpAreRefused() {
        // UTF-16 puts a byte order mark before each run of escaped chars, not before each char
        assertThrows(IllegalStateException.class, () -> URLCoderTainter.propagateTaintingFromPlainToEncode(
                new TaintData[] {A, B}, "\u00e9\u00e9", URLEncoder.encode("\u00e9\u00e9", "UTF-16"), "UTF-16"));
        assertThrows(IllegalStateException.class, () -> URLCoderTainter.propagateTaintingFromEncodeToDecode(
                new TaintData[] {A, B}, "ab", "abc", "UTF-8"));
    }
}
