/*
 * Intercepts JDK file-path handling, array copying and regex replacement so a subclass can carry
 * taint through them. Path and Matcher entry hooks forward only the arguments that matter to
 * abstract Impl methods. The arraycopy hook runs the real copy first and asks for propagation only
 * for byte or char arrays under object-header tracing, while the Arrays copy hooks always
 * delegate. All hooks dispatch through the first constructed instance held in impl.
 */
package valvirel.core.trampolines;

import static valvirel.core.trampolines.TaintTrampoline.USE_OBJECT_HEADER_TRACING;
import static valvirel.core.trampolines.TaintTrampoline.isMaybeTainted;

import java.io.IOException;
import java.util.regex.Matcher;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.OSInfo;

public abstract class JDKTaintPropagationTrampoline extends BootstrapTrampoline {

    /**
     * Holds the first constructed instance. Every hook in this class dereferences it without a
     * null check.
     */
    private static JDKTaintPropagationTrampoline impl;

    protected JDKTaintPropagationTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    ///////////////////////////
    //////// Hooks ////////////
    ///////////////////////////

    protected abstract Object normalizeUnixPath(String path);

    protected abstract Object normalizeWinNTPath(String path);

    protected abstract Object resolveWinNTPath(String parent, String child);

    /**
     * Registered only for the listed Unix-like systems. The leading file and normalizedBuffer
     * arguments are dropped, so the implementation sees only the path.
     */
    @EnterHookFor(method = "java/io/UnixFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;", os = {OSInfo.AIX, OSInfo.LINUX, OSInfo.SOLARIS})
    public static Object normalizeUnix(Object file, Object normalizedBuffer, String path) {
        return impl.normalizeUnixPath(path);
    }

    /**
     * Registered only on Windows, and forwards just the path, like the Unix variant.
     */
    @EnterHookFor(method = "java/io/WinNTFileSystem.normalize(Ljava/lang/String;)Ljava/lang/String;", os = OSInfo.WINDOWS)
    public static Object normalizeWinNT(Object file, Object normalizedBuffer, String path) {
        return impl.normalizeWinNTPath(path);
    }

    /**
     * Registered only on Windows. The parent and child are passed on, and the two leading
     * arguments are dropped.
     */
    @EnterHookFor(method = "java/io/WinNTFileSystem.resolve(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", os = OSInfo.WINDOWS)
    public static Object resolveWinNT(Object file, Object normalizedBuffer, String parent, String child) {
        return impl.resolveWinNTPath(parent, child);
    }

    ///////////////////////////
    //////// Hooks ////////////
    ///////////////////////////

    protected abstract void arraycopyImpl(Object src, int srcPos, Object dest, int destPos, int length);

    protected abstract byte[] copyOfImpl(byte[] original, int newLength);

    protected abstract char[] copyOfImpl(char[] original, int newLength);

    protected abstract byte[] copyOfRangeImpl(byte[] original, int from, int to);

    protected abstract char[] copyOfRangeImpl(char[] original, int from, int to);

    @InvokeHookFor(method = "java/lang/System.arraycopy(Ljava/lang/Object;ILjava/lang/Object;II)V")
    public static void arraycopy(final Object src, final int srcPos, Object dest, final int destPos, final int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
        final Class type = src.getClass();
        if ((type == byte[].class || type == char[].class)) {
            if (USE_OBJECT_HEADER_TRACING && isMaybeTainted(src, dest)) {
                impl.arraycopyImpl(src, srcPos, dest, destPos, length);
            }
        }
    }

    @InvokeHookFor(method = "java/util/Arrays.copyOf([BI)[B")
    public static byte[] copyOf(final byte[] original, final int newLength) {
        return impl.copyOfImpl(original, newLength);
    }

    @InvokeHookFor(method = "java/util/Arrays.copyOf([CI)[C")
    public static char[] copyOf(final char[] original, final int newLength) {
        return impl.copyOfImpl(original, newLength);
    }

    @InvokeHookFor(method = "java/util/Arrays.copyOfRange([BII)[B")
    public static byte[] copyOfRange(final byte[] original, final int from, final int to) {
        return impl.copyOfRangeImpl(original, from, to);
    }

    @InvokeHookFor(method = "java/util/Arrays.copyOfRange([CII)[C")
    public static char[] copyOf(final char[] original, final int from, final int to) {
        return impl.copyOfRangeImpl(original, from, to);
    }

    protected abstract Object appendReplacementImpl(Matcher _this, StringBuffer sb, String replacement) throws IOException;

    protected abstract Object appendReplacementImpl(Matcher _this, StringBuilder sb, String replacement) throws IOException;

    @EnterHookFor(method = "java/util/regex/Matcher.appendReplacement(Ljava/lang/StringBuffer;Ljava/lang/String;)Ljava/util/regex/Matcher;")
    public static Object Matcher_appendReplacement(final Object _this, final Matcher me, final StringBuffer sb, final String replacement) throws IOException {
        return impl.appendReplacementImpl(me, sb, replacement);
    }

    @EnterHookFor(method = "java/util/regex/Matcher.appendReplacement(Ljava/lang/StringBuilder;Ljava/lang/String;)Ljava/util/regex/Matcher;")
    public static Object Matcher_appendReplacement(final Object _this, final Matcher me, final StringBuilder sb, final String replacement) throws IOException {
        return impl.appendReplacementImpl(me, sb, replacement);
    }
}
