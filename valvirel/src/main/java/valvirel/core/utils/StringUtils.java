package valvirel.core.utils;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * String helpers, and the JRE's String, StringBuilder and StringBuffer layout read through Unsafe.
 * <p>
 * Offsets are Long.MIN_VALUE for a field the JRE does not have, for example STRING_CODER_OFFSET on
 * Java 8 or STRING_COUNT_OFFSET on Java 7u6 and later. On char-coded JREs (Java 8 and older)
 * value is a char[]; on Java 9+ it is a byte[] read as Latin-1 (coder 0, one byte per char) or
 * UTF-16 (coder 1, two bytes per char in native byte order). Builders and buffers share the fields
 * of AbstractStringBuilder, so their offsets are equal.
 */
public final class StringUtils {

    private static final long ABSENT = Long.MIN_VALUE;

    /**
     * Name of a field a VM may add to String and the builders to hold taint metadata. Stock JREs
     * have none, and then the METADATA offsets are absent.
     */
    private static final String METADATA_FIELD = "metadata";

    private static final byte LATIN1 = 0;
    private static final byte UTF16 = 1;

    public static final long STRING_VALUE_OFFSET = offset(String.class, "value");
    public static final long STRING_OFFSET_OFFSET = offset(String.class, "offset");
    public static final long STRING_COUNT_OFFSET = offset(String.class, "count");
    public static final int STRING_HASH_OFFSET = (int) offset(String.class,
            ReflectionUtils.getDeclaringField(String.class, "hash") != null ? "hash" : "hashCode");
    public static final long STRING_CODER_OFFSET = offset(String.class, "coder");
    public static final long STRING_METADATA_OFFSET = offset(String.class, METADATA_FIELD);

    public static final long STRING_BUILDER_VALUE_OFFSET = offset(StringBuilder.class, "value");
    public static final long STRING_BUILDER_COUNT_OFFSET = offset(StringBuilder.class, "count");
    public static final long STRING_BUILDER_CODER_OFFSET = offset(StringBuilder.class, "coder");
    public static final long STRING_BUILDER_CAPACITY_OFFSET = offset(StringBuilder.class, "capacity");
    public static final long STRING_BUILDER_METADATA_OFFSET = offset(StringBuilder.class, METADATA_FIELD);

    public static final long STRING_BUFFER_VALUE_OFFSET = offset(StringBuffer.class, "value");
    public static final long STRING_BUFFER_COUNT_OFFSET = offset(StringBuffer.class, "count");
    public static final long STRING_BUFFER_CODER_OFFSET = offset(StringBuffer.class, "coder");
    public static final long STRING_BUFFER_CAPACITY_OFFSET = offset(StringBuffer.class, "capacity");
    public static final long STRING_BUFFER_METADATA_OFFSET = offset(StringBuffer.class, METADATA_FIELD);

    public static final boolean CHAR_CODED_STRING = isCharCoded(String.class);
    public static final boolean CHAR_CODED_STRING_BUILDER = isCharCoded(StringBuilder.class);
    public static final boolean CHAR_CODED_STRING_BUFFER = isCharCoded(StringBuffer.class);

    /**
     * UTF-16 bytes are in native order, as the JRE writes them.
     */
    private static final int HI_BYTE_SHIFT = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 8 : 0;
    private static final int LO_BYTE_SHIFT = 8 - HI_BYTE_SHIFT;

    /**
     * False when the JRE runs with compact strings off (every String is UTF-16) or is char-coded.
     */
    private static final boolean COMPACT_STRINGS = !CHAR_CODED_STRING && isLatin1Coded("0");

    private StringUtils() {}

    private static long offset(Class<?> type, String name) {
        final Field field = ReflectionUtils.getDeclaringField(type, name);
        return field == null ? ABSENT : UnsafeUtils.objectFieldOffset(field);
    }

    private static boolean isCharCoded(Class<?> type) {
        final Field field = ReflectionUtils.getDeclaringField(type, "value");
        return field != null && field.getType() == char[].class;
    }

    // ---------- layout helpers ----------

    private static byte coder(Object o, long coderOffset) {
        return coderOffset == ABSENT ? LATIN1 : UnsafeUtils.UNSAFE.getByte(o, coderOffset);
    }

