package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

/**
 * Stands for java.nio.ByteBuffer.
 * No agent code calls through it yet, so it holds only its installed instance.
 */
public final class ByteBufferAccess extends Access {

    @KeepClassMember private static ByteBufferAccess access;

    public static void install(ByteBufferAccess access) {
        checkInstall(ByteBufferAccess.access, access);
        ByteBufferAccess.access = access;
    }

    public static ByteBufferAccess get() { return access; }
}
