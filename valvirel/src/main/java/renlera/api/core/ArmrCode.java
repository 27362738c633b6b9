package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * A block of user code: its language, its imports (texts such as "java.util.List") and its source.
 */
public interface ArmrCode extends ArmrObject {

    ArmrConstant getLanguage();

    ArmrList getImports();

    ArmrString getSource();
}
