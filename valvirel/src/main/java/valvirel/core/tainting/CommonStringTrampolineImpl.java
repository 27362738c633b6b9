/*
 * Implements String operations so that per-character taint entries (TaintData[], one slot per char
 * index) follow characters from input strings into the results. The operations covered are case
 * mapping, replace, substring, concat, split, trim, getBytes/getChars, toCharArray and valueOf.
 * Each method fetches the source's taint array from TaintBackend and, for an untainted source,
 * mostly takes the plain JDK path. Otherwise it runs the JDK operation or rebuilds the string from
 * its raw backing array via StringUtils, then attaches a copied, sliced or partly cleared taint
 * array. Replace operations assemble results through FastStringBuilderTrampoline appends.
 * StringUtils.CHAR_CODED_STRING chooses between char[] storage and Latin-1/UTF-16 byte[] storage.
 */
package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.utils.StringCharsetUtils;
import valvirel.core.utils.StringUtils;

/**
 * Overrides the *Impl hooks of FastStringTrampoline; all helper methods are static and keep no
 * state of their own.
 */
public class CommonStringTrampolineImpl extends FastStringTrampoline {

    /**
     * When getImpl() returns a TestStringTrampolineImpl, this new instance is passed to its test
     * method during construction; otherwise construction does nothing.
     */
    public CommonStringTrampolineImpl() {
        if (getImpl() instanceof TestStringTrampolineImpl) {
            ((TestStringTrampolineImpl) getImpl()).test(this);
        }
    }

    @Override
    protected byte[] RI_getBytes(String str, Object cs) {
        // cs is cast to Charset, so any other argument type throws ClassCastException here.
        return getBytes(str, (Charset) cs);
    }

    public static byte[] getBytes(String str, Object cs) {
        return StringCharsetUtils.getBytes(str, (Charset) cs);
    }

    @Override
    protected String toLowerCaseImpl(String str) {
        // An untainted string has no taint to carry, so the JDK result is returned as is.
        if (TaintBackend.isNotTainted(str)) {
            return str.toLowerCase();
        } else {
            return toLowerCaseCommon(str);
        }
    }

    @Override
    protected String toUpperCaseImpl(String str) {
        if (TaintBackend.isNotTainted(str)) {
            return str.toUpperCase();
        } else {
            return toUpperCaseCommon(str);
        }
    }

    @Override
    protected String toLowerCaseImpl(String str, Object locale) {
        Locale locale_ = (Locale) locale;
        // A null locale goes to the JDK call, which throws NullPointerException just as
        // String.toLowerCase(null) would.
        if (TaintBackend.isNotTainted(str) || locale_ == null) {
            return str.toLowerCase(locale_);
        } else {
            return toLowerCaseCommon(str, locale_);
        }
    }

    @Override
    protected String toUpperCaseImpl(String str, Object locale) {
        Locale locale_ = (Locale) locale;
        if (TaintBackend.isNotTainted(str) || locale_ == null) {
            return str.toUpperCase(locale_);
        } else {
            return toUpperCaseCommon(str, locale_);
        }
    }

    /*
     * The taint is copied position by position only when the case mapping
     * keeps the length of the string; otherwise the result carries no taint.
     */

    private static String toLowerCaseCommon(String str, Locale locale) {
        // Example: "ABC" lower-cased to "abc" keeps length 3, so entries 0..2 are copied onto the
        // result.
        String lowerCase = str.toLowerCase(locale);
        int len = str.length();
        if (len == lowerCase.length()) {
            // The len > 0 guard skips the copy for the empty string, which has no entries to
            // slice.
            if (len > 0) copy(str, 0, len, lowerCase);
            return lowerCase;
        }
        else {
            return lowerCase;
        }
    }

    private static String toUpperCaseCommon(String str, Locale locale) {
        String upperCase = str.toUpperCase(locale);
        int len = str.length();
        // Example: upper-casing "ß" yields "SS", two chars from one, so the lengths differ and no
        // taint is copied.
        if (len == upperCase.length()) {
            if (len > 0) copy(str, 0, len, upperCase);
            return upperCase;
        }
        else {
            return upperCase;
        }
    }

