package valvirel.core.jaf;

import renlera.api.core.ArmrAction;

import drlvm.unsafe.Inaccessible;

/**
 * The action of a legacy rule, one per ARMR action type.
 */
@Inaccessible
public enum Action {
    ALLOW, PROTECT, DETECT;

    public static Action fromArmrAction(ArmrAction action) {
        return valueOf(action.getActionType().name());
    }

    /**
     * DETECT only reports, so it lets the operation through as ALLOW does.
     */
    public boolean isAllowed() {
        return this != PROTECT;
    }
}
