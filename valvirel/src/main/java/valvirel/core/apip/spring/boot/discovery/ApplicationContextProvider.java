package valvirel.core.apip.spring.boot.discovery;

/**
 * Gives the Spring application context once the application has started.
 */
public interface ApplicationContextProvider {
    /**
     * The context (a ConfigurableApplicationContext of the application's loader), or null before
     * the application is ready.
     */
    Object getApplicationContext();

    /**
     * The listener runs each time a context is set.
     */
    void addListener(Runnable listener);
}
