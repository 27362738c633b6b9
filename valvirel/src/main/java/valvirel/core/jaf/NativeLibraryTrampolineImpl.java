package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;

import valvirel.core.trampolines.NativeLibraryTrampoline;
import valvirel.core.utils.MethodAccess;

/**
 * Checks each native library loaded through System or Runtime against the library rules, by the
 * canonical path of its file, found as the JDK finds it: by the class loader's findLibrary, then
 * in the JDK's library path and in java.library.path. The libraries the JDK's own classes load
 * (those of the boot and the platform loader) are not checked.
 */
@Inaccessible
public final class NativeLibraryTrampolineImpl extends NativeLibraryTrampoline {

    private static final MethodAccess<String> FIND_LIBRARY =
            new MethodAccess<String>("java/lang/ClassLoader.findLibrary(Ljava/lang/String;)Ljava/lang/String;");

    @Override
    protected void loadImpl(Class<?> fromClass, String name, boolean isLibraryName) {
        final ClassLoader loader = fromClass == null ? null : fromClass.getClassLoader();
        if (loader == null || loader == ClassLoader.getSystemClassLoader().getParent()) {
            return;
        }
        final String path = isLibraryName ? findLibrary(loader, name) : canonicalPath(name);
        if (!UncachedNativeSecurityInterceptor.isAllowed(path)) {
            throw new UnsatisfiedLinkError("Can't load library: " + path);
        }
    }

    /**
     * @return the library's file, or its file name when there is no file (the load then fails)
     */
    private static String findLibrary(ClassLoader loader, String libname) {
        if (FIND_LIBRARY.isSupported()) {
            final String file = FIND_LIBRARY.invoke(loader, libname);
            if (file != null) {
                return canonicalPath(file);
            }
        }
        final String fileName = System.mapLibraryName(libname);
        final String paths = System.getProperty("sun.boot.library.path", "") + File.pathSeparator
                + System.getProperty("java.library.path", "");
        for (String directory : paths.split(File.pathSeparator)) {
            final File file = new File(directory, fileName);
            if (!directory.isEmpty() && file.exists()) {
                return canonicalPath(file.getPath());
            }
        }
        return fileName;
    }

    private static String canonicalPath(String name) {
        try {
            return new File(name).getCanonicalPath();
        } catch (IOException e) {
            return new File(name).getAbsolutePath();
        }
    }
}
