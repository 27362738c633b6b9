package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

/**
 * Checks file paths built from tainted data for absolute paths or relative steps out of a
 * directory. The parameter is "absolute|relative[;source=...]".
 */
@Inaccessible
public class PathTraversalRule extends TaintedRule {

    PathTraversalRule(String parameter, Action action, ArmrActionableRule armrRule) throws InvalidRuleException {
        super(parameter, action, armrRule);
    }
}
