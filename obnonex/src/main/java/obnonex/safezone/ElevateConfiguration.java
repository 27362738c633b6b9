package obnonex.safezone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import obnonex.utils.FilePathUtils;

/**
 * Management of the Elevate configuration and how this configuration
 * information is communicated to the Elevate Container. There are a number
 * of ways configuration information is provided and managed. This
 * class simplifies these different ways to obtain configuration information
 * for the Elevate Container.
 * 
 *
 */
final class ElevateConfiguration {
    /**
     * Logs the guest information using the rt.jar found under the
     * 'ContainerHome' property.
     *
     * @throws Exception
     */
    static void logGuestInfo() throws Exception {
        Configuration.logGuestInfo(ElevateConfiguration.getRtJarFromContainerHome());
    }
    static File getRtJarFromContainerHome() throws IOException {
        return getRtJarFromContainerHome(Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome"));
    }
    static File getRtJarFromContainerHome(String containerHome) throws IOException {
        if (containerHome == null) {
            throw new UnsupportedOperationException("'ContainerHome' is not defined, please define a 'ContainerHome' property");
        }
        final File containerPath = FilePathUtils.normalizedFile(containerHome);
        if (containerPath.exists() && containerPath.isDirectory()) {
            final File rtFile = FilePathUtils.normalizedFile(containerPath,Configuration.JRE_RT_JAR_PATH);
            if (rtFile.isFile()) {
                return rtFile;
            } else {
                throw new FileNotFoundException("Could not find '"+Configuration.JRE_RT_JAR_PATH+"' in ContainerHome="+containerPath);
            }
        }
        throw new IOException("Invalid 'ContainerHome="+containerPath+"' property; value must be a readable directory");
    }
}
