package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import console.Console;

/**
 * The launcher's controller jobs against the console stand-in (stubs/console): the checks are on
 * what the console received, on the files the launcher wrote and, with stubs/app, on what the rules
 * the console serves do to requests.
 */
class ControllerTest {
    private static final String RULES = "# rules served by the console\n";

    @TempDir
    Path temp;

    private Console console;

    @AfterEach
    void stopConsole() {
        if (console != null) {
            console.stop();
        }
    }

    private Console startConsole(boolean secure) throws IOException {
        console = new Console(temp.resolve("console").toFile(), secure);
        Files.createDirectories(temp.resolve("console"));
        Files.write(console.rulesFile().toPath(), RULES.getBytes(StandardCharsets.UTF_8));
        return console.start();
    }

    /** The agent's options for the controller and Elasticsearch on the console, files in the temp folder. */
    private List<String> options(String... options) throws IOException {
        Path properties = temp.resolve("obnonex.properties");
        if (!Files.exists(properties)) {
            Files.createFile(properties);
        }
        List<String> all = new ArrayList<>(Arrays.asList(
                "-Dcom.obnonex.ControllerHost=127.0.0.1", "-Dcom.obnonex.ControllerPort=" + console.port(),
                "-Dcom.obnonex.ControllerSecure=false",
                "-Dcom.obnonex.ElasticsearchHost=127.0.0.1", "-Dcom.obnonex.ElasticsearchPort=" + console.port(),
                "-Dcom.obnonex.ObnonexProperties=" + properties));
        all.addAll(Arrays.asList(options));
        return all;
    }

    /** Hello with the agent on the console, the rules file in the temp folder. */
    private AgentRun run(String... options) throws Exception {
        List<String> all = options(options);
        all.add("-Dcom.obnonex.rules.local=" + temp.resolve("rules.armr"));
        return AgentRun.withAgent(Hello.class, all.toArray(new String[0]));
    }

    /**
     * stubs/app with the agent of a copy of ObnonexHome on the console, in another folder and without
     * rules.local, so the engine reads the rules the launcher downloads into that home (AppServer
     * turns the controller off, this on again).
     */
    private AppServer app() throws Exception {
        Path home = temp.resolve("home");
        if (!Files.exists(home)) {
            Files.createDirectories(temp.resolve("work"));
            Files.createDirectories(home);
            for (String jar : new String[] { "obnonex.jar", "core.jar" }) {
                Files.copy(AgentRun.HOME.toPath().resolve(jar), home.resolve(jar));
            }
        }
        List<String> all = options();
        all.add("-Dcom.obnonex.ControllerPresent=true");
        return AppServer.start(home.toFile(), temp.resolve("work").toFile(), all.toArray(new String[0]));
    }

    /** Rules the console serves that protect the file of the temp folder from reads. */
    private void serveRulesProtecting(String file) throws IOException {
        Files.write(console.rulesFile().toPath(), Arrays.asList("app \"console\" version 1 armr 2.8",
                "rule filesystem \"" + file + "\"", "operation read", "path \"" + temp.resolve(file) + "\"",
                "action protect severity high", "end"), StandardCharsets.UTF_8);
    }

    /** The answer of stubs/app to a read of the file of the temp folder. */
    private String read(AppServer app, String file) throws IOException {
        return app.get("/read?path=" + temp.resolve(file)).trim();
    }

