/*
 * Sends host security events on a schedule: the constructor wraps the poll interval in a
 * ConstantPollIntervalDaemon, runAsDaemon hands this job to it, and each run reports its outcome
 * as the controller's event write status.
 */
package obnonex.controller;

import obnonex.controller.messages.EventWriteStatus;
import obnonex.safezone.Logger;

public class SecurityEventsJob implements Runnable {

    private final Logger logger;
    private final Controller controller;
    private final ControllerDaemon daemon;

    public SecurityEventsJob(Logger logger, Controller controller, PollInterval pollInterval) {
        this.logger = logger;
        this.controller = controller;

        daemon = new ConstantPollIntervalDaemon(pollInterval);
    }

    public void runAsDaemon() {
        daemon.start(this);
    }
    
    /**
     * Sends the host security events and records whether the write succeeded.
     */
    @Override
    public void run() {
        try {
            controller.sendHostEvents();
            controller.setEventWriteStatus(EventWriteStatus.OK);
        } catch (Throwable t) {
            controller.setEventWriteStatus(EventWriteStatus.FAILED);
            logger.debugStackTrace(t);
        }
    }
}
