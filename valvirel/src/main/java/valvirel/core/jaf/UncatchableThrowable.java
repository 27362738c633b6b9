package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

/**
 * Thrown through the application to abort the current request when a rule's action has a target.
 * It is no Exception, so the application's catch (Exception) blocks let it pass.
 */
@Inaccessible
public class UncatchableThrowable extends Throwable {

    private final ArmrActionableRule ruleCause;

    public UncatchableThrowable(ArmrActionableRule ruleCause) {
        this.ruleCause = ruleCause;
    }

    /**
     * The rule whose action is to be applied.
     */
    public ArmrActionableRule getRuleCause() {
        return ruleCause;
    }
}
