package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;

public interface ArmrObjectIterator {

    ArmrBoolean hasNext();

    ArmrObject next();
}
