package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * javax.servlet.Servlet, reached by reflection through the servlet's own loader.
 */
public final class ServletAccess extends Access {

    @KeepClassMember private static ServletAccess access;

    public static void install(ServletAccess access) {
        checkInstall(ServletAccess.access, access);
        ServletAccess.access = access;
    }

    public static ServletAccess get() { return access; }

    final MegamorphicMethod<Void> service =
            new MegamorphicMethod<Void>(BuiltInSelfTest.SERVLET, null,
                    "javax/servlet/Servlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V");

    /**
     * The servlet's ServletException and IOException are thrown on unchanged.
     */
    public void service(Object servlet, Object request, Object response) throws Exception {
        service.invoke(servlet, request, response);
    }
}
