package valvirel.core.env;

/**
 * Per-loader name encoding of guest classes (<code>com.obnonex.UseNSLR</code>,
 * <code>com.obnonex.NSLRBits</code>). The encoding is applied by the virtual container, which
 * defines each guest class under an encoded name. Classes defined through a java agent keep the
 * names of their class files, so here every name is its own encoding and decoding: each method
 * returns its argument itself, which lets callers test "was decoded" by identity.
 */
public final class NSLRSupport {

    private NSLRSupport() {
    }

    /**
     * @return the throwable with the class names in its message decoded
     */
    public static Throwable decode(Throwable t) {
        return t;
    }

    public static String encodeName(ClassLoaderReference loader, String name) {
        return name;
    }

    public static String encodeName(String name) {
        return name;
    }

    public static String decodeName(String name) {
        return name;
    }

    public static String decodeDescriptor(String descriptor) {
        return descriptor;
    }

    public static String decodeDescriptor(ClassLoader loader, String descriptor) {
        return descriptor;
    }
}
