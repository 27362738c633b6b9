package valvirel.core.jaf;

/**
 * A rules directory problem that may go away (the directory may appear later), so the directory
 * is still used.
 */
public class AllowedRulesConfigurationException extends InvalidRulesConfigurationException {

    public AllowedRulesConfigurationException(String message) {
        super(message);
    }
}
