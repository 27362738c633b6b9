/*
 * Gathers the fixed texts and small message builders the agent prints or places in exceptions, so
 * their wording stays in one place. Constants are built from the private agent-name and label
 * strings. Builders that take a ControllerModeChecker pick between the Web Portal and Management
 * Console wording through label. Nothing here is mutable; the only work done when the class
 * initializes is building BANNER, which reads the jar manifest through getCreationYear.
 */
package obnonex;

import java.io.File;

import obnonex.connectivity.HttpDestinationImpl;
import obnonex.controller.ControllerApi;
import obnonex.controller.ControllerModeChecker;
import obnonex.safezone.Configuration;

/**
 * Class for all information messages.
 */
public final class Messages {
    /**
     * Prefix for most messages below. It and the other literals are compile-time constants, so the
     * concatenations that use them are folded by the compiler and do not depend on the order of
     * the field declarations.
     */
    private static final String OBNONEX_AGENT_NAME = "Obnonex Agent";
    /**
     * Printed on standard error by Container.main when no Container instance has been created.
     */
    public static final String PLEASE_CONTACT = "Please contact the Obnonex Support team for assistance.";

    /**
     * The private constructor leaves the class as a holder of static members only.
     */
    private Messages() { }

    /**
     * Returns LABEL_WEB_PORTAL when controllerMode.isPortal() is true and LABEL_MANAGEMENT_CONSOLE
     * otherwise. The checker is dereferenced, so it must not be null.
     */
    public static String label(final ControllerModeChecker controllerMode) {
        return controllerMode.isPortal() ? LABEL_WEB_PORTAL : LABEL_MANAGEMENT_CONSOLE;
    }

    /**
     * For example, "X" gives: Startup option "X" was not provided. This configuration is most
     * likely invalid.
     */
    public static String notSpecifiedOption(final String propertyName) {
        return "Startup option \"" + propertyName + "\" was not provided. This configuration is most likely invalid.";
    }

    // Startup banner
    public static final String BANNER =
        "                         _       _\n" +
        "   _    _____ ________ _/ /____ / /__\n" +
        "  | |/|/ / _ `/ __/ _ `/ __/ -_)  '_/   © " + getCreationYear() + " Obnonex. All Rights Reserved.\n" +
        "  |__,__/\\_,_/_/  \\_,_/\\__/\\__/_/\\_\\    www.obnonex.com / @obnonex\n" +
            "\n";

    // errors and warnings
    public static final String OBNONEX_ERROR_PREFIX = OBNONEX_AGENT_NAME + " error: ";
    public static final String OBNONEX_WARNING_PREFIX = OBNONEX_AGENT_NAME + " warning: ";

    // general debug messages
    public static final String DEBUG_PREFIX = "DEBUG exception: ";
    public static final String ENABLE_SHOW_START =
        "Enable -Dcom.obnonex.ShowStart=true for more details.";

    public static final String OBNONEX_ACTIVATION = "Activating " + OBNONEX_AGENT_NAME + ".";
    /**
     * Message thrown by the Container constructor when a second instance is created. It is
     * package-private, so only code in this package can reach it.
     */
    static final String AGENT_INTIALIZED_EXCEPTION =
            OBNONEX_AGENT_NAME + " already initialized.";
    /**
     * Message of the exception that Container.agentmain throws on every call, because attaching to
     * a JVM that is already running is rejected.
     */
    static final String UNSUPPORTED_STARTUP_ORDER_EXCEPTION =
            OBNONEX_AGENT_NAME + " must be loaded at JVM startup.";
    public static final String OBNONEX_HOME_IS_NOT_DEFINED_EXCEPTION =
            "\"ObnonexHome\" is not defined, please define a \"com.obnonex.ObnonexHome\" property.";
    public static final String LINKAGE_ERROR_CLASSES_NOT_LOADING_FROM_OBNONEX_JAR =
            "Obnonex classes not loading from \"obnonex.jar\".";
    public static final String OBNONEX_JAR_MUST_BE_FIRST_EXCEPTION =
            "\"obnonex.jar\" must be the first Java Agent in the JVM command line.";
    /**
     * Folds into one constant that starts with the agent name and has a space before "is using".
     */
    public static final String LEGACY_LAUNCH_MODE_WARNING = OBNONEX_AGENT_NAME
            + " is using legacy launch mode." +
            " Advanced launch mode is recommended.";

