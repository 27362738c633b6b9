package renlera.api.socket;

import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

public interface ArmrSocket extends ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {

    ArmrSocketOperation getSocketOperation();
}
