package valvirel.core.config;

/**
 * Enum to present what feature a flag impacts
 */
enum FlagFeature {
    LAUNCHER("launcher"), GUEST("guest"), JVM("jvm"), PORTAL("portal"), SECURITY("security"), SELF_TEST("self-test"), TAINTING("tainting engine");

    private final String info;

    private FlagFeature(final String info) {

        this.info = info;
    }

    @Override
    public String toString() {

        // The label, not the constant name, is what the flags table prints.
        return info;
    }
}
