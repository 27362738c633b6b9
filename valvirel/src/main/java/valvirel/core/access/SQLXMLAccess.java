/*
 * Reads the XML content of a JDBC SQLXML object passed as an Object and returns it as a String. It
 * calls SQLXML.getString through a MegamorphicMethod handle resolved against the platform loader
 * rather than through a direct cast. The instance is set by install and read by get.
 */
package valvirel.core.access;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.ReflectionUtils;

@Inaccessible
public final class SQLXMLAccess extends Access {

    @KeepClassMember private static SQLXMLAccess access;

    public static void install(SQLXMLAccess access) {
        checkInstall(SQLXMLAccess.access, access);
        SQLXMLAccess.access = access;
    }

    public static SQLXMLAccess get() { return access; }

    final MegamorphicMethod getString =
                                new MegamorphicMethod<>(BuiltInSelfTest.SQL,
                                                        getPlatformLoader(),
                                                        "java/sql/SQLXML.getString()Ljava/lang/String;");

    /**
     * The target method takes no parameters, as its () descriptor shows, so an empty argument
     * array is passed.
     */
    public String getString(Object sqlxml) {
        return getString.invokeString(sqlxml, ReflectionUtils.EMPTY_ARGS);
    }
}
