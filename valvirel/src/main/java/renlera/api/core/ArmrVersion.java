package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * An ARMR language version "major.minor"; toString() gives that text.
 */
public interface ArmrVersion extends ArmrObject {

    ArmrBoolean greaterOrEqualThan(ArmrVersion other);

    ArmrConstant asConstant();
}
