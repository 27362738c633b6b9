package renlera.api.core;

public enum ArmrActionAttribute {
    SET_HEADER,
    NEW_RESPONSE,
    SECURE,
    UPGRADE_TLS
}
