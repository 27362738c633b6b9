package obnonex.controller;

import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.safezone.Logger;

/**
 * Sends the node status at the interval the controller asks for, and downloads the rules when the
 * controller says they changed.
 */
class NodeStatusJob implements Runnable {
    private final Logger logger;
    private final Controller controller;
    private final NodeStatusDaemon daemon;

    NodeStatusJob(final Logger logger, final Controller controller) {
        this.logger = logger;
        this.controller = controller;
        this.daemon = new NodeStatusDaemon(logger);
    }

    void runAsDaemon() {
        daemon.start(this);
    }

    public void run() {
        try {
            controller.checkNodeStatus(daemon, NodeStatusRequestMessageFormat.WITH_NODE_AND_CONTAINER_FINGERPRINT,
                    controller.getEventsBufferUsage());
            if (controller.isConfigurationRefreshRequired()) {
                controller.refreshConfiguration();
            }
        } catch (Throwable t) {
            logger.debugStackTrace(t);
        }
    }
}
