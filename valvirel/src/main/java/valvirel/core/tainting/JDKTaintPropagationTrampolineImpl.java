package valvirel.core.tainting;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.JDKTaintPropagationTrampoline;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * Carries taint through JDK code that the string trampolines do not see: path normalization in
 * the file systems, array copies, and Matcher.appendReplacement. A hooked JDK method with tainted
 * input is run here once more, with the hook stood aside on this thread, and its result is
 * returned with the taint of the input mapped onto it; with untainted input the hooked method
 * simply runs.
 */
public final class JDKTaintPropagationTrampolineImpl extends JDKTaintPropagationTrampoline {

    /**
     * Set while this thread runs a hooked method from here, so the hook lets that run through.
     */
    private static final ThreadLocal<Boolean> RUNNING = new ThreadLocal<Boolean>();

    /**
     * Matcher's input and the end of the text appended so far, read through Unsafe since
     * java.util.regex is not open to the agent.
     */
    private static final long MATCHER_TEXT_OFFSET =
            UnsafeUtils.objectFieldOffset(ReflectionUtils.getDeclaringFieldOrFail(Matcher.class, "text"));
    private static final long MATCHER_LAST_APPEND_OFFSET =
            UnsafeUtils.objectFieldOffset(ReflectionUtils.getDeclaringFieldOrFail(Matcher.class, "lastAppendPosition"));

    private static boolean isRunning() {
        return RUNNING.get() != null;
    }

    @Override
    protected Object normalizeUnixPath(String path) {
        return normalize(path);
    }

    @Override
    protected Object normalizeWinNTPath(String path) {
        return normalize(path);
    }

    /**
     * File(String) normalizes its path with the hooked method.
     */
    private static Object normalize(String path) {
        final TaintData[] taintData = TaintBackend.getTaintData(path);
        if (taintData == null || isRunning()) {
            return null;
        }
        RUNNING.set(Boolean.TRUE);
        final String normalized;
        try {
            normalized = new File(path).getPath();
        } finally {
            RUNNING.remove();
        }
        return new ReturnAction(normalized == path ? path : tainted(normalized, taintData, path));
    }

    /**
     * File(String, String) resolves a non-empty parent and a child, both already normal as the
     * file system's callers pass them, with the hooked method.
     */
    @Override
    protected Object resolveWinNTPath(String parent, String child) {
        final TaintData[] parentTaint = TaintBackend.getTaintData(parent);
        final TaintData[] childTaint = TaintBackend.getTaintData(child);
        if (parentTaint == null && childTaint == null || parent.isEmpty() || isRunning()) {
            return null;
        }
        RUNNING.set(Boolean.TRUE);
        final String resolved;
        try {
            resolved = new File(parent, child).getPath();
        } finally {
            RUNNING.remove();
        }
        // The source of the resolved path: parent, a separator, child.
        final TaintData[] taintData = new TaintData[parent.length() + 1 + child.length()];
        if (parentTaint != null) {
            System.arraycopy(parentTaint, 0, taintData, 0, Math.min(parentTaint.length, parent.length()));
        }
        if (childTaint != null) {
            System.arraycopy(childTaint, 0, taintData, parent.length() + 1, Math.min(childTaint.length, child.length()));
        }
        return new ReturnAction(tainted(resolved, taintData, parent + File.separatorChar + child));
    }

    /**
     * A copy of result tainted as the chars of source it keeps; result untainted when it is no
     * subsequence of source (separators '/' and '\\' count as alike).
     */
    private static String tainted(String result, TaintData[] taintData, String source) {
        final TaintData[] resultTaint = new TaintData[result.length()];
        int s = 0;
        for (int r = 0; r < resultTaint.length; r++) {
            while (s < source.length() && !isSameChar(source.charAt(s), result.charAt(r))) {
                s++;
            }
            if (s == source.length()) {
                return result;
            }
            resultTaint[r] = s < taintData.length ? taintData[s] : null;
            s++;
        }
        return TaintBackend.newTaintedString(result, resultTaint);
    }

