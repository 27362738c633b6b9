/*
 * The application the agent protects in runs and tests: a stand-in, not product code. One servlet whose
 * endpoints (by path, any method) do plainly what the agent's HTTP and other rules guard:
 *   /sql?id=<n> | /sql?name=<s>     string-built SQL query on H2, rows as "id name" lines
 *   /echo?text=<s>                  the text echoed into an HTML page that holds a form posting back here
 *   /redirect?to=<url>              sendRedirect to the location
 *   /read?path=<p>                  the file's content
 *   /lines?path=<p>                 the file's lines, read with Files.lines (a FileChannel on Java 17)
 *   /write?path=<p>&text=<s>        writes the text to the file
 *   /exec?cmd=<c>[&cmd=<arg>...]    runs the command, its output and exit code
 *   /connect?host=<h>&port=<n>      connects a socket and closes it
 *   /bind?port=<n>                  binds a server socket on loopback and closes it
 *   /accept?port=<n>                accepts one connection on loopback, echoes a line; plain or TLS
 *   /dns?host=<h>                   the host's addresses, looked up in a record (a Java 16+ class file)
 *   /library?name=<n>               System.loadLibrary
 *   /deserialize (body)             ObjectInputStream.readObject of the body
 *   /xmldecoder (body)              XMLDecoder.readObject of the body
 *   /xml (body)                     DOM parse of the body (JDK default parser, InputSource)
 *   /upload (multipart body)        reads the body with ServletInputStream.readLine, lists the parts
 *   /cookie?name=<n>&value=<v>      adds the cookie
 *   /header?name=<n>&value=<v>      sets the response header
 *   /session[?user=<u>]             logs the user in to the session (or shows it): session id and user
 * Answers are text/plain (but /echo); a missing parameter answers 400, an exception 500 with its text, an
 * unknown path 404.
 */
package app;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AppServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain;charset=utf-8");
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        String text;
        try {
            text = handle(path, request, response);
            if (text == null) {
                response.setStatus(404);
                text = "no endpoint " + path;
            }
        } catch (App.UsageError e) {
            response.setStatus(400);
            text = e.getMessage();
        } catch (Exception | UnsatisfiedLinkError e) {
            response.setStatus(500);
            text = e.toString();
        }
        if (!response.isCommitted()) {
            response.getWriter().println(text);
        }
    }

    /** The endpoint's answer, or null for an unknown path. */
    private String handle(String path, HttpServletRequest request, HttpServletResponse response) throws Exception {
        switch (path) {
            case "/sql":
                String id = request.getParameter("id");
                return id != null ? App.query(id, null) : App.query(null, param(request, "name"));
            case "/echo":
                String text = param(request, "text");
                response.setContentType("text/html;charset=utf-8");
                return "<html><body><p>Hello " + text + "</p>"
                        + "<form method=\"post\" action=\"/echo\"><input name=\"text\"><input type=\"submit\"></form>"
                        + "</body></html>";
            case "/redirect":
                response.sendRedirect(param(request, "to"));
                return "";
            case "/read":
                return App.read(param(request, "path"));
            case "/lines":
                try (Stream<String> lines = Files.lines(Paths.get(param(request, "path")))) {
                    return String.join("\n", lines.toList());
                }
            case "/write":
                return App.write(param(request, "path"), param(request, "text"));
            case "/exec":
                param(request, "cmd");
                return App.exec(request.getParameterValues("cmd"));
            case "/connect":
                return App.connect(param(request, "host"), param(request, "port"));
            case "/bind":
                return App.bind(param(request, "port"));
            case "/accept":
                return App.accept(param(request, "port"));
            case "/dns":
                return new Lookup(param(request, "host")).addresses();
            case "/library":
                return App.loadLibrary(param(request, "name"));
            case "/deserialize":
                return App.deserialize(request.getInputStream());
            case "/xmldecoder":
                return App.decodeXml(request.getInputStream());
            case "/xml":
                return App.parseXml(request.getInputStream());
            case "/upload":
                return upload(request.getInputStream());
            case "/cookie":
                response.addCookie(new Cookie(param(request, "name"), param(request, "value")));
                return "cookie set";
            case "/header":
                response.setHeader(param(request, "name"), param(request, "value"));
                return "header set";
            case "/session":
                return session(request);
            default:
                return null;
        }
    }

    /**
     * Reads the whole body line by line into one buffer (each line at the offset where the last one
     * ended) and lists the parts' Content-Disposition lines.
     */
    private static String upload(ServletInputStream in) throws IOException {
        byte[] body = new byte[1024];
        int length = 0;
        int lines = 0;
        for (int n; (n = in.readLine(body, length, body.length - length)) > 0; lines++) {
            length += n;
            if (length == body.length) {
                body = Arrays.copyOf(body, body.length * 2);
            }
        }
        StringBuilder parts = new StringBuilder("read " + lines + " lines, " + length + " bytes\n");
        for (String line : new String(body, 0, length, StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.regionMatches(true, 0, "Content-Disposition:", 0, 20)) {
                parts.append(line).append('\n');
            }
        }
        return parts.toString();
    }

    private static String session(HttpServletRequest request) {
        String user = request.getParameter("user");
        HttpSession session = request.getSession(user != null);
        if (session == null) {
            return "no session";
        }
        if (user != null) {
            session.setAttribute("user", user);
        }
        return "session " + session.getId() + " user " + session.getAttribute("user");
    }

    private static String param(HttpServletRequest request, String name) throws App.UsageError {
        String value = request.getParameter(name);
        if (value == null) {
            throw new App.UsageError("missing parameter " + name);
        }
        return value;
    }

    /** The lookup of /dns, in a record: records get the agent's hooks too. */
    record Lookup(String host) {
        String addresses() throws IOException {
            StringBuilder addresses = new StringBuilder();
            for (InetAddress address : InetAddress.getAllByName(host)) {
                addresses.append(address.getHostAddress()).append('\n');
            }
            return addresses.toString();
        }
    }
}
