package valvirel.core.cache;

import drlvm.unsafe.Inaccessible;

import java.util.HashMap;

/**
 * One open event per thread of a ThreadEventCache. The counter and map carry no synchronization.
 */
@Inaccessible
public final class ThreadEvent {

    /** lazy-created map containing mapped states */
    private HashMap<Object, Object> mappedStates;
    /** event reference counter */
    private int counter;
    /** parent cache */
    private ThreadEventCache cache;

    //--------------------------------------------------------------------------
    // Construction
    //--------------------------------------------------------------------------

    ThreadEvent(ThreadEventCache cache) {

        this.cache = cache;

    }

    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------

    /**
     *
     * @return      the incremented counter value
     */
    public int increment() {

        int counter = this.counter;
        // Refuses to wrap past Integer.MAX_VALUE instead of going negative.
        if (counter == Integer.MAX_VALUE) {
            throw new IllegalStateException();
        }
        return ++this.counter;

    }

    /**
     *
     * @return      the decremented counter value
     */
    public int decrement() {

        int counter = this.counter;
        // The counter never goes below zero; a decrement at zero throws.
        if (counter == 0) {
            throw new IllegalStateException();
        }
        return --this.counter;

    }

    /**
     *
     * @return      the counter value
     */
    public int counter() {

        return counter;

    }

    /**
     *
     * @param       key state key
     */
    public void clearState(Object key) {

        HashMap<Object, Object> mappedStates = this.mappedStates;
        if (mappedStates != null) {
            mappedStates.remove(key);
        }

    }

    /**
     *
     * @param       key state key
     * @param       state state value
     */
    public void setState(Object key, Object state) {

        HashMap<Object, Object> mappedStates = this.mappedStates;
        if (mappedStates == null) {
            // The map is created on the first setState, so events without state allocate none.
            this.mappedStates = mappedStates = new HashMap<Object, Object>();
        }
        mappedStates.put(key, state);

    }

    /**
     *
     * @param       key state key
     *
     * @return      state value if set, otherwise {@code null}
     */
    public Object getState(Object key) {

        HashMap<Object, Object> mappedStates = this.mappedStates;
        return (mappedStates != null) ? mappedStates.get(key) : null;

    }

    /**
     *
     * @return      number of currently set states
     */
    public int getSetStateCount() {

        HashMap<Object, Object> mappedStates = this.mappedStates;
        return (mappedStates != null) ? mappedStates.size() : 0;

    }

    /**
     * Discards this thread event.
     */
    public void endEvent() {

        ThreadEventCache cache = this.cache;
        if (cache != null) {
            // The cache link is cleared before notifying the cache, so a second call is a no-op.
            // The cache removes the calling thread's entry, so this must run on the thread that
            // started the event.
            this.cache = null;
            cache.endEvent(this);
        }

    }

    //--------------------------------------------------------------------------
    // Static methods
    //--------------------------------------------------------------------------

    /**
     * Discards the specified thread event; does nothing if {@code event} is
     * null.
     *
     * @param       event thread event or null
     */
    public static void endEvent(ThreadEvent event) {

        if (event != null) {
            event.endEvent();
        }

    }

}
