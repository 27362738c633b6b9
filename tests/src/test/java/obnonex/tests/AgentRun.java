package obnonex.tests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a JVM with the jars of the assembled ObnonexHome and keeps what it printed.
 */
final class AgentRun {
    static final File HOME = new File(System.getProperty("obnonex.home", "../home/target/ObnonexHome")).getAbsoluteFile();
    static final String AGENT = "-javaagent:" + new File(HOME, "obnonex.jar");
    static final String TEST_CLASSES = System.getProperty("java.class.path");

    final int exitCode;
    final String out;
    final String err;

    private AgentRun(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    /** java with the given arguments, at most 60 seconds. */
    static AgentRun java(String... args) throws Exception {
        return java(Collections.<String, String>emptyMap(), args);
    }

    /** The same with more environment variables. */
    static AgentRun java(Map<String, String> environment, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().putAll(environment);
        Process process = builder.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread outCopy = copy(process.getInputStream(), out);
        Thread errCopy = copy(process.getErrorStream(), err);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        outCopy.join();
        errCopy.join();
        return new AgentRun(process.exitValue(), out.toString(StandardCharsets.UTF_8.name()), err.toString(StandardCharsets.UTF_8.name()));
    }

    /** An application class of the tests, started with the agent and the given options. */
    static AgentRun withAgent(Class<?> main, String... options) throws Exception {
        List<String> args = new ArrayList<>();
        args.add(AGENT);
        args.addAll(Arrays.asList(options));
        args.add("-cp");
        args.add(TEST_CLASSES);
        args.add(main.getName());
        return java(args.toArray(new String[0]));
    }

    private static Thread copy(InputStream in, ByteArrayOutputStream to) {
        Thread thread = new Thread(() -> {
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    to.write(buffer, 0, n);
                }
            } catch (IOException ignore) {
                // the process ended
            }
        });
        thread.start();
        return thread;
    }

    @Override
    public String toString() {
        return "exit " + exitCode + "\n--- out\n" + out + "\n--- err\n" + err;
    }
}
