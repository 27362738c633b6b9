package renlera.api;

import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

/**
 * An ordered list of values. Lists with equal elements in the same order are equal.
 */
public interface ArmrList extends ArmrObject {

    ArmrList EMPTY = ArmrPrimitives.newArmrList();

    ArmrInteger size();

    ArmrBoolean isEmpty();

    ArmrBoolean contains(ArmrObject object);

    ArmrObjectIterator getObjectIterator();
}
