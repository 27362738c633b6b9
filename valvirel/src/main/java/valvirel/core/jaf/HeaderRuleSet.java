/*
 * Holds header rules in insertion order and keys them by header name without regard to case, so a
 * second rule for a name already present is rejected. Both the lookup and the duplicate check scan
 * the whole list, so their cost grows with the number of rules. Equality and hash code delegate to
 * the list, so two sets holding the same rules in a different order are not equal.
 */
package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.Messages;

@Inaccessible
public class HeaderRuleSet extends RuleSet {

	private List<HeaderRule> headerRules = new ArrayList<HeaderRule>();

	@Override
	public Rule getRule(String headerName) {
		for (HeaderRule rule : headerRules) {
			if (rule.getHeaderName().equalsIgnoreCase(headerName)) {
				return rule;
			}
		}
		return null;
	}

	@Override
	public void addRule(Rule rule) throws InvalidRuleExceptionLinkFailure {
		// The cast assumes every rule passed in is a HeaderRule; any other Rule type fails with
		// ClassCastException before the duplicate check runs.
		HeaderRule headerRule = (HeaderRule) rule;
		String headerName = headerRule.getHeaderName();
		// Names that differ only by case, such as "X-Frame" and "x-frame", count as duplicates and
		// raise the exception.
		if (headerNameExists(headerName)) {
			throw new InvalidRuleExceptionLinkFailure(Messages.RulesValidation.duplicateHeaderRule(headerName));
		}

		headerRules.add(headerRule);
	}

	@Override
	public boolean isEmpty() {
		return headerRules.isEmpty();
	}

	/**
	 * @return Unmodifiable List
	 */
	@Override
	public List<HeaderRule> getAllRules() {
		return Collections.unmodifiableList(headerRules);
	}

	public HeaderRule[] getRulesArray() {
		// Builds a new array on each call, so rules added later do not appear in an array already
		// returned.
		return headerRules.toArray(new HeaderRule[] {});
	}
	
	
	private boolean headerNameExists(String headerName) {
		for(HeaderRule headerRule : headerRules) {
			if(headerRule.getHeaderName().equalsIgnoreCase(headerName)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof HeaderRuleSet)) {
			return false;
		}

		HeaderRuleSet that = (HeaderRuleSet) o;

		return headerRules.equals(that.headerRules);
	}

	@Override
	public int hashCode() {
		return headerRules.hashCode();
	}

	@Override
	public RuleType getRuleType() {
		return RuleType.HEADER_SERVLET;
	}

}
