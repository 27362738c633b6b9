package renlera.impl.patch;

import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrFunction;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;
import renlera.impl.core.ArmrRuleImpl;

public final class ArmrPatchImpl extends ArmrRuleImpl implements ArmrPatch {

    public ArmrFunction function;
    public ArmrLocation location;
    public ArmrCode code;

    public ArmrPatchImpl() {
        super(ArmrRuleType.PATCH);
    }

    @Override
    public ArmrFunction getFunction() {
        return function;
    }

    @Override
    public ArmrLocation getLocation() {
        return location;
    }

    @Override
    public ArmrCode getCode() {
        return code;
    }

    public static final class Function implements ArmrFunction {
        private final ArmrString functionName;

        public Function(ArmrString functionName) {
            this.functionName = functionName;
        }

        @Override
        public ArmrString getFunctionName() {
            return functionName;
        }
    }

    public static final class Location implements ArmrLocation {
        private final String text;

        public Location(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
