package valvirel.core.ai.apip;

/**
 * Whether an API discovery is asked for, and for which node (capability apip.discovery.request).
 * Uses only platform types, so an implementation from another loader can be proxied.
 */
public interface ApiDiscoveryRequestStatus {
   boolean shouldDiscover();

   /**
    * Null while the node is not known.
    */
   String getNodeId();

   /**
    * The listener runs each time the request or the node id changes.
    */
   void addChangeListener(Runnable listener);
}
