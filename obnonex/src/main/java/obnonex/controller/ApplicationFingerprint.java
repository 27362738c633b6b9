package obnonex.controller;

import obnonex.utils.StringUtils;

/**
 * The application this agent runs in: its main class or jar, and its arguments.
 */
public class ApplicationFingerprint {
    private final String applicationPath;
    private final String applicationArgs;

    /**
     * @param mainArgs the arguments handed to the agent; null elements are skipped
     */
    public ApplicationFingerprint(final String[] mainArgs) {
        final String command = System.getProperty("sun.java.command", "").trim();
        final int end = command.indexOf(' ');
        applicationPath = end < 0 ? command : command.substring(0, end);
        final StringBuilder args = new StringBuilder();
        if (mainArgs != null) {
            for (String arg : mainArgs) {
                if (arg != null) {
                    args.append(args.length() == 0 ? "" : " ").append(arg);
                }
            }
        }
        applicationArgs = args.length() == 0 && end >= 0 ? StringUtils.trim(command.substring(end)) : args.toString();
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public String getApplicationArgs() {
        return applicationArgs;
    }

    @Override
    public String toString() {
        return "applicationPath: " + applicationPath + ", applicationArgs: " + applicationArgs;
    }
}
