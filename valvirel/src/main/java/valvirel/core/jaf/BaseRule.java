/*
 * Holds the state shared by every legacy rule: the parameter string, the action, and the renlera
 * rule it came from. It also builds CEF events for rule executions and for lifecycle changes.
 * Execution logging is gated by shouldLog, which is first read from the source rule and can be
 * changed later by subclasses or same-package code. Equality and hashing use the source rule,
 * parameter and action, but not shouldLog.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.process.ArmrProcess;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimiter;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public abstract class BaseRule implements Rule {

    private final static ArmrLogger ARMR_LOGGER = new ArmrLogger();
    /**
     * There is one limiter per rule instance. It is created during field initialisation, before
     * the constructor body assigns the other fields, and its isAboveLimit result is passed into
     * every execution event.
     */
    private final CefEventLimiter cefEventLimiter = CefEventLimiter.makeInstance(ARMR_LOGGER, this);

    protected final String parameter;
    private final Action action;
    protected boolean shouldLog;

    private final String armrRuleName;
    private final ArmrActionableRule armrActionableRule;

    protected BaseRule(final String parameter, final Action action, final ArmrActionableRule armrActionableRule) {
        this.parameter = parameter;
        this.action = action;
        // The source rule is dereferenced here, so a null source rule fails at construction.
        this.armrRuleName = armrActionableRule.getRuleName().toString();
        this.armrActionableRule = armrActionableRule;
        this.shouldLog = ArmrRuleReader.shouldLog(this.armrActionableRule);
    }

    protected String getArmrRuleName() {
        return this.armrRuleName;
    }

    @Override
    public boolean isAllowed() {
        return this.action.isAllowed();
    }

    public static String getCefLogMessage(Action action, String computedParameter) {
        // Produces the action's string form followed by the parameter in brackets, for example
        // "<action> [/tmp/x]".
        return String.format("%s [%s]", action, computedParameter);
    }

    @Override
    public String getParameter() {
        return this.parameter;
    }

    @Override
    public Action getAction() {
        return this.action;
    }

    @Override
    public ArmrActionableRule getArmrActionableRule() {
        return armrActionableRule;
    }

    /**
     * File-system, library and process rules attach the computed parameter as a "path" extension.
     * HTTP rules whose feature is XSS attach it as a "payload" extension. Other rules get no
     * extension.
     */
    protected final CefEvent makeCefEvent(String computedParameter) {
        CefEvent cefEvent = ARMR_LOGGER.buildRuleExecutionEvent(this.armrActionableRule,
                getCefLogMessage(this.action, computedParameter), this.cefEventLimiter.isAboveLimit());
        if (this.armrActionableRule instanceof ArmrFileSystem
                || this.armrActionableRule instanceof ArmrLibrary
                || this.armrActionableRule instanceof ArmrProcess) {
            cefEvent.addExtension("path", computedParameter);
        }
        if (this.armrActionableRule instanceof ArmrHttp
                && ArmrHttpFeaturePattern.XSS.equals(((ArmrHttp) this.armrActionableRule).getSecurityFeature())) {
            cefEvent.addExtension("payload", computedParameter);
        }
        return cefEvent;
    }

    @Override
    public void logEvent(String computedParameter) {
        // When logging is off, no event is built and the limiter is not consulted.
        if (!this.shouldLog) {
            return;
        }
        makeCefEvent(computedParameter).commit();
    }

    @Override
    public void logRuleLifecycleEvent(CefEventType eventType) {
        // Lifecycle events are always LOW severity, are marked as successful, and are committed
        // whether or not shouldLog is set.
        CefEvent cefEvent = new CefEvent(this.armrActionableRule, eventType, CefSeverity.LOW, false);
        ArmrLogger.outcomeSuccess(cefEvent);
        cefEvent.commit();
    }

    @Override
    public String toString() {
        return new StringBuilder(60).append("Parameter[").append(this.parameter).append("]").append(' ')
                .append("Action[").append(this.action).append(']').toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseRule)) return false;
        final BaseRule rule = (BaseRule) o;
        return ObjectsUtils.equals(this.armrActionableRule, rule.armrActionableRule)
                && ObjectsUtils.equals(this.parameter, rule.parameter)
                && ObjectsUtils.equals(this.action, rule.action);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(this.armrActionableRule, this.parameter, this.action);
    }

}
