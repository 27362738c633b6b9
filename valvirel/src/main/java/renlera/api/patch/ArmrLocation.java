package renlera.api.patch;

import renlera.api.ArmrObject;

/**
 * Where in the function the code runs; toString() gives the text of the location line, e.g.
 * "entry", "exit" or "line 12".
 */
public interface ArmrLocation extends ArmrObject {
}
