/*
 * Static helpers that fill a CefEvent with context: the HTTP request details of the current
 * servlet event, a CSV-style quoting helper, and the current stack trace.
 */
package valvirel.core.logging;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.TraceLogThrowable;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.StringUtils;

public final class CefLogUtils {

    private static final String STACKTRACE_DELIMITER = "\n";

    /**
     * Does nothing when no servlet event is current. Every value goes through addExtension, so
     * null values and keys refused by redaction are dropped. Any Throwable is logged and not
     * rethrown, so the event being built survives a failure here, keeping whatever extensions were
     * added before it.
     */
    public static void writeHttpMetadataExtensions(final CefEvent event) {
        try {
            final ThreadEvent currentServletEvent = ServletServiceEvent.getCurrentEvent();
            if (currentServletEvent == null)
                return;
            event.addExtension(Extensions.HTTP_REQUEST_URI, ServletServiceEvent.getHttpRequestURI(currentServletEvent));
            event.addExtension(Extensions.HTTP_REQUEST_URI_INTERNAL, ServletServiceEvent.getCurrentHttpRequestURI(currentServletEvent));
            event.addExtension(Extensions.HTTP_REQUEST_METHOD, ServletServiceEvent.getHttpRequestMethod(currentServletEvent));
            event.addExtension(Extensions.REMOTE_IP_ADDRESS, ServletServiceEvent.getCurrentRequestRemoteIpAddress(currentServletEvent));
            event.addExtension(Extensions.HTTP_REMOTE_USER, ServletServiceEvent.getCurrentRequestRemoteUser(currentServletEvent));
            String sessionID = ServletServiceEvent.getCurrentHttpSessionID(currentServletEvent);
            // A session id of "Unknown" is left out rather than logged.
            if (!"Unknown".equals(sessionID))
                event.addExtension(Extensions.HTTP_SESSION_ID, sessionID);
            final String httpCookiesCsv = ServletServiceEvent.getHttpCookiesCsv(currentServletEvent);
            // Null and empty cookie strings are both skipped.
            if (httpCookiesCsv != null && httpCookiesCsv.length() != 0) {
                event.addExtension(Extensions.HTTP_COOKIES, httpCookiesCsv);
            }
        } catch (Throwable e) {
            VMLog.error(LogCategory.HTTP, "Failed to write HTTP metadata extensions", e);
        }
    }

    /**
     * Quotes one CSV field: inner double quotes are doubled, and the result is wrapped in quotes
     * when it contained a quote, comma or newline. Example: say "hi" becomes "say ""hi""", a,b
     * becomes "a,b", and plain text is returned unchanged.
     */
    public static String encodeSpecialCharacters(String string) {
        boolean quoted = false;
        if (string.contains("\"")) {
            string = string.replace("\"", "\"\"");
            quoted = true;
        }
        if (quoted || string.contains(",") || string.contains("\n")) {
            string = "\"" + string + "\"";
        }
        return string;
    }

    public static void addStacktrace(CefEvent cefEvent) {
        final TraceLogThrowable throwable = new TraceLogThrowable();
        // The trace is captured at this call, and its frames are joined one per line;
        // writeCEFExtValue later escapes each newline as \n.
        final String stacktrace = StringUtils.join(throwable.getStackTrace(), STACKTRACE_DELIMITER);
        cefEvent.addExtension(Extensions.STACKTRACE, stacktrace);
    }
}
