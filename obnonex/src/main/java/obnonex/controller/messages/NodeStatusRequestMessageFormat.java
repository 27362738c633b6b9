package obnonex.controller.messages;

/**
 * Which optional groups a node status request carries.
 */
public enum NodeStatusRequestMessageFormat {
    MINIMAL(false, false),
    WITH_NODE_FINGERPRINT(true, false),
    WITH_NODE_AND_CONTAINER_FINGERPRINT(true, true);

    private final boolean withNodeFingerprint;
    private final boolean withContainerFingerprint;

    NodeStatusRequestMessageFormat(final boolean withNodeFingerprint, final boolean withContainerFingerprint) {
        this.withNodeFingerprint = withNodeFingerprint;
        this.withContainerFingerprint = withContainerFingerprint;
    }

    public boolean isWithNodeFingerprint() {
        return withNodeFingerprint;
    }

    public boolean isWithContainerFingerprint() {
        return withContainerFingerprint;
    }
}
