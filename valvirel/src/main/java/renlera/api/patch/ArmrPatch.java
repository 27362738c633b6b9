package renlera.api.patch;

import renlera.api.core.ArmrRule;

/**
 * Runs the code of the rule at a location in a function. getCode() gives the code.
 */
public interface ArmrPatch extends ArmrRule {

    ArmrFunction getFunction();

    ArmrLocation getLocation();
}
