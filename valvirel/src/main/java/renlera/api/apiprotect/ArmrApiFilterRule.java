package renlera.api.apiprotect;

public interface ArmrApiFilterRule {

    /**
     * Null when the rule applies everywhere.
     */
    ArmrApiFilter getApiFilter();
}
