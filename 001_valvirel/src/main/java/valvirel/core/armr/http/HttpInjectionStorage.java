package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.utils.URIUtils;

/**
 * The CR/LF injection rules of one kind (headers or cookies), by URI pattern: at most one rule
 * per pattern, every URI when the rule names none.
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
                        ArmrPrimitives.newArmrString(rule.getInjectionType().name().toLowerCase()), uri));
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

    void clearRules() {
        rules.clear();
    }
}
