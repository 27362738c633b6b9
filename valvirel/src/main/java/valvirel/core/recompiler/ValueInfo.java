package valvirel.core.recompiler;

/**
 * The type of a value a hook hands back; the ordinals are stored, so the order is fixed.
 */
public enum ValueInfo {
    VOID, BOOLEAN, CHAR, BYTE, SHORT, INT, FLOAT, LONG, DOUBLE, OBJECT
}
