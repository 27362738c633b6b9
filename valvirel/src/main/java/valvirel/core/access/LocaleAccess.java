package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

/**
 * Stands for java.util.Locale.
 * No agent code calls through it yet, so it holds only its installed instance.
 */
public final class LocaleAccess extends Access {

    @KeepClassMember private static LocaleAccess access;

    public static void install(LocaleAccess access) {
        checkInstall(LocaleAccess.access, access);
        LocaleAccess.access = access;
    }

    public static LocaleAccess get() { return access; }
}
