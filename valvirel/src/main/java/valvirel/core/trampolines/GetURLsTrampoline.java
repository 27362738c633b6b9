package valvirel.core.trampolines;

import java.net.URL;

import valvirel.core.recompiler.ExitHookFor;

/**
 * Filters the URLs a URLClassLoader (or a subclass overriding getURLs) reports, so the agent's own
 * jars can be left out.
 */
public abstract class GetURLsTrampoline extends BootstrapTrampoline {

    private static GetURLsTrampoline impl;

    protected GetURLsTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract URL[] getURLsImpl(URL[] urls);

    @ExitHookFor(method = "java/net/URLClassLoader.getURLs()[Ljava/net/URL;", override = true)
    public static URL[] getURLs(Object t, Object loader, URL[] urls) {
        return impl.getURLsImpl(urls);
    }
}
