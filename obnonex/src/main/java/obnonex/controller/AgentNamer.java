/*
 * Works out the agent name from flags and returns it. A name the user sets for the agent is
 * returned unchanged. Otherwise the JVC flag family is tried first and then the JVM family; in
 * each family an enabled autoname flag gives a timestamped name and an explicit name flag gives
 * that name. Each family rejects a conflicting name and autoname pair with an
 * IllegalArgumentException before anything is picked.
 */
package obnonex.controller;

import obnonex.utils.Flag;

public final class AgentNamer {
    /**
     * Returned when no flag family gives a name; in that case the com.obnonex.agent.name property
     * is left as it was.
     */
    private static final String NO_NAME = "";

    public static String makeAgentName() {
        // A name set by the user wins. Otherwise the JVC flags are tried before the JVM flags, and
        // a derived name is written back to the com.obnonex.agent.name system property.
        if (!Flag.isSpecifiedByUser("com.obnonex.agent.name")) {
            String legacyContainerName = makeLegacyJVCName();
            if (legacyContainerName != null) {
                System.setProperty("com.obnonex.agent.name", legacyContainerName);
                return legacyContainerName;
            }
            String legacyJVMName = makeLegacyJVMName();
            if (legacyJVMName != null) {
                System.setProperty("com.obnonex.agent.name", legacyJVMName);
                return legacyJVMName;
            }
            return NO_NAME;
        } else {
            return Flag.getValue("com.obnonex.agent.name");
        }
    }

    private static String makeLegacyJVCName() {
        // The conflict check throws before any name is chosen, so a bad JVC flag pair fails even
        // when the JVM flags would have given a name.
        checkJVCIncompatibleFlagUsage();

        // If autoname is true but the user set only jvc.name, the check above passes and the
        // autoname still wins over the explicit name.
        if (Flag.getBoolean("com.obnonex.jvc.autoname")) {
            return makeLegacyJVCAutoname(
                    Flag.getValue("com.obnonex.jvc.autoname.prefix"));
        } else if (Flag.isSpecifiedByUser("com.obnonex.jvc.name")) {
            return Flag.getValue("com.obnonex.jvc.name");
        } // else default name
        return null;
    }

    /**
     * A null prefix counts as empty, and every character other than ASCII letters, digits and
     * underscore is removed. For example, the prefix "my-app!" gives "myapp" followed by "ts" and
     * the current epoch milliseconds.
     */
    static String makeLegacyJVCAutoname(String jvcAutonamePrefix) {
        jvcAutonamePrefix = jvcAutonamePrefix != null ? jvcAutonamePrefix : "";
        // trim unwanted characters from the prefix
        jvcAutonamePrefix = jvcAutonamePrefix.replaceAll("[^A-Za-z0-9_]", "");
        return jvcAutonamePrefix + "ts" + System.currentTimeMillis();
    }

    static String makeLegacyJVMName() {
        checkJVMIncompatibleFlagUsage();
        // JVM autonaming uses no prefix, so its name is just "ts" followed by the milliseconds.
        if (Flag.getBoolean("com.obnonex.jvm.autoname")) {
            return makeLegacyJVCAutoname("");
        } else if (Flag.isSpecifiedByUser("com.obnonex.jvm.name")) {
            return Flag.getValue("com.obnonex.jvm.name");
        } // else default name
        return null;
    }

    private static void checkJVCIncompatibleFlagUsage() {
        // All three conditions must hold: both flags set by the user and autoname true. A user-set
        // autoname of false next to a name is accepted, and then the name is used.
        if (Flag.isSpecifiedByUser("com.obnonex.jvc.name")
                && Flag.isSpecifiedByUser("com.obnonex.jvc.autoname")
                && Flag.getBoolean("com.obnonex.jvc.autoname")) {
            throw new IllegalArgumentException(
                    "Illegal to set both properties com.obnonex.jvc.name and com.obnonex.jvc.autoname");
        }
    }

    private static void checkJVMIncompatibleFlagUsage() {
        if (Flag.isSpecifiedByUser("com.obnonex.jvm.name")
                && Flag.isSpecifiedByUser("com.obnonex.jvm.autoname")
                && Flag.getBoolean("com.obnonex.jvm.autoname")) {
            throw new IllegalArgumentException(
                    "Illegal to set both properties com.obnonex.jvm.name and com.obnonex.jvm.autoname");
        }
    }
}
