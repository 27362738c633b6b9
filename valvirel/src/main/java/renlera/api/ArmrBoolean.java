package renlera.api;

/**
 * ARMR truth values; callers compare them with == or convert them with ArmrPrimitives.toJavaBoolean.
 */
public enum ArmrBoolean implements ArmrObject {
    TRUE,
    FALSE
}