    public static final String LABEL_CONTROLLER = "Controller";
    /**
     * Because this is private, code outside this class reaches the text only through label and
     * instanceNeedAcknowledge.
     */
    private static final String LABEL_MANAGEMENT_CONSOLE = "Management Console";
    public static final String LABEL_ELASTICSEARCH = "Elasticsearch";
    public static final String LABEL_WEB_PORTAL = "Web Portal";

    /**
     * Folds to the agent name followed by " connections to Web Portal will utilize TLSv1.2".
     */
    public static final String JDK_7_MINUS_TLS_V_1_2_ENFORCED = OBNONEX_AGENT_NAME + " connections to "
            + LABEL_WEB_PORTAL + " will utilize TLSv1.2";
    public static final String TLS_V_1_2_NOT_SUPPORTED = "This JDK does not support TLSv1.2";

    public static final String NEW_INSTANCE_APPLIER_RULES =
            OBNONEX_AGENT_NAME + " info: Security Rules received and applied.";
    public static final String UNKNOWN_PRODUCT =
            "Product configured is not one of \"Upgrade\", " +
            "\"Patch\" or \"Secure\". Please verify your configuration.";
    public static final String FILE_LOGGER_OUTPUT_MISCONFIGURED =
            "There is a problem with the path specified in property \"com.obnonex.debug.transport.file\"";

    /**
     * The relay option is dropped, not rejected, when the connection it would protect is not
     * secure. WARN_IGNORING_ES_RELAY is the same wording for the Elasticsearch label.
     */
    public static final String WARN_IGNORING_MC_RELAY =
            "Ignoring option 'ControllerRelay'. Connection to "
            + LABEL_MANAGEMENT_CONSOLE + " is not secure. There is no need to use Relay.";

    public static final String WARN_IGNORING_ES_RELAY =
            "Ignoring option 'ElasticsearchRelay'. Connection to "
            + LABEL_ELASTICSEARCH + " is not secure. There is no need to use Relay.";

    public static final String WARN_RELAY_ALREADY_RUNNING =
            "Relay is already running.";

    public static final String ENCRYPTION_OPERATION_IS_NOT_POSSIBLE =
            "Encryption operation is not possible. (Bad input or parameters)";

    public static final String CUSTOM_TRUST_STORE_NOT_SUPPORTED =
            OBNONEX_AGENT_NAME + " custom trust store is not supported for connections to " + LABEL_WEB_PORTAL + ".";

    /**
     * The flag name is joined in literally, so the text reads "When using Web Portal flag
     * com.obnonex.accessKey is mandatory."
     */
    public static final String AWS_ACCESS_KEY_IS_MANDATORY =
            "When using Web Portal flag "
            + "com.obnonex.accessKey" + " is mandatory.";
    /**
     * Built the same way as the access-key message, with the flag name joined in literally.
     */
    public static final String AWS_SECRET_KEY_IS_MANDATORY =
            "When using Web Portal flag "
            + "com.obnonex.secretKey" + " is mandatory.";
    public static final String UNABLE_TO_SET_CONFIG_FILES_EXCEPTION_MESSAGE = OBNONEX_AGENT_NAME +
            " was unable to correctly set the configuration files.";

    /**
     * Fixed text. failedToGetVMArguments is the variant that appends an exception message.
     */
    public static final String FAILED_GET_JVM_ARGUMENTS = "Failed to get JVM arguments";

    /**
     * The trailing " ..." marks a registration still in progress. The label follows the portal
     * check in label.
     */
    public static String newInstanceMessage(final ControllerModeChecker controllerMode) {
        return OBNONEX_AGENT_NAME + " info: New Instance detected. Registering with " + label(controllerMode) + " ...";
    }

    public static String newInstanceAwaitingRules(final ControllerModeChecker controllerMode) {
        return OBNONEX_AGENT_NAME + " info: Instance awaiting configuration update from " + label(controllerMode) + ".";
    }

    /**
     * Uses the same label selection as newInstanceMessage, so one checker gives consistent wording
     * across registration messages.
     */
    public static String controllerUnavailableRetry(final ControllerModeChecker controllerMode) {
        return OBNONEX_AGENT_NAME + " info: " + label(controllerMode) +
               " is unavailable at present. Instance will try to reconnect later.";
    }

