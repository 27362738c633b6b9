package valvirel.core.access;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * javax.servlet.ServletResponse and HttpServletResponse, reached by reflection through the
 * response's own loader. The HttpServletResponse methods need an HTTP response (see
 * isHttpServletResponse).
 */
public final class ServletResponseAccess extends Access {

    @KeepClassMember private static ServletResponseAccess access;

    public static void install(ServletResponseAccess access) {
        checkInstall(ServletResponseAccess.access, access);
        ServletResponseAccess.access = access;
    }

    public static ServletResponseAccess get() { return access; }

    private static final String SERVLET_RESPONSE = "javax/servlet/ServletResponse.";
    private static final String HTTP_SERVLET_RESPONSE = "javax/servlet/http/HttpServletResponse.";
    private static final String STRING_STRING = "(Ljava/lang/String;Ljava/lang/String;)V";

    final MegamorphicMethod<Object> getWriter = response("getWriter()Ljava/io/PrintWriter;");
    final MegamorphicMethod<OutputStream> getOutputStream =
            response("getOutputStream()Ljavax/servlet/ServletOutputStream;");
    final MegamorphicMethod<String> getContentType = response("getContentType()Ljava/lang/String;");
    final MegamorphicMethod<Void> setContentLength = response("setContentLength(I)V");

    final MegamorphicMethod<Void> addCookie = httpResponse("addCookie(Ljavax/servlet/http/Cookie;)V");
    final MegamorphicMethod<Void> addHeader = httpResponse("addHeader" + STRING_STRING);
    final MegamorphicMethod<Void> setHeader = httpResponse("setHeader" + STRING_STRING);
    final MegamorphicMethod<Void> sendRedirect = httpResponse("sendRedirect(Ljava/lang/String;)V");
    final MegamorphicMethod<Void> sendError = httpResponse("sendError(ILjava/lang/String;)V");

    private static <T> MegamorphicMethod<T> response(String descriptor) {
        return new MegamorphicMethod<T>(BuiltInSelfTest.SERVLET, null, SERVLET_RESPONSE + descriptor);
    }

    private static <T> MegamorphicMethod<T> httpResponse(String descriptor) {
        return new MegamorphicMethod<T>(BuiltInSelfTest.SERVLET, null, HTTP_SERVLET_RESPONSE + descriptor);
    }

    public boolean isHttpServletResponse(Object response) {
        return isInstanceOf(response, "javax.servlet.http.HttpServletResponse");
    }

    /**
     * The response's PrintWriter. IllegalStateException when the output stream is in use.
     */
    public Object getWriter(Object response) throws IOException {
        return getWriter.invoke(response);
    }

    /**
     * The response's ServletOutputStream. IllegalStateException when the writer is in use.
     */
    public OutputStream getOutputStream(Object response) throws IOException {
        return getOutputStream.invoke(response);
    }

    public String getContentType(Object response) {
        return getContentType.invokeString(response);
    }

    public void setContentLength(Object response, int length) {
        setContentLength.invoke(response, length);
    }

    public void addCookie(Object response, Object cookie) {
        addCookie.invoke(response, cookie);
    }

    public void addHeader(Object response, String name, String value) {
        addHeader.invoke(response, name, value);
    }

    public void setHeader(Object response, String name, String value) {
        setHeader.invoke(response, name, value);
    }

    public void sendRedirect(Object response, String location) throws IOException {
        sendRedirect.invoke(response, location);
    }

    public void sendError(Object response, int code, String message) throws IOException {
        sendError.invoke(response, code, message);
    }
}
