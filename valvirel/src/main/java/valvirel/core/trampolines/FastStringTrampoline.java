/*
 * Routes intercepted java.lang.String calls either to the plain JDK method or to a
 * taint-propagating implementation supplied by a subclass. Each static hook is bound to one JDK
 * method signature through its annotation, checks the taint state of its inputs, and calls the JDK
 * method directly when the check shows nothing needs tracking. Otherwise it forwards the same
 * arguments to the matching abstract Impl method on the shared instance held in impl. Array and
 * byte conversions are routed to the Impl methods only when USE_OBJECT_HEADER_TRACING is set, and
 * the case-conversion hooks always delegate.
 */
package valvirel.core.trampolines;

import static valvirel.core.trampolines.TaintTrampoline.STRING_BUFFER_CLASS;
import static valvirel.core.trampolines.TaintTrampoline.STRING_BUILDER_CLASS;
import static valvirel.core.trampolines.TaintTrampoline.STRING_CLASS;
import static valvirel.core.trampolines.TaintTrampoline.USE_OBJECT_HEADER_TRACING;
import static valvirel.core.trampolines.TaintTrampoline.clearTaintData;
import static valvirel.core.trampolines.TaintTrampoline.isMaybeTainted;
import static valvirel.core.trampolines.TaintTrampoline.isNotTainted;
import static valvirel.core.trampolines.TaintTrampoline.isTainted;

import java.io.UnsupportedEncodingException;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Subclasses supply the Impl methods, and one of their instances must be constructed before any
 * hook runs, because every delegating hook reads impl without a null check.
 */
public abstract class FastStringTrampoline extends BootstrapTrampoline {

    /**
     * Shared by all static hooks. Only the first instance constructed is stored here, so later
     * instances never receive calls through the hooks.
     */
    private static FastStringTrampoline impl;

    protected FastStringTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Final so subclasses cannot swap the instance that the static hooks dispatch to.
     */
    protected final FastStringTrampoline getImpl() {
        return impl;
    }

    /**
     * Default byte conversion used by getBytes(String) when the tracing branch is not taken.
     * Subclasses may override it, unlike the abstract charset-object variant.
     */
    protected byte[] RI_getBytes(String src) throws UnsupportedEncodingException {
        return src.getBytes();
    }

    protected byte[] RI_getBytes(String src, String charsetName) throws UnsupportedEncodingException {
        return src.getBytes(charsetName);
    }

    protected abstract byte[] RI_getBytes(final String src, final Object charset);

    protected abstract String replace_CharSequenceImpl(final String src0, final CharSequence target, final CharSequence replacement);

    protected abstract String replace_StringImpl(final String src0, final CharSequence target, final String replacement);

    protected abstract String replace_StringBuilderImpl(final String src0, final CharSequence target, StringBuilder replacement);

    protected abstract String replace_StringBufferImpl(final String src0, final CharSequence target, StringBuffer replacement);

    protected abstract CharSequence subSequenceImpl(final String src0, final int beginIndex, final int endIndex);

    protected abstract String substringImpl(final String src0, final int beginIndex);

    protected abstract String substringImpl(final String src0, final int beginIndex, final int endIndex);

    protected abstract String concatImpl(final String src0, final String str);

    protected abstract String replaceImpl(final String src0, final char oldChar, final char newChar);

    protected abstract String replaceFirstImpl(final String src0, final String regex, final String replacement);

    protected abstract String replaceAllImpl(final String src0, final String regex, final String replacement);

    protected abstract String[] splitImpl(final String src0, final String regex, final int limit);

    protected abstract String[] splitImpl(final String src0, final String regex);

    protected abstract String trimImpl(final String src0);

    protected abstract String toLowerCaseImpl(final String src0);

    protected abstract String toUpperCaseImpl(final String src0);

    protected abstract String toLowerCaseImpl(final String src0, final Object locale);

    protected abstract String toUpperCaseImpl(final String src0, final Object locale);

    ///////////////////////////
    //////// Hooks ////////////
    ///////////////////////////

    private static final String NULL_STRING = "null".intern();

    /**
     * Keeps the JDK result for null, the text "null", but returns the interned constant. Non-null
     * objects go through TaintTrampoline.toString so that any taint on the produced string can be
     * handled there.
     */
    @InvokeHookFor(method = "java/lang/String.valueOf(Ljava/lang/Object;)Ljava/lang/String;")
    public static String valueOf(Object obj) {
        if (obj != null) {
            return TaintTrampoline.toString(obj);
        } else {
            return NULL_STRING;
        }
    }