    /**
     * Takes its label from HttpDestinationImpl.ELASTICSEARCH.getLabel() rather than
     * LABEL_ELASTICSEARCH, so this text follows that enum constant's label.
     */
    public static String elasticSearchNotConfigured() {
        return HttpDestinationImpl.ELASTICSEARCH.getLabel() + " is not configured.";
    }

    /* =====================================================================
     * SSL/TLS Handshake exception messages
     * ===================================================================== */


    public static final String handshakeExceptionMessage(final ControllerModeChecker controllerMode) {
        // Resolves the label first and then delegates to the String overload, so both overloads
        // share one wording.
        return handshakeExceptionMessage(Messages.label(controllerMode));
    }

    /**
     * For callers that already hold a label string but no ControllerModeChecker.
     */
    public static final String handshakeExceptionMessage(final String controllerModeLabel) {
        return OBNONEX_AGENT_NAME + " is unable to contact " + controllerModeLabel + "." +
               " This might be caused by an old Java version lacking required "
               + "encryption algorithm.";
    }

    /**
     * The name comes from Product.productName, which lowercases the constant. For example, PATCH
     * adds "(patch)".
     */
    public static String startingProduct(final Product product) {
        return "Starting " + OBNONEX_AGENT_NAME + " (" + product.productName() + ").";
    }

    /**
     * The details are appended after one space. A null argument appears as the text "null".
     */
    public static final String encryptionOperationFailed(final String details) {
        return "Encryption operation failed. " + details;
    }

    /* =====================================================================
     * Corrupted configuration exception messages
     * ===================================================================== */

    public static String invalidObnonexHomeException(final File obnonexPath) {
        // The File is converted with its toString, so the path appears as it was given, relative
        // or absolute.
        return "Invalid \"ObnonexHome\"=\"" + obnonexPath + "\". Property value must be a readable directory.";
    }

    public static String obnonexFileNotFound(File obnonexAgentFile) {
        return "\"" + obnonexAgentFile + "\" does not exist, or cannot be read.";
    }

    /**
     * @param version java version (7, 8, 11, ...)
     * @return error message
     */
    public static String unsupportedJavaVersion(final int version) {
        // For example, 9 gives "Unsupported Java version 9." followed by the list of required
        // versions.
        return "Unsupported Java version "
                + version
                + ". Obnonex requires Java SE 7, 8, 11 or later.";
    }

    public static String unknownJavaVersion(final String versionString) {
        // The raw string is quoted, so empty or whitespace-only values stay visible in the
        // message.
        return "Unknown Java version " + "\""
                + versionString + "\".";
    }

    public static String connectionNotConfiguredCorrectly(final String connection) {
        return "\"" + connection + "\"" + " is not configured correctly. Connection will not be secure despite"
                + " having custom trust store defined.";
    }

    /**
     * Warning message for reentry to JVC main entrypoint.
     *
     * @param args all arguments passed to main as single string.
     * @return formatted warning message.
     */
    public static String warnRentryToMain(String args) {
        // The caller joins all the arguments into the single string that is passed here.
        return "Reentry to main with args: " + args;
    }

    public static String warnConsoleLogInitialization(Exception exception) {
        // Concatenation uses the exception's toString, which includes its class name as well as
        // its message.
        return "Console log file initialization failed: " + exception;
    }

    public static String warnIgnoringArgument(String arg) {
        // Host options are only honoured when they appear before the main class name on the
        // command line.
        return "Ignoring option \"" + arg + "\". Host options must come before " +
                "obnonex.Container.";
    }

    public static String newInstanceId(final String nodeId) {
        return OBNONEX_AGENT_NAME + " info: Registration successful. Assigned Instance id: " + nodeId + ".";
    }

    public static String instanceNeedAcknowledge(
        final ControllerModeChecker controllerMode,
        final String controllerUrl
    ) {
        // In portal mode the text ends with "Visit Web Portal.". Otherwise it names the Management
        // Console, adds " at " and controllerUrl, and ends with " ...".
        return OBNONEX_AGENT_NAME + " info: Instance awaiting authorization. Visit " + (controllerMode.isPortal()
            ? LABEL_WEB_PORTAL + "."
            : LABEL_MANAGEMENT_CONSOLE + " at " + controllerUrl + " ..."
        );
    }

