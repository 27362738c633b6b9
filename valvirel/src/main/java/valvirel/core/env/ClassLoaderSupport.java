package valvirel.core.env;

import valvirel.core.SingletonGuard;
import valvirel.core.config.BuiltInSelfTest;

/**
 * Maps a {@link ClassLoaderReference} to the class loader it stands for. The environment installs
 * its implementation once at startup.
 */
public abstract class ClassLoaderSupport {

    private static ClassLoaderSupport impl;

    public static void install(ClassLoaderSupport support) {
        if (impl != null) {
            SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.CLASSLOADING, "class loader support already installed");
        }
        impl = support;
    }

    public static ClassLoader asClassLoader(ClassLoaderReference reference) {
        ClassLoaderSupport s = impl;
        if (s == null) {
            SingletonGuard.onNeverInitialized(BuiltInSelfTest.CLASSLOADING, "ClassLoaderSupport");
        }
        return s.asClassLoaderImpl(reference);
    }

    protected abstract ClassLoader asClassLoaderImpl(ClassLoaderReference reference);
}
