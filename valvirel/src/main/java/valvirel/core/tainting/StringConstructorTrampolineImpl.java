/*
 * Copies taint data from a constructor's source value onto the String, StringBuilder or
 * StringBuffer it built, as the target of the init calls injected after those constructors.
 * String-like sources delegate to the shared String, StringBuilder and StringBuffer helpers,
 * passing the full source range. Char and byte arrays instead fetch their per-element TaintData
 * from TaintBackend, cut out the range the constructor read, and attach that slice to the new
 * string. Every method skips empty sources, and the array variants also skip arrays that have no
 * taint data.
 */
package valvirel.core.tainting;

import java.nio.charset.Charset;

import valvirel.core.trampolines.StringConstructorTrampoline;

public final class StringConstructorTrampolineImpl extends StringConstructorTrampoline {
    /**
     * Returns a fresh instance on every call; nothing is cached here.
     */
    public static StringConstructorTrampoline getImpl() {
        return new StringConstructorTrampolineImpl();
    }

    @Override
    protected void initImpl(String this_, String str) {
        // Positions 0 to length-1 of the source map onto the same positions of the new string,
        // because the constructed string holds the same characters.
        int strLength = str.length();
        if (strLength > 0) {
            CommonStringTrampolineImpl.copy(str, 0, strLength, this_);
        }
    }

    @Override
    protected void initImpl(String this_, StringBuilder sb) {
        // Same mapping as the String form, taken from the builder's current length.
        int sbLength = sb.length();
        if (sbLength > 0) {
            CommonStringTrampolineImpl.copy(sb, 0, sbLength, this_);
        }
    }

    @Override
    protected void initImpl(String this_, StringBuffer stringBuffer) {
        int sbLength = stringBuffer.length();
        if (sbLength > 0) {
            CommonStringTrampolineImpl.copy(stringBuffer, 0, sbLength, this_);
        }
    }

    @Override
    protected void initImpl(String this_, char[] chars) {
        if (chars.length > 0) {
            // The whole array's taints are copied because this constructor produces exactly one
            // char per array element.
            TaintData[] charArrayTaints = TaintBackend.getTaintData(chars);
            if (charArrayTaints != null) {
                TaintData[] taintData = CommonTaintTrampolineImpl.copyOfRange(charArrayTaints, 0, chars.length);
                TaintBackend.setTaintDataDeprecated(this_, taintData);
            }
        }
    }

