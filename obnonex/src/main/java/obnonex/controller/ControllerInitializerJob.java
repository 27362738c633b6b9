/*
 * Retries node registration in the background after a failed first attempt, running
 * registerWithManagementConsole at a constant poll interval until one call completes without
 * error.
 */
package obnonex.controller;

import obnonex.safezone.Logger;

class ControllerInitializerJob implements Runnable {
    private final Logger logger;
    private final ControllerInitializer controllerInitializer;
    private final ControllerDaemon daemon;

    ControllerInitializerJob(final Logger logger, final ControllerInitializer controllerInitializer, final PollInterval pollInterval) {
        this.logger = logger;
        this.controllerInitializer = controllerInitializer;
        this.daemon = new ConstantPollIntervalDaemon(pollInterval);
    }

    void runAsDaemon() {
        daemon.start(this);
    }

    public void run() {
        try {
            ControllerException controllerUnavailableException = null;
            try {
                controllerInitializer.registerWithManagementConsole();
            } catch (final ControllerException controllerException) {
                controllerUnavailableException = controllerException;
            }

            // Only a clean registration stops the daemon; a ControllerException leaves it running
            // for the next attempt. Any other Throwable is logged at debug level and also leaves
            // the daemon running.
            if (controllerUnavailableException == null) {
                daemon.shutdown();
            }
        } catch (Throwable t) {
            logger.debugStackTrace(t);
        }
    }
}
