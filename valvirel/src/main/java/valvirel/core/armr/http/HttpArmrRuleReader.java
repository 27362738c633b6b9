package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import drlvm.unsafe.Inaccessible;

import java.util.Locale;

@Inaccessible
public final class HttpArmrRuleReader {

    /**
     * The request inputs an input validation rule checks.
     */
    public enum ValidationType {
        PARAMETER, HEADER, COOKIE, METHOD;

        /**
         * The word of the rules syntax, e.g. "parameter".
         */
        public String getLabel() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private HttpArmrRuleReader() { }

    /**
     * @return the type named by the rule's validate line, or null when it has none
     */
    static ValidationType getValidationType(ArmrHttp rule) {
        if (rule.getInputValidation().getInputType() == null) {
            return null;
        }
        return ValidationType.valueOf(rule.getInputValidation().getInputType().toString().toUpperCase());
    }
}
