package obnonex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import obnonex.safezone.Configuration;

/**
 * Reads a child process's output to its end, printing each line with a prefix when echo is on.
 */
public class StreamGobbler extends Thread {
    private final InputStream input;
    private final String prefix;
    private final boolean echo;

    public StreamGobbler(final InputStream input, final String prefix, final boolean echo) {
        this.input = input;
        this.prefix = prefix;
        this.echo = echo;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            String line;
            while ((line = reader.readLine()) != null) {
                if (echo) {
                    Configuration.getSystemErr().println(prefix + line);
                }
            }
        } catch (IOException ignore) {
            // the child closed its stream
        }
    }
}
