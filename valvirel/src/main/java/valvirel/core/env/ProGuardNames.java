package valvirel.core.env;

/**
 * Names the agent needs as text: package prefixes of core.jar and classes that injected code
 * names. Keeping them here keeps them in step with the classes when names are obfuscated.
 */
public final class ProGuardNames {

    public static final String DRLVM_UNSAFE_PACKAGE = "drlvm.unsafe";

    public static final String RENLERA_PACKAGE = "renlera";

    public static final String VALVIREL_CORE_PACKAGE = "valvirel.core";

    public static final String valvirel_core_trampolines_StringConstructorTrampoline =
            "valvirel.core.trampolines.StringConstructorTrampoline";

    private ProGuardNames() {
    }
}
