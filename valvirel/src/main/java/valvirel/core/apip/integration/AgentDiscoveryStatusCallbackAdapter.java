/*
 * Turns discovery results into calls on an ApiDiscoveryCallback. discoveryStarted records the
 * timestamp. discoveryComplete then serializes one entry per binding, path pattern and HTTP
 * method, each tagged with that timestamp and the current node id. It reports the entries one at a
 * time and then signals completion. A serialization error becomes a failure report instead.
 */
package valvirel.core.apip.integration;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.apip.spring.boot.model.ApiBinding;
import valvirel.core.apip.spring.boot.model.ApiConfiguration;
import valvirel.core.apip.spring.boot.model.ModelWriter;
import valvirel.core.apip.spring.boot.model.Route;

public class AgentDiscoveryStatusCallbackAdapter implements DiscoveryStatusCallback {

    /**
     * Used when a route lists no methods, so each of its path patterns is still reported once,
     * with method "*".
     */
    private static final Set<String> ALL_METHODS = Collections.singleton("*");
    private final ApiDiscoveryCallback peer;
    private final NodeIdProvider nodeIdProvider;
    /**
     * Set by discoveryStarted; if discoveryComplete runs before it, every endpoint carries 0.
     */
    private long discoveryTimestamp;

    public AgentDiscoveryStatusCallbackAdapter(final ApiDiscoveryCallback peer, final NodeIdProvider nodeIdProvider) {
        this.peer = peer;
        this.nodeIdProvider = nodeIdProvider;
    }

    @Override
    public void discoveryStarted(final long timestamp) {
        this.discoveryTimestamp = timestamp;
        peer.discoveryStarted(timestamp);
    }

    @Override
    public void discoveryComplete(
            final ApiConfiguration configuration) {
        try {
            for (final ApiBinding binding : configuration.getBindings()) {

                final Route route = binding.getRoute();
                // Example: a binding with paths "/a" and "/b" and methods GET and POST yields four
                // endpoints.
                for (final String pathPattern : route.getPathPatterns()) {
                    final Set<String> supportedMethods = route.getSupportedMethods() == null
                            ? ALL_METHODS
                            : route.getSupportedMethods();
                    for (final String method : supportedMethods) {
                        final String serializedEndpoint = serializeEndpoint(
                                configuration, binding, pathPattern, method);
                        peer.endpointDiscovered(serializedEndpoint);
                    }
                }
            }
        } catch (IOException e) {
            // Endpoints already sent stay sent, but discoveryCompleted is skipped, so the peer's
            // last signal is the failure.
            this.discoveryFailed(e);
            return;
        }

        peer.discoveryCompleted();
    }

    private String serializeEndpoint(ApiConfiguration configuration, ApiBinding binding, String pathPattern, String method) throws IOException {
        final StringBuilder sb = new StringBuilder();
        ModelWriter.writeV1(
                discoveryTimestamp,
                nodeIdProvider.getNodeId(),
                configuration,
                method,
                pathPattern,
                binding,
                sb);
        return sb.toString();
    }

    @Override
    public void discoveryFailed(Throwable e) {
        peer.discoveryFailed(e);
    }
}
