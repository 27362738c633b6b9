package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * javax.servlet.jsp.JspContext and PageContext, reached by reflection through the page context's
 * own loader.
 */
public final class JspContextAccess extends Access {

    @KeepClassMember private static JspContextAccess access;

    public static void install(JspContextAccess access) {
        checkInstall(JspContextAccess.access, access);
        JspContextAccess.access = access;
    }

    public static JspContextAccess get() { return access; }

    final MegamorphicMethod<Object> getOut =
            new MegamorphicMethod<Object>(BuiltInSelfTest.SERVLET, null,
                    "javax/servlet/jsp/JspContext.getOut()Ljavax/servlet/jsp/JspWriter;");

    final MegamorphicMethod<Object> popBody =
            new MegamorphicMethod<Object>(BuiltInSelfTest.SERVLET, null,
                    "javax/servlet/jsp/JspContext.popBody()Ljavax/servlet/jsp/JspWriter;");

    final MegamorphicMethod<Object> getResponse =
            new MegamorphicMethod<Object>(BuiltInSelfTest.SERVLET, null,
                    "javax/servlet/jsp/PageContext.getResponse()Ljavax/servlet/ServletResponse;");

    /**
     * The page's current JspWriter.
     */
    public Object getOut(Object jspContext) {
        return getOut.invoke(jspContext);
    }

    /**
     * The JspWriter that is current again after the body ends.
     */
    public Object popBody(Object jspContext) {
        return popBody.invoke(jspContext);
    }

    /**
     * The ServletResponse of a PageContext.
     */
    public Object getResponse(Object pageContext) {
        return getResponse.invoke(pageContext);
    }
}
