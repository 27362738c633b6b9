/*
 * Handler for rules that ask for logging: each check emits one CEF event for the rule and then
 * returns the allow or deny result fixed when the handler was created.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.ExtensionContainer;

final class LoggingOperationHandler<R extends ArmrActionableRule, P> extends OperationHandler<P>
{
	private final R rule;
	private final ArmrLogger logger;
	private final CefPayloadHandler<R, P> cefPayloadHandler;
	private final boolean checkResult;

	LoggingOperationHandler(R rule, ArmrLogger logger, CefPayloadHandler<R, P> cefPayloadHandler, boolean checkResult)
	{
		this.rule = rule;
		this.logger = logger;
		this.cefPayloadHandler = cefPayloadHandler;
		this.checkResult = checkResult;
	}

	public boolean checkAccess(P payload, ExtensionContainer extensions)
	{
		// The event carries the payload's default message and a flag from CefEventLimits saying
		// whether this rule is above its limit.
		CefEvent cefEvent = logger.buildRuleExecutionEvent(this.rule, this.cefPayloadHandler.getDefaultMessage(this.rule, payload), CefEventLimits.isAboveLimit(this.rule));
		this.cefPayloadHandler.addPayloadExtensions(cefEvent, payload);

		// Caller extensions are written after the payload extensions, both before the event is
		// committed.
		extensions.writeTo(cefEvent);

		cefEvent.commit();

		// Logging never changes the decision; the same value is returned for every payload.
		return this.checkResult;
	}

	public CachedOperatonHandler cacheFor(P payload)
	{
		// Binds the payload now, so each later check logs again with that payload.
		return new CachedLoggingOperationHandler<R, P>(payload, this);
	}
}
