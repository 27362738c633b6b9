package renlera.impl;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.java.ArmrPrimitives;

public final class ArmrIntegerImpl implements ArmrInteger {

    private final int value;

    public ArmrIntegerImpl(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    @Override
    public ArmrBoolean isGreaterThan(ArmrInteger other) {
        return ArmrPrimitives.newArmrBoolean(value > ((ArmrIntegerImpl) other).value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArmrIntegerImpl && value == ((ArmrIntegerImpl) obj).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
