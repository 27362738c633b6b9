package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import console.Console;

/**
 * API discovery of the Spring Boot application (stubs/springboot) with the agent, pointed at the
 * console stand-in: once the application is ready and a discovery is asked for (by the console's
 * status, or at com.obnonex.apip.discovery.delay), its routes go to the console, or with
 * com.obnonex.apip.folder to the debug file. And a rule with an api filter, on stubs/app.
 */
class ApipTest {
    private static final String SPRING_BOOT = new File(System.getProperty("springboot.jar",
            "../stubs/springboot/target/springboot.jar")).getAbsolutePath();

    @TempDir
    Path temp;

    private Console console;
    private Process app;

    @AfterEach
    void stop() throws InterruptedException {
        if (app != null) {
            app.destroy();
            app.waitFor(10, TimeUnit.SECONDS);
        }
        if (console != null) {
            console.stop();
        }
    }

    /** The console with a rules file of no rules; new nodes get the discovery request and poll interval. */
    private void startConsole(boolean triggerApiDiscovery, long pollInterval) throws IOException {
        Files.createDirectories(temp.resolve("console"));
        console = new Console(temp.resolve("console").toFile());
        Files.write(console.rulesFile().toPath(), "# no rules\n".getBytes(StandardCharsets.UTF_8));
        console.defaults.triggerApiDiscovery = triggerApiDiscovery;
        console.defaults.pollInterval = pollInterval;
        console.start();
    }

    /** The Spring Boot application with the agent and the console, on a free port; output in app.out. */
    private void startSpringBoot(String... options) throws IOException {
        Path properties = Files.createFile(temp.resolve("obnonex.properties"));
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), AgentRun.AGENT,
                "-Dcom.obnonex.ControllerHost=127.0.0.1", "-Dcom.obnonex.ControllerPort=" + console.port(),
                "-Dcom.obnonex.ControllerSecure=false",
                "-Dcom.obnonex.ElasticsearchHost=127.0.0.1", "-Dcom.obnonex.ElasticsearchPort=" + console.port(),
                "-Dcom.obnonex.ObnonexProperties=" + properties,
                "-Dcom.obnonex.rules.local=" + temp.resolve("rules.armr")));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-Dserver.port=0", "-jar", SPRING_BOOT));
        app = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(temp.resolve("app.out").toFile()).start();
    }

    private String appOut() throws IOException {
        return new String(Files.readAllBytes(temp.resolve("app.out")), StandardCharsets.UTF_8);
    }

    /** The discovered endpoint of the path and method among the documents, "" when there is none. */
    private static String endpoint(List<String> documents, String path, String method) {
        for (String document : documents) {
            if (document.contains("\"path\":\"" + path + "\"") && document.contains("\"method\":\"" + method + "\"")) {
                return document;
            }
        }
        return "";
    }

    @Test
    void routesGoToTheConsoleWhenItsStatusAsksForADiscovery() throws Exception {
        startConsole(true, 15);
        startSpringBoot();
        for (int i = 0; i < 900 && endpoint(console.apiDiscoveries, "/files", "POST").isEmpty(); i++) {
            Thread.sleep(100);
        }
        String item = endpoint(console.apiDiscoveries, "/api/items/{id}", "GET");
        assertTrue(item.contains("\"nodeId\":\"1\""), console.apiDiscoveries + "\n" + appOut());
        assertTrue(item.contains("{\"type\":\"long\",\"location\":\"pathVariable\",\"name\":\"id\"},"
                + "{\"type\":\"java.lang.String\",\"location\":\"requestParam\",\"name\":\"view\"},"
                + "{\"type\":\"java.lang.String\",\"location\":\"requestHeader\",\"name\":\"X-Tenant\"}"), item);
        assertTrue(item.contains("\"produces\":[\"application/json\"]"), item);
        assertTrue(endpoint(console.apiDiscoveries, "/api/items/cars/{car}", "GET")
                .contains("\"location\":\"matrixVariable\",\"name\":\"name=color;pathVar=car\""), console.apiDiscoveries.toString());
        String upload = endpoint(console.apiDiscoveries, "/files", "POST");
        assertTrue(upload.contains("{\"type\":\"org.springframework.web.multipart.MultipartFile\",\"location\":\"requestPart\",\"name\":\"file\"}"), upload);
        assertTrue(upload.contains("\"consumes\":[\"multipart/form-data\"]"), upload);
    }

    @Test
    void routesGoToTheDebugFileAtTheDiscoveryDelay() throws Exception {
        // No discovery request from the console, and no status poll that would take the delay's back
        // (the first one comes 15 s after the registration, before the delay ends).
        startConsole(false, 300);
        startSpringBoot("-Dcom.obnonex.apip.folder=" + temp, "-Dcom.obnonex.apip.discovery.delay=30");
        Path file = temp.resolve("Obnonex.Bootstrap.log");
        for (int i = 0; i < 900 && !(Files.exists(file) && new String(Files.readAllBytes(file), StandardCharsets.UTF_8).endsWith("]")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(file), appOut());
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        List<String> documents = Arrays.asList(text.split("\n"));
        assertTrue(text.startsWith("[") && text.endsWith("]"), text);
        for (String method : new String[] {"GET", "POST"}) {
            assertTrue(endpoint(documents, "/api/items/search", method)
                    .contains("\"params\":[\"q\"],\"headers\":[\"!X-Legacy\"]"), text);
        }
        assertTrue(console.apiDiscoveries.isEmpty(), console.apiDiscoveries.toString());
    }

    @Test
    void ruleWithAnApiFilterActsOnlyInRequestsToMatchingUrls() throws Exception {
        File dir = temp.toFile();
        Files.write(temp.resolve("a.txt"), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(temp.resolve("b.txt"), "b".getBytes(StandardCharsets.UTF_8));
        Files.write(temp.resolve("rules.armr"), Arrays.asList("app \"api\" version 1 armr 2.8",
                "rule filesystem \"a in reads\"", "operation read", "path \"" + temp.resolve("a.txt") + "\"",
                "api \"/read\"", "action protect", "end",
                "rule filesystem \"b in writes\"", "operation read", "path \"" + temp.resolve("b.txt") + "\"",
                "api \"/write\"", "action protect", "end"), StandardCharsets.UTF_8);
        try (AppServer server = AppServer.start(dir, "-Dcom.obnonex.rules.local=rules.armr")) {
            assertEquals("java.io.IOException: Cannot read " + temp.resolve("a.txt"), server.get("/read?path=a.txt").trim());
            assertEquals("b", server.get("/read?path=b.txt").trim());
        }
    }
}
