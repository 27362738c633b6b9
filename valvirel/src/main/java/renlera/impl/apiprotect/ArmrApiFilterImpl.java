package renlera.impl.apiprotect;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.apiprotect.ArmrApiFilter;

/**
 * An empty pattern list stands for all targets.
 */
public final class ArmrApiFilterImpl implements ArmrApiFilter {

    private final ArmrList urlPatterns;

    public ArmrApiFilterImpl(ArmrList urlPatterns) {
        this.urlPatterns = urlPatterns;
    }

    @Override
    public ArmrBoolean onAllTargets() {
        return urlPatterns.isEmpty();
    }

    @Override
    public ArmrList getUrlPatterns() {
        return urlPatterns;
    }
}
