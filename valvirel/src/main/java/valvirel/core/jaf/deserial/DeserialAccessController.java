package valvirel.core.jaf.deserial;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;

/**
 * What deserialization may do: the privileged operations it may perform (by name, as in
 * <code>com.obnonex.AllowDeserialPrivileges</code>, e.g. "java.lang.ProcessBuilder.start()"), the
 * hardening each operation falls under, how long it may sleep and how many bytes it may read
 * (<code>com.obnonex.DeserialMaxRead</code>).
 */
@Inaccessible
public final class DeserialAccessController {

    /**
     * The legacy DESERIAL_HARDEN parameters: "system" guards the privileged operations, "dos" the
     * sleeps, the bytes read and the hash codes computed.
     */
    public static final String SYSTEM_HARDENING = "system";
    public static final String DOS_HARDENING = "dos";

    static final String SLEEP = "java.lang.Thread.sleep()";

    /**
     * Zero or less (an unset or invalid value) sets no maximum.
     */
    private static final long MAX_BYTES_READ = Flag.getIntOrZero(UserOptions.DESERIAL_MAX_READ);

    private static final Set<String> ALLOWED_PRIVILEGES =
            new HashSet<String>(Arrays.asList(Flag.getArrayValue(UserOptions.ALLOWED_DESERIAL_PRIVILEGES)));

    private DeserialAccessController() {
    }

    public static boolean hasMaximumBytesReadReached(long totalBytesRead) {
        return MAX_BYTES_READ > 0 && totalBytesRead > MAX_BYTES_READ;
    }

    /**
     * Only a sleep of no time is allowed, unless the sleep privilege is.
     */
    public static boolean isSleepAllowed(long ms) {
        return ms <= 0 || isPrivilegeAllowed(SLEEP);
    }

    public static boolean isPrivilegeAllowed(String operation) {
        return ALLOWED_PRIVILEGES.contains(operation);
    }

    /**
     * @return the DESERIAL_HARDEN parameter of the rule that guards the operation
     */
    public static String getHardening(String operation) {
        return SLEEP.equals(operation) ? DOS_HARDENING : SYSTEM_HARDENING;
    }
}
