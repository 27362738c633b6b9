/*
 * HTTP connection variant that applies a custom-trust-store SSL socket factory to HTTPS requests.
 * The constructor builds the factory once from the trust store path and password and converts each
 * of the three checked security exceptions into ControllerException. absoluteURL then binds every
 * URL it creates to a handler that installs that cached factory on each connection opened from the
 * URL.
 */
package obnonex.connectivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.https.Handler;

import obnonex.controller.ControllerException;

class CustomTrustStoreSSLHttpConnection extends PlainHttpConnection {
    private final SSLSocketFactory cachedSSLSocketFactory;

    CustomTrustStoreSSLHttpConnection(VerifiedUrl verifiedUrl, String obnonexTrustStore, String obnonexTrustStorePassword) throws ControllerException {
        super(verifiedUrl);

        try {
            cachedSSLSocketFactory = new CustomTrustStoreReader(obnonexTrustStore, obnonexTrustStorePassword).createSslSocketFactory();
        } catch (KeyStoreException exception) {
            throw new ControllerException(exception.getMessage(), exception);
        } catch (KeyManagementException kme) {
            throw new ControllerException(kme.getMessage(), kme);
        } catch (NoSuchAlgorithmException nsae) {
            throw new ControllerException(nsae.getMessage(), nsae);
        }
    }

    @Override
    public URL absoluteURL(String route) throws MalformedURLException {
        // Passing a handler to the URL constructor makes openConnection go through
        // CustomUrlConnectionHandler rather than the default handler, so the cached factory
        // reaches every request on this URL; the route is appended with no separator.
        return new URL(null, verifiedUrl.getUrl() + route, new CustomUrlConnectionHandler(cachedSSLSocketFactory));
    }

    /**
     * Extends the JDK's HTTPS protocol handler so both openConnection overloads, with and without
     * a proxy, return connections carrying the custom socket factory.
     */
    private static final class CustomUrlConnectionHandler extends Handler {
        private final SSLSocketFactory sslSocketFactory;

        CustomUrlConnectionHandler(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return customize(super.openConnection(u));
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return customize(super.openConnection(u, p));
        }

        private URLConnection customize(URLConnection conn) {

            // Connections that are not HttpsURLConnection are returned unchanged.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }

            return conn;
        }
    }
}
