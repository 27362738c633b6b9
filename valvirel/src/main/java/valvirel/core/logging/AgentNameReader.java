package valvirel.core.logging;

import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;

/**
 * Reads the agent name events carry, <code>com.obnonex.agent.name</code>, at each call.
 */
final class AgentNameReader {

    private static final AgentNameReader INSTANCE = new AgentNameReader();

    static AgentNameReader getInstance() {

        return INSTANCE;
    }

    String getName() {

        return Flag.getValue(UserOptions.AGENT_NAME);
    }
}
