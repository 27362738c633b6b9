package valvirel.core.jaf;

/**
 * A rules directory that is set up wrongly; it is not used.
 */
public class InvalidRulesConfigurationException extends Exception {

    public InvalidRulesConfigurationException(String message) {
        super(message);
    }
}
