package valvirel.core.security.xml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.marshal.ArmrMarshal;
import renlera.java.parser.FileArmrAppReader;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.marshal.MarshalRuleStorage;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The DTD and entity rules of the XXE check: an external entity is refused unless its URI is
 * allowed; an entity reaching itself and a document referring to entities too often are refused
 * (a billion laughs: MarshalTest).
 */
class XxeIOCheckTest {

    @TempDir
    File dir;

    /** A protect rule with the limits, and an allow rule for http://ok/x; neither logs. */
    private MarshalRuleStorage storage(int referenceLimit, int expansionLimit) throws Exception {
        File rules = new File(dir, "rules.armr");
        Files.write(rules.toPath(), Arrays.asList("app \"xml\" version 1 armr 2.8",
                "rule marshal \"protect\"", "deserialize xml",
                "xxe reference-limit " + referenceLimit + " expansion-limit " + expansionLimit, "action protect nolog", "end",
                "rule marshal \"allow\"", "deserialize xml", "xxe uri \"http://ok/x\"", "action allow nolog", "end"),
                StandardCharsets.UTF_8);
        MarshalRuleStorage storage = new MarshalRuleStorage(new ArmrLogger());
        for (ArmrRuleIterator it = new FileArmrAppReader(Arrays.asList(rules)).readApps().iterator().next().getRuleIterator();
             it.hasNext() == ArmrBoolean.TRUE; ) {
            assertTrue(storage.addRule((ArmrMarshal) it.next()));
        }
        return storage;
    }

    /** Reads the document through a new check, in chunks of 7 bytes. */
    private static void read(MarshalRuleStorage storage, String document) throws IOException {
        XxeIOCheck check = new XxeIOCheck(storage);
        byte[] bytes = document.getBytes(StandardCharsets.UTF_8);
        for (int off = 0; off < bytes.length; off += 7) {
            check.check(Math.min(7, bytes.length - off), bytes, off, 7);
        }
    }

    private static String refusal(MarshalRuleStorage storage, String document) {
        return assertThrows(IOException.class, () -> read(storage, document)).getMessage();
    }

    @Test
    void anExternalEntityIsRefusedUnlessItsUriIsAllowed() throws Exception {
        MarshalRuleStorage storage = storage(10, 1000);
        String evil = "<?xml version=\"1.0\"?><!-- <r> --><!DOCTYPE r PUBLIC \"-//x\" 'http://evil/x' "
                + "[<!ENTITY x SYSTEM \"http://ok/x\">]><r>&x;</r>";
        assertTrue(refusal(storage, evil).endsWith("The XML is using an external source: http://evil/x"));
        assertDoesNotThrow(() -> read(storage, "<!DOCTYPE r [<!ENTITY x SYSTEM \"http://ok/x\">]><r>&x;&lt;</r>"));
        assertDoesNotThrow(() -> read(storage, "<r a='1'><![CDATA[<!DOCTYPE r SYSTEM \"http://evil/x\">]]></r>"));
    }

    @Test
    void aCircularEntityIsRefused() throws Exception {
        assertTrue(refusal(storage(10, 1000), "<!DOCTYPE r [<!ENTITY a \"x&b;\"><!ENTITY b '&a;'>]><r/>")
                .endsWith("The XML has a circular reference: 'a'"));
    }

    @Test
    void aDocumentReferringToEntitiesTooOftenIsRefused() throws Exception {
        List<String> references = new ArrayList<String>();
        for (int i = 0; i < 11; i++) {
            references.add("&e;");
        }
        String document = "<!DOCTYPE r [<!ENTITY e \"e\">]><r>" + String.join("", references) + "</r>";
        assertTrue(refusal(storage(10, 1000), document).endsWith("The XML body is using entity references '11 time(s)."
                + " The rule is configured with a reference limit of: 10"));
    }
}
