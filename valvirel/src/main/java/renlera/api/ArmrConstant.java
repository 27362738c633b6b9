package renlera.api;

/**
 * A bare word value, such as a keyword or a name. It equals any text value with the same text.
 */
public interface ArmrConstant extends ArmrObject {
}
