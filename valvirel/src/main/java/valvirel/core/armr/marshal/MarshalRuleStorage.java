package valvirel.core.armr.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.java.ArmrPrimitives;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRules;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.security.xml.DTD;
import valvirel.core.security.xml.Entity;
import valvirel.core.security.xml.Externable;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;

/**
 * Holds at most one allow and at most one protect/detect marshal rule for external XML entities.
 */
public class MarshalRuleStorage extends ArmrBoundedRuleStorage<ArmrMarshal>
{
	private static final String DTD_FILE_SUFFIX = ".dtd";
	/**
	 * Kept as a long so comparisons with refCount and expansionLength stay in long arithmetic.
	 */
	private static final long ZERO = 0;

	private static final String ANY_URI = URIUtils.ARMR_WILDCARD;
	/**
	 * Marks a limit as not configured. getConfigured*Limit return it only for rules that are
	 * neither protect nor detect.
	 */
	private static final int UNDEFINED_LIMIT = -1;

	private static final String FILE_PROTOCOL = "file";

	private static final Set<String> EMPTY_URI_SET = Collections.emptySet();
	private static final Set<String> ANY_URI_SET = Collections.singleton(ANY_URI);
	/**
	 * A host equal to one of these domains, or a subdomain of one, is trustable and bypasses the
	 * XXE rules.
	 */
	private static final Set<String> TRUSTED_DOMAINS = new HashSet<>(Arrays.asList("jboss.org", "bea.com", "sun.com",
	                                                                               "apache.org", "oracle.com", "ibm.com",
	                                                                               "microsoft.com", "redhat.com",
	                                                                               "xml.org"));

	private static final String UNDEFINED_MESSAGE = "UNDEFINED";
	private static final String DEFAULT_MESSAGE = "An XML payload has been detected that requires attention";

	private ArmrMarshal protectDetectXXERule;
	private ArmrMarshal allowXXERule;

	public MarshalRuleStorage(ArmrLogger logger)
	{
		super(logger);
	}

	public boolean hasXXEConfiguration()
	{
		return this.hasProtectDetectXXERule() || this.hasAllowXXERule();
	}

	private boolean hasProtectDetectXXERule()
	{
		return this.protectDetectXXERule != null;
	}

	private boolean hasAllowXXERule()
	{
		return this.allowXXERule != null;
	}

	/**
	 * Checks run in this order: external source, trustable URI, allow URIs, then protect/detect
	 * URIs. When a URI matches both rules, the allow rule wins. Returns null when no rule applies.
	 */
	public ArmrMarshal getXXERuleForExternable(Externable value)
	{
		if (!this.hasAllowXXERule() && !this.hasProtectDetectXXERule())
		{
			return null;
		}

		// Internal entities never get a rule.
		if (!value.getSource().isExternal())
		{
			return null;
		}

		final String uri = value.getSource().getUri();

		// A trustable URI returns null even when a rule lists it explicitly.
		if (isTrustableURI(uri))
		{
			return null;
		}

		//Check if allowed, or protected/detected
		final Set<String> allowedUris = getConfiguredUris(this.allowXXERule);

		// For example, if allow lists "a" and protect/detect lists no URIs (which means any), then
		// "a" gets the allow rule and "b" gets the protect/detect rule.
		if (!allowedUris.contains(ANY_URI) && !allowedUris.contains(uri))
		{
			final Set<String> specifiedUris = getConfiguredUris(this.protectDetectXXERule);

			if (!specifiedUris.contains(ANY_URI) && !specifiedUris.contains(uri))
			{
				return null;
			}

			return this.protectDetectXXERule;
		}

		return this.allowXXERule;
	}

