/*
 * Reads part of a JDBC Clob handed over as an Object, through the one instance set by install and
 * returned by get.
 */
package valvirel.core.access;

import java.sql.Clob;

import valvirel.core.env.KeepClassMember;

public final class ClobAccess extends Access {

    @KeepClassMember private static ClobAccess access;

    public static void install(ClobAccess access) {
        checkInstall(ClobAccess.access, access);
        ClobAccess.access = access;
    }

    public static ClobAccess get() { return access; }

    /**
     * JDBC counts position from 1, so the first character is at position 1.
     */
    public String getSubString(Object clob, long position, int length) throws Exception {
        return ((Clob) clob).getSubString(position, length);
    }
}
