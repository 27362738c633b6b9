package obnonex;

import obnonex.controller.AgentNamer;

/**
 * Class for sharing the current agent name
 */
public abstract class AgentName {

    /** Current agent name */
    private static String name = AgentNamer.makeAgentName();

    /**
     * Replaces the name generated at class load; later getName calls return it.
     */
    public static void setName(final String newName) {
        name = newName;
    }

    public static String getName() {
        return name;
    }
}
