package valvirel.core.config;

/**
 * User options are configuration options. Constants annotated with
 * {@link FlagInfo} describe the type, default value and feature of the flag.
 */
public final class UserOptions {

    /**
     * Deprecated flags keep their FlagInfo, so they are still described like any other flag. This
     * one declares no default value.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.JVM)
    public static final String JVM_NAME = "com.obnonex.jvm.name";

    /**
     * A deprecated boolean with the default false.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String AUTO_GENERATE_NAME = "com.obnonex.jvm.autoname";

    /**
     * A deprecated string flag whose default is "jvc-1".
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.STRING, value = "jvc-1", feature = FlagFeature.JVM)
    public static final String JVC_NAME = "com.obnonex.jvc.name";

    /**
     * A deprecated boolean, default false.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String JVC_AUTONAME = "com.obnonex.jvc.autoname";

    /**
     * Deprecated, with no declared default.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.JVM)
    public static final String JVC_AUTONAME_PREFIX = "com.obnonex.jvc.autoname.prefix";

    /**
     * The default is given explicitly in the annotation rather than left out, as it is for many
     * string flags here.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.JVM)
    public static final String AGENT_NAME = "com.obnonex.agent.name";

    /**
     * Classed under the SECURITY feature even though it sits among JVM flags. Defaults to false.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String APPLY_INTERNAL_PATCHES = "com.obnonex.ApplyInternalPatches";

    /**
     * When true stdio will be printed to the host.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String PRINT_STDIO_TO_HOST = "com.obnonex.print_stdio_to_host";

    /**
     * When enabled print all JVM flags to the host.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    static final String PRINT_FLAGS_FINAL = "com.obnonex.PrintFlagsFinal";

    /**
     * When enabled run all registered shutdown hooks on exit.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String RUN_SHUTDOWN_HOOKS_ON_EXIT = "com.obnonex.run_shutdown_hooks_on_exit";

    /**
     * When enabled String instances are allocated with the UTF16 encoding.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String ALLOC_UTF16_STRINGS = "com.obnonex.AllocUTF16Strings";

    /**
     * When enabled run finalizable objects on exit.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String RUN_FINALIZERS_ON_EXIT = "com.obnonex.run_finalizers_on_exit";

    /**
     * When enabled use the VM's signature attributes.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String USE_VM_SIGNATURE_ATTRIBUTES = "com.obnonex.UseVMSignatureAttributes";

    /**
     * When enabled use the VM's type annotations attributes.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES = "com.obnonex.UseVMTypeAnnotationsAttributes";

    /**
     * When enabled print verbose stack traces.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String VERBOSE_STACK_TRACE = "com.obnonex.VerboseStackTrace";

    /**
     * When enabled disable bytecode verification.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String NO_VERIFY = "com.obnonex.NoVerify";

    /**
     * Enable this flag to verify the major version of the class files.
     * 
     * <pre>
     * major.minor equivalents
     * 45.3 JDK 1.0.2
     * 46.0 JDK 1.2
     * 47.0 JDK 1.3
     * 48.0 JDK 1.4
     * 49.0 JDK 5
     * 50.0 JDK 6
     * 51.0 JDK 7
     * 52.0 JDK 8
     * </pre>
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String VERIFY_CLASS_FILE_VERSION = "com.obnonex.VerifyClassFileVersion";

    /**
     * A boolean that defaults to true. NSLR_BITS below carries the related bit count, whose
     * default is 96.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String USE_NSLR = "com.obnonex.UseNSLR";

    /**
     * Number of bits used by NSLR.
     */
    @FlagInfo(type = FlagValueType.INT, value = "96", feature = FlagFeature.JVM)
    public static final String NSLR_BITS = "com.obnonex.NSLRBits";

    /**
     * Constant pool size threshold for compaction.
     */
    @FlagInfo(type = FlagValueType.INT, value = "49150", feature = FlagFeature.JVM)
    public static final String COMPACT_CONSTANT_POOL_THRESHOLD = "com.obnonex.CompactConstantPoolThreshold";

