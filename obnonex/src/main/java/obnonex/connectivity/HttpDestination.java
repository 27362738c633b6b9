package obnonex.connectivity;

/**
 * Where a connection goes: host, port, whether it is secure and whether it goes through the relay.
 */
public interface HttpDestination {
    String getLabel();

    void setDifferentHost(String differentHost);

    String getHost();

    String getPort();

    boolean isConnectionSecure();

    boolean shouldUseRelay();

    String getRelayPort();
}
