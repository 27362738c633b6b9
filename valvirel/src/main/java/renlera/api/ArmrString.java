package renlera.api;

/**
 * A quoted text value. It equals any text value (string or constant) with the same text.
 */
public interface ArmrString extends ArmrObject {

    ArmrBoolean isEmpty();
}
