/*
 * Builds one CEF event, gathers its extension key/value pairs, and on commit renders it as a CEF
 * line and passes it to LogService. Both constructors set the header fields and then run the
 * shared mandatory-extension writer, which adds the time, host, process, node id and agent name.
 * The rule constructor also adds the app version, rule type and security feature. Callers add more
 * extensions, and commit appends the rule's loggable metadata before sending the event either to
 * local services only or to all services. LogService then calls back into write,
 * getSyslogPriority, getHeaderProperties and getMcExtensions.
 */
package valvirel.core.logging;

import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRule;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.Date;
import java.util.Map;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrSecurityFeature;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class CefEvent {

    private static final ArmrLogger LOGGER = new ArmrLogger();
    private static final CefExtensionKeyFilter CEF_EXTENSION_KEY_FILTER = new CefExtensionKeyFilter(LOGGER);
    private static final int SYSLOG_FACILITY_PART = 8;
    /**
     * Read once at class load; null when the flag was not set by the user, in which case no nodeid
     * extension is written and getAgentId returns null.
     */
    private static final String MC_NODE_ID = Flag.isSpecifiedByUser("com.obnonex.NodeId") ? Flag.getValue("com.obnonex.NodeId") : null;
    /**
     * Static initializers run in text order, so this must stay below MC_NODE_ID; declared above
     * it, the writer would capture null. One writer is shared by every event.
     */
    private static MandatoryExtensionWriter MANDATORY_EXTENSION_WRITER = makeMandatoryExtensionWriter(MC_NODE_ID, AgentNameReader.getInstance());
    private static final CefRedaction CEF_REDACTION = CefRedaction.getInstance();
    private final ArmrRule rule;
    private static final String DEVICE_VENDOR = "ARMR";
    private final String deviceProduct;
    private final String deviceVersion;
    private final String deviceEventClassId;
    private final CefEventType cefEventType;
    private final CefSeverity severity;
    final CefExtensions extensions = new CefExtensions();
    private final boolean isAboveLimit;

    public CefEvent(final String deviceProduct, final String
            deviceVersion, final String deviceEventClassId, final CefEventType cefEventType, final CefSeverity severity) {
        this.rule = null;
        this.deviceProduct = deviceProduct;
        this.deviceVersion = deviceVersion;
        this.deviceEventClassId = deviceEventClassId;
        this.cefEventType = cefEventType;
        // Only this constructor maps a null severity to UNKNOWN, which getSyslogPriority turns
        // into 8 + 5 = 13.
        this.severity = (severity != null) ? severity : CefSeverity.UNKNOWN;
        this.isAboveLimit = false;
        MANDATORY_EXTENSION_WRITER.addMandatoryExtensions(this);
    }

    public CefEvent(final ArmrRule rule, final CefEventType cefEventType, final CefSeverity severity, boolean isAboveLimit) {
        this.rule = rule;

        // Fill out the CEF header
        final ArmrApp app = rule.getApp();
        this.deviceProduct = app.getAppName().toString();
        this.deviceVersion = app.getRequiredVersion().asConstant().toString();
        this.deviceEventClassId = rule.getRuleName().toString();
        this.cefEventType = cefEventType;
        this.severity = severity;
        this.isAboveLimit = isAboveLimit;

        // Runs after the header fields are set, so the mandatory keys are in place before any
        // caller or metadata extension is added.
        MANDATORY_EXTENSION_WRITER.addMandatoryExtensions(this);

        // The app version goes through addExtension and can be dropped by redaction, while rule
        // type and security feature below use addExtension0 and skip the redaction check.
        addExtension(Extensions.APP_VERSION, app.getAppVersion().toString());
        addExtension0(Extensions.RULE_TYPE, rule.getRuleType().toString());
        addSecurityFeatureExtension(rule);
    }

    private void addSecurityFeatureExtension(final ArmrRule rule) {
        final ArmrSecurityFeature feature = ArmrSecurityFeature.fromArmrRule(rule);

        // not all rules have an associated SF
        if (feature == null) {
            return;
        }

        addExtension0(Extensions.SECURITY_FEATURE, feature.getCefSecurityFeatureLabel());
    }

    /**
     * Escape and add the new extension to the extensions map.  If the value
     * is null, nothing will be added.
     *
     * @param key   key - can't be null, or nothing is added
     * @param value value - if null, nothing is added
     */
    public void addExtension(final String key, final String value) {
        // A null key, a null value or a key refused by CefRedaction is dropped silently; no error
        // is raised.
        if (key == null || value == null || !CEF_REDACTION.isAllowed(key)) {
            return;
        }

        addExtension0(key, value);
    }

    public void addUserDefinedExtension(final String key, final String value) {
        // The reserved and duplicate checks run on the raw key, before invalid characters are
        // replaced.
        if (CEF_EXTENSION_KEY_FILTER.isReserved(this, key))
            return;
        if (CEF_EXTENSION_KEY_FILTER.isDuplicate(this, key))
            return;

        final String validatedKey = CEF_EXTENSION_KEY_FILTER.replaceInvalidCharacters(this, key);
        // A key that is empty after replacement is not added; instead a low-severity engine event
        // records the omitted value.
        if (StringUtils.isBlank(validatedKey)) {
            LOGGER.logEngineEvent(cefEventType, CefSeverity.LOW, "CEF extension with value '" + value + "' ommitted due to key being empty.");
            return;
        }

        // Collapses each run of two or more whitespace characters into one space, so "a  \n b"
        // becomes "a b"; a single tab or newline is kept and escaped later by writeCEFExtValue.
        final String cleanValue = value.replaceAll("\\s{2,}", " ");
        addExtension(validatedKey, cleanValue);
    }

    /**
     * Writes straight into the map with no null or redaction check, for values this class produces
     * itself.
     */
    private void addExtension0(final String key, final String value) {
        extensions.put(key, value);
    }

    /**
     * Write out the CEF event to be logged.
     */
    public void commit() {
        // Check action-specific configuration and add the user-defined key/values to the extension
        if (rule != null) {
            // The metadata is read at commit time, so user-defined pairs are added after every
            // other extension and, through the duplicate and reserved checks, cannot replace keys
            // already present.
            final ArmrObjectIterator armrObjectIterator = rule.getMetadata().getObjectIterator();
            while (ArmrPrimitives.toJavaBoolean(armrObjectIterator.hasNext())) {
                final ArmrNamedValue namedAttribute = (ArmrNamedValue) armrObjectIterator.next();
                if (ArmrPrimitives.toJavaBoolean(rule.getMetadata().isLoggable(namedAttribute.getName()))) {
                    addUserDefinedExtension(namedAttribute.getName().toString(), namedAttribute.getArmrObject().toString());
                }
            }
        }

        // Events over their limit are written only to the local file log and never reach the
        // remote peer.
        if (isAboveLimit) {
            LogService.sendEventToLocalServices(this);
        }
        else {
            LogService.sendEventToAllServices(this);
        }
    }

    /**
     * Produces "CEF:0|vendor|product|version|classId|type|severity|" followed by key=value pairs.
     * Each writeCEFHeader call appends its own trailing bar, so the last header field is already
     * closed before the extensions start.
     */
    private void write(final StringBuilder cefBuilder) {
        // "CEF:" then the CEF version then a | delimiter
        cefBuilder.append("CEF:0|");
        writeCEFHeader(cefBuilder, DEVICE_VENDOR);
        writeCEFHeader(cefBuilder, this.deviceProduct);
        writeCEFHeader(cefBuilder, this.deviceVersion);
        writeCEFHeader(cefBuilder, this.deviceEventClassId);
        writeCEFHeader(cefBuilder, this.cefEventType.getName());
        writeCEFHeader(cefBuilder, this.severity.getLabel());
        if (extensions != null) {
            String separator = "";
            for (Map.Entry<String, String> entry: extensions.getExtensions().entrySet()) {
                // The separator is empty for the first pair and a space afterwards, so the pairs
                // carry no leading or trailing space.
                cefBuilder.append(separator);
                writeCEFExtName(cefBuilder, entry.getKey());
                writeCEFExtValue(cefBuilder, entry.getValue());
                separator = " ";
            }
        }
    }

    String getAgentId() {
        return MC_NODE_ID;
    }

    /**
     * Same order as the CEF header, but without the vendor and the CEF version.
     */
    String[] getHeaderProperties() {
        return new String[] {
                this.deviceProduct,
                this.deviceVersion,
                this.deviceEventClassId,
                this.cefEventType.getName(),
                this.severity.getLabel()
                };
    }

    String[][] getMcExtensions() {
        return this.extensions.getMcExtensions();
    }

    private void writeCEFHeader(StringBuilder cefBuilder, String value) {
        // Backslashes are escaped before bars, so the backslash added for a bar is not doubled:
        // a|b\c becomes a\|b\\c|.
        cefBuilder.append(value
                .replace("\\", "\\\\")    // escape "\"
                .replace("|", "\\|"))    // escape "|"
                .append('|');            // add separator "|"
    }

    private void writeCEFExtName(StringBuilder cef, Object value) {
        final String strValue = String.valueOf(value);
        // Whitespace is removed from the key instead of escaped, and backslash and '=' get a
        // backslash, so "my key=1" is written as "mykey\=1=".
        for (int i=0; i<strValue.length(); i++) {
            final char ch = strValue.charAt(i);

            if (Character.isWhitespace(ch))
                continue;

            if (ch == '\\' || ch == '=')
                cef.append('\\');
            cef.append(ch);
        }
        cef.append('=');
    }

    private void writeCEFExtValue(StringBuilder cefBuilder, Object value) {
        // Backslash is replaced first so that later escapes are not doubled; bars and spaces stay
        // as they are, while newline and carriage return become the two-character sequences \n and
        // \r.
        cefBuilder
                .append(String.valueOf(value)
                        .replace("\\", "\\\\")    // escape "\"
                        .replace("=", "\\=")    // escape "="
                        .replace("\n", "\\n")    // escape new line character
                        .replace("\r", "\\r")) ;// escape carriage return character
    }

    public int getSyslogPriority() {
        // The syslog priority is "facility" * 8 + "severity", with the facility always "user" (1).
        switch (severity) {
            case LOW:
                return SYSLOG_FACILITY_PART + 6; // Facility (Notional) 8 + Severity (6 - INFO)
            case MEDIUM:
                return SYSLOG_FACILITY_PART + 4; // Facility (Notional) 8 + Severity (4 - WARNING)
            case HIGH:
                return SYSLOG_FACILITY_PART + 2; // Facility (Notional) 8 + Severity (2 - CRITICAL)
            case VERY_HIGH:
                return SYSLOG_FACILITY_PART + 1; // Facility (Notional) 8 + Severity (1 - ALERT)
            case UNKNOWN:
                return SYSLOG_FACILITY_PART + 5; // Facility (Notional) 8 + Severity (5 - NOTICE)
            default:
                throw new IllegalStateException("unsupported severity " + severity.getLabel());
        }
    }

    /**
     * bufferSize only sets the starting capacity; longer output makes the builder grow.
     */
    StringBuilder write(int bufferSize) {
        final StringBuilder sb = new StringBuilder(bufferSize);
        write(sb);
        return sb;
    }

    interface MandatoryExtensionWriter {
        void addMandatoryExtensions(CefEvent cefEvent);
    }

    static MandatoryExtensionWriter makeMandatoryExtensionWriter(String mcNodeId, AgentNameReader agentNameReader) {
        return new MandatoryExtensionWriter() {
            // Host name and process id are read once, when the writer is created, and reused for
            // every event; the timestamp and agent name are read again on each call.
            final String hostname = OSInfo.getHostName();
            final String processId = OSInfo.getProcessID();

            @Override
            public void addMandatoryExtensions(CefEvent cefEvent) {
                if (cefEvent == null)
                    throw new IllegalArgumentException("adding mandatory extension without a CefEvent is not possible");

                cefEvent.addExtension0(Extensions.EVENT_TRIGGERED_TIME, LogService.CEF_DATE_FORMATTER.format(new Date()));
                // The host name is left out when OSInfo reports it as unknown.
                if (!OSInfo.isUnknownHostName())
                    cefEvent.addExtension0(Extensions.DEVICE_HOSTNAME, hostname);
                cefEvent.addExtension0(Extensions.PROCESS_ID, processId);
                if (mcNodeId != null) {
                    cefEvent.addExtension0(Extensions.NODE_ID, mcNodeId);
                }
                final String agentName = agentNameReader.getName();
                // Null or blank agent names are not added.
                if (!StringUtils.isBlank(agentName)) {
                    cefEvent.addExtension0(Extensions.AGENT_NAME, agentName);
                }
            }
        };
    }

    public Map<String, String> getExtensions() {
        return extensions.getExtensions();
    }

    public CefEventType getCefEventType() {
        return cefEventType;
    }

}
