package obnonex.safezone;

import java.util.logging.Level;

/**
 * Drops every line.
 */
final class SilentLoggerOutput implements LoggerOutput {
    private static final SilentLoggerOutput INSTANCE = new SilentLoggerOutput();

    private SilentLoggerOutput() { }

    static LoggerOutput instance() {
        return INSTANCE;
    }

    public void println(final String line, final Level level) {
    }
}
