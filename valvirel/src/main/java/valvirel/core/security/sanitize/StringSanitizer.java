package valvirel.core.security.sanitize;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.sanitization.ArmrSanitizationRuleWrapper;
import valvirel.core.armr.sanitization.SanitizationRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.Extensions;

/**
 * Applies the sanitization rule of the request URI to request values: a value the rule ignores
 * passes; the others are classified (see {@link PayloadClassifier}). An attack is logged when the
 * rule logs, and rejected unless the rule allows or only detects; a value that cannot be
 * classified is logged and accepted as the rule's undetermined setting says, and otherwise
 * handled as an attack that is not logged again.
 */
@Inaccessible
public final class StringSanitizer {

    private StringSanitizer() {
    }

    public static boolean isSanitizationEnabled() {
        return getStorage() != null;
    }

    private static SanitizationRuleStorage getStorage() {
        return ArmrRules.getRulesFor(ArmrRuleType.SANITIZATION);
    }

    /**
     * @return {@link SanitizerResult#ATTACK} when the value is to be rejected
     */
    public static SanitizerResult logAndSanitize(String value, LoggingDetails details, String uri) {
        SanitizationRuleStorage storage = getStorage();
        if (value == null || uri == null || storage == null) {
            return SanitizerResult.SAFE;
        }
        ArmrSanitizationRuleWrapper rule = storage.findRule(uri);
        if (rule == null || isIgnored(rule, value)) {
            return SanitizerResult.SAFE;
        }
        switch (PayloadClassifier.classify(value)) {
            case ATTACK:
                if (rule.shouldLog()) {
                    commit(storage.buildSanitizationCEFEvent(rule), value, details);
                }
                return verdict(rule);
            case UNDETERMINED:
                if (rule.isUndeterminedValuesLoggingOn()) {
                    commit(SanitizationRuleStorage.buildUndeterminedCefEvent(rule), value, details);
                }
                return rule.areUndeterminedValuesSafe() ? SanitizerResult.SAFE : verdict(rule);
            default:
                return SanitizerResult.SAFE;
        }
    }

    /**
     * @return {@link SanitizerResult#ATTACK} when one of the values is to be rejected; the values
     *         after it are not looked at
     */
    public static SanitizerResult logAndSanitize(String[] values, LoggingDetails details, String uri) {
        if (values != null) {
            for (String value : values) {
                if (logAndSanitize(value, details, uri) == SanitizerResult.ATTACK) {
                    return SanitizerResult.ATTACK;
                }
            }
        }
        return SanitizerResult.SAFE;
    }

    private static SanitizerResult verdict(ArmrSanitizationRuleWrapper rule) {
        return rule.isAllowedOrDetect() ? SanitizerResult.SAFE : SanitizerResult.ATTACK;
    }

    private static boolean isIgnored(ArmrSanitizationRuleWrapper rule, String value) {
        if (rule.hasIgnore()) {
            for (String ignored : ArmrRuleReader.toStringArray(rule.getIgnore().getValues())) {
                if (ignored.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void commit(CefEvent event, String value, LoggingDetails details) {
        event.addExtension(Extensions.PAYLOAD, value);
        if (details.getFormattedAttribute() != null) {
            event.addExtension(Extensions.ATTRIBUTE, details.getFormattedAttribute());
        }
        event.commit();
    }
}
