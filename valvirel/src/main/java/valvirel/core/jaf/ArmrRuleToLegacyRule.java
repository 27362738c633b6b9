/*
 * Converts renlera rule objects (marshal, file-system, HTTP header, XSS and socket rules) into
 * legacy Rule instances built from parameter strings, and adds them to the RuleSet for their
 * RuleType. Each public transfer method finds its RuleSet by indexing the array with the RuleType
 * ordinal, so callers must lay the array out in RuleType order. The private translate methods
 * build strings such as a key followed by ";source=" and a comma-separated input list, then pass
 * them with the converted action to RuleFactory. Socket rules return whether anything was added
 * and log the configurations they refuse.
 */
package valvirel.core.jaf;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrDataInputsRule;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrXss;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketType;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.URIUtils;

public class ArmrRuleToLegacyRule {

    /**
     * Used only by the socket path, to log refused or unsupported socket rules.
     */
    private static final ArmrLogger SECURITY_LOGGER = new ArmrLogger();

    private static RuleSet getRuleSet(RuleSet[] ruleSets, RuleType ruleType) {
        // The array is indexed by ordinal, so it must have an entry at every RuleType position
        // that a transfer method uses, or this throws ArrayIndexOutOfBoundsException.
        return ruleSets[ruleType.ordinal()];
    }

