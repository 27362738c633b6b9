/*
 * Indexes open-redirect rules by host in an FQDN lookup table; a reserved key holds the one
 * catch-all rule whose host list is empty. A lookup tries the host's entry first and falls back to
 * the catch-all. Each accepted rule adds its taint sources to a shared set. commit enables
 * tainting for those sources through Environment, and clear disables them before emptying both the
 * set and the table.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.HashSet;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.cache.FqdnLookupTable;
import valvirel.core.env.Environment;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public class OpenRedirectStorage extends ArmrTaintedRuleStorage<ArmrHttp> {
	/**
	 * Key reserved for the single rule that lists no hosts.
	 */
	private static final String ANY_HOST="";
	private final FqdnLookupTable<OpenRedirectRuleWrapper> domainRules;

	public OpenRedirectStorage(ArmrLogger logger) {
		super(logger);
		this.domainRules=new FqdnLookupTable<>();
	}

	/**
	 * Returns null when the host has no entry and no catch-all rule exists.
	 */
	public OpenRedirectRuleWrapper getRuleWrapper(String host){
		OpenRedirectRuleWrapper value=domainRules.get(host);
		if(value!=null){
			return value;
		}
		return domainRules.get(ANY_HOST);
	}

	@Override
	public boolean isEmpty() {
		return domainRules.isEmpty();
	}

	@Override
	public boolean addRule(ArmrHttp rule) {
		ArmrList openRedirectHosts=rule.getOpenRedirectConfiguration().getHosts();
		if(ArmrPrimitives.toJavaBoolean(openRedirectHosts.isEmpty())) {
			if (domainRules.get(ANY_HOST) != null) {
				logger.logRuleLinkError(rule, "Rule duplicate, only one Redirect rule is allowed");
				return false;
			}

			domainRules.put(ANY_HOST, new OpenRedirectRuleWrapper(logger, rule));
		}else{
			ArmrObjectIterator it=openRedirectHosts.getObjectIterator();
			HashSet<String> toAdd=new HashSet<>();
			while(ArmrPrimitives.toJavaBoolean(it.hasNext())){
				String host=it.next().toString();
				if (domainRules.get(host) != null) {
					logger.logRuleLinkError(rule, Messages.RulesValidation.duplicateOpenRedirectRule(host));
					return false;
				}
				toAdd.add(host);
			}

			for(String host:toAdd){
				domainRules.put(host,new OpenRedirectRuleWrapper(logger,rule));
			}
		}

		// Reached only on success, since every rejection returns earlier, so only accepted rules
		// contribute taint sources.
		configuredTaintSources.addAll(ArmrRuleReader.createTaintSources(rule.getDataInputs()));

		return true;
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ArmrRuleType.HTTP;
	}

	@Override
	public void clear() {
		// Tainting is disabled for the collected sources before the set is cleared; in the other
		// order nothing would be disabled.
		Environment environment=Environment.getEnvironment();
		environment.setTaintingDisabled(configuredTaintSources);

		configuredTaintSources.clear();
		domainRules.clear();
	}

	@Override
	public boolean commit() {
		// An empty storage returns false and leaves tainting untouched.
		if(isEmpty()){
			return false;
		}

		Environment environment=Environment.getEnvironment();
		environment.setTaintingEnabled(configuredTaintSources);
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof OpenRedirectStorage)) return false;

		OpenRedirectStorage rhs = (OpenRedirectStorage) o;
		return ObjectsUtils.equals(domainRules, rhs.domainRules);
	}

	@Override
	public int hashCode() {
		return ObjectsUtils.hash(domainRules);
	}
}
