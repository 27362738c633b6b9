package valvirel.core.cache;

import drlvm.unsafe.Inaccessible;

import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;

/**
 * The top two bits of the atomic value mark destruction and the low 30 bits hold the count, so a
 * destroyed counter always reads negative. Example: three references followed by destroy give
 * 0xC0000003, with a masked count of 3.
 */
@Inaccessible
public final class ReferenceCounter {

    private static final int DESTROYED_BITMASK = 0xC0000000;
    private static final int COUNT_BITMASK = 0x3FFFFFFF;
    private static final boolean IS_DEBUG =
        DebugOptions.isDebug();

    private final AtomicInteger atomicInteger = new AtomicInteger(0);
    private Object reference;
    private boolean destroyCalled;
    private boolean destroyComplete;
    private boolean overOrUnderFlowed;
    private Runnable destroyHook;

    //--------------------------------------------------------------------------
    // Construction
    //--------------------------------------------------------------------------

    public ReferenceCounter() {
        this(null);
    }

    public ReferenceCounter(Object reference) {
        this.reference = reference;
    }

    //--------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------

    /**
     *
     * @return      reference counter value
     *
     * @see         destroy()
     */
    public final int increment() {

        // A negative result means either that destroy has set the top bits or that the count
        // wrapped without destroy. The slow path tells the two apart.
        int r = atomicInteger.incrementAndGet();
        int count = r & COUNT_BITMASK;
        if (r < 0) {
            count = incrementAfterDestroy(r, count);
        }
        return count;

    }

    /**
     *
     * @return      reference counter value
     *
     * @see         destroy()
     */
    public final int decrement() {

        // A decrement from zero without destroy gives -1 and throws as an underflow. After
        // destroy, a masked count reaching zero finishes the destruction.
        int r = atomicInteger.decrementAndGet();
        int count = r & COUNT_BITMASK;
        if (r < 0) {
            count = decrementAfterDestroy(r, count);
        }
        return count;

    }

    /**
     *
     * @return      reference
     */
    public final Object acquire() {

        // The reference is read before incrementing. A negative result from increment means
        // destruction was requested, and the caller gets null instead.
        Object r = reference;
        if (increment() < 0) {
            r = null;
        }
        return r;

    }

    /**
     *
     * @return      reference counter value
     *
     * @throws      IllegalArgumentException if {@code reference} is invalid
     */
    public final int release(Object reference) {

        // Once destruction completes, the stored reference is null, so any argument is accepted
        // and the decrement only resets the value.
        if ((reference != this.reference) && !isDestroyComplete()) {
            throw new IllegalArgumentException("Invalid reference");
        }

        return decrement();

    }

    public final int getCount() {

        int r = atomicInteger.get();
        int count = r & COUNT_BITMASK;
        if (r < 0) {
            count = getRealCount(count);
        }
        return count;

    }

    public final boolean isDestroyed() {

        boolean isDestroyed = false;
        // True as soon as destroy was requested, even while references are still held.
        if (atomicInteger.get() < 0) {
            isDestroyed = isDestroyCalled();
        }
        return isDestroyed;

    }

    /**
     * Requests destruction of the reference without registering a hook.
     *
     * @see         destroy(Runnable)
     */
    public final synchronized int destroy() {

        int result = -1;
        if (!destroyCalled) {

            destroyCalled = true;
            int r = 0;
            AtomicInteger ati = atomicInteger;
            // Retries with the current value until the top bits are set. A negative value here
            // means the count wrapped before any destroy, which throws.
            while (!ati.compareAndSet(r, r | DESTROYED_BITMASK)) {
                r = ati.get();
                if (r < 0) {
                    overOrUnderFlowed(null);
                }
            }
            // r is the count at the moment of marking. With no references left, destruction
            // finishes at once and -1 is returned. Otherwise the outstanding count is returned,
            // and the last decrement finishes the destruction.
            if (r == 0) {
                completeDestroy();
                r = -1;
            }
            result = r;

        } else if (!destroyComplete) {

            // Repeated calls before completion report the remaining count, with zero mapped to -1.
            result = getCount();
            if (result == 0) {
                result = -1;
            }

        }
        return result;

    }

