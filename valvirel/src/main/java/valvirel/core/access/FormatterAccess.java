package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

/**
 * Stands for java.util.Formatter.
 * No agent code calls through it yet, so it holds only its installed instance.
 */
public final class FormatterAccess extends Access {

    @KeepClassMember private static FormatterAccess access;

    public static void install(FormatterAccess access) {
        checkInstall(FormatterAccess.access, access);
        FormatterAccess.access = access;
    }

    public static FormatterAccess get() { return access; }
}