    public static String invalidAgentEnvironment(final String envFlag) {
        return "Invalid environment was selected: \"" + envFlag + "\".";
    }

    public static String warnFailedToGetPid(final Exception exception) {
        // Uses getMessage, so an exception without a message produces "null" at the end.
        return "Failed to get PID for log file(s), setting it to -1. " + exception.getMessage();
    }

    public static String warnAllowingHostJavaAgent(final String javaagentCommand) {
        return "Allowing host javaagent: " + javaagentCommand;
    }

    public static String warnAllowingHostProperty(final String property) {
        return "Allowing host property " + property;
    }

    public static String warnIgnoringAdvancedLaunchModeOption(final String command) {
        return "Ignoring option that requires advanced launch mode: " + command;
    }

    public static String warnTransformingCommand(
        final String command,
        final String patchedCommand
    ) {
        return "Transforming command argument " + command + " to " + patchedCommand;
    }

    public static String warnTransformingJavaClassPath(
            final String value,
            final String cleanedClassPathAsString) {
        // Shows the original and the cleaned class path, both in -Djava.class.path= form.
        return "Transforming guest property -Djava.class.path=" + value
                + " to " + "-Djava.class.path=" + cleanedClassPathAsString;
    }

    public static String transportDebugSessionStarted(final String pid) {
        return "New transport debug session started for PID: " + pid;
    }

    public static String elasticsearchConnectivityTestFailed(final String details) {
        return "Connectivity test to Elasticsearch failed. " + details;
    }

    public static String eventsConnectivityTestFailed(final String details) {
        // Same shape as elasticsearchConnectivityTestFailed but without naming a destination.
        return "Connectivity test failed. " + details;
    }

    public static String invalidCharacterInIndexName(final String elasticIndexOptional) {
        // The index name is shown in single quotes, so leading or trailing spaces remain visible.
        return "Configured elasticsearch index name '" + elasticIndexOptional + "' contains invalid characters";
    }

    public static String selectedControllerApi(
            final ControllerModeChecker controllerMode,
            final ControllerApi controllerApi) {
        // Combines the label chosen by the portal check with controllerApi.getLabel().
        return "Configured " + label(controllerMode) + " in " + controllerApi.getLabel();
    }

    public static String unusedProperty(final String flag) {
        return OBNONEX_AGENT_NAME + " property '" + flag + "' is specified, but not required in this configuration.";
    }

    public static String registrationWasNotCompletedExceptionMessage(final ControllerModeChecker controllerMode) {
        // Unlike the builders above, this and the next two messages take the label from
        // controllerMode.controllerLabel() instead of label.
        return OBNONEX_AGENT_NAME + " registration was not completed on the " + controllerMode.controllerLabel();
    }

    public static String invalidCredentialsExceptionMessage(final ControllerModeChecker controllerMode) {
        return "Invalid credentials. " + controllerMode.controllerLabel() + " was unable to authorize this Instance";
    }

    public static String controllerUnreachableExceptionMessage(
        final ControllerModeChecker controllerMode,
        final String httpConnectionUrl
    ) {
        return controllerMode.controllerLabel() + " unreachable at " + httpConnectionUrl;
    }

    /**
     * The message of e follows the colon and becomes "null" when e has none.
     */
    public static String failedToGetVMArguments(Exception e) {
        return "Failed to get JVM arguments: " + e.getMessage();
    }

    /**
     * Reads "Creation-Timestamp" from the manifest of the agent jar and keeps its first four
     * characters. It runs while BANNER is being initialized, so no failure may escape.
     */
    private static String getCreationYear() {
        try {
            return Configuration.getManifest(
                Configuration.getObnonexJarFile()
            ).get("Creation-Timestamp")
                .substring(0, 4);
        } catch (Throwable ignore) {
            // Catching Throwable covers a missing jar or manifest, an absent key (null makes
            // substring throw NullPointerException) and a value shorter than four characters. Each
            // of these yields this fixed text.
            return "MMXXIII";
        }
    }

    public static String invalidObnonexPropertiesFile(final String path) {
        // The property name is quoted literally, so the text reads: defined by property
        // "ObnonexProperties".
        return "Obnonex Agent properties file \"" + path + "\" defined by property \"" +
                "ObnonexProperties" + "\" does not exist or is inaccessible.";
    }
}
