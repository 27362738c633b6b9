package obnonex.apip;

/**
 * State of one API discovery and the delivery of its results.
 */
public enum DiscoveryStatus {
    NOT_STARTED,
    DELIVERY_IN_PROGRESS,
    DELIVERY_FAILED,
    DISCOVERY_FAILED,
    SUCCESS;

    /**
     * A final status is never replaced.
     */
    public boolean isFinal() {
        return this == SUCCESS || this == DELIVERY_FAILED || this == DISCOVERY_FAILED;
    }
}
