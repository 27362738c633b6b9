package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * marshal rules on stubs/app's jobs (deserialize, xmldecoder, xml of a file), each run with the
 * agent: a hardened deserialization or XMLDecoder refuses what starts a process or reads too much,
 * and reads plain objects; the XXE rule refuses (protect) or logs (detect) an external entity,
 * passes an allowed one, and stops a billion laughs. The checks read the output and the CEF events.
 */
class MarshalTest {
    private static final String APP = new File(System.getProperty("app.jar", "../stubs/app/target/app.jar")).getAbsolutePath();
    private static final String HARDEN = "rule marshal \"harden\"\ndeserialize java\nharden rce dos\naction protect severity high\nend";

    @TempDir
    Path temp;

    /** What the app's readObject runs: a process that creates the file. */
    static final class Gadget implements Serializable {
        private static final long serialVersionUID = 1L;
        String file;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            new ProcessBuilder("touch", file).start();
        }
    }

    /** The job on the file, with the rules of one app and the options. */
    private AgentRun run(String rules, String job, Path file, String... options) throws Exception {
        Files.write(temp.resolve("rules.armr"), ("app \"marshal\" version 1 armr 2.8\n" + rules + "\n").getBytes(StandardCharsets.UTF_8));
        Files.deleteIfExists(temp.resolve("events.log"));
        List<String> args = new ArrayList<>(Arrays.asList(AgentRun.AGENT, "-Dcom.obnonex.ControllerPresent=false",
                "-Dcom.obnonex.rules.local=" + temp.resolve("rules.armr"), "-Dcom.obnonex.log.file=" + temp.resolve("events.log")));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList("-cp", APP + File.pathSeparator + AgentRun.TEST_CLASSES, "app.App", job, file.toString()));
        return AgentRun.java(args.toArray(new String[0]));
    }

    /** The first execution event of the rule, "" when there is none. */
    private String event(String rule) throws IOException {
        Path log = temp.resolve("events.log");
        for (String line : Files.exists(log) ? Files.readAllLines(log, StandardCharsets.UTF_8) : new ArrayList<String>()) {
            if (line.contains("|" + rule + "|Execute Rule|")) {
                return line;
            }
        }
        return "";
    }

    private Path serialized(String name, Object object) throws IOException {
        Path file = temp.resolve(name);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file.toFile()))) {
            out.writeObject(object);
        }
        return file;
    }

    private Path file(String name, String content) throws IOException {
        return Files.write(temp.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aDeserializedGadgetOrOversizedStreamIsRefusedAndAPlainObjectReads() throws Exception {
        Gadget gadget = new Gadget();
        gadget.file = temp.resolve("started").toString();
        AgentRun run = run(HARDEN, "deserialize", serialized("gadget.ser", gadget));
        assertTrue(run.err.contains("java.lang.SecurityException: java.lang.ProcessBuilder.start() is not permitted"), run.toString());
        assertFalse(Files.exists(temp.resolve("started")), run.toString());
        assertTrue(event("harden").contains("act=protect msg=PROTECT [java.lang.ProcessBuilder.start()]"), event("harden"));

        run = run(HARDEN, "deserialize", serialized("big.ser", new byte[2000]), "-Dcom.obnonex.DeserialMaxRead=1000");
        assertTrue(run.err.contains("java.lang.SecurityException: read of "), run.toString());
        assertTrue(event("harden").contains("msg=PROTECT [read of "), event("harden"));

        run = run(HARDEN, "deserialize", serialized("plain.ser", new ArrayList<>(Arrays.asList("a", "b"))));
        assertTrue(run.out.contains("java.util.ArrayList: [a, b]"), run.toString());
    }

    @Test
    void xmlDecoderCallingADeniedMethodIsRefusedAndAPlainBeanDecodes() throws Exception {
        Path started = temp.resolve("started");
        AgentRun run = run(HARDEN, "xmldecoder", file("evil.xml", "<java><object class=\"java.lang.ProcessBuilder\">"
                + "<array class=\"java.lang.String\" length=\"2\"><void index=\"0\"><string>touch</string></void>"
                + "<void index=\"1\"><string>" + started + "</string></void></array><void method=\"start\"/></object></java>"));
        assertFalse(Files.exists(started), run.toString());
        assertTrue(event("harden").contains("act=protect msg=PROTECT [java.lang.ProcessBuilder.start()]"), event("harden"));

        run = run(HARDEN, "xmldecoder", file("plain.xml",
                "<java><object class=\"java.util.ArrayList\"><void method=\"add\"><string>a</string></void></object></java>"));
        assertTrue(run.out.contains("java.util.ArrayList: [a]"), run.toString());
    }

    @Test
    void anExternalEntityIsRefusedOrLoggedAndAnAllowedUriPasses() throws Exception {
        String secret = file("secret.txt", "hidden").toUri().toString();
        String ok = file("ok.txt", "shared").toUri().toString();
        String allow = "rule marshal \"allowed\"\ndeserialize xml\nxxe uri \"" + ok + "\"\naction allow\nend";
        String xxe = "rule marshal \"xxe\"\ndeserialize xml\nxxe reference-limit 10 expansion-limit 1000\naction ";
        Path evil = file("evil.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret + "\">]><r>&x;</r>");

        AgentRun run = run(xxe + "protect severity high\nend\n" + allow, "xml", evil);
        assertTrue(run.err.contains("java.io.IOException: A potentially malicious XML payload was detected: "
                + "The XML is using an external source: " + secret), run.toString());
        assertTrue(event("xxe").contains("act=protect msg=An XML payload has been detected that requires attention"), event("xxe"));

        run = run(xxe + "protect\nend\n" + allow, "xml", file("ok.xml", "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + ok + "\">]><r>&x;</r>"));
        assertTrue(run.out.contains("r: shared"), run.toString());

        run = run(xxe + "detect\nend", "xml", evil);
        assertTrue(run.out.contains("r: hidden"), run.toString());
        assertTrue(event("xxe").contains("act=detect"), event("xxe"));
        assertTrue(event("xxe").contains("reason=The XML is using an external source: " + secret), event("xxe"));
    }

    @Test
    void theExpansionLimitStopsABillionLaughs() throws Exception {
        StringBuilder laughs = new StringBuilder("<!DOCTYPE r [<!ENTITY l0 \"lol\">");
        for (int i = 1; i < 10; i++) {
            laughs.append("<!ENTITY l").append(i).append(" \"");
            for (int j = 0; j < 10; j++) {
                laughs.append("&l").append(i - 1).append(';');
            }
            laughs.append("\">");
        }
        AgentRun run = run("rule marshal \"xxe\"\ndeserialize xml\nxxe reference-limit 1000 expansion-limit 1000\naction protect\nend",
                "xml", file("laughs.xml", laughs.append("]><r>&l9;</r>").toString()));
        assertTrue(run.err.contains("The XML entity 'l3' expands to a string of length: 3000."), run.toString());
        assertTrue(event("xxe").contains("reason=The XML entity 'l3' expands to a string of length: 3000."), event("xxe"));
    }
}
