package valvirel.core.armr;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrRuleType;
import renlera.java.parser.FileArmrAppReader;
import valvirel.core.armr.library.LibraryRuleStorage;
import valvirel.core.config.UserOptions;
import valvirel.core.env.Environment;
import valvirel.core.jaf.RuleSet;
import valvirel.core.logging.FileSystemLogger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A load commits the storages, a reload keeps an unchanged one and clears a replaced one; the
 * Execute Rule event in the log file.
 */
class ArmrRulesTest {

    private static final ArmrCapabilities ARMR_2_7 = ArmrCapabilitiesFactory.from(new int[][] { { 2, 7 } });

    @TempDir
    static File dir;

    private static File log;
    private static Object previousEnvironment;

    @BeforeAll
    static void logToFileWithAnEnvironment() throws Exception {
        log = new File(dir, "events.log");
        System.setProperty(UserOptions.LOG_PROPERTY_FILE_NAME, log.getPath());
        FileSystemLogger.initialiseLogConfig();
        installEnvironment();
    }

    @AfterAll
    static void restoreLoggingAndEnvironment() throws Exception {
        System.clearProperty(UserOptions.LOG_PROPERTY_FILE_NAME);
        FileSystemLogger.initialiseLogConfig();
        environmentField().set(null, previousEnvironment);
    }

    private static Field environmentField() throws Exception {
        Field impl = Environment.class.getDeclaredField("impl");
        impl.setAccessible(true);
        return impl;
    }

    /**
     * ArmrRules asks the environment whether it supports a rule; an environment subclass that
     * answers yes, and nothing else, is generated.
     */
    private static void installEnvironment() throws Exception {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "valvirel/core/armr/TestEnvironment", null, "valvirel/core/env/Environment", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "valvirel/core/env/Environment", "<init>", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "supportsArmrRule", "(Lrenlera/api/core/ArmrRule;)Z", null, null);
        mv.visitInsn(Opcodes.ICONST_1);
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitMaxs(0, 0);
        final byte[] b = cw.toByteArray();
        Class<?> environment = new ClassLoader(ArmrRulesTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(null, b, 0, b.length);
            }
        }.define();
        previousEnvironment = environmentField().get(null);
        environmentField().set(null, environment.getConstructor().newInstance());
    }

    private static List<ArmrRule> rules(String armrVersion, String... lines) throws Exception {
        File file = File.createTempFile("rules", ".armr", dir);
        List<String> text = new ArrayList<String>(Arrays.asList("app \"libs\" version 1 armr " + armrVersion));
        text.addAll(Arrays.asList(lines));
        Files.write(file.toPath(), text, StandardCharsets.UTF_8);
        List<ArmrRule> rules = new ArrayList<ArmrRule>();
        for (ArmrRuleIterator it = new FileArmrAppReader(Arrays.asList(file)).readApps().iterator().next().getRuleIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            rules.add(it.next());
        }
        return rules;
    }

    private static void load(List<ArmrRule> rules) throws Exception {
        ArmrRules.prepareForNewRules();
        for (ArmrRule rule : rules) {
            ArmrRules.addRule(rule, RuleSet.newRuleSetArray(), ARMR_2_7);
        }
        ArmrRules.commitRules(null, ARMR_2_7.getLatestSupportedVersion());
    }

    /**
     * The log line of the named rule's event of the given type.
     */
    private static String event(String ruleName, String type) throws Exception {
        for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
            if (line.contains("|" + ruleName + "|" + type + "|")) {
                return line;
            }
        }
        return "";
    }

    @Test
    void aReloadKeepsAnUnchangedStorageAndClearsAReplacedOne() throws Exception {
        String[] denyLibs = { "rule library \"deny libs\"", "path \"/opt/lib/*.so\"", "action protect severity high", "end" };
        load(rules("2.7", denyLibs));
        LibraryRuleStorage active = ArmrRules.getRulesFor(ArmrRuleType.LIBRARY);
        assertFalse(active.checkAccess("/opt/lib/x.so"));
        assertTrue(event("deny libs", "Link Rule").contains("outcome=success"));

        load(rules("2.7", denyLibs));
        assertSame(active, ArmrRules.getRulesFor(ArmrRuleType.LIBRARY));

        load(new ArrayList<ArmrRule>());
        assertNull(ArmrRules.getRulesFor(ArmrRuleType.LIBRARY));
        assertTrue(event("deny libs", "Unlink Rule").contains("outcome=success"));
    }

    @Test
    void executeRuleEventLine() throws Exception {
        load(rules("2.7", "rule library \"no natives\"", "path \"/usr/lib/\"", "action protect severity high", "end"));
        assertFalse(((LibraryRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.LIBRARY)).checkAccess("/usr/lib/x.so"));
        String line = event("no natives", "Execute Rule");
        assertTrue(line.matches("<10>1 \\S+ \\S+ java \\d+ - - CEF:0\\|ARMR\\|libs\\|2\\.7\\|no natives\\|Execute Rule\\|High\\|"
                + "rt=\\w{3} \\d\\d \\d{4} [\\d:.]+ [+-]\\d{4} (dvchost=\\S+ )?procid=\\d+ appVersion=1 ruleType=LIBRARY "
                + "act=protect msg=PROTECT \\[/usr/lib/x\\.so\\] path=/usr/lib/x\\.so"), line);
    }
}
