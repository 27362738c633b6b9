package valvirel.core.jaf.csrf;

import drlvm.unsafe.Inaccessible;

import java.net.URI;

/**
 * Adds the CSRF tokens of the session to what a response sends back to the application: the GET
 * token to the query of a URL (a redirect location), and a hidden field with the token of its
 * method to a form. Only URLs of the requested application get a token: relative ones and those
 * of the same scheme, host and port as the request URL, whose path the rule protects.
 */
@Inaccessible
public class CSRFInjector {

    private final CsrfStpBackend backend;
    private final String getToken;
    private final String postToken;
    private final URI requestURL;

    /**
     * @param postToken the token of POST forms, or null when only URLs are injected
     */
    public CSRFInjector(CsrfStpBackend backend, String getToken, String postToken, String requestURL) {
        this.backend = backend;
        this.getToken = getToken;
        this.postToken = postToken;
        this.requestURL = URI.create(requestURL);
    }

    /**
     * True when a request to the URL with the method is validated, so it needs the token.
     */
    public boolean isInjectableAttributeURL(CSRFHttpMethod method, String url) {
        if (!method.isSupported() || !backend.isRuleEnforcingProtectionForMethod(method.name())) {
            return false;
        }
        URI target;
        try {
            target = requestURL.resolve(url.trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
        return requestURL.getScheme().equalsIgnoreCase(target.getScheme())
               && requestURL.getHost().equalsIgnoreCase(target.getHost())
               && port(requestURL) == port(target)
               && !backend.isURIWhitelisted(target.getPath());
    }

    private static int port(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * The URL with the GET token as the last query parameter, before any fragment.
     */
    public String injectCSRFTokenIntoUrl(String url) {
        int fragment = url.indexOf('#');
        String base = fragment < 0 ? url : url.substring(0, fragment);
        String parameter = backend.getRequestCSRFTokenName() + '=' + getToken;
        return base + (base.indexOf('?') < 0 ? "?" : base.endsWith("?") || base.endsWith("&") ? "" : "&")
               + parameter + (fragment < 0 ? "" : url.substring(fragment));
    }

    /**
     * The hidden field to put in a form of the method, or null when such a form needs none.
     *
     * @param action the action URL of the form ("" when it has none: the request URL)
     */
    public String getFormField(CSRFHttpMethod method, String action) {
        String token = method == CSRFHttpMethod.GET ? getToken : postToken;
        if (token == null || !isInjectableAttributeURL(method, action)) {
            return null;
        }
        return "<input type=\"hidden\" name=\"" + backend.getRequestCSRFTokenName() + "\" value=\"" + token + "\">";
    }
}
