package renlera.impl;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrString;
import renlera.java.ArmrPrimitives;

/**
 * Both text kinds, string and constant: texts are equal when their text is.
 */
public final class ArmrTextImpl implements ArmrString, ArmrConstant {

    private final String text;

    public ArmrTextImpl(String text) {
        this.text = text;
    }

    @Override
    public ArmrBoolean isEmpty() {
        return ArmrPrimitives.newArmrBoolean(text.isEmpty());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArmrTextImpl && text.equals(((ArmrTextImpl) obj).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