    /**
     * Default-locale variant; same length rule as the locale overloads above.
     */
    private static String toLowerCaseCommon(String str) {
        String lowerCase = str.toLowerCase();
        int len = str.length();
        if (len == lowerCase.length()) {
            if (len > 0) copy(str, 0, len, lowerCase);
        }
        return lowerCase;
    }

    private static String toUpperCaseCommon(String str) {
        String upperCase = str.toUpperCase();
        int len = str.length();
        if (len == upperCase.length()) {
            if (len > 0) copy(str, 0, len, upperCase);
        }
        return upperCase;
    }

    @Override
    protected final String replace_CharSequenceImpl(String str, CharSequence target, CharSequence replacement) {
        // Any null argument falls through to String.replace, so the NullPointerException matches
        // the JDK's.
        if(str == null || target == null || replacement == null) return str.replace(target, replacement);//jvm will throw

        // Exact class comparison is enough here because String, StringBuilder and StringBuffer are
        // all final classes.
        Class replacementCls = replacement.getClass();
        if (TaintBackend.STRING_CLASS == replacementCls) {
            return replace_StringImpl(str, target, (String) replacement);
        } else if (TaintBackend.STRING_BUILDER_CLASS == replacementCls) {
            return replace_StringBuilderImpl(str, target, (StringBuilder) replacement);
        } else if (TaintBackend.STRING_BUFFER_CLASS == replacementCls) {
            return replace_StringBufferImpl(str, target, (StringBuffer) replacement);
        } else {
            // Any other CharSequence takes the regex route. Pattern.LITERAL treats target as plain
            // text and Matcher.quoteReplacement makes '$' and '\' literal, giving the same text as
            // String.replace.
            return Pattern.compile(target.toString(), Pattern.LITERAL).matcher(str)
                          .replaceAll(Matcher.quoteReplacement(replacement.toString()));
        }
    }

    @Override
    protected final String replace_StringImpl(String str, CharSequence target, String replacement) {
        if(str == null || target == null || replacement == null) return str.replace(target, replacement);//jvm will throw

        int thisLen = str.length();
        String targetStr = target.toString();
        // If target never occurs, the same instance is returned and no builder is allocated; an
        // empty target is always found at index 0.
        int idx = str.indexOf(targetStr, 0);
        if (idx == -1) return str;

        String replacementStr = replacement;
        // An empty target matches at every char boundary. Example: "ab" with replacement "-"
        // becomes "-a-b-", and the capacity is 2 + 3*1 = 5.
        if("".equals(targetStr)){
        	StringBuilder buffer = new StringBuilder(thisLen + (thisLen + 1) * replacementStr.length());
        	FastStringBuilderTrampoline.append_String(buffer, replacementStr);
        	for (int i = 0; i < thisLen; i++) {
        		// Each char is appended as a one-char slice through the trampoline, the same
        		// append path used for the replacement text.
        		FastStringBuilderTrampoline.append_String(buffer, str, i, i + 1);
        		FastStringBuilderTrampoline.append_String(buffer, replacementStr);
        	}
        	return FastStringBuilderTrampoline.toString(buffer);
        }

        // Initial capacity is only a guess; the builder grows when there are several matches.
        StringBuilder buffer  = new StringBuilder(thisLen + replacementStr.length());
        int targetLength = target.length();
        int curr = 0;
        // Example: "a.b.c", target ".", replacement "--": idx 1 appends "a" and "--" and sets curr
        // to 2. idx 3 appends "b" and "--" and sets curr to 4. The tail "c" then gives "a--b--c".
        do {
            FastStringBuilderTrampoline.append_String(buffer, str, curr, idx);
            FastStringBuilderTrampoline.append_String(buffer, replacementStr);
            // curr jumps past the whole target, so matches never overlap: "aaa" with target "aa"
            // matches only at 0 and keeps the tail "a".
            curr = idx + targetLength;
        } while ((idx = str.indexOf(targetStr, curr)) != -1);
        FastStringBuilderTrampoline.append_String(buffer, str, curr, thisLen);

        return FastStringBuilderTrampoline.toString(buffer);
    }