    /**
     * Writes ";source=" before the first input and "," before each later one. For example, inputs
     * http then database give ";source=http,database". A rule with no inputs leaves the builder
     * unchanged.
     */
    private static void appendRuleSourcesToLegacyParameter(ArmrDataInputsRule rule, StringBuilder legacyParameter)
            throws InvalidRuleException {
        String separator = ";source=";
        ArmrObjectIterator inputIterator = rule.getDataInputs().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(inputIterator.hasNext())) {
            ArmrInput armrSource = (ArmrInput) inputIterator.next();
            legacyParameter.append(separator).append(armrToLegacySourceMapping(armrSource));
            // Every input after the first is joined with a comma rather than a new ";source="
            // prefix.
            separator = ",";
        }
    }

    /**
     * Only the database, deserialization and http input keys pass. Any other input throws
     * InvalidRuleException, which aborts translation of the whole rule, not just that input.
     */
    private static String armrToLegacySourceMapping(ArmrInput armrSource) throws InvalidRuleException {
        if (ArmrGeneralConstants.DATABASE_KEY.equals(armrSource.getName()) == false
             && ArmrGeneralConstants.DESERIALIZATION_KEY.equals(armrSource.getName()) == false
             && ArmrGeneralConstants.HTTP_KEY.equals(armrSource.getName()) == false) {
            throw new InvalidRuleException("invalid armr source: " + armrSource + " specified for sql rule parameter");
        }
        return armrSource.getName().toString();
    }

    public static void transfer(ArmrMarshal marshalRule, RuleSet[] ruleSets) throws InvalidRuleException {
        RuleSet ruleset = getRuleSet(ruleSets, RuleType.DESERIAL_HARDEN);
        ruleset.addAll(translate(marshalRule));
    }

    /**
     * Maps the remote-code-execution flag to "system" and the denial-of-service flag to "dos". If
     * neither flag is set, an empty parameter list is still handed to RuleFactory.
     */
    private static List<Rule> translate(ArmrMarshal marshalRule) throws InvalidRuleException {

        List<String> legacyParameters = new ArrayList<String>();
        // The flags are compared by identity against the ArmrBoolean.TRUE constant.
        if (marshalRule.onRemoteCodeExecution() == ArmrBoolean.TRUE) {
            legacyParameters.add("system");
        }
        if (marshalRule.onDenialOfService() == ArmrBoolean.TRUE) {
            legacyParameters.add("dos");
        }
        return RuleFactory.generateRulesFromParameters(RuleType.DESERIAL_HARDEN, legacyParameters,
                Action.fromArmrAction(marshalRule.getAction()), marshalRule);
    }


    /*PATH_TRAVERSAL*/
    public static void transferPathTraversal(ArmrFileSystem pathRule, RuleSet[] ruleSets)
            throws InvalidRuleException {
        RuleSet ruleset = getRuleSet(ruleSets, RuleType.PATH_TRAVERSAL);
        ruleset.addAll(translatePathTraversal(pathRule));
    }

    /**
     * Builds the source suffix once and reuses it for both parameters. With both flags set and an
     * http input, the result is ABSOLUTE_KEY + ";source=http" and RELATIVE_KEY + ";source=http".
     */
    private static List<Rule> translatePathTraversal(ArmrFileSystem pathRule) throws InvalidRuleException {

        List<String> legacyParameters = new ArrayList<String>();
        StringBuilder legacyParameter = new StringBuilder();
        // The sources are mapped before the flags are checked, so an invalid input throws even
        // when neither flag is set.
        appendRuleSourcesToLegacyParameter(pathRule, legacyParameter);
        if (pathRule.onPathTraversalAbsolute() == ArmrBoolean.TRUE) {
            legacyParameters.add(ArmrFileSystemConstants.ABSOLUTE_KEY.toString() + legacyParameter.toString());
        }
        if (pathRule.onPathTraversalRelative() == ArmrBoolean.TRUE) {
            legacyParameters.add(ArmrFileSystemConstants.RELATIVE_KEY.toString() + legacyParameter.toString());
        }
        return RuleFactory.generateRulesFromParameters(RuleType.PATH_TRAVERSAL, legacyParameters,
                Action.fromArmrAction(pathRule.getAction()), pathRule);
    }


    /*HEADER_SERVLET*/
    public static void transferSetHeaders(ArmrHttp setHeadersRule, RuleSet[] ruleSets) throws InvalidRuleException {
        RuleSet ruleset = getRuleSet(ruleSets, RuleType.HEADER_SERVLET);
        ruleset.addAll(translateSetHeaders(setHeadersRule));
    }

    /**
     * Translates only actions that target the HTTP response with the SET_HEADER attribute. Each
     * config-map entry becomes one "name=value" parameter. Any other action is reported to the
     * self-test hook and yields an empty list, so the RuleSet gets nothing.
     */
    private static List<Rule> translateSetHeaders(ArmrHttp setHeadersRule) throws InvalidRuleException {
        List<String> legacyParameters = new ArrayList<String>();
        // The cast throws ClassCastException if the rule's action carries no attribute.
        ArmrActionWithAttribute setResponseHeadersAction = (ArmrActionWithAttribute) setHeadersRule.getAction();
        if (ArmrActionTarget.HTTP_RESPONSE.equals(setResponseHeadersAction.getTarget())
                && ArmrActionAttribute.SET_HEADER.equals(setResponseHeadersAction.getAttribute())) {
            ArmrObjectIterator headerIterator = setResponseHeadersAction.getConfigMap().getObjectIterator();
            while (ArmrPrimitives.toJavaBoolean(headerIterator.hasNext())) {
                ArmrNamedValue headerValues = (ArmrNamedValue) headerIterator.next();
                StringBuilder legacyParameter = new StringBuilder(headerValues.getName().toString());
                legacyParameter.append("=").append(headerValues.getArmrObject().toString());
                legacyParameters.add(legacyParameter.toString());
            }
            return RuleFactory.generateRulesFromParameters(RuleType.HEADER_SERVLET, legacyParameters,
                    Action.fromArmrAction(setHeadersRule.getAction()), setHeadersRule);
        }
        BuiltInSelfTest.ARMR
                .failIfEnabled("Unable to translate ArmrHttp rule to SetHeaders which is not for HTTP response");
        return Collections.emptyList();
    }


    /*XssHtmlRule*/
    public static void transferXss(ArmrHttp xssRule, RuleSet[] ruleSets) throws InvalidRuleException {
        RuleSet ruleset = getRuleSet(ruleSets, RuleType.XSS_HTML);
        ruleset.addAll(translateXss(xssRule));
    }

    /**
     * Produces one parameter per URI value, or a single wildcard parameter when the URI list is
     * empty. Each parameter is the URI, then the sources, then an optional strict-policy suffix.
     * For example, URI "/a" with an http input and strict policy gives
     * "/a;source=http;safeinjectionenabled=false".
     */
    private static List<Rule> translateXss(ArmrHttp xssRule) throws InvalidRuleException {
        List<String> legacyParameters = new ArrayList<String>();
        ArmrList uriValues = xssRule.getUriValues();
        if (ArmrPrimitives.toJavaBoolean(uriValues.isEmpty())) {
            StringBuilder legacyParameter = new StringBuilder(URIUtils.ARMR_WILDCARD);
            appendRuleSourcesToLegacyParameter(xssRule, legacyParameter);
            appendXssOptionsToLegacyParameter(xssRule.getXssConfiguration(), legacyParameter);
            legacyParameters.add(legacyParameter.toString());
        } else {
            ArmrObjectIterator uriIterator = uriValues.getObjectIterator();
            while (ArmrPrimitives.toJavaBoolean(uriIterator.hasNext())) {
                StringBuilder legacyParameter = new StringBuilder(uriIterator.next().toString());
                appendRuleSourcesToLegacyParameter(xssRule, legacyParameter);
                appendXssOptionsToLegacyParameter(xssRule.getXssConfiguration(), legacyParameter);
                legacyParameters.add(legacyParameter.toString());
            }
        }
        // The rules carrying the rule's own action come first, and the exclusion ALLOW rules are
        // appended after them to this same returned list.
        List<Rule> result = RuleFactory.generateRulesFromParameters(RuleType.XSS_HTML, legacyParameters,
                Action.fromArmrAction(xssRule.getAction()), xssRule);
        result.addAll(generateXssWhitelistingRules(xssRule));
        return result;
    }

    /**
     * Looks for the first EXCLUDE entry in the XSS configuration and turns each excluded value,
     * plus the rule's sources, into an ALLOW rule with logging turned off. With no EXCLUDE entry,
     * or an empty one, no rules are produced.
     */
    private static List<Rule> generateXssWhitelistingRules(ArmrHttp xssRule) throws InvalidRuleException {
        ArmrList excludeList = ArmrList.EMPTY;
        ArmrObjectIterator xssConfigIterator = xssRule.getXssConfiguration().getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(xssConfigIterator.hasNext())) {
            ArmrNamedValue xssConfigEntry = (ArmrNamedValue) xssConfigIterator.next();
            if (ArmrHttpConstants.EXCLUDE_KEY.equals(xssConfigEntry.getName())) {
                // Assumes the EXCLUDE value is an ArmrList; any other type throws
                // ClassCastException.
                excludeList = (ArmrList) xssConfigEntry.getArmrObject();
                break;
            }
        }
        if (ArmrPrimitives.toJavaBoolean(excludeList.isEmpty())) {
            return Collections.emptyList();
        }
        List<Rule> result = new ArrayList<Rule>(ArmrPrimitives.toJavaInt(excludeList.size()));
        // Each excluded value gets its own RuleFactory call with a single-parameter list.
        for (String legacyParameterBase : ArmrRuleReader.toStringArray(excludeList)) {
            StringBuilder legacyParameter = new StringBuilder(legacyParameterBase);
            appendRuleSourcesToLegacyParameter(xssRule, legacyParameter);
            result.addAll(RuleFactory.generateRulesFromParameters(RuleType.XSS_HTML,
                    Collections.singletonList(legacyParameter.toString()), Action.ALLOW, xssRule));
        }

        for (Rule rule : result) {
            // Rules of type XSS_HTML are cast to XSSHTMLRule so that the shouldLog field inherited
            // from BaseRule can be set directly.
            XSSHTMLRule xssRuleT = (XSSHTMLRule) rule;
            // Turning this off makes BaseRule.logEvent return before building an event, so matches
            // on excluded values are not logged.
            xssRuleT.shouldLog = false;
        }

        return result;
    }

    /**
     * Only a POLICY entry whose value equals STRICT adds the suffix. The loop stops at the first
     * such entry, so the suffix is appended at most once.
     */
    private static void appendXssOptionsToLegacyParameter(ArmrXss xssConfiguration, StringBuilder legacyParameter) {
        ArmrObjectIterator xssConfigIterator = xssConfiguration.getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(xssConfigIterator.hasNext())) {
            ArmrNamedValue currentXssOption = (ArmrNamedValue) xssConfigIterator.next();
            if (ArmrHttpConstants.POLICY_KEY.equals(currentXssOption.getName())
                    && ArmrHttpConstants.STRICT_KEY.equals(currentXssOption.getArmrObject())) {
                legacyParameter.append(';')
                               .append("safeinjectionenabled").append('=').append(false);
                break;
            }
        }
    }


    /*NETWORK_TCPTOSSL*/
    /*NETWORK_TLSUPGRADE*/
    public static boolean isTcpToSslOrTlsUpgrade(ArmrSocket network) {
        // Applies the same conditions that transfer checks: an accept on a server socket, whose
        // action has an attribute, targets the connection, and is either SECURE or UPGRADE_TLS.
        // Short-circuit evaluation runs the instanceof test before any cast.
        return ArmrSocketConstants.ACCEPT_KEY.equals(network.getSocketOperation().getOperationName())
                && ArmrPrimitives.toJavaBoolean(network.getSocketOperation().onServerSocket())
                && network.getAction() instanceof ArmrActionWithAttribute
                && ArmrActionTarget.CONNECTION.equals(((ArmrActionWithAttribute) network.getAction()).getTarget())
                && (ArmrActionAttribute.SECURE.equals(((ArmrActionWithAttribute) network.getAction()).getAttribute())
                    || ArmrActionAttribute.UPGRADE_TLS
                       .equals(((ArmrActionWithAttribute) network.getAction()).getAttribute()));
    }

    /**
     * Returns true only when rules were added. A rule whose operation, target or attribute does
     * not match leaves ruleType null and is logged as unsupported. A full-stacktrace setting is
     * logged and refused early. An empty translation has already been logged by
     * translateSocketConnection and simply returns false.
     */
    public static boolean transfer(ArmrSocket networkRule, RuleSet[] ruleSets) throws InvalidRuleException {

        ArmrConstant operation = networkRule.getSocketOperation().getOperationName();
        RuleType ruleType = null;
        List<Rule> result = Collections.emptyList();
        if (ArmrSocketConstants.ACCEPT_KEY.equals(operation)
                && ArmrPrimitives.toJavaBoolean(networkRule.getSocketOperation().onServerSocket())
                && networkRule.getAction() instanceof ArmrActionWithAttribute
                && ArmrActionTarget.CONNECTION.equals(((ArmrActionWithAttribute) networkRule.getAction()).getTarget())) {

            ArmrActionAttribute attribute = ((ArmrActionWithAttribute) networkRule.getAction()).getAttribute();
            if (ArmrActionAttribute.SECURE.equals(attribute)) {
                // A full stack trace is not allowed for these connection rules, so the rule is
                // refused before any translation.
                if (ArmrRuleReader.isStacktraceFull(networkRule)) {
                    SECURITY_LOGGER.logRuleLinkFailureActionStacktraceNotAllowed(networkRule);
                    return false;
                }
                ruleType = RuleType.NETWORK_TCPTOSSL;
                result = translateSocketConnection(networkRule, ruleType);
            }
            if (ArmrActionAttribute.UPGRADE_TLS.equals(attribute)) {
                if (ArmrRuleReader.isStacktraceFull(networkRule)) {
                    SECURITY_LOGGER.logRuleLinkFailureActionStacktraceNotAllowed(networkRule);
                    return false;
                }
                ruleType = RuleType.NETWORK_TLSUPGRADE;
                result = translateSocketConnection(networkRule, ruleType);
            }
        }

        if (ruleType == null) {
            SECURITY_LOGGER.logRuleLinkError(networkRule, "socket rule configuration not supported");
        } else if (result.isEmpty() == false) {
            RuleSet ruleset = getRuleSet(ruleSets, ruleType);
            ruleset.addAll(result);
            return true;
        }
        return false;
    }

    /**
     * Supports only the all-sockets case: the IPv4 wildcard address with both ports equal to 0,
     * which yields the single parameter "server;sourceport=0". Any specific address or port range
     * is logged and gives an empty list.
     */
    private static List<Rule> translateSocketConnection(ArmrSocket network, RuleType ruleType)
            throws InvalidRuleException {
        ArmrString targetIpAddress = network.getSocketOperation().getTargetIpAddress(ArmrSocketType.SERVER);
        int fromPort = ArmrPrimitives.toJavaInt(network.getSocketOperation().getTargetFromPort(ArmrSocketType.SERVER));
        int toPort = ArmrPrimitives.toJavaInt(network.getSocketOperation().getTargetToPort(ArmrSocketType.SERVER));
        if (ArmrSocketConstants.IPV4_WILDCARD.equals(targetIpAddress) && fromPort == 0 && toPort == 0) {
            return RuleFactory.generateRulesFromParameter(ruleType, "server;sourceport=0", network);
        } else {
            SECURITY_LOGGER.logRuleLinkError(network, "TLS upgrade feature can only be enabled for all sockets");
            return Collections.emptyList();
        }
    }
}
