package valvirel.core.trampolines;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * The servlet API (javax): the calls that start a request in a servlet or filter, the request
 * getters, the response methods that write headers, cookies, redirects and output, and the JSP
 * writer getters. Each hook replaces the call and lets the implementation make it; a method of
 * ServletRequest, ServletResponse or JspContext is hooked as called on both the interface and the
 * HTTP (or page) one, as the call names its owner. Servlet types are Object here: the bootstrap
 * loader does not see them.
 */
public abstract class ServletTrampoline extends BootstrapTrampoline {

    private static ServletTrampoline impl;

    protected ServletTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void serviceImpl(Object servlet, Object request, Object response) throws Exception;

    protected abstract void doFilterImpl(Object filter, Object request, Object response, Object chain) throws Exception;

    protected abstract String getParameterImpl(Object request, String name);

    protected abstract Object getParameterMapImpl(Object request);

    protected abstract String[] getParameterValuesImpl(Object request, String name);

    protected abstract Enumeration<String> getParameterNamesImpl(Object request);

    protected abstract Object getReaderImpl(Object request);

    protected abstract Object getInputStreamImpl(Object request);

    protected abstract String getHeaderImpl(Object request, String name);

    protected abstract Enumeration<String> getHeadersImpl(Object request, String name);

    protected abstract Enumeration<String> getHeaderNamesImpl(Object request);

    protected abstract String getMethodImpl(Object request);

    protected abstract String getQueryStringImpl(Object request);

    protected abstract String getPathInfoImpl(Object request);

    protected abstract String getPathTranslatedImpl(Object request);

    protected abstract String getRequestURIImpl(Object request);

    protected abstract StringBuffer getRequestURLImpl(Object request);

    protected abstract String getServletPathImpl(Object request);

    protected abstract Object[] getCookiesImpl(Object request);

    protected abstract Object getSessionImpl(Object request, boolean create);

    protected abstract PrintWriter getWriterImpl(Object response) throws IOException;

    protected abstract Object getOutputStreamImpl(Object response) throws IOException;

    protected abstract void setContentLengthImpl(Object response, int length);

    protected abstract void addCookieImpl(Object response, Object cookie);

    protected abstract void addHeaderImpl(Object response, String name, String value);

    protected abstract void setHeaderImpl(Object response, String name, String value);

    protected abstract void sendRedirectImpl(Object response, String location) throws IOException;

    protected abstract Object getOutImpl(Object jspContext);

    protected abstract Object popBodyImpl(Object jspContext);

    /** A request enters a servlet: the checks at the start of the request. */
    @InvokeHookFor(method = "javax/servlet/Servlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V")
    public static void service(Object servlet, Object request, Object response) throws Exception {
        impl.serviceImpl(servlet, request, response);
    }

