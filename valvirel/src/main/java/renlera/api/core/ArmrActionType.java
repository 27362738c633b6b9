package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * The declaration order is the precedence order: when two rules compete, the lower ordinal wins
 * (see ArmrRulePriority). ALLOW comes first, then the most restrictive action.
 */
public enum ArmrActionType {
    ALLOW,
    PROTECT,
    DETECT;

    /**
     * The word of the rules syntax, e.g. "allow".
     */
    public ArmrConstant getName() {
        return ArmrPrimitives.newArmrConstant(name().toLowerCase());
    }
}
