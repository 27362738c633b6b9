package valvirel.core.armr;

import renlera.api.core.ArmrRule;

/**
 * Holds the rules of one kind. The logger reports the rule life cycle (link, skip, unlink).
 */
public abstract class ArmrRuleStorage<T extends ArmrRule> {

    protected final ArmrLogger logger;

    protected ArmrRuleStorage(ArmrLogger logger) {
        this.logger = logger;
    }

    public ArmrLogger getLogger() {
        return logger;
    }

    /**
     * @return false, after logging the reason, when the rule is refused
     */
    public abstract boolean addRule(T rule);

    public abstract boolean isEmpty();
}
