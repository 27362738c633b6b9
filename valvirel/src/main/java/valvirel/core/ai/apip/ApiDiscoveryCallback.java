/*
 * Receives notifications as an API discovery run starts, finds endpoints, completes or fails.
 */
package valvirel.core.ai.apip;

public interface ApiDiscoveryCallback {
   void discoveryStarted(long sequenceId);

   void endpointDiscovered(String endPoint);

   void discoveryCompleted();
   void discoveryFailed(Throwable cause);
}
