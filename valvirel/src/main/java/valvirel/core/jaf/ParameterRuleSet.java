package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.Messages;

/**
 * Rules keyed by the value of their parameter (the part before any ';'), at most one per value:
 * the path traversal modes, the deserialization hardenings and the TLS upgrades of server sockets.
 */
@Inaccessible
public class ParameterRuleSet extends RuleSet {

    private final RuleType ruleType;
    private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();

    ParameterRuleSet(RuleType ruleType) {
        this.ruleType = ruleType;
    }

    static String keyOf(Rule rule) {
        String parameter = rule.getParameter();
        int options = parameter.indexOf(';');
        return options < 0 ? parameter : parameter.substring(0, options);
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleExceptionLinkFailure {
        String key = keyOf(rule);
        if (rules.containsKey(key)) {
            throw new InvalidRuleExceptionLinkFailure(duplicateMessage(key));
        }
        rules.put(key, rule);
    }

    private String duplicateMessage(String key) {
        switch (ruleType) {
            case PATH_TRAVERSAL:
                return Messages.RulesValidation.duplicatePathTraversal(key);
            case DESERIAL_HARDEN:
                return Messages.RulesValidation.duplicateDeserialRule(key);
            case NETWORK_TCPTOSSL:
                return Messages.RulesValidation.DUPLICATE_TCP_TO_SSL_RULE;
            default:
                // The only server socket parameter made is "server;sourceport=0".
                return Messages.RulesValidation.duplicateTlsUpgrade(0);
        }
    }

    @Override
    public Rule getRule(String key) {
        return rules.get(key);
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        return new ArrayList<Rule>(rules.values());
    }

    @Override
    public RuleType getRuleType() {
        return ruleType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParameterRuleSet && ruleType == ((ParameterRuleSet) o).ruleType
               && rules.equals(((ParameterRuleSet) o).rules);
    }

    @Override
    public int hashCode() {
        return rules.hashCode();
    }
}
