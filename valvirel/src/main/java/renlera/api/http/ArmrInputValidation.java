package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * Which request inputs are checked (parameter, header, cookie or method, and their names) and the
 * checks: built-in matchers (ArmrPatternMatcher or ArmrHttpMethodMatcher elements) and a regex.
 */
public interface ArmrInputValidation {

    /**
     * "parameter", "header", "cookie" or "method"; null when the rule names none.
     */
    ArmrConstant getInputType();

    /**
     * The input names; empty for every input of the type.
     */
    ArmrList getInputNames();

    ArmrList getBuiltInMatchers();

    ArmrBoolean hasRegexPattern();

    ArmrString getRegexPattern();
}
