/*
 * Stores library rules under path patterns in a lookup tree and decides whether the library at a
 * full path may be loaded. addRule files each rule under every pattern in its library list. When
 * patterns collide, the rule priority check decides which rule the pattern keeps. commit must run
 * after the last addRule and before checkAccess, because it gives each node a handler from the
 * shared maker. A path that matches no pattern is granted, unless an allow-or-detect rule was
 * added; then a high-severity event is logged and access is denied.
 */
package valvirel.core.armr.library;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.library.ArmrLibrary;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.filesystem.FileLookupTree;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.armr.handler.OperationHandlerMaker;
import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.logging.ExtensionContainer;

public class LibraryRuleStorage extends ArmrBoundedRuleStorage<ArmrLibrary>
{
	/**
	 * Builds the default message as the rule's action followed by the path in brackets, for
	 * example "<action> [/opt/lib/x.jar]", and adds the path as the "path" extension.
	 */
	private static final CefPayloadHandler<ArmrLibrary, String> LIBRARY_CEF_HANDLER
			= new CefPayloadHandler<ArmrLibrary, String>()
	{
		@Override
		public String getDefaultMessage(ArmrLibrary rule, String path)
		{
			return String.format("%s [%s]", rule.getAction(), path);
		}


		@Override
		public void addPayloadExtensions(CefEvent event, String path)
		{
			event.addExtension("path", path);
		}
	};

	private final FileLookupTree<LibraryRuleNode> ruleSet = new FileLookupTree<LibraryRuleNode>();
	private final OperationHandlerMaker<ArmrLibrary, String> maker;

	private RuleUsageReport<ArmrLibrary> ruleUsageReport;

	private final Set<ArmrLibrary> rulesInStorage = new HashSet<>();
	/**
	 * Set once any allow-or-detect rule is added, which turns the handling of unmatched paths from
	 * allow-all into whitelist-only.
	 */
	private boolean hasAllowRules;

	private final String armrVersion;

	public LibraryRuleStorage(ArmrLogger logger, ArmrVersion version)
	{
		super(logger);

		this.armrVersion = version.toString();

		this.maker = new OperationHandlerMaker<>(logger, LIBRARY_CEF_HANDLER);
	}

	public boolean checkAccess(String fullPath)
	{
		final LibraryRuleNode node = this.ruleSet.lookup(fullPath);

		if (node != null)
		{
			// The handler is assigned in commit, so a node added after the last commit has none
			// yet.
			return node.handler.checkAccess(fullPath, ExtensionContainer.EMPTY);
		}
		else if (!this.hasAllowRules)
		{
			return true;
		}
		else
		{
			final String appName = "internal mod";
			final String message = fullPath + " is not on the whitelist";

			final CefEvent event = new CefEvent(appName, this.armrVersion, message, CefEventType.EXECUTE_RULE,
			                                    CefSeverity.HIGH);

			event.addExtension("act", ArmrActionType.PROTECT.getName().toString());
			event.addExtension("path", fullPath);

			event.commit();

			return false;
		}
	}

	@Override
	public boolean addRule(final ArmrLibrary rule)
	{
		for (final String path : ArmrRuleReader.toStringArray(rule.getLibraryList()))
		{
			final FileLookupTree.Node<LibraryRuleNode> lookupNode = this.ruleSet.getNodeForPattern(path);
			final LibraryRuleNode lookupData = lookupNode.getValue();

			// The first rule for a pattern claims the node; a later rule replaces it only when
			// hasHigerPriority(stored, new) holds under the action-and-severity ordering.
			if (lookupData == null)
			{
				final LibraryRuleNode node = new LibraryRuleNode();

				node.rule = rule;
				lookupNode.setValue(node);
			}
			else if (ArmrRulePriority.ACTION_AND_SEVERITY.hasHigerPriority(lookupNode.getValue().rule, rule))
			{
				lookupNode.getValue().rule = rule;
			}
		}

		// Registration happens even when the rule lost every pattern, so the maker and the usage
		// report still see each added rule.
		this.maker.register(rule);
		this.rulesInStorage.add(rule);

		if (ArmrRuleReader.isAllowedOrDetect(rule))
		{
			this.hasAllowRules = true;
		}

		return true;
	}

	@Override
	public boolean isEmpty()
	{
		return this.rulesInStorage.isEmpty();
	}

	@Override
	public ArmrRuleType getRuleType()
	{
		return ArmrRuleType.LIBRARY;
	}

	@Override
	public boolean commit()
	{
		// Every valued node gets a handler built from its winning rule, and one maker serves all
		// nodes.
		for (final FileLookupTree.Node<LibraryRuleNode> node : this.ruleSet.getAllNodesWithValues())
		{
			node.getValue().handler = this.maker.summonHandler(node.getValue().rule);
		}

		this.ruleUsageReport = this.maker.createReport();
		this.ruleUsageReport.commit();

		return true;
	}

	@Override
	public void clear()
	{
		this.ruleUsageReport.clear();

		// Only the node values are nulled, so later lookups find nodes without data until rules
		// are added again.
		for (final FileLookupTree.Node<LibraryRuleNode> node : this.ruleSet.getAllNodesWithValues())
		{
			node.setValue(null);
		}

		this.hasAllowRules = false;
		this.rulesInStorage.clear();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof LibraryRuleStorage))
		{
			return false;
		}

		final LibraryRuleStorage that = (LibraryRuleStorage) o;

		// Equality and hash depend only on the set of added rules, not on the tree or the
		// handlers.
		return this.rulesInStorage.equals(that.rulesInStorage);

	}

	@Override
	public int hashCode()
	{
		return this.rulesInStorage.hashCode();
	}
}
