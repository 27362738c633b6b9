package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import valvirel.core.logging.CefEventType;

/**
 * A legacy rule: a parameter and an action, made from an ARMR rule by RuleFactory and kept in the
 * RuleSet of its RuleType.
 */
@Inaccessible
public interface Rule {

    boolean isAllowed();

    String getParameter();

    Action getAction();

    ArmrActionableRule getArmrActionableRule();

    /**
     * Logs that the rule acted on the given value.
     */
    void logEvent(String computedParameter);

    void logRuleLifecycleEvent(CefEventType eventType);
}
