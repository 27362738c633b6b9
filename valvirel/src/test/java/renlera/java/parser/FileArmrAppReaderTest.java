package renlera.java.parser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.http.ArmrHttp;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;
import renlera.api.patch.ArmrPatch;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static renlera.java.ArmrPrimitives.newArmrConstant;
import static renlera.java.ArmrPrimitives.newArmrList;
import static renlera.java.ArmrPrimitives.newArmrString;

class FileArmrAppReaderTest {

    @TempDir
    File dir;

    private File file(String name, String... lines) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    private static List<ArmrRule> rules(ArmrApp app) {
        List<ArmrRule> rules = new ArrayList<ArmrRule>();
        for (ArmrRuleIterator it = app.getRuleIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            rules.add(it.next());
        }
        return rules;
    }

    @Test
    void linesGiveTheRuleValues() throws Exception {
        File file = file("rules.armr",
                "app \"web\" version 3 armr 2.8   # comment",
                "meta owner=\"a \\\"b\\\"\" log",
                "rule socket \"smtp\"",
                "  operation connect client",
                "  input http, database",
                "  server mail.example.com port 25-26",
                "  action protect severity very-high message \"no\" stacktrace full",
                "end",
                "rule http \"ids\"",
                "  os linux, windows",
                "  feature input-validation",
                "  validate parameter \"id\", \"n\"",
                "  match integer-positive, alphanumeric",
                "  action detect on http-response new-response code=403",
                "end",
                "rule http \"methods\"",
                "  feature input-validation",
                "  match GET, POST",
                "  action detect",
                "end",
                "rule patch \"p\"",
                "  function \"com/x/Foo.bar(I)V\"",
                "  location line 12",
                "  code java",
                "    import java.util.List;",
                "    List l;",
                "  end code",
                "end");
        ArmrApp app = new FileArmrAppReader(Arrays.asList(file)).readApps().iterator().next();
        assertEquals(ArmrBoolean.TRUE, app.getMetadata().isLoggable(newArmrConstant("owner")));
        assertEquals("owner=a \"b\"", app.getMetadata().getObjectIterator().next().toString());
        List<ArmrRule> rules = rules(app);

        ArmrSocket socket = (ArmrSocket) rules.get(0);
        ArmrSocketOperation operation = socket.getSocketOperation();
        assertEquals(Arrays.asList("connect", "TRUE", "FALSE", "mail.example.com", "25", "26", "FALSE", "0"),
                Arrays.asList(operation.getOperationName().toString(), operation.onClientSocket().toString(),
                        operation.onServerSocket().toString(), operation.getTargetAddress(ArmrSocketType.SERVER).getHostname().toString(),
                        operation.getTargetFromPort(ArmrSocketType.SERVER).toString(), operation.getTargetToPort(ArmrSocketType.SERVER).toString(),
                        operation.getTargetAddress(ArmrSocketType.CLIENT).hasIpAddress().toString(), operation.getTargetToPort(ArmrSocketType.CLIENT).toString()));
        assertEquals(newArmrList(ArmrInput.HTTP, ArmrInput.DATABASE), socket.getDataInputs());
        assertEquals(newArmrList(newArmrConstant("any")), socket.getTargetOSList());
        assertEquals("VERY_HIGH no full", socket.getAction().getSeverity() + " " + socket.getAction().getLogMessage() + " " + socket.getAction().getStacktrace());

        ArmrHttp ids = (ArmrHttp) rules.get(1);
        assertEquals(newArmrList(newArmrConstant("linux"), newArmrConstant("windows")), ids.getTargetOSList());
        assertEquals("parameter id, n", ids.getInputValidation().getInputType() + " " + ids.getInputValidation().getInputNames());
        assertEquals(newArmrList(ArmrPatternMatcher.INTEGER_POSITIVE, ArmrPatternMatcher.ALPHANUMERIC), ids.getInputValidation().getBuiltInMatchers());
        assertEquals("code=403", ((ArmrActionWithAttribute) ids.getAction()).getConfigMap().toString());
        assertEquals(newArmrList(ArmrHttpMethodMatcher.GET, ArmrHttpMethodMatcher.POST), ((ArmrHttp) rules.get(2)).getInputValidation().getBuiltInMatchers());

        ArmrPatch patch = (ArmrPatch) rules.get(3);
        assertEquals(Arrays.asList("com/x/Foo.bar(I)V", "line 12", "java.util.List;", "    List l;\n"),
                Arrays.asList(patch.getFunction().getFunctionName().toString(), patch.getLocation().toString(),
                        patch.getCode().getImports().toString(), patch.getCode().getSource().toString()));

        // Reading an unchanged file again gives equal apps and rules.
        Collection<ArmrApp> again = new FileArmrAppReader(Arrays.asList(file)).readApps();
        assertEquals(Arrays.asList(app), again);
        assertEquals(rules, rules(again.iterator().next()));
        assertEquals(newArmrString("0.0.0.0"), newArmrConstant("0.0.0.0"));
    }

