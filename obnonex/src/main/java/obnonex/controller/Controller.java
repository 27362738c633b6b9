/*
 * Drives the agent's exchanges with the controller. Registration yields node credentials, which
 * are kept in memory until saveCredentials writes them to the instance properties file. Status
 * checks send fingerprints, the rules MD5 and event and discovery state. They record the outcome
 * in InternalNodeStatus and apply the name, API version, batch size and discovery flag from the
 * response. Queries such as isConfigurationRefreshRequired only read that recorded status, so a
 * status check must run first. Rules are downloaded through a temporary file, and host events are
 * sent by a dispatcher that is built lazily. In portal mode, SSL failures make the code retry
 * other hostnames by changing the shared CLOUD_API destination, and the new host stays in use
 * afterwards.
 */
package obnonex.controller;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import obnonex.AgentName;
import obnonex.Messages;
import obnonex.Product;
import obnonex.apip.ApiDiscoveryAndDeliveryStatus;
import obnonex.apip.ApiDiscoveryTransport;
import obnonex.apip.SimpleDiscoveryRequestStatus;
import obnonex.configuration.RuleConfigurationChangeNotifier;
import obnonex.connectivity.AlternativeHostnameIterator;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.ElasticsearchTransporter;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpDestinationImpl;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.connectivity.event.ElasticsearchEventSender;
import obnonex.connectivity.event.EventSender;
import obnonex.connectivity.event.JsonEventSender;
import obnonex.controller.messages.EventWriteStatus;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeRequestMessage;
import obnonex.controller.messages.RegisterNodeRequestMessageV1;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;
import obnonex.controller.messages.UnderstandsResponse;
import obnonex.events.EventBufferUsage;
import obnonex.events.EventsDispatcher;
import obnonex.events.HostEvents;
import obnonex.localfs.ChecksumUtils;
import obnonex.localfs.ConfigurationFiles;
import obnonex.localfs.FileOperations;
import obnonex.localfs.LocalPropertyFilesEditor;
import obnonex.org.jasypt.properties.PropertyValueEncryptionUtils;
import obnonex.properties.Encryption;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public class Controller implements ApiDiscoveryTransport {
    public static final String OBNONEX_PROPERTY_NODE_ID = "com.obnonex.NodeId";
    public static final String OBNONEX_PROPERTY_NODE_PASSWORD = "com.obnonex.NodePassword";
    static final String PROPERTY_CONTROLLER_UNAVAILABLE_ACTION = "ControllerUnavailableAction";
    public static final String PROPERTY_CONTROLLER_KEY = "ControllerKey";
    public static final String PROPERTY_CONTROLLER_SSL_VALIDATION = "ControllerSSLCertificateValidation";
    static final String PROPERTY_CONTROLLER_ORG_ID = "OrgId";
    public static final String DEFAULT_CONTROLLER_RELAY_PORT = "48080";
    public static final String PROPERTY_CONTROLLER_RELAY_DAEMON = "ControllerRelayDaemon";
    public static final String DEFAULT_ELASTICSEARCH_RELAY_PORT = "49200";

    public static final String PROPERTY_NODE_ID = "NodeId";
    static final String PROPERTY_NODE_PASSWORD = "NodePassword";
    // Private fields
    private final Logger logger;
    private final Product product;
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    /**
     * Set while a rules download runs; a refresh that starts during a download skips its own
     * download.
     */
    private final AtomicBoolean isRulesDownloadInProgress = new AtomicBoolean(false);
    private final ConfigurationFiles configurationFiles;
    private final MessageTransporter transporter;
    private final EventsTransporter eventsTransporter;
    /**
     * Null until the first sendHostEvents call; until then configureEventsDispatcher ignores batch
     * sizes from status responses.
     */
    private EventsDispatcher eventsDispatcher;
    /**
     * Replaced by register and by checkPersistedCredentialsAreUsed, so other methods always read
     * the current instance through this field.
     */
    private NodeCredentials nodeCredentials;
    /**
     * Updated only by checkNodeStatus0 and register; the is... queries read it without contacting
     * the controller.
     */
    private final InternalNodeStatus internalNodeStatus;
    private final HostEvents hostEvents;
    /**
     * May be null; configureApiDiscovery and setApiDiscovery then do nothing.
     */
    private final SimpleDiscoveryRequestStatus apiDiscoveryStatus;
    private final ApiDiscoveryAndDeliveryStatus apiDiscoveryAndDeliveryStatus;
    /**
     * Sent with every status request, so the controller sees the most recent value passed to
     * setEventWriteStatus.
     */
    private EventWriteStatus lastEventWriteStatus = EventWriteStatus.NONE;
    private final ControllerMode controllerMode;
    private final RuleConfigurationChangeNotifier ruleChangeNotifier;

    /*pkg*/ Controller(
            Logger logger,
            Product product,
            ControllerMode controllerMode,
            ApplicationFingerprint applicationFingerprint,
            NodeFingerprint nodeFingerprint,
            ConfigurationFiles configurationFiles,
            NodeCredentials nodeCredentials,
            MessageTransporter transporter,
            EventsTransporter eventsTransporter,
            HostEvents hostEvents,
            SimpleDiscoveryRequestStatus apiDiscoveryStatus,
            ApiDiscoveryAndDeliveryStatus apiDiscoveryAndDeliveryStatus,
            RuleConfigurationChangeNotifier ruleChangeNotifier
    ) {
        this.logger = logger;
        this.product = product;
        this.controllerMode = controllerMode;
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.configurationFiles = configurationFiles;
        this.nodeCredentials = nodeCredentials;
        this.transporter = transporter;
        this.eventsTransporter = eventsTransporter;
        this.hostEvents = hostEvents;
        this.apiDiscoveryStatus = apiDiscoveryStatus;
        this.apiDiscoveryAndDeliveryStatus = apiDiscoveryAndDeliveryStatus;
        // Built here, not injected, from the same logger and hostEvents the controller uses.
        this.internalNodeStatus = new InternalNodeStatus(logger, hostEvents);
        this.ruleChangeNotifier = ruleChangeNotifier;
        // The engine reads the rules file whose MD5 the status reports, also when it is in sync.
        overrideSystemProperty("com.obnonex.rules.local", configurationFiles.getRulesFile().getAbsolutePath());
    }

    /**
     * With a valid node id, this runs a minimal status check, which may switch hostname in portal
     * mode, and then reads the recorded status. A failed request surfaces as a ControllerException
     * rather than as true.
     */
    public boolean isRegistrationRequired() throws ControllerException {
        if (nodeCredentials.isNodeIdValid()) {
            checkNodeStatusWithOptionalChangeOfHostname(
                    /*node status daemon*/null,
                    NodeStatusRequestMessageFormat.MINIMAL,
                    EventBufferUsage.none());
            return internalNodeStatus.isRegistrationRequired();
        }
        // Without a valid node id, registration is required
        return true;
    }

    /**
     * Credentials that are already fully valid are kept; otherwise the missing parts are filled
     * from the persisted file.
     */
    void checkPersistedCredentialsAreUsed() {
        if (nodeCredentials.areValid()) {
            return;
        }
        nodeCredentials = getPersistedCredentials();
    }

    /**
     * The id and the password are handled separately: a valid in-memory value is kept, and only an
     * invalid one is read from the instance properties file. For example, a valid id with an
     * invalid password keeps the id and loads only the password. A stored value in encrypted form
     * is decrypted before use.
     */
    private NodeCredentials getPersistedCredentials() {
        String id = nodeCredentials.getId();
        String password = nodeCredentials.getPassword();

        if (!nodeCredentials.isNodeIdValid()) {
            id = LocalPropertyFilesEditor.readPropertyValue(
                    configurationFiles.getInstanceObnonexPropertiesFile(), OBNONEX_PROPERTY_NODE_ID);
            if (PropertyValueEncryptionUtils.isEncryptedValue(id)) {
                id = Encryption.decrypt(id);
            }
        }

        if (!nodeCredentials.isPasswordValid()) {
            password = LocalPropertyFilesEditor.readPropertyValue(
                    configurationFiles.getInstanceObnonexPropertiesFile(), OBNONEX_PROPERTY_NODE_PASSWORD);
            if (PropertyValueEncryptionUtils.isEncryptedValue(password)) {
                password = Encryption.decrypt(password);
            }
        }

        return new NodeCredentials(id, password);
    }

    /**
     * Unlike isRegistrationRequired, this check has no hostname fallback; SSL failures become
     * ControllerExceptions. The order matters, because the authorization failure is reported
     * before a registration that is still required.
     */
    public boolean isNodeAssignedToApplication() throws ControllerException {
        checkNodeStatus(/*node status daemon*/null,
                NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT,
                EventBufferUsage.none());
        verifyNodeAuthorized();
        verifyRegistrationCompleted();
        return internalNodeStatus.isNodeAssignedToApplication();
    }

    /**
     * No request is made here; the answer comes from the last status check. A deleted node returns
     * false instead of throwing.
     */
    public boolean isConfigurationRefreshRequired() throws ControllerException {
        if (isNodeDeleted()) {
            return false;
        }
        verifyNodeAuthorized();
        verifyRegistrationCompleted();
        return internalNodeStatus.isConfigurationRefreshRequired();
    }

    public boolean isNodeDeleted() {
        return internalNodeStatus.isNodeDeleted();
    }

    /**
     * An existing file must pass the permission check. A missing one is created empty first. The
     * node id goes into OBNONEX_PROPERTIES before both credentials are written to the file.
     */
    void saveCredentials() throws ControllerException {
        File instanceObnonexPropertiesFile = configurationFiles.getInstanceObnonexPropertiesFile();
        try {
            if (instanceObnonexPropertiesFile.exists()) {
                FileOperations.verifyFilePermissions(instanceObnonexPropertiesFile);
            } else {
                instanceObnonexPropertiesFile.createNewFile();
            }
            Configuration.OBNONEX_PROPERTIES.setObnonexProperty(
                    PROPERTY_NODE_ID,
                    nodeCredentials.getId()
            );

            LocalPropertyFilesEditor.saveNodeCredentials(nodeCredentials, instanceObnonexPropertiesFile);

        } catch (IOException ioe) {
            throw new ControllerException("Failure while saving configuration in " + instanceObnonexPropertiesFile + ": " +
                    ioe.getMessage(), ioe);
        }
    }

    private void verifyRegistrationCompleted() throws ControllerException {
        if (internalNodeStatus.isRegistrationRequired()) {
            throw new ControllerException(Messages.registrationWasNotCompletedExceptionMessage(controllerMode));
        }
    }

    private void verifyNodeAuthorized() throws ControllerException {
        if (internalNodeStatus.isUnAuthorized()) {
            throw new ControllerException(Messages.invalidCredentialsExceptionMessage(controllerMode));
        }
    }

    void register() throws ControllerException {
        try {
            // The V2 API is sent the V1 request message; every other API gets the plain
            // RegisterNodeRequestMessage.
            RequestMessage requestMessage = ControllerApi.V2.equals(getControllerApi()) ?
                    new RegisterNodeRequestMessageV1(product, applicationFingerprint, nodeFingerprint) :
                    new RegisterNodeRequestMessage(product, applicationFingerprint, nodeFingerprint);
            logger.debug("register() = " + requestMessage);

            RegisterNodeResponseMessage registrationResponse = null;
            try {
                // Registration authenticates as a not-yet-registered agent, because this node has
                // no credentials yet.
                registrationResponse = transporter.registerNode(BasicAuthentication.AGENT_NOT_REGISTERED, getControllerApi(), requestMessage);

            } catch (SSLException sslException) {
                // Outside portal mode the SSLException is rethrown; being an IOException, it is
                // wrapped by the outer catch.
                if (!controllerMode.isPortal()) {
                    throw sslException;
                }

                // Exception is from SSL Connection negotiation
                // Try different hostnames
                AlternativeHostnameIterator alternativeHostNames =
                        new AlternativeHostnameIterator(HttpDestinationImpl.CLOUD_API.getHost());
                // Each alternative host is tried in turn. A null response or an SSL or IO failure
                // moves on to the next host, and the last host tried stays set on CLOUD_API.
                while (alternativeHostNames.hasNext()) {
                    HttpDestinationImpl.CLOUD_API.setDifferentHost(alternativeHostNames.next());

                    try {
                        registrationResponse = transporter.registerNode(BasicAuthentication.AGENT_NOT_REGISTERED, getControllerApi(), requestMessage);
                        if (registrationResponse != null) {
                            break;
                        }
                    } catch (SSLException ignore) {
                    } catch (IOException ignore) {}
                }
                if (registrationResponse == null) {
                    throw new ControllerException("Failure while trying to register an Agent with " +
                            controllerMode.controllerLabel() + ".");
                }
            }
            // A response without a node id is reported as an unreachable controller, not as a
            // registration refusal.
            if (!registrationResponse.isNodeIdSet()) {
                throw new ControllerException(Messages.controllerUnreachableExceptionMessage(controllerMode,
                        transporter.getHttpConnectionUrl()));
            }

            // The new credentials exist only in memory until saveCredentials runs.
            nodeCredentials = new NodeCredentials(registrationResponse.getNodeIdString(), registrationResponse.getPassword());
            internalNodeStatus.onSuccessfulRegistration();

        } catch (IOException ioe) {
            throw new ControllerException("Failure while trying to register an Agent: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Like checkNodeStatus, but in portal mode an SSL failure makes it retry other hostnames
     * before giving up. IO failures other than SSL are wrapped straight away.
     */
    private void checkNodeStatusWithOptionalChangeOfHostname(
            UnderstandsResponse<NodeStatusResponseMessage> optionalDaemon,
            NodeStatusRequestMessageFormat messageFormat, EventBufferUsage eventBufferUsage) throws ControllerException {
        try {
            checkNodeStatus0(optionalDaemon, messageFormat, eventBufferUsage);
            return;
        } catch (SSLException sslException) {
            // Exception is from SSL Connection negotiation
            // Try different hostnames
            if (controllerMode.isPortal()) {
                AlternativeHostnameIterator alternativeHostNames = new AlternativeHostnameIterator(
                        HttpDestinationImpl.CLOUD_API.getHost());
                while (alternativeHostNames.hasNext()) {
                    HttpDestinationImpl.CLOUD_API.setDifferentHost(alternativeHostNames.next());
                    try {
                        checkNodeStatus0(optionalDaemon, messageFormat, eventBufferUsage);
                        return;
                    } catch (SSLException ignore) {
                    } catch (IOException ignore) {}
                }
                throw new ControllerException("Failure while retrieving Instance status from " +
                        controllerMode.controllerLabel() + ".");
            } else {
                throw new ControllerException("Failure while retrieving Instance status from " +
                        controllerMode.controllerLabel() + ": " + sslException.getMessage(), sslException);
            }
        } catch (IOException ioe) {
            throw new ControllerException("Failure while retrieving Instance status from " +
                    controllerMode.controllerLabel() + ": " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Has no hostname fallback, so an SSLException is wrapped like any other IOException.
     */
    void checkNodeStatus(
            UnderstandsResponse<NodeStatusResponseMessage> optionalDaemon,
            NodeStatusRequestMessageFormat messageFormat, EventBufferUsage eventBufferUsage) throws ControllerException {
        try {
            checkNodeStatus0(optionalDaemon, messageFormat, eventBufferUsage);
        } catch (IOException ioe) {
            throw new ControllerException("Failure while retrieving Instance status: " +
                    ioe.getMessage(), ioe);
        }
    }

    /**
     * Not found, unauthorized and forbidden are tested in that order, and only a response that is
     * none of them delivers a node status. The configure steps run for every response, including
     * the error cases.
     */
    private void checkNodeStatus0(
            UnderstandsResponse<NodeStatusResponseMessage> optionalDaemon,
            NodeStatusRequestMessageFormat messageFormat, EventBufferUsage eventBufferUsage) throws IOException {
        NodeStatusResponseMessage nodeStatusResponseMessage = requestNodeStatus(optionalDaemon, messageFormat, eventBufferUsage);
        if (nodeStatusResponseMessage.isNotFound()) {
            internalNodeStatus.onNodeStatusResponseNotFound();
        } else if (nodeStatusResponseMessage.isUnAuthorized()) {
            internalNodeStatus.onNodeStatusResponseUnAuthorized();
        } else if (nodeStatusResponseMessage.isForbidden()) {
            internalNodeStatus.onNodeStatusResponseForbidden();
        } else {
            internalNodeStatus.received(nodeStatusResponseMessage.getNodeStatus());
        }
        configureAgentName(nodeStatusResponseMessage);
        configureApiVersions(nodeStatusResponseMessage);
        configureEventsDispatcher(nodeStatusResponseMessage);
        configureApiDiscovery(nodeStatusResponseMessage);
    }


    void refreshConfiguration() throws ControllerException {
        // Without a valid node id there is no rules route to fetch from, so nothing happens, and
        // the rules property is not updated either.
        if (!nodeCredentials.isNodeIdValid()) {
            return;
        }
        String securityRulesRoute = getControllerApi().getRulesRoute(nodeCredentials.getId());
        refreshConfiguration(securityRulesRoute);
    }



    /**
     * Safe to call repeatedly; only the first call builds the dispatcher. The legacy unversioned
     * API always uses Elasticsearch with the legacy format. Versioned APIs use JSON when an org id
     * is set and Elasticsearch with the V1 format otherwise.
     */
    private void initializeEventsDispatcher() throws ControllerException {
        if (eventsDispatcher != null) {
            return;
        }

        String indexName = ElasticsearchTransporter.getValidIndexName(Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ElasticsearchIndex"), controllerMode);
        EventSender eventSender;
        if (ControllerApi.LEGACY_UNVERSIONED.equals(controllerMode.getControllerApi())) {
            // Unversioned legacy API
            eventSender = new ElasticsearchEventSender(eventsTransporter, logger, indexName, SecurityEventFormats.LEGACY_FORMAT);
        } else {
            // Versioned APIs
            eventSender =  controllerMode.hasOrgId() ? new JsonEventSender(eventsTransporter, logger) :
                    new ElasticsearchEventSender(eventsTransporter, logger, indexName, SecurityEventFormats.V1);
        }
        eventsDispatcher = new EventsDispatcher(eventSender, hostEvents);
    }

    void sendHostEvents() throws IOException, ControllerException {
        // A deleted node sends nothing, and its dispatcher is not created.
        if (isNodeDeleted()) {
            return;
        }
        initializeEventsDispatcher();
        eventsDispatcher.sendSecurityEvents(nodeCredentials.getId());
    }

    public EventBufferUsage getEventsBufferUsage() {
        return hostEvents.getEventsBufferUsage();
    }

    public String getNodeId() {
        return nodeCredentials.getId();
    }

    public void setEventWriteStatus(EventWriteStatus newStatus) {
        lastEventWriteStatus = newStatus;
    }

    /**
     * Waits 10 seconds; an interrupt ends the wait early without an exception.
     */
    void sleep() {
        try {
            Thread.sleep(10000);
        } catch (InterruptedException ignore) {}
    }

    public ControllerModeChecker getControllerModeCheck() {
        return controllerMode;
    }

    public ControllerApi getControllerApi() {
        return controllerMode.getControllerApi();
    }

    /**
     * Fulfils ApiDiscoveryTransport by sending the message over the events connection, not the
     * controller connection.
     */
    public void sendApiDiscoveryRequest(String message) throws IOException {
        eventsTransporter.sendApiDiscoveryMessage(message);
    }

    private void configureAgentName(NodeStatusResponseMessage nodeStatusResponseMessage) {
        // A blank or missing name leaves the current agent name unchanged.
        if (!StringUtils.isBlank(nodeStatusResponseMessage.getName())) {
            AgentName.setName(nodeStatusResponseMessage.getName());
        }
    }

    void testEventConnectivity() throws ControllerException {
        try {
            eventsTransporter.testConnectivity();
        } catch (IOException problem) {
            // Only the problem's message is kept; the IOException itself is not attached as the
            // cause.
            throw new ControllerException(Messages.eventsConnectivityTestFailed(problem.getMessage()));
        }
    }

    /**
     * Only upgrades: once the mode is V2 it is never changed back. For example, advertised
     * versions [1, 2] switch the mode to V2, while [1] leaves it unchanged.
     */
    private void configureApiVersions(NodeStatusResponseMessage nodeStatusResponseMessage) {
        if (ControllerApi.V2.equals(getControllerApi())) {
            return;
        }
        for (Long version : nodeStatusResponseMessage.getApiVersions()) {
            if (version == 2) {
                controllerMode.setControllerApi(ControllerApi.V2);
                return;
            }
        }
    }

    private void configureEventsDispatcher(NodeStatusResponseMessage nodeStatusResponseMessage) {
        if (eventsDispatcher == null) {
            return;
        }
        // A null batch size leaves the dispatcher's current size unchanged.
        if (nodeStatusResponseMessage.getEventsBatchSize() != null) {
            eventsDispatcher.setEventsBatchSize(nodeStatusResponseMessage.getEventsBatchSize());
        }
    }

    private void configureApiDiscovery(NodeStatusResponseMessage nodeStatusResponseMessage) {
        if (apiDiscoveryStatus == null) {
            return;
        }
        // Set from every response, so a response without the trigger turns discovery off again.
        apiDiscoveryStatus.setShouldDiscover(nodeStatusResponseMessage.isTriggerApiDiscovery());
        apiDiscoveryStatus.setNodeId(nodeCredentials.getId());
    }

    private NodeStatusResponseMessage requestNodeStatus(
            UnderstandsResponse<NodeStatusResponseMessage> optionalDaemon,
            NodeStatusRequestMessageFormat messageFormat, EventBufferUsage eventBufferUsage) throws IOException {

            NodeStatusRequestMessage requestMessage = createNodeStatusRequestMessage(
                    configurationFiles.getRulesFile(), messageFormat, eventBufferUsage
            );
            NodeStatusResponseMessage statusResponse = transporter.requestNodeStatus(
                    nodeCredentials, getControllerApi(), nodeCredentials.getId(), requestMessage
            );

            // The daemon sees the raw response before it is classified, including not-found and
            // unauthorized replies.
            if (optionalDaemon != null) {
                optionalDaemon.consider(statusResponse);
            }

            logger.debug("ManagementConsole.requestNodeStatus() status=" + statusResponse);
            return statusResponse;

    }

    private void refreshConfiguration(String securityRulesRoute) throws ControllerException {
        // The com.obnonex.rules.local property is set even when the download below is skipped.
        overrideSystemProperty("com.obnonex.rules.local", configurationFiles.rulesFileCanonicalPath());

        // getAndSet both claims the flag and tests it, so a concurrent caller returns at once
        // without waiting for the running download.
        if (!isRulesDownloadInProgress.getAndSet(true)) {
            try {
                File rulesFile = configurationFiles.getRulesFile();
                // Downloading into a .tmp file leaves the current rules file untouched if the
                // fetch fails.
                File tmp = new File(rulesFile.getPath() + ".tmp");
                transporter.fetchRulesToFile(nodeCredentials, getControllerApi(), nodeCredentials.getId(), tmp);
                FileOperations.makeBackup(rulesFile);
                // Delete and rename problems are only logged, and the change notifier below still
                // runs.
                if (rulesFile.exists() && !rulesFile.delete()) {
                    logger.severe("unable to delete existing 'com.obnonex.rules.local' file");
                }
                if (rulesFile.exists()) {
                    logger.severe("unable to replace existing 'com.obnonex.rules.local' file");
                }
                if (!tmp.renameTo(rulesFile)) {
                    logger.severe("unable to rename existing 'com.obnonex.rules.local' file");
                }

                ruleChangeNotifier.notifyRulesChange();
            } catch (IOException ioe) {
                throw new ControllerException("Obnonex Agent was unable to correctly set the configuration files.", ioe);
            } finally {
                // Cleared even after a failure, so the next refresh can download again.
                isRulesDownloadInProgress.set(false);
            }
        }
    }

    private NodeStatusRequestMessage createNodeStatusRequestMessage(File rulesFile,
                                NodeStatusRequestMessageFormat messageFormat, EventBufferUsage eventBufferUsage)
            throws IOException {
        NodeStatusRequestMessage request = NodeStatusRequestMessage.create(
                getControllerApi(), messageFormat, product, applicationFingerprint, nodeFingerprint,
                eventBufferUsage, lastEventWriteStatus
        );
        // The MD5 is sent only when a rules file exists, which lets the controller compare it with
        // its current rules.
        if (rulesFile.exists()) {
            request.setJvcRulesMd5(ChecksumUtils.calculateMd5Checksum(rulesFile));
        }
        setApiDiscovery(request);
        logger.debug("createNodeStatusRequestMessage() = " + request);
        return request;
    }

    private void setApiDiscovery(NodeStatusRequestMessage request) {
        // A discovery status is added only when discovery is wanted and the delivery status is
        // known.
        if (apiDiscoveryStatus == null ||
                !apiDiscoveryStatus.shouldDiscover()
        ) {
            return;
        }
        if (apiDiscoveryAndDeliveryStatus == null) {
            return;
        }
        switch (apiDiscoveryAndDeliveryStatus.getDiscoveryStatus()) {
            case NOT_STARTED:
                request.setApiDiscoveryStatus("ACTIVATED");
                return;
            case DISCOVERY_FAILED:
                request.setApiDiscoveryStatus("DISCOVERY_FAILED");
                return;
            case DELIVERY_IN_PROGRESS:
                request.setApiDiscoveryStatus("DISCOVERY_COMPLETE");
                return;
            case DELIVERY_FAILED:
                request.setApiDiscoveryStatus("SENDING_FAILED");
                return;
            // Only the SUCCESS case also sends the discovery timestamp.
            case SUCCESS:
                request.setApiDiscoveryStatus("SENDING_COMPLETE");
                request.setApiDiscoveryTimestamp(apiDiscoveryAndDeliveryStatus.getDiscoveryTimestamp());
                return;
        }
    }

    /**
     * Always replaces any existing value, despite the parameter's name.
     */
    private static void overrideSystemProperty(String propertyName, String defaultValue) {
        System.setProperty(propertyName, defaultValue);
    }
}
