/*
 * Base type for the objects that turn routes into absolute URLs for a destination. Its factories
 * pick the concrete connection from the URL's security flag, an optional custom trust store, and
 * the controller mode.
 */
package obnonex.connectivity;

import java.net.MalformedURLException;
import java.net.URL;

import obnonex.Messages;
import obnonex.controller.ControllerException;
import obnonex.controller.ControllerModeChecker;
import obnonex.safezone.Logger;

public abstract class HttpConnection {

    // returned object is used to create HttpURLConnection to the actual HTTP destination
    public static HttpConnection makeNetworkConnection(
            VerifiedUrl verifiedUrl,
            String obnonexTrustStoreOptional,
            ControllerModeChecker controllerMode,
            String obnonexTrustStorePasswordOptional) throws ControllerException {

        // A trust store given for a non-secure URL is not used; the mismatch is only logged and a
        // plain connection is returned.
        if (verifiedUrl.isSecure() == false && obnonexTrustStoreOptional != null) {
            // add log about connection being unsecure although trustStore is provided
            Logger.getInstance().info(Messages.connectionNotConfiguredCorrectly(verifiedUrl.getHttpDestination().getLabel()));
        }

        // A custom trust store applies only to secure URLs and is refused in portal mode with a
        // ControllerException; its password is passed on as is.
        if (verifiedUrl.isSecure() && obnonexTrustStoreOptional != null) {
            if (controllerMode.isPortal()) {
                throw new ControllerException("Obnonex Agent custom trust store is not supported for connections to Web Portal.");
            }
            return new CustomTrustStoreSSLHttpConnection(verifiedUrl, obnonexTrustStoreOptional, obnonexTrustStorePasswordOptional);
        }

        return new PlainHttpConnection(verifiedUrl);
    }

    /**
     * Always plain: no trust store or mode checks apply.
     */
    public static HttpConnection makeNetworkConnection(VerifiedUrl verifiedUrl) {
        return new PlainHttpConnection(verifiedUrl);
    }

    public abstract String getUrl();

    public abstract URL absoluteURL(String route) throws MalformedURLException;
}
