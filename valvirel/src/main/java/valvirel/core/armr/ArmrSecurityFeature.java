package valvirel.core.armr;

import renlera.api.core.ArmrRule;
import renlera.api.http.ArmrHttp;

import java.util.Locale;

/**
 * The security feature a rule belongs to, reported in the CEF securityFeature extension. Only
 * HTTP rules have one: their feature.
 */
public enum ArmrSecurityFeature {
    INPUT_VALIDATION, XSS, CSRF, OPEN_REDIRECT, SET_HEADERS, RESPONSE_HEADER_INJECTION, SESSION_FIXATION;

    /**
     * @return the feature of the rule, or null when it has none
     */
    public static ArmrSecurityFeature fromArmrRule(ArmrRule rule) {
        if (!(rule instanceof ArmrHttp) || ((ArmrHttp) rule).getSecurityFeature() == null) {
            return null;
        }
        return valueOf(((ArmrHttp) rule).getSecurityFeature().name());
    }

    /**
     * The word of the rules syntax, e.g. "input-validation".
     */
    public String getCefSecurityFeatureLabel() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
