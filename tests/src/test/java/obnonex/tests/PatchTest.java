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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Patch rules through the real jars on stubs/app's command-line jobs: Java code compiled by the
 * agent runs at the entry or the exit of an app method and changes what the app answers; code that
 * does not compile is refused with its LINK_RULE event, code that throws is logged VERY_HIGH and
 * disabled, and the values a patch saves last across calls.
 */
class PatchTest {
    private static final String APP = new File(System.getProperty("app.jar", "../stubs/app/target/app.jar")).getAbsolutePath();
    private static final String READ = "app/App.read(Ljava/lang/String;)Ljava/lang/String;";
    private static final String ARG = "app/App.arg(Ljava/util/List;ILjava/lang/String;)Ljava/lang/String;";
    private static final String SHOUT = "public void patch(JavaFrame frame) {"
            + " frame.setReturnValue(((String) frame.getReturnValue()).toUpperCase()); }";

    @TempDir
    Path temp;

    /** A patch rule whose code is the method given. */
    private static List<String> rule(String name, String function, String location, String method) {
        return Arrays.asList("rule patch \"" + name + "\"", "function \"" + function + "\"", "location " + location,
                "code java", method, "end code", "end");
    }

    /** A job of stubs/app, with the agent of the product and an app of these rules. */
    private AgentRun app(String product, List<List<String>> rules, String... job) throws Exception {
        List<String> file = new ArrayList<>(Arrays.asList("app \"patches\" version 1 armr 2.8"));
        rules.forEach(file::addAll);
        Files.write(temp.resolve("rules.armr"), file, StandardCharsets.UTF_8);
        List<String> args = new ArrayList<>(Arrays.asList(AgentRun.AGENT, "-Dcom.obnonex.ControllerPresent=false",
                "-Dcom.obnonex.AgentEnvironment=" + product, "-Dcom.obnonex.rules.local=" + temp.resolve("rules.armr"),
                "-Dcom.obnonex.log.file=" + temp.resolve("events.log"), "-jar", APP));
        args.addAll(Arrays.asList(job));
        return AgentRun.java(args.toArray(new String[0]));
    }

    private String read(String product, List<List<String>> rules) throws Exception {
        Files.write(temp.resolve("in.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        AgentRun run = app(product, rules, "read", temp.resolve("in.txt").toString());
        assertEquals(0, run.exitCode, run.toString());
        return run.out.trim();
    }

    private String log() throws IOException {
        return new String(Files.readAllBytes(temp.resolve("events.log")), StandardCharsets.UTF_8);
    }

    @Test
    void entryAndExitPatchesChangeWhatTheAppAnswersAndWithoutThemItAnswersAsBefore() throws Exception {
        List<String> noDotDot = rule("no dot-dot", READ, "entry", "public void patch(JavaFrame frame) {"
                + " if (((String) frame.getArgument(0)).contains(\"..\"))"
                + " frame.raiseException(new SecurityException(\"outside the folder\")); }");
        assertEquals("HELLO", read("patch", Arrays.asList(noDotDot, rule("shout", READ, "exit", SHOUT))));
        AgentRun refused = app("patch", Arrays.asList(noDotDot),
                "read", temp.resolve("..").resolve(temp.getFileName()).resolve("in.txt").toString());
        assertEquals(1, refused.exitCode, refused.toString());
        assertTrue(refused.err.contains("java.lang.SecurityException: outside the folder"), refused.toString());
        assertEquals("hello", read("patch", new ArrayList<>()));
    }

    @Test
    void codeThatDoesNotCompileIsRefusedWithItsLinkEvent() throws Exception {
        assertEquals("hello", read("patch", Arrays.asList(
                rule("broken", READ, "entry", "public void patch(JavaFrame frame) { undefinedCall(); }"))));
        assertTrue(log().matches("(?s).*\\|broken\\|Link Rule\\|Very-High\\|.*outcome=failure reason=.*cannot find symbol.*"), log());
    }

    @Test
    void codeThatThrowsIsLoggedVeryHighAndDisabled() throws Exception {
        AgentRun run = app("patch", Arrays.asList(rule("thrower", ARG, "exit",
                "public void patch(JavaFrame frame) { throw new IllegalStateException(\"boom\"); }")),
                "write", temp.resolve("out.txt").toString(), "abc");
        assertTrue(run.out.startsWith("wrote 3 bytes"), run.toString());
        // arg() ran twice: the second call no longer runs the patch
        assertEquals(1, log().split("\\|thrower\\|Execute Rule\\|Very-High\\|", -1).length - 1, log());
        assertTrue(log().contains("reason=java.lang.IllegalStateException: boom"), log());
    }

    @Test
    void savedValuesLastAcrossCalls() throws Exception {
        AgentRun run = app("patch", Arrays.asList(rule("counter", ARG, "exit", "public void patch(JavaFrame frame) {"
                + " Integer calls = (Integer) restoreValue(\"calls\"); calls = calls == null ? 1 : calls + 1;"
                + " saveValue(\"calls\", calls); frame.setReturnValue(frame.getReturnValue() + \"#\" + calls); }")),
                "write", temp.resolve("out.txt").toString(), "abc");
        assertEquals(0, run.exitCode, run.toString());
        assertEquals("abc#2", new String(Files.readAllBytes(temp.resolve("out.txt#1")), StandardCharsets.UTF_8));
    }
}
