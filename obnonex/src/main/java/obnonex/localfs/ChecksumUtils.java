/*
 * Computes the MD5 of a file's full contents, read into memory, as a hex string. Missing and
 * zero-length files share a precomputed hash of empty input, and an IOException while reading
 * makes the result null.
 */
package obnonex.localfs;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import obnonex.safezone.Logger;

public final class ChecksumUtils {

    private ChecksumUtils() { }

    private final static Logger logger = Logger.getInstance();

    /**
     * Computed at class load. It must come after logger, because md5digest logs when MD5 is
     * unavailable.
     */
    private final static String EMPTY_FILE_MD5_HASH = md5hash("".getBytes());

    public static String calculateMd5Checksum(final File file) {
        try {
            if (!file.exists() || file.length() == 0) {
                return EMPTY_FILE_MD5_HASH;
            } else {
                    String md5hash = md5hash(FileOperations.fileContent(file));
                logger.debug("MD5 checksum of file (" + file.getCanonicalPath() + ") is: " + md5hash);
                return md5hash;
            }
        } catch (IOException ignore) {
            return null;
        }
    }

    private static String md5hash(byte[] value) {
        byte[] md5 = md5digest(value);
        // Signum 1 keeps the value positive; BigInteger prints no leading zeros, so the string can
        // be shorter than 32 characters.
        return new BigInteger(1, md5).toString(16);
    }

    private static byte[] md5digest(final byte[] content) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest(content);
        } catch (NoSuchAlgorithmException ignore) {
            logger.debug("MD5 algorithm could not be found and MD5 calculation failed");
            // An empty digest makes md5hash return "0".
            return new byte[0];
        }
    }
}
