package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import valvirel.core.trampolines.ServletTrampoline;

/**
 * Hands the servlet hooks to the request and response traps. A verified output is also recorded
 * for its response, which keeps the application from fixing a content length the CSRF field
 * injection would break (see ServletResponseTraps.setContentLength).
 */
@Inaccessible
public final class ServletTrampolineImpl extends ServletTrampoline {

    @Override
    protected void serviceImpl(Object servlet, Object request, Object response) throws Exception {
        ServletRequestTraps.servletService(servlet, request, response);
    }

    @Override
    protected void doFilterImpl(Object filter, Object request, Object response, Object chain) throws Exception {
        ServletRequestTraps.doFilter(filter, request, response, chain);
    }

    @Override
    protected String getParameterImpl(Object request, String name) {
        return ServletRequestTraps.getParameter(request, name);
    }

    @Override
    protected Object getParameterMapImpl(Object request) {
        return ServletRequestTraps.getParameterMap(request);
    }

    @Override
    protected String[] getParameterValuesImpl(Object request, String name) {
        return ServletRequestTraps.getParameterValues(request, name);
    }

    @Override
    protected Enumeration<String> getParameterNamesImpl(Object request) {
        return ServletRequestTraps.getParameterNames(request);
    }

    @Override
    protected Object getReaderImpl(Object request) {
        return ServletRequestTraps.getReader(request);
    }

    @Override
    protected Object getInputStreamImpl(Object request) {
        return ServletRequestTraps.getInputStream(request);
    }

    @Override
    protected String getHeaderImpl(Object request, String name) {
        return ServletRequestTraps.getHeader(request, name);
    }

    @Override
    protected Enumeration<String> getHeadersImpl(Object request, String name) {
        return ServletRequestTraps.getHeaders(request, name);
    }

    @Override
    protected Enumeration<String> getHeaderNamesImpl(Object request) {
        return ServletRequestTraps.getHeaderNames(request);
    }

    @Override
    protected String getMethodImpl(Object request) {
        return ServletRequestTraps.getMethod(request);
    }

    @Override
    protected String getQueryStringImpl(Object request) {
        return ServletRequestTraps.getQueryString(request);
    }

    @Override
    protected String getPathInfoImpl(Object request) {
        return ServletRequestTraps.getPathInfo(request);
    }

    @Override
    protected String getPathTranslatedImpl(Object request) {
        return ServletRequestTraps.getPathTranslated(request);
    }

    @Override
    protected String getRequestURIImpl(Object request) {
        return ServletRequestTraps.getRequestURI(request);
    }

    @Override
    protected StringBuffer getRequestURLImpl(Object request) {
        return ServletRequestTraps.getRequestURL(request);
    }

    @Override
    protected String getServletPathImpl(Object request) {
        return ServletRequestTraps.getServletPath(request);
    }

    @Override
    protected Object[] getCookiesImpl(Object request) {
        return ServletRequestTraps.getCookies(request);
    }

    @Override
    protected Object getSessionImpl(Object request, boolean create) {
        return ServletRequestTraps.getSession(request, create);
    }

    @Override
    protected PrintWriter getWriterImpl(Object response) throws IOException {
        return (PrintWriter) recordVerifiedOutput(response, ServletResponseTraps.invokeGetWriter(response));
    }

    @Override
    protected Object getOutputStreamImpl(Object response) throws IOException {
        return recordVerifiedOutput(response, ServletResponseTraps.invokeGetOutputStream(response));
    }

    private static Object recordVerifiedOutput(Object response, Object output) {
        if (output.getClass().getName().startsWith("valvirel")) {
            ServletServiceEvent.setCurrentState(ServletServiceEvent.getCurrentEvent(), response, output);
        }
        return output;
    }

    @Override
    protected void setContentLengthImpl(Object response, int length) {
        ServletResponseTraps.setContentLength(response, length);
    }

    @Override
    protected void addCookieImpl(Object response, Object cookie) {
        ServletResponseTraps.addCookie(response, cookie);
    }

    @Override
    protected void addHeaderImpl(Object response, String name, String value) {
        ServletResponseTraps.addHeader(response, name, value);
    }

    @Override
    protected void setHeaderImpl(Object response, String name, String value) {
        ServletResponseTraps.setHeader(response, name, value);
    }

    @Override
    protected void sendRedirectImpl(Object response, String location) throws IOException {
        ServletResponseTraps.sendRedirect(response, location);
    }

    @Override
    protected Object getOutImpl(Object jspContext) {
        return ServletResponseTraps.invokeGetOut(jspContext);
    }

    @Override
    protected Object popBodyImpl(Object jspContext) {
        return ServletResponseTraps.invokePopBody(jspContext);
    }
}
