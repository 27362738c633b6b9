package renlera.core;

/**
 * Support for compiled patch code.
 */
public final class ArmrEvent {

    private ArmrEvent() { }

    /**
     * Rewrites the class file of a compiled patch class before it is defined. No rewrite is
     * needed yet: the class file is returned as it is.
     */
    public static byte[] transformArmrPatch(byte[] classFile) {
        return classFile;
    }
}
