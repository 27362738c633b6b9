package obnonex.controller;

/**
 * The controller could not be reached or refused the agent.
 */
public class ControllerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ControllerException(final String message) {
        super(message);
    }

    public ControllerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
