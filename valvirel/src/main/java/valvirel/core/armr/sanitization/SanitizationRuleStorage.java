/*
 * Maps URI paths to sanitization rules in three tiers: exact paths in a hash map, wildcard paths
 * in a lookup table, and at most one rule covering all URIs. findRule tries them in that order and
 * returns null when no tier matches and no catch-all is set. addRule sorts each of a rule's URI
 * patterns into a tier and rejects duplicates with a link error. commit only logs each stored rule
 * as linked, clear resets each rule's CEF event limits before dropping it, and two helpers build
 * CEF events for malicious and unclassified payloads.
 */
package valvirel.core.armr.sanitization;

import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrSanitization;
import renlera.java.ArmrPrimitives;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefEventType;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

public class SanitizationRuleStorage extends ArmrBoundedRuleStorage<ArmrSanitization> {
	private final UriPathWithWildcardLookupTable<ArmrSanitizationRuleWrapper> urisWithWildcardSanitizationRules
		= new UriPathWithWildcardLookupTable<ArmrSanitizationRuleWrapper>();
	private final Map<String, ArmrSanitizationRuleWrapper> uriSpecificSanitizationRules
		= new HashMap<String, ArmrSanitizationRuleWrapper>();
	/**
	 * Catch-all rule, set by an empty path list, a wildcard-only pattern or a pattern that strips
	 * to an empty path; null when none was added.
	 */
	private ArmrSanitizationRuleWrapper allUrisSanitizationRuleWrapper;


	public SanitizationRuleStorage(ArmrLogger logger) {
		super(logger);
	}

	public ArmrSanitizationRuleWrapper findRule(String uriPath) {
		// find full match first
		ArmrSanitizationRuleWrapper armrSanitizationRuleWrapper = this.uriSpecificSanitizationRules.get(uriPath);
		if (armrSanitizationRuleWrapper != null) {
			return armrSanitizationRuleWrapper;
		}

		// then try the wildcard paths
		armrSanitizationRuleWrapper = this.urisWithWildcardSanitizationRules.match(uriPath);
		if (armrSanitizationRuleWrapper != null) {
			return armrSanitizationRuleWrapper;
		}

		return this.allUrisSanitizationRuleWrapper;
	}

	@Override
	public boolean addRule(ArmrSanitization rule) {
		ArmrObjectIterator iterator = rule.getUriPaths().getObjectIterator();

		// A rule with no URI paths becomes the catch-all.
		if (!ArmrPrimitives.toJavaBoolean(iterator.hasNext())) { // if list is empty
			return setAllUrisSanitizationRule(rule);
		}

		while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
			String uriPattern = iterator.next().toString();
			UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(uriPattern);

			// A wildcard-only pattern makes the whole rule the catch-all and returns at once;
			// later patterns are not read, and those stored on earlier iterations stay stored.
			if (UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation)) {
				return setAllUrisSanitizationRule(rule);
			}

			String uriPath = URIUtils.extractUriPathWithoutWildcards(uriPattern, wildcardLocation);

			// A pattern that strips to an empty path is treated like a wildcard-only one.
			if ("".equals(uriPath)) {
				return setAllUrisSanitizationRule(rule);
			}

