package obnonex.controller.messages;

/**
 * How the last sending of security events ended.
 */
public enum EventWriteStatus {
    NONE,
    OK,
    FAILED
}