	/**
	 * Method called to perform detection for circularity in XML document. If detected, then the rule associated with
	 * 'detect' action will be returned.
	 *
	 * @param dtd    the internal DTD for the document.
	 * @param entity the Entity which potentially contains a circular reference
	 * @return valid ArmrMarshal if rule with 'detect' action exists and detection fired, null otherwise
	 */
	public ArmrMarshal getXXERuleForCircularEntity(DTD dtd, Entity entity)
	{
		if (!this.hasProtectDetectXXERule())
		{
			return null;
		}

		if (dtd.isCircularEntity(entity))
		{
			return this.protectDetectXXERule;
		}

		return null;
	}

	/**
	 * Method called to detect whether a specific reference for a specific entity within an XML document has been
	 * resolved an excessive number of times. If detected, then the rule associated with 'detect' action will be
	 * returned.
	 *
	 * @param refCount the number of times the specific reference for the specific entity has been resolved.
	 * @return valid ArmrMarshal if rule with 'detect' action exists and detection fired, null otherwise
	 */
	public ArmrMarshal getXXERuleForRefCount(final long refCount)
	{
		if (!this.hasProtectDetectXXERule())
		{
			return null;
		}

		//Case where document has not yet resolved references, so just get-out Fast
		if (refCount <= ZERO)
		{
			return null;
		}

		final long referenceLimit = getConfiguredReferenceLimit(this.protectDetectXXERule);

		//If referenceLimit is configured as being undefined, detection is disabled
		if (referenceLimit > UNDEFINED_LIMIT && refCount > referenceLimit)
		{
			//refCount has exceeded configured reference-limit
			return this.protectDetectXXERule;
		}

		return null;
	}

	/**
	 * Method called to detect whether the total length of expanded entity values within an XML document has been
	 * resolved at a size that is excessive. If detected, then the rule associated with 'detect' action will be
	 * returned.
	 *
	 * @param expansionLength the total length of expanded entity values within an XML document.
	 * @return valid ArmrMarshal if rule with 'detect' action exists and detection fired, null otherwise
	 */
	public ArmrMarshal getXXERuleForExpansionLength(final long expansionLength)
	{
		if (!this.hasProtectDetectXXERule())
		{
			return null;
		}

		//Case where document has not resolved any references, so just return
		if (expansionLength <= ZERO)
		{
			return null;
		}

		final long referenceExpansionLimit = getConfiguredExpansionLimit(this.protectDetectXXERule);

		// If referenceExpansionLimit is configured as being undefined, detection is disabled
		if (referenceExpansionLimit > UNDEFINED_LIMIT && expansionLength > referenceExpansionLimit)
		{
			// expansionLength has exceeded configured reference-expansion-limit
			return this.protectDetectXXERule;
		}

		return null;
	}

	@Override
	public ArmrRuleType getRuleType()
	{
		return ArmrRuleType.MARSHAL;
	}

	@Override
	public void clear()
	{
		if (this.hasProtectDetectXXERule())
		{
			// Resets the event limits kept for the rule before the rule is dropped.
			CefEventLimits.clear(this.protectDetectXXERule);

			this.protectDetectXXERule = null;
		}

		if (this.hasAllowXXERule())
		{
			CefEventLimits.clear(this.allowXXERule);

			this.allowXXERule = null;
		}
	}

	@Override
	public boolean commit()
	{
		if (this.hasProtectDetectXXERule())
		{
			this.logger.logRuleLink(this.protectDetectXXERule);
		}

		if (this.hasAllowXXERule())
		{
			this.logger.logRuleLink(this.allowXXERule);
		}

		return true;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (!(o instanceof MarshalRuleStorage))
		{
			return false;
		}

		final MarshalRuleStorage that = (MarshalRuleStorage) o;

		if (!ObjectsUtils.equals(this.protectDetectXXERule, that.protectDetectXXERule))
		{
			return false;
		}

		return ObjectsUtils.equals(this.allowXXERule, that.allowXXERule);

	}

	@Override
	public int hashCode()
	{
		return ObjectsUtils.hash(this.protectDetectXXERule, this.allowXXERule);
	}