    @Test
    void badAppsAreSkippedOnceEachAndGoodAppsKept() throws Exception {
        File bad = file("bad.armr",
                "stray line",
                "app \"good1\" version 1 armr 2.8",
                "rule library \"l\"",
                "  path \"/x.so\"",
                "  action allow",
                "end",
                "app \"port\" version 1 armr 2.8",
                "rule socket \"s\"",
                "  operation bind server",
                "  server 0.0.0.0 port 70000",
                "  action protect",
                "end",
                "app \"no end\" version 1 armr 2.8",
                "rule dns \"d\"",
                "  lookup any",
                "  action detect",
                "app \"good2\" version 1 armr 2.8",
                "app \"unknown line\" version 1 armr 2.8",
                "rule dns \"d\"",
                "  lookup any",
                "  path \"/x\"",
                "  action detect",
                "end",
                "app \"redirect\" version 1 armr 2.8",
                "rule http \"r\"",
                "  feature open-redirect",
                "  action detect",
                "end",
                "app \"vendor\" version 1 armr 2.8",
                "rule sql \"q\"",
                "  vendor mysqll",
                "  action detect",
                "end",
                "app \"any option\" version 1 armr 2.8",
                "rule sql \"q\"",
                "  vendor any bogus",
                "  action detect",
                "end");
        File good = file("good.armr", "app \"good3\" version 1 armr 2.7");
        FileArmrAppReader reader = new FileArmrAppReader(Arrays.asList(bad, good));
        List<String> errors = new ArrayList<String>();
        Collection<ArmrApp> apps;
        while (true) {
            try {
                apps = reader.readApps();
                break;
            } catch (Throwable e) {
                errors.add(e.getClass().getSimpleName() + " " + e.getMessage());
            }
        }
        assertEquals(Arrays.asList(
                "InvalidArmrSyntaxError " + bad.getPath() + ":1: an app line is expected",
                "InvalidArmrAppException " + bad.getPath() + ":10: port 70000 is out of the range 0-65535",
                "InvalidArmrSyntaxError " + bad.getPath() + ":14: the rule has no end line",
                "InvalidArmrSyntaxError " + bad.getPath() + ":21: 'path' is not a line of dns rules",
                "InvalidArmrAppException " + bad.getPath() + ":25: an open-redirect rule needs an 'input' line",
                "InvalidArmrAppException " + bad.getPath() + ":31: unknown word 'mysqll', expected one of [any, mysql, postgresql, oracle, sqlserver, h2]",
                "InvalidArmrSyntaxError " + bad.getPath() + ":36: 'bogus' is not expected"), errors);
        List<String> names = new ArrayList<String>();
        for (ArmrApp app : apps) {
            names.add(app.getAppName().toString());
        }
        assertEquals(Arrays.asList("good1", "good2", "good3"), names);
    }
}
