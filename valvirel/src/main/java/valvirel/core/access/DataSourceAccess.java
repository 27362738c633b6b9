package valvirel.core.access;

import valvirel.core.env.KeepClassMember;

/**
 * Stands for javax.sql.DataSource.
 * No agent code calls through it yet, so it holds only its installed instance.
 */
public final class DataSourceAccess extends Access {

    @KeepClassMember private static DataSourceAccess access;

    public static void install(DataSourceAccess access) {
        checkInstall(DataSourceAccess.access, access);
        DataSourceAccess.access = access;
    }

    public static DataSourceAccess get() { return access; }
}
