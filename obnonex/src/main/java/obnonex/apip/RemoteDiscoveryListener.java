/*
 * Queues discovered endpoint data and hands it to a daemon sender thread that delivers each entry
 * through an ApiDiscoveryTransport. All shared state is guarded by one lock object, which also
 * serves as the wait/notify monitor between producer calls and the sender. The internal state
 * follows NOT_STARTED, IN_PROGRESS, COMPLETE and SHUT_DOWN. The separately published status
 * reports the delivery outcome to readers. The transport must be set before discoveryStarted,
 * because the sender captures it when the thread is created. The sender pulls work with
 * getMessage, waits between retries with backOff, and reports results through
 * setDeliverySuccessfull, setDeliveryFailed and shutdown.
 */
package obnonex.apip;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class RemoteDiscoveryListener implements ApiDiscoveryAndDeliveryStatus{
    
    private final Object lock = new Object();
    private Thread sender;
    private volatile ApiDiscoveryTransport transport;
    private Queue<String> messages = new LinkedBlockingQueue<String>();
    /**
     * Lifecycle state, read and written only under lock; it is separate from status, which is the
     * outcome exposed to callers.
     */
    private DiscoveryState state = DiscoveryState.NOT_STARTED;
    private volatile long discoveryTimestamp;
    private volatile DiscoveryStatus status = DiscoveryStatus.NOT_STARTED;

    
    public static RemoteDiscoveryListener newInstance() {
        return new RemoteDiscoveryListener();
    }

    private RemoteDiscoveryListener(){     
    }

    public void setEventTransport(ApiDiscoveryTransport trasport) {
        this.transport = trasport;
    }
    
    public void discoveryStarted(long discoveryTimestamp) {
        synchronized(lock) {
            // Only the first call starts a sender; repeated or late calls are ignored.
            if(state != DiscoveryState.NOT_STARTED)return;
            state = DiscoveryState.IN_PROGRESS;
            status = DiscoveryStatus.DELIVERY_IN_PROGRESS;
            this.discoveryTimestamp = discoveryTimestamp;
            sender = new Thread(new RemoteDiscoverySender(this, transport));
            sender.setDaemon(true);
            sender.setName("Obnonex API Discovery");
            sender.start();
        }
    }
    
    public void endpointDiscovered(String data) {
        synchronized(lock) {
            // After shutdown the state is SHUT_DOWN and messages is null, so this check also keeps
            // the code from touching the cleared queue.
            if(state != DiscoveryState.IN_PROGRESS) return;
            messages.add(data);
            // The sender waits only while the queue is empty, so a wake-up is needed only when the
            // queue goes from empty to one entry.
            if(messages.size() == 1) lock.notifyAll(); 
        }
    }
    
    public void discoveryCompleted() {
        synchronized(lock) {
            if(state != DiscoveryState.IN_PROGRESS)return;
            state = DiscoveryState.COMPLETE;
            // If entries remain, the sender is not waiting; it will see COMPLETE once it has
            // drained them, so a notification is needed only when the queue is already empty.
            if(messages.size() == 0) lock.notifyAll();
        }
    }
    
    public void discoveryFailed(Throwable t) {
        synchronized(lock) {
            // The failure status is recorded before the stream is ended, so the sender's later
            // setDeliverySuccessfull cannot replace it if DISCOVERY_FAILED counts as final.
            if(!status.isFinal()) status = DiscoveryStatus.DISCOVERY_FAILED;
        }
        discoveryCompleted();
    }
    
    public long getDiscoveryTimestamp() {
        return discoveryTimestamp;
    }

    public DiscoveryStatus getDiscoveryStatus() {
        return status;
    }

    void setDeliverySuccessfull() {
        synchronized (lock) {
            if(!status.isFinal()) status = DiscoveryStatus.SUCCESS;
        }
        
    }
    
    void setDeliveryFailed() {
        synchronized (lock) {
            if(!status.isFinal()) status = DiscoveryStatus.DELIVERY_FAILED;
        }
        
    }
    
    /**
     * Called by the sender when it finishes; it drops the queue and transport and wakes any waiter
     * so getMessage and backOff both return.
     */
    void shutdown() {
        synchronized(lock) {
            if(state == DiscoveryState.SHUT_DOWN) return;
            state = DiscoveryState.SHUT_DOWN;
            messages = null;
            transport = null;
            lock.notifyAll();
        }
    }
    
    /**
     * Blocks until an entry is available and returns null when the stream has ended (COMPLETE and
     * drained) or the listener is shut down. SHUT_DOWN is tested before the queue because the
     * queue is null after shutdown. Interrupts are swallowed and the wait is repeated.
     */
    String getMessage() {
        synchronized (lock) {
            while(true) {
                if(state == DiscoveryState.SHUT_DOWN) return null;
                if(state == DiscoveryState.COMPLETE && messages.isEmpty()) return null;
                if(!messages.isEmpty()) break;
                try {
                    lock.wait();
                } catch (InterruptedException ignore) {
                }
            }
            return messages.remove();
        }
    }

    /**
     * Returns false as soon as shutdown happens and true once the full timeout in milliseconds has
     * elapsed. Notifications for new messages wake the wait but are absorbed by the loop. For
     * example, with timeout 500 and a wake-up after 200 ms, the loop waits about 300 ms more.
     */
    boolean backOff(int timeout) {
        long now = System.currentTimeMillis();
        final long deadline = now + timeout;
        synchronized (lock) {
            // The clock is re-read on every pass, so an early wake-up resumes waiting for only the
            // remaining time.
            for(; state != DiscoveryState.SHUT_DOWN && now < deadline; now = System.currentTimeMillis()) {
               try {
                    lock.wait(deadline - now);
               } catch(InterruptedException ignore) {
               }
            }
            return (state != DiscoveryState.SHUT_DOWN);
        }
    }

    private static enum DiscoveryState {
        NOT_STARTED,
        IN_PROGRESS,
        COMPLETE,
        SHUT_DOWN;
    }
       
}
