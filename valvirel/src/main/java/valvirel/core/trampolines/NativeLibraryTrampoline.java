package valvirel.core.trampolines;

import valvirel.core.recompiler.EnterHookFor;

/**
 * Native library loading. System.load and loadLibrary, and the same methods of Runtime, pass
 * through these Runtime methods, with the class whose loader the library is for; the hooks throw
 * when the implementation refuses the library.
 */
public abstract class NativeLibraryTrampoline extends BootstrapTrampoline {

    private static NativeLibraryTrampoline impl;

    protected NativeLibraryTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * @param name an absolute file name, or with isLibraryName the name of a library to look for
     */
    protected abstract void loadImpl(Class<?> fromClass, String name, boolean isLibraryName);

    @EnterHookFor(method = "java/lang/Runtime.load0(Ljava/lang/Class;Ljava/lang/String;)V")
    public static Object load(Object action, Object runtime, Class<?> fromClass, String filename) {
        impl.loadImpl(fromClass, filename, false);
        return null;
    }

    @EnterHookFor(method = "java/lang/Runtime.loadLibrary0(Ljava/lang/Class;Ljava/lang/String;)V")
    public static Object loadLibrary(Object action, Object runtime, Class<?> fromClass, String libname) {
        impl.loadImpl(fromClass, libname, true);
        return null;
    }
}
