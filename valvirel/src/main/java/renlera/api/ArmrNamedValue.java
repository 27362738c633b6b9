package renlera.api;

/**
 * A "name=value" pair. The value may itself be a list.
 */
public interface ArmrNamedValue extends ArmrObject {

    ArmrConstant getName();

    ArmrObject getArmrObject();
}
