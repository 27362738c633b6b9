package valvirel.core.armr;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.logging.CefSeverity;

/**
 * Exposes a wrapped rule together with its allow-or-detect and logging flags.
 */
public interface ArmrRuleWrapper {

    ArmrActionableRule getRule();

    boolean isAllowedOrDetect();

    boolean shouldLog();

    /**
     * The severity of the rule's events: the severity of its action.
     */
    default CefSeverity getCefSeverity() {
        return CefSeverity.fromString(getRule().getAction().getSeverity().toString());
    }

}
