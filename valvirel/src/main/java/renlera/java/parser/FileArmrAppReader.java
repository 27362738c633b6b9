package renlera.java.parser;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.api.core.ArmrVersion;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;
import renlera.api.socket.ArmrSocketType;
import renlera.impl.ArmrNamedValueImpl;
import renlera.impl.apiprotect.ArmrApiFilterImpl;
import renlera.impl.core.ArmrActionImpl;
import renlera.impl.core.ArmrActionWithAttributeImpl;
import renlera.impl.core.ArmrAppImpl;
import renlera.impl.core.ArmrCodeImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.dns.ArmrDnsImpl;
import renlera.impl.filesystem.ArmrFileSystemImpl;
import renlera.impl.http.ArmrHttpImpl;
import renlera.impl.library.ArmrLibraryImpl;
import renlera.impl.marshal.ArmrMarshalImpl;
import renlera.impl.patch.ArmrPatchImpl;
import renlera.impl.process.ArmrProcessImpl;
import renlera.impl.sanitization.ArmrSanitizationImpl;
import renlera.impl.socket.ArmrSocketImpl;
import renlera.impl.sql.ArmrSqlImpl;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.builder.ArmrMetadataBuilder;
import renlera.java.builder.ArmrUndeterminedBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static renlera.java.ArmrPrimitives.newArmrBoolean;
import static renlera.java.ArmrPrimitives.newArmrConstant;
import static renlera.java.ArmrPrimitives.newArmrInteger;
import static renlera.java.ArmrPrimitives.newArmrList;
import static renlera.java.ArmrPrimitives.newArmrString;
import static renlera.java.ArmrPrimitives.newArmrVersion;

/**
 * Reads the apps of .armr files, in the order of the files (the syntax is in the README).
 * <p>
 * The reader keeps its place: a bad app, or text outside any app, makes readApps() throw
 * InvalidArmrSyntaxError (grammar) or InvalidArmrAppException (values) naming file:line, after
 * moving past it to the next app line. The next call goes on from there and keeps the apps read
 * before, so calling readApps() until it returns gives every good app, and no error comes twice.
 */
public class FileArmrAppReader {

    private static final Pattern APP_LINE = Pattern.compile("\\s*app\\s+\".*");
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final Pattern VERSION = Pattern.compile("\\d{1,4}\\.\\d{1,4}");
    private static final ArmrList ANY_OS = newArmrList(ArmrGeneralConstants.ANY_KEY);
    private static final List<ArmrRuleType> WITH_INPUTS = Arrays.asList(ArmrRuleType.DNS, ArmrRuleType.FILESYSTEM,
            ArmrRuleType.HTTP, ArmrRuleType.PROCESS, ArmrRuleType.SOCKET, ArmrRuleType.SQL);
    private static final List<ArmrRuleType> WITH_API_FILTER = Arrays.asList(ArmrRuleType.DNS, ArmrRuleType.FILESYSTEM,
            ArmrRuleType.PROCESS, ArmrRuleType.SOCKET);

    private final List<File> files;
    private final List<ArmrApp> apps = new ArrayList<ArmrApp>();
    private int fileIndex;
    /**
     * The lines of the current file; null until it is read.
     */
    private List<String> lines;
    private int lineIndex;

    public FileArmrAppReader(List<File> files) {
        this.files = files;
    }

    public Collection<ArmrApp> readApps() throws IOException, InvalidArmrAppException {
        for (; fileIndex < files.size(); fileIndex++, lines = null) {
            if (lines == null) {
                lines = Arrays.asList(new String(Files.readAllBytes(files.get(fileIndex).toPath()), StandardCharsets.UTF_8).split("\r\n|\r|\n", -1));
                lineIndex = 0;
            }
            while (lineIndex < lines.size()) {
                int appLineIndex = lineIndex;
                try {
                    readApp();
                } catch (InvalidArmrAppException e) {
                    skipPast(appLineIndex);
                    throw e;
                } catch (InvalidArmrSyntaxError e) {
                    skipPast(appLineIndex);
                    throw e;
                }
            }
        }
        return new ArrayList<ArmrApp>(apps);
    }

    /**
     * Moves to the next app line after the one the bad app started at, and at least past the line
     * the error was found at, unless that is itself the next app line.
     */
    private void skipPast(int appLineIndex) {
        lineIndex = Math.max(lineIndex, appLineIndex + 1);
        while (lineIndex < lines.size() && !APP_LINE.matcher(lines.get(lineIndex)).matches()) {
            lineIndex++;
        }
    }

