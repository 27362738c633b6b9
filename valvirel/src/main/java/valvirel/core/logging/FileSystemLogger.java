package valvirel.core.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;
import valvirel.core.utils.StringUtils;

/**
 * Writes the syslog lines of CEF events where the <code>com.obnonex.log.*</code> flags say. Mode
 * LOCAL (the default) appends them to <code>com.obnonex.log.file</code> (or the deprecated
 * <code>com.obnonex.rules.log</code>), or to the standard output when no file is given; the file
 * rolls over to <code>file.1</code> .. <code>file.maxindex</code> when it would exceed
 * <code>maxsize</code> (bytes, or with a KB, MB or GB suffix) and, with <code>rotatedaily</code>,
 * on the first line of a new day. Mode REMOTE sends each line as a UDP syslog message to
 * <code>com.obnonex.log.host</code> (<code>host[:port]</code>, port 514 by default).
 */
public final class FileSystemLogger {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    private static final int SYSLOG_PORT = 514;
    private static final long DEFAULT_MAX_FILE_SIZE = 10L * 1024 * 1024;
    private static final int DEFAULT_MAX_BACKUP_INDEX = 1;

    /** Set by initialiseLogConfig; guarded by the class lock. */
    private static Output output;

    private FileSystemLogger() {
    }

    /**
     * Reads the log flags and opens the configured output, closing the previous one. Invalid
     * values are reported on the console and their defaults used.
     */
    public static synchronized void initialiseLogConfig() {

        if (output != null) {
            output.close();
        }
        String mode = Flag.getValue(UserOptions.LOG_PROPERTY_LOG_MODE);
        if ("REMOTE".equalsIgnoreCase(mode)) {
            String host = Flag.getValue(UserOptions.LOG_PROPERTY_REMOTE_HOST);
            try {
                output = new SyslogOutput(host);
                return;
            } catch (Exception e) {
                invalid(UserOptions.LOG_PROPERTY_REMOTE_HOST + "=" + host + " (" + e + ")");
            }
        } else if (!"LOCAL".equalsIgnoreCase(mode)) {
            invalid(UserOptions.LOG_PROPERTY_LOG_MODE + "=" + mode);
        }
        output = makeLocalOutput();
    }

    /**
     * Writes one line, configuring the output first if that was not done yet.
     */
    public static synchronized void log(String syslogPrefix, String cefBody) {

        if (output == null) {
            initialiseLogConfig();
        }
        try {
            output.write(syslogPrefix + cefBody);
        } catch (IOException e) {
            ConsoleLogger.warning("Security event could not be logged: " + e);
        }
    }

    private static Output makeLocalOutput() {

        String fileName = Flag.getValue(UserOptions.LOG_PROPERTY_FILE_NAME);
        if (StringUtils.isBlank(fileName)) {
            fileName = Flag.getValue(UserOptions.RULES_LOG_PATH);
        }
        if (StringUtils.isBlank(fileName)) {
            return new StreamOutput(System.out);
        }
        long maxSize = DEFAULT_MAX_FILE_SIZE;
        String size = Flag.getValue(UserOptions.LOG_PROPERTY_MAX_FILE_SIZE_BYTES);
        try {
            maxSize = parseSize(size);
        } catch (NumberFormatException e) {
            invalid(UserOptions.LOG_PROPERTY_MAX_FILE_SIZE_BYTES + "=" + size);
        }
        Integer maxIndex = Flag.getInteger(UserOptions.LOG_PROPERTY_MAX_BACKUP_INDEX);
        if (maxIndex == null || maxIndex < 0) {
            invalid(UserOptions.LOG_PROPERTY_MAX_BACKUP_INDEX + "=" + Flag.getValue(UserOptions.LOG_PROPERTY_MAX_BACKUP_INDEX));
            maxIndex = DEFAULT_MAX_BACKUP_INDEX;
        }
        try {
            return new FileOutput(new File(fileName), maxSize, maxIndex,
                    Flag.getBoolean(UserOptions.LOG_PROPERTY_ROTATE_DAILY));
        } catch (IOException e) {
            invalid(UserOptions.LOG_PROPERTY_FILE_NAME + "=" + fileName + " (" + e + ")");
            return new StreamOutput(System.out);
        }
    }

