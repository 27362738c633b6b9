package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.java.ArmrPrimitives;

import java.util.Locale;

/**
 * A source of untrusted data. getName() equals the matching ArmrGeneralConstants key; toString()
 * gives the same text.
 */
public enum ArmrInput implements ArmrObject {
    HTTP,
    DATABASE,
    DESERIALIZATION;

    public ArmrConstant getName() {
        return ArmrPrimitives.newArmrConstant(toString());
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
