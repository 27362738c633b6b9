package renlera.api.patch;

import renlera.api.ArmrString;

public interface ArmrFunction {

    /**
     * "pkg/Cls.method(descriptor)", e.g. "com/x/Foo.bar(I)V".
     */
    ArmrString getFunctionName();
}
