/*
 * Stores each rule under every file-path pattern it declares in a lookup tree, then answers access
 * checks by finding the tree node for a payload's path. Each addRule call registers the rule with
 * the handler maker and merges it into the node for each pattern. commit then asks the maker for a
 * handler per node, logs the usage report and drops the maker, so every addRule call has to come
 * before commit. Checks read the handlers that commit assigns. On hosts compatible with Windows,
 * paths are upper-cased both when stored and when looked up, so matching ignores case there.
 */
package valvirel.core.armr.filesystem;

import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleCheckResult;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.recompiler.OSInfo;

public final class FilesystemRulesWithAPIProtect<PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule
		& ArmrApiFilterRule>
{
	/**
	 * Supplies the path string that is looked up in the tree for a payload.
	 */
	public interface PayloadPathExtractor<PAYLOAD>
	{
		String getFilePath(PAYLOAD payload);
	}

	/**
	 * Used when the payload is itself the path string.
	 */
	public static final PayloadPathExtractor<String> IDENTITY_PATH_EXTRACTOR = new PayloadPathExtractor<String>()
			{
				public String getFilePath(String payload)
				{
					return payload;
				}
			};

	/**
	 * For String payloads, the same string serves as the lookup path and as the taint string.
	 */
	public static <T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> FilesystemRulesWithAPIProtect<String, T> create(
			PathPatternReader<T> pathReader, ArmrLogger logger,
			CefPayloadHandler<T, String> baseHandler)
	{
		return create(pathReader, logger, baseHandler, IDENTITY_PATH_EXTRACTOR, TaintOperationHandler.IDENTITY_EXTRACTOR);
	}

	/**
	 * The same taint extractor goes to the maker and to this object, so handlers and
	 * hasAccessConfigured read the same string from a payload.
	 */
	public static <PAYLOAD, T extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule>
			FilesystemRulesWithAPIProtect<PAYLOAD, T> create(PathPatternReader<T> pathReader, ArmrLogger logger,
					CefPayloadHandler<T, PAYLOAD> baseHandler, PayloadPathExtractor<PAYLOAD> payloadPathExtractor,
					TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintStringExtractor)
	{
		ApipOperationHandlerMaker<PAYLOAD, T> builder = new ApipOperationHandlerMaker<PAYLOAD, T>(
				taintStringExtractor, logger, baseHandler);
		return new FilesystemRulesWithAPIProtect<>(pathReader, builder, payloadPathExtractor, taintStringExtractor);
	}

	/**
	 * Each node that holds a value collects the rules whose patterns map to that node.
	 */
	private final FileLookupTree<FsApiNode<PAYLOAD, T>> ruleTree = new FileLookupTree<FsApiNode<PAYLOAD, T>>();

	/**
	 * Not final because commit sets it to null once handlers are built.
	 */
	private ApipOperationHandlerMaker<PAYLOAD, T> builder;
	/**
	 * Only assigned in commit, so clearRules needs commit to have run first.
	 */
	private ApipRuleUsageAndTaintReport<T> compileReport;

	private final PathPatternReader<T> pathReader;
	private final PayloadPathExtractor<PAYLOAD> payloadPathExtractor;
	private final TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintStringExtractor;

	private FilesystemRulesWithAPIProtect(PathPatternReader<T> pathReader,
			ApipOperationHandlerMaker<PAYLOAD, T> builder, PayloadPathExtractor<PAYLOAD> payloadPathExtractor,
			TaintOperationHandler.TaintStringExtractor<PAYLOAD> taintStringExtractor)
	{
		this.pathReader = pathReader;
		this.builder = builder;
		this.payloadPathExtractor = payloadPathExtractor;
		this.taintStringExtractor = taintStringExtractor;
	}

	public void addRule(T rule)
	{
		builder.register(rule);

		// Decided once per rule; getNodeFor applies the same folding, so stored patterns and
		// looked-up paths stay in the same case.
		boolean toUpper = OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS);

		for(String filePath : pathReader.getPathPatterns(rule))
		{
			if(toUpper)
				filePath = filePath.toUpperCase();
			// A rule with several patterns is stored in several nodes, and a node can hold several
			// rules.
			addRuleAt(filePath, rule);
		}
	}

	public void commit()
	{
		// Only nodes that hold a value get a handler, built from the spec merged for that node.
		for(FileLookupTree.Node<FsApiNode<PAYLOAD, T>> node : ruleTree.getAllNodesWithValues())
		{
			FsApiNode<PAYLOAD, T> specNode = node.getValue();
			specNode.handler = builder.summonHandler(specNode.spec);
		}

		compileReport = builder.createReport();
		compileReport.commit();
		// After this the maker is gone, so addRule can no longer be called.
		builder = null;
	}

	public void clearRules()
	{
		compileReport.clear();
	}

	public boolean checkAccess(PAYLOAD payload, ExtensionContainer extensions)
	{
		FsApiNode<PAYLOAD, T> node = getNodeFor(payload);
		// A path that matches no node is allowed.
		return node == null || node.handler.checkAccess(payload, extensions);
	}

	public boolean checkAccess(PAYLOAD payload)
	{
		return checkAccess(payload, ExtensionContainer.EMPTY);
	}

	public ApipRuleCheckResult checkRuleAccess(PAYLOAD payload, ExtensionContainer extensions)
	{
		FsApiNode<PAYLOAD, T> node = getNodeFor(payload);
		// With no node, the check reports that no rule matched instead of allow or deny.
		if(node == null)
			return ApipRuleCheckResult.NO_MATCHING_RULE;
		else
			return node.handler.checkRuleAccess(payload);
	}

	public ApipRuleCheckResult checkRuleAccess(PAYLOAD payload)
	{
		return checkRuleAccess(payload, ExtensionContainer.EMPTY);
	}

	public boolean hasAccessConfigured(PAYLOAD payload)
	{
		FsApiNode<PAYLOAD, T> node = getNodeFor(payload);
		// With no matching node, access counts as configured; otherwise the node's spec decides
		// from the payload's primary string.
		if(node == null)
			return true;
		else
			return ApipHandlerSpecification.allowsAccessTo(node.spec, taintStringExtractor.getPrimaryString(payload));
	}

	public CachedOperatonHandler cacheFor(PAYLOAD payload)
	{
		FsApiNode<PAYLOAD, T> node = getNodeFor(payload);
		// No node means no rule applies, so the shared constant that always allows is returned.
		return node == null ? CachedOperatonHandler.ALLOW : node.handler.cacheFor(payload);
	}

	private FsApiNode<PAYLOAD, T> getNodeFor(PAYLOAD payload)
	{
		String filePath = payloadPathExtractor.getFilePath(payload);
		// Must fold case exactly as addRule does, or lookups on Windows-compatible hosts would
		// miss upper-cased patterns.
		if(OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS))
			filePath = filePath.toUpperCase();

		return ruleTree.lookup(filePath);
	}

	private void addRuleAt(String filePathPattern, T currentRule)
	{
		FileLookupTree.Node<FsApiNode<PAYLOAD, T>> targetNode = ruleTree.getNodeForPattern(filePathPattern);
		FsApiNode<PAYLOAD, T> existingValue = targetNode.getValue();
		// Merges the rule into any value already at this node rather than replacing it.
		FsApiNode<PAYLOAD, T> newValue = FsApiNode.createOrUpdate(existingValue, currentRule);
		targetNode.setValue(newValue);
	}
}
