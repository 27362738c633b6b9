/*
 * Reads column values from a JDBC ResultSet passed as an Object, by column label or by column
 * index. The plain getters cast the argument, call ResultSet directly and pass any failure on as a
 * checked Exception. The getNString pair instead invokes through MegamorphicMethod handles built
 * from descriptor strings against the platform loader, and declares no checked exception. One
 * instance is registered by install and obtained with get.
 */
package valvirel.core.access;

import drlvm.unsafe.Inaccessible;

import java.sql.ResultSet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

@Inaccessible
public final class ResultSetAccess extends Access {

    @KeepClassMember private static ResultSetAccess access;

    public static void install(ResultSetAccess access) {
        checkInstall(ResultSetAccess.access, access);
        ResultSetAccess.access = access;
    }

    public static ResultSetAccess get() { return access; }

    public Object getObject(Object resultSet, String columnLabel) throws Exception {
        return ((ResultSet) resultSet).getObject(columnLabel);
    }

    /**
     * The returned java.sql.Array is exposed to callers only as an Object.
     */
    public Object getArray(Object resultSet, String columnLabel) throws Exception {
        return ((ResultSet) resultSet).getArray(columnLabel);
    }

    public Object getObject(Object resultSet, int columnIndex) throws Exception {
        return ((ResultSet) resultSet).getObject(columnIndex);
    }

    public Object getArray(Object resultSet, int columnIndex) throws Exception {
        return ((ResultSet) resultSet).getArray(columnIndex);
    }

    public String getString(Object resultSet, String columnLabel) throws Exception {
        return ((ResultSet) resultSet).getString(columnLabel);
    }

    /**
     * JDBC column indexes start at 1.
     */
    public String getString(Object resultSet, int columnIndex) throws Exception {
        return ((ResultSet) resultSet).getString(columnIndex);
    }

    /**
     * Looks up the ResultSet.getNString overload that takes an int column index; each handle is
     * built once per ResultSetAccess instance, as an instance field initializer.
     */
    final MegamorphicMethod<String> GET_N_STRING_BY_INDEX =
                                        new MegamorphicMethod<>(BuiltInSelfTest.SQL,
                                                                getPlatformLoader(),
                                                                "java/sql/ResultSet.getNString(I)Ljava/lang/String;");

    public String getNString(Object resultSet, int columnIndex) {
        return GET_N_STRING_BY_INDEX.invokeString(resultSet, columnIndex);
    }

    /**
     * The same lookup, for the overload that takes a String column label.
     */
    final MegamorphicMethod<String> GET_N_STRING_BY_NAME =
                                        new MegamorphicMethod<>(BuiltInSelfTest.SQL,
                                                                getPlatformLoader(),
                                                                "java/sql/ResultSet.getNString(Ljava/lang/String;)Ljava/lang/String;");

    public String getNString(Object resultSet, String columnLabel) {
        return GET_N_STRING_BY_NAME.invokeString(resultSet, columnLabel);
    }
}
