/*
 * Writes every agent message, tagged with a java.util.logging Level, to a console output and a
 * file output, both fixed when the single instance is first built from raw properties. One
 * synchronized log method writes both outputs, and severe, warning, info, config, debug and prompt
 * only add prefixes and pick a level. An error is reported as either its deepest cause message or
 * a full stack trace, depending on ShowStart.
 */
package obnonex.safezone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

public class Logger {


    final static String LINE_SEPARATOR = System.getProperty( "line.separator" );
    public final static String PROPERTY_DEBUG_TRANSPORT_FILE = "debug.transport.file";
    public final static String PROPERTY_OBNONEX_DEBUG_TRANSPORT_FILE = "com.obnonex.debug.transport.file";
    public static final String LOG_FILE_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

    private static Logger instance;

    /**
     * The four raw properties are read on the first call only, so changes made to them later don't
     * reach the logger.
     */
    public static synchronized Logger getInstance() {
        if( instance == null ) {
            instance = new Logger(
                    Configuration.OBNONEX_PROPERTIES.getRawObnonexBooleanOrFalse("debug.mc"),
                    Configuration.OBNONEX_PROPERTIES.getRawObnonexBooleanOrFalse("ShowStart"),
                    Configuration.OBNONEX_PROPERTIES.getRawObnonexBooleanOrFalse("HideStart"),
                    Configuration.OBNONEX_PROPERTIES.getRawObnonexProperty(Logger.PROPERTY_DEBUG_TRANSPORT_FILE)
            );
        }
        return instance;
    }

    private final boolean isDebugMc;
    private final boolean showStart;
    private final ConsoleLoggerOutput consoleLoggerOutput;
    private final LoggerOutput fileLoggerOutput;

    /**
     * hideStart goes only to the console output; the file output is configured from debugFilePath
     * alone.
     */
    private Logger(boolean isDebugMc, boolean showStart, boolean hideStart, String debugFilePath ) {
        this.isDebugMc = isDebugMc;
        this.showStart = showStart;
        this.consoleLoggerOutput = new ConsoleLoggerOutput(isDebugMc, showStart, hideStart);
        this.fileLoggerOutput = FileLoggerOutput.configure(debugFilePath);
    }

    /**
     * Writes a line to the logger outputs (console, file, etc.)
     */
    private synchronized void log( String line, Level level) {
        this.consoleLoggerOutput.println(line, level);
        this.fileLoggerOutput.println(line, level);
    }

    /**
     * The loop keeps the message of the deepest cause, even when it is null; for example "boot
     * failed" caused by an exception with no message leaves null, so the stack trace is used
     * instead.
     */
    void severe(Throwable error) {
        if( error == null ) {
            error = new UnknownError( "Unknown Obnonex Error" );
        }
        String message = null;
        if( ! showStart ) {
            Throwable cause = error;
            while (cause != null) {
                message = cause.getMessage();
                cause = cause.getCause();
            }
        }
        if (message == null) {
            // ShowStart is set or no message present: use the full stack trace
            message = stackTrace(error);
        }
        severe( message );
    }

    private static String stackTrace(Throwable t) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(bout));
        return new String(bout.toByteArray());
    }

    /**
     * A null message is turned into an UnknownError, whose message, or whose stack trace when
     * ShowStart is set, is never null, so the recursion ends after one round.
     */
    public void severe( String message ) {
        if( message == null ) {
            severe(new UnknownError( "Unknown Obnonex Error" ));
            return;
        }
        log( "Obnonex Agent error: " + message, Level.SEVERE );
        log( "1 error", Level.SEVERE);
        final StringBuilder errorMessage = new StringBuilder( "Please contact the Obnonex Support team for assistance." );
        if( ! showStart ) {
            errorMessage.append( " Enable -Dcom.obnonex.ShowStart=true for more details." );
        }
        log( errorMessage.toString(), Level.SEVERE );
    }

    public void warning( String message ) {
        log( "Obnonex Agent warning: ".concat( message ), Level.WARNING );
    }

    public void info( String message ) {
        log( message, Level.INFO );
    }

    void config( String message ) {
        log( message, Level.CONFIG );
    }

    public void debug( String message ) {
        log( "DEBUG " + message, Level.FINEST );
    }

    /**
     * Logs one debug line per link in the cause chain, starting with the outermost exception.
     */
    public void debugRootCause( Throwable problem ) {
        Throwable rootCause = problem;
        while( rootCause != null ) {
            debug( rootCause.getMessage() );
            rootCause = rootCause.getCause();
        }
    }

    public void debugStackTrace( final Throwable t ) {
        log( "DEBUG exception: " + t.getMessage() +
                "\n" + stackTrace( t ), Level.FINEST );
    }

    /**
     * Logged at SEVERE with no prefix, so it always reaches the outputs as a plain line.
     */
    public void prompt( String message ) {
        log( message, Level.SEVERE );
    }

    public boolean isDebugMC() {
        return isDebugMc;
    }

}