    /**
     * Parses a positive size in bytes, with an optional KB, MB or GB suffix, e.g. "10MB".
     */
    private static long parseSize(String size) {

        String value = size.trim().toUpperCase(Locale.ROOT);
        long unit = 1;
        if (value.endsWith("KB")) {
            unit = 1024L;
        } else if (value.endsWith("MB")) {
            unit = 1024L * 1024;
        } else if (value.endsWith("GB")) {
            unit = 1024L * 1024 * 1024;
        }
        if (unit > 1) {
            value = value.substring(0, value.length() - 2).trim();
        }
        long number = Long.parseLong(value);
        if (number <= 0) {
            throw new NumberFormatException(size);
        }
        return number * unit;
    }

    private static void invalid(String reason) {

        ConsoleLogger.warning(Messages.loggingPropertiesAreInvalid(reason));
    }

    private interface Output {

        void write(String line) throws IOException;

        void close();
    }

    private static final class StreamOutput implements Output {

        private final PrintStream stream;

        StreamOutput(PrintStream stream) {

            this.stream = stream;
        }

        @Override
        public void write(String line) {

            stream.println(line);
            stream.flush();
        }

        @Override
        public void close() {
        }
    }

    private static final class FileOutput implements Output {

        private final File file;
        private final long maxSize;
        private final int maxIndex;
        private final boolean rotateDaily;
        private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        private OutputStream stream;
        private long size;
        private String day;

        FileOutput(File file, long maxSize, int maxIndex, boolean rotateDaily) throws IOException {

            this.file = file;
            this.maxSize = maxSize;
            this.maxIndex = maxIndex;
            this.rotateDaily = rotateDaily;
            // A file left by an earlier run keeps its day, so a daily rollover also covers it.
            day = dayFormat.format(new Date(file.exists() ? file.lastModified() : System.currentTimeMillis()));
            open(true);
        }

        private void open(boolean append) throws IOException {

            stream = new FileOutputStream(file, append);
            size = append ? file.length() : 0;
        }

        @Override
        public void write(String line) throws IOException {

            byte[] bytes = (line + LINE_SEPARATOR).getBytes(UTF_8);
            String today = dayFormat.format(new Date());
            if ((rotateDaily && !today.equals(day)) || (size > 0 && size + bytes.length > maxSize)) {
                rollOver();
            }
            day = today;
            stream.write(bytes);
            stream.flush();
            size += bytes.length;
        }

        /**
         * file.(maxindex-1) becomes file.maxindex and so on, the file becomes file.1 and a new
         * file is started; with maxindex 0 the file is only emptied.
         */
        private void rollOver() throws IOException {

            close();
            if (maxIndex > 0) {
                new File(file.getPath() + "." + maxIndex).delete();
                for (int i = maxIndex - 1; i >= 1; i--) {
                    new File(file.getPath() + "." + i).renameTo(new File(file.getPath() + "." + (i + 1)));
                }
                file.renameTo(new File(file.getPath() + ".1"));
            }
            open(false);
        }

        @Override
        public void close() {

            try {
                stream.close();
            } catch (IOException e) {
                // nothing more can be done with this file
            }
        }
    }

    private static final class SyslogOutput implements Output {

        private final InetAddress address;
        private final int port;
        private final DatagramSocket socket;

        SyslogOutput(String host) throws IOException {

            if (StringUtils.isBlank(host)) {
                throw new IOException("no host");
            }
            int colon = host.lastIndexOf(':');
            port = colon > 0 ? Integer.parseInt(host.substring(colon + 1).trim()) : SYSLOG_PORT;
            address = InetAddress.getByName(colon > 0 ? host.substring(0, colon).trim() : host.trim());
            socket = new DatagramSocket();
        }

        @Override
        public void write(String line) throws IOException {

            byte[] bytes = line.getBytes(UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, address, port));
        }

        @Override
        public void close() {

            socket.close();
        }
    }
}
