package valvirel.core;

import renlera.api.ArmrString;
import renlera.api.filesystem.ArmrFileSystemOperation;

public final class Messages {

    /**
     * Only INVALID_CONFIGURATION reads this name; the other messages spell the agent name out in
     * their own literals, so renaming it here leaves them unchanged.
     */
    private static final String OBNONEX_AGENT_NAME = "Corvane Agent";

    /**
     * Every public constant built from this is a compile-time constant, so javac copies its text
     * into calling classes; edits need those callers recompiled.
     */
    private static final String PLEASE_CONTACT = "Please contact the Corvane Support team for assistance.";

    public static final String JVM_DEFECT = "This Java VM is affected by a significant defect. " +
            PLEASE_CONTACT;

    /**
     * The property name is written into the literal, so renaming the property means editing this
     * text as well.
     */
    public static final String RULES_AUTORELOAD_NOT_SUPPORTED = "Property \"com.obnonex.rules.autoreload=" +
            "true\" is not supported in this configuration.";

    public static final String ERROR_INITIALIZING_COMPILER =
            "Unexpected error while initializing agent compiler. Agent compiler may not be available.";

    public static final String SYSTEM_COMPILER_NOT_FOUND =
            "System compiler not found. Using agent compiler.";

    public static final String COMPILER_RECOMENDATION =
            "Using system compiler. Agent compiler is recommended.";

    public static final String SUPPORT_BUT_DYNATRACE_NOT_DETECTED =
            "Property \"com.obnonex.SupportDynatrace=true\" but Dynatrace Agent is not detected.";

    public static final String MODULE_SUPPORT_FAILURE = "Corvane Agent failed to verify the current JVM " +
            "configuration. " + PLEASE_CONTACT;

    public static final String ELEVATE_JDK6_FAILURE = "invalid call, Elevate Agent is not supported on Java6 or lower";
    
    /**
     * String concatenation renders a null argument as "null" rather than failing; the same holds
     * for the other message builders that only concatenate.
     */
    public static String unsupportedJavaVersion (String version) {
        return "Unsupported Java version \"" + version + "\". " + PLEASE_CONTACT;
    }

    public static String invalidEnvironmentFlag (String environment) {
        return "Invalid agent environment \"" + environment + "\".";
    }

    public static String invalidModule (String module) {
        return "Invalid module \"" + module + "\" for property \"com.obnonex.DisableModules.";
    }

    public static String unsupportedByArmr (String component, String version) {
        return component + " version " + version + " is unsupported by ARMR Engine. ARMR compilation is DISABLED.";
    }

    public static String loggingPropertiesAreInvalid (String reason){
        return "Security events logging properties are invalid: " + reason;
    }

    public static String allocUtf16StringsIsNotSupported(final String field) {
        return "Property \"com.obnonex.AllocUTF16Strings=true\" is not supported. Unknown field " + "\"" + field + "\".";
    }

    public static final String INVALID_CONFIGURATION = "The " + OBNONEX_AGENT_NAME +
            " failed to initialize the current JVM configuration. " + PLEASE_CONTACT;

    public static final String STRING_COMPRESSION_ENABLED = "This Java VM has String compression enabled. "
            + PLEASE_CONTACT;

    public static final String TAINTING_SELF_TEST_FAILURE = "Corvane Agent failed to verify the current JVM "
            + "configuration. " + PLEASE_CONTACT;

    public static String localRulesFileInvalid (String file) {
        return "Corvane Agent rules file \"" + file + "\" defined in property \"" +
                "com.obnonex.rules.local" + "\" does not exist or is inaccessible. " +
                "No security rules were loaded.";
    }

    public static String unrecognizedObnonexFlag (String key, String value) {
        return "Unrecognized Corvane Agent flag: " + key + "=" + value;
    }

    public static String deprecatedObnonexFlag (String key, String value) {
        return "Deprecated Corvane Agent flag: " + key + "=" + value;
    }

