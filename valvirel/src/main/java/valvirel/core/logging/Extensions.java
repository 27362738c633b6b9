/*
 * Central list of CEF extension key names and common values, each kept as a String constant tagged
 * with one of two annotations. At class load, reflection over the tagged fields fills
 * RESERVED_EXTENSION_KEYS with the keys whose annotation has reserved set. A separate set holds
 * the keys that isNotRequiredByMcSaas reports. CefEvent and CefLogUtils use these constants when
 * they add extensions, so a key name is spelled in one place only.
 */
package valvirel.core.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.Map;

import valvirel.core.utils.AgentInstantiationError;
import valvirel.core.utils.ReflectionUtils;

/**
 * Contains names of extension keys and common values used throughout the codebase, to avoid the danger of
 * spelling mistakes and keep the number of names used limited for this domain.
 */
public final class Extensions {

    /**
     * Throwing here also blocks instantiation through reflection, not only through ordinary code.
     */
    private Extensions() {
        throw new AgentInstantiationError("Class should not be instantiated");
    }

    // extensions which MC SaaS does not require
    @SuppressWarnings("all")
    public static final HashSet<String> EXTENSIONS_NOT_REQUIRED_BY_MC_SAAS = new HashSet<String>();

    /**
     * Marks a constant holding the key of a {@link valvirel.core.logging.CefEvent} extension; reserved keys
     * cannot be used for user-defined extensions.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface ExtensionKey {
        /**
         * Only keys marked reserved end up in RESERVED_EXTENSION_KEYS.
         */
        boolean reserved() default false;
    }

    /**
     * Marks a constant holding a common value of a {@link valvirel.core.logging.CefEvent} extension.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface ExtensionValue {
    }

    /**
     * Reserved; the mandatory-extension writer in CefEvent adds it for every event when the agent
     * name is not blank.
     */
    @SuppressWarnings("all")
    @ExtensionKey(reserved = true) public static final String AGENT_NAME = "agentName";
    /**
     * Unreserved keys such as this one may also come from user-defined rule metadata.
     */
    @SuppressWarnings("all")
    @ExtensionKey public static final String ACTION = "act";
    @SuppressWarnings("all")
    @ExtensionKey public static final String MESSAGE = "msg";
    @SuppressWarnings("all")
    @ExtensionKey public static final String OUTCOME = "outcome";
    /**
     * Tagged as a value rather than a key, so it is not collected as a key by the reflection scan.
     */
    @SuppressWarnings("all")
    @ExtensionValue public static final String SUCCESS = "success";
    @SuppressWarnings("all")
    @ExtensionValue public static final String FAILURE = "failure";
    @SuppressWarnings("all")
    @ExtensionKey(reserved = true) public static final String EVENT_TYPE = "eventType";
    /**
     * Reserved; the rule constructor of CefEvent writes the rule type directly, bypassing
     * redaction.
     */
    @SuppressWarnings("all")
    @ExtensionKey(reserved = true) public static final String RULE_TYPE = "ruleType";
    /**
     * Reserved; added only for rules that map to a security feature.
     */
    @SuppressWarnings("all")
    @ExtensionKey(reserved = true) public static final String SECURITY_FEATURE = "securityFeature";
    @SuppressWarnings("all")
    @ExtensionKey public static final String ATTRIBUTE = "attribute";
    @SuppressWarnings("all")
    @ExtensionKey public static final String COMMAND_LINE = "commandLine";
    @SuppressWarnings("all")
    @ExtensionKey public static final String CLASS_NAME = "className";
    @SuppressWarnings("all")
    @ExtensionKey public static final String DATABASE_VENDOR = "databaseVendor";
    @SuppressWarnings("all")
    @ExtensionKey public static final String HOSTNAME = "hostname";
    @SuppressWarnings("all")
    @ExtensionKey public static final String PATH = "path";
    @SuppressWarnings("all")
    @ExtensionKey public static final String LOCAL_IP_ADDRESS = "localIpAddress";
    @SuppressWarnings("all")
    @ExtensionKey public static final String LOCAL_NAME = "localName";
    @SuppressWarnings("all")
    @ExtensionKey public static final String LOCAL_PORT = "localPort";
    @SuppressWarnings("all")
    @ExtensionKey public static final String REMOTE_IP_ADDRESS = "remoteIpAddress";
    @SuppressWarnings("all")
    @ExtensionKey public static final String REMOTE_PORT = "remotePort";
    @SuppressWarnings("all")
    @ExtensionKey public static final String SUPPORTED_PROTOCOLS = "supportedProtocols";
    @SuppressWarnings("all")
    @ExtensionKey public static final String PAYLOAD = "payload";
    @SuppressWarnings("all")
    @ExtensionKey public static final String REASON = "reason";
    @SuppressWarnings("all")
    @ExtensionKey public static final String SQL = "sql";
    @SuppressWarnings("all")
    @ExtensionKey public static final String STACKTRACE = "stacktrace";
    @SuppressWarnings("all")
    @ExtensionKey public static final String TAINT_DATA_DESCRIPTION = "taintData";
    @SuppressWarnings("all")
    @ExtensionKey public static final String TAINT_SOURCE = "taintSource";
    @SuppressWarnings("all")
    @ExtensionKey public static final String BYTES_LIMIT = "bytesLimit";
    @SuppressWarnings("all")
    @ExtensionKey public static final String BYTES_READ = "bytesRead";
    @SuppressWarnings("all")
    @ExtensionKey public static final String LIMIT = "limit";
    @SuppressWarnings("all")
    @ExtensionKey public static final String METHOD_NAME = "methodName";
    /**
     * Reserved; the event timestamp is written for every event, and the static block below also
     * places it in EXTENSIONS_NOT_REQUIRED_BY_MC_SAAS.
     */
    @SuppressWarnings("all")
    @ExtensionKey(reserved = true) public static final String EVENT_TRIGGERED_TIME = "rt";
    /**
     * Reserved; omitted when the host name is unknown.
     */
    @SuppressWarnings("all")
    @ExtensionKey(reserved = true) public static final String DEVICE_HOSTNAME = "dvchost";
    @SuppressWarnings("all")
    @ExtensionKey(reserved = true) public static final String PROCESS_ID = "procid";
    /**
     * Reserved; written only when the node id flag was set by the user.
     */
    @SuppressWarnings("all")
    @ExtensionKey(reserved = true) public static final String NODE_ID = "nodeid";
    @SuppressWarnings("all")
    @ExtensionKey public static final String VALIDATION_RULE = "validationRule";
    @SuppressWarnings("all")
    @ExtensionKey public static final String VALUE = "value";
    @SuppressWarnings("all")
    @ExtensionKey public static final String REDIRECT_LOCATION = "redirectLocation";
    @SuppressWarnings("all")
    @ExtensionKey public static final String SERVER_NAME = "serverName";
    @SuppressWarnings("all")
    @ExtensionKey public static final String COMPONENT_TYPE = "componentType";
    @SuppressWarnings("all")
    @ExtensionKey public static final String COMPONENT_NAME = "componentName";
    @SuppressWarnings("all")
    @ExtensionKey public static final String COMPONENT_VALUE = "componentValue";
    /**
     * This key and the HTTP keys that follow are filled by CefLogUtils.writeHttpMetadataExtensions
     * from the current servlet event.
     */
    @SuppressWarnings("all")
    @ExtensionKey public static final String HTTP_REQUEST_URI = "httpRequestUri";
    @SuppressWarnings("all")
    @ExtensionKey public static final String HTTP_REQUEST_URI_INTERNAL = "internalHttpRequestUri";
    @SuppressWarnings("all")
    @ExtensionKey public static final String HTTP_REQUEST_METHOD = "httpRequestMethod";
    @SuppressWarnings("all")
    @ExtensionKey public static final String HTTP_SESSION_ID = "httpSessionId";
    @SuppressWarnings("all")
    @ExtensionKey public static final String HTTP_REMOTE_USER = "httpRemoteUser";
    @SuppressWarnings("all")
    @ExtensionKey public static final String HTTP_COOKIES = "httpCookies";
    @SuppressWarnings("all")
    @ExtensionKey public static final String HTTP_HEADERS_ORIGIN = "httpHeadersOrigin";
    @SuppressWarnings("all")
    @ExtensionKey public static final String HTTP_HEADERS_TARGET = "httpHeadersTarget";
    @SuppressWarnings("all")
    @ExtensionKey public static final String HTTP_HEADER_NAME = "httpHeaderName";
    /**
     * Reserved; added by the rule constructor through addExtension, so redaction can still drop
     * it.
     */
    @SuppressWarnings("all")
    @ExtensionKey(reserved = true) public static final String APP_VERSION = "appVersion";

    static {
        // At the moment this set holds only the event timestamp key.
        EXTENSIONS_NOT_REQUIRED_BY_MC_SAAS.add(EVENT_TRIGGERED_TIME);
    }

    /**
     * Declared after all the key constants and filled in the static block that follows; isReserved
     * checks on user-defined keys depend on its contents.
     */
    @SuppressWarnings("all")
    public static final HashSet<String> RESERVED_EXTENSION_KEYS = new HashSet<String>();
    static {
        // Reads the ExtensionKey annotation from every annotated constant field of this class,
        // which works only because the annotation is retained at runtime.
        final Map<String,ExtensionKey> keys = ReflectionUtils.getAnnotatedConstantFields(ExtensionKey.class, Extensions.class);
        for (String keyName: keys.keySet()) {
            final ExtensionKey extensionKey = keys.get(keyName);
            // Unreserved keys are skipped, so with the constants above the set ends up holding
            // nine keys.
            if (extensionKey.reserved())
                RESERVED_EXTENSION_KEYS.add(keyName);
        }
    }

    /**
     * A null name returns false, because HashSet accepts null in contains.
     */
    public static boolean isNotRequiredByMcSaas(final String extensionName) {
        return EXTENSIONS_NOT_REQUIRED_BY_MC_SAAS.contains(extensionName);
    }
}
