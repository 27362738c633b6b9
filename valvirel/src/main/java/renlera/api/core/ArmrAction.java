package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrString;

/**
 * What a rule does when it matches. getLogMessage() is never null; an empty message means the
 * default one. getStacktrace() is null unless hasStacktrace() is TRUE.
 */
public interface ArmrAction {

    ArmrActionType getActionType();

    ArmrSeverity getSeverity();

    ArmrBoolean shouldLog();

    ArmrBoolean hasStacktrace();

    ArmrConstant getStacktrace();

    ArmrString getLogMessage();
}
