package renlera.impl.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.impl.core.ArmrRuleImpl;
import renlera.java.ArmrPrimitives;

public final class ArmrSanitizationImpl extends ArmrRuleImpl implements ArmrSanitization {

    public ArmrList uriPaths;
    public ArmrIgnore ignore;
    public ArmrUndetermined undetermined;

    public ArmrSanitizationImpl() {
        super(ArmrRuleType.SANITIZATION);
    }

    @Override
    public ArmrList getUriPaths() {
        return uriPaths;
    }

    @Override
    public ArmrBoolean hasIgnore() {
        return ArmrPrimitives.newArmrBoolean(ignore != null);
    }

    @Override
    public ArmrIgnore getIgnore() {
        return ignore;
    }

    @Override
    public ArmrBoolean areUndeterminedValuesSafe() {
        return undetermined.isSafe();
    }

    @Override
    public ArmrBoolean isUndeterminedValuesLoggingOn() {
        return undetermined.shouldLog();
    }

    public static final class Ignore implements ArmrIgnore {
        private final ArmrList values;

        public Ignore(ArmrList values) {
            this.values = values;
        }

        @Override
        public ArmrList getValues() {
            return values;
        }
    }
}
