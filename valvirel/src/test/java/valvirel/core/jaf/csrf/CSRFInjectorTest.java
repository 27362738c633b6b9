package valvirel.core.jaf.csrf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Tokens are compared with the session's; only URLs of the requested application whose method is
 * protected get one.
 */
class CSRFInjectorTest {

    /** A rule that protects POST everywhere but under /open/, with the token parameter "t". */
    private static final CsrfStpBackend BACKEND = new CsrfStpBackend() {
        @Override
        public boolean isRuleEnforcingProtectionForMethod(String method) {
            return "POST".equals(method);
        }

        @Override
        public boolean isURIWhitelisted(String uri) {
            return uri.startsWith("/open/");
        }

        @Override
        public String getRequestCSRFTokenName() {
            return "t";
        }
    };

    @Test
    void theRequestTokenMustMatchTheSessionToken() throws CSRFException {
        CsrfStpBackend.verifyCSRFTokens("abc", "abc");
        assertThrows(CSRFException.class, () -> CsrfStpBackend.verifyCSRFTokens("abc", "abd"));
        assertThrows(CSRFException.class, () -> CsrfStpBackend.verifyCSRFTokens("abc", null));
        assertThrows(CSRFException.class, () -> CsrfStpBackend.verifyCSRFTokens(null, "abc"));
    }

    @Test
    void onlyProtectedUrlsOfTheRequestedApplicationGetTheToken() {
        CSRFInjector injector = new CSRFInjector(BACKEND, "G", "P", "http://shop.example:8080/cart/view");
        assertTrue(injector.isInjectableAttributeURL(CSRFHttpMethod.POST, "buy"));
        assertTrue(injector.isInjectableAttributeURL(CSRFHttpMethod.POST, "http://SHOP.example:8080/pay"));
        assertFalse(injector.isInjectableAttributeURL(CSRFHttpMethod.POST, "http://shop.example/pay"));
        assertFalse(injector.isInjectableAttributeURL(CSRFHttpMethod.POST, "//evil.example/pay"));
        assertFalse(injector.isInjectableAttributeURL(CSRFHttpMethod.POST, "javascript:alert(1)"));
        assertFalse(injector.isInjectableAttributeURL(CSRFHttpMethod.POST, "/open/form"));
        assertFalse(injector.isInjectableAttributeURL(CSRFHttpMethod.GET, "buy"));

        assertEquals("<input type=\"hidden\" name=\"t\" value=\"P\">", injector.getFormField(CSRFHttpMethod.POST, ""));
        assertNull(injector.getFormField(CSRFHttpMethod.GET, ""));
        assertEquals("/a?x=1&t=G#top", injector.injectCSRFTokenIntoUrl("/a?x=1#top"));
        assertEquals("/a?t=G", injector.injectCSRFTokenIntoUrl("/a"));
    }
}