    @Override
    protected final String replace_StringBuilderImpl(String str, CharSequence target, StringBuilder sb) {
        // Builder replacements are handed straight to the JDK String.replace with the builder as
        // the CharSequence.
        return str.replace(target, sb);
    }

    @Override
    protected final String replace_StringBufferImpl(String str, CharSequence target, StringBuffer sb) {

        return str.replace(target, sb);
    }

    @Override
    protected final String substringImpl(String str, int start) {
        // Example: "hello".substring(2) gives "llo", so entries 2..4 of the source become entries
        // 0..2 of the result.
        String substring = str.substring(start);
        int len = substring.length();
        // The JDK call has already thrown on bad indices, so start and len are in range when copy
        // runs; an empty result gets no taint.
        if (len > 0) copy(str, start, len, substring);
        return substring;
    }

    @Override
    protected final String substringImpl(String str, int start, int end) {
        String substring = str.substring(start, end);
        // end - start equals the result length, since the JDK call above validated both indices.
        int len = end - start;
        if (len > 0) copy(str, start, len, substring);
        return substring;
    }

    @Override
    protected final CharSequence subSequenceImpl(String str, int start, int end) {
        // The cast holds because String.subSequence returns the substring itself.
        String subsequence = (String) str.subSequence(start, end);
        int len = end - start;
        if (len > 0) copy(str, start, len, subsequence);
        return subsequence;
    }

    @Override
    protected final String concatImpl(String str, String string) {
        String result = str.concat(string);
        int resLen;
        // An empty result carries no taint entries, so the lookup is skipped.
        if ((resLen = result.length()) > 0) {
            TaintData[] taintData = TaintBackend.getTaintData(str);
            TaintData[] strTaintData = TaintBackend.getTaintData(string);
            // A taint array is built only if at least one side is tainted.
            if (taintData != null || strTaintData != null) {
                // The copy starts from str's entries and has room for the full result length.
                TaintData[] copy = TaintBackend.copyOf(taintData, 0, resLen);
                if (strTaintData != null) {
                    // The argument's entries land after str's. Example: "ab" + "cd" puts "cd"'s
                    // entries into slots 2..3 of a 4-slot array.
                    TaintBackend.copy(strTaintData, 0, copy, str.length(), string.length(), resLen);
                }
                TaintBackend.setTaintDataDeprecated(result, copy);
            }
        }
        return result;
    }

    // Returns the literal text a regex stands for if it is a single plain
    // character or an escaped non-alphanumeric character, otherwise null
    private static String makeLiteralRegex(String str) {
        // null comes back as null, while an empty regex comes back as "" and so is treated as a
        // literal empty target by callers.
        if (str == null) {
            return str;
        }

        int len = str.length();
        if (len == 0) {
            return str;
        }
        char c0 = str.charAt(0);
        // fast path for a single non-meta character
        if ((len == 1)
            && (".$|()[{^?*+\\".indexOf(c0) == -1)
            && !(0xD800 <= c0 && c0 <= 0xDFFF) // no low/high surrogates
           ) {
            // Example: "a" is returned unchanged, while "." is a metacharacter and falls through
            // to null.
            return str;
       } else if (len == 2 && c0 =='\\') {
           char c1 = str.charAt(1);
           // Each (x - lo) | (hi - x) is negative exactly when x lies outside lo..hi, because one
           // of the two differences goes negative. Example: '5' gives 5 | 4, which is not negative
           // and so counts as a digit; '.' gives '.' - '0' = -2, so it is not a digit.
           if (((c1 - '0') | ('9' - c1)) < 0 &&       // not 0-9
             ((c1 - 'a') | ('z' - c1)) < 0 &&       // not a-z
             ((c1 - 'A') | ('Z' - c1)) < 0 &&       // not A-Z
             !(0xD800 <= c1 && c1 <= 0xDFFF)) {     // no low/high surrogates
             // Drops the backslash, so "\\." yields "."; "\\d" returns null because 'd' is a
             // letter.
             return FastStringTrampoline.substring(str, 1);
           }
       }

        return null;
    }

