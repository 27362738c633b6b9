package obnonex.safezone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import obnonex.Messages;
import obnonex.properties.Encryption;
import obnonex.properties.ObnonexProperties;
import obnonex.properties.ObnonexPropertiesImpl;
import obnonex.utils.FilePathUtils;

/**
 * This class maintains configuration properties related to the host's OS and JVM environment and the launch commands of the
 * container.
 */
public final class Configuration
{
    /**
     * Static flag used in preference to <code>File.separatorChar == '\\'</code>
     * to determine if we are running on a windows based OS.
     */
    public static final boolean IS_WINDOWS_OS;

    /**
     * The file name of the native obnonex agent library for the host OS.
     */
    private static final String AGENT_LIBRARY_FILENAME;

    private static final String AGENT_LIB_ARG = "-agentlib:obnonex";

    private static final String AGENT_PATH_ARG = "-agentpath:";

    /**
     * Static flag indicating if the host generation is java version 7 or less.
     */
    public static final boolean IS_HOST_JAVA_7_MINUS;

    /**
     * The file system path of the JRE directory within the guest that we
     * bootstrap with.
     */
    public final static String JRE_RT_JAR_PATH;
    /**
     * The file system path of the JRE directory within the guest that we
     * bootstrap with when running in a JDK environment.
     */
    public static final String JDK_RT_JAR_PATH;

    /**
     * The name of the obnonex agent jar.
     */
    public static final String OBNONEX_JAR = "obnonex.jar";

    /**
     * The name of the manifest creation timestamp attribute.
     */
    public static final String CREATION_TIMESTAMP = "Creation-Timestamp";

    /**
     * The name of the manifest implementation version attribute.
     */
    public static final String IMPLEMENTATION_VERSION = "Implementation-Version";

    /**
     * The name of the ARM language versions supported attribute.
     */
    public static final String ARMR_LANGUAGE_VERSIONS = "ARMR-Language-Versions-Supported";

    /**
     * If true then the host is Java 8 or lower version.
     */
    static final boolean IS_HOST_JAVA_8_MINUS;

    /**
     * If true then the host is Java 8.
     */
    static final boolean IS_HOST_JAVA_8;

    /**
     * The JAVA_HOME directory that we are using
     */
    private static final String JAVA_HOME;

    /**
     * The value of the "sun.java.command" property being used to start the current Java VM. Can be the name and arguments of the
     * class being executed, or the name and arguments of the jar being executed.
     */
    private static final String SUN_JAVA_COMMAND;

    /**
     * The Obnonex agent properties. Could be re-initialized during boot sequence.
     */
    public static ObnonexProperties OBNONEX_PROPERTIES;

    /**
     * <i>JAVA_HOME</i> normalized - computed lazily.
     */
    private static String normalizedJavaHome;

    /**
     * The value of the ContainerHome property - computed lazily.
     */
    private static String normalizedContainerHome;

    /**
     * The base name of the agent host jar file.
     */
    protected static final String HOST_JAR_FILENAME;

    /**
     * The base name of the agent guest jar file.
     */
    private static final String GUEST_JAR_FILENAME;

    /**
     * The base name of the agent core jar file.
     */
    static final String CORE_JAR_FILENAME = "core.jar";

    /**
     * The manifest attribute that contains the implementation vendor information for both host and guest rt.jar files.
     */
    private static final String IMPLEMENTATION_VENDOR = "Implementation-Vendor";

    /**
     * The manifest attribute that contains the implementation title information for both host and guest rt.jar files.
     */
    private static final String IMPLEMENTATION_TITLE = "Implementation-Title";

    /**
     * The manifest attribute that contains the actual implementation version of an upstream JDK release.
     */
    private static final String VIRTUAL_IMPLEMENTATION_VERSION = "Virtual-Implementation-Version";

    /**
     * The manifest attribute that contains the build level information for JREs.
     */
    static final String BUILD_LEVEL = "Build-level";

    /**
     * The manifest attribute that contains the pre-main class of a java agent.
     */
    private static final String PREMAIN_CLASS = "Premain-Class";

    /**
     * The manifest attribute that contains the application main class.
     */
    private static final String MAIN_CLASS = "Main-Class";

    /**
     * The manifest attribute that contains the application agent main class.
     */
    private static final String AGENT_CLASS = "Agent-Class";

    private static final String DEFAULT_HOST_JAR_FILENAME = "host.jar";

    private static final String DEFAULT_GUEST_JAR_FILENAME = "guest.jar";

    private static final long AGENT_BOOT_TIME_STAMP = System.currentTimeMillis();

    /**
     * Declared above the static block so that they already hold System.out and System.err when
     * initConsoleLogging reads them. Static initializers run in textual order.
     */
    private static PrintStream stdOut = System.out;

    private static PrintStream stdErr = System.err;

