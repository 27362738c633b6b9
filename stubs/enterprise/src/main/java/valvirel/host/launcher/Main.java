/*
 * Stand-in for the virtual container's host launcher: the real one is a whole host program that
 * boots a guest VM and is not part of this project. This one runs the guest main class in the host
 * JVM, in its own class loader over the guest class path, so the launcher's ENTERPRISE start can run.
 */
package valvirel.host.launcher;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

public final class Main {

    private Main() { }

    /**
     * Takes guest VM options (-cp/-classpath, -Dname=value; others are reported and skipped), then
     * the guest main class and its arguments.
     */
    public static void main(final Instrumentation inst, final String[] args) throws Exception {
        String classPath = ".";
        int i = 0;
        for (; i < args.length && args[i].startsWith("-"); i++) {
            if (args[i].equals("-cp") || args[i].equals("-classpath")) {
                classPath = args[++i];
            } else if (args[i].startsWith("-D")) {
                final String[] property = args[i].substring(2).split("=", 2);
                final String value = property.length > 1 ? property[1] : "";
                System.setProperty(property[0], value);
                if (property[0].equals("java.class.path")) {
                    classPath = value;
                }
            } else {
                System.err.println("Container stand-in: ignoring guest option " + args[i]);
            }
        }
        final String[] entries = classPath.split(File.pathSeparator);
        final URL[] urls = new URL[entries.length];
        for (int e = 0; e < entries.length; e++) {
            urls[e] = new File(entries[e]).toURI().toURL();
        }
        // parent: the extension (platform) loader, so the guest sees the JDK but not the host class path
        ClassLoader top = ClassLoader.getSystemClassLoader();
        while (top.getParent() != null) {
            top = top.getParent();
        }
        final ClassLoader guest = new URLClassLoader(urls, top);
        final Method main = guest.loadClass(args[i]).getMethod("main", String[].class);
        Thread.currentThread().setContextClassLoader(guest);
        main.invoke(null, (Object) Arrays.copyOfRange(args, i + 1, args.length));
    }
}
