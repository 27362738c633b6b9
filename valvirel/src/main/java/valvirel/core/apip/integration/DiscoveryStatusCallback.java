package valvirel.core.apip.integration;

import valvirel.core.apip.spring.boot.model.ApiConfiguration;

/**
 * Receives the course of one discovery: its start, then either the configuration found or the
 * failure.
 */
public interface DiscoveryStatusCallback {
    void discoveryStarted(long timestamp);

    void discoveryComplete(ApiConfiguration configuration);

    void discoveryFailed(Throwable e);
}