    /** A request enters a filter: the checks at the start of the request. */
    @InvokeHookFor(method = "javax/servlet/Filter.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V")
    public static void doFilter(Object filter, Object request, Object response, Object chain) throws Exception {
        impl.doFilterImpl(filter, request, response, chain);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;")
    public static String getParameter(Object request, String name) {
        return impl.getParameterImpl(request, name);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterMap()Ljava/util/Map;")
    public static Object getParameterMap(Object request) {
        return impl.getParameterMapImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;")
    public static String[] getParameterValues(Object request, String name) {
        return impl.getParameterValuesImpl(request, name);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;")
    public static Enumeration<String> getParameterNames(Object request) {
        return impl.getParameterNamesImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getReader()Ljava/io/BufferedReader;")
    public static Object getReader(Object request) {
        return impl.getReaderImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getInputStream()Ljavax/servlet/ServletInputStream;")
    public static Object getInputStream(Object request) {
        return impl.getInputStreamImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;")
    public static String getParameter_Http(Object request, String name) {
        return impl.getParameterImpl(request, name);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getParameterMap()Ljava/util/Map;")
    public static Object getParameterMap_Http(Object request) {
        return impl.getParameterMapImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;")
    public static String[] getParameterValues_Http(Object request, String name) {
        return impl.getParameterValuesImpl(request, name);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getParameterNames()Ljava/util/Enumeration;")
    public static Enumeration<String> getParameterNames_Http(Object request) {
        return impl.getParameterNamesImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getReader()Ljava/io/BufferedReader;")
    public static Object getReader_Http(Object request) {
        return impl.getReaderImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getInputStream()Ljavax/servlet/ServletInputStream;")
    public static Object getInputStream_Http(Object request) {
        return impl.getInputStreamImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;")
    public static String getHeader(Object request, String name) {
        return impl.getHeaderImpl(request, name);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;")
    public static Enumeration<String> getHeaders(Object request, String name) {
        return impl.getHeadersImpl(request, name);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;")
    public static Enumeration<String> getHeaderNames(Object request) {
        return impl.getHeaderNamesImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;")
    public static String getMethod(Object request) {
        return impl.getMethodImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;")
    public static String getQueryString(Object request) {
        return impl.getQueryStringImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;")
    public static String getPathInfo(Object request) {
        return impl.getPathInfoImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;")
    public static String getPathTranslated(Object request) {
        return impl.getPathTranslatedImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;")
    public static String getRequestURI(Object request) {
        return impl.getRequestURIImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;")
    public static StringBuffer getRequestURL(Object request) {
        return impl.getRequestURLImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;")
    public static String getServletPath(Object request) {
        return impl.getServletPathImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getCookies()[Ljavax/servlet/http/Cookie;")
    public static Object[] getCookies(Object request) {
        return impl.getCookiesImpl(request);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getSession(Z)Ljavax/servlet/http/HttpSession;")
    public static Object getSession(Object request, boolean create) {
        return impl.getSessionImpl(request, create);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getSession()Ljavax/servlet/http/HttpSession;")
    public static Object getSession(Object request) {
        return impl.getSessionImpl(request, true);
    }

    @InvokeHookFor(method = "javax/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;")
    public static PrintWriter getWriter(Object response) throws IOException {
        return impl.getWriterImpl(response);
    }

    @InvokeHookFor(method = "javax/servlet/ServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;")
    public static Object getOutputStream(Object response) throws IOException {
        return impl.getOutputStreamImpl(response);
    }

    @InvokeHookFor(method = "javax/servlet/ServletResponse.setContentLength(I)V")
    public static void setContentLength(Object response, int length) {
        impl.setContentLengthImpl(response, length);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.getWriter()Ljava/io/PrintWriter;")
    public static PrintWriter getWriter_Http(Object response) throws IOException {
        return impl.getWriterImpl(response);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;")
    public static Object getOutputStream_Http(Object response) throws IOException {
        return impl.getOutputStreamImpl(response);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.setContentLength(I)V")
    public static void setContentLength_Http(Object response, int length) {
        impl.setContentLengthImpl(response, length);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.addCookie(Ljavax/servlet/http/Cookie;)V")
    public static void addCookie(Object response, Object cookie) {
        impl.addCookieImpl(response, cookie);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V")
    public static void addHeader(Object response, String name, String value) {
        impl.addHeaderImpl(response, name, value);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V")
    public static void setHeader(Object response, String name, String value) {
        impl.setHeaderImpl(response, name, value);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V")
    public static void sendRedirect(Object response, String location) throws IOException {
        impl.sendRedirectImpl(response, location);
    }

    @InvokeHookFor(method = "javax/servlet/jsp/JspContext.getOut()Ljavax/servlet/jsp/JspWriter;")
    public static Object getOut(Object jspContext) {
        return impl.getOutImpl(jspContext);
    }

    @InvokeHookFor(method = "javax/servlet/jsp/JspContext.popBody()Ljavax/servlet/jsp/JspWriter;")
    public static Object popBody(Object jspContext) {
        return impl.popBodyImpl(jspContext);
    }

    @InvokeHookFor(method = "javax/servlet/jsp/PageContext.getOut()Ljavax/servlet/jsp/JspWriter;")
    public static Object getOut_Page(Object jspContext) {
        return impl.getOutImpl(jspContext);
    }

    @InvokeHookFor(method = "javax/servlet/jsp/PageContext.popBody()Ljavax/servlet/jsp/JspWriter;")
    public static Object popBody_Page(Object jspContext) {
        return impl.popBodyImpl(jspContext);
    }
}
