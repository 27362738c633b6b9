/*
 * Sets up the agent's link to its controller at startup. It reads the configuration, picks portal
 * or console mode, and builds message and event HTTP connections, either directly or through a
 * local relay. It wraps those connections in a Controller, then registers the node and waits for
 * it to be assigned and given rules. The public static entry point creates one instance, whose
 * constructor does all the wiring, then calls initDiscoveryTransport,
 * registerWithManagementConsole and testEventsConnectivity in that order. If registration or the
 * test fails, the configured ControllerUnavailableAction decides whether startup fails, carries
 * on, or hands the instance to a ControllerInitializerJob that retries every five seconds.
 */
package obnonex.controller;

import java.io.File;

import obnonex.Messages;
import obnonex.Product;
import obnonex.apip.RemoteDiscoveryListener;
import obnonex.apip.SimpleDiscoveryRequestStatus;
import obnonex.configuration.RuleConfigurationChangeNotifier;
import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpDestination;
import obnonex.connectivity.HttpDestinationImpl;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.RelayStarter;
import obnonex.connectivity.RemoteApi;
import obnonex.connectivity.VerifiedUrl;
import obnonex.connectivity.aws.AwsKeys;
import obnonex.connectivity.aws.Tls12Utils;
import obnonex.connectivity.mc.MCRemoteApi;
import obnonex.connectivity.portal.PortalRemoteApi;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.events.HostEvents;
import obnonex.localfs.ConfigurationFiles;
import obnonex.properties.ObnonexProperties;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public class ControllerInitializer {

    /**
     * Read once, when the class is initialized, so later changes to the properties are not seen.
     * Both values feed the NodeCredentials given to the Controller.
     */
    private static final String CONFIGURED_NODE_ID = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodeId");
    private static final String CONFIGURED_NODE_PASSWORD = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodePassword");

    /**
     * Optional trust store settings, passed to direct connections and to the relay starter;
     * connections to a relay endpoint are made without them.
     */
    private static final String OBNONEX_TRUST_STORE_OPTIONAL = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("trustStore");
    private static final String OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL =  Configuration.OBNONEX_PROPERTIES.getObnonexProperty("trustStorePassword");

    private final Logger logger;

    private final HttpConnection controllerConnection;
    private final Controller controller;

    private final ControllerUnavailableAction controllerUnavailableAction;

    private final ControllerModeChecker controllerModeChecker;

    /**
     * Convenience overload for a single main argument; it wraps the argument in a one-element
     * array for the application fingerprint.
     */
    public static void initializeCommunicationWithMC(final Product product, final String obnonexHome, final String mainArg, final HostEvents hostEvents, final SimpleDiscoveryRequestStatus apiDiscoveryStatus, final RuleConfigurationChangeNotifier ruleChangeNotifier, final RemoteDiscoveryListener remoteApiDiscoveryListener) throws ControllerException {
        initializeCommunicationWithMC(product, obnonexHome, new String[]{mainArg}, hostEvents, apiDiscoveryStatus, ruleChangeNotifier, remoteApiDiscoveryListener);
    }

    public static void initializeCommunicationWithMC(final Product product, final String obnonexHome, final String[] arguments, final HostEvents hostEvents, final SimpleDiscoveryRequestStatus apiDiscoveryStatus, final RuleConfigurationChangeNotifier ruleChangeNotifier, final RemoteDiscoveryListener remoteApiDiscoveryListener) throws ControllerException {
        final ObnonexProperties properties = Configuration.OBNONEX_PROPERTIES;

        // Nothing is set up when ControllerPresent is set to false; the flag defaults to true when
        // absent.
        if (properties.getObnonexBooleanOrTrue("ControllerPresent")) {

            final Logger logger = Logger.getInstance();

            // Only warns, because a missing ObnonexProperties option is accepted as long as
            // ControllerHost was given explicitly.
            if (!properties.isSpecifiedByUser("com.obnonex.ObnonexProperties") && !properties.isSpecifiedByUser("com.obnonex.ControllerHost")) {
                logger.warning(Messages.notSpecifiedOption("com.obnonex.ObnonexProperties"));
            }

            final ControllerMode controllerMode = ControllerMode.createControllerMode(logger);

            // Portal mode only logs whether TLSv1.2 is available. Console mode needs the events
            // store, so ElasticsearchPresent set to false stops startup with an exception.
            if ( controllerMode.isPortal() ) {
                verifyJdkHasTlsV1_2(logger);
            } else if (!properties.getObnonexBooleanOrTrue("ElasticsearchPresent")) {
                // Portal mode does not use Elasticsearch, and reports this option as unused.
                throw new ControllerException(Messages.elasticSearchNotConfigured());
            }

            // Unknown or missing text falls back to FAIL.
            final ControllerUnavailableAction controllerUnavailableAction = ControllerUnavailableAction.fromTextOrDefault(properties.getObnonexProperty("ControllerUnavailableAction"));
            // Constructor failures, such as missing portal keys, escape here as
            // ControllerException without passing through the unavailable action.
            ControllerInitializer controllerInitializer = new ControllerInitializer(
                    logger,
                    controllerMode,
                    product,
                    obnonexHome,
                    arguments,
                    controllerUnavailableAction,
                    hostEvents,
                    apiDiscoveryStatus,
                    remoteApiDiscoveryListener,
                    ruleChangeNotifier
            );

            // Hands the Controller to the discovery listener as its event transport before
            // registration, which may block for a long time.
            controllerInitializer.initDiscoveryTransport();

            try{
                controllerInitializer.registerWithManagementConsole();
                controllerInitializer.testEventsConnectivity();
            } catch (final ControllerException problem) {
                // With FAIL, apply rethrows, so the RETRY check below is never reached and the
                // exception leaves this method. With IGNORE, the error is only logged and startup
                // continues without registration. With RETRY, the user is told and a background
                // job keeps calling registerWithManagementConsole.
                controllerUnavailableAction.apply(controllerMode,problem);
                if (ControllerUnavailableAction.RETRY.equals(controllerUnavailableAction)) {
                    final ControllerInitializerJob controllerInitializerJob = new ControllerInitializerJob(logger, controllerInitializer, PollInterval.EVERY_FIVE_SECONDS);
                    controllerInitializerJob.runAsDaemon();
                }
            }
        }
    }

    private void initDiscoveryTransport() {
        if (remoteApiDiscoveryListener != null) {
            remoteApiDiscoveryListener.setEventTransport(controller);
        }
    }

    private static void verifyJdkHasTlsV1_2(final Logger logger) {
        // Only checked when Configuration.IS_HOST_JAVA_7_MINUS is true; otherwise nothing is
        // logged. A missing TLSv1.2 only warns and does not stop startup.
        if (Configuration.IS_HOST_JAVA_7_MINUS) {
                if (Tls12Utils.isTls12Supported()) {
                    logger.info("Obnonex Agent connections to Web Portal will utilize TLSv1.2");
                } else {
                    logger.warning("This JDK does not support TLSv1.2");
                }
        }
    }

    /**
     * Created lazily by createHttpConnectionWithRelay the first time a secure destination needs a
     * relay, and started in the constructor once both connections exist; it stays null when no
     * relay is used.
     */
    private RelayStarter relayStarter = null;
    private final RemoteDiscoveryListener remoteApiDiscoveryListener;

    private ControllerInitializer(final Logger logger,
                                  final ControllerMode controllerMode,
                                  final Product product,
                                  final String obnonexHome,
                                  final String[] mainArgs,
                                  final ControllerUnavailableAction controllerUnavailableAction,
                                  final HostEvents hostEvents,
                                  final SimpleDiscoveryRequestStatus apiDiscoveryStatus,
                                  final RemoteDiscoveryListener remoteApiDiscoveryListener,
                                  final RuleConfigurationChangeNotifier ruleChangeNotifier) throws ControllerException
    {
        this.logger = logger;

        this.controllerModeChecker = controllerMode;
        this.controllerUnavailableAction = controllerUnavailableAction;
        this.remoteApiDiscoveryListener = remoteApiDiscoveryListener;

        // In portal mode these console, events store, trust store and relay options have no
        // effect, and each one the user set explicitly is reported at info level.
        if ( controllerMode.isPortal() ) {
            unusedPropertyWarnings(
                    "ControllerSecure",
                    "ControllerPort",
                    "ElasticsearchPresent",
                    "ElasticsearchHost",
                    "ElasticsearchPort",
                    "ElasticsearchSecure",
                    "ElasticsearchIndex",
                    "ElasticsearchKey",
                    "ElasticsearchUsername",
                    "ElasticsearchPassword",
                    "ControllerSSLCertificateValidation",
                    "trustStore",
                    "trustStorePassword",
                    "ControllerRelayJavaPath",
                    "ControllerRelayPort",
                    "ControllerRelayDaemon",
                    "ElasticsearchRelayPort"
            );
        }


        // Must run before the relay startup below, because creating a relay connection is what
        // instantiates relayStarter and configures it for each destination.
        this.controllerConnection = createHttpConnection(controllerMode, HttpDestinationImpl.getMessagesDestination(controllerMode), obnonexHome);
        final HttpConnection eventsConnection = createHttpConnection(controllerMode, HttpDestinationImpl.getEventsDestination(controllerMode), obnonexHome);

        // Portal mode requires access and secret keys, and getAwsKeys throws without them; console
        // mode uses the events store username, password and key instead.
        final RemoteApi remoteApi = controllerMode.isPortal() ?
                PortalRemoteApi.makeApi(logger, controllerConnection, eventsConnection, controllerMode.getOrgId(), Messages.label(controllerMode), getAwsKeys(Configuration.OBNONEX_PROPERTIES)) :
                MCRemoteApi.makeApi(logger, controllerConnection, eventsConnection, makeElasticsearchCredentials(Configuration.OBNONEX_PROPERTIES), Messages.label(controllerMode));

        final MessageTransporter messageTransporter = remoteApi.messageTransporter;
        final EventsTransporter eventsTransporter = remoteApi.eventTransporter;

        // Started once, after both destinations have been set up on it, so a single relay serves
        // both the console and the events store when both use it.
        if (relayStarter != null) {
            relayStarter.startup();
        }
        this.controller = new Controller(
                logger,
                product,
                controllerMode,
                new ApplicationFingerprint(mainArgs),
                new NodeFingerprint(logger),
                new ConfigurationFiles(new File(obnonexHome), Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexProperties"), Configuration.OBNONEX_PROPERTIES.getObnonexProperty("rules.local")),
                new NodeCredentials(CONFIGURED_NODE_ID, CONFIGURED_NODE_PASSWORD),
                messageTransporter,
                eventsTransporter,
                hostEvents,
                apiDiscoveryStatus, remoteApiDiscoveryListener, ruleChangeNotifier);
        // Runs last, once the Controller is fully built from the configured node id and password.
        this.controller.checkPersistedCredentialsAreUsed();
    }

    private RelayStarter makeRelayStarter(final Logger logger, final String obnonexHome) {
        return new RelayStarter(logger, obnonexHome, OBNONEX_TRUST_STORE_OPTIONAL, OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL); // create relayStarter on demand
    }

    /**
     * The events connection is only tested when the action is FAIL, so under IGNORE or RETRY a
     * broken events link is not detected here. With FAIL, apply rethrows the error to the caller.
     */
    void testEventsConnectivity() throws ControllerException {
        if ( ControllerUnavailableAction.FAIL.equals(controllerUnavailableAction) ) {
            try {
                controller.testEventConnectivity();
            } catch (final ControllerException problem) {
                controllerUnavailableAction.apply(controllerModeChecker,problem);
            }
        }
    }

    /**
     * Called first from the static entry point and, under RETRY, repeatedly from
     * ControllerInitializerJob until it completes without a ControllerException. A new node is
     * registered and its credentials are saved. The method then waits until the node is assigned
     * to an application or deleted, pulls rules if an update is pending, and finally starts the
     * node status and security events daemons.
     */
    void registerWithManagementConsole() throws ControllerException {
        logger.debug("Management Console configured.");

        if (controller.isRegistrationRequired()) {
            logger.prompt(Messages.newInstanceMessage(controller.getControllerModeCheck()));
            controller.register();
            controller.saveCredentials();
            logger.prompt(Messages.newInstanceId(controller.getNodeId()));
        }

        // The acknowledgement prompt is shown once, before waiting, and includes the controller
        // URL.
        if (!controller.isNodeDeleted() && !controller.isNodeAssignedToApplication()) {
            logger.prompt(Messages.instanceNeedAcknowledge(controller.getControllerModeCheck(),controllerConnection.getUrl()));
        }

        // Blocks the calling thread; the loop only ends once the Controller reports the node
        // deleted or assigned to an application.
        while (!controller.isNodeDeleted() && !controller.isNodeAssignedToApplication()) {
            controller.sleep();
        }

        // Rules are fetched only when the Controller reports an update pending. The daemons below
        // start either way, including for a deleted node.
        if (controller.isConfigurationRefreshRequired()) {
            logger.prompt(Messages.newInstanceAwaitingRules(controller.getControllerModeCheck()));
            controller.refreshConfiguration();
            logger.prompt("Obnonex Agent info: Security Rules received and applied.");
        }

        new NodeStatusJob(logger, controller).runAsDaemon();
        new SecurityEventsJob(logger, controller, PollInterval.EVERY_FIVE_SECONDS).runAsDaemon();
    }

    private void unusedPropertyWarnings(final String ... names) {
        for (final String propertyName : names) {
            if (Configuration.OBNONEX_PROPERTIES.isSpecifiedByUser(propertyName)) {
                logger.info(Messages.unusedProperty(propertyName));
            }
        }
    }

    /**
     * Portal mode always connects directly; in console mode the destination's own settings decide
     * whether to go through the relay.
     */
    private HttpConnection createHttpConnection(final ControllerModeChecker controllerMode, final HttpDestination httpDestination, final String obnonexHome) throws ControllerException {

        if (!controllerMode.isPortal() && httpDestination.shouldUseRelay()) {
            return createHttpConnectionWithRelay(controllerMode, httpDestination, obnonexHome);
        }
        // else
        return createDirectHttpConnection(controllerMode, httpDestination, obnonexHome);
    }

    private HttpConnection createDirectHttpConnection(final ControllerModeChecker controllerMode, final HttpDestination httpDestination, final String obnonexHome) throws ControllerException {
        return HttpConnection.makeNetworkConnection(VerifiedUrl.fromHttpDestination(httpDestination), OBNONEX_TRUST_STORE_OPTIONAL, controllerMode, OBNONEX_TRUST_STORE_PASSWORD_OPTIONAL);
    }

    /**
     * A relay is only used for secure destinations. For an insecure one, the relay option is
     * ignored with a warning and a direct connection is made instead. Only the console and the
     * events store can be relayed; any other destination throws IllegalArgumentException.
     */
    private HttpConnection createHttpConnectionWithRelay(final ControllerModeChecker controllerMode, final HttpDestination httpDestination, final String obnonexHome) throws ControllerException {
        if (!httpDestination.isConnectionSecure()) {
            logger.warning(HttpDestinationImpl.ELASTICSEARCH.equals(httpDestination) ?
                    "Ignoring option 'ElasticsearchRelay'. Connection to Elasticsearch is not secure. There is no need to use Relay." :
                    "Ignoring option 'ControllerRelay'. Connection to Management Console is not secure. There is no need to use Relay.");

            return createDirectHttpConnection(controllerMode, httpDestination, obnonexHome);
        }

        logger.debug(httpDestination.getLabel() + " Relay configured to use port: " + httpDestination.getRelayPort());
        if (relayStarter == null) {
            relayStarter = makeRelayStarter(logger, obnonexHome);
        }

        // The real destination URL is given to the relay, while the returned connection points at
        // the relay endpoint from VerifiedUrl.toRelay and gets no trust store settings.
        VerifiedUrl url = VerifiedUrl.fromHttpDestination(httpDestination);
        if ( HttpDestinationImpl.MANAGEMENT_CONSOLE.equals(httpDestination) ) {
            relayStarter.setupManagementConsole(url, httpDestination.getRelayPort());
        } else if ( HttpDestinationImpl.ELASTICSEARCH.equals(httpDestination) ) {
            relayStarter.setupElasticsearch(url, httpDestination.getRelayPort());
        } else {
            throw new IllegalArgumentException("Relay to " + httpDestination + " is not supported.");
        }

        url = VerifiedUrl.toRelay(httpDestination);
        return HttpConnection.makeNetworkConnection(url);
    }

    /**
     * Access and secret keys must not be blank, or startup fails with a ControllerException naming
     * the missing flag. The region is passed through unchecked, so it may be absent.
     */
    public static AwsKeys getAwsKeys(final ObnonexProperties obnonexProperties) throws ControllerException {
        final String accessKey = obnonexProperties.getProperty("com.obnonex.accessKey");
        final String secretKey = obnonexProperties.getProperty("com.obnonex.secretKey");
        if ( StringUtils.isBlank(accessKey) ) {
            throw new ControllerException("When using Web Portal flag com.obnonex.accessKey is mandatory.");
        }
        if ( StringUtils.isBlank(secretKey) ) {
            throw new ControllerException("When using Web Portal flag com.obnonex.secretKey is mandatory.");
        }
        return new AwsKeys(accessKey, secretKey, obnonexProperties.getProperty("com.obnonex.region"));
    }

    /**
     * Reads username, password and key as given, without validation; these credentials are used in
     * console mode only.
     */
    private static ElasticsearchCredentials makeElasticsearchCredentials(final ObnonexProperties properties) {
        final String elasticUsername = properties.getObnonexProperty("ElasticsearchUsername");
        final String elasticPassword = properties.getObnonexProperty("ElasticsearchPassword");
        final String elasticKey = properties.getObnonexProperty("ElasticsearchKey");
        return new ElasticsearchCredentials(elasticUsername, elasticPassword, elasticKey);
    }
}
