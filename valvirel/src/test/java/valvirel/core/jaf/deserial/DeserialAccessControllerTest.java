package valvirel.core.jaf.deserial;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvirel.core.config.UserOptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * During deserialization only the privileges the flag lists are allowed, a sleep only of no time,
 * and reads up to the maximum; a sleep falls under the "dos" hardening, the rest under "system".
 * The flags are read once, so they are set before the class is first used.
 */
class DeserialAccessControllerTest {

    @BeforeAll
    static void setFlags() {
        System.setProperty(UserOptions.ALLOWED_DESERIAL_PRIVILEGES, " java.lang.Runtime.exit() ,java.lang.Foo.bar()");
        System.setProperty(UserOptions.DESERIAL_MAX_READ, "100");
    }

    @AfterAll
    static void clearFlags() {
        System.clearProperty(UserOptions.ALLOWED_DESERIAL_PRIVILEGES);
        System.clearProperty(UserOptions.DESERIAL_MAX_READ);
    }

    @Test
    void onlyWhatTheFlagsAllowPasses() {
        assertTrue(DeserialAccessController.isPrivilegeAllowed("java.lang.Runtime.exit()"));
        assertFalse(DeserialAccessController.isPrivilegeAllowed("java.lang.ProcessBuilder.start()"));
        assertTrue(DeserialAccessController.isSleepAllowed(0));
        assertFalse(DeserialAccessController.isSleepAllowed(1));
        assertFalse(DeserialAccessController.hasMaximumBytesReadReached(100));
        assertTrue(DeserialAccessController.hasMaximumBytesReadReached(101));
        assertEquals("dos", DeserialAccessController.getHardening("java.lang.Thread.sleep()"));
        assertEquals("system", DeserialAccessController.getHardening("java.lang.ProcessBuilder.start()"));
    }
}
