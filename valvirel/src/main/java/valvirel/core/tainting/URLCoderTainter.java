package valvirel.core.tainting;

import java.nio.charset.Charset;

/**
 * Maps per-char taint through URL encoding and decoding (URLEncoder, URLDecoder, ParseUtil). A char
 * the coder kept, or replaced by one char ('+' for ' '), keeps its taint position for position; a
 * char written as "%XX" escapes, one per byte of its encoding, gives its taint to every char of
 * them, and the chars decoded from a run of escapes take the taint of the escapes of their bytes.
 * When the two texts do not line up this way (a charset that adds a byte order mark, for example),
 * an IllegalStateException is thrown and the caller keeps the result untainted.
 */
final class URLCoderTainter {

    private static final int ESCAPE_LENGTH = "%XX".length();

    private URLCoderTainter() {
    }

    /**
     * @return the taint of encoded, or null when encoded is null (the coder failed)
     */
    static TaintData[] propagateTaintingFromPlainToEncode(TaintData[] taintData, String plain, String encoded, String enc) {
        if (encoded == null) {
            return null;
        }
        final Charset charset = Charset.forName(enc);
        final TaintData[] result = new TaintData[encoded.length()];
        int j = 0;
        for (int i = 0; i < plain.length(); ) {
            final int chars = Character.charCount(plain.codePointAt(i));
            final int width;
            if (plain.charAt(i) != '%' && encoded.regionMatches(j, plain, i, chars)) {
                width = chars;
            } else if (j < encoded.length() && encoded.charAt(j) == '%') {
                width = ESCAPE_LENGTH * plain.substring(i, i + chars).getBytes(charset).length;
            } else {
                width = 1;
            }
            fill(result, j, width, taintAt(taintData, i));
            i += chars;
            j += width;
        }
        checkAligned(j, encoded);
        return result;
    }

    /**
     * @return the taint of decoded, or null when decoded is null (the coder failed)
     */
    static TaintData[] propagateTaintingFromEncodeToDecode(TaintData[] taintData, String encoded, String decoded, String enc) {
        if (decoded == null) {
            return null;
        }
        final Charset charset = Charset.forName(enc);
        final TaintData[] result = new TaintData[decoded.length()];
        int i = 0;
        for (int j = 0; j < encoded.length(); ) {
            if (encoded.charAt(j) != '%') {
                fill(result, i++, 1, taintAt(taintData, j++));
                continue;
            }
            int end = j;
            while (end + ESCAPE_LENGTH <= encoded.length() && encoded.charAt(end) == '%') {
                end += ESCAPE_LENGTH;
            }
            if (end == j) {
                throw new IllegalStateException("incomplete escape at " + j);
            }
            final byte[] bytes = new byte[(end - j) / ESCAPE_LENGTH];
            for (int k = 0; k < bytes.length; k++) {
                bytes[k] = (byte) Integer.parseInt(encoded.substring(j + k * ESCAPE_LENGTH + 1, j + (k + 1) * ESCAPE_LENGTH), 16);
            }
            final String run = new String(bytes, charset);
            if (!decoded.startsWith(run, i)) {
                throw new IllegalStateException("decoded text does not match the escapes at " + j);
            }
            // Each decoded char takes the taint of the escape of its first byte: "%C3%A9%41" gives
            // "\u00e9A", with the taint of positions 0 and 6.
            int escape = j;
            for (int k = 0; k < run.length(); ) {
                final int chars = Character.charCount(run.codePointAt(k));
                fill(result, i + k, chars, taintAt(taintData, Math.min(escape, end - ESCAPE_LENGTH)));
                escape += ESCAPE_LENGTH * run.substring(k, k + chars).getBytes(charset).length;
                k += chars;
            }
            i += run.length();
            j = end;
        }
        checkAligned(i, decoded);
        return result;
    }

    private static TaintData taintAt(TaintData[] taintData, int index) {
        return index < taintData.length ? taintData[index] : null;
    }

    private static void fill(TaintData[] result, int from, int length, TaintData taint) {
        if (from + length > result.length) {
            throw new IllegalStateException("coded text is shorter than its source");
        }
        for (int k = from; k < from + length; k++) {
            result[k] = taint;
        }
    }

    private static void checkAligned(int mapped, String coded) {
        if (mapped != coded.length()) {
            throw new IllegalStateException("coded text is longer than its source");
        }
    }
}
