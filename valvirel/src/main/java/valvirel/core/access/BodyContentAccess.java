package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

/**
 * Stands for javax.servlet.jsp.tagext.BodyContent.
 * No agent code calls through it yet, so it holds only its installed instance.
 */
public final class BodyContentAccess extends Access {

    @KeepClassMember private static BodyContentAccess access;

    public static void install(BodyContentAccess access) {
        checkInstall(BodyContentAccess.access, access);
        BodyContentAccess.access = access;
    }

    public static BodyContentAccess get() { return access; }
}