	@Override
	public boolean isEmpty()
	{
		return this.protectDetectXXERule == null && this.allowXXERule == null;
	}

	@Override
	public boolean addRule(final ArmrMarshal rule)
	{
		// Returns false and stores nothing for a rule without an external XML entity config.
		final ExternalXmlEntityConfig externalXmlEntityConfig = rule.getExternalXmlEntityConfig();

		if (externalXmlEntityConfig != null)
		{
			final boolean ruleIsAllowed = ArmrRuleReader.isAllowed(rule.getAction().getActionType());

			if (ruleIsAllowed)
			{
				// Only one allow rule is accepted. A second one is rejected and the first is kept.
				if (this.hasAllowXXERule())
				{
					this.logger.logRuleLinkError(rule, "Rule duplicate, attempted to add another Marshal rule with an " +
							"action of allow");
					return false;
				}

				if (ArmrRuleReader.armrListSizeIsZero(externalXmlEntityConfig.getUris()))
				{
					this.logger.logRuleLinkError(rule, "Rule misconfiguration, rule should define at least one 'uri' " +
							"which is allowed");
					return false;
				}

				// An allow rule may not carry a positive reference-limit or
				// reference-expansion-limit.
				if (ArmrRuleReader.armrIntegerGreaterThanZero(externalXmlEntityConfig.getReferenceLimit())
						|| ArmrRuleReader.armrIntegerGreaterThanZero(externalXmlEntityConfig.getReferenceExpansionLimit()))
				{
					this.logger.logRuleLinkError(rule, "Rule misconfiguration, do not add 'reference-limit' or 'reference-" +
							"expansion-limit' configuration to Marshal rule with an action of allow");
					return false;
				}
			}
			else
			{
				if (this.hasProtectDetectXXERule())
				{
					this.logger.logRuleLinkError(rule, "Rule duplicate, attempted to add another Marshal rule with an action " +
							"of protect/detect");
					return false;
				}

				// A protect/detect rule may not list URIs, because it covers every external URI.
				if (ArmrRuleReader.armrListSizeGreaterThanZero(externalXmlEntityConfig.getUris()))
				{
					this.logger.logRuleLinkError(rule, "Rule misconfiguration, do not add 'uri' configuration to Marshal " +
							"rule with an action of protect/detect");
					return false;
				}
			}

			// The rule is stored only if at least one of uris, reference-limit or
			// reference-expansion-limit passes its greater-than-or-equal-to-zero check. Otherwise
			// the method returns false.
			if (ArmrRuleReader.armrListSizeGreaterThanOrEqualToZero(externalXmlEntityConfig.getUris()) ||
					ArmrRuleReader.armrIntegerGreaterThanOrEqualToZero(externalXmlEntityConfig.getReferenceLimit()) ||
					ArmrRuleReader.armrIntegerGreaterThanOrEqualToZero(externalXmlEntityConfig.getReferenceExpansionLimit()))
			{
				if (ruleHasProtectOrDetectAction(rule))
				{
					this.protectDetectXXERule = rule;
				}
				else if (ruleIsAllowed)
				{
					this.allowXXERule = rule;
				}
				else
				{
					// An action that is neither allow nor protect/detect is never stored.
					return false;
				}

				return true;
			}
		}

		return false;
	}

	public void log(ArmrMarshal rule, String reason, String payload)
	{
		// Logging is decided per rule, so nothing is built for rules that should not log.
		if (!ArmrRuleReader.shouldLog(rule))
		{
			return;
		}

		final CefEvent event = this.logger.buildRuleExecutionEvent(rule, DEFAULT_MESSAGE, CefEventLimits.isAboveLimit
				(rule));

		event.addExtension("reason", reason);
		event.addExtension("payload", payload);

		final ThreadEvent requestEvent = ServletServiceEvent.getCurrentEvent();

		// The local address and port are added only while a servlet request event is current.
		if (requestEvent != null)
		{
			//localIpAddress
			event.addExtension("localIpAddress",
			                   ServletServiceEvent.getCurrentRequestLocalAddress(requestEvent));

			//localPort
			event.addExtension("localPort",
			                   ServletServiceEvent.getCurrentRequestLocalPort(requestEvent));
		}

		event.commit();
	}

