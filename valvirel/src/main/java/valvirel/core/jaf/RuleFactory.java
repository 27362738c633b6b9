package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Makes the legacy rules of a RuleType from their parameters. The environment installs the
 * factory at its start.
 */
@Inaccessible
public class RuleFactory {

    private static volatile RuleFactory instance;

    public static void install(RuleFactory factory) {
        instance = factory;
    }

    /**
     * One rule per parameter, in order. The list may be added to.
     */
    public static List<Rule> generateRulesFromParameters(RuleType ruleType, List<String> parameters, Action action,
            ArmrActionableRule armrRule) throws InvalidRuleException {
        List<Rule> rules = new ArrayList<Rule>(parameters.size());
        for (String parameter : parameters) {
            rules.add(instance.createRule(ruleType, parameter, action, armrRule));
        }
        return rules;
    }

    /**
     * The rule of one parameter, with the action of the ARMR rule.
     */
    public static List<Rule> generateRulesFromParameter(RuleType ruleType, String parameter, ArmrActionableRule armrRule)
            throws InvalidRuleException {
        return generateRulesFromParameters(ruleType, Collections.singletonList(parameter),
                Action.fromArmrAction(armrRule.getAction()), armrRule);
    }

    protected Rule createRule(RuleType ruleType, String parameter, Action action, ArmrActionableRule armrRule)
            throws InvalidRuleException {
        switch (ruleType) {
            case XSS_HTML:
                return new XSSHTMLRule(parameter, action, armrRule);
            case PATH_TRAVERSAL:
                return new PathTraversalRule(parameter, action, armrRule);
            case HEADER_SERVLET:
                return new HeaderRule(parameter, action, armrRule);
            default:
                return new ParameterRule(parameter, action, armrRule);
        }
    }
}
