package valvirel.core.config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * com.obnonex.* properties are checked against the FlagInfo constants of UserOptions and
 * DebugOptions; PrintFlagsFinal prints the flags table.
 */
class FlagTest {

    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream systemErr;

    @BeforeEach
    void captureErr() {
        systemErr = System.err;
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setErr(systemErr);
        System.clearProperty("com.obnonex.NoSuchFlag");
        System.clearProperty(UserOptions.JVM_NAME);
        System.clearProperty(UserOptions.PRINT_FLAGS_FINAL);
    }

    @Test
    void unknownFlagIsInvalidAndReported() {
        System.setProperty("com.obnonex.NoSuchFlag", "1");
        assertFalse(Flag.checkFlags());
        assertTrue(err.toString().contains("com.obnonex.NoSuchFlag=1"), err.toString());
    }

    @Test
    void deprecatedFlagIsValidAndReported() {
        System.setProperty(UserOptions.JVM_NAME, "x");
        assertTrue(Flag.checkFlags());
        assertTrue(err.toString().contains("Deprecated") && err.toString().contains("com.obnonex.jvm.name=x"), err.toString());
    }

    @Test
    void printFlagsFinalPrintsTheTable() {
        System.setProperty(UserOptions.PRINT_FLAGS_FINAL, "true");
        assertTrue(Flag.checkFlags());
        String table = err.toString();
        assertTrue(table.contains("[Obnonex Release Flags]"), table);
        assertTrue(table.matches("(?s).*BOOLEAN PrintFlagsFinal +\\Q= true \\E +\\{jvm\\}.*"), table);
        assertTrue(table.matches("(?s).*INT log\\.file\\.maxsize +\\Q= 10MB \\E +\\{security\\}.*"), table);
    }
}
