/*
 * Bootstraps a Java agent from an Instrumentation handle and supplies the shared parts of its
 * runtime environment. The static start method runs a fixed sequence. It validates flags and the
 * JVM, then installs module, class-loader, recompiler and agent-interface support. It then picks a
 * concrete subclass from a flag, installs it, preloads the agent's packages, builds the firewall
 * with its rules and finally starts the recompiler. An optional startup lock kept in static fields
 * lets other threads block in waitForAgentStartup until start finishes. Instance methods tell
 * whether a loader or class belongs to the agent, expose bootstrap URLs and the agent jar, and
 * register access implementations and trampolines, while subclasses supply the consumers the
 * recompiler uses.
 */
package valvirel.core.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Map;

import valvirel.core.Messages;
import valvirel.core.access.Access;
import valvirel.core.access.BodyContentAccess;
import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.CallableStatementAccess;
import valvirel.core.access.ClobAccess;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.ConnectionAccess;
import valvirel.core.access.CookieAccess;
import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.DataSourceAccess;
import valvirel.core.access.DatabaseMetaDataAccess;
import valvirel.core.access.FilterAccess;
import valvirel.core.access.FormatterAccess;
import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.access.InputStreamAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.access.JspContextAccess;
import valvirel.core.access.JspWriterAccess;
import valvirel.core.access.LocaleAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.NClobAccess;
import valvirel.core.access.PreparedStatementAccess;
import valvirel.core.access.PrintWriterAccess;
import valvirel.core.access.ResultSetAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SQLXMLAccess;
import valvirel.core.access.ServletAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.access.StatementAccess;
import valvirel.core.access.WriterAccess;
import valvirel.core.access.XMLParserAccess;
import valvirel.core.agent.patch.PatchAgentEnvironment;
import valvirel.core.agent.secure.SecureAgentEnvironment;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.ReflectiveAgentInterfaceSpi;
import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
import valvirel.core.apip.integration.AgentDiscoveryRequestAdapter;
import valvirel.core.apip.integration.AgentDiscoveryStatusCallbackAdapter;
import valvirel.core.apip.integration.DiscoveryController;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationContextAccess;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.armr.patch.PatchRuleConsumer;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.JVMBugs;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.JdkModuleClassTransformer;
import valvirel.core.env.JdkVerifyAccessTransformer;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.ModuleSupportImpl;
import valvirel.core.env.ProGuardNames;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.env.TraceExceptions;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.exception.UncatchableThrowablesTrampolineImpl;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RulesUpdaterService;
import valvirel.core.recompiler.ActionTrampolineImpl;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.Consumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.TagTrampolineImpl;
import valvirel.core.utils.Java8Access;
import valvirel.core.utils.Java9Access;
import valvirel.core.utils.PathNormalizer;

/**
 * This class is an abstract implementation of the Environment. It provides a general agent Environment but does
 * not provide the ClassConsumers, FieldConsumers or MethodConsumers that the Recompiler will use.
 *
 * For real world Environments, use SecureAgentEnvironment or other subclasses.
 */
public abstract class AgentEnvironment extends Environment {
  /**
   * Jar name shared by trampoline bootup, dependency preloading and getAgentJarFile, so all three
   * resolve the same file.
   */
  private static final String CORE_JAR_FILENAME = "core.jar";

  /**
   * Read once when the class initializes; when false, the lock, unlock and wait methods do nothing
   * at all.
   */
  private static final boolean LOCK_AGENT_STARTUP = Flag.getBoolean("com.obnonex.LockAgentStartup");

  /**
   * Thread currently running start while the lock is held; unlock sets it back to null, and that
   * null is what waiters poll for.
   */
  private static Thread startupThread;
  /**
   * Monitor that waiters sleep on; created by lockAgentStartupIfEnabled, and unlock does not clear
   * it.
   */
  private static Object startupLock;

  /**
   * Set true only at the very end of start, after every step succeeded; isBooted reports this
   * value.
   */
  private static boolean started;
  /**
   * Set at the top of start, so any second call returns at once, even when the first call threw
   * partway through.
   */
  private static boolean starting;

  /**
   * The full QN prefix of all the Obnonex package hierarchies (as compared to a class name)
   */
  private static final String[] OBNONEX_PACKAGES = {
          "obnonex",
          "valvirel",
          "renlera"
  };