    /**
     * The enum constant a word of the syntax stands for (its name in lower case, with '-' for
     * '_'), or null.
     */
    private static <E extends Enum<E>> E constant(Class<E> type, String word) {
        try {
            return Enum.valueOf(type, word.replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isBlank(String line) {
        String trimmed = line.trim();
        return trimmed.isEmpty() || trimmed.startsWith("#");
    }

    /**
     * Reads one app, or skips one blank line. An app runs up to the next app line or the end of
     * the file; its metadata lines come before its rules.
     */
    private void readApp() throws InvalidArmrAppException {
        if (isBlank(lines.get(lineIndex))) {
            lineIndex++;
            return;
        }
        Line header = new Line();
        if (!"app".equals(header.keyword)) {
            throw header.syntax("an app line is expected");
        }
        ArmrString name = header.string();
        header.expect("version");
        ArmrInteger version = newArmrInteger(header.integer());
        header.expect("armr");
        ArmrVersion requiredVersion = header.version();
        header.end();

        StringBuilder headerText = new StringBuilder(header.text);
        ArmrMetadataBuilder metadata = new ArmrMetadataBuilder();
        Set<String> metadataKeys = new HashSet<String>();
        List<ArmrRuleImpl> rules = new ArrayList<ArmrRuleImpl>();
        for (lineIndex++; lineIndex < lines.size() && !APP_LINE.matcher(lines.get(lineIndex)).matches(); ) {
            if (isBlank(lines.get(lineIndex))) {
                lineIndex++;
                continue;
            }
            Line line = new Line();
            if ("meta".equals(line.keyword) && rules.isEmpty()) {
                line.addMetadata(metadata, metadataKeys);
                headerText.append('\n').append(line.text);
                lineIndex++;
            } else if ("rule".equals(line.keyword)) {
                rules.add(readRule(line));
            } else {
                throw line.syntax("a rule line is expected");
            }
        }

        ArmrAppImpl app = new ArmrAppImpl(headerText.toString(), name, version, requiredVersion, metadata.createArmrObject());
        for (ArmrRuleImpl rule : rules) {
            rule.app = app;
            app.addRule(rule);
        }
        apps.add(app);
    }

    /**
     * Reads the lines of a rule up to its end line and builds the rule.
     */
    private ArmrRuleImpl readRule(Line header) throws InvalidArmrAppException {
        ArmrRuleType ruleType = header.choice(ArmrRuleType.class);
        ArmrString name = header.string();
        header.end();

        StringBuilder text = new StringBuilder(header.text);
        ArmrMetadataBuilder metadata = new ArmrMetadataBuilder();
        Set<String> metadataKeys = new HashSet<String>();
        Map<String, Line> ruleLines = new LinkedHashMap<String, Line>();
        while (true) {
            lineIndex++;
            if (lineIndex == lines.size() || APP_LINE.matcher(lines.get(lineIndex)).matches()) {
                throw header.syntax("the rule has no end line");
            }
            if (isBlank(lines.get(lineIndex))) {
                continue;
            }
            Line line = new Line();
            text.append('\n').append(line.text);
            if ("end".equals(line.keyword)) {
                line.end();
                lineIndex++;
                break;
            } else if ("rule".equals(line.keyword)) {
                throw header.syntax("the rule has no end line");
            } else if ("meta".equals(line.keyword)) {
                line.addMetadata(metadata, metadataKeys);
            } else if (ruleLines.put(line.keyword, line) != null) {
                throw line.invalid("a second '" + line.keyword + "' line");
            } else if ("code".equals(line.keyword)) {
                line.readCode(text);
            }
        }

        ArmrRuleImpl rule = new RuleBuilder(ruleType, header, ruleLines).rule;
        rule.text = text.toString();
        rule.ruleName = name;
        rule.metadata = metadata.createArmrObject();
        if (!ruleLines.isEmpty()) {
            Line unknown = ruleLines.values().iterator().next();
            throw unknown.syntax("'" + unknown.keyword + "' is not a line of " + header.words[1] + " rules");
        }
        return rule;
    }

    /**
     * Builds a rule from its lines; each line taken is removed from the map, so the lines left are
     * unknown to the rule type.
     */
    private static final class RuleBuilder {
        final Map<String, Line> lines;
        final ArmrRuleImpl rule;

        RuleBuilder(ArmrRuleType ruleType, Line header, Map<String, Line> lines) throws InvalidArmrAppException {
            this.lines = lines;
            ArmrList targetOSList = lines.containsKey("os") ? list("os") : ANY_OS;
            Line inputs = WITH_INPUTS.contains(ruleType) ? lines.remove("input") : null;
            ArmrList dataInputs = inputs == null ? ArmrList.EMPTY : inputs.inputs();
            Line api = WITH_API_FILTER.contains(ruleType) ? lines.remove("api") : null;
            ArmrAction action = ruleType == ArmrRuleType.PATCH ? null : required(header, "action").action();

            switch (ruleType) {
                case SOCKET: rule = socket(header); break;
                case SQL: rule = sql(header); break;
                case HTTP: rule = http(header, action, dataInputs); break;
                case FILESYSTEM: rule = fileSystem(header); break;
                case PROCESS:
                    ArmrProcessImpl process = new ArmrProcessImpl();
                    process.processList = list("path");
                    rule = process;
                    break;
                case LIBRARY:
                    ArmrLibraryImpl library = new ArmrLibraryImpl();
                    library.libraryList = list("path");
                    rule = library;
                    break;
                case DNS:
                    ArmrDnsImpl dns = new ArmrDnsImpl();
                    Line line = required(header, "lookup");
                    dns.lookupTarget = line.accept("any") ? null : newArmrString(line.value().toString());
                    line.end();
                    rule = dns;
                    break;
                case MARSHAL: rule = marshal(); break;
                case SANITIZATION: rule = sanitization(); break;
                default: rule = patch(header); break;
            }
            rule.targetOSList = targetOSList;
            rule.dataInputs = dataInputs;
            rule.action = action;
            if (api != null) {
                rule.apiFilter = new ArmrApiFilterImpl(api.accept("any") ? ArmrList.EMPTY : api.list());
                api.end();
            }
        }

        private Line required(Line header, String keyword) throws InvalidArmrAppException {
            Line line = lines.remove(keyword);
            if (line == null) {
                throw header.invalid("the rule needs a '" + keyword + "' line");
            }
            return line;
        }

        /**
         * The values of an optional line that is a list; empty when the line is absent.
         */
        private ArmrList list(String keyword) throws InvalidArmrAppException {
            Line line = lines.remove(keyword);
            return line == null ? ArmrList.EMPTY : line.listToEnd();
        }

        private ArmrRuleImpl socket(Line header) throws InvalidArmrAppException {
            Line line = required(header, "operation");
            ArmrConstant name = newArmrConstant(line.oneOf("accept", "bind", "connect"));
            Set<String> sockets = line.flags("client", "server");
            line.end();
            ArmrSocketImpl.Operation operation = new ArmrSocketImpl.Operation(name, newArmrBoolean(sockets.contains("server")),
                    newArmrBoolean(sockets.contains("client")));
            for (ArmrSocketType socketType : ArmrSocketType.values()) {
                line = lines.remove(socketType.name().toLowerCase(Locale.ROOT));
                if (line != null) {
                    String address = line.value().toString();
                    ArmrString text = newArmrString(address);
                    int[] ports = { 0, 0 };
                    if (line.accept("port")) {
                        String[] range = line.word().split("-", 2);
                        for (int i = 0; i < ports.length; i++) {
                            ports[i] = line.number(range[Math.min(i, range.length - 1)]);
                            if (ports[i] > 65535) {
                                throw line.invalid("port " + ports[i] + " is out of the range 0-65535");
                            }
                        }
                    }
                    line.end();
                    boolean isIp = IPV4.matcher(address).matches();
                    operation.setTarget(socketType, new ArmrSocketImpl.Address(isIp ? text : null, isIp ? null : text),
                            newArmrInteger(ports[0]), newArmrInteger(ports[1]));
                }
            }
            ArmrSocketImpl socket = new ArmrSocketImpl();
            socket.socketOperation = operation;
            return socket;
        }

        private ArmrRuleImpl sql(Line header) throws InvalidArmrAppException {
            Line line = required(header, "vendor");
            ArmrSqlImpl sql = new ArmrSqlImpl();
            ArmrConstant vendor = newArmrConstant(line.oneOf("any", "mysql", "postgresql", "oracle", "sqlserver", "h2"));
            List<ArmrObject> options = new ArrayList<ArmrObject>();
            while (!"any".equals(vendor.toString()) && line.more()) {
                options.add(line.value());
            }
            line.end();
            sql.vendor = new ArmrSqlImpl.Vendor(vendor, newArmrList(options.toArray(new ArmrObject[0])));

            line = required(header, "injection");
            Set<String> attempts = line.flags("successful-attempt", "failed-attempt");
            sql.sqlInjectionType = new ArmrSqlImpl.Injection(newArmrBoolean(attempts.contains("successful-attempt")),
                    newArmrBoolean(attempts.contains("failed-attempt")), line.namedValues());
            return sql;
        }

        private ArmrRuleImpl http(Line header, ArmrAction action, ArmrList dataInputs) throws InvalidArmrAppException {
            ArmrHttpImpl http = new ArmrHttpImpl();
            Line line = required(header, "feature");
            http.securityFeature = line.choice(ArmrHttpFeaturePattern.class);
            line.end();
            http.uriValues = list("uri");
            http.xssConfiguration = new ArmrHttpImpl.Xss(ArmrList.EMPTY);
            http.openRedirectConfiguration = new ArmrHttpImpl.OpenRedirect(ArmrList.EMPTY, ArmrBoolean.FALSE);
            http.inputValidation = new ArmrHttpImpl.InputValidation(null, ArmrList.EMPTY, ArmrList.EMPTY, null);
            switch (http.securityFeature) {
                case INPUT_VALIDATION:
                    ArmrConstant inputType = null;
                    ArmrList inputNames = ArmrList.EMPTY;
                    line = lines.remove("validate");
                    if (line != null) {
                        inputType = newArmrConstant(line.oneOf("parameter", "header", "cookie", "method"));
                        inputNames = line.more() ? line.list() : ArmrList.EMPTY;
                        line.end();
                    }
                    line = lines.remove("match");
                    ArmrList matchers = line == null ? ArmrList.EMPTY : line.matchers();
                    line = lines.remove("regex");
                    ArmrString regex = null;
                    if (line != null) {
                        regex = line.string();
                        line.end();
                    }
                    http.inputValidation = new ArmrHttpImpl.InputValidation(inputType, inputNames, matchers, regex);
                    break;
                case XSS:
                    line = lines.remove("xss");
                    if (line != null) {
                        ArmrList config = line.namedValues();
                        for (ArmrObjectIterator it = config.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
                            ArmrNamedValue value = (ArmrNamedValue) it.next();
                            String key = value.getName().toString();
                            if (!"policy".equals(key) && !("exclude".equals(key) && value.getArmrObject() instanceof ArmrList)) {
                                throw line.invalid("xss takes policy=<word> and exclude=[<uri>, ...], not " + value);
                            }
                        }
                        http.xssConfiguration = new ArmrHttpImpl.Xss(config);
                    }
                    break;
                case CSRF:
                    line = required(header, "csrf");
                    http.csrfConfiguration = new ArmrHttpImpl.Csrf(newArmrConstant(line.oneOf("same-origin", "synchronized-tokens")), line.namedValues());
                    break;
                case OPEN_REDIRECT:
                    if (dataInputs.isEmpty() == ArmrBoolean.TRUE) {
                        throw header.invalid("an open-redirect rule needs an 'input' line");
                    }
                    line = lines.remove("redirect");
                    if (line != null) {
                        ArmrList hosts = line.more() && !"exclude-subdomains".equals(line.peek()) ? line.list() : ArmrList.EMPTY;
                        http.openRedirectConfiguration = new ArmrHttpImpl.OpenRedirect(hosts, newArmrBoolean(line.accept("exclude-subdomains")));
                        line.end();
                    }
                    break;
                case RESPONSE_HEADER_INJECTION:
                    line = required(header, "injection");
                    http.injectionType = line.choice(ArmrHttpInjectionType.class);
                    line.end();
                    break;
                case SET_HEADERS:
                    if (!(action instanceof ArmrActionWithAttributeImpl)) {
                        throw header.invalid("a set-headers rule needs 'on http-response set-header <name>=<value> ...' in its action");
                    }
                    break;
                default:
                    break;
            }
            return http;
        }

        private ArmrRuleImpl fileSystem(Line header) throws InvalidArmrAppException {
            ArmrFileSystemImpl fileSystem = new ArmrFileSystemImpl();
            Line line = required(header, "operation");
            fileSystem.operation = line.choice(ArmrFileSystemOperation.class);
            line.end();
            fileSystem.paths = list("path");
            Set<String> traversal = words("traversal", "absolute", "relative");
            fileSystem.onPathTraversalAbsolute = newArmrBoolean(traversal.contains("absolute"));
            fileSystem.onPathTraversalRelative = newArmrBoolean(traversal.contains("relative"));
            return fileSystem;
        }

        private ArmrRuleImpl marshal() throws InvalidArmrAppException {
            ArmrMarshalImpl marshal = new ArmrMarshalImpl();
            marshal.deserializeTypes = list("deserialize");
            Set<String> harden = words("harden", "rce", "dos");
            marshal.onRemoteCodeExecution = newArmrBoolean(harden.contains("rce"));
            marshal.onDenialOfService = newArmrBoolean(harden.contains("dos"));
            Line line = lines.remove("xxe");
            if (line != null) {
                ArmrList uris = ArmrList.EMPTY;
                int[] limits = { 0, 0 };
                while (line.more()) {
                    String option = line.oneOf("uri", "reference-limit", "expansion-limit");
                    if ("uri".equals(option)) {
                        uris = line.list();
                    } else {
                        limits["reference-limit".equals(option) ? 0 : 1] = line.integer();
                    }
                }
                marshal.externalXmlEntityConfig = new ArmrMarshalImpl.Xxe(uris, newArmrInteger(limits[0]), newArmrInteger(limits[1]));
            }
            return marshal;
        }

        private ArmrRuleImpl sanitization() throws InvalidArmrAppException {
            ArmrSanitizationImpl sanitization = new ArmrSanitizationImpl();
            sanitization.uriPaths = list("uri");
            Line line = lines.remove("ignore");
            sanitization.ignore = line == null ? null : new ArmrSanitizationImpl.Ignore(line.listToEnd());
            Set<String> undetermined = words("undetermined", "safe", "log");
            sanitization.undetermined = new ArmrUndeterminedBuilder().setIsSafe(newArmrBoolean(undetermined.contains("safe")))
                    .setShouldLog(newArmrBoolean(undetermined.contains("log"))).createArmrObject();
            return sanitization;
        }

        private ArmrRuleImpl patch(Line header) throws InvalidArmrAppException {
            ArmrPatchImpl patch = new ArmrPatchImpl();
            Line line = required(header, "function");
            String function = line.value().toString();
            line.end();
            int dotIndex = function.indexOf('.');
            if (dotIndex < 0 || function.indexOf('(', dotIndex) < 0) {
                throw line.invalid("the function must read <package/Class>.<method>(<descriptor>)");
            }
            patch.function = new ArmrPatchImpl.Function(newArmrString(function));
            line = required(header, "location");
            String location = line.oneOf("entry", "exit", "line");
            patch.location = new ArmrPatchImpl.Location("line".equals(location) ? "line " + line.integer() : location);
            line.end();
            line = lines.remove("code");
            patch.code = line == null ? null : line.code;
            return patch;
        }

        /**
         * The words of an optional line of flags.
         */
        private Set<String> words(String keyword, String... allowed) throws InvalidArmrAppException {
            Line line = lines.remove(keyword);
            if (line == null) {
                return new HashSet<String>();
            }
            Set<String> words = line.flags(allowed);
            line.end();
            return words;
        }
    }

    /**
     * The current line, cut into words: bare words, quoted strings (kept with their opening
     * quote) and the signs , = [ ]. A '#' outside a string starts a comment.
     */
    private final class Line {
        final File file = files.get(fileIndex);
        final int number = lineIndex + 1;
        final String text = lines.get(lineIndex).trim();
        final String[] words;
        final String keyword;
        int next = 1;
        ArmrCodeImpl code;

        Line() {
            List<String> words = new ArrayList<String>();
            for (int i = 0; i < text.length(); ) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '#') {
                    break;
                } else if (",=[]".indexOf(c) >= 0) {
                    words.add(String.valueOf(c));
                    i++;
                } else if (c == '"') {
                    StringBuilder string = new StringBuilder("\"");
                    for (i++; i < text.length() && text.charAt(i) != '"'; i++) {
                        if (text.startsWith("\\\"", i) || text.startsWith("\\\\", i)) {
                            i++;
                        }
                        string.append(text.charAt(i));
                    }
                    if (i++ == text.length()) {
                        throw syntax("the string has no closing quote");
                    }
                    words.add(string.toString());
                } else {
                    int start = i;
                    while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && ",=[]\"#".indexOf(text.charAt(i)) < 0) {
                        i++;
                    }
                    words.add(text.substring(start, i));
                }
            }
            this.words = words.toArray(new String[0]);
            this.keyword = this.words[0];
            if (!isWord(keyword)) {
                throw syntax("a line starts with a word");
            }
        }

        InvalidArmrSyntaxError syntax(String message) {
            return new InvalidArmrSyntaxError(file.getPath() + ":" + number + ": " + message);
        }

        InvalidArmrAppException invalid(String message) {
            return new InvalidArmrAppException(file.getPath() + ":" + number + ": " + message);
        }

        boolean isWord(String word) {
            return word != null && word.charAt(0) != '"' && ",=[]".indexOf(word) < 0;
        }

        boolean more() {
            return next < words.length;
        }

        String peek() {
            return more() ? words[next] : null;
        }

        boolean accept(String word) {
            if (word.equals(peek())) {
                next++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw syntax("'" + word + "' is expected");
            }
        }

        void end() {
            if (more()) {
                throw syntax("'" + words[next] + "' is not expected");
            }
        }

        String word() {
            if (!isWord(peek())) {
                throw syntax(more() ? "a word is expected instead of " + words[next] : "a word is expected at the end");
            }
            return words[next++];
        }

        ArmrString string() {
            String word = peek();
            if (word == null || word.charAt(0) != '"') {
                throw syntax("a quoted string is expected");
            }
            next++;
            return newArmrString(word.substring(1));
        }

        int number(String word) throws InvalidArmrAppException {
            if (!word.matches("\\d{1,9}")) {
                throw invalid("'" + word + "' is not a number");
            }
            return Integer.parseInt(word);
        }

        int integer() throws InvalidArmrAppException {
            return number(word());
        }

        ArmrVersion version() throws InvalidArmrAppException {
            String word = word();
            if (!VERSION.matcher(word).matches()) {
                throw invalid("'" + word + "' is not a version <major>.<minor>");
            }
            String[] parts = word.split("\\.");
            return newArmrVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }

        <E extends Enum<E>> E choice(Class<E> type) throws InvalidArmrAppException {
            String word = word();
            E constant = constant(type, word);
            if (constant == null) {
                throw invalid("unknown word '" + word + "'");
            }
            return constant;
        }

        /**
         * The words that are left on the line before any name=value pair, each one of the allowed.
         */
        Set<String> flags(String... allowed) throws InvalidArmrAppException {
            Set<String> flags = new HashSet<String>();
            while (more() && !isNamedValue()) {
                flags.add(oneOf(allowed));
            }
            return flags;
        }

        String oneOf(String... allowed) throws InvalidArmrAppException {
            String word = word();
            if (!Arrays.asList(allowed).contains(word)) {
                throw invalid("unknown word '" + word + "', expected one of " + Arrays.toString(allowed));
            }
            return word;
        }

        /**
         * Pattern matchers or HTTP methods separated by commas, up to the end of the line.
         */
        ArmrList matchers() throws InvalidArmrAppException {
            List<ArmrObject> matchers = new ArrayList<ArmrObject>();
            do {
                String word = word();
                ArmrObject matcher = constant(ArmrPatternMatcher.class, word);
                if (matcher == null) {
                    matcher = constant(ArmrHttpMethodMatcher.class, word);
                }
                if (matcher == null) {
                    throw invalid("unknown matcher '" + word + "'");
                }
                matchers.add(matcher);
            } while (accept(","));
            end();
            return newArmrList(matchers.toArray(new ArmrObject[0]));
        }

        /**
         * A quoted string, an integer (digits), a list in [ ] or else a constant.
         */
        ArmrObject value() throws InvalidArmrAppException {
            String word = peek();
            if (word != null && word.charAt(0) == '"') {
                return string();
            } else if (accept("[")) {
                if (accept("]")) {
                    return ArmrList.EMPTY;
                }
                ArmrList list = list();
                expect("]");
                return list;
            }
            word = word();
            return word.matches("\\d+") ? newArmrInteger(number(word)) : newArmrConstant(word);
        }

        /**
         * One or more values separated by commas.
         */
        ArmrList list() throws InvalidArmrAppException {
            List<ArmrObject> values = new ArrayList<ArmrObject>();
            do {
                values.add(value());
            } while (accept(","));
            return newArmrList(values.toArray(new ArmrObject[0]));
        }

        ArmrList listToEnd() throws InvalidArmrAppException {
            ArmrList list = list();
            end();
            return list;
        }

        /**
         * Inputs separated by commas, up to the end of the line.
         */
        ArmrList inputs() throws InvalidArmrAppException {
            List<ArmrObject> inputs = new ArrayList<ArmrObject>();
            do {
                inputs.add(choice(ArmrInput.class));
            } while (accept(","));
            end();
            return newArmrList(inputs.toArray(new ArmrObject[0]));
        }

        boolean isNamedValue() {
            return next + 1 < words.length && "=".equals(words[next + 1]);
        }

        /**
         * The name=value pairs up to the end of the line; a name may come once.
         */
        ArmrList namedValues() throws InvalidArmrAppException {
            List<ArmrObject> values = new ArrayList<ArmrObject>();
            Set<String> names = new HashSet<String>();
            while (more()) {
                ArmrConstant name = newArmrConstant(word());
                expect("=");
                if (!names.add(name.toString())) {
                    throw invalid("a second '" + name + "'");
                }
                values.add(new ArmrNamedValueImpl(name, value()));
            }
            return newArmrList(values.toArray(new ArmrObject[0]));
        }

        void addMetadata(ArmrMetadataBuilder metadata, Set<String> keys) throws InvalidArmrAppException {
            ArmrConstant name = newArmrConstant(word());
            expect("=");
            ArmrObject value = value();
            if (!keys.add(name.toString())) {
                throw invalid("a second '" + name + "'");
            }
            metadata.addValue(new ArmrNamedValueImpl(name, value), newArmrBoolean(accept("log")));
            end();
        }

        /**
         * action allow|protect|detect [severity s] [log|nolog] [message "m"] [stacktrace s]
         * [on target attribute name=value ...]
         */
        ArmrAction action() throws InvalidArmrAppException {
            ArmrActionType actionType = choice(ArmrActionType.class);
            ArmrSeverity severity = ArmrSeverity.UNKNOWN;
            ArmrBoolean shouldLog = ArmrBoolean.TRUE;
            ArmrString message = newArmrString("");
            ArmrConstant stacktrace = null;
            Set<String> options = new HashSet<String>();
            while (more()) {
                String option = oneOf("severity", "log", "nolog", "message", "stacktrace", "on");
                if (!options.add(option.replace("nolog", "log"))) {
                    throw invalid("a second '" + option + "'");
                }
                if ("severity".equals(option)) {
                    severity = choice(ArmrSeverity.class);
                } else if ("message".equals(option)) {
                    message = string();
                } else if ("stacktrace".equals(option)) {
                    stacktrace = newArmrConstant(word());
                } else if ("on".equals(option)) {
                    return new ArmrActionWithAttributeImpl(actionType, message, severity, shouldLog, stacktrace,
                            choice(ArmrActionTarget.class), choice(ArmrActionAttribute.class), namedValues());
                } else {
                    shouldLog = newArmrBoolean("log".equals(option));
                }
            }
            return new ArmrActionImpl(actionType, message, severity, shouldLog, stacktrace);
        }

        /**
         * Reads the code block this "code language" line opens, up to its "end code" line; its
         * leading import lines give the imports. The lines go to the rule text too.
         */
        void readCode(StringBuilder ruleText) {
            ArmrConstant language = newArmrConstant(word());
            end();
            List<ArmrObject> imports = new ArrayList<ArmrObject>();
            StringBuilder source = new StringBuilder();
            for (lineIndex++; lineIndex < lines.size() && !"end code".equals(lines.get(lineIndex).trim()); lineIndex++) {
                String line = lines.get(lineIndex);
                ruleText.append('\n').append(line);
                if (source.length() == 0 && line.trim().startsWith("import ")) {
                    imports.add(newArmrString(line.trim().substring("import ".length()).trim()));
                } else {
                    source.append(line).append('\n');
                }
            }
            if (lineIndex == lines.size()) {
                throw syntax("the code block has no 'end code' line");
            }
            ruleText.append("\nend code");
            code = new ArmrCodeImpl(language, newArmrList(imports.toArray(new ArmrObject[0])), newArmrString(source.toString()));
        }
    }
}