    public static boolean isLatin1Coded(String s) {
        return !CHAR_CODED_STRING && coder(s, STRING_CODER_OFFSET) == LATIN1;
    }

    public static boolean isLatin1Coded(StringBuilder sb) {
        return !CHAR_CODED_STRING_BUILDER && coder(sb, STRING_BUILDER_CODER_OFFSET) == LATIN1;
    }

    public static boolean isLatin1Coded(StringBuffer sb) {
        return !CHAR_CODED_STRING_BUFFER && coder(sb, STRING_BUFFER_CODER_OFFSET) == LATIN1;
    }

    /**
     * True when the char fits in one Latin-1 byte.
     */
    public static boolean isLatin1Coded(char c) {
        return c <= 0xFF;
    }

    public static boolean isUtf16Coded(String s) {
        return !CHAR_CODED_STRING && coder(s, STRING_CODER_OFFSET) == UTF16;
    }

    public static boolean isUtf16Coded(StringBuilder sb) {
        return !CHAR_CODED_STRING_BUILDER && coder(sb, STRING_BUILDER_CODER_OFFSET) == UTF16;
    }

    public static boolean isUtf16Coded(StringBuffer sb) {
        return !CHAR_CODED_STRING_BUFFER && coder(sb, STRING_BUFFER_CODER_OFFSET) == UTF16;
    }

    /**
     * 0 for Latin-1, 1 for UTF-16, so count &lt;&lt; coder is the length in bytes.
     */
    public static byte getCoder(StringBuilder sb) {
        return coder(sb, STRING_BUILDER_CODER_OFFSET);
    }

    public static byte getCoder(StringBuffer sb) {
        return coder(sb, STRING_BUFFER_CODER_OFFSET);
    }

    /**
     * The number of chars in use, which can be less than the capacity of value.
     */
    public static int getCount(StringBuilder sb) {
        return UnsafeUtils.getInt(sb, STRING_BUILDER_COUNT_OFFSET);
    }

    public static int getCount(StringBuffer sb) {
        return UnsafeUtils.getInt(sb, STRING_BUFFER_COUNT_OFFSET);
    }

    /**
     * The index of the first char in value; 0 on JREs whose String has no offset field.
     */
    public static int getOffset(String s) {
        return STRING_OFFSET_OFFSET == ABSENT ? 0 : UnsafeUtils.getInt(s, STRING_OFFSET_OFFSET);
    }

    /**
     * The backing array itself, not a copy; only for byte-coded layouts.
     */
    public static byte[] getByteValue(String s) {
        return (byte[]) UnsafeUtils.getObject(s, STRING_VALUE_OFFSET);
    }

    public static byte[] getByteValue(StringBuilder sb) {
        return (byte[]) UnsafeUtils.getObject(sb, STRING_BUILDER_VALUE_OFFSET);
    }

    public static byte[] getByteValue(StringBuffer sb) {
        return (byte[]) UnsafeUtils.getObject(sb, STRING_BUFFER_VALUE_OFFSET);
    }

    /**
     * The backing array itself, not a copy; only for char-coded layouts.
     */
    public static char[] getCharValue(String s) {
        return (char[]) UnsafeUtils.getObject(s, STRING_VALUE_OFFSET);
    }

    public static char[] getCharValue(StringBuilder sb) {
        return (char[]) UnsafeUtils.getObject(sb, STRING_BUILDER_VALUE_OFFSET);
    }

    public static char[] getCharValue(StringBuffer sb) {
        return (char[]) UnsafeUtils.getObject(sb, STRING_BUFFER_VALUE_OFFSET);
    }

    /**
     * index counts chars, so the char occupies bytes 2 * index and 2 * index + 1.
     */
    public static char getUtf16Char(byte[] value, int index) {
        index <<= 1;
        return (char) (((value[index++] & 0xFF) << HI_BYTE_SHIFT) | ((value[index] & 0xFF) << LO_BYTE_SHIFT));
    }

    public static void putUtf16Char(byte[] value, int index, char c) {
        index <<= 1;
        value[index++] = (byte) (c >> HI_BYTE_SHIFT);
        value[index] = (byte) (c >> LO_BYTE_SHIFT);
    }

