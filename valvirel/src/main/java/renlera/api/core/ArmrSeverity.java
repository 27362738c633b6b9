package renlera.api.core;

/**
 * Declared from the most to the least severe: when two rules with the same action compete, the
 * lower ordinal wins (see ArmrRulePriority). toString() is the constant name, as CefSeverity reads it.
 */
public enum ArmrSeverity {
    VERY_HIGH,
    HIGH,
    MEDIUM,
    LOW,
    UNKNOWN
}
