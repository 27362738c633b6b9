package valvirel.core.utils;

/**
 * Thrown by the constructor of a class that must never be instantiated.
 */
public class AgentInstantiationError extends Error {

    private static final long serialVersionUID = 1L;

    public AgentInstantiationError(String message) {
        super(message);
    }
}
