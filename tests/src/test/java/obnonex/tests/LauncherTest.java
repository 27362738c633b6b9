package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.VirtualMachine;

/**
 * The launcher's own jobs, through obnonex.jar as the JVM loads it.
 */
class LauncherTest {
    private static final String SUPPORT_TEXT = "Please contact the Obnonex Support team for assistance.";

    @TempDir
    Path temp;

    @Test
    void helpOptionsPrintTheSupportText() throws Exception {
        for (String option : new String[] { "-help", "-?" }) {
            AgentRun run = AgentRun.java("-jar", new File(AgentRun.HOME, "obnonex.jar").getPath(), option);
            assertEquals(0, run.exitCode, run.toString());
            assertTrue(run.err.contains(SUPPORT_TEXT), run.toString());
        }
    }

    @Test
    void lateAttachIsRefused() throws Exception {
        File appErr = temp.resolve("app.err").toFile();
        Process app = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", AgentRun.TEST_CLASSES, Hello.class.getName(), "60000").redirectError(appErr).start();
        try {
            VirtualMachine vm = attach(app);
            try {
                assertThrows(AgentInitializationException.class,
                        () -> vm.loadAgent(new File(AgentRun.HOME, "obnonex.jar").getPath()));
                String printed = new String(Files.readAllBytes(appErr.toPath()), "UTF-8");
                assertTrue(printed.contains("Obnonex Agent must be loaded at JVM startup."), printed);
            } finally {
                vm.detach();
            }
        } finally {
            app.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static VirtualMachine attach(Process app) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return VirtualMachine.attach(Long.toString(app.pid()));
            } catch (Exception notReady) {
                if (attempt > 50) {
                    throw notReady;
                }
                Thread.sleep(200);
            }
        }
    }

    @Test
    void encryptedPropertyFromTheFileIsDecrypted() throws Exception {
        Path properties = temp.resolve("obnonex.properties");
        Files.write(properties, ("com.obnonex.ControllerPresent=ENC(" + encrypt("false") + ")\n").getBytes("UTF-8"));
        AgentRun run = AgentRun.withAgent(Hello.class, "-Dcom.obnonex.ShowStart=true",
                "-Dcom.obnonex.ObnonexProperties=" + properties);
        // Without decryption the launcher would look for a controller and find no host.
        assertFalse(run.err.contains("Host is not specified"), run.toString());
        assertTrue(run.err.contains("com.obnonex.ControllerPresent=ENC(********)"), run.toString());
        assertTrue(run.err.contains("Starting Obnonex Agent (secure)."), run.toString());
    }

    /** Encrypts as the launcher's own Encryption config would. */
    private static String encrypt(String value) throws Exception {
        ClassLoader launcher = new java.net.URLClassLoader(new java.net.URL[] {
                new File(AgentRun.HOME, "obnonex.jar").toURI().toURL() }, null);
        Class<?> encryption = launcher.loadClass("obnonex.properties.Encryption");
        Method makeConfig = encryption.getDeclaredMethod("makeConfig");
        makeConfig.setAccessible(true);
        Object config = makeConfig.invoke(null);
        Class<?> encryptorClass = launcher.loadClass("obnonex.org.jasypt.encryption.pbe.StandardPBEStringEncryptor");
        Object encryptor = encryptorClass.getConstructor().newInstance();
        encryptorClass.getMethod("setConfig", launcher.loadClass("obnonex.org.jasypt.encryption.pbe.config.PBEConfig"))
                .invoke(encryptor, config);
        return (String) encryptorClass.getMethod("encrypt", String.class).invoke(encryptor, value);
    }

    @Test
    void unknownAgentEnvironmentHaltsTheBoot() throws Exception {
        AgentRun run = AgentRun.withAgent(Hello.class, "-Dcom.obnonex.ControllerPresent=false",
                "-Dcom.obnonex.AgentEnvironment=bogus");
        assertEquals(1, run.exitCode, run.toString());
        assertTrue(run.err.contains("Invalid environment was selected: \"bogus\"."), run.toString());
        assertFalse(run.out.contains("Hello from the application"), run.toString());
    }

    @Test
    void commandLineWinsOverTheEnvironmentAndTakesTheObnonexPrefix() throws Exception {
        AgentRun run = AgentRun.java(Collections.singletonMap("com_obnonex_AgentEnvironment", "bogus"), AgentRun.AGENT,
                "-Dobnonex:ControllerPresent=false", "-Dcom.obnonex.AgentEnvironment=patch", "-Dcom.obnonex.ShowStart=true",
                "-cp", AgentRun.TEST_CLASSES, Hello.class.getName());
        assertTrue(run.err.contains("Starting Obnonex Agent (patch)."), run.toString());
        assertFalse(run.err.contains("Host is not specified"), run.toString());
    }

    @Test
    void productIsChosenFromTheEnvironmentAndTheContainerHome() throws Exception {
        assertTrue(AgentRun.withAgent(Hello.class, "-Dcom.obnonex.ControllerPresent=false", "-Dcom.obnonex.ShowStart=true")
                .err.contains("Starting Obnonex Agent (secure)."));
        assertTrue(AgentRun.withAgent(Hello.class, "-Dcom.obnonex.ControllerPresent=false", "-Dcom.obnonex.ShowStart=true",
                "-Dcom.obnonex.AgentEnvironment=PATCH").err.contains("Starting Obnonex Agent (patch)."));

        Path containerHome = temp.resolve("container");
        Files.createDirectories(containerHome.resolve("lib"));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "1.8.0");
        new JarOutputStream(new FileOutputStream(containerHome.resolve("lib/rt.jar").toFile()), manifest).close();
        AgentRun enterprise = AgentRun.withAgent(Hello.class, "-Dcom.obnonex.ControllerPresent=false",
                "-Dcom.obnonex.ShowStart=true", "-Dcom.obnonex.AgentEnvironment=patch",
                "-Dcom.obnonex.ContainerHome=" + containerHome);
        assertTrue(enterprise.err.contains("Starting Obnonex Agent (enterprise)."), enterprise.toString());
    }
}
