package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * sanitization rules on stubs/app, served once: request parameters of /sql (undetermined values
 * rejected and logged) and the parts of a multipart upload to /upload, which the app reads with
 * ServletInputStream.readLine (undetermined values safe).
 */
class SanitizationTest {
    private static final String MISSING = "missing parameter name";

    @TempDir
    static Path temp;
    static AppServer app;

    @BeforeAll
    static void serve() throws Exception {
        Files.write(temp.resolve("rules.armr"), Arrays.asList("app \"shop\" version 1 armr 2.8",
                "rule sanitization \"queries\"", "uri \"/sql\"", "ignore \"it''s\"", "undetermined log",
                "action protect severity medium", "end",
                "rule sanitization \"uploads\"", "uri \"/upload\"", "undetermined safe", "action protect", "end"),
                StandardCharsets.UTF_8);
        app = AppServer.start(temp.toFile(), "-Dcom.obnonex.rules.local=" + temp.resolve("rules.armr"),
                "-Dcom.obnonex.log.file=" + temp.resolve("events.log"));
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /** The first line of the log that holds the text, "" when there is none. */
    private static String logLine(String text) throws Exception {
        for (String line : Files.readAllLines(temp.resolve("events.log"), StandardCharsets.UTF_8)) {
            if (line.contains(text)) {
                return line;
            }
        }
        return "";
    }

    private static String upload(String title) throws Exception {
        String body = "--b\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n" + title + "\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nhello\r\n--b--\r\n";
        return HttpTest.request(app, "POST", "/upload", body, "Content-Type", "multipart/form-data; boundary=b").body;
    }

    @Test
    void anAttackIsRejectedWithItsEventAndAPlainValuePasses() throws Exception {
        assertEquals("1 apple", app.get("/sql?name=apple").trim());
        assertEquals(MISSING, app.get("/sql?name=x%27%20OR%20%271%27=%271").trim());
        String event = logLine("payload=x' OR '1'\\='1 attribute=request parameter name");
        assertTrue(event.contains("|queries|Execute Rule|") && event.contains("msg=A payload has been classified as malicious"),
                event);
    }

    @Test
    void undeterminedAndIgnoredValuesAreHandledAsTheRuleSays() throws Exception {
        assertEquals(MISSING, app.get("/sql?name=O%27Brien").trim());
        assertTrue(logLine("msg=A payload could not be classified").contains("payload=O'Brien"));
        assertEquals("", app.get("/sql?name=it%27%27s").trim());
    }

    @Test
    void eachPartOfAMultipartUploadIsChecked() throws Exception {
        assertTrue(upload("O'Brien").contains("filename=\"a.txt\""));
        assertEquals("java.io.IOException: A potentially malicious payload was detected related to "
                + "'multipart/form-data parameter title'", upload("<script>alert(1)</script>").trim());
    }
}