    /**
     * The static initializer determines the host OS and Java version, sets up console logging and selects the host and guest
     * jar file names matching the host and guest Java versions.
     */
    static
    {
        String osname = System.getProperty("os.name").toLowerCase();
        IS_WINDOWS_OS = osname.contains("windows") || osname.contains("winnt");
        AGENT_LIBRARY_FILENAME = IS_WINDOWS_OS ? "obnonex.dll" : "libobnonex.so";

        String ver = System.getProperty("java.specification.version");

        // Failing here makes the class unusable for the rest of the VM's life. A bad ContainerHome,
        // below, is logged and halts the VM instead, as nothing could log through this class later.
        if (ver == null)
            throw new ExceptionInInitializerError("Cannot determine host java.specification.version");

        // Specification versions from Java 9 on, such as "11", leave all three flags false.
        IS_HOST_JAVA_7_MINUS = "1.5".equals(ver) || "1.6".equals(ver) || "1.7".equals(ver);
        IS_HOST_JAVA_8 = "1.8".equals(ver);
        IS_HOST_JAVA_8_MINUS = IS_HOST_JAVA_8 || IS_HOST_JAVA_7_MINUS;

        JRE_RT_JAR_PATH = "lib" + File.separator + "rt.jar";
        JDK_RT_JAR_PATH = "jre" + File.separator + JRE_RT_JAR_PATH;
        JAVA_HOME = System.getProperty("java.home");
        SUN_JAVA_COMMAND = System.getProperty("sun.java.command", "");

        // Created before initConsoleLogging, which reads the ConsoleLog property from it.
        OBNONEX_PROPERTIES = new ObnonexPropertiesImpl();

        Logger logger = Logger.getInstance();
        initConsoleLogging(logger);
        logger.config("Host JVM version:             " + ver);
        logger.config("java.vm.name:                 " + System.getProperty("java.vm.name"));
        logger.config("java.vm.vendor:               " + System.getProperty("java.vm.vendor"));
        logger.config("java.vm.version:              " + System.getProperty("java.vm.version"));
        logger.config("java.vm.specification.name:   " + System.getProperty("java.vm.specification.name"));
        logger.config("java.vm.specification.vendor: " + System.getProperty("java.vm.specification.vendor"));
        logger.config("sun.boot.class.path:          " + System.getProperty("sun.boot.class.path"));

        String h = DEFAULT_HOST_JAR_FILENAME;
        String g = DEFAULT_GUEST_JAR_FILENAME;

        String containerHome = OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");
        if (containerHome != null)
        {
            File rtFile;
            try
            {
                rtFile = ElevateConfiguration.getRtJarFromContainerHome(containerHome);
            }
            catch (IOException ioe)
            {
                logger.severe(ioe);
                Runtime.getRuntime().halt(1);
                throw new ExceptionInInitializerError(ioe);
            }

            Map<String, String> values;
            try
            {
                values = getManifest(rtFile);
            }
            catch (IOException ioe)
            {
                logger.severe(ioe);
                Runtime.getRuntime().halt(1);
                throw new ExceptionInInitializerError(ioe);
            }

            // Need to determine the guest's major version
            String gver = values.get(VIRTUAL_IMPLEMENTATION_VERSION);
            if (gver == null)
                gver = values.get(IMPLEMENTATION_VERSION);

            // "1.7" and "1.8" become "7" and "8". Later specification versions such as "11" are
            // used as they are, giving names like host11_8.jar.
            String hr = getHostMajorVersionForUpgrade(ver);
            int gr = parseGuestMajorVersionForUpgrade(gver);

            h = "host" + hr + "_" + gr + ".jar";
            g = "guest" + hr + "_" + gr + ".jar";

            String obnonexHome = OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome");

            // Both jars of a pair must exist, so host and guest jars are never mixed across
            // levels. With host "1.8" and guest "1.6.0_45", the order tried is
            // host8_6.jar/guest8_6.jar, then host8.jar/guest8.jar, then host.jar/guest.jar.
            if (!new File(obnonexHome, h).isFile() || !new File(obnonexHome, g).isFile())
            {
                h = "host" + hr + ".jar";
                g = "guest" + hr + ".jar";
            }

            if (!new File(obnonexHome, h).isFile() || !new File(obnonexHome, g).isFile())
            {
                h = DEFAULT_HOST_JAR_FILENAME;
                g = DEFAULT_GUEST_JAR_FILENAME;
            }
        }

        HOST_JAR_FILENAME = h;
        GUEST_JAR_FILENAME = g;
    }

    /**
     * Used in test harness to reset properties in between tests.
     */
    public static void resetObnonexProperties()
    {
        // Only the properties object is replaced. The cached container home and the jar names
        // chosen at class initialization keep their values.
        OBNONEX_PROPERTIES = new ObnonexPropertiesImpl();
    }

    private static String getHostMajorVersionForUpgrade(String hv)
    {
        if ("1.7".equals(hv))
            return "7";

        if ("1.8".equals(hv))
            return "8";

        return hv;
    }

    static boolean isJREHome(String javaHome)
    {
        File rt = new File(javaHome, JRE_RT_JAR_PATH);
        return rt.exists() && rt.isFile();
    }

    static boolean isJDKHome(String javaHome)
    {
        File jre = new File(javaHome, JDK_RT_JAR_PATH);
        // A JDK home needs both jre/lib/rt.jar and lib/tools.jar, so a plain JRE layout returns
        // false here.
        if (jre.exists() && jre.isFile()) {
            File tools = new File(javaHome, "lib" + File.separator + "tools.jar");
            if (tools.exists() && tools.isFile())
                return true;
        }
        return false;
    }

    private static int parseGuestMajorVersionForUpgrade(String gver)
    {
        if (gver.startsWith("1.4"))
            return 4;
        // The "5." and "6." forms accept version strings that carry no "1." prefix.
        if (gver.startsWith("1.5") || gver.startsWith("5."))
            return 5;
        if (gver.startsWith("1.6") || gver.startsWith("6."))
            return 6;
        if (gver.startsWith("1.7"))
            return 7;
        // Any version not matched above, including "1.8" and later, maps to 8. gver must be
        // non-null here; a null from a manifest with neither version attribute throws during class
        // initialization.
        return 8;
    }

