package valvirel.core.servlet;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.http.OpenRedirectRuleWrapper;
import valvirel.core.armr.http.OpenRedirectStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.tainting.TaintData;

/**
 * The open redirect rules, applied to a tainted redirect location. A location of a host other
 * than the requested one is checked against the rule of that host, or of a parent domain whose
 * rule does not exclude subdomains, or else the rule for any host; a relative location stays on
 * the requested host.
 */
@Inaccessible
class RedirectHandle {

    private static OpenRedirectStorage getStorage() {
        HttpRuleStorage httpRules = ArmrRules.getRulesFor(ArmrRuleType.HTTP);
        return httpRules == null ? null : httpRules.getOpenRedirectStorage();
    }

    boolean isRuleEnabled() {
        OpenRedirectStorage storage = getStorage();
        return storage != null && !storage.isEmpty();
    }

    /**
     * Logs the redirect when its rule applies and logs.
     *
     * @return true when the redirect is to be dropped
     */
    boolean isRedirectAttack(Object response, String location) {
        String host = getHost(location);
        OpenRedirectStorage storage = getStorage();
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (host == null || storage == null || host.equalsIgnoreCase(ServletServiceEvent.getCurrentServerName(event))) {
            return false;
        }
        OpenRedirectRuleWrapper rule = getRuleWrapper(storage, host);
        if (rule == null || !TaintData.isTaintedWithAnyOfTaintSources(location, rule.getTaintSources())) {
            return false;
        }
        rule.logEvent(location, TaintData.getTaintData(location, rule.getTaintSources()),
                ServletServiceEvent.getCurrentRequestLocalAddress(event),
                ServletServiceEvent.getCurrentLocalName(event), ServletServiceEvent.getCurrentServerName(event));
        return !rule.isAllowedOrDetect();
    }

    private static OpenRedirectRuleWrapper getRuleWrapper(OpenRedirectStorage storage, String host) {
        OpenRedirectRuleWrapper anyHost = storage.getRuleWrapper("");
        OpenRedirectRuleWrapper rule = storage.getRuleWrapper(host);
        for (int dot = host.indexOf('.'); rule == anyHost && dot >= 0; dot = host.indexOf('.', dot + 1)) {
            OpenRedirectRuleWrapper parent = storage.getRuleWrapper(host.substring(dot + 1));
            if (parent != anyHost && !parent.shouldExcludeSubdomains()) {
                rule = parent;
            }
        }
        return rule;
    }

    /**
     * The host of an absolute ("scheme://host...") or scheme-relative ("//host...") location,
     * else null.
     */
    static String getHost(String location) {
        String url = location.trim().replace('\\', '/');
        int start = url.startsWith("//") ? 2 : -1;
        int scheme = url.indexOf("://");
        if (start < 0 && scheme > 0 && url.substring(0, scheme).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            start = scheme + 3;
        }
        if (start < 0) {
            return null;
        }
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String authority = url.substring(start, end);
        authority = authority.substring(authority.lastIndexOf('@') + 1).toLowerCase();
        int close = authority.startsWith("[") ? authority.indexOf(']') + 1 : 0;
        int colon = authority.indexOf(':', close);
        return colon < 0 ? authority : authority.substring(0, colon);
    }
}
