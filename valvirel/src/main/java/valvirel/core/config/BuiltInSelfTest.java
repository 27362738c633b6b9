package valvirel.core.config;

import java.util.Locale;

/**
 * Built-in self-test categories. <code>com.obnonex.BuiltInSelfTest</code> names the enabled ones,
 * comma separated. A failure is reported on the console with the stack trace of where it was
 * found; the <code>failIfEnabled</code> methods report only for an enabled category.
 */
public enum BuiltInSelfTest {
    CLASSLOADING, REFLECTION, ENVIRONMENT, RECOMPILER, SQL, SERVLET, TAINTDATA, TAINTING, ARMR, TO_STRING, API_PROTECT, NET;

    private volatile boolean enabled;

    /**
     * Enables the categories named by <code>com.obnonex.BuiltInSelfTest</code>, in any letter case.
     * Unknown names are reported and skipped.
     */
    public static void configure() {

        for (String name : Flag.getArrayValue(DebugOptions.BUILT_IN_SELF_TEST)) {
            try {
                valueOf(name.toUpperCase(Locale.ROOT)).enabled = true;
            } catch (IllegalArgumentException e) {
                ConsoleLogger.warning(DebugOptions.BUILT_IN_SELF_TEST, "unknown self-test category '" + name + "'");
            }
        }
    }

    public boolean isEnabled() {

        return enabled;
    }

    public void fail(String message) {

        ConsoleLogger.severe(new AssertionError("BuiltInSelfTest." + name() + " failed: " + message));
    }

    public void fail(Throwable cause) {

        ConsoleLogger.severe(new AssertionError("BuiltInSelfTest." + name() + " failed", cause));
    }

    public void failIfEnabled(String message) {

        if (enabled) {
            fail(message);
        }
    }

    public void failIfEnabled(Throwable cause) {

        if (enabled) {
            fail(cause);
        }
    }

    /**
     * Reports like {@link #failIfEnabled(String)} and returns the exception for the caller to throw.
     */
    public RuntimeException failIfEnabledWithThrow(String message) {

        failIfEnabled(message);
        return new IllegalStateException(message);
    }

    /**
     * Reports like {@link #failIfEnabled(Throwable)} and returns the cause itself when it is
     * unchecked, otherwise wrapped, for the caller to throw.
     */
    public RuntimeException failIfEnabledWithThrow(Throwable cause) {

        failIfEnabled(cause);
        return cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
    }
}
