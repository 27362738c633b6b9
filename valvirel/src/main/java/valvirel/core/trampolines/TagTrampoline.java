package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Entry for the code injected into the constructors of tagged classes: it returns the tag to store
 * in the object's tag field.
 */
public abstract class TagTrampoline extends BootstrapTrampoline {

    private static TagTrampoline impl;

    protected TagTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object codeAllocImpl(Object obj, int index);

    /**
     * @param index the slot of the object's tagged class, as the class was registered
     */
    @KeepClassMember
    public static Object codeAlloc(Object obj, int index) {
        return impl.codeAllocImpl(obj, index);
    }
}
