package renlera.impl.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.sanitization.ArmrUndetermined;

public final class ArmrUndeterminedImpl2_8 implements ArmrUndetermined {

    private final ArmrBoolean isSafe;
    private final ArmrBoolean shouldLog;

    public ArmrUndeterminedImpl2_8(ArmrBoolean isSafe, ArmrBoolean shouldLog) {
        this.isSafe = isSafe;
        this.shouldLog = shouldLog;
    }

    @Override
    public ArmrBoolean isSafe() {
        return isSafe;
    }

    @Override
    public ArmrBoolean shouldLog() {
        return shouldLog;
    }
}