    private static boolean isSameChar(char a, char b) {
        return a == b || (a == '/' || a == '\\') && (b == '/' || b == '\\');
    }

    /**
     * The copied range of dest takes the taint of the source range; the rest of dest keeps its own.
     */
    @Override
    protected void arraycopyImpl(Object src, int srcPos, Object dest, int destPos, int length) {
        if (src instanceof char[]) {
            final char[] destChars = (char[]) dest;
            final TaintData[] destTaint = copy(TaintBackend.getTaintData((char[]) src), srcPos,
                    TaintBackend.getTaintData(destChars), destPos, length, destChars.length);
            if (destTaint != null) {
                TaintBackend.setTaintData(destChars, destTaint);
            }
        } else {
            final byte[] destBytes = (byte[]) dest;
            final TaintData[] destTaint = copy(TaintBackend.getTaintData((byte[]) src), srcPos,
                    TaintBackend.getTaintData(destBytes), destPos, length, destBytes.length);
            if (destTaint != null) {
                TaintBackend.setTaintData(destBytes, destTaint);
            }
        }
    }

    /**
     * @return dest's taint after the copy, or null when neither array is tainted
     */
    private static TaintData[] copy(TaintData[] srcTaint, int srcPos, TaintData[] destTaint, int destPos, int length,
                                    int destLength) {
        if (srcTaint == null && destTaint == null) {
            return null;
        }
        final TaintData[] newDest = TaintBackend.copy(srcTaint, srcPos, destTaint, destPos, length, destLength);
        return newDest != null ? newDest : destTaint;
    }

    @Override
    protected byte[] copyOfImpl(byte[] original, int newLength) {
        final byte[] copy = Arrays.copyOf(original, newLength);
        TaintBackend.setTaintData(copy, TaintBackend.getTaintData(original));
        return copy;
    }

    @Override
    protected char[] copyOfImpl(char[] original, int newLength) {
        final char[] copy = Arrays.copyOf(original, newLength);
        TaintBackend.setTaintData(copy, TaintBackend.getTaintData(original));
        return copy;
    }

    @Override
    protected byte[] copyOfRangeImpl(byte[] original, int from, int to) {
        final byte[] copy = Arrays.copyOfRange(original, from, to);
        final TaintData[] taintData = TaintBackend.getTaintData(original);
        if (taintData != null) {
            TaintBackend.setTaintData(copy, TaintBackend.copyOf(taintData, from, to - from));
        }
        return copy;
    }

    @Override
    protected char[] copyOfRangeImpl(char[] original, int from, int to) {
        final char[] copy = Arrays.copyOfRange(original, from, to);
        final TaintData[] taintData = TaintBackend.getTaintData(original);
        if (taintData != null) {
            TaintBackend.setTaintData(copy, TaintBackend.copyOf(taintData, from, to - from));
        }
        return copy;
    }

    @Override
    protected Object appendReplacementImpl(Matcher me, StringBuffer sb, String replacement) {
        final TaintData[] textTaint = getTaintData((CharSequence) UnsafeUtils.getObject(me, MATCHER_TEXT_OFFSET));
        if (textTaint == null && TaintBackend.getTaintData(replacement) == null || isRunning()) {
            return null;
        }
        final int from = UnsafeUtils.getInt(me, MATCHER_LAST_APPEND_OFFSET);
        final int before = sb.length();
        RUNNING.set(Boolean.TRUE);
        try {
            me.appendReplacement(sb, replacement);
        } finally {
            RUNNING.remove();
        }
        final TaintData[] appended = appendedTaint(me, textTaint, from, replacement, sb.length() - before);
        CommonStringBufferTrampolineImpl.appendCommon(appended, 0, TaintBackend.getTaintData(sb), before, appended.length,
                sb.capacity(), sb);
        return new ReturnAction(me);
    }

