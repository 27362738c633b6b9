/*
 * Stores at most one actionable rule. A second addRule is refused with a subclass-specific
 * message, and the first rule is kept. Equality and hashing depend only on that rule, which lets
 * commitRules treat an unchanged storage as equal.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.utils.ObjectsUtils;

public abstract class ArmrSingleRuleStorage<T extends ArmrActionableRule> extends ArmrRuleStorage<T> {

    /**
     * Null while the storage is empty; set by the first accepted addRule.
     */
    protected T armrRule;

    protected ArmrSingleRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    /**
     * Text logged when a second rule is refused.
     */
    protected abstract String ruleDuplicateMessage();

    @Override
    public boolean addRule(T rule) {
        if (armrRule != null) {
            logger.logRuleLinkError(rule, ruleDuplicateMessage());
            return false;
        }
        armrRule = rule;
        return true;
    }

    public void clearRules() {
        armrRule = null;
    }

    @Override
    public boolean isEmpty() {
        return armrRule == null;
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(armrRule);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof ArmrSingleRuleStorage)) return false;

        ArmrSingleRuleStorage rhs = (ArmrSingleRuleStorage)object;
        return ObjectsUtils.equals(armrRule, rhs.armrRule);
    }
}
