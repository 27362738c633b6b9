/*
 * Extracts a substring from a JDBC NClob passed as an Object. It does not cast and call directly;
 * it invokes through a MegamorphicMethod handle resolved by descriptor against the platform
 * loader. The instance is set by install and read by get.
 */
package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public final class NClobAccess extends Access {

    @KeepClassMember private static NClobAccess access;

    public static void install(NClobAccess access) {
        checkInstall(NClobAccess.access, access);
        NClobAccess.access = access;
    }

    public static NClobAccess get() { return access; }

    /**
     * The descriptor (JI) means a long position followed by an int length, matching the arguments
     * that getSubstring forwards.
     */
    final MegamorphicMethod getSubString =
                                new MegamorphicMethod<>(BuiltInSelfTest.SQL,
                                                        getPlatformLoader(),
                                                        "java/sql/NClob.getSubString(JI)Ljava/lang/String;");

    public String getSubstring(Object nClob, long position, int length) {
        return getSubString.invokeString(nClob, position, length);
    }
}
