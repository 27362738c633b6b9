package valvirel.core.recompiler;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Locale;

import drlvm.unsafe.Inaccessible;

/**
 * The operating system families hooks and rules can be restricted to, and facts about the host.
 * Rules name a family by its lower-cased constant name.
 */
@Inaccessible
public enum OSInfo {
    AIX, LINUX, MACOS, SOLARIS, WINDOWS, UNKNOWN;

    private static final OSInfo HOST = fromName(System.getProperty("os.name", ""));

    private static String hostName;
    private static boolean hostNameRead;
    private static String processID;

    private static OSInfo fromName(String osName) {
        String name = osName.toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        } else if (name.startsWith("linux")) {
            return LINUX;
        } else if (name.startsWith("aix")) {
            return AIX;
        } else if (name.startsWith("sunos") || name.startsWith("solaris")) {
            return SOLARIS;
        } else if (name.startsWith("mac")) {
            return MACOS;
        }
        return UNKNOWN;
    }

    public static OSInfo getHostInfo() {
        return HOST;
    }

    public boolean isCompatible(OSInfo os) {
        return this == os;
    }

    /**
     * The local host name, looked up once; null when it cannot be found.
     */
    public static synchronized String getHostName() {
        if (!hostNameRead) {
            hostNameRead = true;
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                hostName = null;
            }
        }
        return hostName;
    }

    public static boolean isUnknownHostName() {
        return getHostName() == null;
    }

    /**
     * The id of this process, as the runtime names it ("1234" of "1234@host").
     */
    public static synchronized String getProcessID() {
        if (processID == null) {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            int at = name.indexOf('@');
            processID = at < 0 ? name : name.substring(0, at);
        }
        return processID;
    }
}