    /**
     * When enabled use delegated reflection accessors.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String USE_DELEGATED_ACCESSORS = "com.obnonex.UseDelegatedAccessors";

    /**
     * When enabled use shared secrets to obtain stack traces.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String USE_SHARED_SECRETS_FOR_STACK_TRACES = "com.obnonex.UseSharedSecretsForStackTraces";

    /**
     * When enabled tries to decode unknown exceptions thrown by the VM.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String DECODE_UNKNOWN_VM_EXCEPTIONS = "com.obnonex.DecodeUnknownVMExceptions";

    /**
     * When enabled allow String reflection.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String ALLOW_STRING_REFLECTION = "com.obnonex.AllowStringReflection";

    /**
     * Comma separated list of JRE libraries that could be loaded natively.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "j2ucrypto,j2pkcs11", feature = FlagFeature.JVM)
    public static final String LOAD_JRE_NATIVE_LIBRARIES = "com.obnonex.LoadJRENativeLibraries";

    /**
     * Comma separated list of JRE libraries that are emulated.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.JVM,
    value = "cmm,awt,fontmanager,management,net,nio,unpack,jaas_unix,jpeg,rmi,lcms,dcpr,zip,w2k_lsa_auth,sunmscapi")
    public static final String EMULATE_JRE_NATIVE_LIBRARIES = "com.obnonex.EmulateJRENativeLibraries";

    /**
     * A JVM boolean that defaults to false.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String JNI_MODE = "com.obnonex.jnimode";

    /**
     * The only flag in this class under the GUEST feature. Defaults to false.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.GUEST)
    public static final String USE_ACC_IS_AUTHORIZED = "com.obnonex.UseACCIsAuthorized";

    /**
     * When enabled compile all classes.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String COMPILE_ALL_CLASSES = "com.obnonex.CompileAllClasses";

    /**
     * Use the system compiler to compile code instead of the built in one.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String USE_SYSTEM_COMPILER = "com.obnonex.UseSystemCompiler";

    /**
     * When enabled prefer re-transformation of already loaded classes over
     * redefinition.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String PREFER_RETRANSFORM_CLASSES = "com.obnonex.PreferRetransformClasses";

    /**
     * When enabled use Class.forName(name,init,loader).
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String USE_CLASS_FOR_NAME_INITIALIZE = "com.obnonex.UseClassForNameInitialize";

    /**
     * Replace <code>Manifest</code> associated with the runtime jar file.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.SECURITY)
    public static final String VIRTUALIZE_RT_JAR_MANIFEST = "com.obnonex.VirtualizeRTJarManifest";

    /**
     * When enabled the agent's own class path is hidden.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String HIDE_OBNONEX_CLASS_PATH = "com.obnonex.HideObnonexClassPath";

    /**
     * When enabled support Dynatrace.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String SUPPORT_DYNATRACE = "com.obnonex.SupportDynatrace";

    /**
     * When disabled Dynatrace warnings are printed.
     * 
     * @see #SUPPORT_DYNATRACE
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String HIDE_DYNATRACE_WARNINGS = "com.obnonex.HideDynatraceWarnings";

    /**
     * When enabled tries to ignore fatal JVM bugs.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String IGNORE_FATAL_JVM_BUGS = "com.obnonex.IgnoreFatalJVMBugs";

    /**
     * When enabled accelerate <code>Class.forName</code> calls.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String ACCELERATE_CLASS_FOR_NAME = "com.obnonex.AccelerateClassForName";

    /**
     * When enabled accelerate reading objects.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String ACCELERATE_READ_OBJECTS = "com.obnonex.AccelerateReadObjects";

    /**
     * When enabled accelerate privileged actions.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String ACCELERATE_PRIVILEGED_ACTIONS = "com.obnonex.AcceleratePrivilegedActions";

    /**
     * Although the name reads like an on/off switch, the flag is typed STRING and declares no
     * default.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.JVM)
    public static final String STACKLESS_EXCEPTIONS = "com.obnonex.StacklessExceptions";

    /**
     * Do not cache the zip entries if the zip has less than the threshold # entries
     */
    @FlagInfo(type = FlagValueType.INT, value = "1000", feature = FlagFeature.JVM)
    public static final String ZIP_ENTRY_CACHE_THRESHOLD = "com.obnonex.ZipEntryCacheThreshold";

