/*
 * Decides from a log level and three flags whether a line reaches the console, then writes it with
 * a trailing line separator to the saved system error stream.
 */
package obnonex.safezone;

import java.io.PrintStream;
import java.util.logging.Level;

class ConsoleLoggerOutput implements LoggerOutput {
    private final boolean isDebugMc;
    private final boolean showStart;
    private final boolean hideStart;

    public ConsoleLoggerOutput(boolean isDebugMc, boolean showStart, boolean hideStart) {
        this.isDebugMc = isDebugMc;
        this.showStart = showStart;
        this.hideStart = hideStart;
    }

    /**
     * SEVERE always prints. WARNING and INFO print unless hideStart is set without showStart,
     * CONFIG needs showStart, and finer levels need both showStart and isDebugMc; OFF and ALL are
     * rejected. Example: hideStart true and showStart false hide INFO.
     */
    boolean shouldPrintToConsole(Level level) {
        if (Level.OFF == level || Level.ALL == level) {
            throw new IllegalArgumentException("unsupported logging level " + level);
        } else if (Level.SEVERE == level) {
            return true;
        } else if (Level.WARNING == level || Level.INFO == level) {
            return !hideStart || showStart;
        } else if (Level.CONFIG == level) {
            return showStart;
        } else {
            return showStart && isDebugMc;
        }
    }

    public void println(String line, Level level) {
        if (!shouldPrintToConsole(level)) {
            return;
        }
        if (!line.endsWith(Logger.LINE_SEPARATOR)) {
            line = line.concat(Logger.LINE_SEPARATOR);
        }
        @SuppressWarnings("resource")
        // Protect against libraries that change this stream out from underneath us.
        final PrintStream systemErr = Configuration.getSystemErr();
        systemErr.print(line);
        systemErr.flush();
    }
}
