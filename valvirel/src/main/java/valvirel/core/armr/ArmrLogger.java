/*
 * Builds CEF log events for each stage of a rule's life (load, unload, link, unlink and execution)
 * and for engine-wide messages, tagging them with outcome, reason and msg extensions. The log
 * methods create, fill and commit an event in one call, at LOW severity on success and VERY_HIGH
 * on link or unlink failure. buildRuleExecutionEvent, syntaxErrorEngineEvent and newEngineEvent
 * instead return an uncommitted event and leave the commit to the caller.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;

import valvirel.core.env.Environment;
import valvirel.core.env.JarManifestHelper;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.CefSeverity;

import static valvirel.core.logging.CefEventType.EXECUTE_RULE;
import static valvirel.core.logging.CefEventType.LINK_RULE;
import static valvirel.core.logging.CefEventType.LOAD_RULE;
import static valvirel.core.logging.CefEventType.UNLINK_RULE;
import static valvirel.core.logging.CefEventType.UNLOAD_RULE;
import static valvirel.core.logging.CefSeverity.LOW;
import static valvirel.core.logging.CefSeverity.VERY_HIGH;

public class ArmrLogger {

    /**
     * Names the source of engine events in place of a rule.
     */
    private static final String ARMR_ENGINE_LABEL = "Engine";

    public void logRuleLoad(ArmrRule rule) {
        CefEvent event = new CefEvent(rule, LOAD_RULE, LOW, false);
        outcomeSuccess(event);

        event.commit();
    }

    public void logRuleUnload(ArmrRule rule) {
        CefEvent event = new CefEvent(rule, UNLOAD_RULE, LOW, false);
        outcomeSuccess(event);

        event.commit();
    }

    public void logRuleLinkError(ArmrRule rule, String errorMsg) {
        CefEvent event = new CefEvent(rule, LINK_RULE, VERY_HIGH, false);
        outcomeFailure(event);
        event.addExtension("reason", errorMsg);

        event.commit();
    }

    /**
     * Delegates to logRuleLinkError, so this is a VERY_HIGH failure with a fixed reason.
     */
    public void logRuleLinkFailureActionStacktraceNotAllowed(ArmrActionableRule rule) {
        logRuleLinkError(rule, "rule action stacktrace attribute is not allowed");
    }

    /**
     * A skip is LOW and sets no outcome extension; the caller's text goes to msg, while reason is
     * the fixed word skipped.
     */
    public void logRuleLinkSkipped(ArmrRule rule, String msg) {
        CefEvent event = new CefEvent(rule, LINK_RULE, LOW, false);
        event.addExtension("msg", msg);
        event.addExtension("reason", "skipped");

        event.commit();
    }

    public void logRuleLink(ArmrRule rule) {
        CefEvent event = new CefEvent(rule, LINK_RULE, LOW, false);
        outcomeSuccess(event);

        event.commit();
    }

    public void logRuleUnlinkFailure(ArmrRule rule, String reason) {
        CefEvent event = newRuleFailureEvent(rule, UNLINK_RULE, reason, VERY_HIGH);
        event.commit();
    }

    public void logRuleUnlink(ArmrRule rule) {
        CefEvent event = new CefEvent(rule, UNLINK_RULE, LOW, false);
        outcomeSuccess(event);

        event.commit();
    }

    public void logRuleExecutionFailure(ArmrRule rule, String reason, CefSeverity severity) {
        CefEvent event = newRuleFailureEvent(rule, EXECUTE_RULE, reason, severity);
        event.commit();
    }

    public CefEvent buildRuleExecutionEvent(ArmrActionableRule rule, String defaultMsg, boolean linkWithInput) {
        // Severity comes from the severity of the rule's action, mapped by name through
        // CefSeverity.fromString; linkWithInput is passed through, where the other rule events
        // pass false.
        CefEvent event = new CefEvent(rule, EXECUTE_RULE, CefSeverity.fromString(rule.getAction().getSeverity().toString()), linkWithInput);

        ArmrAction action = rule.getAction();
        event.addExtension("act", action.getActionType().getName().toString());
        event.addExtension("msg", getRuleMessageOrDefault(action, defaultMsg));
        // A stacktrace is attached only when the action's stacktrace attribute is full, but HTTP
        // metadata is written in every case.
        if (ArmrRuleReader.isStacktraceFull(rule))
            CefLogUtils.addStacktrace(event);

        CefLogUtils.writeHttpMetadataExtensions(event);

        return event;
    }

    public static void outcomeSuccess(CefEvent event) {
        event.addExtension("outcome", "success");
    }

    public static void outcomeFailure(CefEvent event) {
        event.addExtension("outcome", "failure");
    }

    /**
     * Shared by unlink and execution failures: it sets outcome to failure, adds the reason and
     * returns the event uncommitted.
     */
    private CefEvent newRuleFailureEvent(ArmrRule rule, CefEventType type, String reason, CefSeverity severity) {
        CefEvent event = new CefEvent(rule, type, severity, false);
        outcomeFailure(event);
        event.addExtension("reason", reason);
        return event;
    }

    private static String getRuleMessageOrDefault(ArmrAction action, String defaultMsg) {
        // An empty log message on the action falls back to defaultMsg, so a rule without a message
        // still yields a readable msg.
        return (action.getLogMessage().isEmpty() == ArmrBoolean.TRUE) ? defaultMsg : action.getLogMessage().toString();
    }

    /**
     * Always VERY_HIGH; the caller's text becomes msg and the exception message becomes reason,
     * and the event is returned uncommitted.
     */
    public static CefEvent syntaxErrorEngineEvent(String msg, String exceptionMessage) {
        CefEvent event = newEngineEvent(CefEventType.SYNTAX_ERROR, CefSeverity.VERY_HIGH);

        event.addExtension("msg", msg);
        event.addExtension("reason", exceptionMessage);

        return event;
    }

    public void logEngineEvent(CefEventType type, CefSeverity severity, String msg) {
        CefEvent evt = newEngineEvent(type, severity);
        evt.addExtension("msg", msg);

        evt.commit();
    }

    public static CefEvent newEngineEvent(CefEventType type, CefSeverity severity) {
        // Engine events carry the agent label, the implementation version read from the jar
        // manifest and the Engine label, rather than a rule.
        return new CefEvent(
                Environment.getEnvironment().getAgentLabel(),
                JarManifestHelper.getImplementationVersion(),
                ARMR_ENGINE_LABEL,
                type,
                severity
        );
    }

}
