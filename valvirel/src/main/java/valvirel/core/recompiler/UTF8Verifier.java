package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

/**
 * Checks the modified UTF-8 of constant pool strings (JVMS 4.4.7): no byte is 0 or in the range
 * 0xf0..0xff, and every multi-byte sequence is a complete two or three byte sequence.
 */
@Inaccessible
public final class UTF8Verifier {

    private UTF8Verifier() {
    }

    /**
     * @return true if {@code b[start..end)} is valid modified UTF-8 that lies within {@code b}
     */
    public static boolean verify(byte[] b, int start, int end) {
        if (start < 0 || end > b.length) {
            return false;
        }
        int i = start;
        while (i < end) {
            int c = b[i++] & 0xFF;
            if (c == 0 || c >= 0xF0 || (c & 0xC0) == 0x80) {
                return false;
            }
            // 110xxxxx is followed by one continuation byte, 1110xxxx by two.
            int following = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : 2;
            for (; following > 0; following--) {
                if (i >= end || (b[i++] & 0xC0) != 0x80) {
                    return false;
                }
            }
        }
        return true;
    }
}
