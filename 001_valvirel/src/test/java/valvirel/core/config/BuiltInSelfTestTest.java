package valvirel.core.config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * com.obnonex.BuiltInSelfTest enables the named categories; only they report a failIfEnabled.
 */
class BuiltInSelfTestTest {

    @Test
    void configureEnablesTheNamedCategories() {
        PrintStream systemErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setProperty(DebugOptions.BUILT_IN_SELF_TEST, "tainting, Sql");
        try {
            System.setErr(new PrintStream(err, true));
            BuiltInSelfTest.configure();
            assertTrue(BuiltInSelfTest.TAINTING.isEnabled());
            assertTrue(BuiltInSelfTest.SQL.isEnabled());
            assertFalse(BuiltInSelfTest.ARMR.isEnabled());

            BuiltInSelfTest.ARMR.failIfEnabled("quiet");
            assertEquals("", err.toString());
            RuntimeException e = BuiltInSelfTest.SQL.failIfEnabledWithThrow("loud");
            assertEquals("loud", e.getMessage());
            assertTrue(err.toString().contains("BuiltInSelfTest.SQL failed: loud"), err.toString());
        } finally {
            System.setErr(systemErr);
            System.clearProperty(DebugOptions.BUILT_IN_SELF_TEST);
        }
    }
}
