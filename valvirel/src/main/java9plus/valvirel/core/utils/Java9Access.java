package valvirel.core.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Java 9+ side of the JRE lookups that differ by version; its Java 8 twin is Java8Access. It sits
 * in core.jar!/Java9plus/, which the launcher adds to the core loader only on Java 9+.
 */
public final class Java9Access {

    private Java9Access() {}

    /**
     * Where the bootstrap loader finds classes: a jrt:/ URL per module of the boot layer that it
     * defines, then the entries of -Xbootclasspath/a. Java 9+ keeps that option only as a saved VM
     * property, read here through jdk.internal.misc.VM, which the agent opens to itself at start.
     */
    public static URL[] getBootstrapURLs() {
        final ArrayList<URL> urls = new ArrayList<URL>();
        try {
            for (Module module : ModuleLayer.boot().modules()) {
                if (module.getClassLoader() == null) {
                    urls.add(new URL("jrt:/" + module.getName() + "/"));
                }
            }
            final String appended = (String) Class.forName("jdk.internal.misc.VM")
                                                  .getMethod("getSavedProperty", String.class)
                                                  .invoke(null, "jdk.boot.class.path.append");
            if (appended != null) {
                for (String path : StringUtils.split(appended, File.pathSeparatorChar)) {
                    if (path.length() > 0) {
                        urls.add(new File(path).toURI().toURL());
                    }
                }
            }
        } catch (MalformedURLException | ReflectiveOperationException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
        }
        return urls.toArray(new URL[urls.size()]);
    }
}
