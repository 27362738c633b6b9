package obnonex.safezone;

import java.lang.reflect.Field;

/**
 * Boot support for OpenJDK (HotSpot) VMs.
 */
class OpenJDKBootSupport extends UpgradeVMBootSupport {
    /** The host VM's own location, version and system class loader; the guest has its own. */
    private static final String[] HOST_ONLY_PROPS_FOR_LEGACY_LAUNCH = {
        "java.home",
        "sun.boot.class.path",
        "sun.boot.library.path",
        "java.class.path",
        "java.system.class.loader"
    };

    /** Guest JRE layout properties, passed on without path changes. */
    private static final String[] GUEST_ONLY_PROPS_FOR_LEGACY_LAUNCH = {
        "java.ext.dirs",
        "java.endorsed.dirs"
    };

    @Override
    boolean isSupported() {
        return true;
    }

    @Override
    Field getSystemClassLoaderField() throws NoSuchFieldException {
        final Field systemClassLoader = ClassLoader.class.getDeclaredField("scl");
        systemClassLoader.setAccessible(true);
        return systemClassLoader;
    }

    @Override
    boolean isGuestOnlyPropertyForLegacyLaunch(final String property) {
        return matchProperty(property, GUEST_ONLY_PROPS_FOR_LEGACY_LAUNCH);
    }

    @Override
    boolean isHostOnlyPropertyForLegacyLaunch(final String property) {
        return matchProperty(property, HOST_ONLY_PROPS_FOR_LEGACY_LAUNCH);
    }

    /**
     * Whether a property, given as "name", "-Dname" or "-Dname=value", is one of names.
     */
    boolean matchProperty(final String property, final String[] names) {
        String name = property.startsWith("-D") ? property.substring(2) : property;
        final int equals = name.indexOf('=');
        if (equals >= 0) {
            name = name.substring(0, equals);
        }
        for (String candidate : names) {
            if (candidate.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
