package obnonex.connectivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import obnonex.controller.ControllerException;
import obnonex.relay.Relay;
import obnonex.safezone.Configuration;
import obnonex.safezone.Loader;
import obnonex.safezone.Logger;
import obnonex.utils.StreamGobbler;
import obnonex.utils.StringUtils;

public class RelayStarter {

    /**
     * Pause between port probes while waiting for a freshly launched relay. With the 30_000 ms
     * limit below, this gives roughly 60 probes before startup gives up.
     */
    private static final int RELAY_STARTUP_SLEEP_INTERVAL_MS = 500;
    private static final int RELAY_STARTUP_SLEEP_LIMIT_MS = 30_000;
    private final Logger logger;

    private final String obnonexHome;
    private final String obnonexTrustStoreOptional;
    private final String obnonexTrustStorePasswordOptional;

    /* The verified MC URL for specifying the MC host and port parameters passed to the relay */
    private VerifiedUrl managementConsoleUrl;
    /**
     * Local port for the Management Console relay. It is always assigned together with
     * managementConsoleUrl, so both being non-null means that target is configured.
     */
    private String managementConsolelistenPort;
    /* The verified Elasticsearch URL for specifying the ES host and port parameters passed to the relay */
    private VerifiedUrl elasticsearchUrl;
    private String elasticsearchListenPort;

    public RelayStarter(Logger logger, String obnonexHome, String obnonexTrustStoreOptional, String obnonexTrustStorePasswordOptional) {
        this.logger = logger;
        this.obnonexHome = obnonexHome;
        this.obnonexTrustStoreOptional = obnonexTrustStoreOptional;
        this.obnonexTrustStorePasswordOptional = obnonexTrustStorePasswordOptional;
    }

    /**
     * Both fields are assigned together in setupManagementConsole, so a null in either means the
     * Management Console target was never configured.
     */
    private boolean isMcRelayNeeded() {
        return managementConsoleUrl != null && managementConsolelistenPort != null;
    }

    /**
     * Same rule for the Elasticsearch pair, which setupElasticsearch assigns together.
     */
    private boolean isElasticsearchRelayNeeded() {
        return elasticsearchUrl != null && elasticsearchListenPort != null;
    }

    /**
     * Configures Relay for the Management Console server.
     */
    public void setupManagementConsole(VerifiedUrl managementConsoleUrl, String listenPort) throws ControllerException {
        // The fields are never cleared, so setup can succeed at most once per instance; a second
        // call fails even when its arguments are valid.
        if (isMcRelayNeeded()) {
            throw new IllegalStateException("Only a single call to setup Management Console is allowed.");
        }

        if (managementConsoleUrl == null || listenPort == null) {
            throw new IllegalArgumentException("To setup Relay for Management Console please speficy both host and port.");
        }

        // Validation runs before any field is assigned, so a rejected port leaves the target
        // unconfigured and a retry with a valid port is still accepted.
        validateListenPort(listenPort);

        this.managementConsoleUrl = managementConsoleUrl;
        this.managementConsolelistenPort = listenPort;
    }

    /**
     * Configures Relay which is used for communication with Elasticserch.
     */
    public void setupElasticsearch(VerifiedUrl elasticsearchUrl, String listenPort) throws ControllerException {
        if (isElasticsearchRelayNeeded()) {
            throw new IllegalStateException("Only a single call to setup Elasticsearch is allowed.");
        }

        if (elasticsearchUrl == null || listenPort == null) {
            throw new IllegalArgumentException("To setup Relay to Elasticsearch please speficy both host and port.");
        }

        // Same order as the Management Console setup: validate first, then store both values
        // together.
        validateListenPort(listenPort);

        this.elasticsearchUrl = elasticsearchUrl;
        this.elasticsearchListenPort = listenPort;
    }

