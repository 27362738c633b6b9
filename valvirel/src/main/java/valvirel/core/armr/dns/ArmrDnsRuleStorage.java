package valvirel.core.armr.dns;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.DataInputsArmrRuleReader;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.config.ControllerModeChecker;
import valvirel.core.config.Flag;
import valvirel.core.logging.CefEvent;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;

import sun.net.dns.ResolverConfiguration;

/**
 * DNS lookup rule storage. Capable of remembering multiple DNS rules.
 */
public class ArmrDnsRuleStorage extends ArmrBoundedRuleStorage<ArmrDns> {

    /**
     * Maximum allowed hostname length in characters.
     */
    private static final int MAX_ALLOWED_LENGTH = 253;

    /**
     * Contains all names for the localhost.
     */
    private enum LocalhostLabel {
        LOCALHOST("localhost"),
        LOCALHOST_IP("127.0.0.1"),
        LOCALHOST_IPV6("0:0:0:0:0:0:0:1");

        static String[] ALL_LABELS = {LOCALHOST.label, LOCALHOST_IP.label, LOCALHOST_IPV6.label};

        private final String label;

        LocalhostLabel(String label) {
            this.label = label;
        }
    }

    /** Returns false if parameter lookup_target in DNS rule has an illegal hostname */
    static boolean isParameterValid(String hostname) {
        // Hostnames longer than 253 characters are rejected.
        // "*" is rejected as a literal target because all-target rules are stored separately
        // through onAllTargets. The IPv6 loopback is accepted only as this exact text, because it
        // passes neither the domain-name check nor the IPv4 check.
        return hostname.length() != 0
                && hostname.length() <= MAX_ALLOWED_LENGTH
                && !hostname.equals("*")
                && (hostname.equals(LocalhostLabel.LOCALHOST_IPV6.label)
                    || NetworkUtils.isValidDomainName(hostname)
                    || NetworkUtils.isValidIPv4Address(hostname));
    }

    private static final CefPayloadHandler<ArmrDns, String> DNS_CEF_HANDLER = new CefPayloadHandler<ArmrDns, String>() {

        @Override
        public String getDefaultMessage(ArmrDns rule, String payload) {
            return Messages.Dns.lookupOf(payload);
        }

        @Override
        public void addPayloadExtensions(CefEvent event, String payload) {
            event.addExtension("hostname", payload);
        }
    };

    /** Never blocked lookup names */
    private final HashSet<String> alwaysAllowedLookupHosts = new HashSet<String>();

    /** Contains rules defined for specific host */
    private final Map<String, ApipDnsRuleWrapper> apipRules = new HashMap<String, ApipDnsRuleWrapper>();

    /**
     * Default rule for any network activity
     * if specific rule is not defined for lookup target.
     * Should be used only if {@link #allRules} is not empty.
     */
    private ApipDnsRuleWrapper apipWildcard;

    /** Contains all rules defined in current rule file */
    private final Set<ArmrDns> allRules = new HashSet<ArmrDns>();

    private ApipOperationHandlerMaker<String, ArmrDns> builder;
    private ApipRuleUsageAndTaintReport<ArmrDns> compilationReport;

    public ArmrDnsRuleStorage(ArmrLogger logger) {
        super(logger);

        alwaysAllowedLookupHosts.addAll(getAlwaysAllowedDNSServers());
        alwaysAllowedLookupHosts.addAll(Arrays.asList(LocalhostLabel.ALL_LABELS));
        alwaysAllowedLookupHosts.addAll(getMcHosts());

        builder = new ApipOperationHandlerMaker<String, ArmrDns>(TaintOperationHandler.IDENTITY_EXTRACTOR, logger, DNS_CEF_HANDLER);
    }

    /**
     * Adds rule.
     */
    @Override
    public boolean addRule(ArmrDns armrRule) {

        // A tainted rule with an ALLOW action is refused before anything is stored, so it never
        // reaches allRules or the builder.
        if (DataInputsArmrRuleReader.isTainted(armrRule) && armrRule.getAction().getActionType() == ArmrActionType.ALLOW) {
            logger.logRuleLinkError(armrRule,
                    "Invalid ARMR DNS rule configuration, input is not supported when action is ALLOW.");
            return false;
        }

        // Every all-targets rule merges into the single wildcard wrapper. When several apply,
        // withRule ranks them by action and severity.
        if (ArmrPrimitives.toJavaBoolean(armrRule.onAllTargets())) {
            if (apipWildcard == null) {
                apipWildcard = new ApipDnsRuleWrapper();
            }
            allRules.add(armrRule);
            builder.register(armrRule);
            apipWildcard.specification = ApipHandlerSpecification.withRule(apipWildcard.specification, armrRule, ArmrRulePriority.ACTION_AND_SEVERITY);
            return true;
        }

        // Keys are stored trimmed and lowercased so they line up with the lowercased host that
        // checkAccess looks up.
        final String lookupTarget = armrRule.getLookupTarget().toString().trim().toLowerCase();

        // IPv6 hosts are not supported yet
        if (lookupTarget.contains(":")) {
            logger.logRuleLinkError(armrRule, "IPv6 addresses are not supported yet in ARMR DNS rules");
            return false;
        }

        if (!isParameterValid(lookupTarget)) {
            logger.logRuleLinkError(armrRule, Messages.RulesValidation.invalidDnsLookupHostname(lookupTarget));
            return false;
        }

        // Several rules for the same target share one wrapper, and their specifications are
        // merged.
        ApipDnsRuleWrapper rules = apipRules.get(lookupTarget);
        if (rules == null) {
            rules = new ApipDnsRuleWrapper();
            apipRules.put(lookupTarget, rules);
        }
        allRules.add(armrRule);
        builder.register(armrRule);
        rules.specification = ApipHandlerSpecification.withRule(rules.specification, armrRule, ArmrRulePriority.ACTION_AND_SEVERITY);
        return true;
    }

