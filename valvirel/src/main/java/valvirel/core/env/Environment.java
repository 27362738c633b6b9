package valvirel.core.env;

import renlera.api.core.ArmrRule;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import valvirel.core.SingletonGuard;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.configuration.RuleConfigurationFile;
import valvirel.core.ai.logging.cef.CefEventListener;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrCapabilitiesFactory;
import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.logging.AgentRemoteEventLogger;
import valvirel.core.logging.FileSystemLogger;
import valvirel.core.logging.LogService;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.tainting.TaintSource;

public abstract class Environment {

	/**
	 * Read once at class load. Later changes to user.dir are not seen.
	 */
	public static final String USER_DIR  = System.getProperty("user.dir");
	public static final File   USER_DIR_FILE = new File(USER_DIR).getAbsoluteFile() ;
	/**
	 * This snapshot is taken when the class loads and is shared by every caller.
	 */
	private static final Map<String, String> ORIGINAL_ENVIRONMENT_PROPETIES = System.getenv() ;	
	public static Map<String, String> getSystemEnvironmentMap() {
		return ORIGINAL_ENVIRONMENT_PROPETIES ;
	}
	
	/**
	 * Retrieve the currently installed environment implementation.
	 *
	 * @return The current environment implementation
	 */
	public static Environment getEnvironment() {
		// Read into a local so the null check and the return use the same value.
		Environment e = impl;
		if (e == null) {
			SingletonGuard.onNeverInitialized(BuiltInSelfTest.ENVIRONMENT, "Not configured");
		}
		return e;
	}

	/**
	 * Indicates whether or not a environment implementation has been installed.
	 *
	 * @return True if an environment is currently set, false otherwise
	 */
	public static boolean isInstalled() {
		return impl != null;
	}

	/**
	 * Installs a new environment mechanism.
	 *
	 * @param env The environment implementation to install
	 */
	public static void install(Environment env) throws Exception {
		// A second install is reported to the guard before being overwritten.
		if (impl != null) {
			SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.ENVIRONMENT, "environment already loaded");
		}
		// impl must be set before the trampoline and init() run, because code they reach, such as
		// InitTrampolineImpl.isVirtualized(), calls getEnvironment(). If init() throws, impl stays
		// set, and a later install goes to the guard.
		impl = env;

		new InitTrampolineImpl();

		impl.init();
	}

	private static Environment impl;

	protected Environment() {
	}

	protected void init() throws Exception  {
		// Logging is configured before the rule factory is installed, so rule setup can log.
		FileSystemLogger.initialiseLogConfig();
		RuleFactory.install(createRuleFactory());
	}

	public File getUserDir() {
		return USER_DIR_FILE;
	}

	/**
	 * @return The label of this agent
	 */
	public abstract String getAgentLabel();

	/**
	 * Object that represents the JRE of the application
	 */
	public abstract JREInfo getApplicationJRE();

	public abstract ARMRClassLoader newARMRClassLoader(ClassLoaderReference referent, Map<String, JavacFileManager.GeneratedClassBuffer> generatedClasses);

	public abstract Class loadObnonexClass(final String className) throws ClassNotFoundException;

	public abstract boolean isObnonexClass(Class clazz);

	public abstract boolean isObnonexClass(ClassLoader loader, String className);

	public abstract boolean isObnonexLoader(ClassLoader loader);

	public abstract URL[] getBootstrapURLs();

	public abstract Instrumentation getInstrumentation();

	public abstract boolean isBooted();

	public abstract boolean supportsArmrRule(ArmrRule rule);
	
	/**
	 * @param order The specified order of armr categories
	 * @return True if hooks should be compiled for the given categories, false otherwise
	 */
	@Deprecated
	public abstract boolean shouldCompileHooks(Category ... order);
	
	public abstract void setTaintingEnabled(EnumSet<TaintSource> sources);

	public abstract void setTaintingDisabled(EnumSet<TaintSource> sources);

	public abstract boolean isVirtualized();

	/**
	 * The absolute jar file or directory that represents the agent installation.
	 *
	 * @return The agent jar file or directory
	 */
	public abstract File getAgentJarFile();

	public abstract File getGuestJarFile();

	/**
	 * Checks whether the given thread is one under Valvirel control, or whether it is a Thread
	 * not associated with the Valvirel environment
	 * @param t the thread to check
	 * @return true of the thread is associated with the Valvirel environment.
	 */
	public abstract boolean isValvirelThread(Thread t);

	/**
	 * Get thread specific state
	 * @param t the thread for which to get the state
	 * @return Object representing the state for the given thread
	 */
	public abstract ThreadState getThreadState(Thread t);

	/**
	 * Set the state for a given thread
	 * @param t the thread for which to set the state
	 * @param state object representing the state to be set for the given thread
	 */
	public abstract void setThreadState(Thread t, ThreadState state);

	@Deprecated
	protected abstract RuleFactory createRuleFactory();
	
	/**
	 * An invalid rule file is logged, not thrown, so startup continues. Reload is still wired, so
	 * a corrected file is picked up when it changes.
	 */
	protected static void loadRulesAndConfigureReload(final JavaApplicationFirewall jaf) {
		try {
			jaf.initRules();
		} catch (InvalidRuleException ire) {
			// With this flag set, the full exception is logged. Otherwise only its message is
			// logged.
			if (Flag.getBoolean("com.obnonex.ShowStart")) {
				ConsoleLogger.severe(ire);
			} else {
				ConsoleLogger.severe(ire.getMessage());
			}
		}

		configureRuleReload(jaf);
	}

	protected static void configureRuleReload(final JavaApplicationFirewall jaf) {
		RuleConfigurationFile ruleConfiguration = AgentInterface.getCapability(Capabilities.RULE_CONFIGURATION_FILE);

		// Without a rule configuration capability, rules are never refreshed after startup.
		if (ruleConfiguration == null) {
			return;
		}

		ruleConfiguration.addContentChangeListener(new Runnable() {

			@Override
			public void run() {
				jaf.refreshRules();
			}
		});
	}

	protected static void setUpPortalLogging() {
		// Remote event logging is set up only when this flag is true. Otherwise LogService keeps
		// its current peer.
		if (Flag.getBoolean("com.obnonex.ControllerPresent")) {
			CefEventListener eventListener = AgentInterface.getCapability(Capabilities.COMMON_EVENTS);
			LogService.setRemotePeer(new AgentRemoteEventLogger(eventListener));
		}
	}

	/**
	 * Initialise an object representing capabilities of this environment
	 * @return an ArmrCapabilities object
	 */
	protected static ArmrCapabilities setUpArmrCapabilities() {
		return ArmrCapabilitiesFactory.from(AgentInterface.getCapability(Capabilities.ARMR_SUPPORTED_VERSIONS));
	}
}
