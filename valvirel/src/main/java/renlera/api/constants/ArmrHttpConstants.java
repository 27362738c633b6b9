package renlera.api.constants;

import renlera.api.ArmrConstant;

import static renlera.java.ArmrPrimitives.newArmrConstant;

public final class ArmrHttpConstants {

    /**
     * XSS configuration keys and the strict policy value.
     */
    public static final ArmrConstant EXCLUDE_KEY = newArmrConstant("exclude");
    public static final ArmrConstant POLICY_KEY = newArmrConstant("policy");
    public static final ArmrConstant STRICT_KEY = newArmrConstant("strict");
    /**
     * CSRF algorithms.
     */
    public static final ArmrConstant SAME_ORIGIN_KEY = newArmrConstant("same-origin");
    public static final ArmrConstant SYNCHRONIZED_TOKENS_KEY = newArmrConstant("synchronized-tokens");

    private ArmrHttpConstants() { }
}