    /**
     * Starts the configured Relay. If its ports are already taken, a daemon Relay is assumed to be running,
     * otherwise startup fails.
     */
    public void startup() {
        // At least one target is required; with none there would be no port to probe and no relay
        // parameters to pass.
        if (isMcRelayNeeded() == false && isElasticsearchRelayNeeded() == false) {
            throw new IllegalStateException("RelayStarted is not configured correctly.");
        }

        // In daemon mode the relay is expected to outlive this process. An occupied port is then
        // accepted as an existing relay, and no shutdown hook is registered for a newly started
        // one.
        boolean shouldNeverDie = Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("ControllerRelayDaemon");
        // Any single occupied port counts here, whereas the no-argument isRelayRunning used after
        // launch needs every configured port occupied. For example, a free MC port and a taken
        // Elasticsearch port give true.
        boolean isRelayAlreadyRunning = (isMcRelayNeeded() && isRelayRunning(managementConsolelistenPort)) || (isElasticsearchRelayNeeded() && isRelayRunning(elasticsearchListenPort));
        if (isRelayAlreadyRunning) {
            if (shouldNeverDie) {
                logger.prompt("Relay is already running.");
                return;
            }
            // Outside daemon mode, an occupied port is treated as a conflict, not as a relay that
            // can be reused.
            Loader.bootError("Failed to start the Relay. Required port(s) is not available");
        }
        startRelay(makeRelayStartCommand(shouldNeverDie), shouldNeverDie);
    }

    /**
     * Accepts 1025 to 65535. isPortValid rejects non-numbers and values outside 1..65535, and
     * anything at or below 1024 is then refused, so "1024" fails and "1025" passes.
     */
    private static void validateListenPort(String listenPort) throws ControllerException {
        if (!VerifiedUrl.isPortValid(listenPort)) {
            throw new ControllerException("Specified listen port: '" + listenPort + "' is invalid.");
        }
        if (Integer.parseInt(listenPort) <= 1024) {
            throw new ControllerException("Relay port number should be above 1024");
        }
    }

