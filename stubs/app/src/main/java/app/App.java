/*
 * The application the agent protects in runs and tests: a stand-in, not product code. Its operations do
 * plainly what the agent's rules guard (string-built SQL on H2, file read/write, process start, socket
 * connect/bind/accept, DNS lookup, native library load, Java deserialization, XMLDecoder, XML parse),
 * served by AppServlet on embedded Jetty, or run once from the command line:
 *   java -jar app.jar [port]              serve on 127.0.0.1 (port also -Dapp.port; 0 = a free one; default 8080)
 *   java -jar app.jar <job> <args...>     run one operation and print its result (see USAGE)
 */
package app;

import java.beans.XMLDecoder;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.xml.sax.InputSource;

public final class App {
    static final String DB_URL = "jdbc:h2:mem:app;DB_CLOSE_DELAY=-1";
    static final String USAGE = "usage: java -jar app.jar [port]\n"
            + "   or: java -jar app.jar <job> <args>, a job of: sql <id>|name=<name>, read <path>, write <path> <text>,"
            + " exec <command> [args], connect <host> <port>, bind <port>, accept <port>, dns <host>,"
            + " library <name>, deserialize <file>, xmldecoder <file>, xml <file>";

    private App() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args[0].matches("\\d+")) {
            int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("app.port", "8080"));
            System.out.println("app listening on port " + serve(port));
            return;
        }
        try {
            System.out.println(job(args[0], Arrays.asList(args).subList(1, args.length)));
        } catch (UsageError e) {
            System.err.println(e.getMessage() + "\n" + USAGE);
            System.exit(2);
        } catch (Exception | UnsatisfiedLinkError e) {
            System.err.println(e);
            System.exit(1);
        }
    }

    /** Starts Jetty on 127.0.0.1 with AppServlet and sessions; returns the port it listens on. */
    static int serve(int port) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel",
                System.getProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn"));
        createDatabase();
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new AppServlet()), "/*");
        server.setHandler(context);
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    static String job(String name, List<String> args) throws Exception {
        switch (name) {
            case "sql":
                createDatabase();
                String value = arg(args, 0, "id or name=<name>");
                return value.startsWith("name=") ? query(null, value.substring(5)) : query(value, null);
            case "read":
                return read(arg(args, 0, "path"));
            case "write":
                return write(arg(args, 0, "path"), arg(args, 1, "text"));
            case "exec":
                arg(args, 0, "command");
                return exec(args.toArray(new String[0]));
            case "connect":
                return connect(arg(args, 0, "host"), arg(args, 1, "port"));
            case "bind":
                return bind(arg(args, 0, "port"));
            case "accept":
                return accept(arg(args, 0, "port"));
            case "dns":
                return lookup(arg(args, 0, "host"));
            case "library":
                return loadLibrary(arg(args, 0, "name"));
            case "deserialize":
                try (InputStream in = new FileInputStream(arg(args, 0, "file"))) {
                    return deserialize(in);
                }
            case "xmldecoder":
                try (InputStream in = new FileInputStream(arg(args, 0, "file"))) {
                    return decodeXml(in);
                }
            case "xml":
                try (InputStream in = new FileInputStream(arg(args, 0, "file"))) {
                    return parseXml(in);
                }
            default:
                throw new UsageError("unknown job: " + name);
        }
    }

    private static String arg(List<String> args, int index, String what) throws UsageError {
        if (args.size() <= index) {
            throw new UsageError("missing " + what);
        }
        return args.get(index);
    }

    /** The in-memory table "items" the queries read (kept while the JVM runs). */
    static synchronized void createDatabase() throws SQLException {
        try (Connection connection = DriverManager.getConnection(DB_URL);
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS items(id INT PRIMARY KEY, name VARCHAR(40))");
            statement.execute("MERGE INTO items KEY(id) VALUES (1, 'apple'), (2, 'pear'), (3, 'plum')");
        }
    }

    /**
     * Rows of "items" whose id (a number in the SQL) or name (a quoted string) is the given value, one
     * "id name" line each. The SQL is built by concatenation on purpose: this is what the sql rule guards.
     */
    static String query(String id, String name) throws SQLException {
        String sql = "SELECT id, name FROM items WHERE "
                + (id != null ? "id = " + id : "name = '" + name + "'") + " ORDER BY id";
        StringBuilder rows = new StringBuilder();
        try (Connection connection = DriverManager.getConnection(DB_URL);
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                rows.append(result.getString(1)).append(' ').append(result.getString(2)).append('\n');
            }
        }
        return rows.toString();
    }

    static String read(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String write(String path, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
        return "wrote " + bytes.length + " bytes to " + path;
    }

    /** Runs the command and returns its output (standard error included) and exit code. */
    static String exec(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return output + "exit " + process.waitFor();
    }

    static String connect(String host, String port) throws IOException {
        try (Socket socket = new Socket(host, Integer.parseInt(port))) {
            return "connected to " + socket.getRemoteSocketAddress();
        }
    }

    static String bind(String port) throws IOException {
        try (ServerSocket socket = new ServerSocket(Integer.parseInt(port), 1, InetAddress.getLoopbackAddress())) {
            return "bound " + socket.getLocalSocketAddress();
        }
    }

    /** Accepts one connection on loopback, reads a line and sends it back; says whether the connection is TLS. */
    static String accept(String port) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(port), 1, InetAddress.getLoopbackAddress());
             Socket socket = server.accept()) {
            InputStreamReader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            String line = new BufferedReader(in).readLine();
            socket.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
            return "accepted " + (socket instanceof SSLSocket ? "TLS" : "plain") + ": " + line;
        }
    }

    static String lookup(String host) throws IOException {
        StringBuilder addresses = new StringBuilder();
        for (InetAddress address : InetAddress.getAllByName(host)) {
            addresses.append(address.getHostAddress()).append('\n');
        }
        return addresses.toString();
    }

    static String loadLibrary(String name) {
        System.loadLibrary(name);
        return "loaded " + name;
    }

    static String deserialize(InputStream in) throws IOException, ClassNotFoundException {
        Object object = new ObjectInputStream(in).readObject();
        return object.getClass().getName() + ": " + object;
    }

    static String decodeXml(InputStream in) {
        try (XMLDecoder decoder = new XMLDecoder(in)) {
            Object object = decoder.readObject();
            return object.getClass().getName() + ": " + object;
        }
    }

    /** Parses the document with the JDK's default DOM parser and returns the root's name and text. */
    static String parseXml(InputStream in) throws Exception {
        org.w3c.dom.Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(in)).getDocumentElement();
        return root.getTagName() + ": " + root.getTextContent();
    }

    /** A wrong command line or a missing request parameter: answered with the usage (exit 2) or 400. */
    static final class UsageError extends Exception {
        UsageError(String message) {
            super(message);
        }
    }
}
