package valvirel.core.cache;

import java.util.LinkedHashSet;

import drlvm.unsafe.Inaccessible;

/**
 * Keeps the last <code>capacity</code> distinct values added; the oldest is dropped first. Not
 * synchronized.
 */
@Inaccessible
public final class FixedSizeCache<T> {

    private final int capacity;
    private final LinkedHashSet<T> values = new LinkedHashSet<T>();

    public FixedSizeCache(int capacity) {

        this.capacity = capacity;
    }

    /**
     * @return true if the value was not in the cache
     */
    public boolean add(T value) {

        if (!values.add(value)) {
            return false;
        }
        if (values.size() > capacity) {
            values.remove(values.iterator().next());
        }
        return true;
    }
}
