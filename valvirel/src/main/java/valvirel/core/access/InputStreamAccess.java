package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

/**
 * Stands for java.io.InputStream.
 * No agent code calls through it yet, so it holds only its installed instance.
 */
public final class InputStreamAccess extends Access {

    @KeepClassMember private static InputStreamAccess access;

    public static void install(InputStreamAccess access) {
        checkInstall(InputStreamAccess.access, access);
        InputStreamAccess.access = access;
    }

    public static InputStreamAccess get() { return access; }
}
