package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Entry for rewritten ClassLoader.loadClass(String) call sites: the implementation decides what
 * the loader returns for the name.
 */
public abstract class LoadClassTrampoline extends BootstrapTrampoline {

    private static LoadClassTrampoline impl;

    protected LoadClassTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Class<?> loadClassImpl(ClassLoader loader, String name) throws ClassNotFoundException;

    /**
     * Replaces <code>loader.loadClass(name)</code>.
     */
    @KeepClassMember
    public static Class<?> loadClass(ClassLoader loader, String name) throws ClassNotFoundException {
        return impl.loadClassImpl(loader, name);
    }
}
