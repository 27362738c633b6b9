/*
 * Static entry points named init receive a destination and its source text (strings, builders,
 * buffers, char or byte arrays), and forward to an abstract initImpl only when the source is
 * non-null and TaintTrampoline.isNotTainted reports false. The forwarding goes through one shared
 * static instance, so a concrete subclass must be constructed before any init call reaches the
 * forwarding step. The init methods and their annotation are kept public and static, and nothing
 * in them returns a value or changes the source.
 */
package valvirel.core.trampolines;

import java.nio.charset.Charset;

import valvirel.core.env.KeepClassMember;

public abstract class StringConstructorTrampoline extends BootstrapTrampoline {

    // The first instance created becomes the delegate for all static entry points.
    private static StringConstructorTrampoline impl;

    /**
     * Only the first construction sets impl; later instances still exist but are never called by
     * the static methods. Until one instance exists, impl is null and any call that passes the
     * guard throws NullPointerException.
     */
    protected StringConstructorTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * One abstract hook per static init overload, with matching parameters, so each overload
     * forwards its arguments unchanged to its twin.
     */
    protected abstract void initImpl(String dst, String src);
    protected abstract void initImpl(String dst, StringBuilder src);
    protected abstract void initImpl(String dst, StringBuffer src);
    protected abstract void initImpl(StringBuilder dst, String src);
    protected abstract void initImpl(StringBuilder dst, StringBuilder src);
    protected abstract void initImpl(StringBuilder dst, StringBuffer src);
    protected abstract void initImpl(StringBuffer dst, String src);
    protected abstract void initImpl(StringBuffer dst, StringBuilder src);
    protected abstract void initImpl(StringBuffer dst, StringBuffer src);
    protected abstract void initImpl(String dst, char[] src);
    protected abstract void initImpl(String dst, char[] src, int off, int len);
    protected abstract void initImpl(String dst, byte[] src);
    protected abstract void initImpl(String dst, byte[] src, int hibyte);
    protected abstract void initImpl(String dst, byte[] src, int off, int len);
    protected abstract void initImpl(String dst, byte[] src, int off, int len, int hibyte);
    protected abstract void initImpl(String dst, byte[] src, String charsetName);
    protected abstract void initImpl(String dst, byte[] src, Charset charset);
    protected abstract void initImpl(String dst, byte[] src, int offset, int length, String charsetName);
    protected abstract void initImpl(String dst, byte[] src, int offset, int length, Charset charset);



    @KeepClassMember
    public static void init(final String dst, final String src) {
        // Null sources return at once, before any taint lookup. Sources the taint check clears
        // also return without a call, so initImpl sees only sources that failed isNotTainted. The
        // destination is never inspected and may be any value.
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src);
        }
    }

    @KeepClassMember
    public static void init(final String dst, final StringBuilder src) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src);
        }
    }

    @KeepClassMember
    public static void init(final String dst, final StringBuffer src) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src);
        }
    }

    @KeepClassMember
    public static void init(final StringBuilder dst, final String src) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src);
        }
    }

    @KeepClassMember
    public static void init(final StringBuilder dst, final StringBuilder src) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src);
        }
    }

    @KeepClassMember
    public static void init(final StringBuilder dst, final StringBuffer src) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src);
        }
    }

    /**
     * Chooses a typed overload by the runtime class, for callers that hold only a CharSequence.
     */
    @KeepClassMember
    public static void init(final StringBuilder sb, final CharSequence src) {
        if (src != null) {
            final Class<? extends CharSequence> clazz = src.getClass();
            // The match is by exact class identity, so subclasses and other CharSequence types,
            // such as a CharBuffer, fall through all three branches and nothing is forwarded.
            if (TaintTrampoline.STRING_CLASS == clazz) {
                // The cast makes the compiler pick init(StringBuilder, String), which then applies
                // the usual null and taint guard. A StringBuilder source goes to the StringBuilder
                // overload by the same route.
                init(sb , (String) src);
            }
            else if (TaintTrampoline.STRING_BUILDER_CLASS == clazz) {
                init(sb , (StringBuilder) src);
            }
            else if (TaintTrampoline.STRING_BUFFER_CLASS == clazz) {
                init(sb , (StringBuffer) src);
            }
        }
    }

    @KeepClassMember
    public static void init(final StringBuffer dst, final String src) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src);
        }
    }

    @KeepClassMember
    public static void init(final StringBuffer dst, final StringBuilder src) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src);
        }
    }

    @KeepClassMember
    public static void init(final StringBuffer dst, final StringBuffer src) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src);
        }
    }

    /**
     * Same exact-class dispatch as the StringBuilder variant, ending in the StringBuffer
     * overloads. Any class other than String, StringBuilder or StringBuffer is ignored.
     */
    @KeepClassMember
    public static void init(final StringBuffer sb, final CharSequence src) {
        if (src != null) {
            final Class<? extends CharSequence> clazz = src.getClass();
            if (TaintTrampoline.STRING_CLASS == clazz) {
                init(sb , (String) src);
            }
            else if (TaintTrampoline.STRING_BUILDER_CLASS == clazz) {
                init(sb , (StringBuilder) src);
            }
            else if (TaintTrampoline.STRING_BUFFER_CLASS == clazz) {
                init(sb , (StringBuffer) src);
            }
        }
    }

    /**
     * The taint check is made on the whole array, whatever range a caller later uses.
     */
    @KeepClassMember
    public static void init(final String dst, final char[] src) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src);
        }
    }

    /**
     * off and len are not checked here, so out-of-range values pass straight to initImpl. The
     * guard looks at the whole array, not just the slice from off to off plus len.
     */
    @KeepClassMember
    public static void init(final String dst, final char[] src, final int off, final int len) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src, off, len);
        }
    }

    @KeepClassMember
    public static void init(final String dst, final byte[] src) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src);
        }
    }

    /**
     * hibyte goes through as given; this class never reads or validates it.
     */
    @KeepClassMember
    public static void init(final String dst, final byte[] src, final int hibyte) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src, hibyte);
        }
    }

    @KeepClassMember
    public static void init(final String dst, final byte[] src, final int off, final int len) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src, off, len);
        }
    }

    @KeepClassMember
    public static void init(final String dst, final byte[] src, final int off, final int len, final int hibyte) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src, off, len, hibyte);
        }
    }

    /**
     * The charset name goes through unchecked, so resolving it and handling an unknown name are
     * left to initImpl.
     */
    @KeepClassMember
    public static void init(final String dst, final byte[] src, final String charsetName) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src, charsetName);
        }
    }

    @KeepClassMember
    public static void init(final String dst, final byte[] src, final Charset charset) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src, charset);
        }
    }

    /**
     * offset, length and charsetName all go to initImpl exactly as received. For example, offset 2
     * and length 3 on a 10-byte tainted array reach initImpl as 2 and 3 with the same array, and
     * the taint check still covers all 10 bytes.
     */
    @KeepClassMember
    public static void init(final String dst, final byte[] src, final int offset, final int length, final String charsetName) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src, offset, length, charsetName);
        }
    }

    /**
     * Like the charset-name variant above, except that the caller supplies a Charset object, so no
     * name has to be resolved.
     */
    @KeepClassMember
    public static void init(final String dst, final byte[] src, final int offset, final int length, final Charset charset) {
        if (src != null && !TaintTrampoline.isNotTainted(src)) {
            impl.initImpl(dst, src, offset, length, charset);
        }
    }
}