    /**
     * Dispatches on the exact runtime class of replacement, so only objects whose class is
     * identical to one of the three constants take a typed path. Any other CharSequence is checked
     * only through src0. A null replacement skips every branch and reaches the plain JDK call.
     */
    @InvokeHookFor(method = "java/lang/String.replace(Ljava/lang/CharSequence;Ljava/lang/CharSequence;)Ljava/lang/String;")
    public static String replace_CharSequence(final String src0, final CharSequence target, final CharSequence replacement) {
        if (replacement != null) {
            Class replacementClass = replacement.getClass();

            if (STRING_CLASS == replacementClass) {
                return replace_String(src0, target, (String) replacement);
            } else if (STRING_BUILDER_CLASS == replacementClass) {
                return replace_StringBuilder(src0, target, (StringBuilder) replacement);
            } else if (STRING_BUFFER_CLASS == replacementClass) {
                return replace_StringBuffer(src0, target, (StringBuffer) replacement);
            }
            // other CharSequence implementations only go through the generic path when the source is tainted
            else if (isTainted(src0)) {
                // Taint carried only by an unrecognised replacement type is not checked here,
                // because this branch tests isTainted on src0 alone.
                return impl.replace_CharSequenceImpl(src0, target, replacement);
            }
        }
        return src0.replace(target, replacement);
    }

    /**
     * Uses the tracking path unless isNotTainted clears both the source and the replacement. A
     * null replacement always goes to the JDK call.
     */
    public static String replace_String(final String src0, final CharSequence target, final String replacement) {
        if (replacement != null && !isNotTainted(src0, replacement)) {
            return impl.replace_StringImpl(src0, target, replacement);
        }
        return src0.replace(target, replacement);
    }

    /**
     * Same rule as replace_String, with the builder itself passed to the taint check and to the
     * implementation.
     */
    public static String replace_StringBuilder(final String src0, final CharSequence target, StringBuilder replacement) {
        if (replacement != null && !isNotTainted(src0, replacement)) {
            return impl.replace_StringBuilderImpl(src0, target, replacement);
        }
        return src0.replace(target, replacement);
    }

    /**
     * Same rule as replace_String, with the StringBuffer passed to the taint check and to the
     * implementation.
     */
    public static String replace_StringBuffer(final String src0, final CharSequence target, StringBuffer replacement) {
        if (replacement != null && !isNotTainted(src0, replacement)) {
            return impl.replace_StringBufferImpl(src0, target, replacement);
        }
        return src0.replace(target, replacement);
    }

    /**
     * A source that isNotTainted clears can only yield an untainted subsequence, so the JDK result
     * is returned unchanged.
     */
    @InvokeHookFor(method = "java/lang/String.subSequence(II)Ljava/lang/CharSequence;")
    public static CharSequence subSequence(final String src0, final int beginIndex, final int endIndex) {
        if (isNotTainted(src0)) {
            return src0.subSequence(beginIndex, endIndex);
        } else {
            return impl.subSequenceImpl(src0, beginIndex, endIndex);
        }
    }

    /**
     * Index checking is left to whichever branch runs: the JDK method in the clean case, the
     * implementation otherwise.
     */
    @InvokeHookFor(method = "java/lang/String.substring(I)Ljava/lang/String;")
    public static String substring(final String src0, final int beginIndex) {
        if (isNotTainted(src0)) {
            return src0.substring(beginIndex);
        } else {
            return impl.substringImpl(src0, beginIndex);
        }
    }

    @InvokeHookFor(method = "java/lang/String.substring(II)Ljava/lang/String;")
    public static String substring(final String src0, final int beginIndex, final int endIndex) {
        if (isNotTainted(src0)) {
            return src0.substring(beginIndex, endIndex);
        } else {
            return impl.substringImpl(src0, beginIndex, endIndex);
        }
    }

    /**
     * A null str is sent to the plain JDK call so that the JDK's own handling of it is kept. Only
     * a non-null argument with possible taint on either side reaches concatImpl.
     */
    @InvokeHookFor(method = "java/lang/String.concat(Ljava/lang/String;)Ljava/lang/String;")
    public static String concat(final String src0, final String str) {
        if (str == null || isNotTainted(src0, str)) {
            return src0.concat(str);
        } else {
            return impl.concatImpl(src0, str);
        }
    }

