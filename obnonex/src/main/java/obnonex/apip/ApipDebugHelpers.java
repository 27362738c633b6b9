package obnonex.apip;

/**
 * Debug help for API discovery: com.obnonex.apip.discovery.delay asks for a discovery after the
 * given number of seconds, without a controller.
 */
public final class ApipDebugHelpers {

    private ApipDebugHelpers() { }

    public static void scheduleApiDiscovery(final SimpleDiscoveryRequestStatus status, final int delayInSeconds) {
        final Thread trigger = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(delayInSeconds * 1000L);
                } catch (InterruptedException ignore) {
                }
                status.setShouldDiscover(true);
            }
        }, "Obnonex API Discovery Trigger");
        trigger.setDaemon(true);
        trigger.start();
    }
}
