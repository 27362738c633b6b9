package valvirel.core.tainting;

import java.nio.CharBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.trampolines.FastStringBufferTrampoline;

/**
 * Checks the results of a CommonStringBufferTrampolineImpl against plain java.lang.StringBuffer
 */
public class TestStringBufferTrampolineImpl extends FastStringBufferTrampoline
{
    /**
     * Stays null until test() is called, and every cross-checked method dereferences it inside its
     * try block.
     */
    CommonStringBufferTrampolineImpl taintImpl;

    /**
     * Construction fails the self-test unless the inherited getImpl() already returns this very
     * instance.
     */
    public TestStringBufferTrampolineImpl() {
        if(getImpl() != this) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }
        ConsoleLogger.warning("tainted java.lang.StringBuffer testing is enabled");
    }

    /**
     * Binds the implementation under test. It may be bound only once, and a second call fails the
     * self-test.
     */
    public final void test(CommonStringBufferTrampolineImpl taintImpl) {
        if(this.taintImpl != null) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }
        this.taintImpl = taintImpl;
    }

    /*
     * Every cross-checked method follows the same order, as in TestStringTrampolineImpl. The plain
     * result is computed first, on a copy of the StringBuffer for an operation that changes it, and
     * outside the try, so an exception from java.lang.StringBuffer reaches the caller unchanged and the
     * tainted implementation is never called. After that, any Throwable from the tainted call or
     * from the comparison is passed to testFailed and thrown. On success the tainted result is
     * returned.
     */

    @Override
    protected final StringBuffer append_StringImpl(StringBuffer sb, String str) {
        final StringBuffer expected = new StringBuffer(sb).append(str);
        try { final StringBuffer taintResult = taintImpl.append_StringImpl(sb, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_StringBuilderImpl(StringBuffer sb, StringBuilder str) {
        final StringBuffer expected = new StringBuffer(sb).append(str);
        try { final StringBuffer taintResult = taintImpl.append_StringBuilderImpl(sb, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_StringBufferImpl(StringBuffer sb, StringBuffer str) {
        final StringBuffer expected = new StringBuffer(sb).append(str);
        try { final StringBuffer taintResult = taintImpl.append_StringBufferImpl(sb, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_CharSequenceImpl(StringBuffer sb, CharSequence str) {
        final StringBuffer expected = new StringBuffer(sb).append(str);
        try { final StringBuffer taintResult = taintImpl.append_CharSequenceImpl(sb, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_CharSequenceImpl(StringBuffer sb, CharSequence str, int start, int end) {
        final StringBuffer expected = new StringBuffer(sb).append(str, start, end);
        try { final StringBuffer taintResult = taintImpl.append_CharSequenceImpl(sb, str, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_StringImpl(StringBuffer sb, String str, int start, int end) {
        final StringBuffer expected = new StringBuffer(sb).append(str, start, end);
        try { final StringBuffer taintResult = taintImpl.append_StringImpl(sb, str, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_StringBuilderImpl(StringBuffer sb, StringBuilder str, int start, int end) {
        final StringBuffer expected = new StringBuffer(sb).append(str, start, end);
        try { final StringBuffer taintResult = taintImpl.append_StringBuilderImpl(sb, str, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_StringBufferImpl(StringBuffer sb, StringBuffer str, int start, int end) {
        final StringBuffer expected = new StringBuffer(sb).append(str, start, end);
        try { final StringBuffer taintResult = taintImpl.append_StringBufferImpl(sb, str, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_charArrayImpl(StringBuffer sb, char[] str) {
        final StringBuffer expected = new StringBuffer(sb).append(str);
        try { final StringBuffer taintResult = taintImpl.append_charArrayImpl(sb, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_charArrayImpl(StringBuffer sb, char[] str, int offset, int len) {
        final StringBuffer expected = new StringBuffer(sb).append(str, offset, len);
        try { final StringBuffer taintResult = taintImpl.append_charArrayImpl(sb, str, offset, len); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_booleanImpl(StringBuffer sb, boolean b) {
        final StringBuffer expected = new StringBuffer(sb).append(b);
        try { final StringBuffer taintResult = taintImpl.append_booleanImpl(sb, b); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_charImpl(StringBuffer sb, char c) {
        final StringBuffer expected = new StringBuffer(sb).append(c);
        try { final StringBuffer taintResult = taintImpl.append_charImpl(sb, c); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_intImpl(StringBuffer sb, int i) {
        final StringBuffer expected = new StringBuffer(sb).append(i);
        try { final StringBuffer taintResult = taintImpl.append_intImpl(sb, i); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_longImpl(StringBuffer sb, long lng) {
        final StringBuffer expected = new StringBuffer(sb).append(lng);
        try { final StringBuffer taintResult = taintImpl.append_longImpl(sb, lng); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_floatImpl(StringBuffer sb, float f) {
        final StringBuffer expected = new StringBuffer(sb).append(f);
        try { final StringBuffer taintResult = taintImpl.append_floatImpl(sb, f); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer append_doubleImpl(StringBuffer sb, double d) {
        final StringBuffer expected = new StringBuffer(sb).append(d);
        try { final StringBuffer taintResult = taintImpl.append_doubleImpl(sb, d); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer appendCodePointImpl(StringBuffer sb, int codePoint) {
        final StringBuffer expected = new StringBuffer(sb).appendCodePoint(codePoint);
        try { final StringBuffer taintResult = taintImpl.appendCodePointImpl(sb, codePoint); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer deleteImpl(StringBuffer sb, int start, int end) {
        final StringBuffer expected = new StringBuffer(sb).delete(start, end);
        try { final StringBuffer taintResult = taintImpl.deleteImpl(sb, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer deleteCharAtImpl(StringBuffer sb, int index) {
        final StringBuffer expected = new StringBuffer(sb).deleteCharAt(index);
        try { final StringBuffer taintResult = taintImpl.deleteCharAtImpl(sb, index); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer replace_StringImpl(StringBuffer sb, int start, int end, String str) {
        final StringBuffer expected = new StringBuffer(sb).replace(start, end, str);
        try { final StringBuffer taintResult = taintImpl.replace_StringImpl(sb, start, end, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_charArrayImpl(StringBuffer sb, int index, char[] str, int offset, int len) {
        final StringBuffer expected = new StringBuffer(sb).insert(index, str, offset, len);
        try { final StringBuffer taintResult = taintImpl.insert_charArrayImpl(sb, index, str, offset, len); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_StringImpl(StringBuffer sb, int offset, String str) {
        final StringBuffer expected = new StringBuffer(sb).insert(offset, str);
        try { final StringBuffer taintResult = taintImpl.insert_StringImpl(sb, offset, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_charArrayImpl(StringBuffer sb, int offset, char[] str) {
        final StringBuffer expected = new StringBuffer(sb).insert(offset, str);
        try { final StringBuffer taintResult = taintImpl.insert_charArrayImpl(sb, offset, str); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_CharSequenceImpl(StringBuffer sb, int dstOffset, CharSequence s) {
        final StringBuffer expected = new StringBuffer(sb).insert(dstOffset, s);
        try { final StringBuffer taintResult = taintImpl.insert_CharSequenceImpl(sb, dstOffset, s); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_StringBuilderImpl(StringBuffer sb, int dstOffset, StringBuilder s) {
        final StringBuffer expected = new StringBuffer(sb).insert(dstOffset, s);
        try { final StringBuffer taintResult = taintImpl.insert_StringBuilderImpl(sb, dstOffset, s); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_StringBufferImpl(StringBuffer sb, int dstOffset, StringBuffer s) {
        final StringBuffer expected = new StringBuffer(sb).insert(dstOffset, s);
        try { final StringBuffer taintResult = taintImpl.insert_StringBufferImpl(sb, dstOffset, s); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_CharSequenceImpl(StringBuffer sb, int dstOffset, CharSequence s, int start, int end) {
        final StringBuffer expected = new StringBuffer(sb).insert(dstOffset, s, start, end);
        try { final StringBuffer taintResult = taintImpl.insert_CharSequenceImpl(sb, dstOffset, s, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_StringImpl(StringBuffer sb, int dstOffset, String s, int start, int end) {
        final StringBuffer expected = new StringBuffer(sb).insert(dstOffset, s, start, end);
        try { final StringBuffer taintResult = taintImpl.insert_StringImpl(sb, dstOffset, s, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_StringBuilderImpl(StringBuffer sb, int dstOffset, StringBuilder s, int start, int end) {
        final StringBuffer expected = new StringBuffer(sb).insert(dstOffset, s, start, end);
        try { final StringBuffer taintResult = taintImpl.insert_StringBuilderImpl(sb, dstOffset, s, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_StringBufferImpl(StringBuffer sb, int dstOffset, StringBuffer s, int start, int end) {
        final StringBuffer expected = new StringBuffer(sb).insert(dstOffset, s, start, end);
        try { final StringBuffer taintResult = taintImpl.insert_StringBufferImpl(sb, dstOffset, s, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_booleanImpl(StringBuffer sb, int index, boolean b) {
        final StringBuffer expected = new StringBuffer(sb).insert(index, b);
        try { final StringBuffer taintResult = taintImpl.insert_booleanImpl(sb, index, b); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_charImpl(StringBuffer sb, int index, char c) {
        final StringBuffer expected = new StringBuffer(sb).insert(index, c);
        try { final StringBuffer taintResult = taintImpl.insert_charImpl(sb, index, c); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_intImpl(StringBuffer sb, int index, int i) {
        final StringBuffer expected = new StringBuffer(sb).insert(index, i);
        try { final StringBuffer taintResult = taintImpl.insert_intImpl(sb, index, i); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_longImpl(StringBuffer sb, int index, long lng) {
        final StringBuffer expected = new StringBuffer(sb).insert(index, lng);
        try { final StringBuffer taintResult = taintImpl.insert_longImpl(sb, index, lng); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_floatImpl(StringBuffer sb, int index, float f) {
        final StringBuffer expected = new StringBuffer(sb).insert(index, f);
        try { final StringBuffer taintResult = taintImpl.insert_floatImpl(sb, index, f); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer insert_doubleImpl(StringBuffer sb, int index, double d) {
        final StringBuffer expected = new StringBuffer(sb).insert(index, d);
        try { final StringBuffer taintResult = taintImpl.insert_doubleImpl(sb, index, d); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final StringBuffer reverseImpl(StringBuffer sb) {
        final StringBuffer expected = new StringBuffer(sb).reverse();
        try { final StringBuffer taintResult = taintImpl.reverseImpl(sb); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final String toStringImpl(StringBuffer sb) {
        final String expected = sb.toString();
        try { final String taintResult = taintImpl.toStringImpl(sb); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final String substringImpl(StringBuffer sb, int start, int end) {
        final String expected = sb.substring(start, end);
        try { final String taintResult = taintImpl.substringImpl(sb, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final CharSequence subSequenceImpl(StringBuffer sb, int start, int end) {
        final CharSequence expected = sb.subSequence(start, end);
        try { final CharSequence taintResult = taintImpl.subSequenceImpl(sb, start, end); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final String substringImpl(StringBuffer sb, int start) {
        final String expected = sb.substring(start);
        try { final String taintResult = taintImpl.substringImpl(sb, start); TaintDebugger.testEquals(expected, taintResult); return taintResult; }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final void setCharAtImpl(StringBuffer sb, int index, char ch) {
        final StringBuffer expected = new StringBuffer(sb);
        expected.setCharAt(index, ch);
        try { taintImpl.setCharAtImpl(sb, index, ch); TaintDebugger.testEquals(expected, sb); }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final void setLengthImpl(StringBuffer sb, int newLength) {
        final StringBuffer expected = new StringBuffer(sb);
        expected.setLength(newLength);
        try { taintImpl.setLengthImpl(sb, newLength); TaintDebugger.testEquals(expected, sb); }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final void trimToSizeImpl(StringBuffer sb) {
        final StringBuffer expected = new StringBuffer(sb);
        expected.trimToSize();
        try { taintImpl.trimToSizeImpl(sb); TaintDebugger.testEquals(expected, sb); }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

    @Override
    protected final void getCharsImpl(StringBuffer sb, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        final char[] expected = dst.clone();
        sb.getChars(srcBegin, srcEnd, expected, dstBegin);
        try { taintImpl.getCharsImpl(sb, srcBegin, srcEnd, dst, dstBegin); TaintDebugger.testEquals(CharBuffer.wrap(expected), CharBuffer.wrap(dst)); }
        catch(Throwable t) { throw TaintDebugger.testFailed(t); }
    }

}