    private static boolean isLiteralReplacement(String replacement){
    	// In Matcher replacement strings, '\' escapes and '$' introduces a group reference, so
    	// either char forces the regex path.
    	if(replacement.indexOf('\\') >= 0 || replacement.indexOf('$') >= 0)
    		return false;
    	return true;
    }

    @Override
    protected final String replaceImpl(String str, char oldChar, char newChar) {
        TaintData[] taintData;
        // A null str reaches String.replace and throws NullPointerException, the same as the JDK;
        // untainted strings use the JDK directly.
        if (str == null || (taintData = TaintBackend.getTaintData(str)) == null) {
            return str.replace(oldChar, newChar);
        }

        // Identical chars and strings without oldChar return the same instance, so no taint array
        // is copied.
        if (oldChar == newChar) {
            return str;
        }
        int idx = str.indexOf(oldChar, 0);
        if (idx == -1) {
            return str;
        }

        // CHAR_CODED_STRING selects the char[] layout; otherwise the string stores bytes in
        // Latin-1 or UTF-16 coding.
        return StringUtils.CHAR_CODED_STRING ?
            replaceImplChar(taintData, str, oldChar, newChar, idx) :
            replaceImplByte(taintData, str, oldChar, newChar, idx);
    }

    private static String replaceImplByte(TaintData[] taintData,
                                          String str,
                                          char oldChar, char newChar,
                                          int idx) {
        // isOldCharLatin1 holds whether str's storage is Latin-1 coded. A Latin-1 newChar on a
        // Latin-1 string stays Latin-1, a non-Latin-1 newChar forces inflation, and an already
        // UTF-16 string takes the UTF-16 path either way.
        boolean isOldCharLatin1 = StringUtils.isLatin1Coded(str);
        if (StringUtils.isLatin1Coded(newChar)) {
            if (isOldCharLatin1) {
                return replaceImplLatin1(taintData, str, oldChar, newChar, idx);
            }
        } else {
            if (isOldCharLatin1) { //src is latin1 byte[], switch to utf16 byte[]
                // Inflation changes only the storage and not the char positions, so idx and the
                // original taint entries still line up.
                str = StringUtils.inflate(str); //src is updated
            }
        }
        return replaceImplUtf16(taintData, str, oldChar, newChar, idx);
    }

    private static String replaceImplLatin1(TaintData[] taintData,
                                            String str,
                                            char oldChar, char newChar,
                                            int idx) {
        int len = str.length();
        int offset = StringUtils.getOffset(str);
        byte[] latin1 = new byte[len];
        // Copies only this string's len bytes, starting at its offset in the backing array, into a
        // fresh array.
        System.arraycopy(StringUtils.getByteValue(str), offset, latin1, 0, len);
        TaintData[] newTaintData = TaintBackend.copyOf(taintData, 0, len);
        do {
            StringUtils.putLatin1Char(latin1, idx, newChar);
            // The written char is a constant and not taken from the input, so its position is
            // marked untainted.
            newTaintData[idx] = null;
        } while ((idx = str.indexOf(oldChar, ++idx)) != -1);
        return newLatin1String(latin1, 0, len, newTaintData);
    }

    private static String replaceImplUtf16(TaintData[] taintData,
                                           String str,
                                           char oldChar, char newChar,
                                           int idx) {
        int len = str.length();
        byte[] val = StringUtils.getByteValue(str);
        // Copies the whole backing byte array, and the new string is built from position 0 with
        // len chars.
        byte[] buf = new byte[val.length];
        System.arraycopy(val, 0, buf, 0, val.length);
        TaintData[] newTaintData = TaintBackend.copyOf(taintData, 0, len);
        do {
            // putUtf16Char takes a char index, so idx from indexOf is used directly.
            StringUtils.putUtf16Char(buf, idx, newChar);
            newTaintData[idx] = null;
        } while ((idx = str.indexOf(oldChar, ++idx)) != -1);
        return newUtf16String(buf, 0, len, newTaintData);
    }

