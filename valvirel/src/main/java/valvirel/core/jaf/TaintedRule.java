/*
 * Base for rules that act on tainted data. At construction it parses the rule's parameter into a
 * set of taint sources, and when logging is enabled it attaches taint details to each event it
 * logs. Each parameter keyword maps to a group of sources, and a rule that names no source falls
 * back to TaintSource.DEFAULT_SOURCES. Construction fails with InvalidRuleException on a malformed
 * parameter, an unknown keyword or a keyword given twice.
 */
package valvirel.core.jaf;

import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

import java.util.EnumSet;
import java.util.List;

import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

@Inaccessible
public abstract class TaintedRule extends BaseRule {
    private final EnumSet<TaintSource> taintSources;

    public TaintedRule(String comments, Action actionToPerform, ArmrActionableRule ar) throws InvalidRuleException {
        super(comments, actionToPerform, ar);
        // Reads the parameter field that the BaseRule constructor sets, so it must come after
        // super.
        this.taintSources = makeSourcesFromParameter(this.parameter);
    }

    public EnumSet<TaintSource> getTaintSources() {
        return taintSources;
    }

    private static EnumSet<TaintSource> makeSourcesFromParameter(String parameter) throws InvalidRuleException {
        TaintedRuleParameterParser parser = new TaintedRuleParameterParser(parameter);
        List<String> parsedParameters;
        try {
            parsedParameters = parser.getList(ParameterType.TAINT_SOURCE);
        } catch (TaintedRuleParameterParser.MalformedDataException e) {
            // Parse failures are wrapped together with the original parameter text.
            throw new InvalidRuleParameterException(parameter, e);
        }
        EnumSet<TaintSource> taintSources = EnumSet.noneOf(TaintSource.class);
        for (String parsedParameter : parsedParameters) {
            EnumSet<TaintSource> parsedTaintsources = createTaintSources(parsedParameter);
            // The three keywords map to disjoint groups, so the subset test fires only when a
            // keyword repeats. For example, the HTTP keyword given twice adds nothing new the
            // second time and is rejected.
            if (taintSources.containsAll(parsedTaintsources)) {
                throw new InvalidRuleException("invalid rule parameter: taint source " + parsedParameter
                        + " was defined more than once");
            }
            taintSources.addAll(parsedTaintsources);
        }
        if (taintSources.isEmpty()) {
            // Returns the DEFAULT_SOURCES set itself, so callers of getTaintSources should not
            // modify the set they receive.
            return TaintSource.DEFAULT_SOURCES;
        } else {
            return taintSources;
        }
    }

    public static EnumSet<TaintSource> createTaintSources(String keyword) throws InvalidRuleException {
        // Keywords must match the constants exactly; the comparison is case-sensitive.
        if (ArmrGeneralConstants.HTTP_KEY.toString().equals(keyword)) {
            return EnumSet.of(TaintSource.SERVLET, TaintSource.HTTP_SERVLET, TaintSource.HTTP_COOKIE);
        } else if (ArmrGeneralConstants.DATABASE_KEY.toString().equals(keyword)) {
            return EnumSet.of(TaintSource.DATABASE);
        } else if (ArmrGeneralConstants.DESERIALIZATION_KEY.toString().equals(keyword)) {
            return EnumSet.of(TaintSource.JAVA_DESERIALIZATION, TaintSource.XML_DESERIALIZATION);
        } else {
            throw new InvalidRuleException("invalid source: " + keyword + " specified for rule parameter");
        }
    }

    public final void logEvent(String vendorMessage, TaintData[] taints) {
        // When shouldLog is false, nothing is built or committed.
        if (!shouldLog)
            return;
        CefEvent cefMessage = makeCefEvent(vendorMessage);
        ArmrTaintedRuleStorage.buildExtensionsFrom(taints).writeTo(cefMessage);
        cefMessage.commit();
    }
}
