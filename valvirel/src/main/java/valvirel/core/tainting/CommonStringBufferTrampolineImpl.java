/*
 * Keeps a per-character taint array in step with a StringBuffer across the overridden buffer
 * operations. Each mutating method first lets ENSURE_CAPACITY_CALLER prepare the buffer when one
 * exists, then runs the real StringBuffer operation, then applies the matching change to the
 * buffer's TaintData array through the static helpers at the bottom (append, insert,
 * deleteTaintData, clear, resize). The taint array follows the buffer's capacity, so helpers read
 * self.capacity() after the operation, and a helper that gets a new array back installs it with
 * TaintBackend.setTaintData. Methods that return a String copy the matching slice of entries onto
 * it, and reverse moves entries along with their characters.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.utils.StringUtils;

public final class CommonStringBufferTrampolineImpl extends FastStringBufferTrampoline {

    /**
     * Null when TaintStore reports object-header tracing, and every ensureCapacity step below is
     * then skipped; otherwise it is built once from the StringBuffer field offsets in StringUtils.
     */
    private static final EnsureCapacityCaller ENSURE_CAPACITY_CALLER;
    static {
        if (TaintStore.isUsingObjectHeaderTracing()) {
            ENSURE_CAPACITY_CALLER = null;
        } else {
            // Char-coded strings have no coder field, so the char variant is given 0L for that
            // offset, while the byte variant also receives the coder offset.
            ENSURE_CAPACITY_CALLER = StringUtils.CHAR_CODED_STRING ?
                    new CharEnsureCapacityCaller(StringUtils.STRING_BUFFER_VALUE_OFFSET, StringUtils.STRING_BUFFER_COUNT_OFFSET,
                            0L) : new ByteEnsureCapacityCaller(StringUtils.STRING_BUFFER_VALUE_OFFSET,
                    StringUtils.STRING_BUFFER_COUNT_OFFSET, StringUtils.STRING_BUFFER_CODER_OFFSET);
        }
    }

    public CommonStringBufferTrampolineImpl() {
        // When the current impl is a test implementation, it gets to run its test against this
        // instance during construction.
        if (getImpl() instanceof TestStringBufferTrampolineImpl) ((TestStringBufferTrampolineImpl) getImpl()).test(this);
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer self, String str) {
        // Runs with the same argument before the append. oldLen must be read before self.append,
        // because it is the index where the new characters start, e.g. 5 for a buffer holding 5
        // chars.
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, self);
        int oldLen = self.length();

        self.append(str);

        int appendLen = str.length();
        // An empty append needs no taint work; otherwise str's entries 0..appendLen-1 go to
        // positions oldLen onward, so appending 3 chars to a 5-char buffer fills positions 5 to 7.
        if (appendLen > 0) append(str, 0, self, oldLen, appendLen);

        return self;
    }

    /**
     * Same flow as the String overload, with taint read from the source StringBuffer.
     */
    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer self, StringBuffer str) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, self);
        int oldLen = self.length();

        self.append(str);

        int appendLen = str.length();
        if (appendLen > 0) append(str, 0, self, oldLen, appendLen);

        return self;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer self, CharSequence s) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(s, self);
        self.append(s);
        // No taint is looked up for a generic CharSequence, so only resize runs, bringing the
        // array up to any new capacity.
        resize(self);

        return self;
    }

    /**
     * Same flow as the String overload, with taint read from the source StringBuilder.
     */
    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer self, StringBuilder str) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, self);
        int oldLen = self.length();

        self.append(str);

        int appendLen = str.length();
        if (appendLen > 0) append(str, 0, self, oldLen, appendLen);

        return self;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer self, CharSequence s, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(s, start, end, self);

        self.append(s, start, end);

        // end - start is the number of chars added; when it is zero the capacity cannot have
        // changed, so resize is skipped.
        if (end - start > 0) resize(self);

        return self;
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer self, String str, int offset, int len) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, offset, len, self);
        int oldLen = self.length();

        self.append(str, offset, len);

        // offset and len reach append as start and end indexes, so len - offset is the count
        // added: append(str, 2, 5) adds 3 chars and copies str's entries 2 to 4 to position
        // oldLen.
        if (len - offset > 0) append(str, offset, self, oldLen, len - offset);

        return self;
    }

    /**
     * Same start/end reading of offset and len as the String range overload.
     */
    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer self, StringBuilder str, int offset, int len) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, offset, len, self);
        int oldLen = self.length();

        self.append(str, offset, len);

        if (len - offset > 0) append(str, offset, self, oldLen, len - offset);

        return self;
    }

    /**
     * Same start/end reading of offset and len as the String range overload.
     */
    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer self, StringBuffer str, int offset, int len) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, offset, len, self);
        int oldLen = self.length();

        self.append(str, offset, len);

        if (len - offset > 0) append(str, offset, self, oldLen, len - offset);

        return self;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer self, char[] str) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, self);
        int oldLen = self.length();

        self.append(str);

        int appendLen = str.length;
        if (appendLen > 0) append(str, 0, self, oldLen, appendLen);

        return self;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer self, char[] str, int offset, int len) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, offset, len, self);
        int oldLen = self.length();

        self.append(str, offset, len);

        // The char[] overload takes a true offset and count, so len itself is the number of chars
        // added, unlike the String range overloads.
        int appendLen = len;
        if (appendLen > 0) append(str, offset, self, oldLen, appendLen);

        return self;
    }

    @Override
    protected StringBuffer append_booleanImpl(StringBuffer self, boolean b) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(b, self);
        self.append(b);
        // A primitive carries no taint, so the appended text stays untainted and only capacity
        // growth has to be followed.
        resize(self);

        return self;
    }

    @Override
    protected StringBuffer append_charImpl(StringBuffer self, char c) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(c, self);
        self.append(c);
        // As with boolean, only capacity growth is followed.
        resize(self);

        return self;
    }

    @Override
    protected StringBuffer append_intImpl(StringBuffer self, int i) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(i, self);
        self.append(i);
        // The digits of the int are untainted; only capacity growth is followed.
        resize(self);

        return self;
    }

    @Override
    protected StringBuffer append_longImpl(StringBuffer self, long lng) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(lng, self);
        self.append(lng);
        resize(self);

        return self;
    }

    @Override
    protected StringBuffer append_floatImpl(StringBuffer self, float f) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(f, self);
        self.append(f);
        resize(self);

        return self;
    }

    @Override
    protected StringBuffer append_doubleImpl(StringBuffer self, double d) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(d, self);
        self.append(d);
        resize(self);

        return self;
    }

    @Override
    protected StringBuffer appendCodePointImpl(StringBuffer self, int codePoint) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(codePoint, self);
        self.appendCodePoint(codePoint);
        // A code point adds one or two chars, but resize depends only on the capacity, so the
        // count is not needed.
        resize(self);

        return self;
    }

    @Override
    protected StringBuffer deleteImpl(StringBuffer self, int start, int end) {
        // Read before delete, since the clamp below needs the length the buffer had; delete runs
        // first, so a bad range throws before any taint change.
        int oldLen = self.length();

        self.delete(start, end);

        // delete accepts end past the length and stops there, so end is clamped before counting:
        // oldLen 10 and delete(3, 20) remove 7 entries starting at index 3.
        end = end > oldLen ? oldLen : end;
        int len = end - start;
        if (len > 0) deleteTaintData(self, start, len);

        return self;
    }

    @Override
    protected StringBuffer deleteCharAtImpl(StringBuffer self, int index) {
        self.deleteCharAt(index);
        // deleteCharAt throws on a bad index before this line, so reaching it means exactly one
        // entry is removed.
        deleteTaintData(self, index, 1);

        return self;
    }

    @Override
    protected StringBuffer replace_StringImpl(StringBuffer self, int start, int end, String str) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, self);
        int oldLen = self.length();
        self.replace(start, end, str);
        // replace also caps end at the old length, so the tail shift below uses the clamped value.
        end = end > oldLen ? oldLen : end;

        TaintData[] dstTaintData = TaintBackend.getTaintData(self);
        TaintData[] insertTaintData = TaintBackend.getTaintData(str);
        // Nothing changes when neither the buffer nor the inserted string has taint.
        if (dstTaintData != null || insertTaintData != null) {
            int newCapacity = self.capacity();
            int insertLen = str.length();
            // The old tail [end, oldLen) moves to just after the inserted text: oldLen 10 and
            // replace(2, 5, "abcdefg") give shiftFrom 9 and shiftLen 5, moving entries 5..9 to
            // 9..13.
            int shiftFrom = start + insertLen;
            int shiftLen = oldLen - end;
            TaintData[] newDstTaintData = TaintBackend.copy(dstTaintData, end, dstTaintData, shiftFrom, shiftLen, newCapacity);
            if (newDstTaintData != null) dstTaintData = newDstTaintData;
            // When the new text is shorter than the replaced range the tail moved left, leaving
            // stale entries behind it; replace(2, 8, "x") on 10 chars moves 8..9 to 3..4 and then
            // nulls everything from 5 up to capacity.
            if (shiftFrom < end) TaintBackend.fill(dstTaintData, shiftFrom + shiftLen, newCapacity - (shiftFrom + shiftLen), null);
            // str's entries are then written over positions start to start + insertLen - 1.
            TaintBackend.copy(insertTaintData, 0, dstTaintData, start, insertLen, newCapacity);

            // The array returned by the first copy received every later write, and it is attached
            // to the buffer only now.
            if (newDstTaintData != null) TaintBackend.setTaintData(self, newDstTaintData);
        }

        return self;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer self, int dstOffset, char[] src, int srcOffset, int len) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(src, srcOffset, len, self);

        self.insert(dstOffset, src, srcOffset, len);

        int insertLen = len;
        // len counts chars, so it is the gap opened at dstOffset and filled from src's entries
        // starting at srcOffset.
        if (insertLen > 0) insert(src, srcOffset, self, dstOffset, insertLen);

        return self;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer self, int dstOffset, CharSequence str) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, self);

        int oldLen = self.length();
        self.insert(dstOffset, str);

        // Measured from the length change, since a null CharSequence inserts the four chars of
        // "null"; the source is not looked up for taint, so an empty gap is opened.
        int insertLen = self.length() - oldLen;
        if (insertLen > 0) insert(self, dstOffset, insertLen);

        return self;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer self, int dstOffset, String str) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, self);

        self.insert(dstOffset, str);

        int insertLen = str.length();
        // Entries from dstOffset shift right by insertLen and str's entries fill the gap.
        if (insertLen > 0) insert(str, 0, self, dstOffset, insertLen);

        return self;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer self, int dstOffset, StringBuilder str) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, self);

        self.insert(dstOffset, str);

        int insertLen = str.length();
        if (insertLen > 0) insert(str, 0, self, dstOffset, insertLen);

        return self;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer self, int dstOffset, StringBuffer str) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, self);

        self.insert(dstOffset, str);

        int insertLen = str.length();
        if (insertLen > 0) insert(str, 0, self, dstOffset, insertLen);

        return self;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer self, int dstOffset, char[] src) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(src, self);

        self.insert(dstOffset, src);

        int insertLen = src.length;
        if (insertLen > 0) insert(src, 0, self, dstOffset, insertLen);

        return self;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer self, int dstOffset, CharSequence str, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, self);

        self.insert(dstOffset, str, start, end);

        int insertLen = end - start;
        // A generic CharSequence opens an empty gap of end - start entries, e.g. 3 for start 2 and
        // end 5.
        if (insertLen > 0) insert(self, dstOffset, insertLen);

        return self;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer self, int dstOffset, String str, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, self);

        self.insert(dstOffset, str, start, end);

        int insertLen = end - start;
        // start and end select the source range, so str's entries from start land at dstOffset.
        if (insertLen > 0) insert(str, start, self, dstOffset, insertLen);

        return self;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer self, int dstOffset, StringBuilder str, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, self);

        self.insert(dstOffset, str, start, end);

        int insertLen = end - start;
        if (insertLen > 0) insert(str, start, self, dstOffset, insertLen);

        return self;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer self, int dstOffset, StringBuffer str, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, self);

        self.insert(dstOffset, str, start, end);

        int insertLen = end - start;
        if (insertLen > 0) insert(str, start, self, dstOffset, insertLen);

        return self;
    }

    @Override
    protected StringBuffer insert_booleanImpl(StringBuffer self, int dstOffset, boolean b) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(b, self);
        int oldLen = self.length();
        self.insert(dstOffset, b);

        // The inserted text length depends on the value ("true" is 4 chars, "false" 5), so it is
        // taken from the length change, and the gap stays untainted.
        insert(self, dstOffset, self.length() - oldLen);

        return self;
    }

    @Override
    protected StringBuffer insert_charImpl(StringBuffer self, int dstOffset, char c) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(c, self);

        self.insert(dstOffset, c);

        // A char always inserts one position, so the gap has a fixed size of 1.
        insert(self, dstOffset, 1);

        return self;
    }

    @Override
    protected StringBuffer insert_intImpl(StringBuffer self, int dstOffset, int i) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(i, self);
        int oldLen = self.length();
        self.insert(dstOffset, i);

        // Length comes from the change because digit count varies, e.g. -123 adds 4.
        insert(self, dstOffset, self.length() - oldLen);

        return self;
    }

    @Override
    protected StringBuffer insert_longImpl(StringBuffer self, int dstOffset, long lng) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(lng, self);
        int oldLen = self.length();
        self.insert(dstOffset, lng);

        insert(self, dstOffset, self.length() - oldLen);

        return self;
    }

    @Override
    protected StringBuffer insert_floatImpl(StringBuffer self, int dstOffset, float f) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(f, self);
        int oldLen = self.length();
        self.insert(dstOffset, f);

        insert(self, dstOffset, self.length() - oldLen);

        return self;
    }

    @Override
    protected StringBuffer insert_doubleImpl(StringBuffer self, int dstOffset, double d) {
        if (ENSURE_CAPACITY_CALLER != null) ENSURE_CAPACITY_CALLER.ensureCapacity(d, self);
        int oldLen = self.length();
        self.insert(dstOffset, d);

        insert(self, dstOffset, self.length() - oldLen);

        return self;
    }

    @Override
    protected StringBuffer reverseImpl(StringBuffer self) {
        // An untainted buffer reverses through the normal method; otherwise chars and entries are
        // swapped by hand in the raw value array.
        TaintData[] taintData = TaintBackend.getTaintData(self);

        if (taintData == null) return self.reverse();
        else if (StringUtils.CHAR_CODED_STRING) return reverseImplChar(self, taintData);
        else {
            // For byte storage the coder decides whether each char takes one byte (Latin-1) or two
            // (UTF-16).
            return StringUtils.isLatin1Coded(self) ? reverseImplLatin1(self, taintData)
                    : reverseImplUtf16(self, taintData);
        }
    }

    /**
     * Reverses UTF-16 coded bytes in place together with the taint entries, then repairs surrogate
     * pairs that the reversal flipped.
     */
    private static StringBuffer reverseImplUtf16(StringBuffer self, TaintData[] taintData) {
        int count = StringUtils.getCount(self);
        byte[] value = StringUtils.getByteValue(self);

        boolean hasSurrogates = false;
        // Pairs j and n - j are swapped from the middle outward: count 5 gives n 4 and swaps (1,3)
        // then (0,4); count 0 gives j = -1 and no swaps.
        int n = count - 1;
        for (int j = (n-1) >> 1; j >= 0; j--) {
            int k = n - j;
            char cj = StringUtils.getUtf16Char(value, j);
            char ck = StringUtils.getUtf16Char(value, k);

            // Records whether any surrogate was seen, so the repair pass runs only when it can
            // find something.
            if (!hasSurrogates) hasSurrogates = cj >= Character.MIN_SURROGATE && cj <= Character.MAX_SURROGATE
                    || ck >= Character.MIN_SURROGATE && ck <= Character.MAX_SURROGATE;

            StringUtils.putUtf16Char(value, j, ck);
            StringUtils.putUtf16Char(value, k, cj);

            // Entries swap with their chars, so each stays on the character it describes.
            TaintData t = taintData[j];
            taintData[j] = taintData[k];
            taintData[k] = t;
        }

        // swap reversed surrogate pairs back into high/low order
        if (hasSurrogates) {
            for (int i = 0; i < count - 1; i++) {
                char c2 = StringUtils.getUtf16Char(value, i);
                if (Character.isLowSurrogate(c2)) {
                    char c1 = StringUtils.getUtf16Char(value, i + 1);
                    if (Character.isHighSurrogate(c1)) {
                        StringUtils.putUtf16Char(value, i++, c1);
                        StringUtils.putUtf16Char(value, i, c2);

                        // The entries of the restored pair swap too; i was advanced by the first
                        // put, so the pair now sits at i-1 and i, and the loop skips past it.
                        TaintData t = taintData[i-1];
                        taintData[i-1] = taintData[i];
                        taintData[i] = t;
                    }
                }
            }
        }

        return self;
    }

    /**
     * Latin-1 bytes cannot hold surrogates, so one swap pass over chars and entries is enough.
     */
    private static StringBuffer reverseImplLatin1(StringBuffer self, TaintData[] taintData) {
        int count = StringUtils.getCount(self);
        byte[] value = StringUtils.getByteValue(self);

        boolean hasSurrogates = false;
        int n = count - 1;
        for (int j = (n-1) >> 1; j >= 0; j--) {
            int k = n - j;
            char cj = StringUtils.getLatin1Char(value, j);
            char ck = StringUtils.getLatin1Char(value, k);
            StringUtils.putLatin1Char(value, j, ck);
            StringUtils.putLatin1Char(value, k, cj);

            TaintData t = taintData[j];
            taintData[j] = taintData[k];
            taintData[k] = t;
        }

        return self;
    }

    /**
     * Same two passes as the UTF-16 variant, run directly on the char[] value.
     */
    private static StringBuffer reverseImplChar(StringBuffer self, TaintData[] taintData) {
        int count = StringUtils.getCount(self);
        char[] value = StringUtils.getCharValue(self);

        boolean hasSurrogates = false;
        int n = count - 1;
        for (int j = (n-1) >> 1; j >= 0; j--) {
            int k = n - j;
            char cj = value[j];
            char ck = value[k];

            if (!hasSurrogates) hasSurrogates = cj >= Character.MIN_SURROGATE && cj <= Character.MAX_SURROGATE
                    || ck >= Character.MIN_SURROGATE && ck <= Character.MAX_SURROGATE;

            value[j] = ck;
            value[k] = cj;

            TaintData t = taintData[j];
            taintData[j] = taintData[k];
            taintData[k] = t;
        }

        // swap reversed surrogate pairs back into high/low order
        if (hasSurrogates) {
            for (int i = 0; i < count - 1; i++) {
                char c2 = value[i];
                if (Character.isLowSurrogate(c2)) {
                    char c1 = value[i + 1];
                    if (Character.isHighSurrogate(c1)) {
                        value[i++] = c1;
                        value[i] = c2;

                        TaintData t = taintData[i-1];
                        taintData[i-1] = taintData[i];
                        taintData[i] = t;
                    }
                }
            }
        }

        return self;
    }

    @Override
    protected String toStringImpl(StringBuffer self) {
        String str = self.toString();

        int strLen = str.length();
        // Entries 0..strLen-1 go onto the new String; an empty result gets none.
        if (strLen > 0) copy(self, 0, strLen, str);

        return str;
    }

    @Override
    protected String substringImpl(StringBuffer self, int start, int end) {
        String str = self.substring(start, end);

        int len = end - start;
        // The string receives the buffer's entries from start, len of them; an empty range skips
        // this.
        if (len > 0) copy(self, start, len, str);

        return str;
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuffer self, int start, int end) {
        // StringBuffer.subSequence returns a substring, so the cast to String holds.
        String str = (String) self.subSequence(start, end);

        int len = end - start;
        if (len > 0) copy(self, start, len, str);

        return str;
    }

    @Override
    protected String substringImpl(StringBuffer self, int start) {
        // Uses the current length as end.
        return substring(self, start, self.length());
    }

    @Override
    protected void setCharAtImpl(StringBuffer self, int index, char c) {
        self.setCharAt(index, c);
        // The new char comes from a primitive with no taint, so its old entry is cleared.
        clear(self, index, 1);
    }

    @Override
    protected void setLengthImpl(StringBuffer self, int newLength) {
        int oldLen = self.length();
        self.setLength(newLength);
        // Only shrinking drops entries: going from 8 to 5 clears 3 entries from index 5. Growth
        // pads with '\0' and may raise the capacity, which the taint array then follows.
        if (newLength < oldLen) clear(self, newLength, oldLen - newLength);
        else resize(self);
    }

    @Override
    protected void trimToSizeImpl(StringBuffer self) {
        int oldCapacity = self.capacity();
        self.trimToSize();

        // The taint array follows capacity, so it is resized only when trimming changed it.
        if (self.capacity() != oldCapacity) resize(self);
    }

    @Override
    protected void getCharsImpl(StringBuffer self, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        // Taint for a char[] lives in the object-header trace cache; with no trace info the
        // destination has neither entries nor a snapshot.
        ObjectHeaderTraceCache.TraceInfo traceInfo = ObjectHeaderTraceCache.getTraceInfo(dst);
        TaintData[] dstTaintData = null;
        char[] snapshot = null;
        if (traceInfo != null) {
            dstTaintData = traceInfo.taintData;
            snapshot = (char[]) traceInfo.snapshot;
            // The snapshot, when present, receives the same chars as dst.
            if (snapshot != null) self.getChars(srcBegin, srcEnd, snapshot, dstBegin);
        }

        TaintData[] srcTaintData = TaintBackend.getTaintData(self);
        int n = srcEnd - srcBegin;

        if (srcTaintData == null) {
            // An untainted source copied into an untainted destination needs no record; a tainted
            // destination gets the overwritten range cleared.
            if (dstTaintData == null) return;
            else Arrays.fill(dstTaintData, dstBegin, dstBegin + n, null);
        } else {
            // A destination without taint gets an entries array the length of dst, then the n
            // source entries land at dstBegin.
            if (dstTaintData == null) dstTaintData = new TaintData[dst.length];
            System.arraycopy(srcTaintData, srcBegin, dstTaintData, dstBegin, n);
        }

        // Registers the entries together with the snapshot, which is null when the cache had none.
        TaintBackend.setTaintData(dst, dstTaintData, snapshot);
    }

    /* TAINT STORAGE MANAGEMENT METHODS */

    static void clear(StringBuffer self, int start, int len) {
        // Sets entries [start, start + len) to null and reports the change when tracing is on.
        TaintBackend.fill(TaintBackend.getTaintData(self), start, len, null);

        if (TaintDebugger.TRACE_TAINTING) TaintDebugger.traceUpdate(self);
    }

    static void copy(StringBuffer self, int start, int len, String dst) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(self);
        // The String gets the len entries starting at start; an untainted buffer leaves it without
        // any.
        if (srcTaintData != null) TaintBackend.setTaintDataDeprecated(dst, TaintBackend.copyOf(srcTaintData, start, len));
    }

    /**
     * Works only when either side has taint; two untainted sides leave the buffer without an
     * array.
     */
    static void insert(String src, int srcOffset, StringBuffer dst, int dstOffset, int len) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(dst);

        if (srcTaintData != null || dstTaintData != null)
            insertCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, len, dst.capacity(), dst);
    }

    static void insert(StringBuilder src, int srcOffset, StringBuffer dst, int dstOffset, int len) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(dst);

        if (srcTaintData != null || dstTaintData != null)
            insertCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, len, dst.capacity(), dst);
    }

    static void insert(StringBuffer src, int srcOffset, StringBuffer dst, int dstOffset, int len) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(dst);

        if (srcTaintData != null || dstTaintData != null)
            insertCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, len, dst.capacity(), dst);
    }

    static void insert(char[] src, int srcOffset, StringBuffer dst, int dstOffset, int len) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(dst);

        if (srcTaintData != null || dstTaintData != null)
            insertCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, len, dst.capacity(), dst);
    }

    /**
     * Opens an untainted gap of len entries at dstOffset; a buffer without taint needs nothing.
     */
    static void insert(StringBuffer dst, int dstOffset, int len) {
        TaintData[] dstTaintData = TaintBackend.getTaintData(dst);
        if (dstTaintData != null) insertCommon(null, 0, dstTaintData, dstOffset, len, dst.capacity(), dst);
    }

    /**
     * dstCapacity is read after the buffer operation, so the result matches the grown buffer. A
     * non-null result becomes dst's array; otherwise only the trace hook runs.
     */
    static void insertCommon(TaintData[] srcTaintData, int srcOffset, TaintData[] dstTaintData, int dstOffset, int len,
                             int dstCapacity, StringBuffer dst) {
        TaintData[] newTaintData = TaintBackend.insert(srcTaintData, srcOffset, dstTaintData, dstOffset, len, dstCapacity);

        if (newTaintData != null) TaintBackend.setTaintData(dst, newTaintData);
        else if (TaintDebugger.TRACE_TAINTING) TaintDebugger.traceUpdate(dst);
    }

    /**
     * Removes len entries at start against the current capacity; a non-null result replaces the
     * array.
     */
    static void deleteTaintData(StringBuffer self, int start, int len) {
        TaintData[] taintData = TaintBackend.getTaintData(self);
        if (taintData != null) {
            TaintData[] newTaintData = TaintBackend.delete(taintData, start, len, self.capacity());

            if (newTaintData != null) TaintBackend.setTaintData(self, newTaintData);
            else if (TaintDebugger.TRACE_TAINTING) TaintDebugger.traceUpdate(self);
        }
    }

    /**
     * A new array is installed only when TaintBackend.resize returns a different one, e.g. after
     * an append grew the capacity; the same array means only the trace hook runs.
     */
    static void resize(StringBuffer self) {
        TaintData[] taintData = TaintBackend.getTaintData(self);
        if (taintData != null) {
            TaintData[] newTaintData = TaintBackend.resize(taintData, self.capacity());

            if (newTaintData != taintData) TaintBackend.setTaintData(self, newTaintData);
            else if (TaintDebugger.TRACE_TAINTING) TaintDebugger.traceUpdate(self);
        }
    }

    /**
     * handleOffset is where reading starts in src and dstPosition where writing starts in self.
     */
    static void append(String src, int handleOffset, StringBuffer self, int dstPosition, int len) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(self);

        if (srcTaintData != null || dstTaintData != null)
            appendCommon(srcTaintData, handleOffset, dstTaintData, dstPosition, len, self.capacity(), self);
    }

    static void append(StringBuffer src, int handleOffset, StringBuffer self, int dstPosition, int len) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(self);

        if (srcTaintData != null || dstTaintData != null)
            appendCommon(srcTaintData, handleOffset, dstTaintData, dstPosition, len, self.capacity(), self);
    }

    static void append(StringBuilder src, int handleOffset, StringBuffer self, int dstPosition, int len) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(self);

        if (srcTaintData != null || dstTaintData != null)
            appendCommon(srcTaintData, handleOffset, dstTaintData, dstPosition, len, self.capacity(), self);
    }

    static void append(char[] src, int handleOffset, StringBuffer self, int dstPosition, int len) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(self);

        if (srcTaintData != null || dstTaintData != null)
            appendCommon(srcTaintData, handleOffset, dstTaintData, dstPosition, len, self.capacity(), self);
    }

    /**
     * Copies len entries from dataToInsert at dataOffset to position onward, sized to self's
     * current capacity; a non-null result becomes self's array.
     */
    static void appendCommon(TaintData[] dataToInsert, int dataOffset, TaintData[] taintData, int position, int len,
                             int newCapacity, StringBuffer self) {
        TaintData[] newTaintData = TaintBackend.copy(dataToInsert, dataOffset, taintData, position, len, self.capacity());

        if (newTaintData != null) TaintBackend.setTaintData(self, newTaintData);
        else if (TaintDebugger.TRACE_TAINTING) TaintDebugger.traceUpdate(self);
    }
}
