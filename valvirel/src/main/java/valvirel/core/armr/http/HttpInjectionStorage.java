package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.URIUtils;

import java.util.Locale;

/**
 * The CR/LF injection rules of one kind (headers or cookies), by URI pattern: at most one rule
 * per pattern, every URI when the rule names none. While rules are committed, the servlet taint
 * sources are on.
 */
@Inaccessible
final class HttpInjectionStorage extends ArmrRuleStorage<ArmrHttp> {

    private final UriPatternTable<ArmrHttp> rules = new UriPatternTable<ArmrHttp>();

    HttpInjectionStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    public boolean addRule(ArmrHttp rule) {
        String[] uris = ArmrRuleReader.toStringArray(rule.getUriValues());
        for (String uri : uris.length == 0 ? new String[] { URIUtils.ARMR_WILDCARD } : uris) {
            if (rules.put(uri, rule) != null) {
                logger.logRuleLinkError(rule, Messages.RulesValidation.duplicateInjectionRule(
                        ArmrPrimitives.newArmrString(rule.getInjectionType().name().toLowerCase(Locale.ROOT)), uri));
                return false;
            }
        }
        return true;
    }

    /**
     * The rule for the URI path, or null.
     */
    ArmrHttp getRule(String uri) {
        return rules.get(uri);
    }

    boolean hasHeaderInjectionRules() {
        return !rules.isEmpty();
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    void commit() {
        if (!rules.isEmpty()) {
            Environment.getEnvironment().setTaintingEnabled(TaintSource.DEFAULT_SOURCES);
        }
    }

    void clearRules() {
        if (!rules.isEmpty()) {
            Environment.getEnvironment().setTaintingDisabled(TaintSource.DEFAULT_SOURCES);
        }
        rules.clear();
    }
}
