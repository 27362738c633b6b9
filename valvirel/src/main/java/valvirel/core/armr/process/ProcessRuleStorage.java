/*
 * Checks process launches against process rules by delegating to a FilesystemRulesWithAPIProtect
 * rule set. Four static adapters configure it: one reads each rule's process list as path
 * patterns, one formats CEF messages and extensions, one supplies the executable path as the
 * checked file path, and one supplies the original command as the taint string. Rules are added
 * both to the rule set and to a local set that only backs isEmpty, equals and hashCode. commit and
 * clear forward to the rule set.
 */
package valvirel.core.armr.process;

import renlera.api.core.ArmrRuleType;
import renlera.api.process.ArmrProcess;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.filesystem.FilesystemRulesWithAPIProtect;
import valvirel.core.armr.filesystem.PathPatternReader;
import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.utils.StringUtils;

public class ProcessRuleStorage extends ArmrBoundedRuleStorage<ArmrProcess> {
	private static final PathPatternReader<ArmrProcess> PROCESS_PATHS_READER = new PathPatternReader<ArmrProcess>() {
		@Override
		public String[] getPathPatterns(ArmrProcess rule) {
			return ArmrRuleReader.toStringArray(rule.getProcessList());
		}
	};
	/**
	 * The default message is the rule action followed by the executable path in brackets, and the
	 * same path goes into the "path" extension.
	 */
	private static final CefPayloadHandler<ArmrProcess, ProcessPayload> PROCESS_CEF_HANDLER
			= new CefPayloadHandler<ArmrProcess, ProcessPayload>() {

		@Override
		public String getDefaultMessage(ArmrProcess rule, ProcessPayload payload) {
			return String.format("%s [%s]", rule.getAction(), payload.executablePath);
		}

		@Override
		public void addPayloadExtensions(CefEvent event, ProcessPayload payload) {
			event.addExtension("path", payload.executablePath);
		}
	};
	/**
	 * Taint checks read the original command string, not the executable path.
	 */
	private static final TaintOperationHandler.TaintStringExtractor<ProcessPayload> TAINT_EXTRACTOR =
			new TaintOperationHandler.TaintStringExtractor<ProcessPayload>() {

		@Override
		public String getPrimaryString(ProcessPayload payload) {
			return payload.originalCommand;
		}
	};
	private static final FilesystemRulesWithAPIProtect.PayloadPathExtractor<ProcessPayload> EXECUTABLE_EXTRACTOR =
			new FilesystemRulesWithAPIProtect.PayloadPathExtractor<ProcessPayload>() {

		@Override
		public String getFilePath(ProcessPayload payload) {
			return payload.executablePath;
		}
	};

	private final FilesystemRulesWithAPIProtect<ProcessPayload, ArmrProcess> ruleSet;
	private final Set<ArmrProcess> rulesInStorage = new HashSet<ArmrProcess>();

	public ProcessRuleStorage(ArmrLogger logger) {
		super(logger);
		ruleSet = FilesystemRulesWithAPIProtect.create(
				PROCESS_PATHS_READER, logger, PROCESS_CEF_HANDLER, EXECUTABLE_EXTRACTOR, TAINT_EXTRACTOR);
	}

	public boolean checkAccess(final String executablePath, String originalCommand, final String[] commands) {
		ExtensionContainer container;
		// Without an argument array the event gets no extensions; otherwise the arguments are
		// joined only when the event is written, so {"ls", "-l"} yields commandLine "ls -l".
		if (commands == null) {
			container = ExtensionContainer.EMPTY;
		} else {
			container = new ExtensionContainer() {

				@Override
				public void writeTo(CefEvent event) {
					event.addExtension("commandLine", StringUtils.join(commands, " "));
				}
			};
		}
		return this.ruleSet.checkAccess(new ProcessPayload(executablePath, originalCommand), container);
	}

	public CachedOperatonHandler getFileHandle(String executablePath) {
		// No command string exists here, so the executable path fills both payload fields.
		return this.ruleSet.cacheFor(new ProcessPayload(executablePath, executablePath));
	}

	@Override
	public boolean addRule(ArmrProcess rule) {
		// Always returns true; a duplicate rule collapses in the HashSet by ArmrProcess equality
		// but is still passed to the rule set.
		this.ruleSet.addRule(rule);
		this.rulesInStorage.add(rule);
		return true;
	}

	@Override
	public boolean isEmpty() {
		return this.rulesInStorage.isEmpty();
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ArmrRuleType.PROCESS;
	}

	@Override
	public boolean commit() {
		// Always reports success.
		this.ruleSet.commit();
		return true;
	}

	@Override
	public void clear() {
		this.ruleSet.clearRules();
		this.rulesInStorage.clear();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof ProcessRuleStorage)) return false;
		ProcessRuleStorage other = (ProcessRuleStorage) obj;
		return this.rulesInStorage.equals(other.rulesInStorage);
	}

	@Override
	public int hashCode() {
		return this.rulesInStorage.hashCode();
	}

	/**
	 * Pairs the path matched against rules with the command used for taint checks.
	 */
	private static final class ProcessPayload {
		final String executablePath;
		final String originalCommand;

		ProcessPayload(String executablePath, String originalCommand) {
			this.executablePath = executablePath;
			this.originalCommand = originalCommand;
		}
	}
}