    private static String replaceImplChar(TaintData[] taintData,
                                          String str,
                                          char oldChar, char newChar,
                                          int idx) {
        int len = str.length();
        int offset = StringUtils.getOffset(str);
        char[] chars = new char[len];
        // The char[] layout copies len chars from the string's offset and builds the result from
        // index 0.
        System.arraycopy(StringUtils.getCharValue(str), offset, chars, 0, len);
        TaintData[] newTaintData = TaintBackend.copyOf(taintData, 0, len);
        do {
            chars[idx] = newChar;
            newTaintData[idx] = null;
        } while ((idx = str.indexOf(oldChar, ++idx)) != -1);
        return newString(chars, 0, len, newTaintData);
    }

    @Override
    protected final String replaceFirstImpl(String str, String regex, String replacement) {
        // Null regex or replacement goes to the JDK call so that it throws the same exception.
        if(regex == null || replacement == null ) return str.replaceFirst(regex, replacement);//jvm will throw

        String _regex;
        // The fast path needs both a literal regex and a replacement without '\' or '$';
        // everything else is compiled as a real regex.
        if((_regex = makeLiteralRegex(regex)) != null && isLiteralReplacement(replacement)){
            int idx;
            if ((idx = str.indexOf(_regex, 0)) == -1) {
                return str;
            }

            int thisLen = str.length();
            StringBuilder buffer = new StringBuilder(thisLen + replacement.length());
            FastStringBuilderTrampoline.append_String(buffer, str, 0, idx);
            FastStringBuilderTrampoline.append_String(buffer, replacement);
            // Skips the literal's length and not the regex's. Example: "a.b.c" with regex "\\."
            // and replacement "!" skips 1 char from idx 1 and gives "a!b.c".
            FastStringBuilderTrampoline.append_String(buffer, str, idx + _regex.length(), thisLen);
            return FastStringBuilderTrampoline.toString(buffer);
        }else{
            return Pattern.compile(regex).matcher(str).replaceFirst(replacement);
        }
    }

    @Override
    protected final String replaceAllImpl(String str, String regex, String replacement) {
        if(regex == null || replacement == null ) return str.replaceAll(regex, replacement);//jvm will throw

        String _regex;
        if((_regex = makeLiteralRegex(regex)) != null && isLiteralReplacement(replacement)){
            // Delegates to the literal replace. Example: an empty regex on "ab" with "-" gives
            // "-a-b-", the same as the regex result.
            return replace_StringImpl(str, _regex, replacement);
        }else{
            return Pattern.compile(regex).matcher(str).replaceAll(replacement);
        }
    }

    @Override
    protected final String[] splitImpl(String str, String regex, int limit) {
        // A null str reaches String.split and throws NullPointerException; untainted strings use
        // the JDK split.
        if(str == null || regex == null || TaintBackend.getTaintData(str) == null){
            return str.split(regex, limit);
        }
        
        char ch;
        // The fast path covers a single non-metacharacter or a backslash plus a non-alphanumeric
        // char, with ch outside the surrogate range. ch is assigned inside whichever branch
        // matched.
        if(((regex.length() == 1) &&
        		(".$|()[{^?*+\\".indexOf((ch=regex.charAt(0))) == -1) ||
        		((regex.length() == 2)  && regex.charAt(0) == '\\' &&
				(((ch = regex.charAt(1))-'0')|('9'-ch)) < 0 &&
				((ch-'a')|('z'-ch)) < 0 &&
				((ch-'A')|('Z'-ch)) < 0)) &&
				((ch<Character.MIN_HIGH_SURROGATE)||
				(ch>Character.MAX_LOW_SURROGATE))) {
            int len = str.length();
            int off = 0;
            int next = 0;
            // limit > 0 caps the number of pieces; zero or a negative limit means no cap.
            boolean limited = limit > 0;
            ArrayList<String> list = new ArrayList<String>();
            while ((next = str.indexOf(ch, off)) != -1) {
                // Once limit - 1 pieces exist, the rest becomes the last piece. Example: "a,b,c"
                // with limit 2 gives "a", then "b,c".
                if (!limited || list.size() < limit - 1) {
                    list.add(substring(str, off, next));
                    off = next + 1;
                } else {    // last one
                    list.add(substring(str, off, len));
                    off = len;
                    break;
                }
            }
            // If no match was found, return this
            if (off == 0) {
                return new String[] {str};
            }

            // Add remaining segment
            if (!limited || list.size() < limit) {
                list.add(substring(str, off, len));
            }

            // Construct result
            int resultSize = list.size();
            // Only limit 0 drops trailing empty strings. Example: "a,b,," splits into
            // "a","b","","", and resultSize falls from 4 to 2.
            if (limit == 0) {
                while (resultSize > 0 && list.get(resultSize - 1).length() == 0) {
                    resultSize--;
                }
            }
            String[] result = new String[resultSize];
            return list.subList(0, resultSize).toArray(result);
        } else { // regular expression
            return Pattern.compile(regex).split(str, limit);
        }
    }

