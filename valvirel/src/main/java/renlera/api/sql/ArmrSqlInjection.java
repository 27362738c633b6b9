package renlera.api.sql;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrNamedValueIterator;

/**
 * Which injection attempts the rule handles, with its configuration pairs.
 * shouldPermitQueryProvided() is TRUE when the pair "permit=query" is given: a query that comes
 * whole from the inputs of the rule is then let through.
 */
public interface ArmrSqlInjection {

    ArmrBoolean onSuccessfulAttempt();

    ArmrBoolean onFailedAttempt();

    ArmrBoolean shouldPermitQueryProvided();

    ArmrNamedValueIterator getConfigurationIterator();
}
