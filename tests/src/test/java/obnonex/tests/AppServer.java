package obnonex.tests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * stubs/app served with the agent on a free loopback port, in a folder of the test; its output goes
 * to server.out there.
 */
final class AppServer implements AutoCloseable {
    static final String APP = new File(System.getProperty("app.jar", "../stubs/app/target/app.jar")).getAbsolutePath();

    private final Process process;
    private final int port;

    private AppServer(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /** Starts the app in dir with the agent options and waits, at most 60 seconds, for it to listen. */
    static AppServer start(File dir, String... options) throws Exception {
        return start(AgentRun.HOME, dir, options);
    }

    /** The same with the obnonex.jar of another ObnonexHome. */
    static AppServer start(File home, File dir, String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + new File(home, "obnonex.jar"), "-Dcom.obnonex.ControllerPresent=false"));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-jar", APP, "0"));
        File out = new File(dir, "server.out");
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        Pattern listening = Pattern.compile("app listening on port (\\d+)");
        for (int i = 0; i < 600 && process.isAlive(); i++) {
            Matcher matcher = listening.matcher(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
            if (matcher.find()) {
                return new AppServer(process, Integer.parseInt(matcher.group(1)));
            }
            Thread.sleep(100);
        }
        process.destroyForcibly();
        throw new IllegalStateException("the app did not start:\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    /** The port the app listens on. */
    int port() {
        return port;
    }

    /** The body of the answer to a GET of the path and query (already URL-encoded), whatever its status. */
    String get(String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toString(StandardCharsets.UTF_8.name());
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
