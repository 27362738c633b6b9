/*
 * Lets callers test for java.sql.SQLException, read its vendor error code and create new ones
 * while handling them only as Exception.
 */
package valvirel.core.access;

import java.sql.SQLException;

import valvirel.core.env.KeepClassMember;

public final class SQLExceptionAccess extends Access {

    @KeepClassMember private static SQLExceptionAccess access;

    public static void install(SQLExceptionAccess access) {
        checkInstall(SQLExceptionAccess.access, access);
        SQLExceptionAccess.access = access;
    }

    public static SQLExceptionAccess get() { return access; }

    /**
     * Throws ClassCastException unless the argument is an SQLException, so callers should check
     * isInstanceOf first.
     */
    public int getErrorCode(Exception exception) {
        return ((SQLException) exception).getErrorCode();
    }

    public Exception newSQLException(String message) {
        return new SQLException(message);
    }

    /**
     * A null argument yields false.
     */
    public boolean isInstanceOf(Exception exception) {
        return exception instanceof SQLException;
    }
}