	public static MarshalRuleStorage getRuleStorage()
	{
		return (MarshalRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.MARSHAL);
	}

	public static boolean isExternalXmlEnabled()
	{
		final MarshalRuleStorage ruleStorage = getRuleStorage();

		// False when no marshal storage is registered or when it holds no XXE rule.
		return ruleStorage != null && ruleStorage.hasXXEConfiguration();
	}

	/**
	 * A null rule yields an empty set. A rule without URIs yields the wildcard set for
	 * protect/detect and an empty set otherwise.
	 */
	private static Set<String> getConfiguredUris(ArmrMarshal rule)
	{
		if (rule == null)
		{
			return EMPTY_URI_SET;
		}

		final ArmrList uris = rule.getExternalXmlEntityConfig().getUris();

		if (!ArmrRuleReader.armrListSizeGreaterThanZero(uris))
		{
			return ruleHasProtectOrDetectAction(rule) ? ANY_URI_SET : EMPTY_URI_SET;
		}

		final Set<String> specifiedUris = new HashSet<>();
		final ArmrObjectIterator iterator = uris.getObjectIterator();

		while (iterator.hasNext() == ArmrBoolean.TRUE)
		{
			specifiedUris.add(iterator.next().toString());
		}

		return specifiedUris;
	}

	public static String getConfiguredRefLimitMessage(ArmrMarshal rule)
	{
		final long refLimit = getConfiguredReferenceLimit(rule);

		// A protect/detect rule without a positive limit reports "0", not UNDEFINED.
		if (refLimit == UNDEFINED_LIMIT)
		{
			return UNDEFINED_MESSAGE;
		}

		return String.valueOf(refLimit);
	}

	public static String getConfiguredRefExpansionLimitMessage(ArmrMarshal rule)
	{
		final long refExpansionLimit = getConfiguredExpansionLimit(rule);

		if (refExpansionLimit == UNDEFINED_LIMIT)
		{
			return UNDEFINED_MESSAGE;
		}

		return String.valueOf(refExpansionLimit);
	}

	/**
	 * Access method to check action type of 'protect' or 'detect'.
	 *
	 * @param rule - input ArmrMarshal
	 * @return true if rule has 'protect' or 'detect' action, false otherwise
	 */
	private static boolean ruleHasProtectOrDetectAction(ArmrMarshal rule)
	{
		if (rule == null)
		{
			return false;
		}

		final ArmrActionType actionType = rule.getAction().getActionType();

		return ArmrActionType.PROTECT.equals(actionType) || ArmrActionType.DETECT.equals(actionType);
	}

	/**
	 * Access method to retrieve configured reference-limit for a given Marshal rule.  If no positive reference-limit
	 * is configured, returned value is {@link #ZERO} for 'protect'/'detect' rules and {@link #UNDEFINED_LIMIT}
	 * otherwise, the latter disabling reference-limit detection.
	 *
	 * @param rule the ArmrMarshal from which to extract the configured reference-limit
	 * @return long representing the reference-limit.
	 */
	private static long getConfiguredReferenceLimit(ArmrMarshal rule)
	{
		final ArmrInteger referenceLimit = rule.getExternalXmlEntityConfig().getReferenceLimit();

		if (!ArmrRuleReader.armrIntegerGreaterThanZero(referenceLimit))
		{
			return ruleHasProtectOrDetectAction(rule) ? ZERO : UNDEFINED_LIMIT;
		}

		// The int value is widened to long for the comparisons above.
		return ArmrPrimitives.toJavaInt(referenceLimit);
	}

