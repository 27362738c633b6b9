package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrSeverity;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;

/**
 * A null stacktrace means the action has none. Actions are equal when all their values are.
 */
public class ArmrActionImpl implements ArmrAction {

    private final ArmrActionType actionType;
    private final ArmrString logMessage;
    private final ArmrSeverity severity;
    private final ArmrBoolean shouldLog;
    private final ArmrConstant stacktrace;

    public ArmrActionImpl(ArmrActionType actionType, ArmrString logMessage, ArmrSeverity severity, ArmrBoolean shouldLog, ArmrConstant stacktrace) {
        this.actionType = actionType;
        this.logMessage = logMessage;
        this.severity = severity;
        this.shouldLog = shouldLog;
        this.stacktrace = stacktrace;
    }

    @Override
    public ArmrActionType getActionType() {
        return actionType;
    }

    @Override
    public ArmrSeverity getSeverity() {
        return severity;
    }

    @Override
    public ArmrBoolean shouldLog() {
        return shouldLog;
    }

    @Override
    public ArmrBoolean hasStacktrace() {
        return ArmrPrimitives.newArmrBoolean(stacktrace != null);
    }

    @Override
    public ArmrConstant getStacktrace() {
        return stacktrace;
    }

    @Override
    public ArmrString getLogMessage() {
        return logMessage;
    }

    /**
     * The values that make up equality; subclasses add theirs.
     */
    protected Object[] values() {
        return new Object[] { actionType, logMessage, severity, shouldLog, stacktrace };
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && Arrays.deepEquals(values(), ((ArmrActionImpl) obj).values());
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values());
    }

    /**
     * The action type, e.g. "PROTECT", as the default event messages show it.
     */
    @Override
    public String toString() {
        return actionType.toString();
    }
}
