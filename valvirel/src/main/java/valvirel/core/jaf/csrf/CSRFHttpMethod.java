package valvirel.core.jaf.csrf;

import drlvm.unsafe.Inaccessible;

/**
 * The HTTP methods a synchronizer token can protect, each with the session attribute that holds
 * its token. Any other method resolves to {@link #UNSUPPORTED}.
 */
@Inaccessible
public enum CSRFHttpMethod {
    GET, POST, PUT, DELETE, PATCH, UNSUPPORTED;

    /**
     * The session attributes of the tokens of the supported methods.
     */
    public static final String[] TOKEN_KEYS = { GET.tokenKey(), POST.tokenKey(), PUT.tokenKey(),
            DELETE.tokenKey(), PATCH.tokenKey() };

    public static CSRFHttpMethod resolve(String method) {
        for (CSRFHttpMethod value : values()) {
            if (value != UNSUPPORTED && value.name().equalsIgnoreCase(method)) {
                return value;
            }
        }
        return UNSUPPORTED;
    }

    public static boolean isSupported(String method) {
        return resolve(method).isSupported();
    }

    public boolean isSupported() {
        return this != UNSUPPORTED;
    }

    public String tokenKey() {
        return "X-Obnonex-CSRF-Token-" + name();
    }
}