    private static void initConsoleLogging(Logger logger)
    {
        String logFileOrDirName = OBNONEX_PROPERTIES.getObnonexProperty("ConsoleLog");
        // Without ConsoleLog, System.out and System.err are left untouched.
        if (logFileOrDirName == null)
            return;

        String logFileName;
        File f = new File(logFileOrDirName);

        if (f.exists() && f.isDirectory()) {
            // A directory gets a per-run file named console_ts<boot millis>_pid<pid>.log. Any
            // other value is used as the file name itself.
            logFileName = new File(logFileOrDirName, "console_ts" + AGENT_BOOT_TIME_STAMP + "_pid" + VMManagementHelper.getPID() + ".log").getAbsolutePath();
        } else {
            logFileName = logFileOrDirName;
        }

        PrintStream _stdOut = stdOut;
        PrintStream _stdErr = stdErr;

        try
        {
            // Opened in append mode. The one stream backs both PrintStreams, so stdout and stderr
            // output share a single file; both are created with autoflush on.
            FileOutputStream out = new FileOutputStream(logFileName, true);
            stdOut = new PrintStream(new CopyingOutputStream(_stdOut, out), true);
            stdErr = new PrintStream(new CopyingOutputStream(_stdErr, out), true);
        }
        catch (Exception ex)
        {
            // On failure the previous streams are restored, and they are still installed below, so
            // System.out and System.err stay what they were.
            stdOut = _stdOut;
            stdErr = _stdErr;
            logger.warning(Messages.warnConsoleLogInitialization(ex));
        }

        System.setOut(stdOut);
        System.setErr(stdErr);
    }

    public static boolean hasContainerHome()
    {
        return getContainerHome() != null;
    }

    static String getJavaHome()
    {
        if (normalizedJavaHome == null)
            normalizedJavaHome = FilePathUtils.normalize(JAVA_HOME);

        return normalizedJavaHome;
    }

    static String getContainerHome()
    {
        // Only a non-null result is cached, so a missing ContainerHome is looked up again on each
        // call. The value is stored as read, without path normalization, and a cached value
        // survives resetObnonexProperties.
        if (normalizedContainerHome == null)
            normalizedContainerHome = OBNONEX_PROPERTIES.getObnonexProperty("ContainerHome");

        return normalizedContainerHome;
    }

    /**
     * Return a file representing the jar file being used by the obnonex agent.
     */
    public static File getJarFileForObnonexAgent()
    {
        ClassLoader classLoader = Configuration.class.getClassLoader();
        if (classLoader == null)
            // obnonex.jar is running from the boot classpath
            return getObnonexJarFile();

        String classFile = Configuration.class.getName().replace('.', '/').concat(".class");
        URL classURL = Configuration.class.getClassLoader().getResource(classFile);
        if (classURL == null)
            return null;

        // obnonex is running from the system/current classpath; unwrap nested
        // URLs until the "file" protocol is reached
        URL fileURL = classURL;
        // Each pass strips one URL wrapper by parsing the current path as a URL. A path that is
        // not itself a URL ends the search with null.
        while (!fileURL.getProtocol().equalsIgnoreCase("file"))
            try
            {
                fileURL = new URL(fileURL.getPath());
            }
            catch (Exception e)
            {
                return null;
            }

        String f = fileURL.getPath();
        // Extract the part we need. note the protocol has to be "jar"
        if (classURL.getProtocol().equals("jar") == false)
            return null;
        // For "jar:file:/opt/w/obnonex.jar!/obnonex/safezone/Configuration.class", unwrapping
        // gives the file path "/opt/w/obnonex.jar!/obnonex/safezone/Configuration.class", and
        // cutting at the last "!/" plus the class entry leaves "/opt/w/obnonex.jar".
        f = f.substring(0, f.lastIndexOf("!/" + classFile));

        return FilePathUtils.normalizedFile(f);
    }

    /**
     * Returns the obnonex jar file from the boot class path if it is found there, otherwise the one from the system class
     * loader.
     */
    public static File getObnonexJarFile()
    {
        File file = getObnonexJarFromBootstrapClassPath();
        if (file == null)
            file = getObnonexJarFromSystemClassLoader();
        return file;
    }

    /**
     * Returns the obnonex jar file in the boot class path if it exists, otherwise null.
     */
    private static File getObnonexJarFromBootstrapClassPath()
    {
        // This property exists only on Java 8 and earlier hosts. Null ends the search so that the
        // system class loader is tried next.
        String bootClasspath = System.getProperty("sun.boot.class.path");
        if (bootClasspath == null)
            return null;

        ClassLoader cl = Configuration.class.getClassLoader();
        // System.getProperty("sun.boot.class.path") is non-null implies running
        // classloader is null
        if (cl != null)
            throw new UnsupportedOperationException("obnonex.jar is not loaded by bootstrap class loader");

        // Entries may use either separator, so both suffixes are tried. Matching "/obnonex.jar"
        // rather than "obnonex.jar" excludes names such as "mywaratek.jar".
        String[] path = bootClasspath.split(File.pathSeparator);
        String suffix = File.separator.concat(OBNONEX_JAR);
        String altSuffix = "/".concat(OBNONEX_JAR);
        for (String p : path)
        {
            if (p.endsWith(suffix) || p.endsWith(altSuffix))
                return FilePathUtils.normalizedFile(p);
        }
        return null;
    }

    /**
     * Returns the obnonex jar file in the system class loader.
     */
    private static File getObnonexJarFromSystemClassLoader()
    {
        ClassLoader cl;
        try
        {
            cl = ClassLoader.getSystemClassLoader();
        }
        catch (IllegalStateException instantiating)
        {
            // obnonex.Container is being made the system class loader: an empty loader over the
            // bootstrap loader finds this class on the boot class path too.
            cl = new URLClassLoader(new URL[0], null);
        }
        String location = Configuration.class.getCanonicalName().replace('.', '/') + ".class";
        String u = cl.getResource(location).toString();
        // "jar:file:/opt/w/obnonex.jar!/obnonex/safezone/Configuration.class" gives
        // "file:/opt/w/obnonex.jar". This requires the class to be found by the system class
        // loader inside a jar, with both "file:" and "!" present in the URL.
        u = u.substring(u.indexOf("file:"), u.indexOf('!'));
        try
        {
            final URL url = new URL(u);
            return new File(url.toURI());
        }
        catch (MalformedURLException ignore)
        {}
        catch (URISyntaxException ignore)
        {}
        return null;
    }

