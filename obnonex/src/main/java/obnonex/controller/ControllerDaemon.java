package obnonex.controller;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Runs a controller job on its own daemon thread, as often as the poll interval says.
 */
abstract class ControllerDaemon {

    protected PollInterval pollInterval = PollInterval.DEFAULT;

    protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "Obnonex " + ControllerDaemon.this.getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        }
    });

    void start(final Runnable job) {
        scheduleTask(job);
    }

    void shutdown() {
        executor.shutdown();
    }

    protected abstract void scheduleTask(Runnable job);
}
