package renlera.api;

/**
 * An integer value; equal integers are equal objects. There is no "greater or equal": callers
 * combine isGreaterThan and equals.
 */
public interface ArmrInteger extends ArmrObject {

    ArmrBoolean isGreaterThan(ArmrInteger other);
}
