package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * javax.servlet.http.HttpSession, reached by reflection through the session's own loader.
 */
public final class HttpSessionAccess extends Access {

    @KeepClassMember private static HttpSessionAccess access;

    public static void install(HttpSessionAccess access) {
        checkInstall(HttpSessionAccess.access, access);
        HttpSessionAccess.access = access;
    }

    public static HttpSessionAccess get() { return access; }

    private static final String HTTP_SESSION = "javax/servlet/http/HttpSession.";

    final MegamorphicMethod<String> getId =
            new MegamorphicMethod<String>(BuiltInSelfTest.SERVLET, null, HTTP_SESSION + "getId()Ljava/lang/String;");

    final MegamorphicMethod<Boolean> isNew =
            new MegamorphicMethod<Boolean>(BuiltInSelfTest.SERVLET, null, HTTP_SESSION + "isNew()Z");

    final MegamorphicMethod<Object> getAttribute =
            new MegamorphicMethod<Object>(BuiltInSelfTest.SERVLET, null,
                    HTTP_SESSION + "getAttribute(Ljava/lang/String;)Ljava/lang/Object;");

    final MegamorphicMethod<Void> setAttribute =
            new MegamorphicMethod<Void>(BuiltInSelfTest.SERVLET, null,
                    HTTP_SESSION + "setAttribute(Ljava/lang/String;Ljava/lang/Object;)V");

    public String getId(Object session) {
        return getId.invokeString(session);
    }

    public boolean isNew(Object session) {
        return isNew.invokeBoolean(session);
    }

    public Object getAttribute(Object session, String name) {
        return getAttribute.invoke(session, name);
    }

    public void setAttribute(Object session, String name, Object value) {
        setAttribute.invoke(session, name, value);
    }
}
