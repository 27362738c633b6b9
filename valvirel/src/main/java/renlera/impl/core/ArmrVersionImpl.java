package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;

public final class ArmrVersionImpl implements ArmrVersion {

    private final int major;
    private final int minor;

    public ArmrVersionImpl(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public ArmrBoolean greaterOrEqualThan(ArmrVersion other) {
        ArmrVersionImpl version = (ArmrVersionImpl) other;
        return ArmrPrimitives.newArmrBoolean(major > version.major || (major == version.major && minor >= version.minor));
    }

    @Override
    public ArmrConstant asConstant() {
        return ArmrPrimitives.newArmrConstant(toString());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArmrVersionImpl && major == ((ArmrVersionImpl) obj).major && minor == ((ArmrVersionImpl) obj).minor;
    }

    @Override
    public int hashCode() {
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
