/*
 * Wraps a sanitization rule and reads its action, log, ignore and undetermined-value flags and its
 * severity once in the constructor into final fields, so the getters return those stored values.
 * getIgnore and getUriPaths still read the rule on each call. Equality and hash delegate to the
 * wrapped rule, so two wrappers of equal rules are equal.
 */
package valvirel.core.armr.sanitization;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sanitization.ArmrSanitization;
import renlera.java.ArmrPrimitives;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleWrapper;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

public class ArmrSanitizationRuleWrapper implements ArmrRuleWrapper {
	private final ArmrSanitization rule;

	/**
	 * true if action is allowed or acceptLevel detect is set (else - deny)
	 */
	private final boolean isAllowedOrDetect;

	/**
	 * true if log shall be invoked
	 */
	private final boolean shouldLog;

	/**
	 * converted from string
	 */
	private final CefSeverity cefSeverity;

	/**
	 * true if has sub-rule Ignore
	 */
	private final boolean hasIgnore;

	/**
	 * true if undeterminedValues acceptLevel is set (else - deny)
	 */
	private final boolean areUndeterminedValuesSafe;

	/**
	 * true if undeterminedValues logLevel is set
	 */
	private final boolean isUndeterminedValuesLoggingOn;

	public ArmrSanitizationRuleWrapper(ArmrSanitization rule) {
		this.rule = rule;

		// Read once here; later getter calls do not consult the rule for these flags.
		this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
		this.shouldLog = ArmrRuleReader.shouldLog(rule);
		this.hasIgnore = ArmrPrimitives.toJavaBoolean(rule.hasIgnore());
		// Severity comes from the rule action's string form, converted through
		// CefSeverity.fromString.
		this.cefSeverity = CefSeverity.fromString(rule.getAction().getSeverity().toString());
		this.areUndeterminedValuesSafe = ArmrPrimitives.toJavaBoolean(rule.areUndeterminedValuesSafe());
		this.isUndeterminedValuesLoggingOn = ArmrPrimitives.toJavaBoolean(rule.isUndeterminedValuesLoggingOn());
	}

	@Override
	public ArmrActionableRule getRule() {
		return rule;
	}

	@Override
	public boolean isAllowedOrDetect() {
		return isAllowedOrDetect;
	}

	@Override
	public boolean shouldLog() {
		return shouldLog;
	}

	public boolean hasIgnore() {
		return hasIgnore;
	}

	/**
	 * Reads the rule directly and does not check hasIgnore first.
	 */
	public ArmrIgnore getIgnore() {
		return rule.getIgnore();
	}

	public boolean areUndeterminedValuesSafe() {
		return areUndeterminedValuesSafe;
	}

	public boolean isUndeterminedValuesLoggingOn() {
		return isUndeterminedValuesLoggingOn;
	}

	@Override
	public CefSeverity getCefSeverity() {
		return cefSeverity;
	}

	/**
	 * Applies to Sanitization Rules only
	 */
	public ArmrList getUriPaths() {
		return rule.getUriPaths();
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares only the wrapped rule.
		return rule.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof ArmrSanitizationRuleWrapper)) return false;
		ArmrSanitizationRuleWrapper other = (ArmrSanitizationRuleWrapper) obj;
		return ObjectsUtils.equals(rule, other.rule);
	}
}