    public static char getLatin1Char(byte[] value, int index) {
        return (char) (value[index] & 0xFF);
    }

    /**
     * Keeps only the low byte, so the char must be Latin-1.
     */
    public static void putLatin1Char(byte[] value, int index, char c) {
        value[index] = (byte) c;
    }

    /**
     * A UTF-16 coded copy of a Latin-1 string. Any other string is returned as it is.
     */
    public static String inflate(String s) {
        if (!isLatin1Coded(s)) {
            return s;
        }
        final byte[] latin1 = getByteValue(s);
        final byte[] utf16 = new byte[latin1.length << 1];
        for (int i = 0; i < latin1.length; i++) {
            putUtf16Char(utf16, i, getLatin1Char(latin1, i));
        }
        return newByteString(utf16, UTF16);
    }

    /**
     * A String over a copy of value[offset, offset + count), for char-coded layouts.
     */
    public static String newString(char[] value, int offset, int count) {
        final char[] chars = new char[count];
        System.arraycopy(value, offset, chars, 0, count);
        final String s = (String) UnsafeUtils.allocateInstance(String.class);
        UnsafeUtils.putObject(s, STRING_VALUE_OFFSET, chars);
        if (STRING_COUNT_OFFSET != ABSENT) {
            UnsafeUtils.putInt(s, STRING_COUNT_OFFSET, count);
        }
        UnsafeUtils.UNSAFE.storeFence();
        return s;
    }

    /**
     * A Latin-1 String over a copy of bytes[offset, offset + count).
     */
    public static String newLatin1String(byte[] bytes, int offset, int count) {
        final byte[] value = new byte[count];
        System.arraycopy(bytes, offset, value, 0, count);
        return newByteString(value, LATIN1);
    }

    /**
     * A String over a copy of the UTF-16 chars [offset, offset + count) of bytes. Like the JRE, it
     * is Latin-1 coded when compact strings are on and every char fits; otherwise String.equals
     * would tell it apart from an equal JRE-made string.
     */
    public static String newUtf16String(byte[] bytes, int offset, int count) {
        if (COMPACT_STRINGS) {
            final byte[] latin1 = new byte[count];
            int i = 0;
            for (char c; i < count && isLatin1Coded(c = getUtf16Char(bytes, offset + i)); i++) {
                latin1[i] = (byte) c;
            }
            if (i == count) {
                return newByteString(latin1, LATIN1);
            }
        }
        final byte[] value = new byte[count << 1];
        System.arraycopy(bytes, offset << 1, value, 0, count << 1);
        return newByteString(value, UTF16);
    }

    /**
     * Made through Unsafe so that no String constructor, which may be hooked, runs.
     */
    private static String newByteString(byte[] value, byte coder) {
        final String s = (String) UnsafeUtils.allocateInstance(String.class);
        UnsafeUtils.putObject(s, STRING_VALUE_OFFSET, value);
        UnsafeUtils.UNSAFE.putByte(s, STRING_CODER_OFFSET, coder);
        UnsafeUtils.UNSAFE.storeFence();
        return s;
    }

    // ---------- generic helpers ----------

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for null, empty and whitespace-only strings.
     */
    public static boolean isBlank(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Splits at every separator and keeps empty pieces: "a,,b," gives [a, "", b, ""].
     */
    public static String[] split(String s, char separator) {
        final ArrayList<String> pieces = new ArrayList<String>();
        int start = 0;
        for (int end; (end = s.indexOf(separator, start)) >= 0; start = end + 1) {
            pieces.add(s.substring(start, end));
        }
        pieces.add(s.substring(start));
        return pieces.toArray(new String[pieces.size()]);
    }

    public static String join(Object[] elements, String separator) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(elements[i]);
        }
        return sb.toString();
    }

    public static String join(Iterable<?> elements, String separator) {
        final StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = elements.iterator(); it.hasNext(); ) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Removes one trailing c: "host." gives "host", "host" stays as it is.
     */
    public static String trimSuffixCharacter(String s, char c) {
        final int last = s.length() - 1;
        return last >= 0 && s.charAt(last) == c ? s.substring(0, last) : s;
    }
}
