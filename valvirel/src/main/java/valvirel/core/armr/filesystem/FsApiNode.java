package valvirel.core.armr.filesystem;

import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.armr.ArmrRulePriority;

/**
 * The rules of one path pattern, and the handler commit makes from them.
 */
final class FsApiNode<P, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> {

    ApipHandlerSpecification<T> spec;

    ApipOperationHandler<P> handler;

    /**
     * Adds the rule to the node, made when null. Of two rules for the same slot (tainted or not)
     * the one of higher priority stays.
     */
    static <P, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> FsApiNode<P, T> createOrUpdate(
            FsApiNode<P, T> node, T rule) {
        if (node == null) {
            node = new FsApiNode<P, T>();
        }
        node.spec = ApipHandlerSpecification.withRule(node.spec, rule, ArmrRulePriority.ACTION_AND_SEVERITY);
        return node;
    }
}
