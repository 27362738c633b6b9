/*
 * Runs on the listener's sender thread. It repeatedly takes the next queued message and delivers
 * it through the transport, retrying I/O failures with growing back-off delays. A null message
 * means the stream ended normally and delivery is marked successful. Any thrown error marks
 * delivery failed. In every case the listener is shut down on exit, so later listener callbacks
 * are ignored.
 */
package obnonex.apip;

import java.io.IOException;

import obnonex.connectivity.ClientErrorException;

final class RemoteDiscoverySender implements Runnable {

    private final RemoteDiscoveryListener listener;
    private final ApiDiscoveryTransport transport;


    RemoteDiscoverySender(RemoteDiscoveryListener listener, ApiDiscoveryTransport transport) {
        this.listener = listener;
        this.transport = transport;
    }

    public void run() {
        try {
            while (true) {
                final String message = listener.getMessage();
                if (message == null) {
                    listener.setDeliverySuccessfull();
                    return;
                }
                if (!sendMessage(message)) return;
            }
        } catch (Throwable ignore) {
            listener.setDeliveryFailed();
        } finally {
            listener.shutdown();
        }
    }
    
    /**
     * Returns false to stop the whole sender. A ClientErrorException ends delivery immediately as
     * a failure. An IOException waits for the next delay from the fresh OperationBackoff and
     * retries, unless backOff reports a shutdown.
     */
    private boolean sendMessage(String message) {
        OperationBackoff backoff = new OperationBackoff();
        while (true) {
            try {
                transport.sendApiDiscoveryRequest(message);
                return true;
                
            } catch (ClientErrorException e) {
                listener.setDeliveryFailed();
                return false;
            } catch (IOException ignore) {
                if (!listener.backOff(backoff.next())) {
                    return false;
                }
            }
        }
    }    
}
