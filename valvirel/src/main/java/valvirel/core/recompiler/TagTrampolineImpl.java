package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import valvirel.core.trampolines.TagTrampoline;

/**
 * Hands the code injected into tagged classes the tag of a new object.
 */
@Inaccessible
public final class TagTrampolineImpl extends TagTrampoline {

    @Override
    protected Object codeAllocImpl(Object obj, int index) {
        return TagAccessor.codeAlloc(obj, index);
    }
}
