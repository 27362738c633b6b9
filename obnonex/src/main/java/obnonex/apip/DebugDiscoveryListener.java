/*
 * Writes discovered endpoint data to a local file as a JSON-style array while tracking the
 * discovery status. discoveryStarted opens the file and writes the opening bracket. Each
 * endpointDiscovered call appends one entry. discoveryCompleted closes the array and the file. Any
 * write failure moves the status toward a failure value and closes the writer, after which later
 * calls return early because the writer is null. Status changes are only made while the current
 * status is not final, so the first final outcome sticks.
 */
package obnonex.apip;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public final class DebugDiscoveryListener implements ApiDiscoveryAndDeliveryStatus {

    private final File outputFile;

    /**
     * Non-null only between a successful open in discoveryStarted and closeWriter; every write
     * path checks it first.
     */
    private Writer writer;
    private volatile  long discoveryTimestamp;
    private volatile DiscoveryStatus status;
    /**
     * Decides whether a comma is needed before the next entry; it stays false for an empty
     * discovery, so the output is "[]".
     */
    private boolean hasEndpoints;

    
    public DebugDiscoveryListener(File outputFile) {
        this.outputFile = outputFile;
        status = DiscoveryStatus.NOT_STARTED;
    }

    @Override
    public void discoveryStarted(long discoveryTimestamp) {
        this.discoveryTimestamp = discoveryTimestamp;
        status = DiscoveryStatus.DELIVERY_IN_PROGRESS;
        try {
            writer = new FileWriter(outputFile);
            writer.write('[');
        } catch (IOException e) {
            e.printStackTrace();
            // The status was just set to a non-final in-progress value, so this marks a failed
            // delivery unless isFinal treats that value otherwise; discoveryFailed then closes any
            // half-opened writer.
            if (!status.isFinal()) {
                status = DiscoveryStatus.DELIVERY_FAILED;
            }
            discoveryFailed(e);
        }
    }

    @Override
    public void endpointDiscovered(String data) {
        if (writer == null) {
            return;
        }
        try {
            // Entries go on separate indented lines with a comma before all but the first, so
            // endpoints A and B produce "[\n  A,\n  B\n]".
            if (hasEndpoints) {
                writer.write(',');
            } else {
                hasEndpoints = true;
            }
            writer.write("\n  ");
            writer.write(data);
        } catch (IOException e) {
            if (!status.isFinal()) {
                status = DiscoveryStatus.DELIVERY_FAILED;
            }
            discoveryFailed(e);
        }
    }

    @Override
    public void discoveryCompleted() {
        if (writer == null) {
            return;
        }
        try {
            if (hasEndpoints) {
                writer.write('\n');
            }
            writer.write(']');
        } catch (IOException e) {
            if (!status.isFinal()) {
                status = DiscoveryStatus.DELIVERY_FAILED;
            }
            discoveryFailed(e);

        } finally {
            // The writer is closed even when writing the bracket failed; SUCCESS is applied only
            // if no failure has already made the status final.
            closeWriter();
            if(!status.isFinal()) {
                status = DiscoveryStatus.SUCCESS;
            }
        }
    }

    @Override
    public void discoveryFailed(Throwable t) {
        if(!status.isFinal()) status = DiscoveryStatus.DISCOVERY_FAILED;
        closeWriter();
    }

    @Override
    public long getDiscoveryTimestamp() {
        return discoveryTimestamp;
    }

    @Override
    public DiscoveryStatus getDiscoveryStatus() {
        return status;
    }

    /**
     * Nulls the writer even if close throws, so later callbacks see a closed listener and do
     * nothing.
     */
    private void closeWriter() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            if (!status.isFinal()) {
                status = DiscoveryStatus.DELIVERY_FAILED;
            }
        } finally {
            writer = null;
        }
    }

}
