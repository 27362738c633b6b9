package valvirel.core.jaf.header;

import drlvm.unsafe.Inaccessible;

import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.HeaderRuleSet;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * The active set-headers rules: the headers every HTTP response gets.
 */
@Inaccessible
public class HeaderBackend {

    public boolean isRuleEnabled() {
        return !getRuleSet().isEmpty();
    }

    public HeaderRule[] getRulesArray() {
        return getRuleSet().getRulesArray();
    }

    private static HeaderRuleSet getRuleSet() {
        return (HeaderRuleSet) RuleSet.getRuleSet(RuleType.HEADER_SERVLET);
    }
}
