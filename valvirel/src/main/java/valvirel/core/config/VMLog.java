package valvirel.core.config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

/**
 * The agent's internal debug log. It is on when <code>com.obnonex.debug.log</code> is given: its
 * value names the file to append to, an empty value means the standard error stream.
 * <code>com.obnonex.debug.log_level</code> (ERROR, WARN, INFO or DEBUG) is the most detailed level
 * written, <code>com.obnonex.debug.log_category</code> the comma separated categories written (all
 * when empty), and <code>com.obnonex.debug.enable_asserts</code> makes a failed
 * {@link #__assert(boolean, Object)} throw.
 */
public final class VMLog {

    private enum Level {
        ERROR, WARN, INFO, DEBUG
    }

    private static final PrintStream OUT;
    private static final Level LEVEL;
    private static final EnumSet<LogCategory> CATEGORIES = EnumSet.noneOf(LogCategory.class);
    private static final boolean ASSERTS_ENABLED = Flag.getBoolean(DebugOptions.DEBUG_LOG_ENABLE_ASSERTS);

    static {
        OUT = DebugOptions.isDebug() ? openLog(Flag.getValue(DebugOptions.DEBUG_LOG)) : null;
        Level level = Level.DEBUG;
        try {
            level = Level.valueOf(Flag.getValue(DebugOptions.DEBUG_LOG_LEVEL).trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            ConsoleLogger.warning(DebugOptions.DEBUG_LOG_LEVEL, "unknown level, DEBUG is used");
        }
        LEVEL = level;
        for (String category : Flag.getArrayValue(DebugOptions.DEBUG_LOG_CATEGORY)) {
            try {
                CATEGORIES.add(LogCategory.valueOf(category.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                ConsoleLogger.warning(DebugOptions.DEBUG_LOG_CATEGORY, "unknown category '" + category + "'");
            }
        }
        if (CATEGORIES.isEmpty()) {
            CATEGORIES.addAll(EnumSet.allOf(LogCategory.class));
        }
    }

    private VMLog() {
    }

    private static PrintStream openLog(String fileName) {

        if (fileName == null || fileName.trim().isEmpty()) {
            return System.err;
        }
        try {
            return new PrintStream(new FileOutputStream(fileName, true), true);
        } catch (IOException e) {
            ConsoleLogger.warning(DebugOptions.DEBUG_LOG, "cannot open '" + fileName + "', the standard error stream is used");
            return System.err;
        }
    }

    public static void error(LogCategory category, Object message) {

        log(Level.ERROR, category, message, null);
    }

    public static void error(LogCategory category, Object message, Throwable t) {

        log(Level.ERROR, category, message, t);
    }

    /**
     * @param withTrace
     *            also write the stack trace of the caller
     */
    public static void error(LogCategory category, Object message, boolean withTrace) {

        log(Level.ERROR, category, message, withTrace ? new Throwable("trace") : null);
    }

    public static void errorWithTrace(LogCategory category, Throwable t) {

        log(Level.ERROR, category, t, t);
    }

    public static void warn(LogCategory category, Object message) {

        log(Level.WARN, category, message, null);
    }

    public static void warn(LogCategory category, Object message, Throwable t) {

        log(Level.WARN, category, message, t);
    }

    public static void info(LogCategory category, Object message) {

        log(Level.INFO, category, message, null);
    }

    /**
     * @param withTrace
     *            also write the stack trace of the caller
     */
    public static void info(LogCategory category, Object message, boolean withTrace) {

        log(Level.INFO, category, message, withTrace ? new Throwable("trace") : null);
    }

    public static void debug(LogCategory category, Object message) {

        log(Level.DEBUG, category, message, null);
    }

    /**
     * Writes the stack trace of a Throwable message, or of the caller for any other message.
     */
    public static void debugWithTrace(LogCategory category, Object message) {

        log(Level.DEBUG, category, message, message instanceof Throwable ? (Throwable) message : new Throwable("trace"));
    }

    /**
     * A false condition is logged as an error with the caller's stack trace; with
     * <code>com.obnonex.debug.enable_asserts</code> it also throws an AssertionError.
     */
    public static void __assert(boolean condition, Object message) {

        if (condition) {
            return;
        }
        AssertionError error = new AssertionError(message);
        if (message instanceof Throwable && error.getCause() == null) {
            error.initCause((Throwable) message);
        }
        log(Level.ERROR, null, "assertion failed: " + message, error);
        if (ASSERTS_ENABLED) {
            throw error;
        }
    }

    private static void log(Level level, LogCategory category, Object message, Throwable t) {

        if (OUT == null || level.compareTo(LEVEL) > 0 || (category != null && !CATEGORIES.contains(category))) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        synchronized (OUT) {
            OUT.println(time + " [" + Thread.currentThread().getName() + "] " + level + " "
                    + (category == null ? "" : category + ": ") + message);
            if (t != null) {
                t.printStackTrace(OUT);
            }
            OUT.flush();
        }
    }
}
