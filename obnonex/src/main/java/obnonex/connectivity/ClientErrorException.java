package obnonex.connectivity;

import java.io.IOException;

/**
 * The server refused the request; sending it again will not help.
 */
public class ClientErrorException extends IOException {
    private static final long serialVersionUID = 1L;

    public ClientErrorException(final String message) {
        super(message);
    }
}
