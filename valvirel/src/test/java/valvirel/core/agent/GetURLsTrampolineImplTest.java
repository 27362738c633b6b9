package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GetURLsTrampolineImplTest {

    @TempDir
    File home;

    @Test
    void jarsOfObnonexHomeAreLeftOut() throws Exception {
        URL app = new File(home.getParentFile(), "app.jar").toURI().toURL();
        System.setProperty("com.obnonex.ObnonexHome", home.getPath());
        try {
            URL[] urls = { new File(home, "obnonex.jar").toURI().toURL(), app, new URL("http://host/obnonex.jar") };
            assertArrayEquals(new URL[] { app, urls[2] }, new GetURLsTrampolineImpl().getURLsImpl(urls));
        } finally {
            System.clearProperty("com.obnonex.ObnonexHome");
        }
    }
}
