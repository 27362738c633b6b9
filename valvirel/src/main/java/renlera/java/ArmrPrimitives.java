package renlera.java;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrVersion;
import renlera.impl.ArmrIntegerImpl;
import renlera.impl.ArmrListImpl;
import renlera.impl.ArmrTextImpl;
import renlera.impl.core.ArmrVersionImpl;

/**
 * Converts between Java and ARMR values.
 */
public final class ArmrPrimitives {

    private ArmrPrimitives() { }

    public static boolean toJavaBoolean(ArmrBoolean value) {
        return value == ArmrBoolean.TRUE;
    }

    public static ArmrBoolean newArmrBoolean(boolean value) {
        return value ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
    }

    public static int toJavaInt(ArmrInteger value) {
        return ((ArmrIntegerImpl) value).intValue();
    }

    public static ArmrString newArmrString(String text) {
        return new ArmrTextImpl(text);
    }

    public static ArmrConstant newArmrConstant(String text) {
        return new ArmrTextImpl(text);
    }

    public static ArmrInteger newArmrInteger(int value) {
        return new ArmrIntegerImpl(value);
    }

    public static ArmrList newArmrList(ArmrObject... elements) {
        return new ArmrListImpl(elements);
    }

    public static ArmrVersion newArmrVersion(int major, int minor) {
        return new ArmrVersionImpl(major, minor);
    }
}
