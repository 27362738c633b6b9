/*
 * Wraps one HTTP open-redirect rule and reads its subdomain-exclusion flag, taint sources,
 * allow-or-detect mode and logging flag once at construction. Later checks therefore only read
 * fields. logEvent builds and commits a CEF event describing a redirect. Equality and hash depend
 * on the wrapped rule alone, so wrappers created for different hosts from the same rule are equal.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleWrapper;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

public class OpenRedirectRuleWrapper implements ArmrRuleWrapper {
	private final ArmrLogger logger;
	private final ArmrHttp rule;
	private final boolean excludeSubdomains;
	private final EnumSet<TaintSource> taintSources;
	private final boolean isAllowedOrDetect;
	private final boolean shouldLog;

	/*Default access*/
	OpenRedirectRuleWrapper(ArmrLogger logger,final ArmrHttp rule) {
		this.logger = logger;
		this.rule = rule;
		this.excludeSubdomains = ArmrPrimitives.toJavaBoolean(rule.getOpenRedirectConfiguration().shouldExcludeSubdomains());
		this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
		this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
		this.shouldLog = ArmrRuleReader.shouldLog(rule);
	}

	public ArmrHttp getRule() {
		return rule;
	}

	public boolean shouldExcludeSubdomains() {
		return excludeSubdomains;
	}

	public Set<TaintSource> getTaintSources() {
		return taintSources;
	}

	public boolean isAllowedOrDetect() {
		return isAllowedOrDetect;
	}

	public boolean shouldLog() {
		return shouldLog;
	}

	/**
	 * Returns at once when the rule is not set to log. Otherwise the event is built with a flag
	 * saying whether the rule is above its CEF event limit. It then gets the redirect target, the
	 * local address, the local name and the server name, followed by extensions built from the
	 * taint data. commit is the last step, after every extension is written.
	 */
	public void logEvent(String redirectLocation,TaintData[] taintData,String localIpAddress,String localName,String serverName){
		if(!shouldLog()){
			return;
		}

		CefEvent event=logger.buildRuleExecutionEvent(getRule(),Messages.Http.openRedirectTo(redirectLocation), CefEventLimits.isAboveLimit(getRule()));
		event.addExtension("redirectLocation",redirectLocation);
		event.addExtension("localIpAddress",localIpAddress);
		event.addExtension("localName",localName);
		event.addExtension("serverName",serverName);

		ArmrTaintedRuleStorage.buildExtensionsFrom(taintData).writeTo(event);

		event.commit();
	}

	@Override
	public int hashCode() {
		return rule.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof OpenRedirectRuleWrapper)) return false;

		OpenRedirectRuleWrapper rhs = (OpenRedirectRuleWrapper) o;
		return ObjectsUtils.equals(rule, rhs.rule);
	}
}