    @Override
    protected final String[] splitImpl(String str, String regex) {
        if(str == null || regex == null || TaintBackend.getTaintData(str) == null){
            return str.split(regex);
        }
        // Uses limit 0, the same default that String.split(regex) applies.
        return split(str, regex, 0);
    }

    @Override
    protected final String trimImpl(String str) {
        TaintData[] taintData;
        // Untainted strings are trimmed by the JDK, so no taint slice is needed.
        if ((taintData = TaintBackend.getTaintData(str)) == null) {
            return str.trim();
        }
        if (StringUtils.CHAR_CODED_STRING) {
            return trimImplChar(str, taintData);
        } else if (StringUtils.isLatin1Coded(str)) {
            return trimImplLatin1(str, taintData);
        } else {
            return trimImplUtf16(str, taintData);
        }
    }

    private static String trimImplLatin1(String str, TaintData[] taintData) {
        byte[] val = StringUtils.getByteValue(str);
        int offset = StringUtils.getOffset(str);
        // index and end are positions in the backing array, starting at the string's offset.
        int index = offset;
        int end = offset + str.length() - 1;

        // Chars up to and including ' ' (space and control chars) are stripped from both ends, the
        // same rule String.trim uses.
        while (index <= end && StringUtils.getLatin1Char(val, index) <= ' ') {
            index++;
        }
        while (end >= index && StringUtils.getLatin1Char(val, end) <= ' ') {
            end--;
        }

        // Nothing was stripped, so the same instance is returned with its taint unchanged.
        if (index == offset && end == offset+str.length()-1) {
            return str;
        }

        // An all-blank string gives 0. Example: "  " at offset 0 moves index to 2 while end stays
        // at 1, so newLen is 1 - 2 + 1 = 0 and the result has no taint.
        int newLen = end - index + 1;
        TaintData[] trimmedTaintData = null;
        if (newLen > 0) {
            // The taint array is indexed from the string's start, so the slice begins at index -
            // offset. Example: " ab " keeps entries 1..2.
            trimmedTaintData = TaintBackend.copyOf(taintData, index - offset, newLen);
        }
        return newLatin1String(val, index, newLen, trimmedTaintData);
    }

    private static String trimImplUtf16(String str, TaintData[] taintData) {
        byte[] val = StringUtils.getByteValue(str);
        int offset = StringUtils.getOffset(str);
        int index = offset;
        int end = offset + str.length() - 1;

        // Same trimming as the Latin-1 variant, with positions counted in UTF-16 chars.
        while ((index <= end) && StringUtils.getUtf16Char(val, index) <= ' ') {
            index++;
        }
        while ((end >= index) && StringUtils.getUtf16Char(val, end) <= ' ') {
            end--;
        }

        if (index == offset && end == offset+str.length()-1) {
            return str;
        }

        int newLen = end - index + 1;
        TaintData[] trimmedTaintData = null;
        if (newLen > 0) {
            trimmedTaintData = TaintBackend.copyOf(taintData, index - offset, newLen);
        }
        return newUtf16String(val, index, newLen, trimmedTaintData);
    }

