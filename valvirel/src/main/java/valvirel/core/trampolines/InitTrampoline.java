/*
 * Declares the abstract start-up queries that a subclass answers, registering the first
 * constructed instance in the package-visible impl field for other code in this package to call.
 */
package valvirel.core.trampolines;

public abstract class InitTrampoline extends BootstrapTrampoline {

    static InitTrampoline impl;

    protected InitTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }
    
    /////////////////////////////////
    //////// Init Methods ///////////
    /////////////////////////////////

    protected abstract Object initUnsafe();
    protected abstract long initFastHashCodeMask();
    protected abstract boolean isVirtualized();
    protected abstract boolean initIsUsingObjectHeaderTracing();
    
}
