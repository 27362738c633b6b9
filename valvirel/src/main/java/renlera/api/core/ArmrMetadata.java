package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * User-defined name=value pairs; the iterator yields ArmrNamedValue objects. A loggable pair goes
 * into the CEF events of the rule.
 */
public interface ArmrMetadata extends ArmrObject {

    ArmrObjectIterator getObjectIterator();

    ArmrBoolean isLoggable(ArmrConstant name);
}