    private static String trimImplChar(String str, TaintData[] taintData) {
        char[] val = StringUtils.getCharValue(str);
        int offset = StringUtils.getOffset(str);
        int index = offset;
        int end = offset + str.length() - 1;

        // char[] variant of the same trimming; val is indexed directly from the offset.
        while ((index <= end) && val[index] <= ' ') {
            index++;
        }
        while ((end >= index) && val[end] <= ' ') {
            end--;
        }

        if (index == offset && end == offset+str.length()-1) {
            return str;
        }

        int newLen = end - index + 1;
        TaintData[] trimmedTaintData = null;
        if (newLen > 0) {
            trimmedTaintData = TaintBackend.copyOf(taintData, index - offset, newLen);
        }
        return newString(val, index, newLen, trimmedTaintData);
    }

    protected static void copy(String src, int srcPos, int length, String dest) {
        // An untainted source leaves dest's taint as it was; otherwise dest gets length entries
        // starting at srcPos.
        TaintData[] taintData = TaintBackend.getTaintData(src);
        if (taintData != null) {
            TaintBackend.setTaintDataDeprecated(dest, TaintBackend.copyOf(taintData, srcPos, length));
        }
    }

    /**
     * Same slice-and-attach for a StringBuilder source.
     */
    protected static void copy(StringBuilder src, int srcPos, int length, String dest) {
        TaintData[] taintData = TaintBackend.getTaintData(src);
        if (taintData != null) {
            TaintBackend.setTaintDataDeprecated(dest, TaintBackend.copyOf(taintData, srcPos, length));
        }
    }

    /**
     * Same slice-and-attach for a StringBuffer source.
     */
    protected static void copy(StringBuffer src, int srcPos, int length, String dest) {
        TaintData[] taintData = TaintBackend.getTaintData(src);
        if (taintData != null) {
            TaintBackend.setTaintDataDeprecated(dest, TaintBackend.copyOf(taintData, srcPos, length));
        }
    }

    protected static String newString(char[] value, int offset, int count, TaintData[] taintData) {
        String s = StringUtils.newString(value, offset, count);
        // taintData may be null; trim passes null when its result is empty.
        TaintBackend.setTaintDataDeprecated(s, taintData);
        return s;
    }

    protected static String newLatin1String(byte[] bytes, int offset, int count, TaintData[] taintData) {
        // Builds the string from count Latin-1 bytes starting at offset, then attaches the given
        // taint array.
        String s = StringUtils.newLatin1String(bytes, offset, count);
        TaintBackend.setTaintDataDeprecated(s, taintData);
        return s;
    }

    protected static String newUtf16String(byte[] bytes, int offset, int count, TaintData[] taintData) {
        // Builds the string from count UTF-16 chars starting at offset, then attaches the given
        // taint array.
        String s = StringUtils.newUtf16String(bytes, offset, count);
        TaintBackend.setTaintDataDeprecated(s, taintData);
        return s;
    }

    @Override
    protected char[] toCharArrayImpl(String str) {
        char[] ret = str.toCharArray();
        // Only tainted strings get taint attached to the returned array.
        if (TaintBackend.isTainted(str)) {
            ret = taintToCharArray(str, ret);
        }
        return ret;
    }

    protected static char[] taintToCharArray(String str, char[] result) {
        // The callers check isTainted first, since clone is called directly on the fetched array.
        // Cloning keeps the array and the string from sharing one taint array.
        TaintBackend.setTaintData(result, TaintBackend.getTaintData(str).clone());
        return result;
    }

    @Override
    protected byte[] getBytesImpl(String str) throws UnsupportedEncodingException {
        // Example: "héllo" gives 6 UTF-8 bytes for 5 chars and so stays untainted, while
        // ISO-8859-1 gives 5 bytes and the taint is cloned.
        byte[] result = RI_getBytes(str);
        if (TaintBackend.isTainted(str)) {
            result = taintGetBytes(str, result);
        }
        return result;
    }

