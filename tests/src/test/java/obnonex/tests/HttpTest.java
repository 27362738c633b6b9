package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * http rules on stubs/app, served once with all of them: each job on its own endpoint. The checks
 * read the answers and the CEF events of the log.
 */
class HttpTest {
    private static final String[] RULES = {
        "app \"shop\" version 1 armr 2.8",
        "rule http \"ids\"", "feature input-validation", "uri \"/sql\"", "validate parameter \"id\"", "match integer",
        "action protect", "end",
        "rule http \"names\"", "feature input-validation", "uri \"/sql\"", "validate parameter \"name\"",
        "match alphanumeric", "action detect", "end",
        "rule http \"methods\"", "feature input-validation", "uri \"/dns\"", "validate method", "match GET", "action protect", "end",
        "rule http \"xss\"", "input http", "feature xss", "uri \"/echo\"", "action protect severity high", "end",
        "rule http \"origin\"", "feature csrf", "uri \"/header\"", "csrf same-origin", "action protect", "end",
        "rule http \"tokens\"", "feature csrf", "uri \"/echo\"", "csrf synchronized-tokens", "action protect", "end",
        "rule http \"headers\"", "feature set-headers", "action allow on http-response set-header X-Frame-Options=\"DENY\"", "end",
        "rule http \"trusted\"", "input http", "feature open-redirect", "redirect \"good.example\"", "action allow", "end",
        "rule http \"redirects\"", "input http", "feature open-redirect", "action protect", "end",
        "rule http \"header crlf\"", "feature response-header-injection", "injection headers", "action protect", "end",
        "rule http \"cookie crlf\"", "feature response-header-injection", "injection cookies", "action protect", "end",
        "rule http \"fixation\"", "feature session-fixation", "uri \"/session\"", "action protect", "end" };

    @TempDir
    static Path temp;
    static AppServer app;

    @BeforeAll
    static void serve() throws Exception {
        app = serve(temp, "-Dcom.obnonex.ReduceTaintMetadata=false", RULES);
    }

    /** stubs/app served in dir with the rules (lines), the events logged there. */
    static AppServer serve(Path dir, String option, String... rules) throws Exception {
        Files.write(dir.resolve("rules.armr"), Arrays.asList(rules), StandardCharsets.UTF_8);
        return AppServer.start(dir.toFile(), option, "-Dcom.obnonex.rules.local=" + dir.resolve("rules.armr"),
                "-Dcom.obnonex.log.file=" + dir.resolve("events.log"));
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /** The answer to a request: status, headers, body. */
    static final class Answer {
        final int status;
        final HttpURLConnection connection;
        final String body;

        Answer(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            body = bytes.toString(StandardCharsets.UTF_8.name());
        }

        String header(String name) {
            return connection.getHeaderField(name);
        }

        /** The session cookie set, "JSESSIONID=..." */
        String session() {
            return header("Set-Cookie").split(";")[0];
        }
    }

    /**
     * A request to the app; the header pairs (name, value) are sent, a form body is posted with its
     * content type, a multipart one as is.
     */
    static Answer request(AppServer server, String method, String pathAndQuery, String body, String... headers)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + pathAndQuery)
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            if (connection.getRequestProperty("Content-Type") == null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Answer(connection);
    }

    private static Answer get(String pathAndQuery, String... headers) throws IOException {
        return request(app, "GET", pathAndQuery, null, headers);
    }

    /** The first CEF event that executed the rule, "" when there is none. */
    static String event(Path dir, String rule) throws IOException {
        for (String line : Files.readAllLines(dir.resolve("events.log"), StandardCharsets.UTF_8)) {
            if (line.contains("|" + rule + "|Execute Rule|")) {
                return line;
            }
        }
        return "";
    }

    @Test
    void inputValidationDropsUnderProtectKeepsUnderDetectAndRefusesAMethod() throws Exception {
        assertEquals("2 pear", get("/sql?id=2").body.trim());
        assertEquals("missing parameter name", get("/sql?id=abc").body.trim());
        assertTrue(event(temp, "ids").contains("act=protect msg=Input validation of the parameter id failed"), event(temp, "ids"));
        assertEquals(200, get("/sql?name=a-b").status);
        assertTrue(event(temp, "names").contains("act=detect"), event(temp, "names"));
        assertEquals("", request(app, "POST", "/dns?host=localhost", "").body);
        assertTrue(event(temp, "methods").contains("componentValue=POST"), event(temp, "methods"));
    }

    @Test
    void xssBlocksATaintedScriptAndPassesFormattedText() throws Exception {
        assertTrue(get("/echo?text=%3Cb%3Ebob%3C/b%3E").body.contains("<p>Hello <b>bob</b></p>"));
        assertFalse(get("/echo?text=%3Cscript%3Ealert(1)%3C/script%3E").body.contains("<script>"));
        assertTrue(event(temp, "xss").contains("act=protect msg=PROTECT [<script>alert(1)</script>]"), event(temp, "xss"));
    }