    /**
     * Verify that the command that started the host JVM has the obnonex agent configured.
     */
    static void verifyCommandLine()
    {
        boolean foundPath = false;
        boolean foundLib = false;
        String obnonexPath = null;

        for (String s : VMManagementHelper.getVmArguments())
        {
            if (s.equals(AGENT_LIB_ARG))
                foundLib = true;
            if (s.startsWith(AGENT_PATH_ARG) && s.endsWith(AGENT_LIBRARY_FILENAME))
            {
                obnonexPath = s;
                foundPath = true;
            }
        }

        // Exactly one of the two forms must appear; both or neither is rejected. A -agentpath
        // whose file name is not AGENT_LIBRARY_FILENAME does not count.
        if ((foundPath && foundLib) || (!foundPath && !foundLib))
            throw new UnsupportedOperationException("One of either '" + AGENT_LIB_ARG + "' or '" + AGENT_PATH_ARG + "<path-to-"
                    + AGENT_LIBRARY_FILENAME + ">' must be specified on the JVM command-line.");

        if (obnonexPath != null)
            OBNONEX_PROPERTIES.setObnonexProperty("ObnonexAgentPath", obnonexPath.substring(AGENT_PATH_ARG
                    .length()));
    }

    /**
     * Validate the obnonex home directory for the current configuration - with or without container home. If the configuration is
     * not correctly setup then FileNotFoundException is thrown.
     */
    static String verifyObnonexHome() throws FileNotFoundException
    {
        String jarName = getValvirelJarFilename();
        String obnonexHome = OBNONEX_PROPERTIES.getObnonexProperty("ObnonexHome");
        if (!FilePathUtils.normalizedFile(obnonexHome, jarName).isFile())
            throw new FileNotFoundException("Could not find \"" + jarName + "\" in ObnonexHome=" + obnonexHome);

        // The guest jar is only required when ContainerHome is set. The jar checked first is the
        // host jar in that case and core.jar otherwise.
        if (hasContainerHome() && !FilePathUtils.normalizedFile(obnonexHome, GUEST_JAR_FILENAME).isFile())
            throw new FileNotFoundException("Could not find \"" + GUEST_JAR_FILENAME + "\" in ObnonexHome=" + obnonexHome);

        return obnonexHome;
    }

    static String[] exportJNIModeCommands(ArrayList<String> args, String[] mainArgs)
    {
        // Container options are appended at the end of args, and mainArgs is returned unchanged.
        exportContainerProperties(args.size(), args);
        logCommandInfo(args, mainArgs);
        return mainArgs;
    }

    /**
     * Export both commands and main class information provided by a user when Obnonex is running with advanced launch mode
     * enabled. The leading options of mainArgs are moved to args, the container properties are exported and the remaining
     * main class (or -jar option) and its arguments are returned.
     * 
     * @param args the list of arguments that the container will be booted with
     * @param mainArgs the original arguments provided by the user
     * @return the main class and its arguments
     * @throws Exception
     */
    static String[] exportAdvancedLaunchModeCommands(ArrayList<String> args, String[] mainArgs) throws Exception
    {
        int mainClassIndex = 0;
        // For ["-Dx=1", "-cp", "a.jar", "Main", "arg"], args gains -Dx=1, -cp, a.jar, mainClassIndex
        // ends at 3, and ["Main", "arg"] is returned.
        for (; mainClassIndex < mainArgs.length; mainClassIndex++)
        {
            String arg = mainArgs[mainClassIndex];
            // Scanning stops at the first non-option or at "-jar". "-jar" and everything after it
            // is returned to the caller unchanged.
            if (arg.startsWith("-") == false)
                break;
            else if (arg.equals("-jar"))
                break;

            // The option is added before it is classified, so an option that is not recognized is
            // warned about but still passed on.
            args.add(arg);

            if (arg.equals("-cp") || arg.equals("-classpath"))
            {
                // next argument must be a String
                mainClassIndex++;
                // A trailing -cp with no value ends the scan with mainClassIndex equal to the array
                // length, so the returned array is empty.
                if (mainClassIndex >= mainArgs.length)
                    break;
                args.add(mainArgs[mainClassIndex]);
            }
            else if (arg.startsWith("-D") || arg.startsWith("-javaagent:")
                    || arg.startsWith("-Xbootclasspath:") || arg.startsWith("-Xbootclasspath/a:") || arg.startsWith("-Xbootclasspath/p:"))
            {
                // valid
            }
            else
            {
                //this is an option that is not understood by Valvirel
                Logger.getInstance().warning(Messages.warnIgnoringArgument(arg));
            }

        }

        // export all container commands
        exportContainerProperties(mainClassIndex, args);

        // update the VM Boot information
        mainArgs = Arrays.copyOfRange(mainArgs, mainClassIndex, mainArgs.length);

        // log the commands
        logCommandInfo(args, mainArgs);

        return mainArgs;
    }

    /**
     * Logs the command that the container is going to be booted with.
     */
    private static void logCommandInfo(List<String> args, String[] mainArgs)
    {
        StringBuilder strBuilder = new StringBuilder("Container command:");
        for (int i = 0; i < args.size(); i++)
        {
            strBuilder.append(" ").append(args.get(i));
        }

        for (int i = 0; i < mainArgs.length; i++)
        {

            strBuilder.append(" ").append(mainArgs[i]);
        }

        Logger.getInstance().config(strBuilder.toString());
    }

