package renlera.api.process;

import renlera.api.ArmrList;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

public interface ArmrProcess extends ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {

    /**
     * Executable path patterns.
     */
    ArmrList getProcessList();
}
