/*
 * Handles the help, question and version command line options before a container starts, writing
 * their text to the saved system error stream. showHelp returns true when the caller should stop,
 * which covers shown help, shown version and any failure while showing them.
 */
package obnonex.safezone;

import java.io.File;
import java.util.Map;

/**
 * Simple methods to explain running container.
 *
 *
 */
public final class Help {
    private static final Logger LOGGER = Logger.getInstance();
    private static final String HELP_OPTION = "-help";
    private static final String QUESTION_OPTION = "-?";
    private static final String VERSION_OPTION ="-version";

    /**
     * Check to determine if container can continue (no help specified).
     *
     * @param args command line options
     * @return true if help/version has been shown or showing it failed
     */
    public static boolean showHelp(String[] args) {
        try {
            // With no arguments, only an advanced launch with main class obnonex.Container stops
            // with the support message, and other launches continue. A null main class throws
            // here, is caught, and stops the launch.
            if (args == null || args.length == 0) {
                final boolean advancedLaunchMode = Configuration.getMainClass().equals("obnonex.Container");
                if (advancedLaunchMode) {
                    showLine("Please contact the Obnonex Support team for assistance.");
                    return true;
                }
                return false;
            }
            // Only the first argument is checked, so "-help" placed after other options is not
            // recognised.
            if (HELP_OPTION.equals(args[0]) || QUESTION_OPTION.equals(args[0])) {
                showLine("Please contact the Obnonex Support team for assistance.");
                return true;
            }
            if (VERSION_OPTION.equals(args[0])) {
                showHostVersion();
                return true;
            }
            return false;
        } catch (Throwable t) {
            LOGGER.severe(t);
            return true;
        }
    }

    /**
     * Combines host JVM properties, the host jar's Implementation-Version and the rt.jar
     * Build-level. Example: java.version V, release R and Build-level B give a second line
     * "<runtime name> (build V-obnonex-R, B)".
     */
    private static void showHostVersion() throws Exception {
        final String jreVersion = System.getProperty("java.version") + "-obnonex";
        final Map<String,String> hostJarManifest = Configuration.getValvirelJarManifestValues();
        final String releaseNumber = hostJarManifest.get("Implementation-Version");
        // A missing Implementation-Version yields "-null" in the output.
        final String obnonexReleaseNumber = "-"+ releaseNumber;
        final String jreTitle = System.getProperty("java.runtime.name");
        final File rtFile = ElevateConfiguration.getRtJarFromContainerHome();
        final Map<String,String> values = Configuration.getManifest(rtFile);
        final String buildLevel = values.get("Build-level");
        final StringBuilder sb = new StringBuilder("java version \"");
        sb.append(jreVersion).append("\"\n");
        if (jreTitle != null) {
            sb.append(jreTitle).append(" (build ");
            sb.append(jreVersion).append(obnonexReleaseNumber);
            if (buildLevel != null) {
                sb.append(", ").append(buildLevel);
            }
            sb.append(")");
        } else {
            sb.append("unknown");
        }
        sb.append("\n");
        sb.append(System.getProperty("java.vm.name"));
        sb.append(" (build ").append(System.getProperty("java.vm.version"));
        final String info = System.getProperty("java.vm.info");
        if (info !=null) {
            sb.append(", ").append(info);
        }
        sb.append(")\n");
        showLine(sb.toString());
    }

    private static void showLine(String line) {
        final String lineSeparator = System.getProperty("line.separator");
        // The version text ends with "\n", so on platforms whose separator is "\r\n" one more
        // separator is appended.
        if (!line.endsWith(lineSeparator)) {
            line = line.concat(lineSeparator);
        }
        Configuration.getSystemErr().print(line);
        Configuration.getSystemErr().flush();
    }
}
