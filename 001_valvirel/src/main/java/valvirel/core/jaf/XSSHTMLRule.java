package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

/**
 * Checks HTML output of the URIs its pattern matches for tainted data that changes the markup.
 * The parameter is "uri pattern[;source=...][;safeinjectionenabled=false]".
 */
@Inaccessible
public class XSSHTMLRule extends TaintedRule {

    XSSHTMLRule(String parameter, Action action, ArmrActionableRule armrRule) throws InvalidRuleException {
        super(parameter, action, armrRule);
    }

    String getUriPattern() {
        return ParameterRuleSet.keyOf(this);
    }
}
