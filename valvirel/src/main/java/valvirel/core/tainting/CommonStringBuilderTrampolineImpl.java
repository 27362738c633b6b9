/*
 * Keeps a per-character TaintData array alongside each StringBuilder so that taint marks follow
 * characters through append, insert, delete, replace, reverse and extraction into Strings or char
 * arrays. Each override first runs the real StringBuilder operation, then adjusts the taint array
 * using lengths or offsets taken before and after it, through the static helpers append, insert,
 * deleteTaintData, clear, copy and resize. Taint arrays are sized from builder.capacity(), and a
 * new array returned by TaintBackend is re-attached with setTaintData. An optional
 * EnsureCapacityCaller, chosen once at class load, runs before most growing operations.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.utils.StringUtils;

public final class CommonStringBuilderTrampolineImpl extends FastStringBuilderTrampoline
{
    /**
     * Null when TaintStore uses object header tracing; otherwise it is built from the builder's
     * value and count field offsets. It is called with the incoming argument and the builder
     * before the real append, insert or replace runs.
     */
    private static final EnsureCapacityCaller ENSURE_CAPACITY_CALLER;

    static {
        EnsureCapacityCaller caller = null;

        // Header tracing is checked first, so it overrides the choice between the char and byte
        // encodings below.
        if (TaintStore.isUsingObjectHeaderTracing()) {
            caller = null;
        }
        else if (StringUtils.CHAR_CODED_STRING) {
            // Char-coded builders store UTF-16 chars directly and have no coder field to read, so
            // 0L fills the coder offset slot.
            caller = new CharEnsureCapacityCaller(
                    StringUtils.STRING_BUILDER_VALUE_OFFSET,
                    StringUtils.STRING_BUILDER_COUNT_OFFSET,
                    0L
            );
        }
        else {
            // Byte-coded builders also pass the coder offset, which tells whether the value bytes
            // hold Latin-1 or UTF-16 text.
            caller = new ByteEnsureCapacityCaller(
                    StringUtils.STRING_BUILDER_VALUE_OFFSET,
                    StringUtils.STRING_BUILDER_COUNT_OFFSET,
                    StringUtils.STRING_BUILDER_CODER_OFFSET
            );
        }
        
        ENSURE_CAPACITY_CALLER = caller;
    }

    /**
     * If the trampoline's current impl is a TestStringBuilderTrampolineImpl, it receives this new
     * instance; otherwise construction has no side effect.
     */
    public CommonStringBuilderTrampolineImpl() {
        if (getImpl() instanceof TestStringBuilderTrampolineImpl) {
            ((TestStringBuilderTrampolineImpl) getImpl()).test(this);
        }
    }

    /**
     * The length before the append is where the new characters start. For example, builder "ab"
     * plus "xyz" gives count 2 and cnt 3, so source marks 0..2 land in slots 2..4. An empty source
     * skips all taint work.
     */
    @Override
    protected StringBuilder append_StringImpl(StringBuilder builder, String str) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }

        // This must be read before builder.append, because afterwards the length already includes
        // the appended text.
        int count = builder.length();
        builder.append(str);
        int cnt = str.length();
        if (cnt > 0) {
            append(str, 0, builder, count, cnt);
        }
        
        return builder;
    }

    /**
     * This follows the same pattern as the String append. Source marks come from the
     * StringBuffer's own taint array, looked up by TaintBackend.
     */
    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer sb) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sb, builder);
        }

        int count = builder.length();
        builder.append(sb);
        int cnt = sb.length();
        if (cnt > 0) {
            append(sb, 0, builder, count, cnt);
        }

        return builder;
    }

    /**
     * No source marks are read for an arbitrary CharSequence. Only resize runs, which brings the
     * taint array up to the builder's possibly larger capacity.
     */
    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence s) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(s, builder);
        }

        builder.append(s);
        resize(builder);

        return builder;
    }


    /**
     * Source marks are read from the appended StringBuilder and copied to the slots that start at
     * the old length of the destination.
     */
    @Override
    protected StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder sb) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sb, builder);
        }

        int count = builder.length();
        builder.append(sb);
        int cnt = sb.length();
        if (cnt > 0) {
            append(sb, 0, builder, count, cnt);
        }

        return builder;
    }

    /**
     * The added width is end - start; for example, start 2 and end 5 add 3 characters. Only resize
     * runs, and only when something was added.
     */
    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence s, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(s, start, end, builder);
        }

        builder.append(s, start, end);
        int cnt = end - start;
        if (cnt > 0) {
            resize(builder);
        }

        return builder;
    }

    /**
     * Source offset is start, so source marks start..end-1 are copied to slots count..count+cnt-1
     * of the builder.
     */
    @Override
    public StringBuilder append_StringImpl(StringBuilder builder, String str, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, builder);
        }

        int count = builder.length();
        builder.append(str, start, end);
        int cnt = end - start;
        if (cnt > 0) {
            append(str, start, builder, count, cnt);
        }

        return builder;
    }

    /**
     * This is the ranged StringBuilder append. The marks copied are source slots start..end-1.
     */
    @Override
    public StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder sb, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sb, start, end, builder);
        }

        int count = builder.length();
        builder.append(sb, start, end);
        int cnt = end - start;
        if (cnt > 0) {
            append(sb, start, builder, count, cnt);
        }

        return builder;
    }

    /**
     * This is the ranged StringBuffer append, which uses the same offset arithmetic as the ranged
     * String form.
     */
    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer sb, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sb, start, end, builder);
        }

        int count = builder.length();
        builder.append(sb, start, end);
        int cnt = end - start;
        if (cnt > 0) {
            append(sb, start, builder, count, cnt);
        }

        return builder;
    }

    /**
     * Taint for a char[] is looked up by TaintBackend from the array itself. The whole array is
     * copied from index 0.
     */
    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder builder, char[] value) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(value, builder);
        }

        int count = builder.length();
        builder.append(value);
        int valueLen = value.length;
        if (valueLen > 0) {
            append(value, 0, builder, count, valueLen);
        }

        return builder;
    }

    /**
     * len is already the character count, so it is passed straight through, with offset as the
     * source start.
     */
    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder builder, char[] str, int offset, int len) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, offset, len, builder);
        }

        int count = builder.length();
        builder.append(str, offset, len);
        if (len > 0) {
            append(str, offset, builder, count, len);
        }

        return builder;
    }

    /**
     * The text "true" or "false" has no source marks. resize only matches the taint array to the
     * new capacity, and the same holds for the char and numeric appends below.
     */
    @Override
    protected StringBuilder append_booleanImpl(StringBuilder builder, boolean b) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(b, builder);
        }

        builder.append(b);
        resize(builder);

        return builder;
    }

    /**
     * A single char has no taint source here, so only resize runs.
     */
    @Override
    protected StringBuilder append_charImpl(StringBuilder builder, char c) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(c, builder);
        }
        builder.append(c);
        resize(builder);

        return builder;
    }



    /**
     * The decimal text of the int is generated by the builder, so no marks are copied.
     */
    @Override
    protected StringBuilder append_intImpl(StringBuilder builder, int i) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(i, builder);
        }
        builder.append(i);
        resize(builder);

        return builder;
    }

    @Override
    protected StringBuilder append_longImpl(StringBuilder builder, long l) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(l, builder);
        }
        builder.append(l);
        resize(builder);

        return builder;
    }

    @Override
    protected StringBuilder append_floatImpl(StringBuilder builder, float f) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(f, builder);
        }

        builder.append(f);
        resize(builder);

        return builder;
    }

    @Override
    protected StringBuilder append_doubleImpl(StringBuilder builder, double d) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(d, builder);
        }

        builder.append(d);
        resize(builder);

        return builder;
    }

    /**
     * A supplementary code point adds two chars, as a surrogate pair. resize covers either width
     * because it works from capacity, not from a count.
     */
    @Override
    protected StringBuilder appendCodePointImpl(StringBuilder builder, int codePoint) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(codePoint, builder);
        }

        builder.appendCodePoint(codePoint);
        resize(builder);

        return builder;
    }

    /**
     * StringBuilder.delete clamps end to the current length, so end is clamped against the old
     * count before counting removed marks. For example, length 5 with delete(3, 10) removes 2
     * chars and 2 marks.
     */
    @Override
    protected StringBuilder deleteImpl(StringBuilder builder, int start, int end) {
        int count = builder.length();
        builder.delete(start, end);
        if (end > count) {
            end = count;
        }
        int cnt = end - start;
        if (cnt > 0) {
            deleteTaintData(builder, start, cnt);
        }

        return builder;
    }

    /**
     * An invalid index throws from deleteCharAt before the taint array is touched. Otherwise
     * exactly one mark at index is removed.
     */
    @Override
    protected StringBuilder deleteCharAtImpl(StringBuilder builder, int index) {
        builder.deleteCharAt(index);
        deleteTaintData(builder, index, 1);

        return builder;
    }

    /**
     * The tail marks after end move to their new place, the slots past the new end are cleared
     * when the text shrank, and then the source marks fill the replaced span. For example,
     * "abcdef".replace(1,3,"XYZW") moves tail slots 3..5 to 5..7, then copies source marks 0..3
     * into slots 1..4.
     */
    @Override
    protected StringBuilder replace_StringImpl(StringBuilder builder, int start, int end, String str) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }

        // This must be captured before replace, because end is clamped against the old length,
        // exactly as StringBuilder.replace does.
        final int oldCount = builder.length();
        builder.replace(start, end, str);
        if (end > oldCount) {
            end = oldCount;
        }

        TaintData[] dstTaintData = TaintBackend.getTaintData(builder);
        TaintData[] srcTaintData = TaintBackend.getTaintData(str);
        // With no taint on either side there is nothing to move or copy.
        if (dstTaintData == null && srcTaintData == null) {
            return builder;
        }

        // Capacity is read after replace, since the builder may have grown its storage for a
        // longer replacement.
        final int newTaintDataCapacity = builder.capacity();
        final int newCount = str.length();
        final int newEnd = start + newCount;
        final int numOldChars = oldCount - end;
        // numOldChars is the number of characters that followed the replaced range. A non-null
        // result is a replacement array, which the later steps write into and which is attached to
        // the builder at the end.
        TaintData[] newTaintData = TaintBackend.copy(dstTaintData, end, dstTaintData, newEnd, numOldChars, newTaintDataCapacity);
        if (newTaintData != null) {
            dstTaintData = newTaintData;
        }

        // When the replacement is shorter, stale marks remain beyond the new length. For example,
        // replace(1,4,"X") on 6 chars moves slots 4..5 to 2..3, then clears from slot 4 to the end
        // of capacity.
        if (newEnd < end) {
            final int clearStart = newEnd + numOldChars;
            TaintBackend.fill(dstTaintData, clearStart, newTaintDataCapacity - clearStart, null);
        }
        // Source marks fill slots start..newEnd-1, and this happens only after the tail has been
        // moved out of that range.
        TaintBackend.copy(srcTaintData, 0, dstTaintData, start, newCount, newTaintDataCapacity);
        if (newTaintData != null) {
            TaintBackend.setTaintData(builder, newTaintData);
        }

        return builder;
    }


    /**
     * Source marks offset..offset+len-1 of the char array go to the builder starting at index.
     */
    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder builder, int index, char[] str, int offset, int len) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, offset, len, builder);
        }

        builder.insert(index, str, offset, len);

        if (len > 0) {
            insert(str, offset, builder, index, len);
        }

        return builder;
    }

    /**
     * The added width is measured rather than taken from src, since the builder decides how many
     * chars were inserted. Only a gap of unmarked slots is opened at dstOffset.
     */
    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder builder, int dstOffset, CharSequence src) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(src, builder);
        }

        int oldCount = builder.length();
        builder.insert(dstOffset, src);
        int numAdded = builder.length() - oldCount;
        if (numAdded > 0) {
            insert(builder, dstOffset, numAdded);
        }

        return builder;
    }

    /**
     * Source marks 0..length-1 of the String are handed to insert with the builder's index as the
     * destination.
     */
    @Override
    protected StringBuilder insert_StringImpl(StringBuilder builder, int index, String str) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }

        builder.insert(index, str);

        final int length = str.length();
        if (length > 0) {
            insert(str, 0, builder, index, length);
        }
        return builder;
    }

    /**
     * This is the StringBuilder source variant. Its marks come from the inserted builder's own
     * taint array.
     */
    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder builder, int index, StringBuilder s) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(s, builder);
        }
        
        builder.insert(index, s);

        final int length = s.length();
        if (length > 0) {
            insert(s, 0, builder, index, length);
        }
        return builder;
    }

    /**
     * This is the StringBuffer source variant, with the same index arithmetic as the String form.
     */
    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder builder, int index, StringBuffer s) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(s, builder);
        }
        
        builder.insert(index, s);

        final int length = s.length();
        if (length > 0) {
            insert(s, 0, builder, index, length);
        }
        return builder;
    }

    /**
     * The whole char array is inserted, so the source offset is 0 and the count is the array
     * length.
     */
    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder builder, int index, char[] str) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, builder);
        }
        
        builder.insert(index, str);

        final int length = str.length;
        if (length > 0) {
            insert(str, 0, builder, index, length);
        }
        return builder;
    }

    /**
     * For a generic CharSequence, no source marks are read. end - start unmarked slots are opened
     * at dstOffset.
     */
    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder builder, int dstOffset, CharSequence src,
                                                    int start, int end)
    {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(src, start, end, builder);
        }
        
        builder.insert(dstOffset, src, start, end);

        int length = end - start;
        if (length > 0) {
            insert(builder, dstOffset, length);
        }

        return builder;
    }

    /**
     * Source marks start..end-1 go to the builder starting at dstOffset.
     */
    @Override
    protected StringBuilder insert_StringImpl(StringBuilder builder, int dstOffset, String str, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(str, start, end, builder);
        }

        builder.insert(dstOffset, str, start, end);

        int length = end - start;
        if (length > 0) {
            insert(str, start, builder, dstOffset, length);
        }
        return builder;
    }

    /**
     * This is the ranged StringBuilder insert. The source slice is start..end-1.
     */
    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder builder, int dstOffset, StringBuilder sb,
                                                     int start, int end)
    {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sb, start, end, builder);
        }
        
        builder.insert(dstOffset, sb, start, end);

        final int length = end - start;
        if (length > 0) {
            insert(sb, start, builder, dstOffset, length);
        }
        return builder;
    }

    /**
     * This is the ranged StringBuffer insert, using the same slice arithmetic.
     */
    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder builder, int dstOffset, StringBuffer sb, int start, int end) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(sb, start, end, builder);
        }
        
        builder.insert(dstOffset, sb, start, end);

        final int length = end - start;
        if (length > 0) {
            insert(sb, start, builder, dstOffset, length);
        }
        return builder;
    }

    /**
     * The width is measured from the length change: 4 for true, 5 for false. That many unmarked
     * slots open at index.
     */
    @Override
    protected StringBuilder insert_booleanImpl(StringBuilder builder, int index, boolean b) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(b, builder);
        }
        
        int count = builder.length();
        builder.insert(index, b);
        
        insert(builder, index, builder.length() - count);

        return builder;
    }

    /**
     * A char insert always widens the builder by exactly one, so one unmarked slot is opened.
     */
    @Override
    protected StringBuilder insert_charImpl(StringBuilder builder, int index, char c) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(c, builder);
        }

        builder.insert(index, c);
        insert(builder, index, 1);

        return builder;
    }

    /**
     * The number of digits is measured, not computed; for example, inserting -42 adds 3 chars and
     * opens 3 unmarked slots.
     */
    @Override
    protected StringBuilder insert_intImpl(StringBuilder builder, int index, int i) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(i, builder);
        }
        
        int count = builder.length();
        
        builder.insert(index, i);

        insert(builder, index, builder.length() - count);

        return builder;
    }

    /**
     * The long's text width comes from the length before and after the insert.
     */
    @Override
    protected StringBuilder insert_longImpl(StringBuilder builder, int index, long l) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(l, builder);
        }
        int count = builder.length();
        
        builder.insert(index, l);

        insert(builder, index, builder.length() - count);

        return builder;
    }

    /**
     * Float text such as "1.0E10" varies in width, so the length difference decides how many slots
     * open.
     */
    @Override
    protected StringBuilder insert_floatImpl(StringBuilder builder, int index, float f) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(f, builder);
        }
        int count = builder.length();
        
        builder.insert(index, f);

        insert(builder, index, builder.length() - count);

        return builder;
    }

    /**
     * Double text width is likewise taken from the change in length.
     */
    @Override
    protected StringBuilder insert_doubleImpl(StringBuilder builder, int index, double d) {
        if (ENSURE_CAPACITY_CALLER != null) {
            ENSURE_CAPACITY_CALLER.ensureCapacity(d, builder);
        }
        int count = builder.length();
        
        builder.insert(index, d);

        insert(builder, index, builder.length() - count);

        return builder;
    }

    /**
     * An untainted builder uses the library reverse. Otherwise the chars are reversed directly in
     * the backing storage, so each mark can be swapped in the same loop as its char, and the path
     * is chosen by the storage encoding.
     */
    @Override
    protected StringBuilder reverseImpl(StringBuilder builder) {
        TaintData[] taintData = TaintBackend.getTaintData(builder);
        if (taintData == null) {
            return builder.reverse();
        }

        if (StringUtils.CHAR_CODED_STRING) {
            return reverseImplChar(builder, taintData);
        }

        if (StringUtils.isLatin1Coded(builder)) {
            return reverseImplLatin1(builder, taintData);
        }
        
        return reverseImplUtf16(builder, taintData);
    }

    /**
     * Char pairs are swapped from the middle outward: for n 5 (n2 4), j starts at 1 and swaps 1
     * with 3, then 0 with 4, leaving the middle in place. For n 0 or 1 the start index is -1 and
     * the loop does not run.
     */
    private static StringBuilder reverseImplUtf16(StringBuilder builder, TaintData[] taintData) {
        int n = StringUtils.getCount(builder);
        byte[] value = StringUtils.getByteValue(builder);

        boolean hasSurrogates = false;
        int n2 = n - 1;
        for (int j = (n2 - 1) >> 1; j >= 0; --j) {
            char removed = StringUtils.getUtf16Char(value, j);
            char mirrored = StringUtils.getUtf16Char(value, n2 - j);
            if (!hasSurrogates) {
                // The range MIN_SURROGATE..MAX_LOW_SURROGATE covers both high and low surrogates,
                // so any surrogate triggers the fix-up pass.
                hasSurrogates =
                    (removed >= Character.MIN_SURROGATE && removed <= Character.MAX_LOW_SURROGATE) ||
                    (mirrored >= Character.MIN_SURROGATE && mirrored <= Character.MAX_LOW_SURROGATE);
            }
            StringUtils.putUtf16Char(value, j, mirrored);
            StringUtils.putUtf16Char(value, n2 - j, removed);

            TaintData removedMark = taintData[j];
            taintData[j] = taintData[n2 - j];
            taintData[n2 - j] = removedMark;
        }
        // Reversing turns a high,low pair into low,high. This pass swaps such pairs back along
        // with their marks; for example, "a H L" reversed to "L H a" becomes "H L a". The i++
        // skips past a repaired pair.
        if (hasSurrogates) {
            for (int i = 0; i < n - 1; i++) {
                char low = StringUtils.getUtf16Char(value, i);
                if (Character.isLowSurrogate(low)) {
                    char high = StringUtils.getUtf16Char(value, i + 1);
                    if (Character.isHighSurrogate(high)) {
                        StringUtils.putUtf16Char(value, i++, high);
                        StringUtils.putUtf16Char(value, i, low);

                        TaintData removedMark = taintData[i - 1];
                        taintData[i - 1] = taintData[i];
                        taintData[i] = removedMark;
                    }
                }
            }
        }
        return builder;
    }

    /**
     * A Latin-1 char fits in one byte and cannot be a surrogate, so the mirror loop alone is
     * enough.
     */
    private static StringBuilder reverseImplLatin1(StringBuilder builder, TaintData[] taintData) {
        int n = StringUtils.getCount(builder);
        byte[] value = StringUtils.getByteValue(builder);

        int n2 = n - 1;
        for (int j = (n2 - 1) >> 1; j >= 0; --j) {
            char removed = StringUtils.getLatin1Char(value, j);
            char mirrored = StringUtils.getLatin1Char(value, n2 - j);
            StringUtils.putLatin1Char(value, j, mirrored);
            StringUtils.putLatin1Char(value, n2 - j, removed);

            TaintData removedMark = taintData[j];
            taintData[j] = taintData[n2 - j];
            taintData[n2 - j] = removedMark;
        }
        return builder;
    }

    /**
     * This is the same two-pass reverse as the UTF-16 form, but it works directly on the char[]
     * storage.
     */
    private static StringBuilder reverseImplChar(StringBuilder builder, TaintData[] taintData) {
        int n = StringUtils.getCount(builder);
        char[] value = StringUtils.getCharValue(builder);

        boolean hasSurrogates = false;
        int n2 = n - 1;
        for (int j = (n2 - 1) >> 1; j >= 0; --j) {
            char removed = value[j];
            char mirrored = value[n2 - j];
            if (!hasSurrogates) {
                hasSurrogates =
                    (removed >= Character.MIN_SURROGATE && removed <= Character.MAX_LOW_SURROGATE) ||
                    (mirrored >= Character.MIN_SURROGATE && mirrored <= Character.MAX_LOW_SURROGATE);
            }
            value[j] = mirrored;
            value[n2 - j] = removed;

            TaintData removedMark = taintData[j];
            taintData[j] = taintData[n2 - j];
            taintData[n2 - j] = removedMark;
        }
        if (hasSurrogates) {
            for (int i = 0; i < n - 1; i++) {
                char low = value[i];
                if (Character.isLowSurrogate(low)) {
                    char high = value[i + 1];
                    if (Character.isHighSurrogate(high)) {
                        value[i++] = high;
                        value[i] = low;

                        TaintData removedMark = taintData[i - 1];
                        taintData[i - 1] = taintData[i];
                        taintData[i] = removedMark;
                    }
                }
            }
        }
        return builder;
    }

    /**
     * The new String gets a copy of the builder's marks 0..count-1. An empty result gets none.
     */
    @Override
    public String toStringImpl(StringBuilder builder) {
        String str = builder.toString();
        final int count = str.length();
        if (count > 0) {
            copy(builder, 0, count, str);
        }
        
        return str;
    }

    /**
     * Marks start..end-1 are copied into the substring; for example, start 2 and end 5 gives the
     * String 3 marks.
     */
    @Override
    protected String substringImpl(StringBuilder builder, int start, int end) {
        String str = builder.substring(start, end);
        final int count = end - start;
        if (count > 0) {
            copy(builder, start, count, str);
        }
        
        return str;
    }

    /**
     * The cast relies on StringBuilder.subSequence returning the result of substring, which is a
     * String.
     */
    @Override
    protected CharSequence subSequenceImpl(StringBuilder builder, int start, int end) {
        String str = (String) builder.subSequence(start, end);
        final int count = end - start;
        if (count > 0) {
            copy(builder, start, count, str);
        }
        
        return str;
    }

    /**
     * This delegates to the three-argument form, with end set to the current length.
     */
    @Override
    protected String substringImpl(StringBuilder builder, int start) {
        return substring(builder, start, builder.length());
    }

    /**
     * The replaced char has no taint source, so its mark at index is cleared.
     */
    @Override
    protected void setCharAtImpl(StringBuilder builder, int index, char ch) {
        builder.setCharAt(index, ch);
        clear(builder, index, 1);
    }

    /**
     * Shrinking clears the marks that drop off the end; for example, 10 to 4 clears slots 4..9.
     * Growing pads with '\0' chars, and resize only matches the array to the new capacity.
     */
    @Override
    protected void setLengthImpl(StringBuilder builder, int newLength) {
        final int oldCount = builder.length();
        builder.setLength(newLength);
        if (newLength < oldCount) {
            clear(builder, newLength, oldCount - newLength);
        }
        else {
            resize(builder);
        }
    }

    /**
     * The taint array is resized only when trimming actually reduced the capacity.
     */
    @Override
    protected void trimToSizeImpl(StringBuilder builder) {
        final int oldCapacity = builder.capacity();
        builder.trimToSize();
        if (builder.capacity() != oldCapacity) {
            resize(builder);
        }
    }

    /**
     * If dst is already tracked, its taint array and snapshot are reused, and the snapshot
     * receives the same chars so it matches dst. An untainted source clears the overwritten marks
     * in a tracked dst, or leaves an untracked dst alone. A tainted source copies its marks into
     * the existing array, or into a new array sized to dst.
     */
    @Override
    protected void getCharsImpl(StringBuilder builder, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        ObjectHeaderTraceCache.TraceInfo traceInfo = ObjectHeaderTraceCache.getTraceInfo(dst);
        TaintData[] taintData = null;

        char[] snapshot = null;
        if (traceInfo != null) {
            taintData = traceInfo.taintData;
            snapshot = (char[]) traceInfo.snapshot;
            if (snapshot != null) {
                builder.getChars(srcBegin, srcEnd, snapshot, dstBegin);
            }
        }

        TaintData[] srcTaintData = TaintBackend.getTaintData(builder);
        final int count = srcEnd - srcBegin;
        if (srcTaintData == null) {
            if (taintData != null) {
                Arrays.fill(taintData, dstBegin, dstBegin + count, null);
            }
            else {
                return;
            }
        }
        else {
            if (taintData == null) {
                // The array is sized to the whole dst so that each element has a slot, not only
                // the copied range.
                taintData = new TaintData[dst.length];
            }
            System.arraycopy(srcTaintData, srcBegin, taintData, dstBegin, count);
        }

        TaintBackend.setTaintData(dst, taintData, snapshot);
    }

    /**
     * This nulls count marks starting at offset without moving any others, then reports the change
     * when tracing is on.
     */
    static void clear(StringBuilder builder, int offset, int count) {
        TaintBackend.fill(TaintBackend.getTaintData(builder), offset, count, null);

        if (TaintDebugger.TRACE_TAINTING) {
            TaintDebugger.traceUpdate(builder);
        }
    }

    /**
     * The String receives a new array holding marks offset..offset+count-1. An untainted builder
     * leaves the String without marks.
     */
    static void copy(StringBuilder builder, int offset, int count, String dest) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(builder);
        if (srcTaintData != null) {
            TaintBackend.setTaintDataDeprecated(dest, TaintBackend.copyOf(srcTaintData, offset, count));
        }
    }

    /**
     * Work is skipped only when neither side has taint. If just one side does, insertCommon still
     * has to shift or place the marks.
     */
    static void insert(String src, int srcOffset, StringBuilder builder, int dstOffset, int count) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(builder);
        if (srcTaintData != null || dstTaintData != null) {
            insertCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, count, builder.capacity(), builder);
        }
    }

    static void insert(StringBuilder src, int srcOffset, StringBuilder builder, int dstOffset, int count) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(builder);
        if (srcTaintData != null || dstTaintData != null) {
            insertCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, count, builder.capacity(), builder);
        }
    }

    static void insert(StringBuffer src, int srcOffset, StringBuilder builder, int dstOffset, int count) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(builder);
        if (srcTaintData != null || dstTaintData != null) {
            insertCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, count, builder.capacity(), builder);
        }
    }

    static void insert(char[] src, int srcOffset, StringBuilder builder, int dstOffset, int count) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(builder);
        if (srcTaintData != null || dstTaintData != null) {
            insertCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, count, builder.capacity(), builder);
        }
    }

    /**
     * The source is null, so count slots opened at offset carry no marks. An untainted builder
     * needs nothing.
     */
    static void insert(StringBuilder builder, int offset, int count) {
        TaintData[] taintData = TaintBackend.getTaintData(builder);
        if (taintData != null) {
            insertCommon(null, 0, taintData, offset, count, builder.capacity(), builder);
        }
    }

    /**
     * TaintBackend.insert returns a new array when it produced one, and that array is attached to
     * the builder. A null result means it updated dst itself, so only the trace runs.
     */
    static void insertCommon(TaintData[] src, int srcOffset,
                                   TaintData[] dst, int dstOffset, int count, int dstCapacity,
                                   StringBuilder builder)
    {
        TaintData[] newTaintData = TaintBackend.insert(src, srcOffset, dst, dstOffset, count, dstCapacity);
        if (newTaintData != null) {
            TaintBackend.setTaintData(builder, newTaintData);
        }
        else if (TaintDebugger.TRACE_TAINTING) {
            TaintDebugger.traceUpdate(builder);
        }
    }

    /**
     * This removes len marks at offset against the builder's current capacity, and attaches a new
     * array if TaintBackend.delete returned one.
     */
    static void deleteTaintData(StringBuilder builder, int offset, int len) {
        TaintData[] taintData = TaintBackend.getTaintData(builder);
        if (taintData != null) {
            final int taintDataCapacity = builder.capacity();
            TaintData[] newMarks = TaintBackend.delete(taintData, offset, len, taintDataCapacity);
            if (newMarks != null) {
                TaintBackend.setTaintData(builder, newMarks);
            }
            else if (TaintDebugger.TRACE_TAINTING) {
                TaintDebugger.traceUpdate(builder);
            }
        }
    }

    /**
     * An identity comparison tells whether resize produced a different array. The same array means
     * no reattachment is needed.
     */
    static void resize(StringBuilder builder) {
        TaintData[] taintData = TaintBackend.getTaintData(builder);
        if (taintData != null) {
            final int capacity = builder.capacity();
            TaintData[] newTaintData = TaintBackend.resize(taintData, capacity);
            if (newTaintData != taintData) {
                TaintBackend.setTaintData(builder, newTaintData);
            }
            else if (TaintDebugger.TRACE_TAINTING) {
                TaintDebugger.traceUpdate(builder);
            }
        }
    }

    /**
     * As with insert, only a pair with no taint on either side skips the copy.
     */
    static void append(String src, int srcOffset, StringBuilder builder, int dstOffset, int count) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(builder);
        if (srcTaintData != null || dstTaintData != null) {
            appendCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, count, builder.capacity(), builder);
        }
    }

    static void append(StringBuffer src, int srcOffset, StringBuilder builder, int dstOffset, int count) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(builder);
        if (srcTaintData != null || dstTaintData != null) {
            appendCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, count, builder.capacity(), builder);
        }
    }

    static void append(StringBuilder src, int srcOffset, StringBuilder builder, int dstOffset, int count) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(builder);
        if (srcTaintData != null || dstTaintData != null) {
            appendCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, count, builder.capacity(), builder);
        }
    }

    static void append(char[] src, int srcOffset, StringBuilder builder, int dstOffset, int count) {
        TaintData[] srcTaintData = TaintBackend.getTaintData(src);
        TaintData[] dstTaintData = TaintBackend.getTaintData(builder);
        if (srcTaintData != null || dstTaintData != null) {
            appendCommon(srcTaintData, srcOffset, dstTaintData, dstOffset, count, builder.capacity(), builder);
        }
    }

    /**
     * Any new array is sized from builder.capacity(), read after the append, so it covers the
     * grown storage. A null result means the copy went into dst itself.
     */
    static void appendCommon(TaintData[] src, int srcOffset,
                                   TaintData[] dst, int dstOffset, int count, int dstCapacity,
                                   StringBuilder builder)
    {
        TaintData[] newTaintData = TaintBackend.copy(src, srcOffset, dst, dstOffset, count, builder.capacity());
        if (newTaintData != null) {
            TaintBackend.setTaintData(builder, newTaintData);
        }
        else if (TaintDebugger.TRACE_TAINTING) {
            TaintDebugger.traceUpdate(builder);
        }
    }
}
