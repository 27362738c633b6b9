package obnonex.connectivity;

/**
 * A content type of a request body.
 */
public final class MediaType {
    public static final MediaType APPLICATION_JSON = new MediaType("application/json");

    private final String value;

    private MediaType(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
