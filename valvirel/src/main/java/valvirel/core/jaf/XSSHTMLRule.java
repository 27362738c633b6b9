package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

/**
 * Checks HTML output of the URIs its pattern matches for tainted data that changes the markup.
 * The parameter is "uri pattern[;source=...][;safeinjectionenabled=false]": with safe injection
 * enabled (the default) tainted plain formatting tags without attributes are data.
 */
@Inaccessible
public class XSSHTMLRule extends TaintedRule {

    private final boolean isSafeInjectionEnabled;

    XSSHTMLRule(String parameter, Action action, ArmrActionableRule armrRule) throws InvalidRuleException {
        super(parameter, action, armrRule);
        try {
            isSafeInjectionEnabled = !new TaintedRuleParameterParser(parameter)
                    .getList(ParameterType.SAFE_INJECTION_ENABLED).contains("false");
        } catch (TaintedRuleParameterParser.MalformedDataException e) {
            throw new InvalidRuleParameterException(parameter, e);
        }
    }

    public boolean isSafeInjectionEnabled() {
        return isSafeInjectionEnabled;
    }

    String getUriPattern() {
        return ParameterRuleSet.keyOf(this);
    }
}
