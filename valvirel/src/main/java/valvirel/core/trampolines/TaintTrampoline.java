/*
 * Provides static hooks for taint tracking on String, StringBuilder and StringBuffer: hash codes
 * that fold in stored taint data, capacity checks before appends and inserts into char[] or byte[]
 * backing arrays, redirected toString, append and subSequence calls, and public taint queries.
 * Each hook forwards the real work to an abstract ...Impl method on impl, the first subclass
 * instance constructed, which also sets the shared masks HASH_CODE_MASK, CHAR_ELEMENT_MASK and
 * BYTE_ELEMENT_MASK, so that instance must exist before any hook runs. The capacity checks treat
 * the last TAINTED_CHAR_ELEMENTS chars or TAINTED_BYTE_ELEMENTS bytes of a backing array as the
 * place where a taint mark is tested. The isMaybeTainted checks read the word at offset 0 of an
 * object through Unsafe and, when a fast mask is configured, let queries skip impl for objects
 * whose word has none of those bits.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;

import sun.misc.Unsafe;

public abstract class TaintTrampoline extends BootstrapTrampoline {
    /**
     * Sizes of the trailing region whose first element is tested for the element mask: four bytes
     * in a byte[] value, two chars in a char[] value, which is the same four bytes of storage.
     */
    protected static final int TAINTED_BYTE_ELEMENTS = 4, TAINTED_CHAR_ELEMENTS = 2;

    /**
     * Compared by identity against getClass() in the dispatch hooks below, so only these exact
     * classes take the fast paths.
     */
    protected static final Class STRING_CLASS = String.class;
    protected static final Class STRING_BUILDER_CLASS = StringBuilder.class;
    protected static final Class STRING_BUFFER_CLASS = StringBuffer.class;

    /**
     * Read once during class initialization from InitTrampoline.impl; when false the fast hash
     * code mask stays 0 and the header check in isMaybeTainted is skipped.
     */
    static final boolean USE_OBJECT_HEADER_TRACING = InitTrampoline.impl.initIsUsingObjectHeaderTracing();
    /**
     * A value of 0 turns off the header shortcut: isMaybeTainted then reports every non-null
     * object as possibly tainted.
     */
    private static final long FAST_HASH_CODE_MASK = (USE_OBJECT_HEADER_TRACING) ? InitTrampoline.impl.initFastHashCodeMask() : 0;
    private static final Unsafe UNSAFE = (Unsafe) InitTrampoline.impl.initUnsafe();
    /**
     * Chooses between impl.toStringImpl and the class dispatch in toStringForSecureAgent for every
     * toString hook.
     */
    private static final boolean VIRTUALIZED_AGENT = InitTrampoline.impl.isVirtualized();
    /**
     * Longest printed boolean: "false", 5 chars.
     */
    private static final int MAX_BOOLEAN_SIZE = "true".length() > "false".length() ? "true".length() : "false".length();
    /**
     * Longest printed int: "-2147483648", 11 chars, so an appended int never needs more room than
     * this.
     */
    private static final int MAX_INT_SIZE = (String.valueOf(Integer.MIN_VALUE).length() > String.valueOf(Integer.MAX_VALUE).length()) ? String.valueOf(Integer.MIN_VALUE).length() : String.valueOf(Integer.MAX_VALUE).length();
    /**
     * Longest printed long by the same min/max comparison: "-9223372036854775808", 20 chars.
     */
    private static final int MAX_LONG_SIZE = (String.valueOf(Long.MIN_VALUE).length() > String.valueOf(Long.MAX_VALUE).length()) ? String.valueOf(Long.MIN_VALUE).length() : String.valueOf(Long.MAX_VALUE).length();
    /**
     * Compares the printed forms of Float.MIN_VALUE ("1.4E-45", 7) and Float.MAX_VALUE
     * ("3.4028235E38", 11), giving 11.
     */
    private static final int MAX_FLOAT_SIZE = (String.valueOf(Float.MIN_VALUE).length() > String.valueOf(Float.MAX_VALUE).length()) ? String.valueOf(Float.MIN_VALUE).length() : String.valueOf(Float.MAX_VALUE).length();
    /**
     * Compares "4.9E-324" (8) with "1.7976931348623157E308" (22), giving 22 chars for an appended
     * double.
     */
    private static final int MAX_DOUBLE_SIZE = (String.valueOf(Double.MIN_VALUE).length() > String.valueOf(Double.MAX_VALUE).length()) ? String.valueOf(Double.MIN_VALUE).length() : String.valueOf(Double.MAX_VALUE).length();
    /**
     * Set by the first constructed subclass through its constructor argument; not final, so it
     * keeps the default false until then.
     */
    protected static boolean TEST_TAINTING = false;

    /**
     * The single installed implementation that all static hooks delegate to; it stays null until a
     * subclass is constructed.
     */
    static TaintTrampoline impl;

    /**
     * Bits in a stored taint word that mark a hash code as carrying taint; set only by the first
     * constructor call.
     */
    private static int HASH_CODE_MASK;
    /**
     * Bits tested in the first reserved trailing element of a char[] or byte[] backing array to
     * decide whether that array carries a taint mark.
     */
    private static int CHAR_ELEMENT_MASK,BYTE_ELEMENT_MASK;

    /**
     * Only the first instance is installed; constructing any later subclass instance changes
     * neither impl nor the masks nor TEST_TAINTING.
     */
    protected TaintTrampoline(final int hashCodeMask, final int charMask, final int byteMask, boolean testTainting) {
        if (impl == null) {
            impl = this;
            HASH_CODE_MASK = hashCodeMask;
            CHAR_ELEMENT_MASK = charMask;
            BYTE_ELEMENT_MASK = byteMask;
            TEST_TAINTING = testTainting;
        }
    }

    protected abstract int hashCodeImpl(String string);

    protected abstract int taintedHashCode(String string, int storedHashCode);

    /**
     * Unlike hashCode below, skips the mask test and always lets the implementation combine the
     * string with the given taint data.
     */
    @KeepClassMember
    public static int maskedHashCode(String string, final int taintData) {
        return impl.taintedHashCode(string, taintData);
    }

    /**
     * Picks one of three sources for the hash: with a hypothetical HASH_CODE_MASK of 0x3,
     * taintData 0x7 has both bits set and goes to taintedHashCode, 0x4 is nonzero without them and
     * is returned as the hash itself, and 0 falls through to hashCodeImpl.
     */
    @KeepClassMember
    public static int hashCode(String string, int taintData) {
        if ((taintData & HASH_CODE_MASK) == HASH_CODE_MASK) {
            // we don't know for sure if string is tainted - see if it has the mask set
            return impl.taintedHashCode(string, taintData);
        } else if (taintData != 0) {
            // A nonzero word without the full mask is taken to be the stored hash code, so no
            // string work is done.
            return taintData;
        }
        return impl.hashCodeImpl(string);
    }

    /**
     * Cheap pre-filter: null is never tainted; with a fast mask, an object whose word at offset 0
     * shares no bits with the mask is reported clean; every other case returns true and must be
     * confirmed by impl.
     */
    static boolean isMaybeTainted(final Object object) {
        return !(object == null
                || (FAST_HASH_CODE_MASK != 0 && (UNSAFE.getLong(object, 0) & FAST_HASH_CODE_MASK) == 0));
    }

    /**
     * True if either argument passes the single-object test; both null, or both without header
     * bits, gives false.
     */
    static boolean isMaybeTainted(final Object object1, final Object object2) {
        // without a fast mask every pair counts as possibly tainted
        return FAST_HASH_CODE_MASK == 0
                || !((object1 == null || (UNSAFE.getLong(object1, 0) & FAST_HASH_CODE_MASK) == 0)
                && (object2 == null || (UNSAFE.getLong(object2, 0) & FAST_HASH_CODE_MASK) == 0));
    }

    /**
     * Length used when sizing an append; a null argument counts as TAINTED_BYTE_ELEMENTS, which is
     * 4, the length of the text "null" that StringBuilder and StringBuffer append for null.
     */
    private static int stringLength(final CharSequence appendArgument) {
        return appendArgument != null ? appendArgument.length() : TAINTED_BYTE_ELEMENTS;
    }

    //==================
    // char[] accessors
    //==================

    private static boolean hasCharElementMask(final char[] value) {
        // Requires at least two chars so the index valueLength - 2 exists; a shorter array is
        // never treated as marked.
        int valueLength = value.length;
        return valueLength >= TAINTED_CHAR_ELEMENTS && (value[valueLength - TAINTED_CHAR_ELEMENTS] & CHAR_ELEMENT_MASK) ==
                CHAR_ELEMENT_MASK;
    }

    /**
     * Called only when the mark would be overwritten or there is no room; the implementation
     * decides how to grow appender.
     */
    protected abstract void expandCapacityImpl(final Object appender, final char[] value, final int expansion);

    /**
     * Grows only when needed: with a 16-char value whose element 14 carries the mask, an expansion
     * of 15 exceeds 16 - 2 = 14 and calls impl, while 14 does not; an empty value always calls
     * impl, and a value without the mask never does.
     */
    @KeepClassMember
    public static void expandCapacity(final int expansion, final Object appender, final char[] value) {
        if (expansion > 0 && ((value.length == 0 || (expansion > value.length - TAINTED_CHAR_ELEMENTS && hasCharElementMask(value)))))
            impl.expandCapacityImpl(appender, value, expansion);
    }

    /**
     * Reserves room for appending the string at appenderIndex; a null string reserves 4 chars.
     */
    @KeepClassMember
    public static void ensureCapacity(String string, final Object appender, final char[] value, final int appenderIndex) {
        expandCapacity(appenderIndex + stringLength(string), appender, value);
    }

    @KeepClassMember
    public static void ensureCapacity(final CharSequence appendArgument, final Object appender, final char[] value, final int appenderIndex) {
        expandCapacity(appenderIndex + stringLength(appendArgument), appender, value);
    }

    /**
     * Only a valid nonempty subrange is sized: start 2, end 5 on a 10-char argument adds 3 to
     * appenderIndex; an empty or out-of-range range does nothing.
     */
    @KeepClassMember
    public static void ensureCapacity(final CharSequence appendArgument, final int start, final int end, final Object appender,
            final char[] value, final int appenderIndex) {
        if (start >= 0 && start < end && end <= stringLength(appendArgument))
            expandCapacity(appenderIndex + (end - start), appender, value);
    }

    /**
     * A null source array is skipped entirely, so no expansion is requested for it.
     */
    @KeepClassMember
    public static void ensureCapacity(final char[] append_source, final Object appender, final char[] value,
            final int appenderIndex) {
        if (append_source != null)
            expandCapacity(appenderIndex + append_source.length, appender, value);
    }

    /**
     * Sizes only by the count of copied chars, and only when the offset and count lie inside the
     * source array.
     */
    @KeepClassMember
    public static void ensureCapacity(final char[] append_source, final int append_sourceIndex, final int append_sourceCount,
            final Object tainted, final char[] value, final int appenderIndex) {
        if (append_source != null && append_sourceIndex >= 0 && append_sourceCount > 0 && append_sourceIndex +
                append_sourceCount <= append_source.length)
            expandCapacity(appenderIndex + append_sourceCount, tainted, value);
    }

    /**
     * Boolean, char and numeric appends reserve their longest printed length instead of the actual
     * text, so the check never needs to format the value.
     */
    @KeepClassMember
    public static void ensureCapacity(final boolean appendArgument, final Object appender, final char[] value, final int appenderIndex) {
        expandCapacity(appenderIndex + MAX_BOOLEAN_SIZE, appender, value);
    }

    /**
     * A single char always needs exactly one more slot.
     */
    @KeepClassMember
    public static void ensureCapacity(final char appendArgument, final Object appender, final char[] value, final int appenderIndex) {
        expandCapacity(appenderIndex + 1, appender, value);
    }

    @KeepClassMember
    public static void ensureCapacity(final int appendArgument, final Object appender, final char[] value, final int appenderIndex) {
        expandCapacity(appenderIndex + MAX_INT_SIZE, appender, value);
    }

    @KeepClassMember
    public static void ensureCapacity(final long appendArgument, final Object appender, final char[] value, final int appenderIndex) {
        expandCapacity(appenderIndex + MAX_LONG_SIZE, appender, value);
    }

    @KeepClassMember
    public static void ensureCapacity(final float appendArgument, final Object appender, final char[] value, final int appenderIndex) {
        expandCapacity(appenderIndex + MAX_FLOAT_SIZE, appender, value);
    }

    @KeepClassMember
    public static void ensureCapacity(final double appendArgument, final Object appender, final char[] value, final int appenderIndex) {
        expandCapacity(appenderIndex + MAX_DOUBLE_SIZE, appender, value);
    }

    /**
     * Insert variants first require 0 <= insertIndex <= appenderIndex, the same range an insert
     * accepts; outside it nothing is requested, and the delegated append-size check decides the
     * rest.
     */
    @KeepClassMember
    public static void ensureCapacity(final int insertIndex, final String appendArgument, Object appender, final char[] value,
            final int appenderIndex) {
        if (insertIndex >= 0 && insertIndex <= appenderIndex)
            ensureCapacity(appendArgument, appender, value, appenderIndex);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final CharSequence appendArgument, final Object tainted, final char[] value,
            final int appenderIndex) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(appendArgument, tainted, value, appenderIndex);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final CharSequence appendArgument, final int start, final int end,
            final Object tainted, final char[] value, final int appenderIndex) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(appendArgument, start, end, tainted, value, appenderIndex);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final char[] append_source, final Object tainted, final char[] value,
            final int appenderIndex) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(append_source, tainted, value, appenderIndex);
    }

    /**
     * Repeats the subrange check in subtraction form before delegating, which then checks the same
     * range again along with null.
     */
    @KeepClassMember
    public static void ensureCapacity(final int index, final char[] append_source, final int append_sourceIndex,
            final int append_sourceCount, final Object tainted, final char[] value, final int appenderIndex) {
        if (index >= 0 && index <= appenderIndex && append_sourceIndex >= 0 && append_sourceCount > 0 && append_sourceIndex <=
                append_source.length - append_sourceCount)
            ensureCapacity(append_source, append_sourceIndex, append_sourceCount, tainted, value, appenderIndex);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final boolean b, final Object tainted, final char[] value,
            final int appenderIndex) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(b, tainted, value, appenderIndex);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final char c, final Object tainted, final char[] value,
            final int appenderIndex) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(c, tainted, value, appenderIndex);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final int i, final Object tainted, final char[] value,
            final int appenderIndex) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(i, tainted, value, appenderIndex);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final long lng, final Object tainted, final char[] value,
            final int appenderIndex) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(lng, tainted, value, appenderIndex);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final float f, final Object tainted, final char[] value,
            final int appenderIndex) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(f, tainted, value, appenderIndex);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final double d, final Object tainted, final char[] value,
            final int appenderIndex) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(d, tainted, value, appenderIndex);
    }

    //==================
    // byte[] accessors
    //==================

    private static boolean hasByteElementMask(final byte[] value) {
        // Requires at least four bytes; the mark is read from the byte at valueLength - 4, and all
        // mask bits must be present.
        int valueLength = value.length;
        return valueLength >= TAINTED_BYTE_ELEMENTS && (BYTE_ELEMENT_MASK == (value[valueLength - TAINTED_BYTE_ELEMENTS] & BYTE_ELEMENT_MASK));
    }

    /**
     * Byte-array counterpart of the char[] hook; the coder lets the implementation tell how many
     * bytes each char takes.
     */
    protected abstract void expandCapacityImpl(final Object appender, final byte[] value, final byte coder,
            final int expansion);

    /**
     * Converts the room before the reserved bytes into chars by shifting with coder: a 20-byte
     * value with coder 1 leaves (20 - 4) >> 1 = 8 chars, so an expansion of 9 calls impl when the
     * mark is present, while with coder 0 the limit is 16.
     */
    @KeepClassMember
    public static void expandCapacity(final int expansion, final Object appender, final byte[] value, final byte coder) {
        if (expansion > 0 && ((value.length == 0 || (expansion > (value.length - TAINTED_BYTE_ELEMENTS) >> coder &&
                hasByteElementMask(value)))))
            impl.expandCapacityImpl(appender, value, coder, expansion);
    }

    /**
     * Byte-array versions below mirror the char[] ones, passing coder through so expandCapacity
     * measures free space in chars.
     */
    @KeepClassMember
    public static void ensureCapacity(String string, final Object appender, final byte[] value, final int appenderIndex,
            final byte coder) {
        expandCapacity(appenderIndex + stringLength(string), appender, value, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final CharSequence appendArgument, final Object appender, final byte[] value,
            final int appenderIndex, final byte coder) {
        expandCapacity(appenderIndex + stringLength(appendArgument), appender, value, coder);
    }

    /**
     * Same nonempty-subrange rule as the char[] form; a null argument counts as length 4 for the
     * end check.
     */
    @KeepClassMember
    public static void ensureCapacity(final CharSequence appendArgument, final int start, final int end, final Object appender,
            final byte[] value, final int appenderIndex, final byte coder) {
        if (start >= 0 && start < end && end <= stringLength(appendArgument))
            expandCapacity(appenderIndex + (end - start), appender, value, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final char[] append_source, final Object appender, final byte[] value,
            final int appenderIndex, final byte coder) {
        if (append_source != null)
            expandCapacity(appenderIndex + append_source.length, appender, value, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final char[] append_source, final int append_sourceIndex, final int append_sourceCount,
            final Object tainted, final byte[] value, final int appenderIndex, final byte coder) {
        if (append_source != null && append_sourceIndex >= 0 && append_sourceCount > 0 && append_sourceIndex +
                append_sourceCount <= append_source.length)
            expandCapacity(appenderIndex + append_sourceCount, tainted, value, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final boolean appendArgument, final Object appender, final byte[] value,
            final int appenderIndex, final byte coder) {
        expandCapacity(appenderIndex + MAX_BOOLEAN_SIZE, appender, value, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final char appendArgument, final Object appender, final byte[] value,
            final int appenderIndex, final byte coder) {
        expandCapacity(appenderIndex + 1, appender, value, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final int appendArgument, final Object appender, final byte[] value,
            final int appenderIndex, final byte coder) {
        expandCapacity(appenderIndex + MAX_INT_SIZE, appender, value, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final long appendArgument, final Object appender, final byte[] value,
            final int appenderIndex, final byte coder) {
        expandCapacity(appenderIndex + MAX_LONG_SIZE, appender, value, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final float appendArgument, final Object appender, final byte[] value,
            final int appenderIndex, final byte coder) {
        expandCapacity(appenderIndex + MAX_FLOAT_SIZE, appender, value, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final double appendArgument, final Object appender, final byte[] value,
            final int appenderIndex, final byte coder) {
        expandCapacity(appenderIndex + MAX_DOUBLE_SIZE, appender, value, coder);
    }

    /**
     * Insert variants for byte[] values: out-of-range indexes skip the capacity check.
     */
    @KeepClassMember
    public static void ensureCapacity(final int index, final String appendArgument, final Object tainted, final byte[] value,
            final int appenderIndex, final byte coder) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(appendArgument, tainted, value, appenderIndex, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final CharSequence appendArgument, final Object tainted,
            final byte[] value, final int appenderIndex, final byte coder) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(appendArgument, tainted, value, appenderIndex, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final CharSequence appendArgument, final int start, final int end,
            final Object tainted, final byte[] value, final int appenderIndex, final byte coder) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(appendArgument, start, end, tainted, value, appenderIndex, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final char[] append_source, final Object tainted, final byte[] value,
            final int appenderIndex, final byte coder) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(append_source, tainted, value, appenderIndex, coder);
    }

    /**
     * Range is validated here as well as in the delegate before any expansion is requested.
     */
    @KeepClassMember
    public static void ensureCapacity(final int index, final char[] append_source, final int append_sourceIndex,
            final int append_sourceCount, final Object tainted, final byte[] value, final int appenderIndex, final byte coder) {
        if (index >= 0 && index <= appenderIndex && append_sourceIndex >= 0 && append_sourceCount > 0 && append_sourceIndex <=
                append_source.length - append_sourceCount)
            ensureCapacity(append_source, append_sourceIndex, append_sourceCount, tainted, value, appenderIndex, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final boolean b, final Object tainted, final byte[] value,
            final int appenderIndex, final byte coder) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(b, tainted, value, appenderIndex, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final char c, final Object tainted, final byte[] value,
            final int appenderIndex, final byte coder) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(c, tainted, value, appenderIndex, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final int i, final Object tainted, final byte[] value,
            final int appenderIndex, final byte coder) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(i, tainted, value, appenderIndex, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final long lng, final Object tainted, final byte[] value,
            final int appenderIndex, final byte coder) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(lng, tainted, value, appenderIndex, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final float f, final Object tainted, final byte[] value,
            final int appenderIndex, final byte coder) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(f, tainted, value, appenderIndex, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(final int index, final double d, final Object tainted, final byte[] value,
            final int appenderIndex, final byte coder) {
        if (index >= 0 && index <= appenderIndex)
            ensureCapacity(d, tainted, value, appenderIndex, coder);
    }

    /**
     * Copies the four trailing bytes from the old value into the same trailing positions of
     * newValue when valueCount fits before them, then returns newValue either way; newValue must
     * then hold at least four bytes or the copy throws ArrayIndexOutOfBoundsException.
     */
    @KeepClassMember
    public static byte[] inflate(final Object tainted, final byte[] newValue, final byte[] value,
            final int valueCount) {
        if (valueCount <= value.length - TAINTED_BYTE_ELEMENTS) {
            // carry the trailing taint bytes over to the new array
            newValue[newValue.length - TAINTED_BYTE_ELEMENTS] = value[value.length - TAINTED_BYTE_ELEMENTS];
            newValue[newValue.length - TAINTED_BYTE_ELEMENTS + 1] = value[value.length - TAINTED_BYTE_ELEMENTS + 1];
            newValue[newValue.length - TAINTED_BYTE_ELEMENTS + 2] = value[value.length - TAINTED_BYTE_ELEMENTS + 2];
            newValue[newValue.length - TAINTED_BYTE_ELEMENTS + 3] = value[value.length - TAINTED_BYTE_ELEMENTS + 3];
        }
        return newValue;
    }

    /**
     * Hook for trimming a builder or buffer; the implementation decides what happens to the
     * trailing region.
     */
    protected abstract void trimToSizeImpl(Object stringBuilderOrBuffer);

    @KeepClassMember
    public static void trimToSize(final Object stringBuilderOrBuffer) {
        impl.trimToSizeImpl(stringBuilderOrBuffer);
    }

    @InvokeHookFor(method = "java/lang/Object.toString()Ljava/lang/String;")
    public static String toString(final Object o) {
        if (VIRTUALIZED_AGENT)
            return impl.toStringImpl(o);
        else
            return toStringForSecureAgent(o);
    }

    /**
     * Dispatches by exact class to the StringBuilder or StringBuffer trampolines and calls the
     * object's own toString for anything else; a null o throws NullPointerException from getClass.
     */
    private static String toStringForSecureAgent(final Object o) {
        Class clazz = o.getClass();
        return clazz == STRING_BUILDER_CLASS ? FastStringBuilderTrampoline.toString((StringBuilder) o) :
                (clazz == STRING_BUFFER_CLASS ? FastStringBufferTrampoline.toString((StringBuffer) o) : o.toString());
    }

    /**
     * Same routing for a toString call made through the Serializable type.
     */
    @InvokeHookFor(method = "java/io/Serializable.toString()Ljava/lang/String;")
    public static String toString_Serializable(final Object o) {
        return toString(o);
    }

    /**
     * Same routing for a toString call made through the Comparable type.
     */
    @InvokeHookFor(method = "java/lang/Comparable.toString()Ljava/lang/String;")
    public static String toString_Comparable(final Object o) {
        return toString(o);
    }

    /**
     * Same routing for a toString call made through the CharSequence type.
     */
    @InvokeHookFor(method = "java/lang/CharSequence.toString()Ljava/lang/String;")
    public static String toString_CharSequence(final CharSequence o) {
        return toString(o);
    }

    /**
     * Same routing for a toString call made through the Appendable type.
     */
    @InvokeHookFor(method = "java/lang/Appendable.toString()Ljava/lang/String;")
    public static String toString_Appendable(final Appendable o) {
        return toString(o);
    }

    /**
     * Sends StringBuilder and StringBuffer to their trampolines and lets any other Appendable run
     * its own append, whose IOException passes through.
     */
    @InvokeHookFor(method = "java/lang/Appendable.append(C)Ljava/lang/Appendable;")
    public static Appendable Appendable_append(final Appendable appendable, final char c) throws IOException {
        Class clazz = appendable.getClass();

        return STRING_BUILDER_CLASS == clazz ? FastStringBuilderTrampoline.append_char((StringBuilder) appendable,
                c) : (STRING_BUFFER_CLASS == clazz ? FastStringBufferTrampoline.append_char((StringBuffer) appendable, c) :
                        appendable.append(c));
    }

    /**
     * Range arguments are passed unchanged; validation is left to the chosen target.
     */
    @InvokeHookFor(method = "java/lang/Appendable.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
    public static Appendable Appendable_append(final Appendable appendable, final CharSequence charSequence, final int start,
            final int end) throws IOException {
        Class clazz = appendable.getClass();

        return STRING_BUILDER_CLASS == clazz ? FastStringBuilderTrampoline.append_CharSequence((StringBuilder) appendable,
                charSequence, start, end) : (STRING_BUFFER_CLASS == clazz ? FastStringBufferTrampoline.append_CharSequence(
                        (StringBuffer) appendable, charSequence, start, end) : appendable.append(charSequence, start, end));
    }

    /**
     * Same class dispatch as the other Appendable hooks, for whole-sequence appends.
     */
    @InvokeHookFor(method = "java/lang/Appendable.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
    public static Appendable Appendable_append(final Appendable appendable, final CharSequence charSequence) throws IOException {
        Class clazz = appendable.getClass();

        return STRING_BUILDER_CLASS == clazz ? FastStringBuilderTrampoline.append_CharSequence((StringBuilder) appendable,
                charSequence) : (STRING_BUFFER_CLASS == clazz ? FastStringBufferTrampoline.append_CharSequence(
                        (StringBuffer) appendable, charSequence) : appendable.append(charSequence));
    }

    /**
     * Three-way dispatch by exact class: String, StringBuilder and StringBuffer go to their
     * trampolines; any other CharSequence keeps its own subSequence.
     */
    @InvokeHookFor(method = "java/lang/CharSequence.subSequence(II)Ljava/lang/CharSequence;")
    public static CharSequence CharSequence_subSequence(final CharSequence charSequence, final int start, final int end) {
        Class clazz = charSequence.getClass();

        return STRING_CLASS == clazz ? FastStringTrampoline.subSequence((String) charSequence, start,
                end) : (STRING_BUILDER_CLASS == clazz ? FastStringBuilderTrampoline.subSequence((StringBuilder) charSequence,
                        start, end) : (STRING_BUFFER_CLASS == clazz ? FastStringBufferTrampoline.subSequence(
                        (StringBuffer) charSequence, start, end) : charSequence.subSequence(start, end)));
    }

    /**
     * Used by toString only when VIRTUALIZED_AGENT is true.
     */
    protected abstract String toStringImpl(final Object o);

    //===========================================================================
    // Taint detection API
    //===========================================================================

    protected abstract void clearTaintDataImpl(final String string);

    /**
     * Skips impl when the cheap check already shows the string can carry no taint, including null.
     */
    public static void clearTaintData(final String string) {
        if (isMaybeTainted(string))
            impl.clearTaintDataImpl(string);
    }

    protected abstract boolean isTaintedImpl(final String string);

    /**
     * Both checks must pass, so null or an object without header bits reports false without
     * calling impl.
     */
    public static boolean isTainted(final String string) {
        return isMaybeTainted(string) && impl.isTaintedImpl(string);
    }

    protected abstract boolean isTaintedImpl(final StringBuilder string);

    public static boolean isTainted(final StringBuilder string) {
        return isMaybeTainted(string) && impl.isTaintedImpl(string);
    }

    protected abstract boolean isTaintedImpl(final StringBuffer string);

    public static boolean isTainted(final StringBuffer string) {
        return isMaybeTainted(string) && impl.isTaintedImpl(string);
    }

    protected abstract boolean isNotTaintedImpl(final char[] chars);

    /**
     * Short-circuits to true for null or unmarked arrays; only a possibly tainted array reaches
     * impl.
     */
    public static boolean isNotTainted(final char[] chars) {
        return !isMaybeTainted(chars) || impl.isNotTaintedImpl(chars);
    }

    protected abstract boolean isNotTaintedImpl(final byte[] bytes);

    public static boolean isNotTainted(final byte[] bytes) {
        return !isMaybeTainted(bytes) || impl.isNotTaintedImpl(bytes);
    }

    protected abstract boolean isNotTaintedImpl(final String string);

    public static boolean isNotTainted(final String string) {
        return !isMaybeTainted(string) || impl.isNotTaintedImpl(string);
    }

    protected abstract boolean isNotTaintedImpl(final StringBuilder string);

    public static boolean isNotTainted(final StringBuilder string) {
        return !isMaybeTainted(string) || impl.isNotTaintedImpl(string);
    }

    protected abstract boolean isNotTaintedImpl(final StringBuffer string);

    public static boolean isNotTainted(final StringBuffer string) {
        return !isMaybeTainted(string) || impl.isNotTaintedImpl(string);
    }

    protected abstract boolean isNotTaintedImpl(final String string1, final String string2);

    /**
     * Returns true without calling impl only when neither argument passes the single-object check;
     * if either might be tainted, impl decides for the pair.
     */
    public static boolean isNotTainted(final String string1, final String string2) {
        return !(isMaybeTainted(string1) || isMaybeTainted(string2)) || impl.isNotTaintedImpl(string1,
                string2);
    }

    protected abstract boolean isNotTaintedImpl(final String string1, final StringBuilder string2);

    public static boolean isNotTainted(final String string1, final StringBuilder string2) {
        return !(isMaybeTainted(string1) || isMaybeTainted(string2)) || impl.isNotTaintedImpl(string1,
                string2);
    }

    protected abstract boolean isNotTaintedImpl(final String string1, final StringBuffer string2);

    public static boolean isNotTainted(final String string1, final StringBuffer string2) {
        return !(isMaybeTainted(string1) || isMaybeTainted(string2)) || impl.isNotTaintedImpl(string1,
                string2);
    }

    protected abstract boolean isNotTaintedImpl(final StringBuilder string1, final StringBuffer string2);

    public static boolean isNotTainted(final StringBuilder string1, final StringBuffer string2) {
        return !(isMaybeTainted(string1) || isMaybeTainted(string2)) || impl.isNotTaintedImpl(string1,
                string2);
    }

    protected abstract boolean isNotTaintedImpl(final StringBuilder string1, final StringBuilder string2);

    public static boolean isNotTainted(final StringBuilder string1, final StringBuilder string2) {
        return !(isMaybeTainted(string1) || isMaybeTainted(string2)) || impl.isNotTaintedImpl(string1,
                string2);
    }

    protected abstract boolean isNotTaintedImpl(final StringBuffer string1, final StringBuffer string2);

    public static boolean isNotTainted(final StringBuffer string1, final StringBuffer string2) {
        return !(isMaybeTainted(string1) || isMaybeTainted(string2)) || impl.isNotTaintedImpl(string1,
                string2);
    }

    //===========================================================================
    // Taint detection assertions
    //===========================================================================

    protected abstract void testEquals(String string1, String string2);

    /**
     * Assertion hooks; only their signatures are given here, and each subclass supplies the
     * comparisons.
     */
    protected abstract void testEquals(CharSequence o1, CharSequence o2);

    /**
     * Array form of the assertion, compared by the implementation.
     */
    protected abstract void testEquals(String[] array1, String[] array2);

    /**
     * Buffer-to-buffer assertion.
     */
    protected abstract void testEquals(StringBuffer o1, StringBuffer o2);

    /**
     * Builder-to-builder assertion.
     */
    protected abstract void testEquals(StringBuilder o1, StringBuilder o2);

    /**
     * Mixed buffer and String assertion.
     */
    protected abstract void testEquals(StringBuffer o1, String o2);

    /**
     * Mixed builder and String assertion.
     */
    protected abstract void testEquals(StringBuilder o1, String o2);
}