    // Taint is carried over only when each char became exactly one byte
    protected static byte[] taintGetBytes(String str, byte[] bytes) {
        if (bytes.length == str.length()) {
            TaintBackend.setTaintData(bytes, TaintBackend.getTaintData(str).clone());
        }
        return bytes;
    }

    @Override
    protected byte[] getBytesImpl(String str, String enc) throws UnsupportedEncodingException {
        // Same taint rule for an encoding given by name.
        byte[] result = RI_getBytes(str, enc);
        if (TaintBackend.isTainted(str)) {
            result = taintGetBytes(str, result);
        }
        return result;
    }

    @Override
    protected byte[] getBytesImpl(String str, Object cs) {
        // Same taint rule for an encoding given as a Charset object.
        byte[] result = RI_getBytes(str, cs);
        if (TaintBackend.isTainted(str)) {
            result = taintGetBytes(str, result);
        }
        return result;
    }

    @Override
    protected void getBytesImpl(
            String str, int srcBegin, int srcEnd, byte[] dst, int dstBegin) {
        TaintData[] taintData = null;
        byte[] RIdst = null;
        // dst's trace info, if any, supplies its current taint array and a snapshot array; the
        // same bytes are also written into the snapshot.
        ObjectHeaderTraceCache.TraceInfo traceInfo = ObjectHeaderTraceCache.getTraceInfo(dst);
        if (traceInfo != null) {
            taintData = traceInfo.taintData;
            RIdst = (byte[]) traceInfo.snapshot;
            if (RIdst != null) str.getBytes(srcBegin, srcEnd, RIdst, dstBegin);
        }
        TaintData[] srcTaintData;
        int length = srcEnd - srcBegin;
        if ((srcTaintData = TaintBackend.getTaintData(str)) == null) {
            // An untainted source with an untainted dst needs no work. A tainted dst has the
            // written range cleared, so bytes now taken from an untainted string carry no old
            // taint.
            if (taintData == null) return;
            Arrays.fill(taintData, dstBegin, dstBegin + length, null);
        }
        else {
            if (taintData == null) {
                // The new taint array spans all of dst, so positions outside the written range are
                // null.
                taintData = new TaintData[dst.length];
            }
            // Example: srcBegin 2, srcEnd 5, dstBegin 0 moves entries 2..4 into slots 0..2.
            System.arraycopy(srcTaintData, srcBegin, taintData, dstBegin, length);
        }
        // Attaches the updated taint array to dst together with the snapshot, which may be null.
        TaintBackend.setTaintData(dst, taintData, RIdst);
    }

    @Override
    protected void getCharsImpl(
            String str, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        TaintData[] taintData = null;
        char[] RIdst = null;
        ObjectHeaderTraceCache.TraceInfo traceInfo = ObjectHeaderTraceCache.getTraceInfo(dst);
        if (traceInfo != null) {
            taintData = traceInfo.taintData;
            RIdst = (char[]) traceInfo.snapshot;
            // char[] counterpart of the byte getBytes above, with the same clearing and copying
            // rules for the taint range.
            if (RIdst != null) str.getChars(srcBegin, srcEnd, RIdst, dstBegin);
        }
        TaintData[] srcTaintData;
        int length = srcEnd - srcBegin;
        if ((srcTaintData = TaintBackend.getTaintData(str)) == null) {
            if (taintData == null) return;
            Arrays.fill(taintData, dstBegin, dstBegin + length, null);
        }
        else {
            if (taintData == null) {
                taintData = new TaintData[dst.length];
            }
            System.arraycopy(srcTaintData, srcBegin, taintData, dstBegin, length);
        }
        TaintBackend.setTaintData(dst, taintData, RIdst);
    }

    @Override
    protected String valueOfImpl(char[] data, int offset, int count) {
        TaintData[] taintData;
        // A tainted char array yields a string built together with the taint entries for
        // offset..offset+count; otherwise the plain constructor is used.
        if ((taintData = TaintBackend.getTaintData(data)) != null) {
            return TaintBackend.newTaintedString(data, offset, count, taintData);
        }
        else {
            return new String(data, offset, count);
        }
    }

}
