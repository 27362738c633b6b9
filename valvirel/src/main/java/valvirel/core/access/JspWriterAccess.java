package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

/**
 * Stands for javax.servlet.jsp.JspWriter.
 * No agent code calls through it yet, so it holds only its installed instance.
 */
public final class JspWriterAccess extends Access {

    @KeepClassMember private static JspWriterAccess access;

    public static void install(JspWriterAccess access) {
        checkInstall(JspWriterAccess.access, access);
        JspWriterAccess.access = access;
    }

    public static JspWriterAccess get() { return access; }
}
