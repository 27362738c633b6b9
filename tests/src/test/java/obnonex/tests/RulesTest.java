package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules loading through the real jars: from the rules file and a rules folder, each rule logged as
 * loaded or refused with its reason; a syntax error that leaves the good apps loaded; reloads of an
 * edited or deleted file (autoreload); rules the console pushes are in ControllerTest. The checks
 * read the CEF events of the log file.
 */
class RulesTest {
    private static final String NO_CONSOLE = "-Dcom.obnonex.ControllerPresent=false";

    @TempDir
    Path temp;

    /** An app of library rules, each on its own path (the test applications load no library). */
    private static List<String> app(String name, String armr, String... rules) {
        List<String> app = new ArrayList<>(Collections.singletonList("app \"" + name + "\" version 1 armr " + armr));
        for (String rule : rules) {
            app.addAll(Arrays.asList("rule library \"" + rule + "\"", "path \"/nowhere/" + rule + "/*.so\"", "action protect", "end"));
        }
        return app;
    }

    private Path write(Path file, List<String> lines) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, lines, StandardCharsets.UTF_8);
    }

    private List<String> options(String... more) {
        List<String> options = new ArrayList<>(Arrays.asList("-Dcom.obnonex.log.file=" + temp.resolve("events.log"),
                "-Dcom.obnonex.rules.local=" + temp.resolve("rules.armr")));
        options.addAll(Arrays.asList(more));
        return options;
    }

    private String log() throws IOException {
        Path log = temp.resolve("events.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    /** The line of the first CEF event of the rule (or engine event) and type, "" when there is none. */
    private String event(String name, String type) throws IOException {
        for (String line : log().split("\n")) {
            if (line.contains("|" + name + "|" + type + "|")) {
                return line;
            }
        }
        return "";
    }

    private void awaitLog(String text) throws Exception {
        for (int i = 0; i < 300 && !log().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(log().contains(text), text + " is not in\n" + log());
    }

    /** WaitForFile with the agent, running while the check runs. */
    private AgentRun whileRunning(List<String> options, Check check) throws Exception {
        List<String> args = new ArrayList<>(Collections.singletonList(AgentRun.AGENT));
        args.addAll(options);
        args.addAll(Arrays.asList("-cp", AgentRun.TEST_CLASSES, WaitForFile.class.getName(), temp.resolve("stop").toString()));
        CompletableFuture<AgentRun> run = CompletableFuture.supplyAsync(() -> {
            try {
                return AgentRun.java(args.toArray(new String[0]));
            } catch (Exception problem) {
                throw new IllegalStateException(problem);
            }
        });
        try {
            for (int i = 0; i < 300 && !Files.exists(temp.resolve("started")) && !run.isDone(); i++) {
                Thread.sleep(100);
            }
            check.run();
        } finally {
            Files.write(temp.resolve("stop"), new byte[0]);
        }
        return run.get(60, TimeUnit.SECONDS);
    }

    interface Check {
        void run() throws Exception;
    }

    @Test
    void rulesLoadFromTheFileAndTheFolderEachLoggedOrRefusedWithItsReason() throws Exception {
        List<String> local = app("local", "2.8", "loaded");
        local.addAll(Arrays.asList("rule library \"other os\"", "os aix", "path \"/a\"", "action protect", "end",
                "rule library \"bad stacktrace\"", "path \"/b\"", "action protect stacktrace partial", "end"));
        local.addAll(app("future", "2.9", "newer"));
        write(temp.resolve("rules.armr"), local);
        write(temp.resolve("rules/more.armr"), app("folder", "2.7", "from folder"));
        AgentRun run = AgentRun.withAgent(Hello.class,
                options(NO_CONSOLE, "-Dcom.obnonex.rules.dir=" + temp.resolve("rules")).toArray(new String[0]));

        assertEquals(0, run.exitCode, run.toString());
        assertTrue(event("loaded", "Link Rule").contains("outcome=success"), log());
        assertTrue(event("from folder", "Link Rule").contains("outcome=success"), log());
        assertTrue(event("other os", "Link Rule").contains("msg=rule is not applicable to the currently running operating system"), log());
        assertTrue(event("bad stacktrace", "Link Rule").contains("reason=rule action stacktrace attribute is invalid"), log());
        assertTrue(event("newer", "Link Rule").contains("reason=agent does not support rules with 2.9 ARMR version"), log());
        assertTrue(event("Engine", "Reload Rules").contains("msg=New ARMR policy has been applied"), log());
    }

    @Test
    void aSyntaxErrorIsReportedAndTheGoodAppsStillLoad() throws Exception {
        List<String> broken = new ArrayList<>(Arrays.asList("app \"broken\" version 1 armr 2.8", "rule library \"cut\"", "path \"/a\""));
        broken.addAll(app("after", "2.8", "after the error"));
        write(temp.resolve("rules/a.armr"), broken);
        write(temp.resolve("rules/b.armr"), app("good", "2.8", "in the other file"));
        AgentRun run = AgentRun.withAgent(Hello.class,
                options(NO_CONSOLE, "-Dcom.obnonex.rules.dir=" + temp.resolve("rules")).toArray(new String[0]));

        assertEquals(0, run.exitCode, run.toString());
        assertTrue(event("Engine", "Syntax Error").contains("a.armr:2: the rule has no end line"), log());
        assertTrue(event("after the error", "Link Rule").contains("outcome=success"), log());
        assertTrue(event("in the other file", "Link Rule").contains("outcome=success"), log());
    }

    @Test
    void autoreloadReloadsAnEditedOrDeletedRulesFile() throws Exception {
        Path rules = write(temp.resolve("rules.armr"), app("local", "2.8", "first"));
        AgentRun run = whileRunning(options(NO_CONSOLE, "-Dcom.obnonex.rules.autoreload=true",
                "-Dcom.obnonex.rules.autoreload.interval=1"), () -> {
            awaitLog("|first|Link Rule|");
            write(rules, app("local", "2.8", "second"));
            awaitLog("|second|Link Rule|");
            assertTrue(event("first", "Unlink Rule").contains("outcome=success"), log());
            List<String> sql = app("local", "2.8", "second");
            sql.addAll(Arrays.asList("rule sql \"sql\"", "input http", "vendor any", "injection successful-attempt", "action protect", "end"));
            write(rules, sql);
            awaitLog("|sql|Link Rule|");
            // the only sql rule left is refused (failed-attempt needs vendor any): the old one goes
            sql.set(sql.size() - 4, "vendor mysql");
            sql.set(sql.size() - 3, "injection failed-attempt");
            write(rules, sql);
            awaitLog("|sql|Unlink Rule|");
            Files.delete(rules);
            awaitLog("|second|Unlink Rule|");
        });
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(log().contains("msg=No ARMR policy is in effect"), log());
    }
}
