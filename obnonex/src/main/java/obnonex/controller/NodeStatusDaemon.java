/*
 * Polls node status on a repeating schedule whose interval the controller's responses can change.
 * OK responses set the interval from the response, and forbidden ones slow it to hourly.
 */
package obnonex.controller;

import java.util.concurrent.TimeUnit;

import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.UnderstandsResponse;
import obnonex.safezone.Logger;

final class NodeStatusDaemon extends ControllerDaemon implements UnderstandsResponse<NodeStatusResponseMessage> {

    private final Logger logger;

    public NodeStatusDaemon(final Logger logger) {
        this.logger = logger;
    }

    @Override
    protected void scheduleTask(final Runnable job) {
        // Reschedules itself in finally, so a job that throws still runs again. The interval is
        // read anew each time, so a change made by consider takes effect from the next run. The
        // first run happens one interval after scheduling, not immediately.
        final Runnable task = new Runnable() {
            public void run() {
                try {
                    job.run();
                } finally {
                    if (pollInterval.shouldScheduleAgain()) {
                        executor.schedule(this, pollInterval.getInterval(), TimeUnit.SECONDS);
                    } else {
                        logger.debug("NodeStatusDaemon stopped.");
                    }
                }
            }
        };
        executor.schedule(task, pollInterval.getInterval(), TimeUnit.SECONDS);
    }

    public void consider(final NodeStatusResponseMessage response) {
        if (response.isOK()) {
            pollInterval = PollInterval.valueOf(response.getPollInterval());
        }
        if (response.isForbidden()) {
            pollInterval = PollInterval.EVERY_HOUR;
        }
    }
}
