package valvirel.core.armr.dns;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;

@Inaccessible
public class DNSLookupBackend {

    /**
     * No state is held. The policy is fetched on each lookup, so whatever DNS rules are currently
     * registered apply.
     */
    public static DNSLookupBackend getBackend() {
        return new DNSLookupBackend();
    }

    private DNSLookupBackend() {
    }

    /** Checks if given DNS lookup is allowed by current policy */
    public boolean isLookupAllowed(String hostname) {
        ArmrDnsRuleStorage rules = (ArmrDnsRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.DNS);

        // no DNS rules loaded: allow the lookup
        if (rules == null) {
            return true;
        }

        return rules.checkAccess(hostname);
    }
}
