/*
 * Builds the ordered array of validation stages for an HTTP input validation rule. A single action
 * is created from the rule's validation type and shared by every stage. The kind of the first
 * built-in matcher decides how the matchers are turned into stages. HTTP method matchers collapse
 * into one one-of-strings stage, while pattern matchers map one-to-one onto fixed stage classes. A
 * regex stage is appended last when the rule carries a regex pattern.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.armr.pipeline.actions.ActionFactory;
import valvirel.core.armr.pipeline.stages.AlphanumericStage;
import valvirel.core.armr.pipeline.stages.AsciiIntegerStage;
import valvirel.core.armr.pipeline.stages.AsciiPositiveIntegerStage;
import valvirel.core.armr.pipeline.stages.AsciiUnsignedIntegerStage;
import valvirel.core.armr.pipeline.stages.HtmlNoDoubleQuotesStage;
import valvirel.core.armr.pipeline.stages.HtmlNoSingleQuotesStage;
import valvirel.core.armr.pipeline.stages.HtmlTextStage;
import valvirel.core.armr.pipeline.stages.HtmlUnquotedAttributeStage;
import valvirel.core.armr.pipeline.stages.OneOfStringsStage;
import valvirel.core.armr.pipeline.stages.RegexStage;
import valvirel.core.armr.pipeline.stages.SqlNoDoubleQuotesStage;
import valvirel.core.armr.pipeline.stages.SqlNoSingleQuotesStage;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

@Inaccessible
final class HttpValidationStageFactory {
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    static PipelineStage[] createValidationStages(ArmrHttp rule, String ruleName, ArmrLogger logger) {
        if (IS_DEBUG) {
            VMLog.debug(LogCategory.HTTP_INPUT, "about to create validation stage for " + rule);
        }
        PipelineAction action = ActionFactory.create(HttpArmrRuleReader.getValidationType(rule), rule, ruleName, logger);
        // Stage order is built-in matcher stages first and then the regex stage. An empty matcher
        // list yields either only the regex stage or an empty array.
        List<PipelineStage> stages = createFromBuiltInMatchers(rule.getInputValidation().getBuiltInMatchers(), ruleName, action);

        // ArmrBoolean is compared by identity with the TRUE constant rather than converted to a
        // Java boolean.
        if (rule.getInputValidation().hasRegexPattern() == ArmrBoolean.TRUE) {
            stages.add(new RegexStage(ruleName, action, rule.getInputValidation().getRegexPattern().toString()));
        }

        if (IS_DEBUG) {
            VMLog.debug(LogCategory.HTTP_INPUT, "created validation stages with " + stages.size() + " elements");
        }
        return stages.toArray(new PipelineStage[0]);
    }


    @SuppressWarnings({"unchecked"})
    private static List<PipelineStage> createFromBuiltInMatchers(ArmrList matchers, String ruleName, PipelineAction<String> action) {
        List<PipelineStage> stages = new ArrayList<PipelineStage>();
        ArmrObjectIterator iterator = matchers.getObjectIterator();
        if (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
            ArmrObject nextItem = iterator.next();
            if (nextItem instanceof ArmrHttpMethodMatcher) {
                // The helpers may return Collections.emptyList or singletonList, which cannot be
                // modified. Copying their result into this ArrayList keeps it mutable, so the
                // caller can still append the regex stage.
                stages.addAll(createFromHttpMethodMatcher(iterator, nextItem, ruleName, action));
            } else if (nextItem instanceof ArmrPatternMatcher) {
                stages.addAll(createFromPatterMatcher(iterator, nextItem, ruleName, action));
            } else {
                VMLog.error(LogCategory.HTTP_INPUT, "matcher \"" + nextItem + "\" unsupported");
            }
        }
        return stages;
    }

    /**
     * Each pattern constant, matched by identity, adds one stage in list order. Iteration ends at
     * the end of the iterator or at a null item, keeping what was built. An item with no branch
     * discards every stage built so far: [ALPHANUMERIC, INTEGER] gives two stages, but
     * [ALPHANUMERIC, unknown] gives none.
     */
    private static List<PipelineStage> createFromPatterMatcher(ArmrObjectIterator iterator, ArmrObject nextItem, String ruleName, PipelineAction<String> action) {
        List<PipelineStage> result;
        List<PipelineStage> stages = new ArrayList<PipelineStage>();
        while (true) {
            if (nextItem == ArmrPatternMatcher.ALPHANUMERIC) {
                stages.add(new AlphanumericStage(ruleName, action));
            } else if (nextItem == ArmrPatternMatcher.INTEGER) {
                stages.add(new AsciiIntegerStage(ruleName, action));
            } else if (nextItem == ArmrPatternMatcher.INTEGER_POSITIVE) {
                stages.add(new AsciiPositiveIntegerStage(ruleName, action));
            } else if (nextItem == ArmrPatternMatcher.INTEGER_UNSIGNED) {
                stages.add(new AsciiUnsignedIntegerStage(ruleName, action));
            } else if (nextItem == ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED) {
                stages.add(new HtmlUnquotedAttributeStage(ruleName, action));
            } else if (nextItem == ArmrPatternMatcher.HTML_TEXT) {
                stages.add(new HtmlTextStage(ruleName, action));
            } else if (nextItem == ArmrPatternMatcher.HTML_NO_SINGLE_QUOTES) {
                stages.add(new HtmlNoSingleQuotesStage(ruleName, action));
            } else if (nextItem == ArmrPatternMatcher.HTML_NO_DOUBLE_QUOTES) {
                stages.add(new HtmlNoDoubleQuotesStage(ruleName, action));
            } else if (nextItem == ArmrPatternMatcher.SQL_NO_SINGLE_QUOTES) {
                stages.add(new SqlNoSingleQuotesStage(ruleName, action));
            } else if (nextItem == ArmrPatternMatcher.SQL_NO_DOUBLE_QUOTES) {
                stages.add(new SqlNoDoubleQuotesStage(ruleName, action));
            } else {
                VMLog.error(LogCategory.HTTP_INPUT, "ArmrPatternMatcher \"" + nextItem + "\" not implemented yet");
                result = Collections.emptyList();
                break;
            }
            if (!ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
                result = stages;
                break;
            }
            nextItem = iterator.next();
            if (nextItem == null) {
                result = stages;
                break;
            }
        }
        return result;
    }

    /**
     * Gathers the names of all method matchers into one list; any other item is logged and skipped
     * without dropping the names already gathered, unlike the pattern path. The result is exactly
     * one OneOfStringsStage; for example, GET and POST give one stage over ["GET", "POST"].
     * Stopping on a null item works as it does in the pattern helper.
     */
    private static List<PipelineStage> createFromHttpMethodMatcher(ArmrObjectIterator iterator, ArmrObject nextItem, String ruleName, PipelineAction<String> action) {
        VMLog.debug(LogCategory.HTTP_INPUT, "creating 'one of' pipeline stage from http method matchers");
        List<String> methods = new ArrayList<String>();
        while (true) {
            if (nextItem instanceof ArmrHttpMethodMatcher) {
                methods.add(((ArmrHttpMethodMatcher) nextItem).getName().toString());
            } else {
                VMLog.error(LogCategory.HTTP_INPUT, "matcher discarded - matchers should all be of type ArmrHttpMethodMatcher");
            }
            if (!ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
                break;
            }
            nextItem = iterator.next();
            if (nextItem == null) {
                break;
            }
        }
        return Collections.<PipelineStage>singletonList(new OneOfStringsStage(ruleName, action, methods.toArray(new String[0])));
    }
}
