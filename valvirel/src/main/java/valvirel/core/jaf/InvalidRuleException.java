package valvirel.core.jaf;

/**
 * A rule that cannot be loaded.
 */
public class InvalidRuleException extends Exception {

    public InvalidRuleException(String message) {
        super(message);
    }

    public InvalidRuleException(Throwable cause) {
        super(cause);
    }
}
