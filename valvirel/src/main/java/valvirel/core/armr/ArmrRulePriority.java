package valvirel.core.armr;

import renlera.api.core.ArmrActionableRule;

public interface ArmrRulePriority {

    /**
     * Returns true when r2 outranks r1, so that a holder of r1 replaces it with r2. The lower
     * ordinal of ArmrActionType and ArmrSeverity outranks. Equal rules yield false both ways.
     */
    boolean hasHigerPriority(ArmrActionableRule r1, ArmrActionableRule r2);

    static ArmrRulePriority ACTION_AND_SEVERITY = new ArmrRulePriority() {
        @Override
        public boolean hasHigerPriority(ArmrActionableRule r1, ArmrActionableRule r2) {
            // Action types are compared first in their compareTo order, ALLOW before PROTECT before
            // DETECT. Severity, the most severe first, is consulted only when the action types are
            // equal.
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
            // An allowing r1 is never outranked, and an allowing r2 outranks any other r1. Between
            // two non-allowing rules the earlier action type, the more restrictive, wins: PROTECT
            // outranks DETECT.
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
