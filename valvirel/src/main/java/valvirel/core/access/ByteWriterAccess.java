package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

/**
 * Stands for the byte writers of servlet output.
 * No agent code calls through it yet, so it holds only its installed instance.
 */
public final class ByteWriterAccess extends Access {

    @KeepClassMember private static ByteWriterAccess access;

    public static void install(ByteWriterAccess access) {
        checkInstall(ByteWriterAccess.access, access);
        ByteWriterAccess.access = access;
    }

    public static ByteWriterAccess get() { return access; }
}
