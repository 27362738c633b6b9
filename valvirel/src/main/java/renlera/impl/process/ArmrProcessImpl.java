package renlera.impl.process;

import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.process.ArmrProcess;
import renlera.impl.core.ArmrRuleImpl;

public final class ArmrProcessImpl extends ArmrRuleImpl implements ArmrProcess {

    public ArmrList processList;

    public ArmrProcessImpl() {
        super(ArmrRuleType.PROCESS);
    }

    @Override
    public ArmrList getProcessList() {
        return processList;
    }
}
