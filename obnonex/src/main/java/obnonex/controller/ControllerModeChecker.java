package obnonex.controller;

/**
 * Tells the Web Portal mode from the Management Console mode.
 */
public interface ControllerModeChecker {
    boolean isPortal();

    String controllerLabel();
}
