package valvirel.core.apip.integration;

/**
 * The node id stamped on every discovered endpoint.
 */
public interface NodeIdProvider {
    String getNodeId();
}