    /**
     * Default for the latest user defined loader.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "null", feature = FlagFeature.JVM)
    public static final String LATEST_USER_DEFINED_LOADER_DEFAULT = "com.obnonex.LatestUserDefinedLoaderDefault";

    /**
     * When enabled strip StackMapTables from Java 6 class files.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String STRIP_STACKMAP_TABLES_FROM_JAVA6 = "com.obnonex.StripStackMapTablesFromJava6";

    /**
     * When enabled compile null checks.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String COMPILE_NULL_CHECKS = "com.obnonex.CompileNullChecks";

    /**
     * When enabled compile oversized methods.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String COMPILE_OVERSIZED_METHODS = "com.obnonex.CompileOversizedMethods";

    /**
     * When enabled log class loading.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String VERBOSE_CLASS_LOADING = "com.obnonex.VerboseClassLoading";

    /**
     * Defaults to false, so parallel startup stays off unless it is set.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String ENABLE_PARALLEL_STARTUP_FOR_RENSERVER = "com.obnonex.EnableParallelStartupForRENServer";

    /**
     * When enabled lock agent startup.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String LOCK_AGENT_STARTUP = "com.obnonex.LockAgentStartup";

    /**
     * Enable this option to detect fast object header access.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String DETECT_FAST_OBJECT_HEADER_ACCESS = "com.obnonex.DetectFastObjectHeaderAccess";

    /**
     * Defaults to true, while DETECT_FAST_OBJECT_HEADER_ACCESS just above defaults to false. The
     * two are configured independently.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String USE_FAST_OBJECT_HEADER_ACCESS = "com.obnonex.UseFastObjectHeaderAccess";

    /**
     * On by default.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String USE_OBJECT_HEADER_TRACING = "com.obnonex.UseObjectHeaderTracing";

    /**
     * On by default, like the other tracing flags that declare a value.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String USE_ATOMIC_TRACING = "com.obnonex.UseAtomicTracing";

    /**
     * A BOOLEAN flag with no value attribute. Unlike the neighbouring tracing flags, its
     * annotation states no default.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, feature = FlagFeature.JVM)
    public static final String USE_WEAK_TRACING = "com.obnonex.UseWeakTracing";

    /**
     * A BOOLEAN with no value attribute, under the SECURITY feature rather than JVM. The other
     * trace collector flags below also use SECURITY.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, feature = FlagFeature.SECURITY)
    public static final String USE_TRACE_COLLECTOR = "com.obnonex.UseTraceCollector";

    /**
     * Defaults to true.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.JVM)
    public static final String RUN_TRACE_COMPACTION = "com.obnonex.RunTraceCompaction";

    /**
     * Run the trace collector right after the system garbage collector.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.SECURITY)
    public static final String RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR = "com.obnonex.RunTraceCollectorAfterSystemCollector";

    /**
     * When enabled the trace collector logs.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String LOG_TRACE_COLLECTOR = "com.obnonex.LogTraceCollector";

    /**
     * An INT with the default 10000. Any text given for it has to be an integer.
     */
    @FlagInfo(type = FlagValueType.INT, value = "10000", feature = FlagFeature.SECURITY)
    public static final String TRACE_COLLECTOR_INTERVAL = "com.obnonex.TraceCollectorInterval";

    /**
     * An INT whose default is 2048.
     */
    @FlagInfo(type = FlagValueType.INT, value = "2048", feature = FlagFeature.SECURITY)
    public static final String TRACE_COLLECTOR_YIELD = "com.obnonex.TraceCollectorYield";

    /**
     * An INT flag whose default is 0.
     */
    @FlagInfo(type = FlagValueType.INT, value = "0", feature = FlagFeature.SECURITY)
    public static final String TRACE_COLLECTOR_YIELD_INTERVAL = "com.obnonex.TraceCollectorYieldInterval";

