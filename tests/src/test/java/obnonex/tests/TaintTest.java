package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.TaintedQuery;

/**
 * Taint tracking through the real jars: a request parameter of stubs/app carries its HTTP taint
 * into the SQL it is concatenated into, a value read from H2 carries DATABASE taint through
 * substring, StringBuilder.append, URLDecoder.decode and concatenation, each seen by a sql rule on
 * that input that refuses the query while the same text as a constant passes; the TAINTING self-test
 * runs clean and memory tracing writes its trace.
 */
class TaintTest {
    private static final String NO_CONSOLE = "-Dcom.obnonex.ControllerPresent=false";
    private static final String INJECTION = "x' OR '1'='1";
    private static final String REFUSED = "Attempted to execute a query with one or more bad parameters.";

    @TempDir
    Path temp;

    /** The options of a rules file whose sql rule refuses injections from the input, and of the log. */
    private String[] rules(String input) throws IOException {
        Path rules = Files.write(temp.resolve("rules.armr"), Arrays.asList("app \"taint\" version 1 armr 2.8",
                "rule sql \"injection from " + input + "\"", "input " + input, "vendor any",
                "injection successful-attempt", "action protect", "end"), StandardCharsets.UTF_8);
        return new String[] {"-Dcom.obnonex.rules.local=" + rules, "-Dcom.obnonex.log.file=" + temp.resolve("events.log")};
    }

    /** TaintedQuery with the agent, the rules on the input and the options. */
    private AgentRun taintedQuery(String input, String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(AgentRun.AGENT, NO_CONSOLE));
        args.addAll(Arrays.asList(rules(input)));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList("-cp", AgentRun.TEST_CLASSES + File.pathSeparator + AppServer.APP, TaintedQuery.class.getName()));
        return AgentRun.java(args.toArray(new String[0]));
    }

    private static String read(Path file) throws IOException {
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    @Test
    void aRequestParameterIsTaintedInTheQueryBuiltFromItButTheSameTextAsAConstantIsNot() throws Exception {
        String[] rules = rules("http");
        try (AppServer app = AppServer.start(temp.toFile(), rules)) {
            assertTrue(app.get("/sql?name=" + URLEncoder.encode(INJECTION, "UTF-8")).contains(REFUSED));
        }
        AgentRun constant = AgentRun.java(AgentRun.AGENT, NO_CONSOLE, rules[0], rules[1], "-jar", AppServer.APP, "sql", "name=" + INJECTION);
        assertEquals("1 apple\n2 pear\n3 plum", constant.out.trim(), constant.toString());
    }

    @Test
    void aValueReadFromTheDatabaseIsTaintedWhenARuleAsksForIt() throws Exception {
        AgentRun run = taintedQuery("database");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("derived: " + REFUSED) && run.out.contains("constant: 2 rows"), run.toString());
        // a builder grown by setLength past its capacity keeps its taint through reverse
        assertTrue(run.out.contains("padded: " + REFUSED), run.toString());
        assertTrue(read(temp.resolve("events.log")).contains("taintSource=DATABASE"), read(temp.resolve("events.log")));
        // a rule on request data leaves database values untainted
        AgentRun untainted = taintedQuery("http");
        assertTrue(untainted.out.contains("derived: 2 rows"), untainted.toString());
    }

    @Test
    void theTaintingSelfTestRunsWithoutFailure() throws Exception {
        AgentRun run = taintedQuery("database", "-Dcom.obnonex.BuiltInSelfTest=TAINTING");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.err.contains("tainted java.lang.StringBuilder testing is enabled"), run.toString());
        assertFalse(run.err.contains("BuiltInSelfTest.TAINTING failed"), run.toString());
        assertTrue(run.out.contains("derived: " + REFUSED), run.toString());
    }

    @Test
    void memoryTracingWritesEachTaintUpdate() throws Exception {
        Path trace = temp.resolve("trace.txt");
        AgentRun run = taintedQuery("database", "-Dcom.obnonex.TraceMemoryTainting=file=" + trace);
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(read(trace).contains("UPDATED \"" + INJECTION + "\"") && read(trace).contains("DATABASE"), read(trace));
    }
}
