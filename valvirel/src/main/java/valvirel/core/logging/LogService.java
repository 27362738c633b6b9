package valvirel.core.logging;

import java.util.Date;
import java.util.Locale;

import valvirel.core.recompiler.OSInfo;

public final class LogService {

    /**
     * The Z pattern gives offsets like +0100; getSyslogFormattedDate rewrites them.
     */
    private static final ConcurrentDateFormat SYSLOG_DATE_FORMATTER = new ConcurrentDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    /**
     * Also used by CefEvent for the rt extension.
     */
    static final ConcurrentDateFormat CEF_DATE_FORMATTER = new ConcurrentDateFormat("MMM dd yyyy HH:mm:ss.SSS Z", Locale.US);
    private static final int SYSLOG_FORMAT_VERSION = 1;
    /**
     * Only the initial StringBuilder capacity; longer messages still fit.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1000;
    /**
     * Volatile so that a peer set on one thread is seen by logging threads. It is never null.
     */
    private static volatile RemoteEventLogger remotePeer = RemoteEventLogger.NOOP;

    public static void setRemotePeer(RemoteEventLogger peer) {
        if (peer == null)
            peer = RemoteEventLogger.NOOP;
        remotePeer = peer;
    }


    /**
     * Formats the date for the syslog header, writing a zero offset as "Z" and
     * separating the hours and minutes of any other offset with a colon.
     *
     * @param date Date to format
     * @return Date formatted as a syslog timestamp
     */
    static String getSyslogFormattedDate(final Date date) {
        StringBuilder timestamp = new StringBuilder(SYSLOG_DATE_FORMATTER.format(date));

        int index;
        // lastIndexOf finds the offset sign rather than the date hyphens. +0000 becomes Z, and
        // +0100 becomes +01:00 by inserting after the sign and two hour digits.
        if ((index = timestamp.lastIndexOf("+0000")) != -1 || (index = timestamp.lastIndexOf("-0000")) != -1)
            timestamp.replace(index, index + 5, "Z");
        else if ((index = timestamp.lastIndexOf("+")) != -1 || (index = timestamp.lastIndexOf("-")) != -1)
            timestamp.insert(index + 3, ":");

        return timestamp.toString();
    }

    private static String createSyslogPrefix(final int priority) {
        // Syslog header fields are PRI, version, timestamp, hostname, app name, process id,
        // message id and structured data. "-" marks an empty field, e.g. "<14>1 ... host java 123
        // - - ".
        final StringBuilder syslogFormat = new StringBuilder(DEFAULT_BUFFER_SIZE)
                .append("<" + priority + ">")
                .append(SYSLOG_FORMAT_VERSION).append(' ')
                // Timestamp
                .append(LogService.getSyslogFormattedDate(new Date())).append(' ')
                // Hostname
                .append(OSInfo.isUnknownHostName() ? '-' : OSInfo.getHostName()).append(' ')
                // APPLICATION Name
                .append("java").append(' ')
                // PROCESS ID
                .append(OSInfo.getProcessID()).append(' ')
                //MessageID
                .append('-').append(' ')
                //Structured Data
                .append('-').append(' ');

        return syslogFormat.toString();
    }

    /**
     * Write CEF message to the local log and the remote peer
     *
     * @param message CEF Event to write out
     */
    static void sendEventToAllServices(final CefEvent message) {
        // The body is formatted once and shared by both sinks. If the remote peer throws, the file
        // log line is skipped.
        final String messageBody = message.write(DEFAULT_BUFFER_SIZE).toString();

        remotePeer.log(messageBody, message);
        FileSystemLogger.log(createSyslogPrefix(message.getSyslogPriority()), messageBody);
    }

    /**
     * Write CEF message to the local log but not to the remote peer.
     * Used for events which have reached their limit.
     * @param message CEF Event to write out to the local log.
     */
    public static void sendEventToLocalServices(final CefEvent message) {
        final String messageBody = message.write(DEFAULT_BUFFER_SIZE).toString();
        FileSystemLogger.log(createSyslogPrefix(message.getSyslogPriority()), messageBody);
    }

}