    /**
     * A JVM boolean, off by default.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.JVM)
    public static final String TRACE_MODULE_SUPPORT = "com.obnonex.TraceModuleSupport";

    /**
     * A launcher string with no declared default.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_HOME = "com.obnonex.ObnonexHome";

    /**
     * A launcher string; no default is declared.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String CONTAINER_HOME = "com.obnonex.ContainerHome";

    /**
     * A launcher string flag with no default in its annotation.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_AGENT = "com.obnonex.ObnonexAgent";

    /**
     * Properties file of the agent.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_PROPERTIES = "com.obnonex.ObnonexProperties";

    /**
     * This flag is used to set shared properties file.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String SHARED_PROPERTIES = "com.obnonex.SharedProperties";

    /**
     * Both this flag and HIDE_START default to false, so by default neither is set.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.LAUNCHER)
    public static final String SHOW_START = "com.obnonex.ShowStart";

    /**
     * An opposite for the {@link #SHOW_START}.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.LAUNCHER)
    public static final String HIDE_START = "com.obnonex.HideStart";

    /**
     * A launcher string with no default.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String ALLOW_VM_AGENTS = "com.obnonex.AllowVMAgents";

    /**
     * System properties allowed to be set from vm arguments.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String ALLOW_VM_PROPERTIES = "com.obnonex.AllowVMProperties";

    /**
     * A launcher string flag whose annotation gives no default.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String ABSOLUTE_PATH_PROPERTIES = "com.obnonex.AbsolutePathProperties";

    /**
     * The constant holds only the key name of the setting, never the id itself. The id comes from
     * whatever configuration supplies this key.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String MC_NODE_ID = "com.obnonex.NodeId";

    /**
     * Only the key under which the node password is looked up. The secret itself is never stored
     * in this class.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String MC_NODE_PASSWORD = "com.obnonex.NodePassword";

    /**
     * Organization id.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String MC_ORG_ID = "com.obnonex.OrgId";

    /**
     * The key name for the access key. The credential value comes from configuration, not from
     * this constant.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String AWS_ACCESS_KEY = "com.obnonex.accessKey";

    /**
     * The key name for the secret key. No default is declared, so nothing secret sits in this
     * source.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String AWS_SECRET_KEY = "com.obnonex.secretKey";

    /**
     * The key name for the region, with no declared default.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String AWS_REGION = "com.obnonex.region";

    /**
     * Defaults to true.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.PORTAL)
    public static final String MC_CONTROLLER_PRESENT = "com.obnonex.ControllerPresent";

    /**
     * Behaviour upon controller unavailability.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String MC_CONTROLLER_UNAVAILABLE_ACTION = "com.obnonex.ControllerUnavailableAction";

    /**
     * Controller host.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String MC_CONTROLLER_HOST = "com.obnonex.ControllerHost";

    /**
     * Controller port.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String MC_CONTROLLER_PORT = "com.obnonex.ControllerPort";

    /**
     * Secure flag of the controller.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String MC_CONTROLLER_SECURE = "com.obnonex.ControllerSecure";

    /**
     * Whether the SSL certificate of the controller is validated.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.PORTAL)
    public static final String MC_CONTROLLER_SSL_CERT_VALIDATION = "com.obnonex.ControllerSSLCertificateValidation";

    /**
     * A string key with no declared default.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String MC_CONTROLLER_KEY = "com.obnonex.ControllerKey";

    /**
     * Defaults to false. MC_CONTROLLER_RELAY_PORT and MC_CONTROLLER_RELAY_JAVA below hold the
     * related settings.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.PORTAL)
    public static final String MC_CONTROLLER_RELAY = "com.obnonex.ControllerRelay";

    /**
     * A port, but typed STRING rather than INT, so its default "48080" is stored and handed out as
     * text. Code that needs a number must parse it.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "48080", feature = FlagFeature.PORTAL)
    public static final String MC_CONTROLLER_RELAY_PORT = "com.obnonex.ControllerRelayPort";

    /**
     * The key for a path, with no declared default.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String MC_CONTROLLER_RELAY_JAVA = "com.obnonex.ControllerRelayJavaPath";

    /**
     * Off by default. Its port is the STRING flag that follows.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.PORTAL)
    public static final String MC_ELASTICSEARCH_RELAY = "com.obnonex.ElasticsearchRelay";

    /**
     * Typed STRING like the other port flags, so the default "49200" is text, not an int.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "49200", feature = FlagFeature.PORTAL)
    public static final String MC_ELASTICSEARCH_RELAY_PORT = "com.obnonex.ElasticsearchRelayPort";

    /**
     * The default is the four-character text "null", not a Java null reference. Any code reading
     * this flag receives a non-empty string unless it handles that text itself.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "null", feature = FlagFeature.LAUNCHER)
    public static final String CONSOLE_LOG = "com.obnonex.ConsoleLog";

    /**
     * Trust store.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String OBNONEX_TRUST_STORE = "com.obnonex.trustStore";

    /**
     * Password of the trust store.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String OBNONEX_TRUST_STORE_PASSWORD = "com.obnonex.trustStorePassword";

    /**
     * Defaults to true.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.PORTAL)
    public static final String ELASTICSEARCH_PRESENT = "com.obnonex.ElasticsearchPresent";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String ELASTICSEARCH_HOST = "com.obnonex.ElasticsearchHost";

    /**
     * The port is typed STRING, so the default "9200" stays text until a reader parses it.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "9200", feature = FlagFeature.PORTAL)
    public static final String ELASTICSEARCH_PORT = "com.obnonex.ElasticsearchPort";

    /**
     * A boolean, default false, whereas MC_CONTROLLER_SECURE above is typed STRING. Readers of the
     * two flags treat them differently.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.PORTAL)
    public static final String ELASTICSEARCH_SECURE = "com.obnonex.ElasticsearchSecure";

    /**
     * A string with no declared default.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String ELASTICSEARCH_INDEX = "com.obnonex.ElasticsearchIndex";

    /**
     * Deprecated. The order of the two annotations does not affect their meaning.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    @Deprecated
    public static final String ELASTICSEARCH_KEY = "com.obnonex.ElasticsearchKey";

    /**
     * The key name for the username; there is no default.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String ELASTICSEARCH_USERNAME = "com.obnonex.ElasticsearchUsername";

    /**
     * The key name for the password. No default is declared here.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String ELASTICSEARCH_PASSWORD = "com.obnonex.ElasticsearchPassword";

    /**
     * An INT flag whose default is 0.
     */
    @FlagInfo(type = FlagValueType.INT, value = "0", feature = FlagFeature.PORTAL)
    public static final String MAX_EVENTS_PER_RULE = "com.obnonex.MaxEventsPerRule";

