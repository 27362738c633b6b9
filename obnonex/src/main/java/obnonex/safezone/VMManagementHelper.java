package obnonex.safezone;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obnonex.Messages;

/**
 * Reads the command line arguments and the process id of this JVM.
 */
final class VMManagementHelper {

    private VMManagementHelper() { }

    /**
     * While obnonex.Container is being made the system class loader, the management API cannot start
     * on Java 9+ (and stays broken once it failed), so the arguments are read from
     * jdk.internal.misc.VM when java.base exports it (--add-exports java.base/jdk.internal.misc=ALL-UNNAMED).
     */
    static List<String> getVmArguments() {
        try {
            return Arrays.asList((String[]) Class.forName("jdk.internal.misc.VM").getMethod("getRuntimeArguments").invoke(null));
        } catch (Exception notExported) {
            // Java 8 and older, or not exported: the management API
        }
        try {
            return ManagementFactory.getRuntimeMXBean().getInputArguments();
        } catch (Exception failed) {
            Configuration.getSystemErr().println(Messages.failedToGetVMArguments(failed));
            return new ArrayList<String>();
        }
    }

    /**
     * The process id, or "-1" when it cannot be read.
     */
    static String getPID() {
        try {
            final String name = ManagementFactory.getRuntimeMXBean().getName();
            return name.substring(0, name.indexOf('@'));
        } catch (Exception failed) {
            Configuration.getSystemErr().println(Messages.OBNONEX_WARNING_PREFIX + Messages.warnFailedToGetPid(failed));
            return "-1";
        }
    }

    /**
     * Whether the JVM's arguments may be read and logged; com.obnonex.ProbeJavaVM=false says no.
     */
    static boolean probeJavaVM() {
        return Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrTrue("ProbeJavaVM");
    }
}
