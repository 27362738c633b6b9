package obnonex.safezone;

import java.util.logging.Level;

/**
 * A place the launcher's log lines go.
 */
interface LoggerOutput {
    void println(String line, Level level);
}
