package obnonex.apip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the controller asked for an API discovery, and for which node (the capability
 * apip.discovery.request). Listeners run each time either value changes.
 */
public class SimpleDiscoveryRequestStatus {

    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<Runnable>();
    private volatile boolean shouldDiscover;
    private volatile String nodeId;

    public boolean shouldDiscover() {
        return shouldDiscover;
    }

    public void setShouldDiscover(final boolean shouldDiscover) {
        final boolean changed = this.shouldDiscover != shouldDiscover;
        this.shouldDiscover = shouldDiscover;
        if (changed) {
            fireChange();
        }
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(final String nodeId) {
        final boolean changed = nodeId == null ? this.nodeId != null : !nodeId.equals(this.nodeId);
        this.nodeId = nodeId;
        if (changed) {
            fireChange();
        }
    }

    public void addChangeListener(final Runnable changeListener) {
        changeListeners.add(changeListener);
    }

    private void fireChange() {
        for (Runnable listener : changeListeners) {
            listener.run();
        }
    }
}