    public static final String UNEXPECTED_TO_STRING_METHOD = "Kernel class detected with unexpected toString()" +
            " method. " +
            PLEASE_CONTACT;

    /**
     * No instances; the class only groups constants and static message builders.
     */
    private Messages() {
    }

    public static final class Filesystem {

        /**
         * Uses the enum constant's declared name, e.g. a constant named X gives "X operation"; any
         * toString override is ignored. A null operation throws NullPointerException.
         */
        public static String operation (ArmrFileSystemOperation operation) {
            return operation.name() + " operation";
        }
    }
    
    public static final class Dns {
        public static String lookupOf(final String host) {
            return "DNS lookup of " + host;
        }
    }

    public static final class Http {
        public static String openRedirectTo(String host) {
            return "redirect to " + host;
        }
    }

    public static final class Protect {

        public static final String ACCESS_DENIED = "Access denied to the resource";
        public static final String CSRF_SAME_ORIGIN_MISMATCH = "Source origin does not match target origin";
        public static final String CSRF_SAME_ORIGIN_MISSING_SOURCE = "Missing source origin";
    }
    
    public static class Sqli {
        /**
         * Fixed text, so no query parameter values reach the exception message.
         */
        public static final String EXCEPTION_MESSAGE = "Attempted to execute a query with" +
                " one or more bad parameters.";

        public static String getUnknownDatabaseVendorLogMessage(final String databaseVendor) {
            // Double quotes are escaped so the vendor text cannot close a quoted field, e.g. my"db
            // becomes my\"db. A null vendor throws NullPointerException, unlike the builders here
            // that only concatenate and print "null".
            return "Unsupported database type " + databaseVendor.replace("\"", "\\\"");
        }
    }

    public static class Xxe {

        public static String xmlIsUsingExternalSource(String uri) {
            return "The XML is using an external source: " + uri;
        }

        public static String xmlHasCircularReference(String systemId) {
            return "The XML has a circular reference: '" + systemId + "'";
        }

        /**
         * The count is a long, but the limit arrives already as text, so it is shown exactly as
         * configured, without reformatting.
         */
        public static String referenceLimit(String entityName, long numReferences, String entityReferenceLimit) {
            return "The XML entity '" + entityName + "' is referenced: " + numReferences
                    + " time(s) in the XML DTD."
                    + " The rule is configured with a reference limit of: " + entityReferenceLimit;
        }

        public static String referenceExpansionLimit(String entityName, long numReferences, String entityExpansionLimit) {
            // Despite its name, numReferences is reported here as the expanded string length, not
            // as a reference count.
            return "The XML entity '" + entityName + "' expands to a string of length: " + numReferences
                    + ". The rule is configured with an expansion limit of: " + entityExpansionLimit;
        }

        public static String bodyReferenceLimit(long numReferences, String numEntityRefAsLimit) {
            return "The XML body is using entity references '" + numReferences + " time(s)."
                    + " The rule is configured with a reference limit of: " + numEntityRefAsLimit;
        }
    }

    public static class Sanitization {
        public static final String DEFAULT_SANITIZATION_MESSAGE = "A payload has been classified as malicious";
        public static final String UNDETERMINED_MESSAGE = "A payload could not be classified";
    }

    public static class RulesValidation {

        /**
         * Every duplicate-rule message in this class starts with this prefix, so matching on it
         * finds all of them.
         */
        private static final String RULE_DUPLICATE_MSG_PREFIX = "Rule duplicate, ";

        public static final String DUPLICATE_OPEN_REDIRECT_RULE = RULE_DUPLICATE_MSG_PREFIX  + "only one Redirect rule is allowed";

        public static String duplicateOpenRedirectRule(String urlPattern) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one Redirect rule for host '" + urlPattern + "' is allowed";
        }

        public static final String DUPLICATE_TCP_TO_SSL_RULE = RULE_DUPLICATE_MSG_PREFIX + "only one socket tcptossl rule is allowed to be defined.";

        public static final String DUPLICATE_MARSHAL_RULE = RULE_DUPLICATE_MSG_PREFIX + "attempted to add " +
                "another Marshal rule with an action of protect/detect";

