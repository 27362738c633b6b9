package obnonex.safezone;

import obnonex.Container;

/**
 * Categorization of all supported ways to launch a container.
 * <ul>
 * <li><b>JNI</b>
 * <p>
 * Selected when the Obnonex property "<code>jnimode</code>" is true.
 * </p>
 * </li>
 *
 * <li><b>ADVANCED</b>
 * <p>
 * Selected when the main class is <code>obnonex.Container</code>.
 * </p>
 * </li>
 *
 * <li><b>LEGACY</b>
 * <p>
 * Selected in all other cases.
 * </p>
 * </li>
 * </ul>
 *
 */
public enum ElevateLaunchMode {
    JNI,
    ADVANCED,
    LEGACY;

    private static final ElevateLaunchMode CURRENT_ELEVATE_LAUNCH_MODE;
    static {
        CURRENT_ELEVATE_LAUNCH_MODE=select();
    }

    /**
     * Selects the Elevate launch mode from the "<code>jnimode</code>" Obnonex
     * property and the configured main class.
     *
     * @return the selected Elevate Launch Mode
     */
    public static ElevateLaunchMode select() {
        return select(
            Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("jnimode"),
            Container.class.getName().equals(Configuration.getMainClass()));
    }

    private static ElevateLaunchMode select(boolean isjniMode,boolean isMainClassContainer){
        return isjniMode  ? JNI : isMainClassContainer ? ADVANCED : LEGACY;
    }
    public static ElevateLaunchMode getCurrent() {
        return CURRENT_ELEVATE_LAUNCH_MODE;
    }
    public boolean isCurrent() {
        return CURRENT_ELEVATE_LAUNCH_MODE == this;
    }
}
