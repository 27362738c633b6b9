package obnonex.tests;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Map;

/**
 * A java agent that starts core.jar without the launcher, in a loader made as the launcher makes
 * it and with the one capability the core requires at start (the ARMR versions), so the core's own
 * checks meet values the launcher would have refused first. obnonex.jar must be on the bootstrap
 * class path, as the launcher's manifest puts it.
 */
public class CoreOnlyAgent {
    public static void premain(String args, Instrumentation inst) throws Exception {
        Map<String, Object> capabilities = Collections.<String, Object>singletonMap("armr.supportedArmrVersions",
                new int[][] { { 2, 8 } });
        Class.forName("obnonex.ai.CapabilityContainer").getMethod("setCapabilities", Map.class).invoke(null, capabilities);
        File core = new File(System.getProperty("com.obnonex.ObnonexHome"), "core.jar");
        URLClassLoader loader = new URLClassLoader(new URL[] { core.toURI().toURL(),
                new URL("jar:" + core.toURI() + "!/Java9plus/") }, ClassLoader.getSystemClassLoader().getParent());
        Method startAgent = loader.loadClass("valvirel.core.Main").getDeclaredMethod("startAgent", Instrumentation.class);
        startAgent.setAccessible(true);
        startAgent.invoke(null, inst);
    }
}
