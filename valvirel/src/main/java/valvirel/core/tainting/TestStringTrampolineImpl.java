/*
 * Runs each string operation twice, once on plain java.lang.String and once through a
 * CommonStringTrampolineImpl, checks the two results with TaintDebugger.testEquals and returns the
 * tainting result. The delegate is attached once through test(), and every comparing method calls
 * it, so test() must run before any of them is used. The plain call runs outside the try, so its
 * exceptions reach the caller unchanged. Anything thrown by the delegate or by the comparison goes
 * through TaintDebugger.testFailed, and the value that returns is thrown. Case conversion gets its
 * reference result from overridable RI_ hooks, and the array and byte methods at the end call
 * String only, with no comparison.
 */
package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.trampolines.FastStringTrampoline;

/**
 * Checks the results of a CommonStringTrampolineImpl against plain java.lang.String
 */
public class TestStringTrampolineImpl extends FastStringTrampoline
{
    /**
     * Delegate under test, null until test() stores it; a comparing method called before that
     * fails inside its try and is reported through TaintDebugger.testFailed.
     */
    CommonStringTrampolineImpl   taintImpl;

    /**
     * The self-test fails unless getImpl() already returns this very instance when the constructor
     * runs.
     */
    public TestStringTrampolineImpl() {
        if(getImpl() != this) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }
        ConsoleLogger.warning("tainted java.lang.String testing is enabled");
    }

    /**
     * Only one non-null delegate can be attached: a second call made after a non-null one fails
     * the self-test, while a call made after null was stored is still accepted.
     */
    public final void test(CommonStringTrampolineImpl taintImpl) {
        if(this.taintImpl != null) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }
        this.taintImpl = taintImpl;
    }

    /**
     * Example: "abcabc".replace("b", "x") gives "axcaxc", and the delegate must produce an equal
     * string. Its result is the one returned, not the plain one. If the plain call throws, for
     * example on a null target, the delegate is never reached.
     */
    protected final String replace_CharSequenceImpl(String str, CharSequence target, CharSequence replacement) {
        final String stringResult = str.replace(target, replacement);
        try { final String taintResult = taintImpl.replace_CharSequenceImpl(str, target, replacement); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    /**
     * Same pattern as the CharSequence overload, with a String replacement; String.replace reads
     * it as a CharSequence.
     */
    protected final String replace_StringImpl(String str, CharSequence target, String replacement) {
        final String stringResult = str.replace(target, replacement);
        try { final String taintResult = taintImpl.replace_StringImpl(str, target, replacement); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    /**
     * A StringBuilder replacement is read through its CharSequence contents, so both sides see the
     * same characters only if nothing changes it between the two calls.
     */
    protected final String replace_StringBuilderImpl(String str, CharSequence target, StringBuilder replacement) {
        final String stringResult = str.replace(target, replacement);
        try { final String taintResult = taintImpl.replace_StringBuilderImpl(str, target, replacement); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    protected final String replace_StringBufferImpl(String str, CharSequence target, StringBuffer replacement) {
        final String stringResult = str.replace(target, replacement);
        try { final String taintResult = taintImpl.replace_StringBufferImpl(str, target, replacement); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    /**
     * The comparison is made on CharSequence results; indices are checked first by
     * String.subSequence, which throws before the delegate runs.
     */
    protected final CharSequence subSequenceImpl(String str, int beginIndex, int endIndex) {
        final CharSequence stringResult = str.subSequence(beginIndex, endIndex);
        try { final CharSequence taintResult = taintImpl.subSequenceImpl(str, beginIndex, endIndex); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    /**
     * An out-of-range beginIndex throws StringIndexOutOfBoundsException from the plain call, so
     * the delegate sees only valid indices.
     */
    protected final String substringImpl(String str, int beginIndex) {
        final String stringResult = str.substring(beginIndex);
        try { final String taintResult = taintImpl.substringImpl(str, beginIndex); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    protected final String substringImpl(String str, int beginIndex, int endIndex) {
        final String stringResult = str.substring(beginIndex, endIndex);
        try { final String taintResult = taintImpl.substringImpl(str, beginIndex, endIndex); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    protected final String concatImpl(String str, String anotherString) {
        final String stringResult = str.concat(anotherString);
        try { final String taintResult = taintImpl.concatImpl(str, anotherString); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    protected final String replaceImpl(String str, char oldChar, char newChar) {
        final String stringResult = str.replace(oldChar, newChar);
        try { final String taintResult = taintImpl.replaceImpl(str, oldChar, newChar); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    /**
     * An invalid regex throws PatternSyntaxException from the plain call before the delegate is
     * asked.
     */
    protected final String replaceFirstImpl(String str, String regex, String replacement) {
        final String stringResult = str.replaceFirst(regex, replacement);
        try { final String taintResult = taintImpl.replaceFirstImpl(str, regex, replacement); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    protected final String replaceAllImpl(String str, String regex, String replacement) {
        final String stringResult = str.replaceAll(regex, replacement);
        try { final String taintResult = taintImpl.replaceAllImpl(str, regex, replacement); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    /**
     * Limit decides trailing empties: "a,b,,".split(",", 0) gives [a, b], while a limit of -1
     * gives [a, b, "", ""]. The arrays are checked with testEquals.
     */
    protected final String[] splitImpl(String str, String regex, int limit) {
        final String[] stringResult = str.split(regex, limit);
        try { final String[] taintResult = taintImpl.splitImpl(str, regex, limit); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    /**
     * Behaves like a limit of 0, so trailing empty strings are dropped on both sides.
     */
    protected final String[] splitImpl(String str, String regex) {
        final String[] stringResult = str.split(regex);
        try { final String[] taintResult = taintImpl.splitImpl(str, regex); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    protected final String trimImpl(String str) {
        final String stringResult = str.trim();
        try { final String taintResult = taintImpl.trimImpl(str); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    /**
     * The reference goes through RI_toLowerCase, which uses the default locale, so a subclass can
     * replace it; the delegate is still compared against that hook's result.
     */
    protected final String toLowerCaseImpl(String str) {
        final String stringResult = RI_toLowerCase(str);
        try { final String taintResult = taintImpl.toLowerCaseImpl(str); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    protected final String toUpperCaseImpl(String str) {
        final String stringResult = RI_toUpperCase(str);
        try { final String taintResult = taintImpl.toUpperCaseImpl(str); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    /**
     * The locale is passed as Object and is only checked for being a Locale inside the RI_ hook.
     */
    protected final String toLowerCaseImpl(String str, /*Locale*/Object locale) {
        final String stringResult = RI_toLowerCase(str, locale);
        try { final String taintResult = taintImpl.toLowerCaseImpl(str, locale); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }




    protected final String toUpperCaseImpl(String str, /*Locale*/Object locale) {
        final String stringResult = RI_toUpperCase(str, locale);
        try { final String taintResult = taintImpl.toUpperCaseImpl(str, locale); TaintDebugger.testEquals(stringResult, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }





    /**
     * Reference hooks are not final, unlike the comparing methods, so subclasses can override
     * them.
     */
    protected String RI_toLowerCase(String str) {
        return str.toLowerCase();
    }

    protected String RI_toUpperCase(String str) {
        return str.toUpperCase();
    }

    /**
     * Checks that the Object argument is a java.util.Locale and reports through
     * TaintDebugger.testFailed if it is not, before the cast.
     */
    protected String RI_toLowerCase(String str, /*Locale*/Object locale) {
        if(!(locale instanceof Locale)) {
            TaintDebugger.testFailed("param is not instanceof Locale");
        }
        return str.toLowerCase((Locale)locale);
    }

    protected String RI_toUpperCase(String str, /*Locale*/Object locale) {
        if(!(locale instanceof Locale)) {
            TaintDebugger.testFailed("param is not instanceof Locale");
        }
        return str.toUpperCase((Locale)locale);
    }
    



    /**
     * From here on each method calls String directly and makes no comparison with the delegate.
     */
    protected char[] toCharArrayImpl(String str) {
        return str.toCharArray();
    }




    
    /**
     * Encodes with the platform default charset.
     */
    protected byte[] getBytesImpl(String str) {
        return str.getBytes();
    }

    /**
     * Throws UnsupportedEncodingException for a charset name the runtime does not support.
     */
    protected byte[] getBytesImpl(String str, String charsetName) throws UnsupportedEncodingException {
        return str.getBytes(charsetName);
    }

    /**
     * The charset arrives as Object and is handed to the static
     * CommonStringTrampolineImpl.getBytes.
     */
    protected byte[] RI_getBytes(String str, Object charset) {
        return CommonStringTrampolineImpl.getBytes(str, charset);
    }

    protected byte[] getBytesImpl(String str, Object charset) {
        return RI_getBytes(str, charset);
    }

    /**
     * The deprecated String.getBytes copies only the low 8 bits of each char from srcBegin to
     * srcEnd into dst, starting at dstBegin.
     */
    protected void getBytesImpl(String str, int srcBegin, int srcEnd, byte[] dst, int dstBegin) {
        str.getBytes(srcBegin, srcEnd, dst, dstBegin);
    }

    protected void getCharsImpl(String str, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        str.getChars(srcBegin, srcEnd, dst, dstBegin);
    }

    /**
     * Copies count chars from offset; a bad range throws IndexOutOfBoundsException.
     */
    protected String valueOfImpl(char[] data, int offset, int count) {
        return String.valueOf(data, offset, count);
    }
}
