package obnonex.relay;

/**
 * The relay process that RelayStarter spawns: listens on 127.0.0.1 and forwards to the
 * Management Console and/or Elasticsearch over TLS. Reads the -Dcom.obnonex.* properties
 * RelayStarter passes.
 */
public final class Relay {

    private Relay() { }

    public static void main(final String[] args) {
        final String trustStore = System.getProperty("com.obnonex.trustStore");
        final String trustStorePassword = System.getProperty("com.obnonex.trustStorePassword");
        final boolean sslValidation = !"false".equalsIgnoreCase(System.getProperty("com.obnonex.ControllerSSLCertificateValidation"));
        int started = 0;
        for (String target : new String[] { "Controller", "Elasticsearch" }) {
            final String host = System.getProperty("com.obnonex." + target + "Host");
            if (host == null) {
                continue;
            }
            final RelayChannel channel = new RelayChannel(host,
                    Integer.parseInt(System.getProperty("com.obnonex." + target + "Port")),
                    Integer.parseInt(System.getProperty("com.obnonex." + target + "RelayPort")),
                    Boolean.parseBoolean(System.getProperty("com.obnonex." + target + "Secure")),
                    trustStore, trustStorePassword, sslValidation);
            if (!channel.createServerSocket()) {
                System.exit(1);
            }
            if (Boolean.getBoolean("com.obnonex.debug.mc")) {
                channel.testConnectivity();
            }
            new Thread(channel, "Obnonex Relay " + target).start();
            started++;
        }
        if (started == 0) {
            System.exit(1);
        }
        if (!Boolean.getBoolean("com.obnonex.ControllerRelayDaemon")) {
            ParentShutdownWatcher.start();
        }
    }
}
