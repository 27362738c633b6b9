/*
 * Carries taint metadata from a constructor's source into a newly built String, StringBuilder or
 * StringBuffer. Each initImpl override gets the built object as this_ together with the
 * constructor arguments. Character sources are handed to the copy or append helpers of the
 * matching trampoline implementation. Char and byte array sources have their taint read from
 * TaintBackend, and a range of it is attached to the string. Byte sources are compared against
 * this_.length(), so this_ must already hold its decoded content when these hooks run.
 */
package valvirel.core.tainting;

import java.nio.charset.Charset;

import valvirel.core.trampolines.StringConstructorTrampoline;

public class CommonStringConstructorTrampolineImpl extends StringConstructorTrampoline {
    @Override
    protected final void initImpl(String this_, String str) {
        // An empty source has no positions to carry, so the helper is skipped. Otherwise the whole
        // of str, from index 0 for count chars, maps onto the same positions in this_.
        final int count = str.length();
        if(count>0) {
            CommonStringTrampolineImpl.copy(
                    str, 0,
                    count,
                    this_);
        }
    }

    @Override
    protected final void initImpl(String this_, StringBuilder strb) {
        // Same as the String case, but it reads the length and characters through the
        // StringBuilder, so the length is taken at the moment of the call.
        final int count = strb.length();
        if(count>0) {
            CommonStringTrampolineImpl.copy(
                strb, 0,
                count,
                this_);
        }
    }

    @Override
    protected final void initImpl(String this_, StringBuffer strb) {
        final int count = strb.length();
        if(count>0) {
            CommonStringTrampolineImpl.copy(
                strb, 0,
                count,
                this_);
        }
    }

    @Override
    protected void initImpl(String this_, char[] value) {
        // A zero-length array is skipped. A null result from getTaintData means the array has no
        // taint entry, and this_ is then left as it was.
        if(value.length>0) {
            final TaintData[] taint = TaintBackend.getTaintData(value);
            if(taint!=null) {
                // The taint is indexed like the array, so entries 0 to value.length line up one
                // for one with the string's chars.
                TaintBackend.setTaintDataDeprecated(
                        this_,
                        CommonTaintTrampolineImpl.copyOfRange(
                                taint,
                                0,
                                value.length));
            }
        }
    }

    @Override
    protected void initImpl(String this_, char[] value, int offset, int count) {
        // Only the slice from offset to offset+count reaches the string, so the taint is cut to
        // that same window. For example, offset 2 and count 3 copy entries 2, 3 and 4 to string
        // positions 0, 1 and 2.
        if(count>0) {
            final TaintData[] taint = TaintBackend.getTaintData(value);
            if(taint!=null) {
                // An offset at or past the end of the taint array has no entries to copy, so
                // propagation is skipped. For example, offset 5 with a taint length of 5 does
                // nothing.
                if(offset<taint.length) {
                    TaintBackend.setTaintDataDeprecated(
                        this_,
                        CommonTaintTrampolineImpl.copyOfRange(
                            taint,
                            offset,
                            offset + count));
                }
            }
        }
    }

