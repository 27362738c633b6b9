package valvirel.core.config;

/**
 * Coalesces all debug options
 */
@SuppressWarnings("javadoc")
public final class DebugOptions {

    /**
     * Computed once when this class is initialized, so setting the property later has no effect.
     * Only presence counts: any value, even "false" or empty, turns debug on. DEBUG_LOG is a
     * compile-time constant declared further down, so the qualified forward reference is legal and
     * its literal is already in place here.
     */
    private static final boolean IS_DEBUG = Flag.isSpecifiedByUser(DebugOptions.DEBUG_LOG);

    /** Tells if the debug log was specified by the user. */
    public static boolean isDebug() {

        return IS_DEBUG;
    }

    /**
     * Tells if we're in debug and the given debug flag is set to "true".
     */
    public static boolean isDebug(String flagName) {

        // Reads the raw system property, so this is true only when flagName is set to "true" in
        // any letter case. FlagInfo defaults are not consulted: a flag declared with default
        // "true" still reads false here unless set explicitly.
        return isDebug() && Boolean.getBoolean(flagName);
    }

    // $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ ADVANCED $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String ADVANCED_DEBUG_OPTIONS_FLAG = "com.obnonex.UnlockAdvancedDebugOptions";

    // $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ HOTSPOT DEBUG $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String LOG_COMPILATION = "com.obnonex.LogCompilation";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String BUILT_IN_SELF_TEST = "com.obnonex.BuiltInSelfTest";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    // can have sub-options specifying methods to be traced
    public static final String TRACE_EXCEPTIONS = "com.obnonex.TraceExceptions";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    // can have sub-options specifying counter files
    public static final String BUILT_IN_PROFILER = "com.obnonex.BuiltInProfiler";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String RUN_SELF_TESTS = "com.obnonex.RunSelfTests";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String VERIFY_CALLER_CLASS = "com.obnonex.VerifyCallerClass";


    // $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ TAINTING DEBUG $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.TAINTING)
    public static final String TRACE_MEMORY_TAINTING = "com.obnonex.TraceMemoryTainting";

