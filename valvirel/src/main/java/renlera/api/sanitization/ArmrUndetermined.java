package renlera.api.sanitization;

import renlera.api.ArmrBoolean;

/**
 * How values that cannot be classified are treated: accepted or not, logged or not.
 */
public interface ArmrUndetermined {

    ArmrBoolean isSafe();

    ArmrBoolean shouldLog();
}