    @Override
    protected void initImpl(String this_, char[] chars, int offset, int count) {
        if (count > 0) {
            TaintData[] charArrayTaints = TaintBackend.getTaintData(chars);
            // Taints start at offset rather than 0: for offset 2 and count 3, entries 2, 3 and 4
            // become the taints of characters 0, 1 and 2. An offset at or past the end of the
            // taint array makes the method skip.
            if (charArrayTaints != null && offset < charArrayTaints.length) {
                TaintData[] taintData = CommonTaintTrampolineImpl.copyOfRange(charArrayTaints, offset, offset+count);
                TaintBackend.setTaintDataDeprecated(this_, taintData);
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes) {
        // Byte taints are transferred only when decoding produced one char per byte, since only
        // then does byte i line up with char i; five UTF-8 bytes decoding to five ASCII characters
        // qualify, while an accented letter taking two bytes makes the lengths differ and nothing
        // is copied.
        if (bytes.length > 0 && bytes.length == this_.length()) {
            TaintData[] byteArrayTaints = TaintBackend.getTaintData(bytes);
            if (byteArrayTaints != null) {
                TaintData[] taintData = CommonTaintTrampolineImpl.copyOfRange(byteArrayTaints, 0, bytes.length);
                TaintBackend.setTaintDataDeprecated(this_, taintData);
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, int highByte) {
        // highByte plays no part in the result; the same one-char-per-byte check applies.
        if (bytes.length > 0 && bytes.length == this_.length()) {
            TaintData[] byteArrayTaints = TaintBackend.getTaintData(bytes);
            if (byteArrayTaints != null) {
                TaintData[] taintData = CommonTaintTrampolineImpl.copyOfRange(byteArrayTaints, 0, bytes.length);
                TaintBackend.setTaintDataDeprecated(this_, taintData);
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, int offset, int length) {
        // Here the slice length, not the whole array length, must equal the string length; for
        // offset 4 and length 3, byte taints 4 to 6 become character taints 0 to 2.
        if (length > 0 && length == this_.length()) {
            TaintData[] byteArrayTaints = TaintBackend.getTaintData(bytes);
            if (byteArrayTaints != null && offset < byteArrayTaints.length) {
                TaintData[] taintData = CommonTaintTrampolineImpl.copyOfRange(byteArrayTaints, offset, offset+length);
                TaintBackend.setTaintDataDeprecated(this_, taintData);
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, int highByte, int offset, int length) {
        // Same slice and length check as the offset and length form; highByte is not consulted.
        if (length > 0 && length == this_.length()) {
            TaintData[] byteArrayTaints = TaintBackend.getTaintData(bytes);
            if (byteArrayTaints != null && offset < byteArrayTaints.length) {
                TaintData[] taintData = CommonTaintTrampolineImpl.copyOfRange(byteArrayTaints, offset, offset+length);
                TaintBackend.setTaintDataDeprecated(this_, taintData);
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, String charsetName) {
        // The charset name is not consulted; alignment is judged only by equal lengths.
        if (bytes.length > 0 && bytes.length == this_.length()) {
            TaintData[] byteArrayTaints = TaintBackend.getTaintData(bytes);
            if (byteArrayTaints != null) {
                TaintData[] taintData = CommonTaintTrampolineImpl.copyOfRange(byteArrayTaints, 0, bytes.length);
                TaintBackend.setTaintDataDeprecated(this_, taintData);
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, Charset charset) {
        // Handled exactly like the charset-name form.
        if (bytes.length > 0 && bytes.length == this_.length()) {
            TaintData[] byteArrayTaints = TaintBackend.getTaintData(bytes);
            if (byteArrayTaints != null) {
                TaintData[] taintData = CommonTaintTrampolineImpl.copyOfRange(byteArrayTaints, 0, bytes.length);
                TaintBackend.setTaintDataDeprecated(this_, taintData);
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, int offset, int length, String charsetName) {
        // Sliced and checked like the other offset forms, whatever the charset name.
        if (length > 0 && length == this_.length()) {
            TaintData[] byteArrayTaints = TaintBackend.getTaintData(bytes);
            if (byteArrayTaints != null && offset < byteArrayTaints.length) {
                TaintData[] taintData = CommonTaintTrampolineImpl.copyOfRange(byteArrayTaints, offset, offset+length);
                TaintBackend.setTaintDataDeprecated(this_, taintData);
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, int offset, int length, Charset charset) {
        // Same slice copy as the charset-name offset form.
        if (length > 0 && length == this_.length()) {
            TaintData[] byteArrayTaints = TaintBackend.getTaintData(bytes);
            if (byteArrayTaints != null && offset < byteArrayTaints.length) {
                TaintData[] taintData = CommonTaintTrampolineImpl.copyOfRange(byteArrayTaints, offset, offset+length);
                TaintBackend.setTaintDataDeprecated(this_, taintData);
            }
        }
    }

    @Override
    protected void initImpl(StringBuilder destination, String value) {
        int strLength = value.length();
        if (strLength > 0) {
            // Passes source start 0, destination start 0 and the full length, since the new
            // builder begins with exactly the characters of value.
            CommonStringBuilderTrampolineImpl.append(value, 0, destination, 0, strLength);
        }
    }

    @Override
    protected void initImpl(StringBuilder destination, StringBuilder value) {
        int strLength = value.length();
        if (strLength > 0) {
            CommonStringBuilderTrampolineImpl.append(value, 0, destination, 0, strLength);
        }
    }

    @Override
    protected void initImpl(StringBuilder destination, StringBuffer value) {
        int strLength = value.length();
        if (strLength > 0) {
            CommonStringBuilderTrampolineImpl.append(value, 0, destination, 0, strLength);
        }
    }

    @Override
    protected void initImpl(StringBuffer destination, String value) {
        int strLength = value.length();
        if (strLength > 0) {
            // StringBuffer destinations go through the StringBuffer helper but use the same
            // zero-based, full-length mapping as the StringBuilder forms.
            CommonStringBufferTrampolineImpl.append(value, 0, destination, 0, strLength);
        }
    }

    @Override
    protected void initImpl(StringBuffer destination, StringBuilder value) {
        int strLength = value.length();
        if (strLength > 0) {
            CommonStringBufferTrampolineImpl.append(value, 0, destination, 0, strLength);
        }
    }

    @Override
    protected void initImpl(StringBuffer destination, StringBuffer value) {
        int strLength = value.length();
        if (strLength > 0) {
            CommonStringBufferTrampolineImpl.append(value, 0, destination, 0, strLength);
        }
    }
}
