/*
 * Stand-in for the outside servers the launcher talks to, which are not part of this project: the
 * management console (legacy and API v2 routes), the Elasticsearch bulk endpoint and the Web Portal.
 * It listens on loopback (plain HTTP, or HTTPS with a self-signed key made at start), registers
 * nodes, answers their status from the state it holds, serves the rules file "jvc.rules" of its
 * folder, and keeps every request it receives (also appended to "received.log" in the folder).
 * Start it from a test with new Console(folder).start(), or: java -jar console.jar <port> <folder>
 * [https [<orgId>]] (port 0 = a free one).
 */
package console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class Console {

    public static final String RULES_FILE = "jvc.rules";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern RULES_MD5 = Pattern.compile("\"jvcRulesMd5\"\\s*:\\s*\"([0-9a-fA-F]*)\"");
    private static final Pattern LEGACY_STATUS = Pattern.compile("/api/nodes/([^/]+)/status");

    /**
     * A registered node and the state its status answers are made of. New nodes copy
     * {@link Console#defaults}; a test may change any field at any time.
     */
    public static final class Node {
        public final String id;
        public final String password;
        /** UNKNOWN_STATUS, NOT_ACKNOWLEDGED, UNASSIGNED, RULES_UPDATE_PENDING or RULES_IN_SYNC. */
        public volatile String status = "RULES_UPDATE_PENDING";
        public volatile String name;
        public volatile long pollInterval = 15;
        public volatile List<Long> apiVersions = Collections.emptyList();
        public volatile Long eventsBatchSize;
        public volatile boolean triggerApiDiscovery;
        /** 401, 403 or 404 to answer this node's requests with; 0 answers them. */
        public volatile int refuse;

        Node(final String id, final String password, final Node from) {
            this.id = id;
            this.password = password;
            if (from != null) {
                status = from.status;
                name = from.name;
                pollInterval = from.pollInterval;
                apiVersions = from.apiVersions;
                eventsBatchSize = from.eventsBatchSize;
                triggerApiDiscovery = from.triggerApiDiscovery;
                refuse = from.refuse;
            }
        }
    }

    /** One request as received, its body decoded (gzip undone), and the status code it got. */
    public static final class Request {
        public final String method;
        public final String uri;
        public final Headers headers;
        public final String body;
        public final int answer;

        Request(final String method, final String uri, final Headers headers, final String body, final int answer) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
            this.answer = answer;
        }

        @Override
        public String toString() {
            return method + " " + uri + " -> " + answer;
        }
    }

    /** What a new node starts with: assigned, its rules pending until it reports their MD5. */
    public final Node defaults = new Node(null, null, null);
    /** Elasticsearch basic credentials required on HEAD / and /_bulk; null user = none required. */
    public volatile String elasticsearchUser;
    public volatile String elasticsearchPassword;
    /** The portal organisation: requests carrying X-WTK-OrgId, and the portal routes, must name it. */
    public volatile String orgId;

    public final List<Request> received = new CopyOnWriteArrayList<>();
    /** Event documents from /_bulk and /events/2, in arrival order. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** API discovery documents from /_bulk (index api_discovery) and /api_discovery/1. */
    public final List<String> apiDiscoveries = new CopyOnWriteArrayList<>();

    private final File folder;
    private final boolean secure;
    private final Map<String, Node> nodes = new ConcurrentHashMap<>();
    private final AtomicLong lastNodeId = new AtomicLong();
    private HttpServer server;
    private ExecutorService executor;

    public Console(final File folder) {
        this(folder, false);
    }

    public Console(final File folder, final boolean secure) {
        this.folder = folder;
        this.secure = secure;
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -jar console.jar <port> <folder> [https [<orgId>]]");
            System.exit(2);
        }
        final Console console = new Console(new File(args[1]), args.length > 2 && "https".equals(args[2]));
        if (args.length > 3) {
            console.orgId = args[3];
        }
        console.start(Integer.parseInt(args[0]));
        System.out.println("Console on " + (console.secure ? "https" : "http") + "://127.0.0.1:" + console.port()
                + ", folder " + console.folder.getAbsolutePath());
    }

    /** Starts on a free loopback port. */
    public Console start() throws IOException {
        return start(0);
    }

    public Console start(final int port) throws IOException {
        folder.mkdirs();
        final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (secure) {
            final HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public Node node(final String id) {
        return nodes.get(id);
    }

    public File rulesFile() {
        return new File(folder, RULES_FILE);
    }

    /** The requests received for this method and path (query left out). */
    public List<Request> received(final String method, final String path) {
        final List<Request> found = new ArrayList<>();
        for (Request request : received) {
            if (request.method.equals(method) && request.uri.split("\\?")[0].equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final Headers headers = exchange.getRequestHeaders();
        final String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        int code = 404;
        byte[] answer = null;
        String type = "application/json";
        try {
            final String org = headers.getFirst("X-WTK-OrgId");
            final boolean portalRoute = path.equals("/events/2") || path.equals("/api_discovery/1");
            if ((org != null || portalRoute) && (org == null || !org.equals(orgId))) {
                code = 401;
            } else if (path.equals("/") || path.equals("/_bulk")) {
                code = elasticsearchAuthorized(headers.getFirst("Authorization")) ? 200 : 401;
                if (code == 200 && method.equals("POST")) {
                    answer = bulk(body);
                } else if (!method.equals("HEAD") && !method.equals("POST")) {
                    code = 405;
                }
            } else if (method.equals("HEAD") && path.equals("/events/2")) {
                code = 200;
            } else if (method.equals("POST") && portalRoute) {
                (path.equals("/events/2") ? events : apiDiscoveries).addAll(arrayElements(body));
                code = 200;
            } else if (method.equals("POST") && (path.equals("/api/nodes") || path.equals("/api/2/agents"))) {
                final Node node = new Node(Long.toString(lastNodeId.incrementAndGet()), newPassword(), defaults);
                nodes.put(node.id, node);
                code = 200;
                answer = ("{\"nodeId\":" + node.id + ",\"password\":\"" + node.password + "\"}").getBytes(StandardCharsets.UTF_8);
            } else {
                final String credentials = credentials(headers.getFirst(org != null ? "X-WTK-Auth" : "Authorization"));
                final Matcher legacyStatus = LEGACY_STATUS.matcher(path);
                final boolean rules = method.equals("GET")
                        && (path.equals("/api/files/" + RULES_FILE) || path.equals("/api/2/agents/file/" + RULES_FILE));
                final boolean status = method.equals("PUT") && (legacyStatus.matches() || path.equals("/api/2/agents/status"));
                if (rules || status) {
                    final String id = path.startsWith("/api/2/") ? credentials.split(":")[0]
                            : status ? legacyStatus.group(1) : queryValue(exchange.getRequestURI().getRawQuery(), "nodeId");
                    final Node node = nodes.get(id);
                    code = node == null ? (id.isEmpty() ? 401 : 404) : !credentials.equals(node.id + ":" + node.password) ? 401
                            : node.refuse != 0 ? node.refuse : 200;
                    if (code == 200 && status) {
                        answer = status(node, body);
                    } else if (code == 200) {
                        final File file = rulesFile();
                        code = file.isFile() ? 200 : 404;
                        answer = code == 200 ? Files.readAllBytes(file.toPath()) : null;
                        type = "application/octet-stream";
                    }
                }
            }
        } catch (RuntimeException | IOException problem) {
            code = 500;
            answer = String.valueOf(problem).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        keep(new Request(method, exchange.getRequestURI().toString(), headers, body, code));
        if (answer != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, answer == null || method.equals("HEAD") ? -1 : answer.length);
        if (answer != null && !method.equals("HEAD")) {
            final OutputStream out = exchange.getResponseBody();
            out.write(answer);
        }
        exchange.close();
    }

    /**
     * A node that reports the MD5 of the served rules file is in sync; one in sync that reports
     * another MD5 (the file changed) has an update pending.
     */
    private byte[] status(final Node node, final String body) throws IOException {
        final Matcher reported = RULES_MD5.matcher(body);
        final String served = rulesMd5();
        final boolean same = served != null && reported.find() && served.equalsIgnoreCase(reported.group(1));
        if (same && "RULES_UPDATE_PENDING".equals(node.status)) {
            node.status = "RULES_IN_SYNC";
        } else if (!same && "RULES_IN_SYNC".equals(node.status)) {
            node.status = "RULES_UPDATE_PENDING";
        }
        final StringBuilder json = new StringBuilder("{\"status\":\"").append(node.status).append('"');
        if (node.name != null) {
            json.append(",\"name\":\"").append(node.name).append('"');
        }
        json.append(",\"apiVersions\":").append(node.apiVersions.toString().replace(" ", ""));
        if (node.eventsBatchSize != null) {
            json.append(",\"eventsBatchSize\":").append(node.eventsBatchSize);
        }
        json.append(",\"pollInterval\":").append(node.pollInterval)
                .append(",\"triggerApiDiscovery\":").append(node.triggerApiDiscovery).append('}');
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The MD5 of the served rules file as hex without leading zeros, null without a file. */
    private String rulesMd5() throws IOException {
        final File file = rulesFile();
        if (!file.isFile()) {
            return null;
        }
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))).toString(16);
        } catch (java.security.NoSuchAlgorithmException problem) {
            throw new IOException(problem);
        }
    }

    /**
     * Elasticsearch bulk: action line, then document; one result item per action, 201 for a document
     * that is a JSON object, else 400 (and "errors":true) without keeping it.
     */
    private byte[] bulk(final String body) {
        final StringBuilder items = new StringBuilder();
        boolean errors = false;
        final String[] lines = body.split("\n");
        for (int i = 0; i + 1 < lines.length; i += 2) {
            items.append(items.length() == 0 ? "" : ",");
            if (isJsonObject(lines[i + 1])) {
                (lines[i].contains("\"api_discovery\"") ? apiDiscoveries : events).add(lines[i + 1]);
                items.append("{\"index\":{\"status\":201}}");
            } else {
                errors = true;
                items.append("{\"index\":{\"status\":400,\"error\":{\"type\":\"mapper_parsing_exception\",")
                        .append("\"reason\":\"failed to parse\"}}}");
            }
        }
        return ("{\"errors\":" + errors + ",\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private static boolean isJsonObject(final String document) {
        try {
            return new JSONParser().parse(document) instanceof JSONObject;
        } catch (ParseException notJson) {
            return false;
        }
    }

    /** The top-level elements of a JSON array, as text. */
    private static List<String> arrayElements(final String json) {
        final List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            final char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                if (depth++ == 0) {
                    start = i + 1;
                }
            } else if (c == ']' || c == '}' || c == ',') {
                if (depth == 1 && c != '}') {
                    final String element = json.substring(start, i).trim();
                    if (!element.isEmpty()) {
                        elements.add(element);
                    }
                    start = i + 1;
                }
                if (c != ',') {
                    depth--;
                }
            }
        }
        return elements;
    }

    private boolean elasticsearchAuthorized(final String authorization) {
        final String user = elasticsearchUser;
        return user == null || ("Basic " + base64(user + ":" + elasticsearchPassword)).equals(authorization);
    }

    /** "id:password" of a Basic header value; "" when there is none. */
    private static String credentials(final String basic) {
        if (basic == null || !basic.startsWith("Basic ")) {
            return "";
        }
        try {
            return new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notBase64) {
            return "";
        }
    }

    private static String queryValue(final String query, final String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static String base64(final String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String newPassword() {
        final byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] readBody(final HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return readAll(in);
    }

    private synchronized void keep(final Request request) throws IOException {
        received.add(request);
        final StringBuilder text = new StringBuilder(request.toString()).append('\n');
        for (Map.Entry<String, List<String>> header : request.headers.entrySet()) {
            text.append(header.getKey()).append(": ").append(String.join(", ", header.getValue())).append('\n');
        }
        text.append('\n').append(request.body).append("\n\n");
        try (OutputStream log = new FileOutputStream(new File(folder, "received.log"), true)) {
            log.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A key pair and self-signed certificate for localhost / 127.0.0.1, made with the JDK's keytool. */
    private static SSLContext selfSignedContext() throws IOException {
        final File store = File.createTempFile("console", ".p12");
        final char[] password = newPassword().toCharArray();
        try {
            store.delete();
            final Process keytool = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "console", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true).start();
            final String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, password);
            }
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException problem) {
            throw problem;
        } catch (Exception problem) {
            throw new IOException("Unable to make the self-signed key: " + problem, problem);
        } finally {
            store.delete();
        }
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream all = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            all.write(buffer, 0, n);
        }
        return all.toByteArray();
    }
}
