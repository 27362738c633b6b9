/*
 * Runs Spring Boot API discovery at most once per controller, as soon as an application context
 * exists. install registers one listener with both the context provider and the discovery request.
 * Either a context arriving or a request change can then trigger discovery, provided the request
 * asks for it. Progress and results go to the status callback.
 */
package valvirel.core.apip.integration;

import java.util.concurrent.atomic.AtomicBoolean;

import valvirel.core.apip.spring.boot.discovery.ApplicationContextProvider;
import valvirel.core.apip.spring.boot.discovery.SpringBootDiscovery;
import valvirel.core.apip.spring.boot.model.ApiConfiguration;

/**
 * Drives discovery.
 */
public final class DiscoveryController {
    /**
     * Set once and never reset, so a failed run is not retried.
     */
    private final AtomicBoolean discoveryInitiated = new AtomicBoolean(false);
    private final DiscoveryStatusCallback callback;
    private final ApplicationContextProvider springAppContextProvider;

    private DiscoveryController(
            final DiscoveryRequest discoveryRequest,
            final DiscoveryStatusCallback callback,
            final ApplicationContextProvider springAppContextProvider) {
        this.callback = callback;
        this.springAppContextProvider = springAppContextProvider;
    }

    /**
     * Checks whether the SpringApplication has been initialized and if so, and if discovery wasn't already run,
     * runs it.
     */
    void maybeRunDiscovery() {
        maybeRunDiscoveryWith(springAppContextProvider.getApplicationContext());
    }

    private void maybeRunDiscoveryWith(final Object applicationContext) {
        if (applicationContext == null) {
            return;
        }

        // getAndSet lets exactly one caller proceed, even when listeners fire on several threads
        // at once.
        if (discoveryInitiated.getAndSet(true)) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        callback.discoveryStarted(timestamp);
        try {
            ApiConfiguration configuration = SpringBootDiscovery.extractApiConfigurationFromApplicationContext(
                    applicationContext);
            callback.discoveryComplete(configuration);
        } catch (final Throwable e) {
            callback.discoveryFailed(e);
        }
    }

    public static void install(final DiscoveryRequest discoveryRequest, final DiscoveryStatusCallback callback,
                               final ApplicationContextProvider provider) {
        final DiscoveryController controller = new DiscoveryController(discoveryRequest, callback, provider);
        Runnable listener = new Runnable() {
            @Override
            public void run() {
                if (discoveryRequest.shouldDiscover()) {
                    controller.maybeRunDiscovery();
                }
            }
        };

        provider.addListener(listener);
        discoveryRequest.addChangeListener(listener);

        // This call is not gated by shouldDiscover. It covers a context that was set before the
        // listeners were added.
        controller.maybeRunDiscovery();
    }
}
