package valvirel.core.armr;

import renlera.api.core.ArmrActionableRule;

public interface ArmrRulePriority {

    /**
     * Returns true when r1 outranks r2. Equal rules yield false both ways.
     */
    boolean hasHigerPriority(ArmrActionableRule r1, ArmrActionableRule r2);

    static ArmrRulePriority ACTION_AND_SEVERITY = new ArmrRulePriority() {
        @Override
        public boolean hasHigerPriority(ArmrActionableRule r1, ArmrActionableRule r2) {
            // Action types are compared first in their compareTo order. Severity is consulted only
            // when the action types are equal.
            int actionComp = r1.getAction().getActionType().compareTo(r2.getAction().getActionType());
            if (actionComp < 0) {
                return false;
            } else if (actionComp > 0) {
                return true;
            } else {
                // Equal action type and equal severity return false, so neither rule outranks the
                // other.
                return r1.getAction().getSeverity().compareTo(r2.getAction().getSeverity()) > 0;
            }
        }
    };

    static ArmrRulePriority ALLOW_OR_MOST_RESTRICTIVE = new ArmrRulePriority() {
        @Override
        public boolean hasHigerPriority(ArmrActionableRule r1, ArmrActionableRule r2) {
            // A rule whose action is ALLOW never outranks the other rule. A non-allowing r1
            // outranks an allowing r2. Between two non-allowing rules, the later action type wins.
            if (ArmrRuleReader.isAllowed(r1)) {
                return false;
            } else if (ArmrRuleReader.isAllowed(r2)) {
                return true;
            } else {
                return r1.getAction().getActionType().compareTo(r2.getAction().getActionType()) > 0;
            }
        }
    };

}
