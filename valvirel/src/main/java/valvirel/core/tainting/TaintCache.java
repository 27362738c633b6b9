package valvirel.core.tainting;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import valvirel.core.config.Flag;

/**
 * Taint data kept apart from the object it belongs to, for the stores that can write only an index
 * into the object: the String hash field or the trailer of a builder's array holds 0xFFF00000 |
 * index. An index is below 2^20, so it fits the low 20 bits of that marker. Entries hold their
 * owner weakly, and a lookup finds an entry only for the very owner it was added for, so a stale
 * or foreign index reads as untainted. Slots are handed out in a ring: once every slot has been
 * used, the oldest entry gives way to the next one.
 */
public final class TaintCache {

    private static final int MAX_SIZE = 1 << 20;

    /**
     * On when the taint data flows are bounded (com.obnonex.MaxTaintDataFlows above 0); the
     * metadata-field stores then go through this cache as well.
     */
    static final boolean ENABLED;

    private static final AtomicReferenceArray<TaintCache> ENTRIES;
    private static final AtomicInteger NEXT_INDEX = new AtomicInteger();

    static {
        final int flows = Flag.getIntOrZero("com.obnonex.MaxTaintDataFlows");
        ENABLED = flows > 0;
        // 50000 flows give 50000 slots; 0 (unbounded) or more than 2^20 give 2^20.
        ENTRIES = new AtomicReferenceArray<TaintCache>(ENABLED ? Math.min(flows, MAX_SIZE) : MAX_SIZE);
    }

    private final WeakReference<Object> owner;
    private final int index;
    private final int hashCode;
    TaintData[] metadata;

    private TaintCache(final Object owner, final int index, final TaintData[] metadata, final int hashCode) {
        this.owner = new WeakReference<Object>(owner);
        this.index = index;
        this.metadata = metadata;
        this.hashCode = hashCode;
    }

    /**
     * @return the entry at index added for owner, or null (index out of range, slot reused or
     * cleared, or added for another object)
     */
    static TaintCache get(final Object owner, final int index) {
        if (index < 0 || index >= ENTRIES.length()) {
            return null;
        }
        final TaintCache cache = ENTRIES.get(index);
        return cache != null && cache.owner.get() == owner ? cache : null;
    }

    /**
     * @return the index of a new entry holding metadata for owner
     */
    static int add(final Object owner, final TaintData[] metadata) {
        return put(owner, metadata, 0);
    }

    /**
     * Like add, and keeps the string's real hash code, since its hash field then holds the index.
     */
    static int addWithHashCode(final String owner, final TaintData[] metadata, final int realHashCode) {
        return put(owner, metadata, realHashCode);
    }

    private static int put(final Object owner, final TaintData[] metadata, final int hashCode) {
        // The counter wraps at Integer.MAX_VALUE; the mask keeps the slot non-negative.
        final int index = (NEXT_INDEX.getAndIncrement() & Integer.MAX_VALUE) % ENTRIES.length();
        ENTRIES.set(index, new TaintCache(owner, index, metadata, hashCode));
        return index;
    }

    int getHashCode() {
        return hashCode;
    }

    /**
     * Drops the entry, so its owner reads as untainted from now on.
     */
    void clear() {
        metadata = null;
        ENTRIES.compareAndSet(index, this, null);
    }
}
