package renlera.api.core;

import renlera.api.ArmrList;

/**
 * An action with a target and an attribute; getConfigMap() holds ArmrNamedValue elements.
 */
public interface ArmrActionWithAttribute extends ArmrAction {

    ArmrActionTarget getTarget();

    ArmrActionAttribute getAttribute();

    ArmrList getConfigMap();
}
