package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrSeverity;

public final class ArmrActionWithAttributeImpl extends ArmrActionImpl implements ArmrActionWithAttribute {

    private final ArmrActionTarget target;
    private final ArmrActionAttribute attribute;
    private final ArmrList configMap;

    public ArmrActionWithAttributeImpl(ArmrActionType actionType, ArmrString logMessage, ArmrSeverity severity, ArmrBoolean shouldLog, ArmrConstant stacktrace,
                                       ArmrActionTarget target, ArmrActionAttribute attribute, ArmrList configMap) {
        super(actionType, logMessage, severity, shouldLog, stacktrace);
        this.target = target;
        this.attribute = attribute;
        this.configMap = configMap;
    }

    @Override
    public ArmrActionTarget getTarget() {
        return target;
    }

    @Override
    public ArmrActionAttribute getAttribute() {
        return attribute;
    }

    @Override
    public ArmrList getConfigMap() {
        return configMap;
    }

    @Override
    protected Object[] values() {
        return new Object[] { super.values(), target, attribute, configMap };
    }
}
