package obnonex.controller.messages;

/**
 * The state of this node as the controller sees it.
 */
public enum ControllerNodeStatus {
    UNKNOWN_STATUS,
    NOT_ACKNOWLEDGED,
    UNASSIGNED,
    RULES_UPDATE_PENDING,
    RULES_IN_SYNC;

    /**
     * Missing or unknown text gives UNKNOWN_STATUS.
     */
    static ControllerNodeStatus fromText(final Object text) {
        for (ControllerNodeStatus value : values()) {
            if (value.name().equalsIgnoreCase(String.valueOf(text))) {
                return value;
            }
        }
        return UNKNOWN_STATUS;
    }
}
