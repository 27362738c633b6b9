/*
 * Adapts an ApiDiscoveryRequestStatus to the discovery-request and node-id interfaces by
 * forwarding each call to it.
 */
package valvirel.core.apip.integration;

import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;

public final class AgentDiscoveryRequestAdapter implements DiscoveryRequest, NodeIdProvider {
    private final ApiDiscoveryRequestStatus peer;

    public AgentDiscoveryRequestAdapter(final ApiDiscoveryRequestStatus peer) {
        this.peer = peer;
    }

    @Override
    public boolean shouldDiscover() {
        // Discovery counts as wanted only when the peer asks for it and already has a node id.
        return peer.shouldDiscover() && peer.getNodeId() != null;
    }

    @Override
    public String getNodeId() {
        return peer.getNodeId();
    }

    @Override
    public void addChangeListener(final Runnable changeCallback) {
        peer.addChangeListener(changeCallback);
    }

}
