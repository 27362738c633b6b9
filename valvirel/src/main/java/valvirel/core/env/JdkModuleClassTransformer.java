package valvirel.core.env;

import java.lang.instrument.Instrumentation;

/**
 * The module fix-up of Java 9 and later, before the trampolines are put on the bootstrap path.
 * JDK classes the recompiler rewrites call the trampolines, which live in the unnamed module of
 * the bootstrap loader; the JVM itself makes the module of every class transformed by an agent
 * read that module, so on the JVMs supported here no class needs transforming for it.
 */
public final class JdkModuleClassTransformer {

    private JdkModuleClassTransformer() {
    }

    public static void transformOnce(Instrumentation inst) {
    }
}
