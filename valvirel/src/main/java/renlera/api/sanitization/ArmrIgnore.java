package renlera.api.sanitization;

import renlera.api.ArmrList;

/**
 * The values a sanitization rule leaves alone.
 */
public interface ArmrIgnore {

    ArmrList getValues();
}
