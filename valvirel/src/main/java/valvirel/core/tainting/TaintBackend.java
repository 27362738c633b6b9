/*
 * Keeps the process-wide tainting mode and lets strings, string builders, string buffers, char
 * arrays and byte arrays carry per-character TaintData arrays through TaintStore.IMPL. A static
 * initializer decides once whether hashed strings may be tainted, whether debug tracing is on, and
 * which mode to start in. After that, reference-counted enabling and disabling of taint sources
 * recomputes the mode. Accessors go to the store, or to TaintDebugger when debug tainting is on.
 * Array helpers resize, copy, insert, delete and fill taint arrays to follow edits on character
 * sequences, and the string factories attach taint to fresh copies.
 */
package valvirel.core.tainting;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public final class TaintBackend {
    /**
     * The mode field is private and is only assigned DISABLED or ENABLED in this class; only
     * ENABLED makes isTaintingEnabled return true.
     */
    public enum TaintMode {
        UNSUPPORTED,
        DISABLED,
        ENABLED
    }

    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    private static final boolean DEBUG_TAINTING;
    private static final char MASK = '_';
    /**
     * A value of zero or less means no limit, because every size check here requires it to be
     * above zero. With 100, a 101-entry taint array is dropped and a 100-entry one is kept.
     */
    private static final int MAX_TAINTED_STRING_LENGTH = Flag.getIntOrZero("com.obnonex.MaxTaintDataLength");

    public static final Class STRING_BUILDER_CLASS = java.lang.StringBuilder.class;
    public static final Class STRING_BUFFER_CLASS = StringBuffer.class;
    public static final Class STRING_CLASS = String.class;

    public static final boolean TAINTING_SUPPORTED = TaintStore.isSupported();
    private static final TaintMode DEFAULT_TAINT_MODE;

    /**
     * Written through setTaintMode, which is reached from the synchronized enable and disable
     * methods; isTaintingEnabled reads it without taking the class lock.
     */
    private static TaintMode mode;

    private static final boolean CAN_TAINT_HASHED_STRINGS;

    static {
        // An explicit user flag wins. Otherwise, if the store taints String hashcodes, only
        // OpenJDK or Oracle hosts allow it. In every other case hashed strings may be tainted.
        boolean canTaintHashedStrings = true;
        if (Flag.isSpecifiedByUser("com.obnonex.TaintHashedStrings")) {
            canTaintHashedStrings = Flag.getBoolean("com.obnonex.TaintHashedStrings");
        } else if (TaintStore.IMPL.isStringHashcodeTainted()) {
            canTaintHashedStrings = jvmSupportsTaintedHashcodes(JREInfo.getHostInfo());
        }
        CAN_TAINT_HASHED_STRINGS = canTaintHashedStrings;
        VMLog.info(LogCategory.TAINTING, "TAINT_HASHED_STRINGS is " + CAN_TAINT_HASHED_STRINGS);

        DEBUG_TAINTING = TaintDebugger.isDebuggingEnabled();
        VMLog.info(LogCategory.TAINTING, "DEBUG_TAINTING is " + DEBUG_TAINTING);

        //Set the default taint mode
        TaintMode t = TaintMode.DISABLED;
        // This only sets the starting mode. The first enable or disable call recomputes the mode
        // from the source counts, so with no counted sources it switches to DISABLED.
        if (Flag.getBoolean("com.obnonex.ContinuousTainting")) {
            t = TaintMode.ENABLED;
            ConsoleLogger.warning("com.obnonex.ContinuousTainting", "Continuous tainting is enabled (DEFAULT_TAINT_MODE=ENABLED)");
        }
        DEFAULT_TAINT_MODE = t;
        // Assigned directly rather than through setTaintMode, so it takes effect even when
        // tainting is unsupported and does not reset debugger state.
        mode = DEFAULT_TAINT_MODE;
    }

    /**
     * Tainted String hashcodes are treated as supported only on OpenJDK and
     * Oracle JVMs.
     */
    public static boolean jvmSupportsTaintedHashcodes(JREInfo info) {
        boolean isOpenJDK = info.isOpenJDK();
        boolean isOracle = info.isOracle();
        return isOpenJDK || isOracle;
    }

    public static boolean isTaintingSupported() {
        return TAINTING_SUPPORTED;
    }

    /**
     * Whether the given taint source is currently enabled.
     */
    public static boolean isTaintSourceEnabled(TaintSource source) {
        // A source is present in the map only while its count is at least one, because entries are
        // removed when they reach zero.
        return ENABLED_SOURCES.containsKey(source);
    }

  public static boolean isTaintingEnabled() {
    return TaintMode.ENABLED == mode;
  }

    /**
     * The static block above must not touch this map, since static initializers run in textual
     * order and this one comes after it. Each value counts the outstanding enables for its source.
     */
    private static final EnumMap<TaintSource, Integer> ENABLED_SOURCES = new EnumMap<>(TaintSource.class);

    //Enabled taint sources are reference-counted; a source stays enabled until its count drops to 0
    public synchronized static void setTaintingEnabled(EnumSet<TaintSource> sources) {
        // Sources that are not in ACTIVE_SOURCES are ignored. For example, enabling {A} twice
        // gives A a count of 2, and one later disable leaves 1, so tainting stays enabled.
        for (TaintSource s : TaintSource.ACTIVE_SOURCES) {
            if (sources.contains(s)) {
                if (ENABLED_SOURCES.containsKey(s)) {
                    ENABLED_SOURCES.put(s, ENABLED_SOURCES.get(s) + 1);
                } else {
                    ENABLED_SOURCES.put(s, 1);
                }
            }
        }
        resetTaintMode();
    }

    public synchronized static void setTaintingDisabled(EnumSet<TaintSource> sources) {
        for (TaintSource s : TaintSource.ACTIVE_SOURCES) {
            if (sources.contains(s)) {
                //Diagnostics
                if (!ENABLED_SOURCES.containsKey(s)) {
                    // Disabling a source with no count only logs an error and leaves the map
                    // unchanged, so counts never go below zero.
                    VMLog.error(LogCategory.TAINTING, "something is disabling taint source [" + s + "] without enabling it first", true);
                } else {
                    ENABLED_SOURCES.put(s, ENABLED_SOURCES.get(s) - 1);
                    if (ENABLED_SOURCES.get(s) == 0) {
                        ENABLED_SOURCES.remove(s);
                    }
                }
            }
        }
        resetTaintMode();
    }

    /**
     * Replaces each character whose taint entry is non-null with '_'. If there is no taint data,
     * the same instance is returned. The loop expects the taint array to be at least as long as
     * the string. For example, "abc" with taint only at index 1 becomes "a_c".
     */
    public static String maskSensitiveInformation(String str) {
        if (str == null)
            return null;

        final TaintData[] td = TaintBackend.getTaintData(str);
        if (td == null)
            return str;

        final StringBuilder sb = new StringBuilder(str);
        final int len = str.length();

        //Use the mask char to obscure tainting
        for (int i = 0; i < len; i++) {
            if (td[i] != null) {
                sb.setCharAt(i, (MASK));
            }
        }

        return sb.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private TaintBackend() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static void setTaintMode(TaintMode value) {
        // The debugger reset and the log happen only on a real transition between two modes on a
        // platform that supports tainting.
        if (null == value || value == mode || !TAINTING_SUPPORTED) {
            return;
        }
        TaintDebugger.resetState();
        mode = value;
        VMLog.info(LogCategory.TAINTING, "Memory-Tainting mode set to " + mode);
    }

    private static void resetTaintMode() {
        // This local shadows the field: ENABLED if any source has a count, otherwise DISABLED.
        TaintMode mode = TaintMode.DISABLED;
        if (!ENABLED_SOURCES.isEmpty()) {
            mode = TaintMode.ENABLED;
        }
        setTaintMode(mode);
    }

    /**
     * The same array is returned when its length already matches; otherwise a new array comes from
     * copyOf starting at offset 0.
     */
    public static TaintData[] resize(TaintData[] source, int length) {

        if (source != null && source.length == length)
            return source;

        return copyOf(source, 0, length);
    }

    public static TaintData[] copyOf(TaintData[] source, int offset, int length) {
        if (DEBUG_TAINTING) {
            TaintDebugger.traceCopyOf(source, offset, length);
        }
        // A null source yields a fresh array of length entries, all null, so callers always get an
        // array back from this path.
        if (source != null) {
            return ArraysUtils.copyOfRange(source, offset, offset + length);
        } else {
            return new TaintData[length];
        }
    }

    public static TaintData[] copy(TaintData[] source, int sourcePos,
                                   TaintData[] dest, int destPos,
                                   int length, int newLength) {

        // dest is reallocated to newLength, keeping its existing prefix, when it is null or a
        // different size. The return value is that new array, or null when the caller's dest was
        // updated in place.
        TaintData[] newDest = null;
        if (dest == null || newLength != dest.length) {
            if ((newDest = copyOf(dest, 0, newLength)) != null) {
                dest = newDest;
            }
        }
        copyOrFill(source, sourcePos, dest, destPos, length);

        return newDest;
    }

    public static TaintData[] insert(TaintData[] source, int sourcePos,
                                     TaintData[] dest, int destPos,
                                     int length, int newLength) {
        // Opens a gap of length entries at destPos by copying dest onto itself from destPos to
        // destPos+length. System.arraycopy handles the overlap as if it used a temporary copy. For
        // example, with [a b c d e], an insert of 2 at position 1 and newLength 7, the growth and
        // shift give [a b c b c d e], and then positions 1 and 2 are overwritten.
        final int rightOff = destPos + length;
        TaintData[] newDest = copy(dest, destPos, dest, rightOff, newLength - rightOff, newLength);
        if (newDest != null) {
            dest = newDest;
        }
        // The shift above reads from the original dest while writing into any reallocated array,
        // so the gap is filled in the array that is returned.
        copyOrFill(source, sourcePos, dest, destPos, length);
        return newDest;
    }

    public static TaintData[] delete(TaintData[] source,
                                     int from, int length, int newLength) {
        // Here newLength is the array size kept, not the shortened character count. For example,
        // [a b c d e] with from 1, length 2 and newLength 5 shifts to [a d e d e], then nulls the
        // last two entries to give [a d e null null].
        final int leftOffset = from + length;
        TaintData[] newDest = copy(source, leftOffset, source, from, newLength - leftOffset, newLength);
        if (newDest != null) {
            source = newDest;
        }
        fill(source, newLength - length, length, null);
        return newDest;
    }

    public static void fill(TaintData[] source, int off, int len, TaintData taintData) {
        // A null array, or a start at or past the end, does nothing. An end beyond the array is
        // clamped, so an oversized len is tolerated.
        if (null == source || off >= source.length) {
            return;
        }
        int end = off + len;
        if (end > source.length) {
            end = source.length;
        }
        Arrays.fill(source, off, end, taintData);
    }

    private static
    void copyOrFill(TaintData[] source, int sourcePos, TaintData[] dest, int destPos, final int length) {

        if (source != null) {
            // oldLength is the number of entries source actually has after sourcePos. For example,
            // with source length 4, sourcePos 2 and length 5, two entries are copied and the
            // remaining three destination slots are nulled.
            final int oldLength = source.length - sourcePos;
            if (oldLength < length) { //preserve taint data and fill the rest with nulls
                int resetOff = destPos + oldLength;
                int resetLen = length - oldLength;
                Arrays.fill(dest, resetOff, resetOff + resetLen, null);
                System.arraycopy(source, sourcePos, dest, destPos, oldLength);
            } else {
                System.arraycopy(source, sourcePos, dest, destPos, length);
            }
        } else { //taint was cleared (set to null)
            // A null source means no taint, so the whole destination range is nulled.
            Arrays.fill(dest, destPos, destPos + length, null);
        }
    }

    /**
     * Both bounds are inclusive: from 0 to 2 checks three entries. A null array counts as
     * untainted.
     */
    public static boolean isTainted(TaintData[] taintData, int from, int to) {
        if (taintData == null)
            return false;

        for (int i = from; i <= to; i++) {
            if (taintData[i] != null)
                return true;
        }

        return false;
    }

    public static boolean isTainted(String str) {
        // In debug mode the whole check, including the null case, is delegated to TaintDebugger.
        if (!DEBUG_TAINTING) {
            return str != null && TaintStore.IMPL.isTainted(str);
        } else {
            return TaintDebugger.traceIsTainted(str);
        }
    }

    public static boolean isTainted(StringBuilder sb) {
        if (!DEBUG_TAINTING) {
            return sb != null && TaintStore.IMPL.isTainted(sb);
        } else {
            return TaintDebugger.traceIsTainted(sb);
        }
    }

    public static boolean isTainted(StringBuffer sb) {
        if (!DEBUG_TAINTING) {
            return sb != null && TaintStore.IMPL.isTainted(sb);
        } else {
            return TaintDebugger.traceIsTainted(sb);
        }
    }

    /**
     * Reads the store directly, bypassing the null guard and debugger routing in getTaintData.
     */
    public static boolean isFullyTainted(String str) {
        return isFullyTainted(TaintStore.IMPL.getTaintData(str));
    }

    static boolean isFullyTainted(TaintData[] taintData) {
        // An empty non-null array counts as fully tainted, because the loop finds no null entry.
        return taintData != null && containsOnlyTaintedData(taintData);
    }


    private static boolean containsOnlyTaintedData(TaintData[] taintData) {
        for (TaintData taintDatum : taintData) {
            if (taintDatum == null) {
                return false;
            }
        }
        return true;
    }


    public static boolean isNotTainted(String str) {
        if (!DEBUG_TAINTING) {
            return str == null || !TaintStore.IMPL.isTainted(str);
        } else {
            return TaintDebugger.traceIsNotTainted(str);
        }
    }

    public static boolean isNotTainted(StringBuilder sb) {
        if (!DEBUG_TAINTING) {
            return sb == null || !TaintStore.IMPL.isTainted(sb);
        } else {
            return TaintDebugger.traceIsNotTainted(sb);
        }
    }

    public static boolean isNotTainted(StringBuffer sb) {
        if (!DEBUG_TAINTING) {
            return sb == null || !TaintStore.IMPL.isTainted(sb);
        } else {
            return TaintDebugger.traceIsNotTainted(sb);
        }
    }

    public static boolean isNotTainted(String s1, StringBuilder sb1) {
        // The pair overloads return true only when both arguments are untainted; the second is not
        // checked when the first is tainted.
        return (isNotTainted(s1)) ? isNotTainted(sb1) : false;
    }

    public static boolean isNotTainted(String s1, StringBuffer sb1) {
        return (isNotTainted(s1)) ? isNotTainted(sb1) : false;
    }

    public static boolean isNotTainted(StringBuilder sb, StringBuffer sb1) {
        return (isNotTainted(sb)) ? isNotTainted(sb1) : false;
    }

    public static boolean isNotTainted(String s1, String s2) {
        return (isNotTainted(s1)) ? isNotTainted(s2) : false;
    }

    public static boolean isNotTainted(StringBuilder sb1, StringBuilder sb2) {
        return (isNotTainted(sb1)) ? isNotTainted(sb2) : false;
    }

    public static boolean isNotTainted(StringBuffer sb1, StringBuffer sb2) {
        return (isNotTainted(sb1)) ? isNotTainted(sb2) : false;
    }

    /**
     * Returns null for an over-limit array. Callers either skip the write or pass the null on to
     * the store.
     */
    private static TaintData[] checkTaintDataSize(TaintData[] taintData) {
        if (taintData != null
            && taintData.length > MAX_TAINTED_STRING_LENGTH
            && MAX_TAINTED_STRING_LENGTH > 0)
            return null;

        return taintData;
    }

    /**
     * Returns true if the String already holds a cached non-zero hashcode and
     * is not tainted, or if its computed hashcode is zero.
     */
    static boolean isStringHashed(String str) {
        // Reads the cached hash field of the String directly at its offset. A non-zero cached
        // value counts as hashed only when the string is untainted.
        int off = StringUtils.STRING_HASH_OFFSET;
        int hc = UnsafeUtils.getInt(str, off);

        if (hc != 0) { //If the string already has a hashcode
            return !TaintStore.IMPL.isTainted(str);
        }
        // A zero cached value is ambiguous, so the hash is computed and the string counts as
        // hashed only when that result is zero.
        hc = HashcodeHelper.computeHashCode(str);
        return hc == 0;
    }

    public static void clearTaintData(String str) {
        // Passes null taint data, with the copy flag set, to the shared string setter.
        if (str != null)
            setTaintDataUnsafe(str, null, true);
    }

    public static String newTaintedString(String s, TaintData taintData) {
        if (s != null) {
            // Taint goes on a new String, so the caller's instance keeps whatever taint it had.
            s = new String(s); //Add taint data without affecting source.

            if (taintData != null
                && (s.length() <= MAX_TAINTED_STRING_LENGTH || MAX_TAINTED_STRING_LENGTH <= 0)) {
                TaintData[] taint = new TaintData[s.length()];
                Arrays.fill(taint, taintData);
                setTaintDataUnsafe(s, taint, true);
            }
        }
        return s;
    }

    public static String newTaintedString(char[] data, TaintData[] taintData) {
        return (data != null) ? newTaintedString(data, 0, data.length, taintData) : null;
    }

    public static String newTaintedString(char[] data, int offset, int length, TaintData[] taintData) {
        String ret = null;
        if (data != null) {
            ret = new String(data, offset, length);
            // The taint array is stored after the size check only; its length is not compared with
            // length.
            if ((taintData = checkTaintDataSize(taintData)) != null) {
                setTaintDataUnsafe(ret, taintData, true);
            }
        }
        return ret;
    }

    public static String newTaintedString(byte[] bytes, TaintData[] taintData) {
        return (bytes != null) ? newTaintedString(bytes, 0, bytes.length, taintData) : null;
    }

    public static String newTaintedString(byte[] bytes, int offset, int length, TaintData[] taintData) {
        String ret = null;
        if (bytes != null) {
            ret = new String(bytes, offset, length);
            // The String(byte[], int, int) constructor decodes with the platform default charset,
            // which can change the character count. Taint is attached only when each byte became
            // one character. For example, three bytes that decode to one character would give no
            // taint.
            if (length == ret.length()) {
                if ((taintData = checkTaintDataSize(taintData)) != null) {
                    setTaintDataUnsafe(ret, taintData, true);
                }
            }
        }
        return ret;
    }

    public static String newTaintedString(String str, TaintData[] taintData) {
        if (str != null) {
            str = new String(str);
            if ((taintData = checkTaintDataSize(taintData)) != null) {
                setTaintDataUnsafe(str, taintData, true);
            }
        }
        return str;
    }

    private static void setTaintDataUnsafe(String s, TaintData[] taintData, boolean copyTaintData) {
        // Every string taint write in this class goes through here, so debug tracing sees each
        // update.
        TaintStore.IMPL.setTaintData(s, taintData, copyTaintData);

        if (DEBUG_TAINTING) {
            TaintDebugger.traceUpdate(s, taintData);
        }
    }

    /**
     * Sets the taint data of a String, unless hashed Strings cannot be tainted
     * and the String is already considered hashed.
     */
    @Deprecated
    static void setTaintDataDeprecated(String str, TaintData[] taintData) {
        if (str != null) {
            // When hashed strings may not be tainted, a string that isStringHashed accepts is left
            // untouched. The copy flag passed on follows CAN_TAINT_HASHED_STRINGS.
            if (CAN_TAINT_HASHED_STRINGS || !isStringHashed(str)) {
                setTaintDataUnsafe(str, checkTaintDataSize(taintData), CAN_TAINT_HASHED_STRINGS);
            }
        }
    }


    public static void setTaintData(StringBuilder sb, TaintData[] buffer) {
        if (sb != null) {
            // An over-limit array becomes null before it reaches the store, rather than skipping
            // the write as the char and byte setters do.
            TaintData[] t = checkTaintDataSize(buffer);
            TaintStore.IMPL.setTaintData(sb, t);
            if (DEBUG_TAINTING) {
                TaintDebugger.traceUpdate(sb, t);
            }
        }
    }


    public static void setTaintData(StringBuffer sb, TaintData[] buffer) {
        if (sb != null) {
            TaintData[] t = checkTaintDataSize(buffer);
            TaintStore.IMPL.setTaintData(sb, t);
            if (DEBUG_TAINTING) {
                TaintDebugger.traceUpdate(sb, t);
            }
        }
    }

    public static TaintData[] getTaintData(String str) {
        if (str != null) {
            // In debug mode TaintDebugger supplies the result instead of the store.
            if (!DEBUG_TAINTING) {
                return TaintStore.IMPL.getTaintData(str);
            } else {
                return TaintDebugger.getOrCreateTaintDataForTesting(str);
            }
        }

        return null;
    }

    public static TaintData[] getTaintData(StringBuilder str) {
        if (str != null) {
            if (!DEBUG_TAINTING) {
                return TaintStore.IMPL.getTaintData(str);
            } else {
                return TaintDebugger.getOrCreateTaintDataForTesting(str);
            }
        }

        return null;
    }

    public static TaintData[] getTaintData(StringBuffer str) {
        if (str != null) {
            if (!DEBUG_TAINTING) {
                return TaintStore.IMPL.getTaintData(str);
            } else {
                return TaintDebugger.getOrCreateTaintDataForTesting(str);
            }
        }

        return null;
    }


    public static void setTainted(StringBuffer str, int index, int sz, TaintData taintData) {
        final int length;
        // An empty buffer is left unchanged. Bounds that run past the length are only reported
        // through the self-test, and the update still goes ahead.
        if ((length = str.length()) > 0) {
            if (index + sz > length) {
                boundsFail();
            }
            TaintData[] prev = getTaintData(str);
            // The resulting array is stored through setTaintData, which also emits a debug trace.
            TaintData[] newTaintData = getPreviousTaintData(str, index, sz, taintData, prev);
            setTaintData(str, newTaintData);
            if (DEBUG_TAINTING) {
                TaintDebugger.traceCopyOf(null, 0, newTaintData.length);
                TaintDebugger.traceUpdate(str, newTaintData);
            }
        }
    }

    private static void boundsFail() {
        BuiltInSelfTest.TAINTING.failIfEnabled("illegal bounds for setTaint operation");
    }

    static
    TaintData[] getPreviousTaintData(CharSequence str, int index, int length, TaintData taintData, TaintData[] taintDataPrev) {
        TaintData[] newTaintData;
        final int strlen = str.length();

        // The previous array is reused and changed in place when it covers index+length. Otherwise
        // a new array of the sequence length is made with the old prefix copied in. For example,
        // previous length 3, string length 6, index 2 and length 3 give a 6-entry copy, and then
        // entries 2 to 4 are filled.
        if (taintDataPrev != null) {

            //Inbuilt checks
            if (IS_DEBUG)
                checkTaintDataEquals(str, taintDataPrev, taintData, index, Math.min(index + length, taintDataPrev.length));

            if (taintDataPrev.length < (index + length)) { //expand
                newTaintData = new TaintData[strlen];
                System.arraycopy(taintDataPrev, 0, newTaintData, 0, taintDataPrev.length);
            } else {
                newTaintData = taintDataPrev;
            }

        } else {
            newTaintData = new TaintData[str.length()];
        }

        ArraysUtils.fill(newTaintData, index, index + length, taintData);
        return newTaintData;
    }

    private static
    void checkTaintDataEquals(CharSequence str, TaintData[] taintData, TaintData taintDataNew, int start, int end) {

        //Inbuilt checks
        for (int i = start; i < end; i++) {
            if (taintDataNew.equals(taintData[i])) //Comparison of two objects (important to use equals()!)
            {
                continue;
            }
            if (IS_DEBUG) {
                VMLog.warn(LogCategory.TAINTING, "New taint (" + taintDataNew + ") conflicts with previous taint (" + taintData[i] +
                    "), skipping new taint for string=" + str);
            }
            return;
        }
    }

    public static TaintData[] getTaintData(char[] source) {
        if (source != null) {
            return TaintStore.IMPL.getTaintData(source);
        }

        return null;
    }

    public static void setTaintData(char[] dest, TaintData[] source) {
        // Over-limit taint is not written at all. A taint array of a different length is resized
        // to the char array's length before storing.
        if (dest != null && ((source = checkTaintDataSize(source)) != null)) {

            if (dest.length != source.length)
                source = ArraysUtils.copyOf(source, dest.length);

            TaintStore.IMPL.setTaintData(dest, source);
        }

    }

    public static void setTaintData(char[] source, TaintData[] td, char[] dest) {
        // Resized to the length of the first array; the second array is passed to the store as
        // given.
        if (source != null && ((td = checkTaintDataSize(td)) != null)) {
            if (source.length != td.length)
                td = ArraysUtils.copyOf(td, source.length);

            TaintStore.IMPL.setTaintData(source, td, dest);
        }
    }

    public static boolean isTainted(char[] str) {
        if (str != null)
            return TaintStore.IMPL.isTainted(str);

        return false;
    }

    public static boolean isNotTainted(char[] str) {
        return !isTainted(str);
    }

    public static String toTaintedString(char[] chars) {
        return (chars != null) ? toTaintedString(chars, 0, chars.length) : null;
    }

    public static String toTaintedString(char[] chars, int offset, int length) {
        if (chars == null) {
            return null;
        }
        TaintData[] taintData = getTaintData(chars);
        if (taintData != null) {
            // The taint is sliced to the requested window. An offset outside the taint array, or a
            // length of zero or less, drops the taint. For example, length 10 with offset 2 and
            // length 3 keeps entries 2 to 4.
            if (offset >= 0 && offset < taintData.length && length > 0) {
                taintData = ArraysUtils.copyOfRange(taintData, offset, offset + length);
            } else {
                taintData = null;
            }
        }
        return newTaintedString(chars, offset, length, taintData);
    }

    public static TaintData[] getTaintData(byte[] source) {
        if (source != null) {
            return TaintStore.IMPL.getTaintData(source);
        }

        return null;
    }

    public static void setTaintData(byte[] dest, TaintData[] source) {
        // Same rules as the char[] setter: over-limit taint is skipped and a length mismatch is
        // resized to the byte array.
        if (dest != null && ((source = checkTaintDataSize(source)) != null)) {

            if (dest.length != source.length)
                source = ArraysUtils.copyOf(source, dest.length);

            TaintStore.IMPL.setTaintData(dest, source);
        }

    }

    public static void setTaintData(byte[] source, TaintData[] td, byte[] dest) {
        if (source != null && ((td = checkTaintDataSize(td)) != null)) {

            if (source.length != td.length)
                td = ArraysUtils.copyOf(td, source.length);

            TaintStore.IMPL.setTaintData(source, td, dest);
        }
    }

    public static boolean isTainted(byte[] str) {
        if (str != null)
            return TaintStore.IMPL.isTainted(str);

        return false;
    }

    public static boolean isNotTainted(byte[] str) {
        return !isTainted(str);
    }

    public static String toTaintedString(byte[] bytes) {
        return (bytes != null) ? toTaintedString(bytes, 0, bytes.length) : null;
    }

    public static String toTaintedString(byte[] bytes, int offset, int length) {
        TaintData[] taintData = null;
        if (bytes != null) {
            taintData = getTaintData(bytes);
            if (taintData != null) {
                // Unlike the char[] variant, a zero length keeps an empty slice. Null bytes leave
                // the taint null and yield a null result.
                if (offset >= 0 && offset < taintData.length && length >= 0) {
                    taintData = ArraysUtils.copyOfRange(taintData, offset, offset + length);
                } else {
                    taintData = null;
                }
            }
        }
        return newTaintedString(bytes, offset, length, taintData);
    }

}
