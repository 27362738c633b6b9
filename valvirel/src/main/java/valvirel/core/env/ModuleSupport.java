package valvirel.core.env;

import valvirel.core.SingletonGuard;
import valvirel.core.config.BuiltInSelfTest;

/**
 * Opens packages of the JDK's modules to the agent. The implementation depends on the Java
 * version: core.jar carries one {@link ModuleSupportImpl} for Java 9 and later (in Java9plus/) and
 * one for Java 8 and earlier (in Java8minus/), and the launcher puts the folder of the running
 * Java on core.jar's class path.
 */
public abstract class ModuleSupport {

    private static ModuleSupport impl;

    public static void install(ModuleSupport support) {
        if (impl != null) {
            SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.ENVIRONMENT, "module support already installed");
        }
        impl = support;
    }

    /**
     * Opens each named package of the JRE, for deep reflection, to the code of core.jar.
     */
    public static void addOpensForJRE(String... packageNames) {
        ModuleSupport s = impl;
        if (s == null) {
            SingletonGuard.onNeverInitialized(BuiltInSelfTest.ENVIRONMENT, "ModuleSupport");
        }
        s.addOpensForJREImpl(packageNames);
    }

    protected abstract void addOpensForJREImpl(String[] packageNames);
}