    /** The first event document the console received with the text, waiting at most 30 seconds. */
    private String awaitEvent(String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (String event : console.events) {
                if (event.contains(text)) {
                    return event;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(text + " is not in " + console.events);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(temp.resolve(name)), StandardCharsets.UTF_8);
    }

    @Test
    void registersAndWaitsUntilTheConsoleAssignsTheNode() throws Exception {
        startConsole(false).defaults.status = "UNASSIGNED";
        CompletableFuture<AgentRun> run = CompletableFuture.supplyAsync(() -> {
            try {
                return run();
            } catch (Exception problem) {
                throw new IllegalStateException(problem);
            }
        });
        for (int wait = 0; console.received("PUT", "/api/nodes/1/status").size() < 2 && wait < 300; wait++) {
            Thread.sleep(100);
        }
        assertTrue(console.received("GET", "/api/files/jvc.rules").isEmpty(), console.received.toString());
        console.node("1").status = "RULES_UPDATE_PENDING";
        AgentRun done = run.get(60, TimeUnit.SECONDS);

        assertEquals(1, console.received("POST", "/api/nodes").size(), done.toString());
        String instance = read("instance.obnonex.properties");
        assertTrue(instance.contains("com.obnonex.NodeId=1"), instance);
        assertTrue(instance.contains("com.obnonex.NodePassword=" + console.node("1").password), instance);
        assertEquals(RULES, read("rules.armr"), done.toString());
    }

    @Test
    void downloadsTheRulesFileAndKeepsABackup() throws Exception {
        startConsole(false);
        Files.write(temp.resolve("rules.armr"), "# old rules\n".getBytes(StandardCharsets.UTF_8));
        AgentRun run = run();
        assertEquals(200, console.received("GET", "/api/files/jvc.rules").get(0).answer, run.toString());
        assertEquals(RULES, read("rules.armr"));
        assertEquals("# old rules\n", read("backups/rules.armr001"));
    }

    @Test
    void testsElasticsearchWithItsCredentials() throws Exception {
        startConsole(false);
        console.elasticsearchUser = "elastic";
        console.elasticsearchPassword = "secret";
        AgentRun run = run("-Dcom.obnonex.ElasticsearchUsername=elastic", "-Dcom.obnonex.ElasticsearchPassword=secret");
        assertEquals(200, console.received("HEAD", "/").get(0).answer, run.toString());
    }

    @Test
    void unknownNodeRegistersAgainAndItsCredentialsAreRewritten() throws Exception {
        startConsole(false);
        Files.write(temp.resolve("instance.obnonex.properties"),
                "# kept\ncom.obnonex.NodeId=41\ncom.obnonex.NodePassword=old\n".getBytes(StandardCharsets.UTF_8));
        AgentRun run = run();
        assertEquals(404, console.received("PUT", "/api/nodes/41/status").get(0).answer, run.toString());
        assertEquals(1, console.received("POST", "/api/nodes").size());
        assertEquals("# kept\ncom.obnonex.NodeId=1\ncom.obnonex.NodePassword=" + console.node("1").password + "\n",
                read("instance.obnonex.properties"));
    }

    @Test
    void unauthorizedStopsTheStartAndForbiddenSkipsTheRules() throws Exception {
        startConsole(false).defaults.refuse = 401;
        AgentRun unauthorized = run();
        assertEquals(401, console.received("PUT", "/api/nodes/1/status").get(0).answer);
        assertTrue(unauthorized.err.contains("Invalid credentials"), unauthorized.toString());
        assertTrue(console.received("HEAD", "/").isEmpty());

        console.defaults.refuse = 403;
        Files.delete(temp.resolve("instance.obnonex.properties"));
        AgentRun forbidden = run();
        assertEquals(403, console.received("PUT", "/api/nodes/2/status").get(0).answer, forbidden.toString());
        assertTrue(console.received("GET", "/api/files/jvc.rules").isEmpty());
        assertFalse(Files.exists(temp.resolve("rules.armr")));
        assertEquals(1, console.received("HEAD", "/").size());
    }

    @Test
    void portalModeStartsWithElasticsearchPresentFalse() throws Exception {
        startConsole(false);
        AgentRun run = run("-Dcom.obnonex.OrgId=org1", "-Dcom.obnonex.accessKey=access", "-Dcom.obnonex.secretKey=secret",
                "-Dcom.obnonex.ElasticsearchPresent=false", "-Dcom.obnonex.ControllerUnavailableAction=IGNORE");
        assertTrue(run.err.contains("Registering with Web Portal") && !run.err.contains("Elasticsearch is not configured"), run.toString());
    }

    @Test
    void switchesToApiV2WhenTheConsoleListsIt() throws Exception {
        startConsole(false).defaults.apiVersions = Arrays.asList(1L, 2L);
        AgentRun run = run();
        assertEquals(1, console.received("POST", "/api/nodes").size(), run.toString());
        assertEquals(1, console.received("PUT", "/api/nodes/1/status").size());
        assertEquals(200, console.received("PUT", "/api/2/agents/status").get(0).answer);
        assertEquals(200, console.received("GET", "/api/2/agents/file/jvc.rules").get(0).answer);
        assertEquals(RULES, read("rules.armr"));
    }

    @Test
    void relayCarriesPlainHttpToTheSecureConsole() throws Exception {
        startConsole(true);
        AgentRun run = run("-Dcom.obnonex.ControllerSecure=true", "-Dcom.obnonex.ControllerSSLCertificateValidation=false",
                "-Dcom.obnonex.ControllerRelay=true", "-Dcom.obnonex.ControllerRelayPort=" + freePort(),
                "-Dcom.obnonex.ElasticsearchSecure=true", "-Dcom.obnonex.ElasticsearchRelay=true",
                "-Dcom.obnonex.ElasticsearchRelayPort=" + freePort());
        assertEquals(RULES, read("rules.armr"), run.toString());
        assertEquals(200, console.received("HEAD", "/").get(0).answer);
        for (Console.Request request : console.received) {
            assertEquals("127.0.0.1:" + console.port(), request.headers.getFirst("Host"), request.toString());
        }
    }

    @Test
    void certificateValidationTurnedOffHoldsForTheAgentAndNotForTheApplication() throws Exception {
        startConsole(true);
        List<String> all = options("-Dcom.obnonex.ControllerPresent=true", "-Dcom.obnonex.ControllerSecure=true",
                "-Dcom.obnonex.ControllerSSLCertificateValidation=false", "-Dcom.obnonex.ElasticsearchSecure=true",
                "-Dcom.obnonex.rules.local=" + temp.resolve("rules.armr"), "-Durl=https://127.0.0.1:" + console.port() + "/");
        AgentRun run = AgentRun.withAgent(Fetch.class, all.toArray(new String[0]));
        assertEquals(RULES, read("rules.armr"), run.toString());
        assertTrue(run.out.contains("SSLHandshakeException"), run.toString());
    }

    /** An application that fetches the URL of the property url and prints the answer's code, or what stopped it. */
    public static class Fetch {
        public static void main(String[] args) {
            try {
                System.out.println("answer " + ((HttpURLConnection) new URL(System.getProperty("url")).openConnection()).getResponseCode());
            } catch (IOException problem) {
                System.out.println(problem);
            }
        }
    }

    @Test
    void relayStartsFromAHomeWithASpaceInItsPath() throws Exception {
        startConsole(true);
        Path home = Files.createDirectories(temp.resolve("Obnonex Home"));
        for (String jar : new String[] { "obnonex.jar", "core.jar" }) {
            Files.copy(AgentRun.HOME.toPath().resolve(jar), home.resolve(jar));
        }
        List<String> all = options("-Dcom.obnonex.ControllerSecure=true", "-Dcom.obnonex.ControllerSSLCertificateValidation=false",
                "-Dcom.obnonex.ControllerRelay=true", "-Dcom.obnonex.ControllerRelayPort=" + freePort(),
                "-Dcom.obnonex.rules.local=" + temp.resolve("rules.armr"), "-cp", AgentRun.TEST_CLASSES, Hello.class.getName());
        all.add(0, "-javaagent:" + home.resolve("obnonex.jar"));
        AgentRun run = AgentRun.java(all.toArray(new String[0]));
        assertEquals(RULES, read("rules.armr"), run.toString());
    }

    @Test
    void eventsOfABlockedReadReachTheConsoleInTheLegacyAndTheV1Format() throws Exception {
        startConsole(false);
        serveRulesProtecting("secret.txt");
        Files.write(temp.resolve("secret.txt"), "secret\n".getBytes(StandardCharsets.UTF_8));
        try (AppServer app = app()) {
            assertEquals("java.io.IOException: Cannot read " + temp.resolve("secret.txt"), read(app, "secret.txt"));
            String event = awaitEvent("|Execute Rule|");
            assertTrue(event.contains("\"nodeId\":1") && event.contains("|secret.txt|Execute Rule|High|"), event);
        }
        console.events.clear();
        console.defaults.apiVersions = Arrays.asList(1L, 2L);
        Files.delete(temp.resolve("instance.obnonex.properties"));
        try (AppServer app = app()) {
            read(app, "secret.txt");
            String event = awaitEvent("\"eventType\":\"Execute Rule\"");
            assertTrue(event.contains("\"eventVersion\":\"1\"") && event.contains("\"nodeId\":\"2\"")
                    && event.contains("\"rule\":\"secret.txt\"") && event.contains("\"act\":\"protect\""), event);
        }
    }

    @Test
    void aNewRulesFileOnTheConsoleActsOnTheNextRequest() throws Exception {
        startConsole(false).defaults.pollInterval = 1;
        serveRulesProtecting("a.txt");
        Files.write(temp.resolve("a.txt"), "a\n".getBytes(StandardCharsets.UTF_8));
        Files.write(temp.resolve("b.txt"), "b\n".getBytes(StandardCharsets.UTF_8));
        try (AppServer app = app()) {
            assertEquals("java.io.IOException: Cannot read " + temp.resolve("a.txt"), read(app, "a.txt"));
            serveRulesProtecting("b.txt");
            awaitEvent("|b.txt|Link Rule|");
            assertEquals("java.io.IOException: Cannot read " + temp.resolve("b.txt"), read(app, "b.txt"));
            assertEquals("a", read(app, "a.txt"));
        }
        assertTrue(read("home/backups/rules.armr001").contains("rule filesystem \"a.txt\""));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
