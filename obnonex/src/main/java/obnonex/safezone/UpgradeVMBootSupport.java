package obnonex.safezone;

import java.io.File;
import java.lang.reflect.Field;

import obnonex.Container;
import obnonex.utils.FilePathUtils;

/**
 * What the ENTERPRISE launch needs to know of the host VM: how to install the Container as its
 * system class loader, which loader sits above the system class path, and how host Java paths map
 * to the guest (ContainerHome) ones.
 */
abstract class UpgradeVMBootSupport {

    private static UpgradeVMBootSupport vm;

    static synchronized UpgradeVMBootSupport getVM() {
        if (vm == null) {
            final UpgradeVMBootSupport j9 = new J9BootSupport();
            vm = j9.isSupported() ? j9 : new OpenJDKBootSupport();
        }
        return vm;
    }

    abstract boolean isSupported();

    abstract Field getSystemClassLoaderField() throws NoSuchFieldException;

    abstract boolean isGuestOnlyPropertyForLegacyLaunch(String property);

    abstract boolean isHostOnlyPropertyForLegacyLaunch(String property);

    /**
     * Makes a Container, over the current system class loader, the system class loader.
     */
    void boot() throws Exception {
        final Field systemClassLoader = getSystemClassLoaderField();
        systemClassLoader.set(null, new Container((ClassLoader) systemClassLoader.get(null)));
    }

    /**
     * The loader at the top of the system class loader's chain, below the bootstrap loader: the
     * extension (platform) class loader.
     */
    ClassLoader getExtDirsClassLoader() {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        while (loader.getParent() != null) {
            loader = loader.getParent();
        }
        return loader;
    }

    /**
     * Maps each entry of a path list through {@link #getPatchedHostJavaPathToGuestJavaPath}.
     */
    String getPatchAllHostJavaPathsToGuestJavaPaths(final String paths) {
        final StringBuilder result = new StringBuilder();
        final String[] elements = paths.split(File.pathSeparator, -1);
        for (int i = 0; i < elements.length; i++) {
            final String patched = getPatchedHostJavaPathToGuestJavaPath(elements[i]);
            result.append(i > 0 ? File.pathSeparator : "").append(patched != null ? patched : elements[i]);
        }
        return result.toString();
    }

    /**
     * Host-only properties are dropped (null), guest-only ones pass as they are, and host Java
     * paths in other values become guest Java paths.
     */
    String exportLegacyLaunchModeCommandArgument(final String argument) {
        if (!argument.startsWith("-D")) {
            return argument;
        }
        if (isHostOnlyPropertyForLegacyLaunch(argument)) {
            return null;
        }
        final int equals = argument.indexOf('=');
        if (isGuestOnlyPropertyForLegacyLaunch(argument) || equals < 0) {
            return argument;
        }
        return argument.substring(0, equals + 1) + getPatchAllHostJavaPathsToGuestJavaPaths(argument.substring(equals + 1));
    }

    /**
     * A path inside the host JAVA_HOME, moved to the same place in ContainerHome; null when the
     * path is not inside the host JAVA_HOME.
     */
    static String getPatchedHostJavaPathToGuestJavaPath(final String path) {
        final String hostJavaHome = Configuration.getJavaHome();
        final String guestJavaHome = Configuration.getContainerHome();
        if (path.isEmpty() || guestJavaHome == null) {
            return null;
        }
        final String normalized = FilePathUtils.normalize(path);
        if (normalized.equals(hostJavaHome) || normalized.startsWith(hostJavaHome + File.separator)) {
            return FilePathUtils.normalize(guestJavaHome) + normalized.substring(hostJavaHome.length());
        }
        return null;
    }
}