    static String[] exportLegacyLaunchModeCommands(ArrayList<String> exportedCommandList,
                                                      String[] mainArgs)
    {
        Logger logger = Logger.getInstance();

        logger.warning("Obnonex Agent is using legacy launch mode. Advanced launch mode is recommended.");

        // Only -D, -javaagent and -Xbootclasspath forms are carried over in legacy mode. Obnonex's
        // own arguments are skipped, and any other VM argument is dropped.
        for (String inputArg : VMManagementHelper.getVmArguments())
        {
            if (isObnonexInputArgument(inputArg))
                continue;

            else if (inputArg.startsWith("-D"))
            {
                exportLegacyLaunchModeProperty(inputArg, exportedCommandList);
            }
            else if (inputArg.startsWith("-javaagent:"))
            {
                exportLegacyLaunchModeAgent(inputArg, exportedCommandList);
            }
            else if (inputArg.startsWith("-Xbootclasspath/p:") || inputArg.startsWith("-Xbootclasspath/a:") ||
                inputArg.startsWith("-Xbootclasspath:"))
            {
                String msg;
                if (inputArg.startsWith("-Xbootclasspath/p:"))
                {
                    msg = " prepended with ";
                }
                else if (inputArg.startsWith("-Xbootclasspath/a:"))
                {
                    msg = " appended with ";
                }
                else
                {
                    msg = " set to ";
                }

                // extract the bootclasspath parameter
                String option = inputArg.substring(0, inputArg.indexOf(':') + 1);
                // "-Xbootclasspath/a:/x.jar" gives option "-Xbootclasspath/a:" and bcpArg
                // "/x.jar".
                String bcpArg = inputArg.substring(option.length(), inputArg.length());

                // warn user that path must reference the guest directory
                String warning = "JVM bootclasspath has been" + msg + "the following path(s) '" + bcpArg + "'; "
                    + "advanced launch mode is recommended for safest application of -Xbootclasspath option";
                logger.warning(warning);

                // patch host java paths to guest java paths
                bcpArg = UpgradeVMBootSupport.getVM().getPatchAllHostJavaPathsToGuestJavaPaths(bcpArg);

                // warn user during patching
                warning = "Container bootclasspath has been" + msg + "the following path(s) '" + bcpArg + "'; "
                    + "advanced launch mode is recommended for safest application of -Xbootclasspath option";
                logger.warning(warning);

                // create and export the new inputArg
                String newArg = option + bcpArg;
                // This is not a -D argument, so it never matches the allow list, because
                // isMatchingProperty accepts only -D arguments. The VM's
                // exportLegacyLaunchModeCommandArgument decides whether it is kept, rewritten or
                // dropped.
                exportLegacyLaunchModeProperty(newArg, exportedCommandList);
            }
        }

        // must always export the classpath property
        exportLegacyLaunchModeClassPath(exportedCommandList);

        // export all container commands
        exportContainerProperties(exportedCommandList.size(), exportedCommandList);

        // prepend the name of the main Java application class to the main arguments

        if (mainArgs == null)
            mainArgs = new String[0];

        // Slot 0 holds the main class. SUN_JAVA_COMMAND defaults to "", so when the property is
        // absent this slot is "" rather than null.
        String[] exportedMainArgs = new String[mainArgs.length + 1];
        exportedMainArgs[0] = getMainClass();

        System.arraycopy(mainArgs, 0, exportedMainArgs, 1, mainArgs.length);

        logCommandInfo(exportedCommandList, exportedMainArgs);

        return exportedMainArgs;
    }

    /**
     * Determines if the agent command should be exported, or whether it is an allowed host java agent, in which case a warning
     * is logged instead.
     * 
     * @param inputArg the Java VM's -javaagent command
     * @param exportedCommandList the list of commands to be exported
     */
    private static void exportLegacyLaunchModeAgent(String inputArg, List<String> exportedCommandList)
    {

        // is the command in the allow list?
        if (isAllowedHostJavaAgent(inputArg))
        {
            // filter approved commands and isolates them from Valvirel
            String msg = Messages.warnAllowingHostJavaAgent(inputArg);
            Logger.getInstance().warning(msg);
        }
        else
            exportedCommandList.add(inputArg);

    }

    /**
     *
     * This method does two things:
     * <ul>
     * <li>it determines if inputArg should be added to exportedCommandList or not</li>
     * <li>it transforms inputArg whenever required</li>
     * </ul>
     *
     * @param inputArg the JVM's -D command
     * @param exportedCommandList the list of commands to be exported
     */
    private static void exportLegacyLaunchModeProperty(String inputArg, List<String> exportedCommandList)
    {
        if (isAllowedVMProperty(inputArg))
        {
            // allow list of approved commands that are isolated from ESC
            String msg = Messages.warnAllowingHostProperty(inputArg);
            Logger.getInstance().warning(msg);
        }
        else
        {
            String exportedArg = UpgradeVMBootSupport.getVM().exportLegacyLaunchModeCommandArgument(inputArg);

            if (exportedArg == null)
            {
                // ignore
                String msg = Messages.warnIgnoringAdvancedLaunchModeOption(inputArg);
                Logger.getInstance().warning(msg);
            }
            else
            {
                if (exportedArg.equals(inputArg) == false)
                {
                    String msg = Messages.warnTransformingCommand(inputArg, exportedArg);
                    Logger.getInstance().warning(msg);
                    inputArg = exportedArg;
                }
                exportedCommandList.add(inputArg);
            }
        }
    }

