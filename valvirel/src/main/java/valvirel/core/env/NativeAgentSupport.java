package valvirel.core.env;

/**
 * Gives a native agent the class bytes before the recompiler parses them. Only the virtual
 * container runs a native agent beside the core; under a java agent the JVM hands the bytes to
 * native agents itself, before the class file transformers run, so there is nothing to do here.
 */
public final class NativeAgentSupport {

    private NativeAgentSupport() {
    }

    /**
     * @return the replaced class bytes, or null when they stay as they are
     */
    public static byte[] transform(ClassLoaderReference loader, String name, byte[] b, int off, int len) {
        return null;
    }
}
