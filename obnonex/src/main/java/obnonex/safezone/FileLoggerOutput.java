package obnonex.safezone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import obnonex.Messages;
import obnonex.utils.StringUtils;

/**
 * This class implements the LoggerOutput interface to provide debug logging for
 * the transport. The debug log is written as a series of timestamped lines to
 * the configured file. Use {@link #configure(String)} to validate the path
 * and obtain an output.
 */
class FileLoggerOutput implements LoggerOutput {

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String DEFAULT_LOG_FILE_NAME = "transport.debug.log";

    /**
     * Validates the configured path and creates the log file if needed.
     *
     * @param path value in property com.obnonex.debug.transport.file
     * @return a file output when the file has been correctly initialized, otherwise a silent output
     */
    static LoggerOutput configure(String path) {
        if (StringUtils.isBlank(path)) {
            return SilentLoggerOutput.instance();
        }
        File logPathFile = new File(path);
        if (logPathFile.isDirectory() || path.endsWith("/") || path.endsWith(File.separator)) {
            if (!logPathFile.exists()) {
                reportInvalidConfiguration(logPathFile + " does not exist.");
                return SilentLoggerOutput.instance();
            }
            logPathFile = new File(logPathFile.getPath(),DEFAULT_LOG_FILE_NAME);
        }
        if (!logPathFile.exists()) {
            try {
                logPathFile.createNewFile();
            } catch (IOException ioe) {
                // invalid file name etc
                reportInvalidConfiguration(ioe);
                return SilentLoggerOutput.instance();
            }
        }
        try {
            final String pid = VMManagementHelper.getPID();
            final LoggerOutput output = new FileLoggerOutput(logPathFile,pid);
            output.println(Messages.transportDebugSessionStarted(pid), Level.INFO);
            return output;
        } catch (FileNotFoundException fnfe) {
            reportInvalidConfiguration(fnfe);
            return SilentLoggerOutput.instance();
        }
    }
    // ALWAYS output for invalid override
    private static void reportInvalidConfiguration(String message) {
        final PrintStream errorStream = Configuration.getSystemErr();
        errorStream.println("There is a problem with the path specified in property \"com.obnonex.debug.transport.file\"");
        errorStream.println(message);
        errorStream.flush();
    }
    // ALWAYS output for invalid override
    private static void reportInvalidConfiguration(Exception problem) {
        reportInvalidConfiguration(problem.getMessage());
    }

    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
    private final PrintStream printStream;
    private final String pid;

    private FileLoggerOutput(File logFile,String pid) throws FileNotFoundException {
        // set "append = true"...
        printStream = new PrintStream(new FileOutputStream(logFile, true));
        this.pid = pid;
    }
    @Override
    public void println(String line, Level level) {
        final StringBuilder fullLine;
        // ensure only one invocation on Simple Date format at a time
        synchronized (simpleDateFormat) {
            fullLine = new StringBuilder(simpleDateFormat.format(new Date()));
        }
        fullLine.append(" ").append(pid).append(" ").append(level).append(" ").append(line);
        if (!line.endsWith(Logger.LINE_SEPARATOR)) {
            fullLine.append(Logger.LINE_SEPARATOR);
        }
        printStream.print(fullLine.toString());
        printStream.flush();
    }
}
