package renlera.api.constants;

import renlera.api.ArmrConstant;

import static renlera.java.ArmrPrimitives.newArmrConstant;

public final class ArmrGeneralConstants {

    /**
     * The target OS list [any] matches every operating system.
     */
    public static final ArmrConstant ANY_KEY = newArmrConstant("any");
    public static final ArmrConstant JAVA_KEY = newArmrConstant("java");
    /**
     * The names of the ArmrInput constants.
     */
    public static final ArmrConstant HTTP_KEY = newArmrConstant("http");
    public static final ArmrConstant DATABASE_KEY = newArmrConstant("database");
    public static final ArmrConstant DESERIALIZATION_KEY = newArmrConstant("deserialization");
    /**
     * Action configuration key of the HTTP status code of a new response.
     */
    public static final ArmrConstant CODE_KEY = newArmrConstant("code");

    private ArmrGeneralConstants() { }
}
