package renlera.api.core;

public enum ArmrActionTarget {
    HTTP_RESPONSE,
    CONNECTION
}
