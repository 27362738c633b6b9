package renlera.impl.dns;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.impl.core.ArmrRuleImpl;
import renlera.java.ArmrPrimitives;

/**
 * A null lookup target stands for all targets.
 */
public final class ArmrDnsImpl extends ArmrRuleImpl implements ArmrDns {

    public ArmrString lookupTarget;

    public ArmrDnsImpl() {
        super(ArmrRuleType.DNS);
    }

    @Override
    public ArmrBoolean onAllTargets() {
        return ArmrPrimitives.newArmrBoolean(lookupTarget == null);
    }

    @Override
    public ArmrString getLookupTarget() {
        return lookupTarget;
    }
}
