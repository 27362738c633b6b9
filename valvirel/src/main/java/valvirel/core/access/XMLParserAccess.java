package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

/**
 * Stands for the JRE's XML parsers.
 * No agent code calls through it yet, so it holds only its installed instance.
 */
public final class XMLParserAccess extends Access {

    @KeepClassMember private static XMLParserAccess access;

    public static void install(XMLParserAccess access) {
        checkInstall(XMLParserAccess.access, access);
        XMLParserAccess.access = access;
    }

    public static XMLParserAccess get() { return access; }
}
