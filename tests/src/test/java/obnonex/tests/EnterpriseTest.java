package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

/**
 * The ENTERPRISE start through obnonex.Container, with the container stand-in of stubs/enterprise.
 */
class EnterpriseTest {
    private static final File STUB = new File("../stubs/enterprise/target").getAbsoluteFile();
    private static final String AGENT_PATH = "-agentpath:" + new File(STUB, "native/libobnonex.so");
    private static final String GUEST_OUTPUT = "Guest main [a, b c], its own context loader: true";

    /** The guest application: the stand-in host launcher starts it. */
    public static class Guest {
        public static void main(String[] args) {
            System.out.println("Guest main " + Arrays.toString(args) + ", its own context loader: "
                    + (Thread.currentThread().getContextClassLoader() == Guest.class.getClassLoader()));
        }
    }

    /** The JVM options of the ENTERPRISE start, then the given arguments. */
    private static AgentRun enterprise(boolean agentLibrary, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(AgentRun.AGENT,
                "-Djava.system.class.loader=obnonex.Container",
                "--add-exports", "java.base/jdk.internal.misc=ALL-UNNAMED",
                "--add-exports", "java.base/jdk.internal.loader=ALL-UNNAMED",
                "-Dcom.obnonex.ContainerHome=" + new File(STUB, "ContainerHome"),
                "-Dcom.obnonex.ControllerPresent=false"));
        if (agentLibrary) {
            command.add("-Dsun.boot.library.path=" + new File(STUB, "native"));
            command.add("-agentlib:obnonex");
        }
        command.addAll(Arrays.asList(args));
        return AgentRun.java(command.toArray(new String[0]));
    }

    @Test
    void advancedLaunchRunsTheGuestMain() throws Exception {
        AgentRun run = enterprise(false, AGENT_PATH, "obnonex.Container", "-cp", AgentRun.TEST_CLASSES, Guest.class.getName(), "a", "b c");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.out.contains(GUEST_OUTPUT), run.toString());
    }

    @Test
    void legacyLaunchRunsTheGuestMain() throws Exception {
        AgentRun run = enterprise(true, "-cp", AgentRun.TEST_CLASSES, Guest.class.getName(), "a", "b c");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.err.contains("Obnonex Agent is using legacy launch mode."), run.toString());
        assertTrue(run.err.contains("Ignoring option that requires advanced launch mode: -Djava.system.class.loader="), run.toString());
        assertTrue(run.out.contains(GUEST_OUTPUT), run.toString());
    }

    @Test
    void versionPrintsTheHostAndContainerVersions() throws Exception {
        String hostVersion;
        try (JarFile host = new JarFile(new File(AgentRun.HOME, "host.jar"))) {
            hostVersion = host.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
        String buildLevel;
        try (JarFile rt = new JarFile(new File(STUB, "ContainerHome/lib/rt.jar"))) {
            buildLevel = rt.getManifest().getMainAttributes().getValue("Build-level");
        }
        AgentRun run = enterprise(true, "obnonex.Container", "-version");
        String java = System.getProperty("java.version") + "-obnonex";
        assertTrue(run.err.contains("java version \"" + java + "\""), run.toString());
        assertTrue(run.err.contains("(build " + java + "-" + hostVersion + ", " + buildLevel + ")"), run.toString());

        AgentRun withoutRtJar = enterprise(true, "-Dcom.obnonex.ContainerHome=" + STUB, "obnonex.Container", "-version");
        assertEquals(1, withoutRtJar.exitCode, withoutRtJar.toString());
        assertTrue(withoutRtJar.err.contains("Obnonex Agent error: Could not find 'lib/rt.jar' in ContainerHome="), withoutRtJar.toString());
    }

    @Test
    void commandLineWithoutExactlyOneAgentLibraryIsRefused() throws Exception {
        for (AgentRun run : new AgentRun[] {
                enterprise(false, "obnonex.Container", "-cp", AgentRun.TEST_CLASSES, Guest.class.getName(), "a", "b c"),
                enterprise(true, AGENT_PATH, "obnonex.Container", "-cp", AgentRun.TEST_CLASSES, Guest.class.getName(), "a") }) {
            assertEquals(1, run.exitCode, run.toString());
            assertTrue(run.err.contains("One of either '-agentlib:obnonex' or '-agentpath:"), run.toString());
            assertFalse(run.out.contains("Guest main"), run.toString());
        }
    }
}
