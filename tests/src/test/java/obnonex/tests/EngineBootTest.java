package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine's start through the real jars: the core boots and the application runs, a hook runs,
 * the class-file verifier refuses a malformed class.
 */
class EngineBootTest {
    private static final String NO_CONSOLE = "-Dcom.obnonex.ControllerPresent=false";

    @TempDir
    Path temp;

    @Test
    void applicationRunsWithTheAgentIn() throws Exception {
        AgentRun run = AgentRun.withAgent(Hello.class, NO_CONSOLE);
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("Hello from the application"), run.toString());
        assertFalse(run.err.contains("Obnonex Agent error"), run.toString());
        try (AppServer app = AppServer.start(temp.toFile())) {
            assertTrue(app.get("/echo?text=agent").contains("<p>Hello agent</p>"));
        }
    }

    @Test
    void callAnInvokeHookNamesReachesItsTrampoline() throws Exception {
        // stubs/app's dns job calls InetAddress.getAllByName, which DNSLookupTrampoline hooks.
        Path dumps = temp.resolve("dumps");
        AgentRun run = AgentRun.java(AgentRun.AGENT, NO_CONSOLE, "-Dcom.obnonex.UnlockAdvancedDebugOptions=true",
                "-Dcom.obnonex.LogCompilation=true,file=" + dumps, "-Dcom.obnonex.VerboseClassLoading=app/App",
                "-jar", AppServer.APP, "dns", "localhost");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains("127.0.0.1"), run.toString());
        assertTrue(run.out.contains("Obnonex debug (VerboseClassLoading): Loading 'app/App'"), run.toString());
        byte[] recompiled = Files.readAllBytes(dumps.resolve("JVC_app_App.class"));
        assertTrue(new String(recompiled, "ISO-8859-1").contains("valvirel/core/trampolines/DNSLookupTrampoline"));
    }

    @Test
    void preferRetransformRewritesTheLoadedClassesAHookNames() throws Exception {
        Path dumps = temp.resolve("dumps");
        AgentRun run = AgentRun.withAgent(Hello.class, NO_CONSOLE, "-Dcom.obnonex.PreferRetransformClasses=true",
                "-Dcom.obnonex.UnlockAdvancedDebugOptions=true", "-Dcom.obnonex.LogCompilation=true,file=" + dumps);
        assertEquals(0, run.exitCode, run.toString());
        String names = Arrays.toString(dumps.toFile().list());
        assertTrue(names.matches(".*JVC_java_net_URLClassLoader\\+\\d+\\.class.*"), names);
    }

    @Test
    void verifierRefusesAMalformedClassAsTheJvmWould() throws Exception {
        File log = temp.resolve("debug.log").toFile();
        AgentRun run = AgentRun.withAgent(DefineMalformed.class, NO_CONSOLE, "-Dcom.obnonex.debug.log=" + log,
                "-Dcom.obnonex.debug.log_category=VERIFIER");
        assertEquals(0, run.exitCode, run.toString());
        String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(logged.contains("errorType=ClassFormatError"), logged);
        assertTrue(logged.contains("desc=Multiple Exceptions attributes in class file example/Malformed"), logged);
    }
}
