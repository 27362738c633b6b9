package valvirel.core.armr;

import renlera.api.core.ArmrActionableRule;

/**
 * Exposes a wrapped rule together with its allow-or-detect and logging flags.
 */
public interface ArmrRuleWrapper {

    ArmrActionableRule getRule();

    boolean isAllowedOrDetect();

    boolean shouldLog();

}
