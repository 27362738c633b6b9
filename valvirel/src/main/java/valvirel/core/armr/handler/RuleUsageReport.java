/*
 * Holds the split between used and unused rules and logs it. commit logs a link for each used rule
 * and a skipped link for each unused one. clear clears event limits and logs unlink and unload for
 * used rules, but only unload for unused ones.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrRule;

import java.util.Set;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEventLimits;

public final class RuleUsageReport<R extends ArmrRule>
{
	/**
	 * Stored as given, not copied.
	 */
	private final Set<R> usedRules;
	private final Set<R> unusedRules;

	private final ArmrLogger logger;

	public RuleUsageReport(Set<R> usedRules, Set<R> unusedRules, ArmrLogger logger)
	{
		this.usedRules = usedRules;
		this.unusedRules = unusedRules;

		this.logger = logger;
	}

	public Set<R> getUsedRules()
	{
		return this.usedRules;
	}

	public Set<R> getUnusedRules()
	{
		return this.unusedRules;
	}

	public void logLinkedRules()
	{
		for(ArmrRule rule : this.usedRules)
		{
			this.logger.logRuleLink(rule);
		}
	}

	public void logUnlinkedRules(String reason)
	{
		for(ArmrRule rule : this.unusedRules)
		{
			this.logger.logRuleLinkSkipped(rule, reason);
		}
	}

	public void logUnlinkedRules()
	{
		// Default reason, meaning another rule took the place of these.
		this.logUnlinkedRules("other rule(s) has priority");
	}

	public void commit()
	{
		this.logLinkedRules();
		this.logUnlinkedRules();
	}

	public void clearLinkedRules()
	{
		for(ArmrRule rule : this.usedRules)
		{
			// Only linked rules have their event limits cleared here.
			CefEventLimits.clear(rule);
			this.logger.logRuleUnlink(rule);
			this.logger.logRuleUnload(rule);
		}
	}

	public void clearUnlinkedRules()
	{
		for(ArmrRule rule : this.unusedRules)
		{
			this.logger.logRuleUnload(rule);
		}
	}

	public void clear()
	{
		this.clearLinkedRules();
		this.clearUnlinkedRules();
	}
}
