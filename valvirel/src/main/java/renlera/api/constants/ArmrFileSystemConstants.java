package renlera.api.constants;

import renlera.api.ArmrConstant;

import static renlera.java.ArmrPrimitives.newArmrConstant;

public final class ArmrFileSystemConstants {

    /**
     * The path traversal kinds.
     */
    public static final ArmrConstant ABSOLUTE_KEY = newArmrConstant("absolute");
    public static final ArmrConstant RELATIVE_KEY = newArmrConstant("relative");

    private ArmrFileSystemConstants() { }
}
