package obnonex.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObnonexPropertiesImplTest {

    @TempDir
    Path temp;

    @AfterEach
    void clear() {
        for (String key : new String[] { "ObnonexProperties", "Winner", "FromFile", "Flag", "Off", "rules.local" }) {
            System.clearProperty("com.obnonex." + key);
        }
    }

    @Test
    void commandLineWinsOverTheFileAndFileKeysAreExpanded() throws Exception {
        Path file = temp.resolve("conf/obnonex.properties");
        Files.createDirectories(file.getParent());
        Files.write(file, ("com.obnonex.Winner=file\n"
                + "com.obnonex.FromFile= kept \n"
                + "obnonex\\:+Flag\n"
                + "obnonex\\:-Off\n"
                + "com.obnonex.rules.local=my.armr\n").getBytes("UTF-8"));
        System.setProperty("com.obnonex.ObnonexProperties", file.toString());
        System.setProperty("com.obnonex.Winner", "command line");

        ObnonexProperties properties = new ObnonexPropertiesImpl();

        assertEquals("command line", properties.getObnonexProperty("Winner"));
        assertEquals("kept", properties.getObnonexProperty("FromFile"));
        assertTrue(properties.getObnonexBooleanOrFalse("Flag"));
        assertEquals("false", properties.getObnonexProperty("Off"));
        // a relative path in the file is taken against the file's folder
        assertEquals(new File(file.getParent().toFile(), "my.armr").getAbsolutePath(),
                new File(properties.getObnonexProperty("rules.local")).getAbsolutePath());
        assertEquals(file.toFile().getAbsolutePath(), properties.getObnonexProperty("ObnonexProperties"));
    }

    @Test
    void unreadableValueIsReturnedWithoutItsWrapper() {
        assertEquals("not-encrypted", Encryption.decrypt("ENC(not-encrypted)"));
        assertEquals("plain", Encryption.maskEncryptedText("plain"));
    }
}
