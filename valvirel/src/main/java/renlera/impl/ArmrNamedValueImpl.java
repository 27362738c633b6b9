package renlera.impl;

import renlera.api.ArmrConstant;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;

/**
 * Pairs are equal when their names and values are. toString() gives "name=value".
 */
public final class ArmrNamedValueImpl implements ArmrNamedValue {

    private final ArmrConstant name;
    private final ArmrObject value;

    public ArmrNamedValueImpl(ArmrConstant name, ArmrObject value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public ArmrConstant getName() {
        return name;
    }

    @Override
    public ArmrObject getArmrObject() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArmrNamedValueImpl && name.equals(((ArmrNamedValueImpl) obj).name)
                && value.equals(((ArmrNamedValueImpl) obj).value);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
