package valvirel.core.cache;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public final class ThreadEventCache {

    /**
     * The ThreadLocal is per instance, so each cache tracks its own open event per thread.
     */
    private final ThreadLocal<ThreadEvent> EVENT = new ThreadLocal<ThreadEvent>();

    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------

    /**
     * Starts a new thread event or returns {@code null} if there is already an
     * open event on the current thread.
     *
     * @return      thread event or null
     */
    public ThreadEvent startEvent() {

        return startEvent(false);

    }

    /**
     *
     * @param       returnCurrentEvent {@code true} to return the current event
     *                                 if event started, {@code false} to
     *                                 return {@code null} if event started
     *
     * @return      thread event, or current thread event if event started and
     *              {@code returnCurrentEvent} is {@code true}, or null if event
     *              started and {@code returnCurrentEvent} is {@code false}
     */
    public ThreadEvent startEvent(boolean returnCurrentEvent) {

        // At most one event is open per thread. By default a nested start returns null, so only
        // the outermost caller holds the event and ends it.
        ThreadEvent event = EVENT.get();
        if (event == null) {
            EVENT.set(event = new ThreadEvent(this));
        } else {
            event = returnCurrentEvent ? event : null;
        }
        return event;

    }

    void endEvent(ThreadEvent event) {

        // The argument is not used; the entry for the calling thread is removed.
        EVENT.remove();

    }

    public ThreadEvent getCurrentEvent() {

        return EVENT.get();

    }

}