    @Test
    void csrfSameOriginEmptiesTheParametersOfAForeignPost() throws Exception {
        String session = get("/session?user=u").session();
        String local = "http://127.0.0.1:" + app.port() + "/";
        assertEquals("header set", request(app, "POST", "/header", "name=X-A&value=1", "Cookie", session, "Referer", local).body.trim());
        assertEquals("missing parameter name",
                request(app, "POST", "/header", "name=X-A&value=1", "Cookie", session, "Referer", "http://evil.example/").body.trim());
        assertTrue(event(temp, "origin").contains("msg=Source origin does not match target origin"), event(temp, "origin"));
    }

    @Test
    void csrfTokensRefuseAPostWithoutTheInjectedToken() throws Exception {
        String session = get("/session?user=u").session();
        Matcher field = Pattern.compile("<input type=\"hidden\" name=\"csrf-token\" value=\"([^\"]+)\">")
                .matcher(get("/echo?text=hi", "Cookie", session).body);
        assertTrue(field.find());
        Answer refused = request(app, "POST", "/echo", "text=hi", "Cookie", session);
        assertEquals(403, refused.status);
        assertTrue(refused.body.contains("CSRF token validation failed"));
        assertEquals(200, request(app, "POST", "/echo", "text=hi&csrf-token=" + field.group(1), "Cookie", session).status);
    }

    @Test
    void setHeadersAddTheHeadersToEveryResponse() throws Exception {
        assertEquals("DENY", get("/sql?id=1").header("X-Frame-Options"));
        assertEquals("DENY", get("/echo?text=x").header("X-Frame-Options"));
    }

    @Test
    void openRedirectDropsATaintedRedirectToAHostNotAllowed() throws Exception {
        Answer dropped = get("/redirect?to=http://evil.example/x");
        assertEquals(200, dropped.status);
        assertNull(dropped.header("Location"));
        assertTrue(event(temp, "redirects").contains("redirectLocation=http://evil.example/x"), event(temp, "redirects"));
        assertEquals("http://good.example/x", get("/redirect?to=http://good.example/x").header("Location"));
        String local = "http://127.0.0.1:" + app.port() + "/sql";
        assertEquals(local, get("/redirect?to=" + local).header("Location"));
    }

    @Test
    void crlfInjectionDropsTheHeaderOrCookie() throws Exception {
        assertNull(get("/header?name=X-A&value=a%0d%0aX-B:%20b").header("X-A"));
        assertEquals("ab", get("/header?name=X-A&value=ab").header("X-A"));
        assertNull(get("/cookie?name=c&value=a%0d%0ab").header("Set-Cookie"));
        assertTrue(get("/cookie?name=c&value=ab").header("Set-Cookie").startsWith("c=ab"));
        assertTrue(event(temp, "cookie crlf").contains("componentType=http-cookie-value"), event(temp, "cookie crlf"));
    }

    @Test
    void sessionFixationChangesTheSessionIdAtLogin() throws Exception {
        Answer first = get("/session?user=anonymous");
        Answer login = get("/session?user=bob", "Cookie", first.session());
        assertTrue(login.body.endsWith(" user bob\n"), login.body);
        assertNotEquals(first.session(), login.session());
        assertNotEquals(first.body.split(" ")[1], login.body.split(" ")[1]);
        assertTrue(event(temp, "fixation").contains("act=protect"), event(temp, "fixation"));
    }

    @Test
    void crlfRulesAloneTaintRequestsAndSessionFixationUnderDetectOnlyLogs() throws Exception {
        Path dir = Files.createDirectory(temp.resolve("bare"));
        try (AppServer bare = serve(dir, "-Dcom.obnonex.ReduceTaintMetadata=false", RULES[0], "rule http \"crlf\"",
                "feature response-header-injection", "injection headers", "action protect", "end", "rule http \"fixation\"",
                "feature session-fixation", "uri \"/session\"", "action detect", "end")) {
            assertNull(request(bare, "GET", "/header?name=X-A&value=a%0d%0ab", null).header("X-A"));
            Answer first = request(bare, "GET", "/session?user=anonymous", null);
            Answer login = request(bare, "GET", "/session?user=bob", null, "Cookie", first.session());
            assertEquals(first.body.split(" ")[1], login.body.split(" ")[1]);
            assertTrue(event(dir, "fixation").contains("act=detect"), event(dir, "fixation"));
        }
    }

    @Test
    void strictXssRefusesFormattingAndNewResponseAnswersWithReducedMetadata() throws Exception {
        Path dir = Files.createDirectory(temp.resolve("reduced"));
        try (AppServer reduced = serve(dir, "-Dcom.obnonex.ReduceTaintMetadata=true", RULES[0], "rule http \"strict\"",
                "input http", "feature xss", "xss policy=strict", "uri \"/echo\"", "action protect", "end",
                "rule sql \"sql\"", "input http", "vendor any", "injection successful-attempt",
                "action protect on http-response new-response code=403", "end")) {
            assertFalse(request(reduced, "GET", "/echo?text=%3Cb%3Ebob%3C/b%3E", null).body.contains("bob"));
            assertEquals(403, request(reduced, "GET", "/sql?id=1+OR+1=1", null).status);
        }
    }
}
