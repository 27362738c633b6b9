/*
 * Runs a base operation handler only when the payload's primary string carries taint from one of
 * the rule's data-input sources. Taint data is fetched from TaintBackend for the string the
 * extractor picks. If none of it comes from those sources, the result is NO_APPLICABLE_TAINT and
 * the base handler does not run. Otherwise the taint data, narrowed to those sources, becomes
 * extra CEF extensions that are added to the caller's before the check is delegated.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrDataInputsRule;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

public final class TaintOperationHandler<P>
{
	/**
	 * Picks the string of a payload whose taint is checked.
	 */
	public interface TaintStringExtractor<PAYLOAD>
	{
		String getPrimaryString(PAYLOAD payload);
	}

	/**
	 * NO_APPLICABLE_TAINT is kept apart from ALLOW so callers can tell an allowed access from one
	 * the rule does not cover.
	 */
	public enum Outcome
	{
		ALLOW, PROTECT, NO_APPLICABLE_TAINT
	}

	public static final TaintStringExtractor<String> IDENTITY_EXTRACTOR = new TaintStringExtractor<String>()
			{
				public String getPrimaryString(String payload)
				{
					return payload;
				}
			};

	/**
	 * For String payloads, the payload itself is the tainted string.
	 */
	public static TaintOperationHandler<String> create(ArmrDataInputsRule rule, OperationHandler<String> baseOperation)
	{
		return new TaintOperationHandler<String>(baseOperation,
				ArmrRuleReader.createTaintSources(rule.getDataInputs()), IDENTITY_EXTRACTOR);
	}

	public static <C> TaintOperationHandler<C> create(ArmrDataInputsRule rule,
			OperationHandler<C> baseOperation, TaintStringExtractor<C> taintExtractor)
	{
		return new TaintOperationHandler<C>(baseOperation,
				ArmrRuleReader.createTaintSources(rule.getDataInputs()), taintExtractor);
	}

	private final OperationHandler<P> baseOperation;
	/**
	 * Built from the rule's data inputs; only taint from these sources triggers the base handler.
	 */
	private final EnumSet<TaintSource> taintSources;
	private final TaintStringExtractor<P> taintExtractor;

	private TaintOperationHandler(OperationHandler<P> baseOperation, EnumSet<TaintSource> taintSources,
			TaintStringExtractor<P> taintExtractor)
	{
		this.baseOperation = baseOperation;
		this.taintSources = taintSources;
		this.taintExtractor = taintExtractor;
	}

	public Outcome checkAccess(P payload, final ExtensionContainer cefExtensions)
	{
		TaintData[] taintData = TaintBackend.getTaintData(this.taintExtractor.getPrimaryString(payload));

		// Missing taint data, or taint only from other sources, means the rule does not apply.
		if(taintData == null || !TaintData.hasAnyOfTaintSouces(taintData, this.taintSources))
			return Outcome.NO_APPLICABLE_TAINT;

		// Drops entries from other sources so the logged extensions describe only relevant taint.
		taintData = TaintData.filterBySources(taintData, this.taintSources);

		final ExtensionContainer taintExtensions = ArmrTaintedRuleStorage.buildExtensionsFrom(taintData);

		// The combined container writes the caller's extensions first and then the taint
		// extensions into the same event.
		boolean allowed = this.baseOperation.checkAccess(payload, new ExtensionContainer()
				{
					public void writeTo(CefEvent event)
					{
						cefExtensions.writeTo(event);
						taintExtensions.writeTo(event);
					}
				});

		// PROTECT means the base handler denied access to a tainted payload.
		return allowed ? Outcome.ALLOW : Outcome.PROTECT;
	}

	public CachedOperatonHandler cacheFor(P payload)
	{
		TaintData[] taintData = TaintBackend.getTaintData(this.taintExtractor.getPrimaryString(payload));
		// Returns null rather than a constant when taint does not apply, so callers must handle
		// null.
		if(taintData == null || !TaintData.hasAnyOfTaintSouces(taintData, this.taintSources))
			return null;

		// The taint is checked only now; the cached handler gets just the payload and adds no
		// taint extensions later.
		return this.baseOperation.cacheFor(payload);
	}

	public EnumSet<TaintSource> getTaintSources()
	{
		// Returns the live set, not a copy.
		return this.taintSources;
	}
}
