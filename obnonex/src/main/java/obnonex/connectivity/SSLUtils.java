package obnonex.connectivity;

import java.net.URLConnection;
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

    /**
     * Set once validation is disabled; null while the agent's connections validate.
     */
    private static volatile SSLSocketFactory trustAllSSLSocketFactory = null;

    private static final HostnameVerifier ANY_HOST_NAME = new HostnameVerifier() {
        public boolean verify(final String hostname, final SSLSession session) {
            return true;
        }
    };

    private SSLUtils() { }

    /**
     * The agent's own HTTPS connections trust any certificate and any host name from now on. The
     * other connections of the JVM keep their validation.
     */
    public static void disableSSLCertificateValidation() {
        try {
            trustAllSSLSocketFactory = makeTrustAllSSLSocketFactory();
        } catch (Exception problem) {
            Logger.getInstance().warning("Unable to disable SSL certificate validation: " + problem.getMessage());
        }
    }

    /**
     * An HTTPS connection of the agent trusts any host name once validation is disabled, and any
     * certificate unless it was given the custom trust store's factory; any other connection is
     * returned unchanged.
     */
    public static URLConnection trustAllIfDisabled(final URLConnection conn) {
        if (trustAllSSLSocketFactory != null && conn instanceof HttpsURLConnection) {
            final HttpsURLConnection secureConn = (HttpsURLConnection) conn;
            if (secureConn.getSSLSocketFactory() == HttpsURLConnection.getDefaultSSLSocketFactory()) {
                secureConn.setSSLSocketFactory(trustAllSSLSocketFactory);
            }
            secureConn.setHostnameVerifier(ANY_HOST_NAME);
        }
        return conn;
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