    /**
     * Search for rule, applicable to given lookup host.
     * Includes rules for DNS server blocking.
     * @param lookupHost lookup host lookup target to search for
     * @return {@code true} if corresponding lookup is allowed, {@code false} if should be blocked.
     */
    public boolean checkAccess(String lookupHost) {

        // With no rules, or with a null or empty host, the lookup is allowed without consulting
        // any handler.
        if (isEmpty() || lookupHost == null || lookupHost.length() == 0) {
            return true;
        }

        // Handlers receive the host exactly as requested, not the trimmed and lowercased key, so
        // reported payloads show the original name.
        final String originalHost = lookupHost;

        // DNS lookup can be issued with or without a trailing dot
        lookupHost = StringUtils.trimSuffixCharacter(lookupHost, '.');
        // DNS lookup is not case sensitive
        lookupHost = lookupHost.toLowerCase();

        // An exact rule is checked before the always-allowed set. A rule naming localhost or a
        // nameserver still applies, but parent-domain and wildcard rules never reach those hosts.
        ApipDnsRuleWrapper rule = apipRules.get(lookupHost);
        if (rule != null) {
            return rule.dnsHandler.checkAccess(originalHost);
        }

        if (alwaysAllowedLookupHosts.contains(lookupHost)) {
            return true;
        }

        // Walks up the parent domains, and the nearest match wins. For example, "a.b.example.com"
        // tries "b.example.com", then "example.com", then "com".
        String dnsTarget = getDnsSuffix(lookupHost);
        while (dnsTarget != null) {
            ApipDnsRuleWrapper parentRule = apipRules.get(dnsTarget);
            if (parentRule != null) {
                return parentRule.dnsHandler.checkAccess(originalHost);
            }
            dnsTarget = getDnsSuffix(dnsTarget);
        }

        // The wildcard is consulted only after no exact or parent-domain rule matched.
        if (apipWildcard != null) {
            return apipWildcard.dnsHandler.checkAccess(originalHost);
        }

        return true;
    }

    @Override
    public void clear() {
        // compilationReport is assigned only in commit, so this requires a prior commit.
        compilationReport.clear();
    }

    @Override
    public boolean commit() {
        // Handlers are built only here, so checkAccess needs a prior commit. builder is released
        // afterwards, so a later addRule or commit would fail on null.
        if (apipWildcard != null) {
            compile(apipWildcard);
        }
        for (ApipDnsRuleWrapper ruleWrapper : apipRules.values()) {
            compile(ruleWrapper);
        }

        compilationReport = builder.createReport();
        compilationReport.commit();
        builder = null;
        return true;
    }

    private void compile(ApipDnsRuleWrapper rules) {
        rules.dnsHandler = builder.summonHandler(rules.specification);
    }

    /**
     * Returns the text after the first dot, or null when there is no dot. For example,
     * "example.com" gives "com", and "com" gives null.
     */
    private String getDnsSuffix(String lookupHost) {
        final int separator = lookupHost.indexOf('.');
        return separator < 0 ? null : lookupHost.substring(separator + 1);
    }

    /** Looks for DNS servers currently on system and returns list of allowed lookup names / addresses */
    @SuppressWarnings("unchecked")
    private List<String> getAlwaysAllowedDNSServers() {
        // Nameservers are read once, at construction. Later system changes are not picked up by
        // this instance.
        return ResolverConfiguration.open().nameservers();
    }

    /** Finds controller-related hosts to exclude them from blocking. */
    private Set<String> getMcHosts() {
        // Controller hosts are lowercased to match the lowercased lookup keys. The Elasticsearch
        // host is excluded only outside portal mode.
        if (Flag.getBoolean("com.obnonex.ControllerPresent")) {
            Set<String> hosts = new HashSet<String>(2);
            if (Flag.isSpecifiedByUser("com.obnonex.ControllerHost")) {
                hosts.add(Flag.getValueLowerCase("com.obnonex.ControllerHost"));
            }
            if (!ControllerModeChecker.isPortal() && Flag.isSpecifiedByUser("com.obnonex.ElasticsearchHost")) {
                hosts.add(Flag.getValueLowerCase("com.obnonex.ElasticsearchHost"));
            }
            return hosts;
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.DNS;
    }

    @Override
    public boolean isEmpty() {
        return allRules.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ArmrDnsRuleStorage)) {
            return false;
        }

        ArmrDnsRuleStorage set = (ArmrDnsRuleStorage) obj;
        // Equality and the hash depend only on the set of added rules, not on the compiled
        // handlers.
        return ObjectsUtils.equals(allRules, set.allRules);
    }

    @Override
    public int hashCode() {
        return allRules.hashCode();
    }

}