    // Byte taint is only carried over when the decoded string has one char per byte.
    @Override
    protected void initImpl(String this_, byte[] bytes) {
        if(bytes.length>0) {
            // For example, three ASCII bytes decoding to "abc" give 3 == 3, and taint entries 0..3
            // are copied. Two UTF-8 bytes decoding to one char give 2 != 1, and no taint is set.
            if(bytes.length==this_.length()) {
                final TaintData[] taint = TaintBackend.getTaintData(bytes);
                if(taint!=null) {
                    TaintBackend.setTaintDataDeprecated(
                            this_,
                            CommonTaintTrampolineImpl.copyOfRange(
                                    taint,
                                    0,
                                    bytes.length));
                }
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, int hibyte) {
        // The hibyte form of the String constructor turns each byte into one char, so the length
        // check normally passes. The hibyte value itself is not used here.
        if(bytes.length>0) {
            if(bytes.length==this_.length()) {
                final TaintData[] taint = TaintBackend.getTaintData(bytes);
                if (taint != null) {
                    TaintBackend.setTaintDataDeprecated(
                            this_,
                            CommonTaintTrampolineImpl.copyOfRange(
                                    taint,
                                    0,
                                    bytes.length));
                }
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, int offset, int count) {
        if(count>0) {
            // The decoded length is compared with count, the length of the slice, not with
            // bytes.length. So offset 4 and count 2 decoding to 2 chars copies taint entries 4 and
            // 5.
            if(count==this_.length()) {
                final TaintData[] taint = TaintBackend.getTaintData(bytes);
                if(taint!=null) {
                    if(offset<taint.length) {
                        TaintBackend.setTaintDataDeprecated(
                            this_,
                            CommonTaintTrampolineImpl.copyOfRange(
                                taint,
                                offset,
                                offset + count));
                    }
                }
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, int hibyte, int offset, int count) {
        if(count>0) {
            // Same slice rule as the offset and count variant. The hibyte argument plays no part
            // in which taint entries are chosen.
            if(count==this_.length()) {
                final TaintData[] taint = TaintBackend.getTaintData(bytes);
                if(taint!=null) {
                    if(offset<taint.length) {
                        TaintBackend.setTaintDataDeprecated(
                            this_,
                            CommonTaintTrampolineImpl.copyOfRange(
                                taint,
                                offset,
                                offset + count));
                    }
                }
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, String charsetName) {
        if(bytes.length>0) {
            // The charset name is never looked up. Only the resulting length decides whether
            // positions can be matched byte for byte.
            if(bytes.length==this_.length()) {
                final TaintData[] taint = TaintBackend.getTaintData(bytes);
                if(taint!=null) {
                    TaintBackend.setTaintDataDeprecated(
                            this_,
                            CommonTaintTrampolineImpl.copyOfRange(
                                    taint,
                                    0,
                                    bytes.length));
                }
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, Charset charset) {
        if(bytes.length>0) {
            // Same length-only rule as the charset name variant. With a multi-byte charset the
            // lengths differ and the string gets no taint.
            if(bytes.length==this_.length()) {
                final TaintData[] taint = TaintBackend.getTaintData(bytes);
                if(taint!=null) {
                    TaintBackend.setTaintDataDeprecated(
                            this_,
                            CommonTaintTrampolineImpl.copyOfRange(
                                    taint,
                                    0,
                                    bytes.length));
                }
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, int offset, int count, String charsetName) {
        if(count>0) {
            // Combines the slice window with the length rule. Both the count match and an in-range
            // offset are needed before any entries are copied.
            if (count == this_.length()) {
                final TaintData[] taint = TaintBackend.getTaintData(bytes);
                if(taint!=null) {
                    if(offset<taint.length) {
                        TaintBackend.setTaintDataDeprecated(
                            this_,
                            CommonTaintTrampolineImpl.copyOfRange(
                                taint,
                                offset,
                                offset + count));
                    }
                }
            }
        }
    }

    @Override
    protected void initImpl(String this_, byte[] bytes, int offset, int count, Charset charset) {
        if(count>0) {
            // Same as the charset name slice variant, so both overloads behave alike for a given
            // decoded length.
            if (count == this_.length()) {
                final TaintData[] taint = TaintBackend.getTaintData(bytes);
                if(taint!=null) {
                    if(offset<taint.length) {
                        TaintBackend.setTaintDataDeprecated(
                            this_,
                            CommonTaintTrampolineImpl.copyOfRange(
                                taint,
                                offset,
                                offset + count));
                    }
                }
            }
        }
    }

    @Override
    protected final void initImpl(StringBuilder this_, String str) {
        // A builder created from a string starts with exactly that text. The append helper
        // therefore copies from source index 0 to destination index 0 over str_count chars.
        final int str_count = str.length();
        if(str_count>0) {
            CommonStringBuilderTrampolineImpl.append(
                str, 0,
                this_, 0,
                str_count);
        }
    }

    @Override
    protected final void initImpl(StringBuilder this_, StringBuilder strb) {
        // The source builder's current length fixes how many positions are mapped. An empty source
        // leaves this_ untouched.
        final int str_count = strb.length();
        if(str_count>0) {
            CommonStringBuilderTrampolineImpl.append(
                    strb, 0,
                    this_, 0,
                    str_count);
        }
    }

    @Override
    protected final void initImpl(StringBuilder this_, StringBuffer strb) {
        final int str_count = strb.length();
        if(str_count>0) {
            CommonStringBuilderTrampolineImpl.append(
                strb, 0,
                this_, 0,
                str_count);
        }
    }

    @Override
    protected final void initImpl(StringBuffer this_, String str) {
        // StringBuffer targets go through the StringBuffer helper rather than the StringBuilder
        // one. The offsets are still 0 on both sides for the full source length.
        final int str_count = str.length();
        if(str_count>0) {
            CommonStringBufferTrampolineImpl.append(
                str, 0,
                this_, 0,
                str_count);
        }
    }

    @Override
    protected final void initImpl(StringBuffer this_, StringBuilder strb) {
        final int str_count = strb.length();
        if(str_count>0) {
            CommonStringBufferTrampolineImpl.append(
                strb, 0,
                this_, 0,
                str_count);
        }
    }

    @Override
    protected final void initImpl(StringBuffer this_, StringBuffer strb) {
        // A buffer copied from another buffer maps every position in order. Zero length skips the
        // helper call entirely.
        final int str_count = strb.length();
        if(str_count>0) {
            CommonStringBufferTrampolineImpl.append(
                strb, 0,
                this_, 0,
                str_count);
        }
    }
}
