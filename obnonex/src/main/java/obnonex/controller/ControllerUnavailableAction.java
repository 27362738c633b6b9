/*
 * Configurable reactions to a controller failure during startup: FAIL rethrows the exception,
 * IGNORE logs it as severe, and RETRY tells the user it will retry. The actual retry scheduling is
 * left to ControllerInitializer.
 */
package obnonex.controller;

import obnonex.Messages;
import obnonex.safezone.Logger;

enum ControllerUnavailableAction {
    FAIL {
        @Override public void apply(final ControllerModeChecker controllerMode, final ControllerException exception) throws ControllerException { throw exception; }
    },
    IGNORE {
        @Override public void apply(final ControllerModeChecker controllerMode, final ControllerException exception) throws ControllerException { logger.severe(exception.getMessage()); }
    },
    RETRY {
        @Override public void apply(final ControllerModeChecker controllerMode, final ControllerException exception) throws ControllerException { logger.prompt(Messages.controllerUnavailableRetry(controllerMode)); }
    };

    /**
     * Matches constant names ignoring case, and null or unrecognised text gives FAIL. For example,
     * "retry" yields RETRY while "later" yields FAIL.
     */
    public static ControllerUnavailableAction fromTextOrDefault(final String text) {
        for (ControllerUnavailableAction value : ControllerUnavailableAction.values()) {
            if ( value.name().equalsIgnoreCase(text) ) {
                return value;
            }
        }
        return DEFAULT_ACTION;
    }

    /**
     * Used only when apply runs, by which time class initialization has assigned it.
     */
    private static Logger logger = Logger.getInstance();

    private static final ControllerUnavailableAction DEFAULT_ACTION  = FAIL;

    public abstract void apply(final ControllerModeChecker controllerMode, final ControllerException exception) throws ControllerException;
}
