package valvirel.core.tainting;

import java.nio.CharBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.trampolines.FastStringBuilderTrampoline;

/**
 * Checks the results of a CommonStringBuilderTrampolineImpl against plain java.lang.StringBuilder
 */
public class TestStringBuilderTrampolineImpl extends FastStringBuilderTrampoline
{
    /**
     * Stays null until test() is called, and every cross-checked method dereferences it inside its
     * try block.
     */
    CommonStringBuilderTrampolineImpl taintImpl;

    /**
     * Construction fails the self-test unless the inherited getImpl() already returns this very
     * instance.
     */
    public TestStringBuilderTrampolineImpl() {
        if(getImpl() != this) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }
        ConsoleLogger.warning("tainted java.lang.StringBuilder testing is enabled");
    }

    /**
     * Binds the implementation under test. It may be bound only once, and a second call fails the
     * self-test.
     */
    public final void test(CommonStringBuilderTrampolineImpl taintImpl) {
        if(this.taintImpl != null) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }
        this.taintImpl = taintImpl;
    }

    /*
     * Every cross-checked method follows the same order, as in TestStringTrampolineImpl. The plain
     * result is computed first, on a copy of the StringBuilder for an operation that changes it, and
     * outside the try, so an exception from java.lang.StringBuilder reaches the caller unchanged and the
     * tainted implementation is never called. After that, any Throwable from the tainted call or
     * from the comparison is passed to testFailed and thrown. On success the tainted result is
     * returned.
     */

    @Override
    protected final StringBuilder append_StringImpl(StringBuilder sb, String str) {
        final StringBuilder expected = new StringBuilder(sb).append(str);
        try { final StringBuilder taintResult = taintImpl.append_StringImpl(sb, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder str) {
        final StringBuilder expected = new StringBuilder(sb).append(str);
        try { final StringBuilder taintResult = taintImpl.append_StringBuilderImpl(sb, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer str) {
        final StringBuilder expected = new StringBuilder(sb).append(str);
        try { final StringBuilder taintResult = taintImpl.append_StringBufferImpl(sb, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence str) {
        final StringBuilder expected = new StringBuilder(sb).append(str);
        try { final StringBuilder taintResult = taintImpl.append_CharSequenceImpl(sb, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence str, int start, int end) {
        final StringBuilder expected = new StringBuilder(sb).append(str, start, end);
        try { final StringBuilder taintResult = taintImpl.append_CharSequenceImpl(sb, str, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    public final StringBuilder append_StringImpl(StringBuilder sb, String str, int start, int end) {
        final StringBuilder expected = new StringBuilder(sb).append(str, start, end);
        try { final StringBuilder taintResult = taintImpl.append_StringImpl(sb, str, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    public final StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder str, int start, int end) {
        final StringBuilder expected = new StringBuilder(sb).append(str, start, end);
        try { final StringBuilder taintResult = taintImpl.append_StringBuilderImpl(sb, str, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer str, int start, int end) {
        final StringBuilder expected = new StringBuilder(sb).append(str, start, end);
        try { final StringBuilder taintResult = taintImpl.append_StringBufferImpl(sb, str, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_charArrayImpl(StringBuilder sb, char[] str) {
        final StringBuilder expected = new StringBuilder(sb).append(str);
        try { final StringBuilder taintResult = taintImpl.append_charArrayImpl(sb, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_charArrayImpl(StringBuilder sb, char[] str, int offset, int len) {
        final StringBuilder expected = new StringBuilder(sb).append(str, offset, len);
        try { final StringBuilder taintResult = taintImpl.append_charArrayImpl(sb, str, offset, len); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_booleanImpl(StringBuilder sb, boolean b) {
        final StringBuilder expected = new StringBuilder(sb).append(b);
        try { final StringBuilder taintResult = taintImpl.append_booleanImpl(sb, b); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_charImpl(StringBuilder sb, char c) {
        final StringBuilder expected = new StringBuilder(sb).append(c);
        try { final StringBuilder taintResult = taintImpl.append_charImpl(sb, c); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_intImpl(StringBuilder sb, int i) {
        final StringBuilder expected = new StringBuilder(sb).append(i);
        try { final StringBuilder taintResult = taintImpl.append_intImpl(sb, i); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_longImpl(StringBuilder sb, long lng) {
        final StringBuilder expected = new StringBuilder(sb).append(lng);
        try { final StringBuilder taintResult = taintImpl.append_longImpl(sb, lng); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_floatImpl(StringBuilder sb, float f) {
        final StringBuilder expected = new StringBuilder(sb).append(f);
        try { final StringBuilder taintResult = taintImpl.append_floatImpl(sb, f); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder append_doubleImpl(StringBuilder sb, double d) {
        final StringBuilder expected = new StringBuilder(sb).append(d);
        try { final StringBuilder taintResult = taintImpl.append_doubleImpl(sb, d); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder appendCodePointImpl(StringBuilder sb, int codePoint) {
        final StringBuilder expected = new StringBuilder(sb).appendCodePoint(codePoint);
        try { final StringBuilder taintResult = taintImpl.appendCodePointImpl(sb, codePoint); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder deleteImpl(StringBuilder sb, int start, int end) {
        final StringBuilder expected = new StringBuilder(sb).delete(start, end);
        try { final StringBuilder taintResult = taintImpl.deleteImpl(sb, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder deleteCharAtImpl(StringBuilder sb, int index) {
        final StringBuilder expected = new StringBuilder(sb).deleteCharAt(index);
        try { final StringBuilder taintResult = taintImpl.deleteCharAtImpl(sb, index); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder replace_StringImpl(StringBuilder sb, int start, int end, String str) {
        final StringBuilder expected = new StringBuilder(sb).replace(start, end, str);
        try { final StringBuilder taintResult = taintImpl.replace_StringImpl(sb, start, end, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_charArrayImpl(StringBuilder sb, int index, char[] str, int offset, int len) {
        final StringBuilder expected = new StringBuilder(sb).insert(index, str, offset, len);
        try { final StringBuilder taintResult = taintImpl.insert_charArrayImpl(sb, index, str, offset, len); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_StringImpl(StringBuilder sb, int offset, String str) {
        final StringBuilder expected = new StringBuilder(sb).insert(offset, str);
        try { final StringBuilder taintResult = taintImpl.insert_StringImpl(sb, offset, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_charArrayImpl(StringBuilder sb, int offset, char[] str) {
        final StringBuilder expected = new StringBuilder(sb).insert(offset, str);
        try { final StringBuilder taintResult = taintImpl.insert_charArrayImpl(sb, offset, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_CharSequenceImpl(StringBuilder sb, int dstOffset, CharSequence s) {
        final StringBuilder expected = new StringBuilder(sb).insert(dstOffset, s);
        try { final StringBuilder taintResult = taintImpl.insert_CharSequenceImpl(sb, dstOffset, s); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_StringBuilderImpl(StringBuilder sb, int dstOffset, StringBuilder s) {
        final StringBuilder expected = new StringBuilder(sb).insert(dstOffset, s);
        try { final StringBuilder taintResult = taintImpl.insert_StringBuilderImpl(sb, dstOffset, s); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_StringBufferImpl(StringBuilder sb, int dstOffset, StringBuffer s) {
        final StringBuilder expected = new StringBuilder(sb).insert(dstOffset, s);
        try { final StringBuilder taintResult = taintImpl.insert_StringBufferImpl(sb, dstOffset, s); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_CharSequenceImpl(StringBuilder sb, int dstOffset, CharSequence s, int start, int end) {
        final StringBuilder expected = new StringBuilder(sb).insert(dstOffset, s, start, end);
        try { final StringBuilder taintResult = taintImpl.insert_CharSequenceImpl(sb, dstOffset, s, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_StringImpl(StringBuilder sb, int dstOffset, String s, int start, int end) {
        final StringBuilder expected = new StringBuilder(sb).insert(dstOffset, s, start, end);
        try { final StringBuilder taintResult = taintImpl.insert_StringImpl(sb, dstOffset, s, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_StringBuilderImpl(StringBuilder sb, int dstOffset, StringBuilder s, int start, int end) {
        final StringBuilder expected = new StringBuilder(sb).insert(dstOffset, s, start, end);
        try { final StringBuilder taintResult = taintImpl.insert_StringBuilderImpl(sb, dstOffset, s, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_StringBufferImpl(StringBuilder sb, int dstOffset, StringBuffer s, int start, int end) {
        final StringBuilder expected = new StringBuilder(sb).insert(dstOffset, s, start, end);
        try { final StringBuilder taintResult = taintImpl.insert_StringBufferImpl(sb, dstOffset, s, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_booleanImpl(StringBuilder sb, int index, boolean b) {
        final StringBuilder expected = new StringBuilder(sb).insert(index, b);
        try { final StringBuilder taintResult = taintImpl.insert_booleanImpl(sb, index, b); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_charImpl(StringBuilder sb, int index, char c) {
        final StringBuilder expected = new StringBuilder(sb).insert(index, c);
        try { final StringBuilder taintResult = taintImpl.insert_charImpl(sb, index, c); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_intImpl(StringBuilder sb, int index, int i) {
        final StringBuilder expected = new StringBuilder(sb).insert(index, i);
        try { final StringBuilder taintResult = taintImpl.insert_intImpl(sb, index, i); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_longImpl(StringBuilder sb, int index, long lng) {
        final StringBuilder expected = new StringBuilder(sb).insert(index, lng);
        try { final StringBuilder taintResult = taintImpl.insert_longImpl(sb, index, lng); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_floatImpl(StringBuilder sb, int index, float f) {
        final StringBuilder expected = new StringBuilder(sb).insert(index, f);
        try { final StringBuilder taintResult = taintImpl.insert_floatImpl(sb, index, f); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder insert_doubleImpl(StringBuilder sb, int index, double d) {
        final StringBuilder expected = new StringBuilder(sb).insert(index, d);
        try { final StringBuilder taintResult = taintImpl.insert_doubleImpl(sb, index, d); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuilder reverseImpl(StringBuilder sb) {
        final StringBuilder expected = new StringBuilder(sb).reverse();
        try { final StringBuilder taintResult = taintImpl.reverseImpl(sb); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    public final String toStringImpl(StringBuilder sb) {
        final String expected = sb.toString();
        try { final String taintResult = taintImpl.toStringImpl(sb); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final String substringImpl(StringBuilder sb, int start, int end) {
        final String expected = sb.substring(start, end);
        try { final String taintResult = taintImpl.substringImpl(sb, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final CharSequence subSequenceImpl(StringBuilder sb, int start, int end) {
        final CharSequence expected = sb.subSequence(start, end);
        try { final CharSequence taintResult = taintImpl.subSequenceImpl(sb, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final String substringImpl(StringBuilder sb, int start) {
        final String expected = sb.substring(start);
        try { final String taintResult = taintImpl.substringImpl(sb, start); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final void setCharAtImpl(StringBuilder sb, int index, char ch) {
        final StringBuilder expected = new StringBuilder(sb);
        expected.setCharAt(index, ch);
        try { taintImpl.setCharAtImpl(sb, index, ch); TaintDebugger.testEquals(expected, sb); }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final void setLengthImpl(StringBuilder sb, int newLength) {
        final StringBuilder expected = new StringBuilder(sb);
        expected.setLength(newLength);
        try { taintImpl.setLengthImpl(sb, newLength); TaintDebugger.testEquals(expected, sb); }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final void trimToSizeImpl(StringBuilder sb) {
        final StringBuilder expected = new StringBuilder(sb);
        expected.trimToSize();
        try { taintImpl.trimToSizeImpl(sb); TaintDebugger.testEquals(expected, sb); }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final void getCharsImpl(StringBuilder sb, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        final char[] expected = dst.clone();
        sb.getChars(srcBegin, srcEnd, expected, dstBegin);
        try { taintImpl.getCharsImpl(sb, srcBegin, srcEnd, dst, dstBegin); TaintDebugger.testEquals(CharBuffer.wrap(expected), CharBuffer.wrap(dst)); }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

}
