package obnonex.safezone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

    @Test
    void agentPathIsTakenFromTheJavaagentOptionWithoutItsArguments() {
        assertEquals(new File("/opt/o/obnonex.jar").getAbsolutePath(),
                Configuration.getJavaAgentPath("-javaagent:/opt/o/obnonex.jar=debug"));
        assertEquals(new File("/opt/o/obnonex.jar").getAbsolutePath(),
                Configuration.getJavaAgentPath("-javaagent:/opt/o/../o/obnonex.jar"));
        assertEquals(new File("lib/obnonex.jar").getAbsolutePath(),
                Configuration.getJavaAgentPath("-javaagent:lib/obnonex.jar"));
        assertNull(Configuration.getJavaAgentPath("-agentpath:/opt/o/obnonex.jar"));
    }
}
