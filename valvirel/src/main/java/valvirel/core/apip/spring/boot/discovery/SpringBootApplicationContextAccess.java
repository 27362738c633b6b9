/*
 * Holds the Spring application context in a static field and notifies registered listeners
 * whenever it is set. PROVIDER exposes both operations through the ApplicationContextProvider
 * interface.
 */
package valvirel.core.apip.spring.boot.discovery;

import java.util.concurrent.CopyOnWriteArrayList;

public final class SpringBootApplicationContextAccess {
    /**
     * volatile, so a context set on one thread is visible to readers on other threads.
     */
    private static volatile Object applicationContext;
    private static final CopyOnWriteArrayList<Runnable> APPLICATION_CONTEXT_LISTENERS =
            new CopyOnWriteArrayList<Runnable>();

    public static ApplicationContextProvider PROVIDER = new ApplicationContextProvider() {
        @Override
        public Object getApplicationContext() {
            return SpringBootApplicationContextAccess.getApplicationContext();
        }

        @Override
        public void addListener(final Runnable listener) {
            SpringBootApplicationContextAccess.addApplicationContextListener(listener);
        }
    };

    private SpringBootApplicationContextAccess() {
        throw new UnsupportedOperationException();
    }

    /**
     * Listeners run synchronously on the caller's thread after the field is written, so they can
     * read the new value. A listener added later is not called for an earlier set.
     */
    public static void setApplicationContext(final Object applicationContext) {
        SpringBootApplicationContextAccess.applicationContext = applicationContext;
        for (final Runnable runnable : APPLICATION_CONTEXT_LISTENERS) {
            runnable.run();
        }
    }

    public static void addApplicationContextListener(final Runnable listener) {
        APPLICATION_CONTEXT_LISTENERS.add(listener);
    }

    public static Object getApplicationContext() {
        return applicationContext;
    }


}
