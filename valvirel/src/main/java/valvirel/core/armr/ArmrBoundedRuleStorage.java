package valvirel.core.armr;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

/**
 * The storage of one rule type in ArmrRules. Its life cycle is addRule for each rule of a load,
 * then commit when it becomes active, then clear when a later load replaces it.
 */
public abstract class ArmrBoundedRuleStorage<T extends ArmrRule> extends ArmrRuleStorage<T> {

    protected ArmrBoundedRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    public abstract ArmrRuleType getRuleType();

    /**
     * Makes the added rules take effect.
     *
     * @return false when they could not
     */
    public abstract boolean commit();

    /**
     * Undoes commit: the rules are unlinked and stop taking effect.
     */
    public abstract void clear();
}
