package valvirel.core.config;

/**
 * Type of the value of a flag; the constant name is what the flags table prints.
 */
public enum FlagValueType {
    BOOLEAN, INT, STRING
}
