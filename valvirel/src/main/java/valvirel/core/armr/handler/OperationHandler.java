/*
 * Base for per-rule access decisions on a payload. createHandler returns a logging handler when
 * the rule asks for logging. Otherwise it returns one of two shared constant handlers that ignore
 * the payload.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.logging.ExtensionContainer;

public abstract class OperationHandler<P>
{
	/**
	 * Raw type, so one instance serves every payload type P.
	 */
	@SuppressWarnings("rawtypes")
	private static final OperationHandler DENY = new OperationHandler()
	{
		public boolean checkAccess(Object payload, ExtensionContainer extensions)
		{
			return false;
		}

		public CachedOperatonHandler cacheFor(Object payload)
		{
			return CachedOperatonHandler.DENY;
		}
	};

	@SuppressWarnings("rawtypes")
	private static final OperationHandler ALLOW = new OperationHandler()
	{
		public boolean checkAccess(Object payload, ExtensionContainer extensions)
		{
			return true;
		}

		public CachedOperatonHandler cacheFor(Object payload)
		{
			return CachedOperatonHandler.ALLOW;
		}
	};

	@SuppressWarnings("unchecked")
	public static <R extends ArmrActionableRule, P> OperationHandler<P> createHandler(R rule, ArmrLogger logger,
			CefPayloadHandler<R, P> cefPayloadHandler)
	{
		OperationHandler<P> handler;

		// This is the value the check returns whether or not it logs.
		boolean checkResult = ArmrRuleReader.isAllowedOrDetect(rule);
		boolean shouldLog = ArmrRuleReader.shouldLog(rule);

		if(shouldLog)
			handler = new LoggingOperationHandler<R, P>(rule, logger, cefPayloadHandler, checkResult);
		else
			handler = checkResult ? ALLOW : DENY;

		return handler;
	}

	@SuppressWarnings("unchecked")
	public static <P> OperationHandler<P> allow()
	{
		return ALLOW;
	}

	protected OperationHandler()
	{}

	public abstract boolean checkAccess(P payload, ExtensionContainer extensions);

	public abstract CachedOperatonHandler cacheFor(P payload);

}
