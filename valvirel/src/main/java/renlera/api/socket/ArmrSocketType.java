package renlera.api.socket;

public enum ArmrSocketType {
    CLIENT,
    SERVER
}
