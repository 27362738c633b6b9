package valvirel.core.env;

import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

/**
 * The recompiler's view of a class loader: the loader a class is being defined in, whether it is a
 * real loader of the application or a loader of the agent itself.
 */
public interface ClassLoaderReference {

    Class loadGuestClass(String name, boolean resolve) throws ClassNotFoundException;

    Recompiler getRecompiler();

    /**
     * Defines the recompiled bytes under name; originalMemberInfo describes the members as the
     * class file declared them before recompilation.
     */
    Class<?> defineProcessedGuestClass(String name, byte[] b, int off, int len, MemberInfo originalMemberInfo)
            throws ClassFormatError;

    /**
     * @return the prohibited package the dotted class name lies in, or null when it may be defined
     */
    String isDisallowedClass(String className);

    Class findLoadedGuestClass(String name);
}
