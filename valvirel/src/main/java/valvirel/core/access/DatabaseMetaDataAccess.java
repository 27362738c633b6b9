/*
 * Reads the product name and URL from a JDBC DatabaseMetaData object passed as an Object, through
 * the instance set by install and returned by get.
 */
package valvirel.core.access;

import java.sql.DatabaseMetaData;

import valvirel.core.env.KeepClassMember;

public final class DatabaseMetaDataAccess extends Access {

    @KeepClassMember private static DatabaseMetaDataAccess access;

    public static void install(DatabaseMetaDataAccess access) {
        checkInstall(DatabaseMetaDataAccess.access, access);
        DatabaseMetaDataAccess.access = access;
    }

    public static DatabaseMetaDataAccess get() { return access; }

    /**
     * An argument that is not a DatabaseMetaData fails the cast with ClassCastException before any
     * JDBC call is made.
     */
    public String getDatabaseProductName(Object metaData) throws Exception {
        return ((DatabaseMetaData) metaData).getDatabaseProductName();
    }

    public String getURL(Object metaData) throws Exception {
        return ((DatabaseMetaData) metaData).getURL();
    }
}
