/*
 * Builds an SSL socket factory whose trust decisions combine a custom trust store file with the
 * JVM's default trust store. The constructor validates the file path and password, then loads both
 * trust managers once and wraps them in a single X509TrustManager. createSslSocketFactory can then
 * be called any number of times, and each call produces a new context backed by that same combined
 * manager.
 */
package obnonex.connectivity;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import obnonex.safezone.Logger;

public class CustomTrustStoreReader {
    private static final Logger logger = Logger.getInstance();

    /**
     * Built once in the constructor and shared by every socket factory this reader creates.
     */
    private final X509TrustManager customObnonexX509TrustManager;

    public CustomTrustStoreReader(String obnonexTrustStore, String obnonexTrustStorePassword) throws KeyStoreException {
        // do some checks
        final File obnonexTrustStoreFile = new File(obnonexTrustStore);
        // The path must name an existing, readable regular file; a directory or unreadable file is
        // rejected before any key store loading.
        if (!obnonexTrustStoreFile.exists() || !obnonexTrustStoreFile.isFile() || !obnonexTrustStoreFile.canRead()) {
            throw new KeyStoreException("invalid trustStore file: " + obnonexTrustStore);
        }

        // A null or empty password is rejected here because loading a password-protected store
        // requires one.
        if (obnonexTrustStorePassword == null || obnonexTrustStorePassword.length() == 0) {
            throw new KeyStoreException("invalid trustStorePassword: " + obnonexTrustStorePassword);
        }

        customObnonexX509TrustManager = prepareObnonexTrustManagerFromCustomTrustStore(obnonexTrustStore, obnonexTrustStorePassword);
    }

    /*
     * NOTE: builds a trust manager that checks server certificates against the custom Obnonex trust store first
     * and falls back to the default Java trust store
    */
    private static X509TrustManager prepareObnonexTrustManagerFromCustomTrustStore(String obnonexTrustStore, String obnonexTrustPassword) throws KeyStoreException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust material, giving
            // the fallback manager.
            tmf.init((KeyStore) null); // initialize trust manager with default Java trust store
            final X509TrustManager defaultTm = extractX509TrustManager(tmf);

            KeyStore obnonexKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream obnonexKeys = new FileInputStream(obnonexTrustStore)) {
                // The custom store is read with the platform default key store type, so the file
                // must be in that format.
                obnonexKeyStore.load(obnonexKeys, obnonexTrustPassword.toCharArray());
            }

            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(obnonexKeyStore);
            final X509TrustManager obnonexTm = extractX509TrustManager(tmf);

            return new X509TrustManager() {
                // Only the default store's issuers are advertised, even though the custom store
                // can also accept a chain.
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTm.getAcceptedIssuers();
                }

                // Trust succeeds if either store accepts the chain: a CertificateException from
                // the custom store is dropped and the default store decides, and its exception, if
                // any, reaches the caller.
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        logger.debug("Custom X509TrustManager is checking server trust based on obnonex trust store.");
                        obnonexTm.checkServerTrusted(chain, authType);
                    }catch(CertificateException ce){
                        defaultTm.checkServerTrusted(chain, authType);
                    }
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTm.checkClientTrusted(chain, authType);
                }
            };
        } catch (Exception ex) {
            // Any failure in loading or configuring is reported as a KeyStoreException carrying
            // the original message.
            throw new KeyStoreException("Error while configuring Obnonex trustStore: " + ex.getMessage());
        }
    }

    public SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // Null key managers leave client key selection to the platform default; only trust
        // checking is customised.
        sslContext.init(null, new TrustManager[]{customObnonexX509TrustManager}, new SecureRandom());

        return sslContext.getSocketFactory();
    }

    /**
     * Returns the first X509TrustManager the factory offers and fails if there is none.
     */
    private static X509TrustManager extractX509TrustManager(TrustManagerFactory tmf) throws KeyStoreException {
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("X509TrustManager not found in TrustManagerFactory");
    }
}
