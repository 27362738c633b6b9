package renlera.api.dns;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

public interface ArmrDns extends ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {

    ArmrBoolean onAllTargets();

    /**
     * A host name or IPv4 address; null when the rule is on all targets.
     */
    ArmrString getLookupTarget();
}