        public static final String DUPLICATE_MARSHAL_ALLOW_RULE = RULE_DUPLICATE_MSG_PREFIX + "attempted to add " +
                "another Marshal rule with an action of allow";

        public static final String MISCONFIGURED_MARSHAL_RULE = "Rule misconfiguration, do not add 'uri' configuration " +
                "to Marshal rule with an action of protect/detect";

        public static final String INCOMPLETE_XXE_ALLOW_RULE = "Rule misconfiguration, rule should define at least one 'uri' which is allowed";

        public static final String MISCONFIGURED_LIMITS_MARSHAL_RULE = "Rule misconfiguration, do not add 'reference-limit' or 'reference-expansion-limit' configuration to " +
                "Marshal rule with an action of allow";

        public static final String DUPLICATE_HTTP_SESSION = RULE_DUPLICATE_MSG_PREFIX + "only one http-session rule is allowed";

        public static final String DUPLICATE_HTTP_CSRF = RULE_DUPLICATE_MSG_PREFIX + "attempt to add an HTTP CSRF source origin validation rule";
        
        public static final String DUPLICATE_HTTP_CSRF_STP = RULE_DUPLICATE_MSG_PREFIX + "only one http rule configuring CSRF STP is allowed";
        
        public static final String DUPLICATE_SANITIZATION_RULE = RULE_DUPLICATE_MSG_PREFIX + "attempt to add second Sanitization rule";

        public static String httpCsrfInvalidHost(String host) {
            return "invalid host in the HTTP CSRF source origin validation rule: " + host;
        }

        public static String httpCsrfInvalidPath(String path) {
            return "invalid path in the HTTP CSRF Same Origin validation rule: " + path;
        }

        public static String duplicatePathTraversal(String parameter) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one '" + parameter + "' PathTraversal rule is allowed";
        }

        /**
         * injectionType is concatenated through its toString(), so the text shown depends on that
         * type's implementation.
         */
        public static String duplicateInjectionRule(ArmrString injectionType, String urlPattern) {
            return RULE_DUPLICATE_MSG_PREFIX + "HTTP injection rule (" + injectionType + ") with URI: " + urlPattern;
        }

        public static String duplicateHeaderRule(String headerName) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one HEADER rule is allowed for the header name: '" + headerName + "'";
        }

        public static String duplicateXssHtmlRule(String urlPattern, String previousUrlPattern) {
            // The second argument names where the same pattern was first defined.
            return RULE_DUPLICATE_MSG_PREFIX + "only one XSS rule is allowed with the parameter: " + urlPattern + ". The same path was already defined in " + previousUrlPattern;
        }

        public static String duplicateDeserialRule(String urlPattern) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one Deserial rule is allowed with the parameter: " + urlPattern;
        }

        public static final String DUPLICATE_SQLI_RULE = RULE_DUPLICATE_MSG_PREFIX + "duplicate failed-attempt " +
                "or successful-attempt rule detected";

        public static String invalidDnsLookupHostname(String lookupHostname) {
            return "invalid DNS lookup hostname: '" + lookupHostname + "'";
        }

        public static String duplicateDnsLookupRule(String hostname) {
            return RULE_DUPLICATE_MSG_PREFIX + "duplicated parameter: '" + hostname + "'";
        }

        public static final String IPV6_NOT_SUPPORTED_IN_DNS = "IPv6 addresses are not supported yet in ARMR DNS rules";

        public static final String ARMR_DNS_ALLOW_RULE_DOES_NOT_SUPPORT_TAINT_SOURCES = "Invalid ARMR DNS rule configuration, input is not supported when action is ALLOW.";

        /**
         * A boxed port; null is printed as "null" instead of throwing.
         */
        public static String duplicateTlsUpgrade(Integer port) {
            return RULE_DUPLICATE_MSG_PREFIX + "Only one TLS upgrade rule with the same port number (" + port + ") is allowed to be defined.";
        }

    }
}
