package obnonex.controller;

import java.util.concurrent.TimeUnit;

/**
 * Runs the job at a fixed rate; the first run waits one interval.
 */
class ConstantPollIntervalDaemon extends ControllerDaemon {

    ConstantPollIntervalDaemon(final PollInterval pollInterval) {
        this.pollInterval = pollInterval;
    }

    @Override
    protected void scheduleTask(final Runnable job) {
        executor.scheduleAtFixedRate(job, pollInterval.getInterval(), pollInterval.getInterval(), TimeUnit.SECONDS);
    }
}
