package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

/**
 * Stands for java.io.PrintWriter.
 * No agent code calls through it yet, so it holds only its installed instance.
 */
public final class PrintWriterAccess extends Access {

    @KeepClassMember private static PrintWriterAccess access;

    public static void install(PrintWriterAccess access) {
        checkInstall(PrintWriterAccess.access, access);
        PrintWriterAccess.access = access;
    }

    public static PrintWriterAccess get() { return access; }
}
