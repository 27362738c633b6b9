package valvirel.core.jaf.csrf;

import drlvm.unsafe.Inaccessible;

/**
 * A request whose CSRF token does not match the token of its session; the message says why.
 */
@Inaccessible
public class CSRFException extends Exception {

    public CSRFException(String message) {
        super(message);
    }
}
