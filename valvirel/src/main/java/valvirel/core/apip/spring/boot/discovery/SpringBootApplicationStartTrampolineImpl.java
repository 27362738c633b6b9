package valvirel.core.apip.spring.boot.discovery;

import valvirel.core.trampolines.SpringBootApplicationStartTrampoline;

/**
 * Hands the context of a Spring Boot application that is ready to {@link SpringBootApplicationContextAccess},
 * which starts the API discovery when it is asked for.
 */
public final class SpringBootApplicationStartTrampolineImpl extends SpringBootApplicationStartTrampoline {

    /**
     * The exit hook of SpringApplicationRunListeners.ready(context, timeTaken) passes the run
     * listeners (the receiver) first, then the context and the time taken.
     */
    @Override
    protected void onApplicationReadyImpl(final Object listeners, final Object context, final Object timeTaken) {
        SpringBootApplicationContextAccess.setApplicationContext(context);
    }
}
