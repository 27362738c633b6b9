package renlera.api.http;

public enum ArmrHttpInjectionType {
    HEADERS,
    COOKIES
}