  /**
   * Instrumentation handle passed to the constructor and returned unchanged by getInstrumentation.
   */
  private final Instrumentation instrumentationAPI;
  private final ClassLoader agentLoader;

  /**
   * Filled on the first getBootstrapURLs call and reused afterwards.
   */
  private URL[] bootstrapPath;

  /**
   * Rejects a JVM for which JREInfo reports not isJava5Plus or not isJava17Minus, then rejects one
   * with fatal bugs unless the IgnoreFatalJVMBugs flag is set; only a JVM that passes both checks
   * gets the workarounds applied.
   */
  private static void checkJVM(final Instrumentation instrumentationAPI) {
    JREInfo info = JREInfo.getHostInfo();
    if (!info.isJava5Plus() || !info.isJava17Minus()) {
      throw new UnsupportedOperationException(Messages.unsupportedJavaVersion(System.getProperty("java.specification.version")));
    } else if (JVMBugs.hasFatalBugs() && !Flag.getBoolean("com.obnonex.IgnoreFatalJVMBugs")) {
      throw new UnsupportedOperationException("This Java VM is affected by a significant defect. Please contact the Obnonex Support team for assistance.");
    } else {
      JVMBugs.applyWorkarounds(instrumentationAPI);
    }
  }

  /**
   * Blocks the calling thread, unless it is the startup thread, until agent startup has completed. Only active when
   * {@link AgentEnvironment#LOCK_AGENT_STARTUP} is enabled.
   */
  public static void waitForAgentStartup() {
    // Polls in 100 ms slices and rereads startupThread each time, so a missed notify or an
    // interrupt only delays the exit; the startup thread itself passes straight through, so code
    // that start calls cannot block on its own lock.
    if (LOCK_AGENT_STARTUP) {
      final Object lock = startupLock;
      if (lock != null) {
        final Thread currentThread = Thread.currentThread();
        synchronized (lock) {
          Thread sThread = startupThread;
          while (sThread != null && sThread != currentThread) {
            try {
              lock.wait(100);
            } catch (InterruptedException e) {
              // Continue
            }
            sThread = startupThread;
          }
        }
      }
    }
  }

  /**
   * Runs once, at the top of start; any existing owner, lock or started state is reported to
   * BuiltInSelfTest as invalid before the calling thread becomes the owner.
   */
  private static synchronized void lockAgentStartupIfEnabled() {
    if (LOCK_AGENT_STARTUP) {
      if (started || startupThread != null || startupLock != null) {
        BuiltInSelfTest.ENVIRONMENT.fail("invalid state");
      }
      startupThread = Thread.currentThread();
      startupLock = new Object();
    }
  }

  /**
   * Expects started to be set already, so start must set that flag before calling this; the owner
   * is cleared inside the monitor and all waiters are woken.
   */
  private static synchronized void unlockAgentStartupIfEnabled() {
    if (LOCK_AGENT_STARTUP) {
      if (!started || startupThread == null || startupLock == null) {
        BuiltInSelfTest.ENVIRONMENT.fail("invalid state");
      }
      synchronized (startupLock) {
        startupThread = null;
        startupLock.notifyAll();
      }
    }
  }

