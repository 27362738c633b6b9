package renlera.api.http;

public enum ArmrHttpFeaturePattern {
    INPUT_VALIDATION,
    XSS,
    CSRF,
    OPEN_REDIRECT,
    SET_HEADERS,
    RESPONSE_HEADER_INJECTION,
    SESSION_FIXATION
}
