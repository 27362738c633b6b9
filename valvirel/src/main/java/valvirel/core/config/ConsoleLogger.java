package valvirel.core.config;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The agent's own messages to the user, written to the standard error stream. Errors, infos and
 * debug lines always appear; warnings are hidden by <code>com.obnonex.HideStart</code> unless
 * <code>com.obnonex.ShowStart</code> is set as well.
 */
public final class ConsoleLogger {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    private static final boolean HIDE_WARNINGS = Flag.getBoolean(UserOptions.HIDE_START)
            && !Flag.getBoolean(UserOptions.SHOW_START);

    private ConsoleLogger() {
    }

    public static void info(String message) {

        print(message);
    }

    public static void warning(String message) {

        if (!HIDE_WARNINGS) {
            print("Obnonex Agent warning: " + message);
        }
    }

    /**
     * @param flagName
     *            the flag the warning is about
     */
    public static void warning(String flagName, String message) {

        if (!HIDE_WARNINGS) {
            print("Obnonex Agent warning (" + flagName + "): " + message);
        }
    }

    public static void severe(String message) {

        print("Obnonex Agent error: " + message);
    }

    /**
     * Writes the whole stack trace of the error.
     */
    public static void severe(Throwable error) {

        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        print("Obnonex Agent error: " + trace);
    }

    /**
     * @param flagName
     *            the debug flag that asked for the message; callers check it themselves
     */
    public static void debug(String flagName, String message) {

        print("Obnonex debug (" + flagName + "): " + message);
    }

    private static void print(String line) {

        PrintStream err = System.err;
        // Lines that already end with a line separator, like the flags table rows, get no second one.
        if (line.endsWith(LINE_SEPARATOR)) {
            err.print(line);
        } else {
            err.println(line);
        }
        err.flush();
    }
}