	/**
	 * Access method to retrieve configured reference-expansion-limit for a given Marshal rule.  If no positive
	 * reference-expansion-limit is configured, returned value is {@link #ZERO} for 'protect'/'detect' rules and
	 * {@link #UNDEFINED_LIMIT} otherwise, the latter disabling reference-expansion-limit detection.
	 *
	 * @param rule the ArmrMarshal from which to extract the configured reference-expansion-limit
	 * @return long representing the reference-expansion-limit.
	 */
	private static long getConfiguredExpansionLimit(ArmrMarshal rule)
	{
		final ArmrInteger referenceExpansionLimit = rule.getExternalXmlEntityConfig().getReferenceExpansionLimit();

		if (!ArmrRuleReader.armrIntegerGreaterThanZero(referenceExpansionLimit))
		{
			return ruleHasProtectOrDetectAction(rule) ? ZERO : UNDEFINED_LIMIT;
		}

		return ArmrPrimitives.toJavaInt(referenceExpansionLimit);
	}

	/**
	 * Check whether a given String is a trustable URI.  A trustable URI is considered to be a key with <i>.dtd</i> file
	 * suffix, which is on the <i>file</i> protocol (or a null protocol).  All other schemes are not considered to be
	 * trustable.  See {@link #isDTDFile(URI)} for specifics.
	 * <p/>
	 * In addition, any URI whose host belongs to one of the {@link #TRUSTED_DOMAINS} is considered trustable.  See
	 * {@link #isSafeDomain(URI)} for specifics.
	 *
	 * @param uriString the String instance which represents uri to be checked
	 * @return true if URI is trustable, false otherwise
	 */
	private static boolean isTrustableURI(final String uriString)
	{
		// Any failure is caught and treated as not trustable, including invalid URI syntax or a
		// URI with no host reaching isSafeDomain. The entity then goes on to rule matching.
		try
		{
			URI uri = URI.create(uriString);
			return isDTDFile(uri) || isSafeDomain(uri);
		}
		catch (Throwable ignored)
		{
		}

		return false;
	}

	/**
	 * Check whether a URI is a DTD file URI.  Protocol is checked and .dtd file suffix is checked for in uri path.  A
	 * DTD uri is considered to be a key with <i>.dtd</i> file suffix, which is on the <i>file</i> protocol (or a null
	 * protocol).  All other schemes are not considered to be trustable DTD URIs.
	 *
	 * @param uri the URI to be checked
	 * @return true if the URI is considered to be a DTD file URI, false otherwise
	 */
	static boolean isDTDFile(URI uri)
	{
		final String scheme = uri.getScheme();

		//Null scheme is OK
		if (scheme != null && !FILE_PROTOCOL.equalsIgnoreCase(scheme))
		{
			//Any other scheme is not OK
			return false;
		}

		final String path = uri.getPath();

		if (path == null)
		{
			return false;
		}

		// The suffix check is case-sensitive, so ".DTD" does not match.
		return path.endsWith(DTD_FILE_SUFFIX);
	}

	/**
	 * Convenience method for {@link #isSafeDomain(String)}.
	 *
	 * @param uri URI instance which represents uri to be checked
	 * @return true if host is a safe domain, false otherwise
	 */
	private static boolean isSafeDomain(URI uri)
	{
		return isSafeDomain(uri.getHost());
	}

	/**
	 * Method checks to see whether a given host name is a safe domain.
	 *
	 * @param host String containing a hostname
	 * @return true if the hostname represents a safe domain, false otherwise.
	 */
	static boolean isSafeDomain(String host)
	{
		for (String trustedDomain : TRUSTED_DOMAINS)
		{
			// Match the domain itself or one of its subdomains only
			if (host.equals(trustedDomain) || host.endsWith("." + trustedDomain))
			{
				return true;
			}
		}

		return false;
	}
}
