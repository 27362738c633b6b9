package valvirel.core.armr.patch;

import valvirel.core.trampolines.PatchTrampoline;

/**
 * Runs the patch of the key on the frame a patched method passes: the array that
 * {@link PatchRuleConsumer} builds.
 */
public final class PatchTrampolineImpl extends PatchTrampoline {

    @Override
    protected Object patchImpl(Object frame, long patchKey) throws Throwable {
        return CodeBlockTrampoline.patch(new FrameImpl((Object[]) frame), patchKey);
    }
}
