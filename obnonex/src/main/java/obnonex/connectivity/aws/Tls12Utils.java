/*
 * Optionally pins an HTTPS connection to TLS 1.2 by giving it a socket factory from a TLSv1.2
 * SSLContext. The support probe result is cached in a static field, and forcing happens only on
 * hosts flagged as Java 7 or older where the protocol is available; the outcome is reported at
 * debug level.
 */
package obnonex.connectivity.aws;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public final class Tls12Utils {
    public static final String TLS_V1_2 = "TLSv1.2";

    /**
     * Null until the first probe, then set to TRUE or FALSE and reused by later calls.
     */
    private static Boolean isTls12Supported;

    public static boolean isTls12Supported() {
        if (isTls12Supported == null) {
            try {
                SSLContext.getInstance(TLS_V1_2);
                isTls12Supported = Boolean.TRUE;
            } catch (NoSuchAlgorithmException ignore) {
                isTls12Supported = Boolean.FALSE;
            }
        }
        return isTls12Supported;
    }

    public static void forceTls12IfSupported(Logger logger, HttpsURLConnection secureConn) {
        if (!Configuration.IS_HOST_JAVA_7_MINUS) { // only older hosts need TLS 1.2 forced
            return;
        }

        if (!isTls12Supported()) {
            return;
        }

        if (forceTls12IfSupported(secureConn)) {
            logger.debug("Forcing TLSv1.2 was successful");
        } else {
            logger.debug("Forcing TLSv1.2 has failed");
        }
    }

    private static boolean forceTls12IfSupported(HttpsURLConnection secureConn) {
        try {
            SSLContext sslContext = SSLContext.getInstance(TLS_V1_2);
            // Null key and trust managers make the context use the platform defaults.
            sslContext.init(null, null, new SecureRandom());
            secureConn.setSSLSocketFactory(sslContext.getSocketFactory());
            return true;
        } catch (NoSuchAlgorithmException ignore) {
        } catch (KeyManagementException ignore) {}
        return false;
    }
}
