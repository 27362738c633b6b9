package renlera.api.core;

public enum ArmrRuleType {
    DNS,
    FILESYSTEM,
    HTTP,
    LIBRARY,
    MARSHAL,
    PATCH,
    PROCESS,
    SANITIZATION,
    SOCKET,
    SQL
}
