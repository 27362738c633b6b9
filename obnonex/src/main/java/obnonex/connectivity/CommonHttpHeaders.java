package obnonex.connectivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Request headers shared by the transporters. The maps are new and mutable, since the transports
 * add their own headers to them.
 */
public final class CommonHttpHeaders {

    private CommonHttpHeaders() { }

    public static Map<String, String> makeDefaultHttpHeadersForJsonMessage() {
        return makeHttpHeaders(MediaType.APPLICATION_JSON);
    }

    public static Map<String, String> makeHttpHeaders(final MediaType mediaType) {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", mediaType.toString());
        headers.put("Accept", mediaType.toString());
        return headers;
    }
}
