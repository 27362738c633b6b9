package valvirel.core.config;

import valvirel.core.utils.StringUtils;

/**
 * Tells the Web Portal mode from the Management Console mode, as the launcher does: a non-blank
 * OrgId means the portal.
 */
public final class ControllerModeChecker {

    private ControllerModeChecker() {
    }

    public static boolean isPortal() {

        return !StringUtils.isBlank(Flag.getValue(UserOptions.MC_ORG_ID));
    }
}
