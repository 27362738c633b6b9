package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassPathSanitizerTest {

    @TempDir
    File home;

    @Test
    void entriesInObnonexHomeAreDropped() throws Exception {
        String classPath = System.getProperty("java.class.path");
        String app = new File(home.getParentFile(), "app.jar").getPath();
        System.setProperty("com.obnonex.ObnonexHome", home.getPath());
        System.setProperty("java.class.path",
                new File(home, "obnonex.jar") + File.pathSeparator + app + File.pathSeparator + new File(home, "core.jar"));
        try {
            ClassPathSanitizer.stripObnonexFromClassPaths();
            assertEquals(app, System.getProperty("java.class.path"));
        } finally {
            System.setProperty("java.class.path", classPath);
            System.clearProperty("com.obnonex.ObnonexHome");
        }
    }
}
