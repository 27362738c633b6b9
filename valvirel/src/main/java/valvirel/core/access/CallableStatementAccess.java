/*
 * Wraps a JDBC CallableStatement passed as a plain Object so callers can read OUT parameter values
 * by index or by name without referring to java.sql types. Most getters cast the argument and call
 * the interface directly. The two getNString overloads instead go through MegamorphicMethod
 * handles built from JVM method descriptors against the platform loader. One instance is stored by
 * install and fetched through get.
 */
package valvirel.core.access;

import drlvm.unsafe.Inaccessible;

import java.sql.CallableStatement;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

@Inaccessible
public final class CallableStatementAccess extends Access {

    @KeepClassMember private static CallableStatementAccess access;

    /**
     * checkInstall receives both the previously stored instance and the new one before the field
     * is overwritten, so any check it makes sees the old value.
     */
    public static void install(CallableStatementAccess access) {
        checkInstall(CallableStatementAccess.access, access);
        CallableStatementAccess.access = access;
    }

    public static CallableStatementAccess get() { return access; }

    public String getString(Object statement, int parameterIndex) throws Exception {
        return ((CallableStatement) statement).getString(parameterIndex);
    }

    public String getString(Object statement, String parameterName) throws Exception {
        return ((CallableStatement) statement).getString(parameterName);
    }

    /**
     * The cast of typeMap only checks at run time that it is a Map; its key and value types are
     * not verified here.
     */
    public Object getObject(Object statement, int parameterIndex, Object typeMap) throws Exception {
        return ((CallableStatement) statement).getObject(parameterIndex, (Map<String, Class<?>>) typeMap);
    }

    public Object getObject(Object statement, String parameterName, Object typeMap) throws Exception {
        return ((CallableStatement) statement).getObject(parameterName, (Map<String, Class<?>>) typeMap);
    }

    public Object getObject(Object statement, int parameterIndex) throws Exception {
        return ((CallableStatement) statement).getObject(parameterIndex);
    }

    public Object getObject(Object statement, String parameterName) throws Exception {
        return ((CallableStatement) statement).getObject(parameterName);
    }

    /**
     * The descriptor (I)Ljava/lang/String; selects the getNString overload that takes an int index
     * and returns a String.
     */
    final MegamorphicMethod getNString_Int =
                                new MegamorphicMethod<>(BuiltInSelfTest.SQL,
                                                        getPlatformLoader(),
                                                        "java/sql/CallableStatement.getNString(I)Ljava/lang/String;");

    public String getNString(Object statement, int parameterIndex) {
        return getNString_Int.invokeString(statement, parameterIndex);
    }

    final MegamorphicMethod getNString_String =
                                new MegamorphicMethod<>(BuiltInSelfTest.SQL,
                                                        getPlatformLoader(),
                                                        "java/sql/CallableStatement.getNString(Ljava/lang/String;)Ljava/lang/String;");

    public String getNString(Object statement, String parameterName) {
        return getNString_String.invokeString(statement, parameterName);
    }
}
