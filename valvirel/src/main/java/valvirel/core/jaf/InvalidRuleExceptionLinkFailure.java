package valvirel.core.jaf;

/**
 * A rule that conflicts with the rules loaded before it. Only that rule is refused.
 */
public class InvalidRuleExceptionLinkFailure extends InvalidRuleException {

    public InvalidRuleExceptionLinkFailure(String message) {
        super(message);
    }
}