    // adds artificial Internal Taint Source
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.TAINTING)
    public static final String USE_INTERNAL_SOURCES = "com.obnonex.UseInternalSources";

    // $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ JNI & NATIVES DEBUG $$$$$$$$$$$$$$$$$$$$$$$$$$$$

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String TRACE_JNI = "com.obnonex.TraceJNI";

    // can have sub-options specifying file path
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String TRACE_STDIO = "com.obnonex.TraceSTDIO";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String TRACE_REFLECTION = "com.obnonex.TraceReflection";

    // show error dialogs with information about thrown unhandled exceptions (in guest)
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String SHOW_ARMR_ERRORS = "com.obnonex.ShowARMRErrors";

    // show non-AP compilation info (in guest)
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String SHOW_ARMR_COMPILATION = "com.obnonex.ShowARMRCompilation";

    // show non-AP compiled code execution info (in guest)
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String SHOW_ARMR_CODE_EXEC = "com.obnonex.ShowARMRCodeExec";
    
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String MOCK_BCL_PATH = "com.obnonex.MockBCLPath";

    // comma-delimited list of fully qualified method names. calling traversal on those methods will not be performed.
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SELF_TEST)
    public static final String ELIDE_TRAVERSAL = "com.obnonex.ElideTraversal";

    // comma-delimited list of module names that will not be loaded
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String DISABLE_MODULES = "com.obnonex.DisableModules";

    // comma-delimited list of Output verifier names for which the verification
    // will not be performed.
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
    public static final String DISABLE_OUTPUT_VERIFIERS = "com.obnonex.DisableHttpOutputVerifiers";

    // set to "true" to disable byte-array lexing
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String DISABLE_BYTE_LEXING = "com.obnonex.DisableByteLexing";

    // set to "true" to disable non-ascii lexing
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
    public static final String DISABLE_NON_ASCII_LEXING = "com.obnonex.DisableNonAsciiLexing";

    // can have sub-options specifying file path
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SECURITY)
    public static final String LOGFILE_NON_ASCII_LEXING = "com.obnonex.LogFileNonAsciiLexing";

    // $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$
    // $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$
    
    @FlagInfo(type = FlagValueType.STRING, value = Flag.NULL_VALUE, feature = FlagFeature.JVM)
    public static final String SKIP_CLASS_RECOMPILATION = "com.obnonex.SkipClassRecompilation";
    
    // $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$
    // $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ LOG $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$

    @FlagInfo(type = FlagValueType.STRING, value = Flag.NULL_VALUE, feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG = "com.obnonex.debug.log";

    /**
     * The declared default "1" is what Flag.getInteger yields when the property is unset. An
     * explicit value may be decimal or hex. A malformed explicit value makes getInteger return
     * null and getIntOrZero return 0.
     */
    @FlagInfo(type = FlagValueType.INT, value = "1", feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG_NUMBER_CALLERS = "com.obnonex.debug.log.callers";

    @FlagInfo(type = FlagValueType.STRING, value = "DEBUG", feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG_LEVEL = "com.obnonex.debug.log_level";

    /**
     * With an empty default, Flag.getValue returns "" rather than null, and Flag.getArrayValue
     * returns an empty array.
     */
    @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG_CATEGORY = "com.obnonex.debug.log_category";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String DEBUG_LOG_ENABLE_ASSERTS = "com.obnonex.debug.enable_asserts";

    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_RUN_AND_EXIT = "com.obnonex.debug.unittest";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_CLASSPATH = "com.obnonex.debug.unittest.classpath";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_REPORT_DIRECTORY = "com.obnonex.debug.unittest.reportdir";

    @FlagInfo(type = FlagValueType.STRING, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_VERBOSE = "com.obnonex.debug.unittest.verbose";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String HOST_UNIT_TESTS_TESTCASES_TO_RUN = "com.obnonex.debug.unittest.testcase";

    // ////////////////////
    // / Obnonex Launcher options ////
    // ////////////////////
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.LAUNCHER)
    public static final String FORK_JAVA_WITH_PLUGIN = "com.obnonex.ForkJavaWithPlugin";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String OBNONEX_AGENT_PATH = "com.obnonex.ObnonexAgentPath";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.LAUNCHER)
    public static final String LAUNCHER_PACK_PATH = "com.obnonex.LauncherPackPath";

    // comma-separated connector names to be used by MC
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String DEBUG_MC = "com.obnonex.debug.mc";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PORTAL)
    public static final String AGENT_DEBUG_FILE = "com.obnonex.debug.transport.file";


    /**
     * This name lacks the com.obnonex. prefix, so checkFlags never validates it and Flag.getValue
     * reads it as a plain property without applying the "false" default. An unset value still
     * reads false through getBoolean, because Boolean.parseBoolean(null) is false.
     */
    @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
    public static final String UNSAFE_DEBUG = "sun.misc.Unsafe.debug";

    /****************************************/
    // APIP options
    /****************************************/

    // APIPs location
    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String APIP_FOLDER = "com.obnonex.apip.folder";

    @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
    public static final String APIP_DISCOVERY_DELAY = "com.obnonex.apip.discovery.delay";

    /**
     * Both fields start false and change only in setHostUnitTestsRunAndExitMode. Nothing clears
     * them.
     */
    private static boolean isHostUnitTestsRunAndExit = false;
    private static boolean areAdvancedDebugOptionsEnabled = false;

    public static void setHostUnitTestsRunAndExitMode() {

        isHostUnitTestsRunAndExit = true;
        // The advanced options flag is sampled at this call, not at class load, so changing it
        // afterwards does not affect isHostUnitTestsRunAndExitMode. Calling again re-reads it.
        areAdvancedDebugOptionsEnabled = Flag.getBoolean(ADVANCED_DEBUG_OPTIONS_FLAG);
    }

    public static boolean isHostUnitTestsRunAndExitMode() {

        // True only when the mode was requested and the advanced options flag was true at that
        // request. Requesting the mode alone is not enough.
        return isHostUnitTestsRunAndExit && areAdvancedDebugOptionsEnabled;
    }

}
