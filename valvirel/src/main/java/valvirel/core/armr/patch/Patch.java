package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import valvirel.core.env.ClassLoaderReference;

/**
 * A patch rule as the patch storage and the patch consumer see it.
 */
public interface Patch {

    /**
     * Locations other than a line; lines are numbered from 1.
     */
    int ENTRY = -1;
    int EXIT = -2;

    /**
     * What {@link #link} returns for code that could not be installed.
     */
    long NOT_LINKED = -1L;

    boolean hasJavaCodeBlock();

    ArmrPatch getArmrPatchRef();

    /**
     * @return {@link #ENTRY}, {@link #EXIT} or the line the code runs at the start of
     */
    int getLocation();

    /**
     * Compiles the code for the class loader of the patched class and installs it in the jump
     * table of {@link CodeBlockTrampoline}.
     *
     * @param classFile the class file the patched class is being defined from
     * @return the key the patched method passes to the trampoline, or {@link #NOT_LINKED}
     */
    long link(ClassLoaderReference loader, byte[] classFile);
}
