package obnonex.connectivity.aws;

/**
 * A token the Web Portal hands back in its X-WTK-Token reply header.
 */
public final class JsonWebToken {
    static final JsonWebToken NONE = new JsonWebToken(null);

    private final String value;

    private JsonWebToken(final String value) {
        this.value = value;
    }

    public static JsonWebToken makeFromValue(final String value) {
        return new JsonWebToken(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public String getValue() {
        return value;
    }
}
