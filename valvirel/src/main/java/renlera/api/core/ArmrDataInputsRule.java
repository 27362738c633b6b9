package renlera.api.core;

import renlera.api.ArmrList;

/**
 * A rule that applies to data from some inputs. The list holds ArmrInput elements; an empty list
 * means the rule applies to any data.
 */
public interface ArmrDataInputsRule extends ArmrRule {

    ArmrList getDataInputs();
}
