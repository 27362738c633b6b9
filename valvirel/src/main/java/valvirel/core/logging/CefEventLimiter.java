package valvirel.core.logging;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.jaf.BaseRule;

/**
 * The event limit of a legacy rule: the limit of its source Armr rule, counted by
 * {@link CefEventLimits}.
 */
public final class CefEventLimiter {

    private final BaseRule rule;

    private CefEventLimiter(BaseRule rule) {

        this.rule = rule;
    }

    /**
     * Made while the rule is being constructed, so its Armr rule is read at each event only.
     */
    public static CefEventLimiter makeInstance(ArmrLogger logger, BaseRule rule) {

        return new CefEventLimiter(rule);
    }

    public boolean isAboveLimit() {

        return CefEventLimits.isAboveLimit(rule.getArmrActionableRule());
    }
}
