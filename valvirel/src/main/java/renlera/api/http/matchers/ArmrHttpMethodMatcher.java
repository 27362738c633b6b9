package renlera.api.http.matchers;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.java.ArmrPrimitives;

/**
 * Matches the request method of this name.
 */
public enum ArmrHttpMethodMatcher implements ArmrObject {
    GET,
    HEAD,
    POST,
    PUT,
    DELETE,
    CONNECT,
    OPTIONS,
    TRACE,
    PATCH;

    public ArmrConstant getName() {
        return ArmrPrimitives.newArmrConstant(name());
    }
}