    /**
     * Only the receiver can carry taint here because both other arguments are chars, so only src0
     * is checked.
     */
    @InvokeHookFor(method = "java/lang/String.replace(CC)Ljava/lang/String;")
    public static String replace(final String src0, final char oldChar, final char newChar) {
        if (isNotTainted(src0)) {
            return src0.replace(oldChar, newChar);
        } else {
            return impl.replaceImpl(src0, oldChar, newChar);
        }
    }

    /**
     * The regex is never checked for taint. Only src0 and replacement decide the path, and a null
     * replacement always takes the JDK path.
     */
    @InvokeHookFor(method = "java/lang/String.replaceFirst(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
    public static String replaceFirst(final String src0, final String regex, final String replacement) {
        if (replacement != null && !isNotTainted(src0, replacement)) {
            return impl.replaceFirstImpl(src0, regex, replacement);
        } else {
            return src0.replaceFirst(regex, replacement);
        }
    }

    /**
     * Same selection rule as replaceFirst, applied to every match.
     */
    @InvokeHookFor(method = "java/lang/String.replaceAll(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
    public static String replaceAll(final String src0, final String regex, final String replacement) {
        if (replacement != null && !isNotTainted(src0, replacement)) {
            return impl.replaceAllImpl(src0, regex, replacement);
        } else {
            return src0.replaceAll(regex, replacement);
        }
    }

    /**
     * Only the source string is checked. The regex and limit are passed through unchanged on both
     * paths.
     */
    @InvokeHookFor(method = "java/lang/String.split(Ljava/lang/String;I)[Ljava/lang/String;")
    public static String[] split(final String src0, final String regex, final int limit) {
        if (isNotTainted(src0)) {
            return src0.split(regex, limit);
        } else {
            return impl.splitImpl(src0, regex, limit);
        }
    }

    /**
     * Same rule as the two-argument split, without a limit.
     */
    @InvokeHookFor(method = "java/lang/String.split(Ljava/lang/String;)[Ljava/lang/String;")
    public static String[] split(final String src0, final String regex) {
        if (isNotTainted(src0)) {
            return src0.split(regex);
        } else {
            return impl.splitImpl(src0, regex);
        }
    }

    /**
     * Same rule as the other single-receiver hooks: a clean source goes straight to the JDK trim.
     */
    @InvokeHookFor(method = "java/lang/String.trim()Ljava/lang/String;")
    public static String trim(final String src0) {
        if (isNotTainted(src0)) {
            return src0.trim();
        } else {
            return impl.trimImpl(src0);
        }
    }

    /**
     * Interned strings are shared across the whole JVM, so taint is cleared before interning and
     * again on the canonical copy when it differs. For example, if an equal string was interned
     * earlier, interned is that earlier object and its own taint data is cleared too.
     */
    @InvokeHookFor(method = "java/lang/String.intern()Ljava/lang/String;")
    public static String intern(final String src0) {
        if (src0 != null) {
            clearTaintData(src0);
        }

        String interned = src0.intern();

        // Always remove taint from the interned string.
        if (interned != src0) {
            clearTaintData(interned);
        }

        return interned;
    }

    /**
     * No fast path: every call is delegated, so the implementation alone decides whether taint is
     * tracked.
     */
    @InvokeHookFor(method = "java/lang/String.toLowerCase()Ljava/lang/String;")
    public static String toLowerCase(String src0) {
        return impl.toLowerCaseImpl(src0);
    }

    @InvokeHookFor(method = "java/lang/String.toUpperCase()Ljava/lang/String;")
    public static String toUpperCase(String src0) {
        return impl.toUpperCaseImpl(src0);
    }

    /**
     * The locale is typed as Object here and forwarded unchanged to the implementation.
     */
    @InvokeHookFor(method = "java/lang/String.toLowerCase(Ljava/util/Locale;)Ljava/lang/String;")
    public static String toLowerCase(String src0, Object locale) {
        return impl.toLowerCaseImpl(src0, locale);
    }

    @InvokeHookFor(method = "java/lang/String.toUpperCase(Ljava/util/Locale;)Ljava/lang/String;")
    public static String toUpperCase(String src0, Object locale) {
        return impl.toUpperCaseImpl(src0, locale);
    }

    protected abstract char[] toCharArrayImpl(String src0);

    protected abstract byte[] getBytesImpl(String src0) throws UnsupportedEncodingException;

    protected abstract byte[] getBytesImpl(String src0, String charsetName) throws UnsupportedEncodingException;

    protected abstract byte[] getBytesImpl(String src0, Object charset);

    protected abstract void getCharsImpl(String src0, int srcBegin, int srcEnd, char[] dst, int dstBegin);

    protected abstract void getBytesImpl(String src0, int srcBegin, int srcEnd, byte[] dst, int dstBegin);

    protected abstract String valueOfImpl(char[] data, int offset, int count);

    /**
     * Tracking applies only when object-header tracing is enabled and isMaybeTainted reports the
     * source. Otherwise the JDK copy is returned unchanged.
     */
    @InvokeHookFor(method = "java/lang/String.toCharArray()[C")
    public static char[] toCharArray(final String src0) {
        if (USE_OBJECT_HEADER_TRACING && isMaybeTainted(src0)) {
            return impl.toCharArrayImpl(src0);
        }
        return src0.toCharArray();
    }

    @InvokeHookFor(method = "java/lang/String.getBytes()[B")
    public static byte[] getBytes(final String src0) throws UnsupportedEncodingException {
        if (USE_OBJECT_HEADER_TRACING && isMaybeTainted(src0)) {
            return impl.getBytesImpl(src0);
        }
        return impl.RI_getBytes(src0);
    }

    @InvokeHookFor(method = "java/lang/String.getBytes(Ljava/lang/String;)[B")
    public static byte[] getBytes(final String src0, String charsetName) throws UnsupportedEncodingException {
        if (USE_OBJECT_HEADER_TRACING && isMaybeTainted(src0)) {
            return impl.getBytesImpl(src0, charsetName);
        }
        return impl.RI_getBytes(src0, charsetName);
    }

    /**
     * Has no hook annotation, unlike its siblings. The non-tracing path uses the abstract
     * RI_getBytes for a charset object, so every subclass decides that conversion itself.
     */
    public static byte[] getBytes(final String src0, final Object charset) throws UnsupportedEncodingException {
        if (USE_OBJECT_HEADER_TRACING && isMaybeTainted(src0)) {
            return impl.getBytesImpl(src0, charset);
        }
        return impl.RI_getBytes(src0, charset);
    }

    @InvokeHookFor(method = "java/lang/String.getBytes(II[BI)V")
    public static void getBytes(final String src0, int srcBegin, int srcEnd, byte[] dst, int dstBegin) {
        src0.getBytes(srcBegin, srcEnd, dst, dstBegin);
        if (USE_OBJECT_HEADER_TRACING && isMaybeTainted(src0, dst)) {
            impl.getBytesImpl(src0, srcBegin, srcEnd, dst, dstBegin);
        }
    }

    @InvokeHookFor(method = "java/lang/String.getChars(II[CI)V")
    public static void getChars(final String src0, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        src0.getChars(srcBegin, srcEnd, dst, dstBegin);
        if (USE_OBJECT_HEADER_TRACING && isMaybeTainted(src0, dst)) {
            impl.getCharsImpl(src0, srcBegin, srcEnd, dst, dstBegin);
        }
    }

    @InvokeHookFor(method = "java/lang/String.valueOf([CII)Ljava/lang/String;")
    public static String valueOf(final char[] data, int offset, int count) {
        if (USE_OBJECT_HEADER_TRACING && isMaybeTainted(data)) {
            return impl.valueOfImpl(data, offset, count);
        }
        return String.valueOf(data, offset, count);
    }

    @InvokeHookFor(method = "java/lang/String.valueOf([C)Ljava/lang/String;")
    public static String valueOf(final char[] data) {
        return valueOf(data, 0, data.length);
    }

    @InvokeHookFor(method = "java/lang/String.copyValueOf([C)Ljava/lang/String;")
    public static String copyValueOf(final char[] data) {
        return valueOf(data);
    }

    @InvokeHookFor(method = "java/lang/String.copyValueOf([CII)Ljava/lang/String;")
    public static String copyValueOf(final char[] data, int offset, int count) {
        return valueOf(data, offset, count);
    }
}
