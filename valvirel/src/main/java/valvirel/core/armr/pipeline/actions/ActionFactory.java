package valvirel.core.armr.pipeline.actions;

import renlera.api.http.ArmrHttp;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.http.HttpArmrRuleReader.ValidationType;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.Extensions;

/**
 * Makes the action of an input validation rule's pipeline stages.
 */
@Inaccessible
public final class ActionFactory {

    private ActionFactory() { }

    /**
     * The action lets a stopped value through when the rule allows or detects, and logs, when the
     * rule does, which input failed which check.
     *
     * @param name the input name, empty for every input of the type
     */
    public static PipelineAction<String> create(final ValidationType type, final ArmrHttp rule, final String name,
            final ArmrLogger logger) {
        return new PipelineAction<String>() {
            @Override
            public boolean isAllowed() {
                return ArmrRuleReader.isAllowedOrDetect(rule);
            }

            @Override
            public void onStop(String matcher, String value) {
                if (!ArmrRuleReader.shouldLog(rule)) {
                    return;
                }
                CefEvent event = logger.buildRuleExecutionEvent(rule,
                        "Input validation of the " + type.getLabel() + (name.isEmpty() ? "" : " " + name) + " failed",
                        CefEventLimits.isAboveLimit(rule));
                event.addExtension(Extensions.COMPONENT_TYPE, type.getLabel());
                event.addExtension(Extensions.COMPONENT_NAME, name.isEmpty() ? null : name);
                event.addExtension(Extensions.COMPONENT_VALUE, value);
                event.addExtension(Extensions.VALIDATION_RULE, matcher);
                event.commit();
            }
        };
    }
}
