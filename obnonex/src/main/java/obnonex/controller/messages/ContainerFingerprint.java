package obnonex.controller.messages;

import obnonex.AgentName;

/**
 * The name this agent goes by.
 */
public class ContainerFingerprint {
    public String getAgentName() {
        return AgentName.getName();
    }
}