  /**
   * Order matters throughout: flags and the JVM are checked before any transformer is installed,
   * and the recompiler is created early but only started after the environment is installed and
   * the rules are loaded.
   */
  public static synchronized void start(Instrumentation instrumentationAPI) throws Exception {
    // Prevent double-starting of the agent.
    if (AgentEnvironment.starting) return;
    AgentEnvironment.starting = true;

    // Lock the startup sequence.
    lockAgentStartupIfEnabled();

    // Validate the configured property flags.
    Flag.checkFlags();

    // Configure BuiltInSelfTest checking
    BuiltInSelfTest.configure();

    // Validate the Java VM is a supported version and known bugs are worked around.
    checkJVM(instrumentationAPI);

    // Strips the agent's own entries from the class paths before any transformer or loader support
    // is installed.
    ClassPathSanitizer.stripObnonexFromClassPaths();

    JdkModuleClassTransformer.transformOnce(instrumentationAPI);

    // Boots the trampoline loader from core.jar; addTrampolines later registers hooks with this
    // same loader.
    TrampolineLoader.bootup(CORE_JAR_FILENAME);

    ModuleSupport.install(new ModuleSupportImpl());
    // On Java 9 and later, the listed JDK packages are opened through ModuleSupport, which is
    // installed on the line just above.
    if (JREInfo.getHostInfo().isJava9Plus()) {
      ModuleSupport.addOpensForJRE(
              "java.lang",
              "java.lang.instrument",
              "java.net",
              "jdk.internal.misc",
              "sun.invoke.util",
              "sun.reflect.misc",
              "sun.net.dns"
      );
    }

    JdkVerifyAccessTransformer.install(instrumentationAPI);

    ClassLoaderSupport.install(new AgentClassLoaderSupport());

    // If exception tracing is enabled, install the exception tracing transformer.
    if (TraceExceptions.ENABLED) TraceExceptionsTransformer.initialize(instrumentationAPI);

    JavacCompilerLoader.loadJavaCompiler(instrumentationAPI);

    // Created and installed now, so later steps can find it, but start(environment) is only called
    // near the end of startup.
    AgentRecompiler recompiler = new AgentRecompiler(instrumentationAPI);
    Recompiler.install(recompiler);

    // The reflective fallback SPI is used only when no SPI has been installed yet.
    if (!AgentInterface.hasSpiInstalled()) {
      AgentInterface.setFallbackSpi(ReflectiveAgentInterfaceSpi.getObnonexAgentSpi());
    }
    ArmrCapabilities arc = setUpArmrCapabilities();
    setUpPortalLogging();

    // Read the Environment property and start the appropriate type environment.
    AgentEnvironment environment;
    // The match ignores case, so "SECURE" selects the secure environment. A null or unknown value
    // fails both equalsIgnoreCase checks and reaches the halt branch.
    String env = Flag.getValue("com.obnonex.AgentEnvironment");
    if ("secure".equalsIgnoreCase(env)) {
      configureSecureAgentCommunication();
      environment = new SecureAgentEnvironment(instrumentationAPI);
    } else if ("patch".equalsIgnoreCase(env)) {
      environment = new PatchAgentEnvironment(instrumentationAPI);
    } else {
      ConsoleLogger.severe(Messages.invalidEnvironmentFlag(env));
      // Runtime.halt ends the JVM at once with status 1, skipping shutdown hooks, and the startup
      // lock is never released.
      Runtime.getRuntime().halt(1);  // Exit with non-zero code
      return;
    }

    // The chosen environment must be installed before the dependency preload and firewall steps
    // that follow.
    Environment.install(environment);

    // Preload the agent's own packages.
    DependencyLoader.init(CORE_JAR_FILENAME);
    // Preloads the agent's own package trees from core.jar, which was named in
    // DependencyLoader.init just above.
    DependencyLoader.loadRecursive(ProGuardNames.DRLVM_UNSAFE_PACKAGE);
    DependencyLoader.loadRecursive(ProGuardNames.RENLERA_PACKAGE);
    DependencyLoader.loadRecursive(ProGuardNames.VALVIREL_CORE_PACKAGE);

    // The firewall gets the installed environment and the ARMR capabilities prepared earlier in
    // start.
    JavaApplicationFirewall jaf = new JavaApplicationFirewall(environment, arc);

    loadRulesAndConfigureReload(jaf);

    // A failure to start automatic rule reloading only logs a warning; startup continues without
    // it.
    if (Flag.getBoolean("com.obnonex.rules.autoreload")) {
      try {
        new RulesUpdaterService(jaf).start();
      } catch (Throwable t) {
        ConsoleLogger.warning("Property \"com.obnonex.rules.autoreload=true\" is not supported in this configuration.");
      }
    }

    recompiler.start(environment);

    // Verifies the Access registrations, including those made by installAccessImpls during init.
    Access.checkAllInstalled();

    // Must come before the unlock, which treats a false started flag as an invalid state.
    started = true;
    unlockAgentStartupIfEnabled();
  }

