package valvirel.core.env;

import java.lang.instrument.Instrumentation;

/**
 * The JDK's own access checks, which rewritten code must pass when it calls the trampolines. The
 * trampolines are public classes with public static hooks in an unnamed module, which every
 * module that reads it may access, so on the JVMs supported here no check needs transforming.
 */
public final class JdkVerifyAccessTransformer {

    private JdkVerifyAccessTransformer() {
    }

    public static void install(Instrumentation inst) {
    }
}
