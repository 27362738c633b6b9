package obnonex.connectivity;

import java.nio.charset.Charset;

import obnonex.org.jasypt.contrib.org.apache.commons.codec_1_3.binary.Base64;

/**
 * Credentials sent in an authorization header. Two credentials are equal when they give the same
 * header value, so credentials without any value equal AGENT_NOT_REGISTERED and no header is sent.
 */
public abstract class BasicAuthentication {

    /**
     * No credentials: the agent has not registered yet.
     */
    public static final BasicAuthentication AGENT_NOT_REGISTERED = new BasicAuthentication() {
        @Override
        public String basicAuthFormat() {
            return null;
        }
    };

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * @return the header value, or null when there is nothing to send
     */
    public abstract String basicAuthFormat();

    /**
     * "Basic " and the Base64 form of user:password.
     */
    protected static String basicAuthFormat(final String user, final String password) {
        return "Basic " + new String(Base64.encodeBase64((user + ":" + password).getBytes(UTF_8)), UTF_8);
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof BasicAuthentication)) {
            return false;
        }
        final String value = basicAuthFormat();
        final String otherValue = ((BasicAuthentication) other).basicAuthFormat();
        return value == null ? otherValue == null : value.equals(otherValue);
    }

    @Override
    public int hashCode() {
        final String value = basicAuthFormat();
        return value == null ? 0 : value.hashCode();
    }
}
