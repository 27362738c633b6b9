package valvirel.core;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Reports misuse of an agent singleton through the self-test category of its owner. The callers
 * go on as coded after the report.
 */
public final class SingletonGuard {

    private SingletonGuard() {
    }

    public static void onAttemptToSetAgain(BuiltInSelfTest selfTest, String message) {

        selfTest.failIfEnabled(message);
    }

    public static void onNeverInitialized(BuiltInSelfTest selfTest, String name) {

        selfTest.failIfEnabled(name + " was never initialized");
    }
}
