package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

/**
 * Stands for the extra JSP writer types of common containers.
 * No agent code calls through it yet, so it holds only its installed instance.
 */
public final class JspCommonExtraWriterAccess extends Access {

    @KeepClassMember private static JspCommonExtraWriterAccess access;

    public static void install(JspCommonExtraWriterAccess access) {
        checkInstall(JspCommonExtraWriterAccess.access, access);
        JspCommonExtraWriterAccess.access = access;
    }

    public static JspCommonExtraWriterAccess get() { return access; }
}
