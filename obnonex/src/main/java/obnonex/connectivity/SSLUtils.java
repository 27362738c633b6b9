package obnonex.connectivity;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import obnonex.safezone.Logger;

/**
 * Turns off certificate validation, for ControllerSSLCertificateValidation=false.
 */
public final class SSLUtils {

    private SSLUtils() { }

    /**
     * Every HTTPS connection of this JVM trusts any certificate and any host name from now on.
     */
    public static void disableSSLCertificateValidation() {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(makeTrustAllSSLSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(final String hostname, final SSLSession session) {
                    return true;
                }
            });
        } catch (Exception problem) {
            Logger.getInstance().warning("Unable to disable SSL certificate validation: " + problem.getMessage());
        }
    }

    public static SSLSocketFactory makeTrustAllSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        final TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) { }

            public void checkServerTrusted(final X509Certificate[] chain, final String authType) { }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { trustAll }, new SecureRandom());
        return context.getSocketFactory();
    }
}