    /**
     * An INT with the default 0, like MAX_EVENTS_PER_RULE.
     */
    @FlagInfo(type = FlagValueType.INT, value = "0", feature = FlagFeature.PORTAL)
    public static final String MAX_EVENTS_DELAY = "com.obnonex.MaxEventsDelay";

    /**
     * As with CONSOLE_LOG, the default is the literal text "null", not an absent value.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "null", feature = FlagFeature.LAUNCHER)
    public static final String BUILT_IN_PROFILER = "com.obnonex.BuiltInProfiler";

    /**
     * A launcher boolean that defaults to true.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.LAUNCHER)
    public static final String PROBE_JAVA_VM = "com.obnonex.ProbeJavaVM";

    /**
     * Not a flag, since it carries no FlagInfo. It names one of the two values that the
     * AGENT_ENVIRONMENT javadoc describes as "Patch or secure".
     */
    public static final String AGENT_ENVIRONMENT_PATCH = "patch";

    /**
     * The AGENT_ENVIRONMENT annotation uses this as its default. Annotation elements need
     * compile-time constants, so this must stay a static final with a literal initializer.
     * Changing the text also changes that flag's default.
     */
    public static final String AGENT_ENVIRONMENT_SECURE = "secure";

    /**
     * Patch or secure.
     */
    @FlagInfo(type = FlagValueType.STRING, value = AGENT_ENVIRONMENT_SECURE, feature = FlagFeature.LAUNCHER)
    public static final String AGENT_ENVIRONMENT = "com.obnonex.AgentEnvironment";

