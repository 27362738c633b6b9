package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AgentClassLoaderBackendTest {

    @Test
    void onlyTheBootstrapAndPlatformLoadersMayDefineJavaPackages() {
        ClassLoader app = ClassLoader.getSystemClassLoader();
        assertEquals("java.lang", new AgentClassLoaderBackend(null, app).isDisallowedClass("java.lang.Evil"));
        assertNull(new AgentClassLoaderBackend(null, app).isDisallowedClass("javax.Fine"));
        assertNull(new AgentClassLoaderBackend(null, null).isDisallowedClass("java.lang.String"));
        assertNull(new AgentClassLoaderBackend(null, app.getParent()).isDisallowedClass("java.sql.Driver"));
    }
}
