package renlera.java.builder;

import renlera.api.ArmrBoolean;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.impl.sanitization.ArmrUndeterminedImpl2_8;

public class ArmrUndeterminedBuilder implements ArmrObjectBuilder<ArmrUndetermined> {

    private ArmrBoolean isSafe;
    private ArmrBoolean shouldLog;

    public ArmrUndeterminedBuilder() {
        this.shouldLog = null;
    }

    @Override
    public ArmrUndetermined createArmrObject() {
        // Setters are optional; any field never set reaches the implementation as null, and
        // nothing here checks it.
        return new ArmrUndeterminedImpl2_8(isSafe, shouldLog);
    }

    /**
     * Setters return this so calls can be chained.
     */
    public ArmrUndeterminedBuilder setIsSafe(ArmrBoolean isSafe) {
        this.isSafe = isSafe;
        return this;
    }

    public ArmrUndeterminedBuilder setShouldLog(ArmrBoolean shouldLog) {
        this.shouldLog = shouldLog;
        return this;
    }

}
