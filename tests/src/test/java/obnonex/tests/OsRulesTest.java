package obnonex.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * filesystem, process, library, socket and dns rules on stubs/app, served from a folder that holds
 * b.txt and secret/a.txt; each endpoint runs the operation with the request's parameters (/dns in a
 * record). The checks read the answers and the CEF events of the log.
 */
class OsRulesTest {
    @TempDir
    static File dir;

    private static ServerSocket allowed;
    private static ServerSocket denied;
    private static int deniedBind;
    private static AppServer app;

    @BeforeAll
    static void serve() throws Exception {
        Files.write(new File(dir, "b.txt").toPath(), "open".getBytes(StandardCharsets.UTF_8));
        new File(dir, "secret").mkdir();
        Files.write(new File(dir, "secret/a.txt").toPath(), "hidden".getBytes(StandardCharsets.UTF_8));
        allowed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        denied = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deniedBind = free.getLocalPort();
        }
        String secret = new File(dir, "secret").getAbsolutePath() + "/";
        Files.write(new File(dir, "rules.armr").toPath(), Arrays.asList("app \"host\" version 1 armr 2.8",
                "rule filesystem \"secret reads\"", "operation read", "path \"" + secret + "\"", "action protect severity high", "end",
                "rule filesystem \"secret writes\"", "operation write", "path \"" + secret + "\"", "action protect severity high", "end",
                "rule filesystem \"traversal\"", "input http", "operation read", "traversal relative", "action protect", "end",
                "rule process \"no cat\"", "path \"/usr/bin/cat\", \"/bin/cat\"", "action protect", "end",
                "rule library \"listed libraries\"", "path \"/nowhere/*.so\"", "action allow", "end",
                "rule socket \"denied port\"", "operation connect client", "server 127.0.0.1 port " + denied.getLocalPort(), "action protect", "end",
                "rule socket \"denied bind\"", "operation bind server", "server 0.0.0.0 port " + deniedBind, "action protect", "end",
                "rule socket \"upgrade\"", "operation accept server", "server 0.0.0.0", "action protect on connection upgrade-tls", "end",
                "rule dns \"denied name\"", "lookup denied.example.com", "action protect", "end",
                "rule dns \"denied address\"", "lookup 127.0.0.2", "action protect", "end"), StandardCharsets.UTF_8);
        new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore", "ks.p12",
                "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost").directory(dir).inheritIO().start().waitFor();
        app = AppServer.start(dir, "-Dcom.obnonex.rules.local=rules.armr", "-Dcom.obnonex.log.file=events.log",
                "-Djavax.net.ssl.keyStore=ks.p12", "-Djavax.net.ssl.keyStorePassword=secret");
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        allowed.close();
        denied.close();
    }

    /** The first CEF event of the rule and type, "" when there is none. */
    private static String event(String rule, String type) throws IOException {
        for (String line : Files.readAllLines(new File(dir, "events.log").toPath(), StandardCharsets.UTF_8)) {
            if (line.contains("|" + rule + "|" + type + "|")) {
                return line;
            }
        }
        return "";
    }

    private static String path(String name) {
        return new File(dir, name).getAbsolutePath();
    }

    @Test
    void readingAProtectedFileFails() throws Exception {
        assertEquals("java.io.IOException: Cannot read " + path("secret/a.txt"), app.get("/read?path=secret/a.txt").trim());
        assertEquals("open", app.get("/read?path=b.txt").trim());
        assertEquals("java.io.IOException: Cannot read " + path("secret/a.txt"), app.get("/lines?path=secret/a.txt").trim());
        String event = event("secret reads", "Execute Rule");
        assertTrue(event.contains("act=protect msg=READ operation") && event.contains("path=" + path("secret/a.txt")), event);
    }

    @Test
    void writingAProtectedFileFails() throws Exception {
        assertEquals("java.io.IOException: Cannot write " + path("secret/w.txt"), app.get("/write?path=secret/w.txt&text=x").trim());
        assertEquals("wrote 1 bytes to w.txt", app.get("/write?path=w.txt&text=x").trim());
        assertTrue(event("secret writes", "Execute Rule").contains("act=protect msg=WRITE operation"));
    }

    @Test
    void aParentStepFromTheRequestIsRefused() throws Exception {
        assertEquals("java.io.IOException: Cannot read " + path("x/../b.txt"), app.get("/read?path=x/../b.txt").trim());
        assertTrue(event("traversal", "Execute Rule").contains("act=protect msg=PROTECT [x/../b.txt]"));
    }

    @Test
    void runningAProtectedProgramFails() throws Exception {
        assertEquals("java.io.IOException: Cannot run program \"/usr/bin/cat\"", app.get("/exec?cmd=cat&cmd=b.txt").trim());
        assertEquals("hi\nexit 0", app.get("/exec?cmd=echo&cmd=hi").trim());
        String event = event("no cat", "Execute Rule");
        assertTrue(event.contains("act=protect msg=PROTECT [/usr/bin/cat]") && event.contains("commandLine=cat b.txt"), event);
    }

    @Test
    void aLibraryNotOnTheAllowListIsRefused() throws Exception {
        String answer = app.get("/library?name=zip");
        assertTrue(answer.contains("Can't load library: "), answer);
        String log = new String(Files.readAllBytes(new File(dir, "events.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("libzip.so is not on the whitelist|Execute Rule|High|"), log);
    }

    @Test
    void connectingToADeniedPortFails() throws Exception {
        int port = denied.getLocalPort();
        assertEquals("java.net.SocketException: Permission denied: connect 127.0.0.1:" + port, app.get("/connect?host=127.0.0.1&port=" + port).trim());
        assertEquals("connected to /127.0.0.1:" + allowed.getLocalPort(), app.get("/connect?host=127.0.0.1&port=" + allowed.getLocalPort()).trim());
        assertTrue(event("denied port", "Execute Rule").contains("act=protect msg=PROTECT [127.0.0.1:" + port + "]"));
    }

    @Test
    void bindingADeniedServerPortFails() throws Exception {
        assertTrue(app.get("/bind?port=" + deniedBind).startsWith("java.net.BindException: Permission denied: bind"));
        assertTrue(event("denied bind", "Execute Rule").contains("localPort=" + deniedBind));
    }

    @Test
    void anUpgradeRuleTurnsATlsClientToTlsAndLeavesAPlainOnePlain() throws Exception {
        assertEquals("accepted TLS: hi", accept(true));
        assertEquals("accepted plain: hi", accept(false));
        assertTrue(event("upgrade", "Execute Rule").contains("act=protect msg=PROTECT [127.0.0.1:"));
    }

    /** The app's answer to /accept once a client, TLS or plain, has sent it "hi" and read the echo. */
    private static String accept(boolean tls) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        FutureTask<String> answer = new FutureTask<>(() -> app.get("/accept?port=" + port));
        new Thread(answer).start();
        Socket socket = null;
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        if (tls) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(dir, "ks.p12"))) {
                keys.load(in, "secret".toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            socket = context.getSocketFactory().createSocket(socket, "localhost", port, true);
        }
        try (Socket client = socket) {
            client.getOutputStream().write("hi\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("echo hi", new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine());
        }
        return answer.get(30, TimeUnit.SECONDS).trim();
    }

    @Test
    void aDeniedNameDoesNotResolve() throws Exception {
        assertEquals("java.net.UnknownHostException: denied.example.com: Name or service not known", app.get("/dns?host=denied.example.com").trim());
        assertEquals("127.0.0.1", app.get("/dns?host=localhost").trim());
        // an address literal is refused only by the hook at the call, which the record must have
        assertEquals("java.net.UnknownHostException: 127.0.0.2: Name or service not known", app.get("/dns?host=127.0.0.2").trim());
        assertTrue(event("denied name", "Execute Rule").contains("hostname=denied.example.com"));
    }
}