    @Override
    protected Object appendReplacementImpl(Matcher me, StringBuilder sb, String replacement) {
        final TaintData[] textTaint = getTaintData((CharSequence) UnsafeUtils.getObject(me, MATCHER_TEXT_OFFSET));
        if (textTaint == null && TaintBackend.getTaintData(replacement) == null || isRunning()) {
            return null;
        }
        final int from = UnsafeUtils.getInt(me, MATCHER_LAST_APPEND_OFFSET);
        final int before = sb.length();
        RUNNING.set(Boolean.TRUE);
        try {
            me.appendReplacement(sb, replacement);
        } finally {
            RUNNING.remove();
        }
        final TaintData[] appended = appendedTaint(me, textTaint, from, replacement, sb.length() - before);
        CommonStringBuilderTrampolineImpl.appendCommon(appended, 0, TaintBackend.getTaintData(sb), before, appended.length,
                sb.capacity(), sb);
        return new ReturnAction(me);
    }

    private static TaintData[] getTaintData(CharSequence text) {
        return text instanceof String ? TaintBackend.getTaintData((String) text)
                : text instanceof StringBuilder ? TaintBackend.getTaintData((StringBuilder) text)
                : text instanceof StringBuffer ? TaintBackend.getTaintData((StringBuffer) text) : null;
    }

    /**
     * The taint of what appendReplacement appended: the input from the last append to the match,
     * then the replacement with its group references expanded from the input, read as the Matcher
     * reads it ('\\' quotes the next char, "$n" and "${name}" refer to groups). All untainted when
     * the two do not add up to the length appended.
     */
    static TaintData[] appendedTaint(Matcher me, TaintData[] textTaint, int from, String replacement, int length) {
        final TaintData[] appended = new TaintData[length];
        final TaintData[] replacementTaint = TaintBackend.getTaintData(replacement);
        try {
            int pos = copyRange(textTaint, from, me.start(), appended, 0);
            for (int cursor = 0; cursor < replacement.length(); ) {
                final char c = replacement.charAt(cursor);
                if (c == '\\') {
                    cursor++;
                    appended[pos++] = taintAt(replacementTaint, cursor++);
                } else if (c != '$') {
                    appended[pos++] = taintAt(replacementTaint, cursor++);
                } else if (replacement.charAt(++cursor) == '{') {
                    final int end = replacement.indexOf('}', cursor);
                    final String group = replacement.substring(cursor + 1, end);
                    cursor = end + 1;
                    pos = copyRange(textTaint, me.start(group), me.end(group), appended, pos);
                } else {
                    int group = replacement.charAt(cursor++) - '0';
                    while (cursor < replacement.length()) {
                        final int digit = replacement.charAt(cursor) - '0';
                        if (digit < 0 || digit > 9 || group * 10 + digit > me.groupCount()) {
                            break;
                        }
                        group = group * 10 + digit;
                        cursor++;
                    }
                    pos = copyRange(textTaint, me.start(group), me.end(group), appended, pos);
                }
            }
            if (pos == length) {
                return appended;
            }
            BuiltInSelfTest.TAINTING.failIfEnabled("appendReplacement appended " + length + " chars, not " + pos);
        } catch (RuntimeException e) {
            BuiltInSelfTest.TAINTING.failIfEnabled(e);
        }
        return new TaintData[length];
    }

    /**
     * Copies the taint of text[start, end) to appended at pos; an unmatched group (start -1) adds
     * nothing.
     *
     * @return the position after the copy
     */
    private static int copyRange(TaintData[] textTaint, int start, int end, TaintData[] appended, int pos) {
        if (start < 0) {
            return pos;
        }
        for (int i = start; i < end; i++) {
            appended[pos++] = taintAt(textTaint, i);
        }
        return pos;
    }

    private static TaintData taintAt(TaintData[] taintData, int index) {
        return taintData != null && index < taintData.length ? taintData[index] : null;
    }
}
