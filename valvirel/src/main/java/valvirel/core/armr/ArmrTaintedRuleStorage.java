/*
 * Base storage for rules that report taint data, with logging that merges taint details into CEF
 * events. logEvent builds an event for a rule, writes the caller's extensions, then the extensions
 * derived from taint data, and then commits the event. A taint-derived key that clashes with a
 * different existing value is renamed rather than overwriting it.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrActionableRule;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.StringUtils;

public abstract class ArmrTaintedRuleStorage<T extends ArmrActionableRule> extends ArmrBoundedRuleStorage<T> {

    /**
     * Starts empty for each instance; the field is final, so the set's contents can change but the
     * set itself cannot.
     */
    protected final EnumSet<TaintSource> configuredTaintSources;

    {
        configuredTaintSources = EnumSet.noneOf(TaintSource.class);
    }

    protected ArmrTaintedRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    public final void logEvent(T rule, String message, ExtensionContainer extensions, TaintData[] taintData) {
        // Only an explicit FALSE suppresses logging; any other value logs.
        if (rule.getAction().shouldLog() == ArmrBoolean.FALSE) {
            return;
        }
        // When the limit is exceeded, the event is still built and only carries the flag.
        final boolean isInternalLimitExceeded = CefEventLimits.isAboveLimit(rule);
        final CefEvent event = logger.buildRuleExecutionEvent(rule, message, isInternalLimitExceeded);
        extensions.writeTo(event);
        // Taint extensions are written last, so the clash check in writeTo sees the caller's
        // extensions.
        buildExtensionsFrom(taintData).writeTo(event);
        event.commit();
    }

    /**
     * Null values are dropped. The set keeps values in first-seen order and drops repeats for the
     * same name.
     */
    private static void addExtensionToMap(HashMap<String, LinkedHashSet<String>> extensionsMap, String extensionName, String value) {
        if (value == null) {
            return;
        }

        LinkedHashSet<String> extensionValues = extensionsMap.get(extensionName);
        if (extensionValues == null) {
            extensionValues = new LinkedHashSet<>(1);
            extensionsMap.put(extensionName, extensionValues);
        }
        extensionValues.add(value);
    }

    /**
     * Null or empty input gives ExtensionContainer.EMPTY, and null entries are skipped. Each entry
     * adds its source name under "taintSource" plus its description's extensions, so two entries
     * with param values "a" and "b" yield param=a,b, while "a" twice yields param=a.
     */
    public static ExtensionContainer buildExtensionsFrom(TaintData[] taintData) {
        if (taintData == null || taintData.length == 0) {
            return ExtensionContainer.EMPTY;
        }
        final HashMap<String, LinkedHashSet<String>> cefExtensions = new HashMap<>();
        for (final TaintData data : taintData) {
            if (data == null) continue;
            addExtensionToMap(cefExtensions, "taintSource", data.source.name());

            final TaintDescription taintDescription = data.taintDescription;
            for (final String name : taintDescription.getExtensions().keySet()) {
                final String value = taintDescription.getExtensions().get(name);
                addExtensionToMap(cefExtensions, name, value);
            }
        }
        return new ExtensionContainer() {
            @Override
            public void writeTo(CefEvent cefEvent) {
                // Values are encoded before they are joined with commas; because the map is a
                // HashMap, keys are written in no fixed order.
                for (final String key : cefExtensions.keySet()) {
                    List<String> values = new ArrayList<>(cefExtensions.get(key));
                    for (int i = 0; i < values.size(); i++) {
                        String value = CefLogUtils.encodeSpecialCharacters(values.get(i));
                        values.set(i, value);
                    }
                    String value = StringUtils.join(values, ",");
                    String resultKey = key;
                    // prefix a clashing key with "taintData" instead of overwriting the existing value
                    if (cefEvent.getExtensions().containsKey(key) && !cefEvent.getExtensions().get(key).equals(value)) {
                        // For example, a clashing key "url" is written as "taintDataUrl", while an
                        // equal existing value is simply written again under the same key.
                        StringBuilder sb = new StringBuilder(key);
                        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                        sb.insert(0, "taintData");
                        resultKey = sb.toString();
                    }
                    cefEvent.addExtension(resultKey, value);
                }
            }
        };
    }
}
