package valvirel.core.utils;

import java.net.URL;

/**
 * Java 8 side of the JRE lookups that differ by version; its Java 9+ twin is Java9Access. It sits
 * in core.jar!/Java8minus/, which the launcher adds to the core loader only on Java 8 and older.
 */
public final class Java8Access {

    private Java8Access() {}

    /**
     * The bootstrap class path, sun.misc.Launcher.getBootstrapClassPath().getURLs(), reached by
     * reflection since the class is gone from the JDK the agent is built with.
     */
    public static URL[] getBootstrapURLs() {
        try {
            final Object classPath = Class.forName("sun.misc.Launcher").getMethod("getBootstrapClassPath").invoke(null);
            return (URL[]) classPath.getClass().getMethod("getURLs").invoke(classPath);
        } catch (ReflectiveOperationException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }
}
