package valvirel.core.env;

import java.lang.instrument.Instrumentation;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;

/**
 * Loads the Java compiler that ARMR patch code is compiled with. It is loaded at startup, before
 * the recompiler transforms anything, so the compiler's classes are not loaded in the middle of a
 * class transformation later.
 */
public final class JavacCompilerLoader {

    private static JavaCompiler compiler;

    private JavacCompilerLoader() {
    }

    public static void loadJavaCompiler(Instrumentation inst) {
        try {
            compiler = ToolProvider.getSystemJavaCompiler();
        } catch (Throwable t) {
            ConsoleLogger.warning(Messages.ERROR_INITIALIZING_COMPILER);
        }
    }

    /**
     * @return the compiler, or null when the Java runtime has none (a JRE)
     */
    public static JavaCompiler getJavaCompiler() {
        return compiler;
    }
}
