package valvirel.core.logging;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.config.UserOptions;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The com.obnonex.log.* flags send the lines to a file that rolls over at its maximum size.
 */
class FileSystemLoggerTest {

    @Test
    void linesGoToTheConfiguredFileAndRollOver(@TempDir File dir) throws Exception {
        File log = new File(dir, "events.log");
        System.setProperty(UserOptions.LOG_PROPERTY_FILE_NAME, log.getPath());
        System.setProperty(UserOptions.LOG_PROPERTY_MAX_FILE_SIZE_BYTES, "45");
        try {
            FileSystemLogger.initialiseLogConfig();
            FileSystemLogger.log("<14>1 - ", "CEF:0|first");
            FileSystemLogger.log("<14>1 - ", "CEF:0|second");
            FileSystemLogger.log("<14>1 - ", "CEF:0|third");
        } finally {
            System.clearProperty(UserOptions.LOG_PROPERTY_FILE_NAME);
            System.clearProperty(UserOptions.LOG_PROPERTY_MAX_FILE_SIZE_BYTES);
            FileSystemLogger.initialiseLogConfig();
        }
        assertEquals(Collections.singletonList("<14>1 - CEF:0|third"), Files.readAllLines(log.toPath(), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("<14>1 - CEF:0|first", "<14>1 - CEF:0|second"),
                Files.readAllLines(new File(dir, "events.log.1").toPath(), StandardCharsets.UTF_8));
    }
}