  @Override
  public boolean isObnonexClass(ClassLoader loader, String qn) {
    // The loader is checked first, so any class from an agent loader matches whatever its name is.
    if (isObnonexLoader(loader)) {
      return true;
    }

    // A prefix matches only when followed by '.' or '/', so both dotted and internal names count.
    // For example, "renlera/Foo" and "valvirel.x.Y" match, while "armrlangs.Foo" and a bare
    // "valvirel" do not.
    if (qn != null) {
      for (String prefix : OBNONEX_PACKAGES) {
        if (qn.startsWith(prefix) && qn.length() > prefix.length()) {
          char c = qn.charAt(prefix.length());
          if (c == '.' || c == '/') {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Protected, so only subclasses such as the secure and patch environments construct it.
   */
  protected AgentEnvironment(Instrumentation instrumentationAPI) {
    this.instrumentationAPI = instrumentationAPI;
    // Uses the loader of the concrete subclass. isObnonexLoader compares against this loader.
    this.agentLoader = getClass().getClassLoader();
  }

  /**
   * The superclass init runs first, and then the access implementations are registered.
   */
  @Override
  protected void init() throws Exception {
    super.init();
    installAccessImpls();
  }

  /**
   * Registers one new instance for each Access type, 35 in all; Access.checkAllInstalled at the
   * end of start checks these registrations.
   */
  private void installAccessImpls() {
    InetAddressAccess.install(new InetAddressAccess());
    DatabaseMetaDataAccess.install(new DatabaseMetaDataAccess());
    ResultSetAccess.install(new ResultSetAccess());
    SQLExceptionAccess.install(new SQLExceptionAccess());
    DNSNameServiceAccess.install(new DNSNameServiceAccess());
    DataSourceAccess.install(new DataSourceAccess());
    ConnectionAccess.install(new ConnectionAccess());
    NClobAccess.install(new NClobAccess());
    PreparedStatementAccess.install(new PreparedStatementAccess());
    CallableStatementAccess.install(new CallableStatementAccess());
    StatementAccess.install(new StatementAccess());
    ClobAccess.install(new ClobAccess());
    SQLXMLAccess.install(new SQLXMLAccess());
    MapAccess.install(new MapAccess());
    CollectionsAccess.install(new CollectionsAccess());
    IteratorAccess.install(new IteratorAccess());
    MapEntryAccess.install(new MapEntryAccess());
    ByteBufferAccess.install(new ByteBufferAccess());
    ByteWriterAccess.install(new ByteWriterAccess());
    FormatterAccess.install(new FormatterAccess());
    JspCommonExtraWriterAccess.install(new JspCommonExtraWriterAccess());
    JspWriterAccess.install(new JspWriterAccess());
    LocaleAccess.install(new LocaleAccess());
    PrintWriterAccess.install(new PrintWriterAccess());
    WriterAccess.install(new WriterAccess());
    BodyContentAccess.install(new BodyContentAccess());
    CookieAccess.install(new CookieAccess());
    FilterAccess.install(new FilterAccess());
    HttpSessionAccess.install(new HttpSessionAccess());
    JspContextAccess.install(new JspContextAccess());
    ServletAccess.install(new ServletAccess());
    ServletRequestAccess.install(new ServletRequestAccess());
    ServletResponseAccess.install(new ServletResponseAccess());
    InputStreamAccess.install(new InputStreamAccess());
    XMLParserAccess.install(new XMLParserAccess());
  }

  /**
   * Subclasses supply the class, field and method consumers that the recompiler applies.
   */
  protected abstract ClassConsumer[] getClassConsumers();

  protected abstract FieldConsumer[] getFieldConsumers();

  protected abstract MethodConsumer[] getMethodConsumers();

  @Override
  public ARMRClassLoader newARMRClassLoader(ClassLoaderReference parent,
                                            Map<String, JavacFileManager.GeneratedClassBuffer> byteCode) {
    return new ARMRClassLoader(parent, byteCode);
  }

  @Override
  public Class loadObnonexClass(String name) throws ClassNotFoundException {
   return Class.forName(name, false, AgentEnvironment.class.getClassLoader());
  }

  @Override
  public boolean isObnonexClass(Class clazz) {
    if (clazz == null) {
      return false;
    } else {
      return isObnonexClass(clazz.getClassLoader(), clazz.getName());
    }
  }

  @Override
  public URL[] getBootstrapURLs() {
    if (bootstrapPath == null) {
      initBootstrapPath();
    }

    return bootstrapPath;
  }

  /**
   * The JRE choice comes from getApplicationJRE, which here is the host JRE, so Java 9+ hosts use
   * Java9Access and older ones Java8Access.
   */
  private synchronized void initBootstrapPath() {
    if (getApplicationJRE().isJava9Plus()) {
      bootstrapPath = Java9Access.getBootstrapURLs();
    } else {
      bootstrapPath = Java8Access.getBootstrapURLs();
    }
  }

  /**
   * True only after start has completed every step; a halted or failed start leaves it false.
   */
  @Override
  public boolean isBooted() {
    return started;
  }

  /**
   * Hooks are compiled for every category; the argument is not examined.
   */
  @Override
  public boolean shouldCompileHooks(Category... categories) {
    return true;
  }

  @Override
  public File getAgentJarFile() {
    String f = Flag.getValue("com.obnonex.ObnonexHome");
    // The home directory comes from the ObnonexHome flag and is normalized before core.jar is
    // appended.
    f = PathNormalizer.normalize(f);
    return new File(f, CORE_JAR_FILENAME);
  }

  @Override
  public File getGuestJarFile() {
    // This environment has no guest jar, so callers receive null.
    return null;
  }

  @Override
  public Instrumentation getInstrumentation() {
    return instrumentationAPI;
  }

  @Override
  public boolean isVirtualized() {
    // This environment is never virtualized, and no thread is ever treated as an agent thread.
    return false;
  }

  @Override
  public boolean isValvirelThread(Thread t) {
    return false;
  }

  @Override
  public ThreadState getThreadState(Thread t) {
    // Always ends in a throw; thread state can be neither read nor stored in this environment.
    throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("ThreadState is not supported");
  }

  @Override
  public void setThreadState(Thread t, ThreadState s) {
    throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("ThreadState is not supported");
  }

  @Override
  public JREInfo getApplicationJRE() { return JREInfo.getHostInfo(); }

  /**
   * Each consumer is loaded through Consumer.load and cast to MethodConsumer; these methods are
   * protected so subclasses can reuse them.
   */
  protected MethodConsumer getLoadClassConsumer() {
    return (MethodConsumer) Consumer.load(LoadClassConsumer.class);
  }

  protected MethodConsumer getLatestUserDefinedLoaderConsumer() {
    return (MethodConsumer) Consumer.load(LatestUserDefinedLoaderConsumer.class);
  }

  protected MethodConsumer getPatchRuleConsumer() {
    return (MethodConsumer) Consumer.load(PatchRuleConsumer.class);
  }

  /**
   * Registers eight trampoline implementations with the TrampolineLoader that was booted from
   * core.jar in start.
   */
  protected void addTrampolines() {
    TrampolineLoader.addRecompilerHooks(new LoadClassTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new LatestUserDefinedLoaderTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new GetURLsTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new PatchTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new ActionTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new TagTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new UncatchableThrowablesTrampolineImpl());
    TrampolineLoader.addRecompilerHooks(new valvirel.core.java.lang.JavaLangTrampolineImpl());
  }

  @Override
  public boolean isObnonexLoader(ClassLoader ldr) {
    // Matches the loader of this environment's class and every ValvirelClassLoader.
    return ldr == agentLoader || (ldr instanceof ValvirelClassLoader);
  }

  /**
   * Called only for the secure environment, before that environment is constructed.
   */
  private static void configureSecureAgentCommunication() {
    configureApiDiscovery();
  }

  /**
   * The discovery controller is installed only when both capabilities are present; if either is
   * missing, nothing is installed and no error is raised.
   */
  private static void configureApiDiscovery() {
    ApiDiscoveryCallback discoveryCallback = AgentInterface.getCapability(Capabilities.APIP_API_DISCOVERY_CALLBACK);
    ApiDiscoveryRequestStatus discoveryRequestStatus = AgentInterface.getCapability(Capabilities.APIP_API_DISCOVERY_REQUEST_STATUS);
    if (discoveryCallback != null && discoveryRequestStatus != null) {
      AgentDiscoveryRequestAdapter requestAdapter = new AgentDiscoveryRequestAdapter(discoveryRequestStatus);
      AgentDiscoveryStatusCallbackAdapter callbackAdapter = new AgentDiscoveryStatusCallbackAdapter(discoveryCallback, requestAdapter);
      DiscoveryController.install(requestAdapter, callbackAdapter, SpringBootApplicationContextAccess.PROVIDER);
    }
  }
}
