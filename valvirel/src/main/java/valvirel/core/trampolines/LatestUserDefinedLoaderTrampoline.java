package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

/**
 * Filters the loader the runtime reports as the latest user-defined one on the stack, so that
 * code resolving classes by it never gets a loader of the agent.
 */
public abstract class LatestUserDefinedLoaderTrampoline extends BootstrapTrampoline {

    private static LatestUserDefinedLoaderTrampoline impl;

    protected LatestUserDefinedLoaderTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract ClassLoader latestUserDefinedLoaderImpl(ClassLoader loader);

    /**
     * Called by rewritten code with the result of a VM.latestUserDefinedLoader() call; returns the
     * loader to use instead.
     */
    @KeepClassMember
    public static ClassLoader latestUserDefinedLoader(ClassLoader loader) {
        return impl.latestUserDefinedLoaderImpl(loader);
    }
}
