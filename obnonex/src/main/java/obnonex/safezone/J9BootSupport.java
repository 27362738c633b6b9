/*
 * Adapts the boot support to the IBM J9 VM. It recognises that VM from two system properties,
 * reaches its application class loader through a J9 field, and keeps four properties on the host
 * side for legacy launches.
 */
package obnonex.safezone;

import java.lang.reflect.Field;

/**
 * Boot support for the IBM J9 VM.
 */
class J9BootSupport extends OpenJDKBootSupport {
    /**
     * In a legacy launch these properties always stay with the host, overriding whatever the
     * superclass decides for them.
     */
    private static String[] REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH = {
        "com.ibm.oti.vm.bootstrap.library.path",
        "sun.boot.library.path",
        "java.runtime.version",
        "java.home"
    };

    @Override
    boolean isSupported() {
        final String runtimeName = System.getProperty("java.runtime.name");
        final String vmName = System.getProperty("java.vm.name");
        // Both names must match exactly; if java.runtime.name is unset, this throws rather than
        // returning false.
        return runtimeName.equals("Java(TM) SE Runtime Environment") && vmName.equals("IBM J9 VM");
    }

    @Override
    Field getSystemClassLoaderField() throws NoSuchFieldException {
        final Field applicationClassLoader = ClassLoader.class.getDeclaredField("applicationClassLoader");
        // setAccessible lets callers read and replace this private field reflectively.
        applicationClassLoader.setAccessible(true);
        return applicationClassLoader;
    }
    @Override
    boolean isGuestOnlyPropertyForLegacyLaunch(String property) {
        if (matchProperty(property, REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH)) {
            return false;
        }
        return super.isGuestOnlyPropertyForLegacyLaunch(property);
    }

    @Override
    boolean isHostOnlyPropertyForLegacyLaunch(String property) {
        if (matchProperty(property, REQUIRED_HOST_PROPS_FOR_LEGACY_LAUNCH)) {
            return true;
        }
        return super.isHostOnlyPropertyForLegacyLaunch(property);
    }
}