    /**
     * Builds the command one argument each, so a path with spaces stays one argument: java,
     * classpath, system properties, then the Relay main class last, because properties after the
     * class name would reach it as program arguments.
     */
    private String[] makeRelayStartCommand(boolean shouldNeverDie) {
        // The relay runs from the obnonex.jar under obnonexHome, which is given as its classpath.
        File obnonexJar = new File(obnonexHome, "obnonex.jar");

        final List<String> relayCommand = new ArrayList<String>();
        relayCommand.add(javaBin());
        relayCommand.add("-cp");
        relayCommand.add(obnonexJar.getAbsolutePath());

        appendControllerParameters(relayCommand);
        appendElasticsearchParameters(relayCommand);

        // This setting is passed on every launch, so the relay always receives the controller's
        // certificate-validation setting.
        relayCommand.add("-Dcom.obnonex.ControllerSSLCertificateValidation=" + Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ControllerSSLCertificateValidation"));

        // Trust store options are added only when a trust store path was given, and the password
        // is added alongside it.
        if (obnonexTrustStoreOptional != null) {
            relayCommand.add("-Dcom.obnonex.trustStore=" + obnonexTrustStoreOptional);
            relayCommand.add("-Dcom.obnonex.trustStorePassword=" + obnonexTrustStorePasswordOptional);
        }

        // This property is added only in daemon mode; otherwise it is absent from the relay
        // command.
        if (shouldNeverDie) relayCommand.add("-Dcom.obnonex.ControllerRelayDaemon=" + shouldNeverDie);
        relayCommand.add("-Dcom.obnonex.debug.mc=" + logger.isDebugMC());

        relayCommand.add(Relay.class.getCanonicalName());

        return relayCommand.toArray(new String[relayCommand.size()]);
    }

    private void appendControllerParameters(List<String> relayCommand) {
        // Skipped when no Management Console target is set, so an Elasticsearch-only relay gets no
        // Controller properties.
        if (managementConsoleUrl == null) return;

        relayCommand.add("-Dcom.obnonex.ControllerHost=" + managementConsoleUrl.getHost());
        relayCommand.add("-Dcom.obnonex.ControllerPort=" + managementConsoleUrl.getPortNumber());
        // ControllerRelayPort is the local listen port; ControllerPort is the remote port taken
        // from the verified URL.
        relayCommand.add("-Dcom.obnonex.ControllerRelayPort=" + managementConsolelistenPort);
        relayCommand.add("-Dcom.obnonex.ControllerSecure=" + managementConsoleUrl.isSecure());
    }

    private void appendElasticsearchParameters(List<String> relayCommand) {
        // Skipped when no Elasticsearch target is set, mirroring the controller parameters.
        if (elasticsearchUrl == null) return;

        relayCommand.add("-Dcom.obnonex.ElasticsearchHost=" + elasticsearchUrl.getHost());
        relayCommand.add("-Dcom.obnonex.ElasticsearchPort=" + elasticsearchUrl.getPortNumber());
        relayCommand.add("-Dcom.obnonex.ElasticsearchRelayPort=" + elasticsearchListenPort);
        relayCommand.add("-Dcom.obnonex.ElasticsearchSecure=" + elasticsearchUrl.isSecure());
    }

    /**
     * Launches the process, starts readers on its output, optionally registers the shutdown hook,
     * and then polls until every configured port is occupied.
     */
    private void startRelay(String[] relayCommand, boolean shouldNeverDie) {
        /* Keep the trust store password out of the log. */
        String loggedCommand = StringUtils.join(relayCommand, " ");
        // The replacement matches the exact argument text, including the space that join puts
        // before it; an empty password is left as it is.
        if (obnonexTrustStorePasswordOptional != null && !obnonexTrustStorePasswordOptional.isEmpty()) {
            loggedCommand = loggedCommand.replace(" -Dcom.obnonex.trustStorePassword=" + obnonexTrustStorePasswordOptional,
                    " -Dcom.obnonex.trustStorePassword=****");
        }
        logger.debug("Relay command: " + loggedCommand);
        try {
            // The array form passes each element as one argument, without splitting on spaces.
            final Process relayProcess = Runtime.getRuntime().exec(relayCommand);
            // Both output streams are consumed on their own StreamGobbler threads, so the child is
            // not left writing into pipes nobody reads.
            new StreamGobbler(relayProcess.getErrorStream(), "RELAY STDERR > ", true).start();
            new StreamGobbler(relayProcess.getInputStream(), "RELAY STDOUT > ", logger.isDebugMC()).start();
            // A non-daemon relay is destroyed when this JVM exits; a daemon relay keeps running.
            if (!shouldNeverDie) {
                addShutdownHook(relayProcess);
            }
        } catch (IOException e) {
            Loader.bootError("Failed to start the Relay. " +e.getMessage());
        }

        /* Wait until relay is loaded. */
        int runCount = RELAY_STARTUP_SLEEP_LIMIT_MS;
        // Waits until every configured port is bound. runCount counts down in milliseconds, so the
        // limit is passed after 61 sleeps of 500 ms.
        while (!isRelayRunning()) {
            if (runCount < 0) {
                Loader.bootError("Unable to start Relay within the time limit of 30 seconds.");
            }
            try {
                Thread.sleep(RELAY_STARTUP_SLEEP_INTERVAL_MS);
            } catch (InterruptedException e) {
                // do nothing.
            }
            runCount -= RELAY_STARTUP_SLEEP_INTERVAL_MS;
        }
    }

    /**
     * True only when each configured port is occupied; a target that is not configured counts as
     * satisfied. With MC only configured, only the MC port is probed.
     */
    private boolean isRelayRunning() {
        return (!isMcRelayNeeded() || isRelayRunning(managementConsolelistenPort)) &&
                (!isElasticsearchRelayNeeded() || isRelayRunning(elasticsearchListenPort));
    }

    private static boolean isRelayRunning(String port) {
        return isRelayRunning(Integer.parseInt(port));
    }

    private static boolean isRelayRunning(int port) {
        return !available(port);
    }

    private static boolean available(int port) {
        // Ports outside 1..65535 are refused here; validateListenPort has already limited
        // configured ports to 1025..65535.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid start port: " + port);
        }

        ServerSocket ss = null;
        try {
            ss = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            ss.setReuseAddress(true);
            return true;
        } catch (IOException ignore) {
        } finally {
            // The probe socket is closed in every case, so the check itself does not keep the port
            // from the relay.
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    /* should not be thrown */
                }
            }
        }

        return false;
    }


    private static String javaBin() {
        // A configured ControllerRelayJavaPath wins. Otherwise the java binary of the JVM running
        // this code is used, with java.exe on Windows.
        final String javaPath = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ControllerRelayJavaPath");
        if (javaPath != null) {
            return javaPath;
        }
        return System.getProperty("java.home") + File.separator + "bin" + File.separator +  (Configuration.IS_WINDOWS_OS ? "java.exe" : "java");
    }

    private static void addShutdownHook(final Process process) {
        // The hook thread holds the Process reference and destroys it during JVM shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread() {public void run() {process.destroy();}});
    }
}
