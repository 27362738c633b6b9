package renlera.api.library;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

public interface ArmrLibrary extends ArmrActionableRule {

    /**
     * Native library path patterns.
     */
    ArmrList getLibraryList();
}
