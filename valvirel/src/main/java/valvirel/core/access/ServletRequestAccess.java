package valvirel.core.access;

import java.util.Enumeration;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * javax.servlet.ServletRequest and HttpServletRequest, reached by reflection through the request's
 * own loader. The HttpServletRequest methods need an HTTP request (see isHttpServletRequest).
 * Methods named ...OrNull return null where the servlet API does.
 */
public final class ServletRequestAccess extends Access {

    @KeepClassMember private static ServletRequestAccess access;

    public static void install(ServletRequestAccess access) {
        checkInstall(ServletRequestAccess.access, access);
        ServletRequestAccess.access = access;
    }

    public static ServletRequestAccess get() { return access; }

    private static final String SERVLET_REQUEST = "javax/servlet/ServletRequest.";
    private static final String HTTP_SERVLET_REQUEST = "javax/servlet/http/HttpServletRequest.";
    private static final String RETURNS_STRING = "()Ljava/lang/String;";

    final MegamorphicMethod<String> getLocalName = request("getLocalName" + RETURNS_STRING);
    final MegamorphicMethod<String> getLocalAddr = request("getLocalAddr" + RETURNS_STRING);
    final MegamorphicMethod<Integer> getLocalPort = request("getLocalPort()I");
    final MegamorphicMethod<String> getRemoteAddr = request("getRemoteAddr" + RETURNS_STRING);
    final MegamorphicMethod<String> getServerName = request("getServerName" + RETURNS_STRING);
    final MegamorphicMethod<String> getContentType = request("getContentType" + RETURNS_STRING);
    final MegamorphicMethod<String> getParameter = request("getParameter(Ljava/lang/String;)Ljava/lang/String;");
    final MegamorphicMethod<String[]> getParameterValues =
            request("getParameterValues(Ljava/lang/String;)[Ljava/lang/String;");
    final MegamorphicMethod<Enumeration<String>> getParameterNames =
            request("getParameterNames()Ljava/util/Enumeration;");
    final MegamorphicMethod<Object> getParameterMap = request("getParameterMap()Ljava/util/Map;");
    final MegamorphicMethod<Object> getReader = request("getReader()Ljava/io/BufferedReader;");
    final MegamorphicMethod<Object> getInputStream = request("getInputStream()Ljavax/servlet/ServletInputStream;");

    final MegamorphicMethod<String> getRequestURI = httpRequest("getRequestURI" + RETURNS_STRING);
    final MegamorphicMethod<StringBuffer> getRequestURL = httpRequest("getRequestURL()Ljava/lang/StringBuffer;");
    final MegamorphicMethod<String> getMethod = httpRequest("getMethod" + RETURNS_STRING);
    final MegamorphicMethod<String> getRemoteUser = httpRequest("getRemoteUser" + RETURNS_STRING);
    final MegamorphicMethod<String> getServletPath = httpRequest("getServletPath" + RETURNS_STRING);
    final MegamorphicMethod<String> getPathInfo = httpRequest("getPathInfo" + RETURNS_STRING);
    final MegamorphicMethod<String> getPathTranslated = httpRequest("getPathTranslated" + RETURNS_STRING);
    final MegamorphicMethod<String> getQueryString = httpRequest("getQueryString" + RETURNS_STRING);
    final MegamorphicMethod<String> getHeader = httpRequest("getHeader(Ljava/lang/String;)Ljava/lang/String;");
    final MegamorphicMethod<Enumeration<String>> getHeaders =
            httpRequest("getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;");
    final MegamorphicMethod<Enumeration<String>> getHeaderNames =
            httpRequest("getHeaderNames()Ljava/util/Enumeration;");
    final MegamorphicMethod<Object[]> getCookies = httpRequest("getCookies()[Ljavax/servlet/http/Cookie;");
    final MegamorphicMethod<Object> getSession = httpRequest("getSession(Z)Ljavax/servlet/http/HttpSession;");
    final MegamorphicMethod<String> changeSessionId = httpRequest("changeSessionId" + RETURNS_STRING);

    private static <T> MegamorphicMethod<T> request(String descriptor) {
        return new MegamorphicMethod<T>(BuiltInSelfTest.SERVLET, null, SERVLET_REQUEST + descriptor);
    }

    private static <T> MegamorphicMethod<T> httpRequest(String descriptor) {
        return new MegamorphicMethod<T>(BuiltInSelfTest.SERVLET, null, HTTP_SERVLET_REQUEST + descriptor);
    }

    public boolean isHttpServletRequest(Object request) {
        return isInstanceOf(request, "javax.servlet.http.HttpServletRequest");
    }

    public String getLocalName(Object request) {
        return getLocalName.invokeString(request);
    }

    public String getLocalAddr(Object request) {
        return getLocalAddr.invokeString(request);
    }

    public int getLocalPort(Object request) {
        return getLocalPort.invokeInt(request);
    }

    public String getRemoteAddr(Object request) {
        return getRemoteAddr.invokeString(request);
    }

    public String getServerName(Object request) {
        return getServerName.invokeString(request);
    }

    public String getContentTypeOrNull(Object request) {
        return getContentType.invokeString(request);
    }

    public String getParameterOrNull(Object request, String name) {
        return getParameter.invokeString(request, name);
    }

    public String[] getParameterValues(Object request, String name) {
        return getParameterValues.invoke(request, name);
    }

    public Enumeration<String> getParameterNames(Object request) {
        return getParameterNames.invoke(request);
    }

    /**
     * The request's own Map&lt;String, String[]&gt;.
     */
    public Object getParameterMap(Object request) {
        return getParameterMap.invoke(request);
    }

    /**
     * A BufferedReader over the body.
     */
    public Object getReader(Object request) {
        return getReader.invoke(request);
    }

    /**
     * The ServletInputStream over the body.
     */
    public Object getInputStream(Object request) {
        return getInputStream.invoke(request);
    }

    public String getRequestURI(Object request) {
        return getRequestURI.invokeString(request);
    }

    public StringBuffer getRequestURL(Object request) {
        return getRequestURL.invoke(request);
    }

    public String getMethod(Object request) {
        return getMethod.invokeString(request);
    }

    public String getRemoteUserOrNull(Object request) {
        return getRemoteUser.invokeString(request);
    }

    public String getServletPath(Object request) {
        return getServletPath.invokeString(request);
    }

    public String getPathInfoOrNull(Object request) {
        return getPathInfo.invokeString(request);
    }

    public String getPathTranslatedOrNull(Object request) {
        return getPathTranslated.invokeString(request);
    }

    public String getQueryStringOrNull(Object request) {
        return getQueryString.invokeString(request);
    }

    public String getHeader(Object request, String name) {
        return getHeader.invokeString(request, name);
    }

    public Enumeration<String> getHeadersOrNull(Object request, String name) {
        return getHeaders.invoke(request, name);
    }

    public Enumeration<String> getHeaderNamesOrNull(Object request) {
        return getHeaderNames.invoke(request);
    }

    /**
     * The request's Cookie array, null when it has no cookies.
     */
    public Object[] getCookies(Object request) {
        return getCookies.invoke(request);
    }

    /**
     * The HttpSession, created first when create is true; null when there is none.
     */
    public Object getSessionOrNull(Object request, boolean create) {
        return getSession.invoke(request, create);
    }

    /**
     * Gives the request's session a new id (Servlet 3.1) and returns it.
     */
    public String changeSessionId(Object request) {
        return changeSessionId.invokeString(request);
    }
}
