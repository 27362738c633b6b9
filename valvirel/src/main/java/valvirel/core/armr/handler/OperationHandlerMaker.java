/*
 * Creates and caches one OperationHandler per rule and records which registered rules actually got
 * a handler. A usage report can then split them into linked and unlinked rules.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.armr.ArmrLogger;

public final class OperationHandlerMaker<R extends ArmrActionableRule, P>
{
	private final ArmrLogger logger;
	private final CefPayloadHandler<R, P> cefPayloadHandler;

	/**
	 * Every rule passed to register or summonHandler.
	 */
	private final Set<R> knownRules = new HashSet<R>();
	/**
	 * The keys are the rules counted as used in the report.
	 */
	private final Map<R, OperationHandler<P>> handlersForRules = new HashMap<R, OperationHandler<P>>();

	public OperationHandlerMaker(ArmrLogger logger, CefPayloadHandler<R, P> cefPayloadHandler)
	{
		this.logger = logger;
		this.cefPayloadHandler = cefPayloadHandler;
	}

	public void register(R rule)
	{
		this.knownRules.add(rule);
	}

	public Collection<R> getKnownRules()
	{
		// Returns the live set, not a copy.
		return this.knownRules;
	}

	public OperationHandler<P> summonHandler(R rule)
	{
		// Registering here keeps every used rule inside knownRules, so known minus used gives
		// exactly the unused ones.
		this.register(rule);

		OperationHandler<P> handler = this.handlersForRules.get(rule);
		if(handler != null)
		{
			return handler;
		}
		else
		{
			handler = OperationHandler.createHandler(rule, this.logger, this.cefPayloadHandler);
			this.handlersForRules.put(rule, handler);

			return handler;
		}
	}

	public RuleUsageReport<R> createReport()
	{
		// Both sets are copied, so later registrations do not alter the report. For example, known
		// {a, b, c} and handlers for {a} give used {a} and unused {b, c}.
		Set<R> unusedRules = new HashSet<R>(this.knownRules);
		Set<R> usedRules = new HashSet<R>(this.handlersForRules.keySet());

		unusedRules.removeAll(usedRules);
		return new RuleUsageReport<R>(usedRules, unusedRules, this.logger);
	}
}