    /**
     * Logging mode of the security events
     */
    @FlagInfo(type = FlagValueType.STRING, value = "LOCAL", feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_LOG_MODE = "com.obnonex.log.mode";

    /**
     * Host to send CEF events to.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_REMOTE_HOST = "com.obnonex.log.host";

    /**
     * File to write security events to.
     */
    @Deprecated
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String RULES_LOG_PATH = "com.obnonex.rules.log";

    /**
     * File to write security events to.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_FILE_NAME = "com.obnonex.log.file";

    /**
     * Maximum file size in bytes before a rollover is forced.
     */
    @FlagInfo(type = FlagValueType.INT, value = "10MB", feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_MAX_FILE_SIZE_BYTES = "com.obnonex.log.file.maxsize";

    /**
     * Maximum number of rollover files to be created.
     */
    @FlagInfo(type = FlagValueType.INT, value = "1", feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_MAX_BACKUP_INDEX = "com.obnonex.log.file.maxindex";

    /**
     * Flag to enable daily file-rollup of log files.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String LOG_PROPERTY_ROTATE_DAILY = "com.obnonex.log.file.rotatedaily";

    /**
     * CEF fields to redact.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String CEF_REDACTION = "com.obnonex.log.cef.redaction";

    /**
     * Reverse lookup config option.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String DOMAIN_NAME_HOST = "com.obnonex.log.DomainNameHost";

    /**
     * Do not zero the externally allocated memory on alloc.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String UNSAFE_DISABLE_ZEROING_ON_ALLOC = "com.obnonex.unsafe.disable_zeroing_on_alloc";

    /**
     * Do not zero the externally allocated memory on free.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String UNSAFE_DISABLE_ZEROING_ON_FREE = "com.obnonex.unsafe.disable_zeroing_on_free";

    /**
     * Enable obfuscation of the addresses of unsafe allocated memory.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String UNSAFE_ENABLE_ADDRESS_OBFUSCATION = "com.obnonex.unsafe.enable_address_obfuscation";

    /**
     * Enable protected unsafe.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String UNSAFE_ENABLE_PROTECTED_UNSAFE = "com.obnonex.unsafe.enable_protected_unsafe";

    /**
     * Raise an error on illegal unsafe access.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String UNSAFE_ERROR_ON_ILLEGAL_ACCESS = "com.obnonex.unsafe.error_on_illegal_access";

    /**
     * When specified reads rules from the local file.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String LOCAL_RULES_FILE_PATH = "com.obnonex.rules.local";

    /**
     * Directory to load rules from.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String RULES_DIR = "com.obnonex.rules.dir";

    /**
     * Enable automatic reloading of rules.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String RULES_AUTORELOAD_ENABLED = "com.obnonex.rules.autoreload";

    /**
     * Interval of the automatic reloading of rules.
     */
    @FlagInfo(type = FlagValueType.INT, value = "5", feature = FlagFeature.SECURITY)
    public static final String RULES_AUTORELOAD_INTERVAL = "com.obnonex.rules.autoreload.interval";

    /**
     * A security boolean that defaults to true.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.SECURITY)
    public static final String FAST_STRING_LEXING = "com.obnonex.FastStringLexing";

    /**
     * The constant's name and its key differ. Configuration must use the key text,
     * "HtmlLexerByteEncoding", and not the constant name. It is a string flag with no declared
     * default.
     */
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String LEXER_BYTE_ENCODING = "com.obnonex.HtmlLexerByteEncoding";

    /**
     * The constant is named OVERRIDE_SECURITY_MANAGER, but the key users set is
     * "DisableSecurityManager". Renaming either one alone leaves them out of step. The declared
     * default is false.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String OVERRIDE_SECURITY_MANAGER = "com.obnonex.DisableSecurityManager";

    /**
     * Provide name for session cookies.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String SESSION_COOKIE_NAME = "com.obnonex.SessionCookieName";

    /**
     * If true reduces taint engine related object allocations.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINTING)
    public static final String REDUCE_TAINT_METADATA = "com.obnonex.ReduceTaintMetadata";

    /**
     * Maximum number of taint data flows.
     */
    @FlagInfo(type = FlagValueType.INT, value = "50000", feature = FlagFeature.TAINTING)
    public static final String MAX_TAINT_DATA_FLOWS = "com.obnonex.MaxTaintDataFlows";

    /**
     * Maximum length of taint data.
     */
    @FlagInfo(type = FlagValueType.INT, value = "4096", feature = FlagFeature.TAINTING)
    public static final String MAX_TAINT_DATA_LENGTH = "com.obnonex.MaxTaintDataLength";

    /**
     * This BOOLEAN omits the value attribute, so its annotation declares no default.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, feature = FlagFeature.TAINTING)
    public static final String TAINT_HASHED_STRINGS = "com.obnonex.TaintHashedStrings";

    /**
     * Defaults to false.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINTING)
    public static final String USE_TAINTED_STRING_BUILDER_EXPANSION = "com.obnonex.UseTaintedStringBuilderExpansion";

    /**
     * Disable Xml json tainting.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.TAINTING)
    public static final String DISABLE_XML_JSON_TAINTING = "com.obnonex.DisableXmlJsonTainting";

    /**
     * The value attribute is omitted here as well, so the annotation gives no default for this
     * boolean.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, feature = FlagFeature.TAINTING)
    public static final String CONTINUOUS_TAINTING = "com.obnonex.ContinuousTainting";

    /**
     * Compile inactive hooks as well.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String COMPILE_INACTIVE_HOOKS = "com.obnonex.CompileInactiveHooks";

    /**
     * Maximum number of bytes which can be read from deserial data streams.
     */
    @FlagInfo(type = FlagValueType.INT, value = "16777216", feature = FlagFeature.SECURITY)
    public static final String DESERIAL_MAX_READ = "com.obnonex.DeserialMaxRead";

    /**
     * Perform bufferless lexing.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String BUFFERLESS_LEXING = "com.obnonex.BufferlessLexing";

    /**
     * SQL injection payloads to allow.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String ALLOWED_SQLI_PAYLOADS = "com.obnonex.AllowSQLiPayloads";

    /**
     * Deserialization privileges to allow.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String ALLOWED_DESERIAL_PRIVILEGES = "com.obnonex.AllowDeserialPrivileges";

    /**
     * When enabled disable hidden exceptions.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String DISABLE_HIDDEN_EXCEPTIONS = "com.obnonex.DisableHiddenExceptions";
}