    /**
     * Requests destruction of the reference; {@code reference} is nullified
     * when the counter goes to zero.
     *
     * <p>Returns non-negative value when counter is either greater than
     * zero or not yet set to zero or negative value if counter is zero. A
     * typical sequence of operations is the following:</p>
     * <ol>
     *      <li>reference counter is created along with an object</li>
     *      <li>{@code acquire} method is called to add references</li>
     *      <li>{@code destroy} method is called to request destruction</li>
     *      <li>{@code decrement} method is called to process the destruction
     *      request: reference will be destroyed when counter goes to
     *      zero</li>
     * </ol>
     *
     * @param       destroyHook reference destruction hook
     * @return      reference counter value
     */
    public final synchronized int destroy(Runnable destroyHook) {

        int result = -1;
        if (!destroyComplete) {

            // A hook is stored only on the first call; later calls must pass null or the same
            // hook.
            if (destroyHook != null) {
                if (!destroyCalled) {
                    this.destroyHook = destroyHook;
                } else if (this.destroyHook == null) {
                    throw new IllegalArgumentException(
                        "Destroy hook cannot be registered after destroy has " +
                            "been called"
                    );
                } else if (destroyHook != this.destroyHook) {
                    throw new IllegalArgumentException(
                        "Destroy hook already registered"
                    );
                }
            }
            result = destroy();

        }
        return result;

    }

    //--------------------------------------------------------------------------
    // Private methods
    //--------------------------------------------------------------------------

    private synchronized boolean isDestroyCalled() {

        // Once a wrap has been seen, every later query throws again, so the counter stays
        // unusable.
        if (overOrUnderFlowed) {
            overOrUnderFlowed(null);
        }
        return destroyCalled;

    }

    private synchronized boolean isDestroyComplete() {

        if (overOrUnderFlowed) {
            overOrUnderFlowed(null);
        }
        return destroyComplete;

    }

    private synchronized void completeDestroy() {

        if (!destroyComplete) {
            destroyComplete = true;
            reference = null;
            // Resetting to the bare flag bits discards any count left by late increments or
            // decrements.
            atomicInteger.set(DESTROYED_BITMASK);
            Runnable destroyHook = this.destroyHook;
            if (destroyHook != null) {
                // The hook is cleared before it runs, so it runs at most once; it runs while this
                // object's lock is held.
                this.destroyHook = null;
                destroyHook.run();
            }
        }

    }

    private synchronized int decrementAfterDestroy(int r, int count) {

        if (!destroyCalled) {
            overOrUnderFlowed(
                "Reference counter underflowed, has the caller " +
                    "double-decremented?"
            );
        } else if (!destroyComplete) {
            if (count == 0) {
                completeDestroy();
                count = -1;
            }
        }
        else {
            // After completion the value is pinned to the flag bits, so late decrements cannot
            // drift below them.
            atomicInteger.set(DESTROYED_BITMASK);
            count = -1;
        }
        return count;

    }

    private synchronized int incrementAfterDestroy(int r, int count) {

        if (!destroyCalled) {
            overOrUnderFlowed(
                "Reference counter overflowed, has the caller forgot to " +
                    "decrement?"
            );
        } else if (!destroyComplete) {
            // Destruction is pending, so the increment is undone and -1 tells acquire to hand out
            // no reference.
            decrement();
        }
        else {
            atomicInteger.set(DESTROYED_BITMASK);
        }
        return -1;

    }

    private synchronized int getRealCount(int count) {

        if (!destroyCalled) {
            overOrUnderFlowed(null);
        } else if (destroyComplete) {
            count = 0;
        }
        return count;

    }

    /**
     *
     * @param       message exception message
     *
     * @throws      IllegalStateException always
     */
    private synchronized void overOrUnderFlowed(String message) {

        // The flag stays set for good, so later status queries throw as well.
        if (!overOrUnderFlowed) {
            overOrUnderFlowed = true;
        }
        if (message == null) {
            message = "Reference counter overflowed or underflowed";
        }

        IllegalStateException exception = new IllegalStateException(message);
        if (IS_DEBUG) {
            VMLog.__assert(/* always */ false, exception);
        }
        throw exception;

    }

}
