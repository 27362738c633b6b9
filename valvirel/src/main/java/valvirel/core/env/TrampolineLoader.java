package valvirel.core.env;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import valvirel.core.Main;
import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;
import valvirel.core.recompiler.MethodHookConsumer;

/**
 * Makes the trampolines, the classes that rewritten code calls, visible to every class loader,
 * and registers their hooks with the recompiler.
 */
public final class TrampolineLoader {

    /**
     * Entry prefix of the trampoline classes in core.jar.
     */
    private static final String TRAMPOLINES_PATH = "valvirel/core/trampolines/";

    private TrampolineLoader() {
    }

    /**
     * Copies the trampoline classes of core.jar, and nothing else, into a jar of their own and
     * appends it to the bootstrap search path. Appending core.jar itself would let the bootstrap
     * loader win every lookup of a core class.
     *
     * @param coreJarFileName the name of core.jar in the ObnonexHome folder
     */
    public static void bootup(String coreJarFileName) throws IOException {
        File coreJar = new File(Flag.getValue(UserOptions.OBNONEX_HOME), coreJarFileName);
        File bootJar = File.createTempFile("obnonex-trampolines", ".jar");
        bootJar.deleteOnExit();
        JarFile core = new JarFile(coreJar);
        try {
            JarOutputStream out = new JarOutputStream(new FileOutputStream(bootJar));
            try {
                byte[] buffer = new byte[8192];
                for (Enumeration<JarEntry> entries = core.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.getName().startsWith(TRAMPOLINES_PATH) || !entry.getName().endsWith(".class")) {
                        continue;
                    }
                    out.putNextEntry(new JarEntry(entry.getName()));
                    InputStream in = core.getInputStream(entry);
                    try {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    out.closeEntry();
                }
            } finally {
                out.close();
            }
        } finally {
            core.close();
        }
        Main.getInstrumentation().appendToBootstrapClassLoaderSearch(new JarFile(bootJar));
    }

    /**
     * Registers the hooks that the trampoline implemented by trampolineImpl declares. The first
     * instance of each trampoline implementation becomes the one its hooks call, so the caller
     * constructs it before handing it here.
     */
    public static void addRecompilerHooks(Object trampolineImpl) {
        MethodHookConsumer.addHooks(trampolineImpl.getClass());
    }
}