			if (UriWildcardLocation.NONE.equals(wildcardLocation)) {
				// On a duplicate, the error is logged and false returned; patterns of this rule
				// already stored on earlier iterations remain.
				if (this.uriSpecificSanitizationRules.containsKey(uriPattern)) {
					logger.logRuleLinkError(rule, "Rule duplicate, attempt to add second Sanitization rule");
					return false;
				}

				this.uriSpecificSanitizationRules.put(uriPath, new ArmrSanitizationRuleWrapper(rule));
			} else {
				// The stripped path counts as a duplicate whenever the wildcard table already
				// matches it, not only when an identical pattern was added.
				ArmrSanitizationRuleWrapper ruleWrapper = this.urisWithWildcardSanitizationRules.match(uriPath);
				if (ruleWrapper != null) {
					logger.logRuleLinkError(rule, "Rule duplicate, attempt to add second Sanitization rule");
					return false;
				}

				// Each pattern gets its own wrapper; wrappers of the same rule still compare
				// equal.
				this.urisWithWildcardSanitizationRules.add(uriPath, wildcardLocation, new ArmrSanitizationRuleWrapper(rule));
			}
		}
		return true;
	}

	private boolean setAllUrisSanitizationRule(ArmrSanitization rule) {
		if (this.allUrisSanitizationRuleWrapper != null) {
			logger.logRuleLinkError(rule, "Rule duplicate, attempt to add second Sanitization rule");
			return false;
		}

		this.allUrisSanitizationRuleWrapper = new ArmrSanitizationRuleWrapper(rule);
		return true;
	}

	@Override
	public boolean isEmpty() {
		return this.urisWithWildcardSanitizationRules.isEmpty()
				&& this.uriSpecificSanitizationRules.isEmpty()
				&& this.allUrisSanitizationRuleWrapper == null;
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ArmrRuleType.SANITIZATION;
	}

	@Override
	public boolean commit() {
		// Logs every stored rule from all three tiers as linked and always reports success.
		for (ArmrSanitizationRuleWrapper armrSanitizationRule : this.urisWithWildcardSanitizationRules.getAllValues()) {
			logger.logRuleLink(armrSanitizationRule.getRule());
		}

		for (ArmrSanitizationRuleWrapper armrSanitizationRule : this.uriSpecificSanitizationRules.values()) {
			logger.logRuleLink(armrSanitizationRule.getRule());
		}

		if (this.allUrisSanitizationRuleWrapper != null) {
			logger.logRuleLink(this.allUrisSanitizationRuleWrapper.getRule());
		}

		return true;
	}

	@Override
	public void clear() {
		// Event limits are cleared per rule before each container is emptied, since the rules are
		// read from the containers themselves.
		for (ArmrSanitizationRuleWrapper armrSanitizationRule : this.urisWithWildcardSanitizationRules.getAllValues()) {
			CefEventLimits.clear(armrSanitizationRule.getRule());
		}

		this.urisWithWildcardSanitizationRules.clear();

		for (ArmrSanitizationRuleWrapper armrSanitizationRule : this.uriSpecificSanitizationRules.values()) {
			CefEventLimits.clear(armrSanitizationRule.getRule());
		}

		this.uriSpecificSanitizationRules.clear();

		if (this.allUrisSanitizationRuleWrapper != null) {
			CefEventLimits.clear(this.allUrisSanitizationRuleWrapper.getRule());
			this.allUrisSanitizationRuleWrapper = null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof SanitizationRuleStorage)) return false;
		SanitizationRuleStorage other = (SanitizationRuleStorage) obj;
		return ObjectsUtils.equals(this.urisWithWildcardSanitizationRules, other.urisWithWildcardSanitizationRules)
			&& ObjectsUtils.equals(this.uriSpecificSanitizationRules, other.uriSpecificSanitizationRules)
			&& ObjectsUtils.equals(this.allUrisSanitizationRuleWrapper, other.allUrisSanitizationRuleWrapper);
	}

	@Override
	public int hashCode() {
		return ObjectsUtils.hash(this.urisWithWildcardSanitizationRules, this.uriSpecificSanitizationRules,
				this.allUrisSanitizationRuleWrapper);
	}

	public CefEvent buildSanitizationCEFEvent(ArmrSanitizationRuleWrapper ruleWrapper) {
		// Uses a fixed message and passes whether this rule's CEF event limit is exceeded.
		return this.logger.buildRuleExecutionEvent(
				ruleWrapper.getRule(),
				"A payload has been classified as malicious",
				CefEventLimits.isAboveLimit(ruleWrapper.getRule()));
	}

	/**
	 * Static and independent of the logger; builds the event directly with the wrapper's stored
	 * severity and the rule's limit state.
	 */
	public static CefEvent buildUndeterminedCefEvent(ArmrSanitizationRuleWrapper ruleWrapper) {
		CefEvent cefEvent = new CefEvent(ruleWrapper.getRule(), CefEventType.EXECUTE_RULE, ruleWrapper.getCefSeverity(),
				CefEventLimits.isAboveLimit(ruleWrapper.getRule()));
		cefEvent.addExtension("msg", "A payload could not be classified");

		return cefEvent;
	}

}
