package renlera.api.apiprotect;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;

/**
 * Limits a rule to HTTP requests: to any request, or to the URLs matching one of the patterns
 * (each with at most one '*').
 */
public interface ArmrApiFilter {

    ArmrBoolean onAllTargets();

    ArmrList getUrlPatterns();
}