    /**
     * Iterates through the java class path, replaces host java paths with the relevant guest java paths and exports the
     * resulting class path.
     * 
     * @param guestInputArgs the list of arguments that valvirel will be booted with
     */
    private static void exportLegacyLaunchModeClassPath(List<String> guestInputArgs)
    {
        // This runs after the VM arguments are exported, so a -Djava.class.path from the command
        // line is found here. Container properties are exported afterwards and can replace the
        // result.
        String oldJavaClassPath = null;
        String[] cp = null;

        // check to see if "-Djava.class.path=" has been previously set
        for (String arg : guestInputArgs)
        {
            // The loop does not stop at the first match, so the last occurrence wins. Earlier
            // entries stay in the list, and the rebuilt value is appended after them.
            if (arg.startsWith("-Djava.class.path="))
            {
                int index = arg.indexOf('=');
                oldJavaClassPath = arg.substring(index + 1, arg.length());
                cp = oldJavaClassPath.split(File.pathSeparator);
            }
        }

        if (cp == null)
        {
            // "-Djava.class.path=" has not been previously set
            oldJavaClassPath = System.getProperty("java.class.path", ".");
            // An unset class path is treated as ".".
            cp = System.getProperty("java.class.path", ".").split(File.pathSeparator);
        }

        boolean warn = false;
        StringBuilder path = new StringBuilder();

        for (int i = 0; i < cp.length; i++)
        {
            String element = cp[i];
            if (element != null)
            {
                // A separator goes before every element but the first, so empty elements survive.
                // "a::b" rebuilds as "a::b", since split drops only trailing empty strings.
                if (i > 0)
                    path.append(File.pathSeparator);

                // Null means the element is not a host Java path and is kept as it is. Any
                // replacement turns on the warning.
                String patchedElement = UpgradeVMBootSupport.getPatchedHostJavaPathToGuestJavaPath(element);
                if (patchedElement != null)
                {
                    element = patchedElement;
                    warn = true;
                }

                path.append(element);
            } //end if
        } //end for

        String newJavaClassPath = path.toString();

        if (warn == true)
        {
            Logger.getInstance().warning(Messages.warnTransformingJavaClassPath(oldJavaClassPath, newJavaClassPath));
        } //end if

        // Add the revised property
        guestInputArgs.add("-Djava.class.path=" + newJavaClassPath);
    } //end exportLegacyLaunchModeClassPath

    /**
     * Export container properties (beginning by container:) from the current system properties, without the container prefix,
     * into the list of guest arguments:
     * <p>
     * <li>remove the <code>container:</code> prefix and export the current option</li>
     * <li>add the -D prefix if missing</li>
     * <li>remove any earlier occurrence of the option</li>
     * 
     * @param argsStartIdx the index at which the options are inserted
     * @param guestInputArgs the parameters passed to the guest JVM
     */
    private static void exportContainerProperties(int argsStartIdx, List<String> guestInputArgs)
    {
        String key;
        String value;
        String containerOption;
        Properties props;
        Enumeration<String> propertyNames;
        int guestInputArgsIdx = argsStartIdx;

        // get the system properties
        props = System.getProperties();

        // use an enumeration to loop through all the system properties
        propertyNames = (Enumeration<String>) props.propertyNames();

        // System properties enumerate in no defined order, so the relative order of several
        // container options is not fixed.
        while (propertyNames.hasMoreElements())
        {
            // get the property name
            key = propertyNames.nextElement();

            // obtain the value of the property
            value = props.getProperty(key, "");

            // is this a container property?
            if (key.startsWith("container:"))
            {
                // remove container: prefix and add -D prefix where necessary
                containerOption = key.substring("container:".length(), key.length());
                // "container:foo.bar" becomes "-Dfoo.bar", and "container:-Dfoo" stays "-Dfoo".
                if (containerOption.startsWith("-D") == false)
                    containerOption = "-D" + containerOption;

                // Every earlier occurrence of the option is removed, wherever it sits in the list,
                // and the insertion index is pulled back by the number removed. For example, with
                // args [-Da=1, -Dx=1, -Db=2] and a start index of 3, "container:x=2" removes
                // -Dx=1, the index drops to 2, and -Dx=2 is appended after -Db=2.
                int count = clearOption(containerOption, guestInputArgs);

                // An empty value only removes the option, so a container property set to ""
                // suppresses a matching -D option without adding a new one.
                if (count > 0)
                    guestInputArgsIdx -= count;

                // if the container property does not have a value then don't include it in the list
                if (value.length() != 0)
                {
                    // add the container property option and value to the arguments list
                    if (guestInputArgsIdx >= guestInputArgs.size())
                        guestInputArgs.add(containerOption + "=" + value);
                    else
                        guestInputArgs.add(guestInputArgsIdx, containerOption + "=" + value);
                    // Advancing the index keeps later container options after this one rather than
                    // in front of it.
                    guestInputArgsIdx++;
                }

            }
        }
    }

