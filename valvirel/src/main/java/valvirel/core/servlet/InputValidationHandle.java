package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import valvirel.core.access.CookieAccess;
import valvirel.core.armr.http.HttpRuleBackend;

/**
 * Input validation of the request values that come in one piece: the parameters of a query string
 * and the cookies, each validated by its name.
 */
@Inaccessible
final class InputValidationHandle {

    private static final String UTF_8 = "UTF-8";

    private InputValidationHandle() {
    }

    /**
     * @return the query string without the parameters that fail, with the values the validation
     *         changed, or null when no parameter is left
     */
    static String getValidatedQueryString(String queryString) {
        StringBuilder validated = new StringBuilder();
        for (String pair : queryString.split("&")) {
            int equals = pair.indexOf('=');
            String rawName = equals < 0 ? pair : pair.substring(0, equals);
            String name = decode(rawName);
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
            String result = HttpRuleBackend.validateParameter(name, value);
            if (result != null) {
                validated.append(validated.length() == 0 ? "" : "&")
                        .append(result.equals(value) ? pair : rawName + '=' + encode(result));
            }
        }
        return validated.length() == 0 ? null : validated.toString();
    }

    /**
     * @return the cookies that pass, as new cookies where the validation changed the value; an
     *         array of the same type
     */
    static Object[] getValidatedCookies(Object[] cookies) {
        CookieAccess access = CookieAccess.get();
        Object[] validated = Arrays.copyOf(cookies, cookies.length);
        int count = 0;
        for (Object cookie : cookies) {
            if (cookie == null) {
                continue;
            }
            String name = access.getName(cookie);
            String value = access.getValue(cookie);
            String result = HttpRuleBackend.validateCookie(name, value);
            if (result != null || value == null) {
                validated[count++] = result == null || result.equals(value) ? cookie : access.newCookie(cookie, name, result);
            }
        }
        return Arrays.copyOf(validated, count);
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, UTF_8);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, UTF_8);
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
