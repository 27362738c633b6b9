package obnonex.connectivity;

import java.net.MalformedURLException;
import java.net.URL;

class PlainHttpConnection extends HttpConnection {

    protected final VerifiedUrl verifiedUrl;

    PlainHttpConnection(VerifiedUrl verifiedUrl) {
        this.verifiedUrl = verifiedUrl;
    }

    /**
     * No separator is added between the base URL and the route.
     */
    public URL absoluteURL(String route) throws MalformedURLException {
        return new URL(verifiedUrl.getUrl() + route);
    }

    public String getUrl() { return verifiedUrl.getUrl(); }
}
