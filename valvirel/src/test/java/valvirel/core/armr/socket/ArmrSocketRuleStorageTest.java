package valvirel.core.armr.socket;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.socket.ArmrSocket;
import renlera.java.ArmrPrimitives;
import renlera.java.parser.FileArmrAppReader;
import valvirel.core.armr.ArmrLogger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A socket address is looked up by its exact IP, then by its host name, then as 0.0.0.0; for a
 * host, a rule on the port comes before a rule on any port. A rule refused for one of its parts
 * stores none.
 */
class ArmrSocketRuleStorageTest {

    @TempDir
    File dir;

    @Test
    void exactIpThenHostNameThenAnyAddress() throws Exception {
        File rules = new File(dir, "rules.armr");
        Files.write(rules.toPath(), Arrays.asList("app \"sockets\" version 1 armr 2.8",
                "rule socket \"ip and port\"", "operation connect client", "server 10.0.0.5 port 80", "action allow", "end",
                "rule socket \"ip\"", "operation connect client", "server 10.0.0.5", "action protect", "end",
                "rule socket \"host\"", "operation connect client", "server db.example.com", "action allow", "end",
                "rule socket \"any address\"", "operation connect client", "server 0.0.0.0 port 80", "action protect", "end"),
                StandardCharsets.UTF_8);
        ArmrSocketRuleStorage storage = new ArmrSocketRuleStorage(new ArmrLogger(), ArmrPrimitives.newArmrVersion(2, 8));
        for (ArmrRuleIterator it = new FileArmrAppReader(Arrays.asList(rules)).readApps().iterator().next().getRuleIterator();
             it.hasNext() == ArmrBoolean.TRUE; ) {
            assertTrue(storage.addRule((ArmrSocket) it.next()));
        }
        storage.commit();

        byte[] ip5 = { 10, 0, 0, 5 };
        byte[] ip9 = { 10, 0, 0, 9 };
        assertTrue(storage.checkAccess(SocketRuleType.SOCKET_CONNECT, null, ip5, 80));
        assertFalse(storage.checkAccess(SocketRuleType.SOCKET_CONNECT, null, ip5, 81));
        assertTrue(storage.checkAccess(SocketRuleType.SOCKET_CONNECT, "db.example.com", ip9, 80));
        assertFalse(storage.checkAccess(SocketRuleType.SOCKET_CONNECT, "other.example.com", ip9, 80));
        assertTrue(storage.checkAccess(SocketRuleType.SOCKET_CONNECT, "other.example.com", ip9, 81));
    }

    @Test
    void aBindRuleRefusedForItsServerPartStoresNoClientPart() throws Exception {
        File rules = new File(dir, "rules.armr");
        Files.write(rules.toPath(), Arrays.asList("app \"sockets\" version 1 armr 2.8",
                "rule socket \"both\"", "operation bind client server", "client 10.0.0.5", "server db.example.com",
                "action protect", "end"), StandardCharsets.UTF_8);
        ArmrSocketRuleStorage storage = new ArmrSocketRuleStorage(new ArmrLogger(), ArmrPrimitives.newArmrVersion(2, 8));
        ArmrRuleIterator it = new FileArmrAppReader(Arrays.asList(rules)).readApps().iterator().next().getRuleIterator();
        assertFalse(storage.addRule((ArmrSocket) it.next()));
        storage.commit();
        assertTrue(storage.checkAccess(SocketRuleType.SOCKET_BIND, null, new byte[] { 10, 0, 0, 5 }, 80));
    }
}
