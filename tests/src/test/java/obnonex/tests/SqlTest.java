package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * sql rules on stubs/app, whose /sql endpoint builds its query from a request parameter and runs
 * it on H2 (vendor "any" detects H2). The checks read the answers and the CEF events of the log.
 */
class SqlTest {
    private static final String REFUSED = "java.sql.SQLException: Attempted to execute a query with one or more bad parameters.";

    @TempDir
    Path temp;

    private String[] options(String... rule) throws IOException {
        List<String> rules = new ArrayList<>(Arrays.asList("app \"shop\" version 1 armr 2.8", "rule sql \"injection\""));
        rules.addAll(Arrays.asList(rule));
        rules.add("end");
        Files.write(temp.resolve("rules.armr"), rules, StandardCharsets.UTF_8);
        return new String[] { "-Dcom.obnonex.rules.local=" + temp.resolve("rules.armr"),
                "-Dcom.obnonex.log.file=" + temp.resolve("events.log") };
    }

    private AppServer serve(String... rule) throws Exception {
        return AppServer.start(temp.toFile(), options(rule));
    }

    /** The first CEF event of the rule and type, "" when there is none. */
    private String event(String type) throws IOException {
        for (String line : Files.readAllLines(temp.resolve("events.log"), StandardCharsets.UTF_8)) {
            if (line.contains("|injection|" + type + "|")) {
                return line;
            }
        }
        return "";
    }

    @Test
    void protectRefusesAParameterThatChangesTheSyntax() throws Exception {
        try (AppServer app = serve("input http", "vendor any", "injection successful-attempt", "action protect severity high")) {
            assertEquals("2 pear", app.get("/sql?id=2").trim());
            assertEquals(REFUSED, app.get("/sql?id=1%20OR%201=1").trim());
            assertEquals(REFUSED, app.get("/sql?name=x%27%20OR%20%271%27=%271").trim());
        }
        String line = event("Execute Rule");
        assertTrue(line.contains("ruleType=SQL act=protect msg=1 OR 1\\=1") && line.contains("databaseVendor=h2 sql=SELECT id, name FROM items WHERE id \\= 1 OR 1\\=1"), line);
    }

    @Test
    void detectRunsTheQueryAndLogsIt() throws Exception {
        try (AppServer app = serve("input http", "vendor any", "injection successful-attempt", "action detect")) {
            assertEquals("1 apple\n2 pear\n3 plum", app.get("/sql?id=1%20OR%201=1").trim());
        }
        assertTrue(event("Execute Rule").contains("act=detect msg=1 OR 1\\=1"), event("Execute Rule"));
    }

    @Test
    void theFailedAttemptRuleLogsAQueryTheDatabaseRejects() throws Exception {
        try (AppServer app = serve("input http", "vendor any", "injection failed-attempt", "action detect")) {
            assertTrue(app.get("/sql?name=x%27").startsWith("org.h2.jdbc.JdbcSQLSyntaxErrorException"));
        }
        assertTrue(event("Execute Rule").contains("act=detect msg=Error Code: 42000 in "), event("Execute Rule"));
    }

    @Test
    void aRuleWithoutInputIsRefusedAtLoad() throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(AgentRun.AGENT, "-Dcom.obnonex.ControllerPresent=false"));
        command.addAll(Arrays.asList(options("vendor any", "injection successful-attempt", "action protect")));
        command.addAll(Arrays.asList("-jar", AppServer.APP, "sql", "1"));
        AgentRun run = AgentRun.java(command.toArray(new String[0]));
        assertEquals("1 apple", run.out.trim(), run.toString());
        assertTrue(event("Link Rule").contains("outcome=failure reason=at least one taint source must be specified"), event("Link Rule"));
    }
}
