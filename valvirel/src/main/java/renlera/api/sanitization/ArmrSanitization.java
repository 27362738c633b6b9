package renlera.api.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

public interface ArmrSanitization extends ArmrActionableRule {

    ArmrList getUriPaths();

    ArmrBoolean hasIgnore();

    /**
     * Null unless hasIgnore() is TRUE.
     */
    ArmrIgnore getIgnore();

    ArmrBoolean areUndeterminedValuesSafe();

    ArmrBoolean isUndeterminedValuesLoggingOn();
}
