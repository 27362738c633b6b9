package valvirel.core.utils;

import java.nio.charset.Charset;

public final class StringCharsetUtils {

    private StringCharsetUtils() {}

    /**
     * The bytes of s in charset; unmappable chars become the charset's replacement bytes.
     */
    public static byte[] getBytes(String s, Charset charset) {
        return s.getBytes(charset);
    }
}
