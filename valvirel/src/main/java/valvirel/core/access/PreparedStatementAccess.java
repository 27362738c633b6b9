package valvirel.core.access;

import java.sql.PreparedStatement;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public final class PreparedStatementAccess extends Access {

    @KeepClassMember private static PreparedStatementAccess access;

    public static void install(PreparedStatementAccess access) {
        checkInstall(PreparedStatementAccess.access, access);
        PreparedStatementAccess.access = access;
    }

    public static PreparedStatementAccess get() { return access; }

    /**
     * Returns an int row count; use executeLargeUpdate when the count may exceed
     * Integer.MAX_VALUE.
     */
    public int executeUpdate(Object statement) throws Exception {
        return ((PreparedStatement) statement).executeUpdate();
    }

    /**
     * Descriptor ()J: no arguments and a long result, so invokeLong is passed only the statement.
     */
    final MegamorphicMethod executeLargeUpdate =
                                new MegamorphicMethod<>(getPlatformLoader(),
                                                        "java/sql/PreparedStatement.executeLargeUpdate()J");

    /**
     * Same operation as executeUpdate, but the count is a long and does not overflow int.
     */
    public long executeLargeUpdate(Object statement) throws Exception {
        return executeLargeUpdate.invokeLong(statement);
    }

    public Object executeQuery(Object statement) throws Exception {
        return ((PreparedStatement) statement).executeQuery();
    }

    /**
     * Executes the SQL statement in the given <code>PreparedStatement</code> object,
     * which may be an SQL statement of any kind.
     *
     * @return <code>true</code> if the first result is a result set;
     * <code>false</code> if the first result is an update count or there is no result.
     */
    public boolean execute(Object statement) throws Exception {
        return ((PreparedStatement) statement).execute();
    }
}
