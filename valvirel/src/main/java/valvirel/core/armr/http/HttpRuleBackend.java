package valvirel.core.armr.http;

import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRules;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.Extensions;
import valvirel.core.servlet.ServletServiceEvent;

/**
 * The HTTP rules the servlet traps apply to the current request: input validation of request
 * values (each value comes back validated, or null when it fails a protecting rule) and CR/LF
 * injection into response headers and cookies. Without HTTP rules every value passes unchanged.
 */
@Inaccessible
public final class HttpRuleBackend {

    private HttpRuleBackend() {
    }

    private static HttpRuleStorage getStorage() {
        return ArmrRules.getRulesFor(ArmrRuleType.HTTP);
    }

    private static String getCurrentUri() {
        return ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent());
    }

    public static boolean isInputValidationEnabled() {
        HttpRuleStorage storage = getStorage();
        return storage != null && storage.hasInputValidationRules();
    }

    public static String validateParameter(String name, String value) {
        HttpRuleStorage storage = getStorage();
        return storage == null || value == null ? value : storage.validateParameter(getCurrentUri(), name, value);
    }

    /**
     * @return the values that pass, or null when none does
     */
    public static String[] validateParameter(String name, String[] values) {
        HttpRuleStorage storage = getStorage();
        if (storage == null || values == null) {
            return values;
        }
        String uri = getCurrentUri();
        List<String> valid = new ArrayList<String>(values.length);
        for (String value : values) {
            String validated = value == null ? null : storage.validateParameter(uri, name, value);
            if (validated != null) {
                valid.add(validated);
            }
        }
        return valid.isEmpty() ? null : valid.toArray(new String[valid.size()]);
    }

    public static String validateRequestHeader(String name, String value) {
        HttpRuleStorage storage = getStorage();
        return storage == null || value == null ? value : storage.validateHeader(getCurrentUri(), name, value);
    }

    /**
     * Validates each cookie of a Cookie header ("a=1; b=2") as a cookie of its name.
     *
     * @return the header with the cookies that pass, or null when none does
     */
    public static String getValidatedCookieHeader(String header) {
        HttpRuleStorage storage = getStorage();
        if (storage == null || header == null) {
            return header;
        }
        String uri = getCurrentUri();
        StringBuilder validated = new StringBuilder();
        for (String cookie : header.split(";")) {
            int equals = cookie.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String value = storage.validateCookie(uri, cookie.substring(0, equals).trim(), cookie.substring(equals + 1));
            if (value != null) {
                validated.append(validated.length() == 0 ? "" : "; ").append(cookie.substring(0, equals).trim())
                        .append('=').append(value);
            }
        }
        return validated.length() == 0 ? null : validated.toString();
    }

    /**
     * The cookie value the rules leave, or null.
     */
    public static String validateCookie(String name, String value) {
        HttpRuleStorage storage = getStorage();
        return storage == null || value == null ? value : storage.validateCookie(getCurrentUri(), name, value);
    }

    public static String validateMethod(String method) {
        HttpRuleStorage storage = getStorage();
        return storage == null ? method : storage.validateMethod(getCurrentUri(), method);
    }

    public static boolean shouldPerformCRLFInjectionAttackOnCookies() {
        HttpRuleStorage storage = getStorage();
        return storage != null && storage.hasCookiesInjectionRules();
    }

    /**
     * @return true when the value of the cookie holds a CR or LF and the cookie rule of the URI
     *         protects: the cookie is to be dropped
     */
    public static boolean validateCRLFInjectionAttackOnCookies(String componentType, String cookieName, String value) {
        HttpRuleStorage storage = getStorage();
        return storage != null && storage.hasCookiesInjectionRules()
               && isInjectionAttack(storage, storage.getCookiesInjectionRule(getCurrentUri()), componentType, cookieName, value);
    }

    /**
     * @return true when the header name or value holds a CR or LF and the header rule of the URI
     *         protects: the header is to be dropped
     */
    public static boolean validateCRLFInjectionAttackOnHeaders(String componentType, String headerName, String value) {
        HttpRuleStorage storage = getStorage();
        return storage != null && storage.hasHeaderInjectionRules()
               && isInjectionAttack(storage, storage.getHeaderInjectionRule(getCurrentUri()), componentType, headerName, value);
    }

    private static boolean isInjectionAttack(HttpRuleStorage storage, ArmrHttp rule, String componentType,
                                             String name, String value) {
        if (rule == null || value == null || (value.indexOf('\r') < 0 && value.indexOf('\n') < 0)) {
            return false;
        }
        if (ArmrRuleReader.shouldLog(rule)) {
            CefEvent event = storage.getLogger().buildRuleExecutionEvent(rule, "CR/LF injection into " + componentType,
                    CefEventLimits.isAboveLimit(rule));
            event.addExtension(Extensions.COMPONENT_TYPE, componentType);
            event.addExtension(Extensions.COMPONENT_NAME, name);
            event.addExtension(Extensions.COMPONENT_VALUE, value);
            event.commit();
        }
        return !ArmrRuleReader.isAllowedOrDetect(rule);
    }
}
