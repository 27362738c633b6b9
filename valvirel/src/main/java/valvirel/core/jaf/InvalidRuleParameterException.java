package valvirel.core.jaf;

/**
 * A legacy rule parameter that does not parse.
 */
public class InvalidRuleParameterException extends InvalidRuleException {

    public InvalidRuleParameterException(String parameter, Throwable cause) {
        super("invalid rule parameter: " + parameter);
        initCause(cause);
    }
}
