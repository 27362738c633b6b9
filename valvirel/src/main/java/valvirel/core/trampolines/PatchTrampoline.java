package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Entry for the code that patch rules inject into a method: it runs the patch registered under the
 * key on the given frame.
 */
public abstract class PatchTrampoline extends BootstrapTrampoline {

    private static PatchTrampoline impl;

    protected PatchTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object patchImpl(Object frame, long patchKey) throws Throwable;

    @KeepClassMember
    public static Object patch(Object frame, long patchKey) throws Throwable {
        return impl.patchImpl(frame, patchKey);
    }
}
