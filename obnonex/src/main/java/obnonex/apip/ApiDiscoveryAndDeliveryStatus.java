package obnonex.apip;

/**
 * Receives what the core discovers (the capability apip.discovery.callback) and reports how far
 * discovery and delivery have come.
 */
public interface ApiDiscoveryAndDeliveryStatus {
    void discoveryStarted(long discoveryTimestamp);

    void endpointDiscovered(String data);

    void discoveryCompleted();

    void discoveryFailed(Throwable t);

    long getDiscoveryTimestamp();

    DiscoveryStatus getDiscoveryStatus();
}
