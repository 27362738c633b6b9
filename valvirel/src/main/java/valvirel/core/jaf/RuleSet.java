package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.util.EnumSet;
import java.util.List;

import valvirel.core.env.Environment;
import valvirel.core.logging.CefEventType;
import valvirel.core.tainting.TaintSource;

/**
 * The legacy rules of one RuleType. A load fills a fresh array of sets (one per RuleType, indexed
 * by ordinal), which setNewRules then makes active.
 */
@Inaccessible
public abstract class RuleSet {

    private static volatile RuleSet[] activeRuleSets = newRuleSetArray();

    public static RuleSet getRuleSet(RuleType ruleType) {
        return activeRuleSets[ruleType.ordinal()];
    }

    public static RuleSet[] newRuleSetArray() {
        RuleSet[] ruleSets = new RuleSet[RuleType.CACHED_VALUES.length];
        for (RuleType ruleType : RuleType.CACHED_VALUES) {
            switch (ruleType) {
                case XSS_HTML:
                    ruleSets[ruleType.ordinal()] = new XSSHTMLRuleSet();
                    break;
                case HEADER_SERVLET:
                    ruleSets[ruleType.ordinal()] = new HeaderRuleSet();
                    break;
                default:
                    ruleSets[ruleType.ordinal()] = new ParameterRuleSet(ruleType);
                    break;
            }
        }
        return ruleSets;
    }

    /**
     * Makes the given sets active. A set equal to the active one of its type leaves that one in
     * place. Otherwise the rules of the active set are unlinked and unloaded and those of the new
     * one linked, and the taint sources of their tainted rules are switched over.
     */
    public static synchronized void setNewRules(Environment environment, RuleSet[] ruleSets) {
        RuleSet[] nextRuleSets = new RuleSet[ruleSets.length];
        for (RuleType ruleType : RuleType.CACHED_VALUES) {
            RuleSet active = activeRuleSets[ruleType.ordinal()];
            RuleSet next = ruleSets[ruleType.ordinal()];
            if (active.equals(next)) {
                nextRuleSets[ruleType.ordinal()] = active;
                continue;
            }
            for (Rule rule : active.getAllRules()) {
                rule.logRuleLifecycleEvent(CefEventType.UNLINK_RULE);
                rule.logRuleLifecycleEvent(CefEventType.UNLOAD_RULE);
            }
            environment.setTaintingDisabled(active.getTaintSources());
            for (Rule rule : next.getAllRules()) {
                rule.logRuleLifecycleEvent(CefEventType.LINK_RULE);
            }
            environment.setTaintingEnabled(next.getTaintSources());
            nextRuleSets[ruleType.ordinal()] = next;
        }
        activeRuleSets = nextRuleSets;
    }

    private EnumSet<TaintSource> getTaintSources() {
        EnumSet<TaintSource> taintSources = EnumSet.noneOf(TaintSource.class);
        for (Rule rule : getAllRules()) {
            if (rule instanceof TaintedRule) {
                taintSources.addAll(((TaintedRule) rule).getTaintSources());
            }
        }
        return taintSources;
    }

    /**
     * Adds the rules in order; the first that conflicts stops the rest.
     */
    public void addAll(List<Rule> rules) throws InvalidRuleExceptionLinkFailure {
        for (Rule rule : rules) {
            addRule(rule);
        }
    }

    /**
     * @throws InvalidRuleExceptionLinkFailure when the rule conflicts with one already added
     */
    public abstract void addRule(Rule rule) throws InvalidRuleExceptionLinkFailure;

    /**
     * The rule for the given key (a parameter, header name or URI, by set), or null.
     */
    public abstract Rule getRule(String key);

    public abstract boolean isEmpty();

    public abstract List<? extends Rule> getAllRules();

    public abstract RuleType getRuleType();
}
