package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.armr.http.UriPatternTable;

/**
 * XSS rules keyed by their URI pattern, at most one per pattern.
 */
@Inaccessible
public class XSSHTMLRuleSet extends RuleSet {

    private final UriPatternTable<XSSHTMLRule> rules = new UriPatternTable<XSSHTMLRule>();

    @Override
    public void addRule(Rule rule) throws InvalidRuleExceptionLinkFailure {
        XSSHTMLRule xssRule = (XSSHTMLRule) rule;
        XSSHTMLRule existing = rules.put(xssRule.getUriPattern(), xssRule);
        if (existing != null) {
            throw new InvalidRuleExceptionLinkFailure(
                    Messages.RulesValidation.duplicateXssHtmlRule(xssRule.getUriPattern(), existing.getArmrRuleName()));
        }
    }

    /**
     * The rule of the most specific pattern that matches the URI path, or null.
     */
    @Override
    public Rule getRule(String uriPath) {
        return rules.get(uriPath);
    }

    public boolean containsRuleForUriPath(String uriPath) {
        return rules.get(uriPath) != null;
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public List<XSSHTMLRule> getAllRules() {
        return new ArrayList<XSSHTMLRule>(rules.values());
    }

    @Override
    public RuleType getRuleType() {
        return RuleType.XSS_HTML;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XSSHTMLRuleSet && rules.equals(((XSSHTMLRuleSet) o).rules);
    }

    @Override
    public int hashCode() {
        return rules.hashCode();
    }
}