    /**
     * Remove an option with (or without) arguments from a list.
     * 
     * @param option is option to remove
     * @param coll is list to process
     * @return number of matches removed
     */
    private static int clearOption(String option, List<String> coll)
    {
        if (option == null)
            return 0;

        Iterator<String> iter = coll.iterator();
        int count = 0;

        while (iter.hasNext())
        {
            String element = iter.next();

            if (element.startsWith(option))
            {
                // only match the option itself or the option followed by '='
                if (element.length() <= option.length() || element.charAt(option.length()) == '=')
                {
                    iter.remove();
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Load any proxy classes - like the guest Main-Class and classes used by the guest Premain classes.
     */
    static Map<String, Class<?>> loadProxyClasses()
    {
        HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();

        String mainClass = getMainClass();
        if (mainClass != null)
            classes.put(mainClass, Proxy.class);

        for (String arg : VMManagementHelper.getVmArguments())
        {
            File file;
            // Arguments are trimmed first. Agent jars that fail to open with an IOException are
            // skipped, and only Premain-Class, Main-Class and Agent-Class values are mapped.
            String path = getJavaAgentPath(arg.trim());
            if (path != null)
            {
                try
                {
                    file = new File(path);
                    Map<String, String> values = getManifest(file);
                    for (String key : values.keySet()) {
                        if (key.equals(PREMAIN_CLASS) || key.equals(MAIN_CLASS) || key.equals(AGENT_CLASS))
                            classes.put(values.get(key), Proxy.class);
                    }
                }
                catch (IOException ignore)
                {}
            }
        }

        // Callers get a read-only view.
        return Collections.unmodifiableMap(classes);
    }

    /**
     * Extract a java agent jar path from a possible -javaagent option.
     */
    static String getJavaAgentPath(String option)
    {
        if (option.startsWith("-javaagent:"))
        {
            // Agent options are cut off: "-javaagent:/a/b.jar=opt" gives "/a/b.jar". A '=' inside
            // the path would cut there too.
            int equals = option.indexOf('=');
            if (equals < 0)
                equals = option.length();
            return FilePathUtils.normalize(option.substring("-javaagent:".length(), equals));
        }

        return null;
    }

    /**
     * Extract the indicated Java application main class.
     */
    static String getMainClass()
    {
        String main = SUN_JAVA_COMMAND;
        if (main == null)
            return null;

        main = main.trim();

        int i;
        for (i = 0; i < main.length(); ++i)
            if (Character.isWhitespace(main.charAt(i)))
                break;
        // Only the first whitespace-separated token is kept: "app.jar --port 80" gives "app.jar".
        // A jar is then replaced by its Main-Class when that can be read.
        main = main.substring(0, i);

        if (main.endsWith(".jar"))
        {
            String clz = getMainClassFromJarFile(main);
            if (clz != null)
                main = clz;
        }

        return main;
    }

    private static String getMainClassFromJarFile(String jar)
    {
        try
        {
            Map<String, String> values = getManifest(new File(jar));
            String main = values.get(MAIN_CLASS);
            // A slash-separated Main-Class such as "com/x/Main" becomes "com.x.Main".
            if (main != null && main.contains("/"))
                main = main.replace('/', '.');
            return main;
        }
        catch (Exception ignore)
        {}

        return null;
    }

    /**
     * Return the main attribute map found in the META-INF/MANIFEST.MF entry in a jar file.
     * 
     * @throws IOException
     * @throws ZipException
     */
    public static Map<String, String> getManifest(File f) throws ZipException, IOException
    {
        ZipFile zip = new ZipFile(f);
        try
        {
            ZipEntry entry = zip.getEntry("META-INF/MANIFEST.MF");
            Manifest manifest = new Manifest(zip.getInputStream(entry));

            Attributes attrs = manifest.getMainAttributes();
            HashMap<String, String> values = new HashMap<String, String>();
            // Only the main section is read. Keys are the attribute names as written in the manifest.
            for (Map.Entry<Object, Object> en : attrs.entrySet())
                values.put(en.getKey().toString(), en.getValue().toString());

            return values;
        }
        finally
        {
            zip.close();
        }
    }

    static boolean isObnonexInputArgument(String inputArg)
    {
        // return true for any inputArg that starts with -Dcom.obnonex., -Dobnonex: or -Dcontainer:
        if (inputArg.startsWith("-Dcom.obnonex.") || inputArg.startsWith("-Dobnonex:")
                || inputArg.startsWith("-Dcontainer:"))
            return true;

        // return true for the -javaagent:/path/to/obnonex.jar input argument - there could be different paths used when the
        // containerInputArgs are not the same as inputArgs.
        else if (inputArg.startsWith("-javaagent:"))
        {
            String inputAgentPath = getJavaAgentPath(inputArg);
            String obnonexAgentPath = OBNONEX_PROPERTIES.getObnonexProperty("ObnonexAgent");
            // The normalized agent path is compared with the ObnonexAgent property exactly as
            // stored. Both must be non-null for a match.
            if (inputAgentPath != null && obnonexAgentPath != null && inputAgentPath.equals(obnonexAgentPath))
                return true;
        }

        return false;
    }

    /**
     * Test if an inputArg with an absolute path value - like <code>-Dsun.java.command=/etc/passwd</code> - should be normalized
     * to the Valvirel file system.
     */
    static boolean isAbsolutePathProperty(String inputArg)
    {
        return isMatchingProperty(OBNONEX_PROPERTIES.getObnonexProperty("AbsolutePathProperties"), inputArg);
    }

    /**
     * Test if a property value - like <code>file.encoding</code> - should be passed to the Valvirel ESC level without
     * normalization.
     */
    static boolean isAllowedVMProperty(String inputArg)
    {
        return isMatchingProperty(OBNONEX_PROPERTIES.getObnonexProperty("AllowVMProperties"), inputArg);
    }

    private static boolean isMatchingProperty(String propertyList, String inputArg)
    {
        if (!inputArg.startsWith("-D"))
            return false;

        int equal = inputArg.indexOf('=');
        if (equal < 0)
            equal = inputArg.length();

        String name = inputArg.substring("-D".length(), equal);

        if (propertyList != null && propertyList.length() != 0)
        {
            // List entries are separated by '=' and each one is a name prefix. "file" matches
            // -Dfile.encoding=UTF-8 as well as -Dfile.separator. The name excludes "-D" and any
            // value.
            String[] match = propertyList.split("=");
            for (String m : match)
                if (name.startsWith(m))
                    return true;
        }

        return false;
    }

    /**
     * Test if an option of the form <code>-javaagent:/foo</code> should be passed to the Valvirel ESC level without
     * normalization.
     */
    private static boolean isAllowedHostJavaAgent(String inputArg)
    {
        if (!inputArg.startsWith("-javaagent:"))
            return false;

        String path = getJavaAgentPath(inputArg);
        if (path == null || path.length() == 0)
            return false;
        String normalizedPath = FilePathUtils.normalize(path);

        String propertyList = OBNONEX_PROPERTIES.getObnonexProperty("AllowVMAgents");

        if (propertyList != null && propertyList.length() != 0)
        {
            // Entries are separated by the path separator. An entry without a file separator
            // matches as a suffix of the raw path, so "agent.jar" matches both /opt/agent.jar and
            // /opt/myagent.jar. Otherwise the full normalized paths must be equal.
            String[] match = propertyList.split(File.pathSeparator);
            for (String m : match)
            {
                if (!m.contains(File.separator))
                {
                    if (path.endsWith(m))
                        return true;
                }
                else
                {
                    if (normalizedPath.equals(FilePathUtils.normalize(m)))
                        return true;
                }
            }
        }

        return false;
    }

    private static String getValvirelJarFilename()
    {
        // The same choice drives both verifyObnonexHome and the manifest read by logHostInfo.
        return hasContainerHome() ? HOST_JAR_FILENAME : CORE_JAR_FILENAME;
    }

    static void logHostInfo() throws Exception
    {
        Map<String, String> values = getValvirelJarManifestValues();
        String title = values.get(IMPLEMENTATION_TITLE);
        String version = values.get(IMPLEMENTATION_VERSION);
        String vendor = values.get(IMPLEMENTATION_VENDOR);
        StringBuilder sb = new StringBuilder("Obnonex API is ");

        if (title != null)
        {
            sb.append("\"").append(title);
            if (version != null)
                sb.append(" version ").append(version);
            if (vendor != null)
                sb.append(", ").append(vendor);
            sb.append("\" at ");
        }

        sb.append(getValvirelJarFilename());

        Logger.getInstance().config(sb.toString());
    }

    public static Map<String, String> getValvirelJarManifestValues() throws Exception
    {
        String obnonexHome = verifyObnonexHome();
        return getManifest(new File(obnonexHome, getValvirelJarFilename()));
    }

    static void logGuestInfo(File rt_jar) throws Exception
    {
        Map<String, String> values = getManifest(rt_jar);
        String title = values.get(IMPLEMENTATION_TITLE);
        // As at class initialization, the virtual version is preferred over
        // Implementation-Version.
        String version = values.get(VIRTUAL_IMPLEMENTATION_VERSION);
        if (version == null)
            version = values.get(IMPLEMENTATION_VERSION);
        String vendor = values.get(IMPLEMENTATION_VENDOR);
        String bil = values.get(BUILD_LEVEL);

        if (title != null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Container API is \"").append(title);
            if (version != null)
            {
                sb.append(" version ").append(version);
                if (bil != null)
                    sb.append(" (build ").append(bil).append(")");
            }
            if (vendor != null)
                sb.append(", ").append(vendor);
            sb.append("\" at ");
            sb.append(rt_jar);
            Logger.getInstance().config(sb.toString());
        }
        else
            Logger.getInstance().config("Unknown JRE in " + rt_jar);
    }

    static void logBootInfo(final Logger logger)
    {
        logger.config(Messages.BANNER);

        StringBuilder logInfo = new StringBuilder();

        logInfo.append("java version \"").append(System.getProperty("java.version")).append("\"\n");
        logger.config(logInfo.toString());
        logInfo.setLength(0);

        logInfo.append(System.getProperty("java.runtime.name")).append(" (build ");
        logInfo.append(System.getProperty("java.runtime.version")).append(")\n");
        logger.config(logInfo.toString());
        logInfo.setLength(0);

        logInfo.append(System.getProperty("java.vm.name"));
        long max = Runtime.getRuntime().maxMemory();
        // Integer division truncates: 536870912 bytes logs as "512 MB heap".
        if (max > 0)
            logInfo.append(", ").append(max / (1024 * 1024)).append(" MB heap");
        logInfo.append(" (build ").append(System.getProperty("java.vm.version"));
        String s = System.getProperty("java.vm.info");
        if (s != null)
            logInfo.append(", ").append(s);
        logInfo.append(")\n");
        logger.config(logInfo.toString());
        logInfo.setLength(0);

        logInfo.append(System.getProperty("os.name")).append(" version ");
        logInfo.append(System.getProperty("os.version")).append(", ");
        logInfo.append(Runtime.getRuntime().availableProcessors()).append("x ");
        logInfo.append(System.getProperty("os.arch")).append(" processor(s)\n");
        logger.config(logInfo.toString());
        logInfo.setLength(0);

        Package pkg = Loader.class.getPackage();
        logInfo.append(pkg.getSpecificationTitle()).append(" version \"");
        logInfo.append(pkg.getSpecificationVersion()).append("\"\n");

        logger.config(logInfo.toString());
        logInfo.setLength(0);

        logInfo.append(new Date());
        logInfo.append(", started from: ").append(System.getProperty("java.home"));
        logInfo.append('\n');

        logger.config(logInfo.toString());
        logInfo.setLength(0);

        Map<String, String> env = System.getenv();
        int i = 1;
        for (String e : env.keySet())
        {
            logInfo.append("Environment variable ").append(i++).append(": ").append(e).append('=').
                    append(Encryption.maskEncryptedText(env.get(e)));
            logger.config(logInfo.toString());
            logInfo.setLength(0);
        }

        if (VMManagementHelper.probeJavaVM())
        {
            i = 1;
            for (String arg : VMManagementHelper.getVmArguments())
            {
                logInfo.append("Command argument ").append(i++).append(": ");
                // With a limit of 2, "-Dpw=a=b" splits into "-Dpw" and "a=b", so the whole value
                // is masked. Arguments without '=' are logged as they are.
                String v[] = arg.split("=", 2);
                if (v.length == 2)
                    logInfo.append(v[0]).append('=').append(Encryption.maskEncryptedText(v[1]));
                else
                    logInfo.append(arg);
                logger.config(logInfo.toString());
                logInfo.setLength(0);
            }
        }
        else
            logger.config("Command arguments: <disabled> (com.obnonex.ProbeJavaVM=false)");

        Enumeration<?> enumerator = OBNONEX_PROPERTIES.propertyNames();
        i = 1;
        while (enumerator.hasMoreElements())
        {
            String prop = (String) enumerator.nextElement();
            // NB: Some properties may be encrypted and thus need to be masked
            logInfo.append("Agent property ").append(i++).append(": ")
                    .append(prop).append('=')
                    .append(Encryption.maskEncryptedText(OBNONEX_PROPERTIES.getProperty(prop))).append('\n');
            logger.config(logInfo.toString());
            logInfo.setLength(0);
        }
    }

    public static PrintStream getSystemOut()
    {
        return stdOut;
    }

    public static  PrintStream getSystemErr()
    {
        return stdErr;
    }

}
