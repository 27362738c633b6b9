package valvirel.core.apip.integration;

/**
 * Tells whether a discovery should run now, and when that may have changed.
 */
public interface DiscoveryRequest {
    boolean shouldDiscover();

    void addChangeListener(Runnable changeCallback);
}
