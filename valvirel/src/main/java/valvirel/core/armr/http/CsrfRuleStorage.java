package valvirel.core.armr.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrSingleRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.Extensions;
import valvirel.core.utils.DomainNameUtils;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.URIUtils;

/**
 * The CSRF rule with the same-origin algorithm. Its URIs (every URI when it names none) are
 * checked; requests from the hosts of its "hosts" option always pass.
 */
@Inaccessible
public final class CsrfRuleStorage extends ArmrSingleRuleStorage<ArmrHttp> {

    private static final String HOSTS_KEY = "hosts";

    private final UriPatternTable<ArmrHttp> uris = new UriPatternTable<ArmrHttp>();
    private final List<String> allowedHosts = new ArrayList<String>();

    CsrfRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    protected String ruleDuplicateMessage() {
        return Messages.RulesValidation.DUPLICATE_HTTP_CSRF;
    }

    @Override
    public boolean addRule(ArmrHttp rule) {
        List<String> hosts = new ArrayList<String>();
        ArmrObjectIterator options = rule.getCsrfConfiguration().getConfigMap().getObjectIterator();
        while (options.hasNext() == ArmrBoolean.TRUE) {
            ArmrNamedValue option = (ArmrNamedValue) options.next();
            if (HOSTS_KEY.equals(option.getName().toString())) {
                ArmrList values = option.getArmrObject() instanceof ArmrList ? (ArmrList) option.getArmrObject()
                        : ArmrPrimitives.newArmrList(option.getArmrObject());
                for (String host : ArmrRuleReader.toStringArray(values)) {
                    if (!NetworkUtils.isValidDomainName(host) && !NetworkUtils.isValidIPv4Address(host)) {
                        logger.logRuleLinkError(rule, Messages.RulesValidation.httpCsrfInvalidHost(host));
                        return false;
                    }
                    hosts.add(host);
                }
            }
        }
        String[] paths = ArmrRuleReader.toStringArray(rule.getUriValues());
        for (String path : paths) {
            if (!path.startsWith("/") && !path.startsWith(URIUtils.ARMR_WILDCARD)) {
                logger.logRuleLinkError(rule, Messages.RulesValidation.httpCsrfInvalidPath(path));
                return false;
            }
        }
        if (!super.addRule(rule)) {
            return false;
        }
        allowedHosts.addAll(hosts);
        for (String path : paths.length == 0 ? new String[] { URIUtils.ARMR_WILDCARD } : paths) {
            uris.put(path, rule);
        }
        return true;
    }

    public boolean shouldValidateUri(String uri) {
        return uris.get(uri) != null;
    }

    public boolean hasAlwaysAllowedHosts() {
        return !allowedHosts.isEmpty();
    }

    /**
     * @param source an Origin or Referer header (a URL)
     */
    public boolean isAllowedHost(String source) {
        for (String host : allowedHosts) {
            if (DomainNameUtils.isUrlInDomain(source, host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs a failed check with the source and target headers read, when the rule logs.
     */
    public void logEvent(String msg, String[] sources, String[] targets) {
        if (!ArmrRuleReader.shouldLog(armrRule)) {
            return;
        }
        CefEvent event = logger.buildRuleExecutionEvent(armrRule, msg, CefEventLimits.isAboveLimit(armrRule));
        event.addExtension(Extensions.HTTP_HEADERS_ORIGIN, join(sources));
        event.addExtension(Extensions.HTTP_HEADERS_TARGET, join(targets));
        event.commit();
    }

    private static String join(String[] headers) {
        List<String> present = new ArrayList<String>();
        if (headers != null) {
            for (String header : headers) {
                if (header != null) {
                    present.add(header);
                }
            }
        }
        return present.isEmpty() ? null : StringUtils.join(present, ",");
    }

    /**
     * Whether a request that failed the check still goes on (allow or detect).
     */
    public boolean isAllowed() {
        return ArmrRuleReader.isAllowedOrDetect(armrRule);
    }

    @Override
    public void clearRules() {
        super.clearRules();
        uris.clear();
        allowedHosts.clear();
    }
}
