package valvirel.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ClassLoaderUtils {

    private ClassLoaderUtils() {}

    /**
     * The class file of a JRE class as its loader holds it, before any agent rewrote it: the
     * rt.jar entry on Java 8, the jrt image entry on Java 9+.
     */
    public static byte[] getJREClassFile(Class<?> type) throws IOException {
        final String resource = "/" + type.getName().replace('.', '/') + ".class";
        final InputStream in = type.getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException(resource);
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
