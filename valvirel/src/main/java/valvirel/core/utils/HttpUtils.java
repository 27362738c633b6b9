package valvirel.core.utils;

import java.util.Locale;

public final class HttpUtils {

    private HttpUtils() {}

    /**
     * True for a POST whose content type is multipart/..., ignoring case: a form upload.
     */
    public static boolean isMultipartContent(String method, String contentType) {
        return "POST".equalsIgnoreCase(method)
               && contentType != null
               && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/");
    }
}
