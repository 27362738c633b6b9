/*
 * Keeps taint data for arbitrary objects in a fixed-size table of linked buckets indexed by
 * identity hash, bounded by a ring-shaped eviction queue that drops one old entry on each
 * insertion. addTaintData pushes a TraceInfo at the head of its bucket and claims the next queue
 * slot, unlinking whichever entry held that slot; lookups walk the bucket comparing by identity.
 * When the configured size is large or flags ask for it, entries hold their object weakly, and a
 * daemon TraceCollector thread periodically sweeps every bucket to clear entries whose object was
 * collected, while inserts sweep only the list they touch. The byte[] and char[] variants store a
 * copy of the array so later reads can drop taint for positions that have since changed.
 */
package valvirel.core.tainting;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.config.Flag;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

public final class ObjectHeaderTraceCache {
    /**
     * True only when the static initializer started a collector thread, so it always agrees with
     * TRACE_COLLECTOR being non-null.
     */
    private static final boolean USE_TRACE_COLLECTOR;
    private static final boolean RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR = Flag.getBoolean("com.obnonex.RunTraceCollectorAfterSystemCollector");
    private static final boolean RUN_TRACE_COMPACTION = Flag.getBoolean("com.obnonex.RunTraceCompaction");
    private static final boolean LOG_TRACE_COLLECTOR = Flag.getBoolean("com.obnonex.LogTraceCollector");
    private static final int TRACE_COLLECTOR_INTERVAL = Flag.getInteger("com.obnonex.TraceCollectorInterval");
    private static final int TRACE_COLLECTOR_YIELD = Flag.getInteger("com.obnonex.TraceCollectorYield");
    private static final int TRACE_COLLECTOR_YIELD_INTERVAL = Flag.getInteger("com.obnonex.TraceCollectorYieldInterval");
    /**
     * Forced on whenever a collector runs or the size exceeds MAX_CACHE_SIZE_WITH_NO_COLLECTOR,
     * because the collector's sweep can only find dead entries through weak references.
     */
    private static final boolean USE_WEAK_REFERENCES;

    private static final boolean USE_ATOMIC_TRACING = Flag.getBoolean("com.obnonex.UseAtomicTracing");
    /**
     * Sizes above this threshold start the collector thread even when the UseTraceCollector flag
     * is off.
     */
    private static final int MAX_CACHE_SIZE_WITH_NO_COLLECTOR = 128 * 1024;
    private static final int MAX_CACHE_SIZE = 1024 * 1024;
    private static final int MIN_CACHE_SIZE = 32 * 1024;

    private static final boolean IS_DOT_NET_AGENT = false;
    private static final long MAX_26BIT_VALUE = 0x3ffffff;
    private static final long MAX_31BIT_VALUE = 0x7fffffff;

    /**
     * Upper bound of the identity hash values used to derive INDEX_SHIFT; with IS_DOT_NET_AGENT
     * false this is the largest positive int.
     */
    private static final long MAX_HASH_VALUE = IS_DOT_NET_AGENT ? MAX_26BIT_VALUE : MAX_31BIT_VALUE;

    /**
     * Next slot of EVICT_QUEUE to overwrite; advanced only by nextEvictIndex and wrapping to zero
     * at EVICT_QUEUE_SIZE.
     */
    private static final AtomicInteger NEXT_EVICTION_INDEX = new AtomicInteger();

    /**
     * Ring of the most recent entries, one per insertion; the entry found in a slot when it is
     * reused is evicted, so at most EVICT_QUEUE_SIZE entries stay linked.
     */
    private static final TraceInfo[] EVICT_QUEUE;
    private static final int EVICT_QUEUE_SIZE;

    /**
     * Right shift that maps an identity hash onto a bucket index below TRACE_CACHE_CAPACITY.
     */
    private static final int INDEX_SHIFT;
    private static final TraceInfo[] TRACE_CACHE;
    private static final int TRACE_CACHE_CAPACITY;
    private static final int TRACE_CACHE_SIZE;

    private static final Unsafe UNSAFE = UnsafeUtils.UNSAFE;
    /**
     * Base offset and scale let Unsafe address slot i of a TraceInfo[] as base + i * scale for
     * compareAndSwapObject.
     */
    private static final int TRACE_INFO_ARRAY_BASE_OFFSET = UnsafeUtils.arrayBaseOffset(TraceInfo[].class);
    private static final int TRACE_INFO_ARRAY_INDEX_SCALE = UnsafeUtils.arrayIndexScale(TraceInfo[].class);

    private static final TraceCollector TRACE_COLLECTOR;

    static {
        TraceCollector collector = null;

        // The user size is clamped to the range MIN_CACHE_SIZE..MAX_CACHE_SIZE and rounded down to
        // a power of two, so 100000 gives 65536 and 0 or a negative value gives 32768.
        int userTraceCacheSize = Flag.getIntOrZero("com.obnonex.MaxTaintDataFlows");

        int maxTaintSize = Integer.highestOneBit(Math.max(MIN_CACHE_SIZE, Math.min(userTraceCacheSize, MAX_CACHE_SIZE)));

        TRACE_CACHE_SIZE = maxTaintSize;

        boolean useTraceCollector = Flag.getBoolean("com.obnonex.UseTraceCollector");
        if (useTraceCollector || TRACE_CACHE_SIZE > MAX_CACHE_SIZE_WITH_NO_COLLECTOR) {
            ThreadGroup group;
            // Walks up to the root thread group so the collector thread is not tied to whichever
            // group first loaded this class.
            for (group = Thread.currentThread().getThreadGroup(); group.getParent() != null; group = group.getParent()) {
            }
            TraceCollector r = new TraceCollector();
            Thread t = new Thread(group, r);
            // Daemon status keeps the endless collector loop from holding the JVM open.
            t.setDaemon(true);
            t.start();
            collector = r;
        }
        TRACE_COLLECTOR = collector;

        USE_TRACE_COLLECTOR = TRACE_COLLECTOR != null;

        boolean useWeakReference = Flag.getBoolean("com.obnonex.UseWeakTracing");
        if (USE_TRACE_COLLECTOR || TRACE_CACHE_SIZE > MAX_CACHE_SIZE_WITH_NO_COLLECTOR) {
            useWeakReference = true;
        }
        USE_WEAK_REFERENCES = useWeakReference;

        EVICT_QUEUE = new TraceInfo[maxTaintSize];

        EVICT_QUEUE_SIZE = EVICT_QUEUE.length;

        // The bucket table is larger than the number of live entries: sizes up to 256K get four
        // times as many buckets, 512K gets twice as many, and 1M gets the same number, so 65536
        // entries use 262144 buckets.
        int tmpTraceCacheSize = maxTaintSize;
        // increase the size to minimize the possibility of collisions in the cache
        if (maxTaintSize <= (MAX_CACHE_SIZE >> 2)) {
            tmpTraceCacheSize = maxTaintSize << 2;
        } else if (maxTaintSize == (MAX_CACHE_SIZE >> 1)) {
            tmpTraceCacheSize = maxTaintSize << 1;
        } else if (maxTaintSize >= MAX_CACHE_SIZE) {
            tmpTraceCacheSize = maxTaintSize;
        }

        TRACE_CACHE_CAPACITY = tmpTraceCacheSize;
        TRACE_CACHE = new TraceInfo[TRACE_CACHE_CAPACITY];

        // Takes the bit length of MAX_HASH_VALUE / capacity; for 262144 buckets that quotient is
        // 8191, 13 bits, so hashes up to MAX_HASH_VALUE shift down to at most 262143.
        INDEX_SHIFT = 32 - Integer.numberOfLeadingZeros((int) (MAX_HASH_VALUE / TRACE_CACHE_CAPACITY));

        if (LOG_TRACE_COLLECTOR) {
            StringBuilder sb = new StringBuilder();
            sb.append("Obnonex debug (LogTraceCollector): Object header trace cache initialized:");
            sb.append("\n    user taint data flows: " + userTraceCacheSize);
            sb.append("\n    max taint data flows: " + maxTaintSize);
            sb.append("\n    trace cache capacity: " + TRACE_CACHE_CAPACITY);
            sb.append("\n    trace cache size: " + TRACE_CACHE_SIZE);
            sb.append("\n    evict queue size: " + EVICT_QUEUE_SIZE);
            sb.append("\n    using atomic tracing: " + USE_ATOMIC_TRACING);
            sb.append("\n    using weak tracing: " + USE_WEAK_REFERENCES);
            sb.append("\n    using trace collector: " + USE_TRACE_COLLECTOR);
            sb.append("\n    run trace collector after system collector: " + RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR);
            sb.append("\n    run trace compaction: " + RUN_TRACE_COMPACTION);
            sb.append("\n    trace collector interval: " + TRACE_COLLECTOR_INTERVAL);
            sb.append("\n    trace collector yield: " + TRACE_COLLECTOR_YIELD);
            sb.append("\n    trace collector yield interval: " + TRACE_COLLECTOR_YIELD_INTERVAL);
            System.out.println(sb);
        }
    }

    /**
     * Returns the number of entries the eviction queue retains, not the bucket count
     * TRACE_CACHE_CAPACITY.
     */
    public static int getSize() {
        return TRACE_CACHE_SIZE;
    }

    /**
     * Body of the daemon thread: it alternates between waiting for a request, a timeout or a
     * signal and sweeping the whole table; requestFullGC wakes it, and runMicroGC checks
     * runningFullGC so inserts stay out of the sweep.
     */
    static final class TraceCollector implements Runnable {
        /**
         * Set by requestFullGC and consumed under this object's lock in waitForGC, so one request
         * triggers exactly one sweep without waiting out the interval.
         */
        volatile boolean requestedToGC;
        volatile boolean waitingToGC;
        /**
         * Read by runMicroGC on other threads to skip their partial sweep while this thread walks
         * the table.
         */
        volatile boolean runningFullGC;

        /**
         * Counts eviction-queue wraps since the current wait began; nextEvictIndex increments it
         * and waitForGC resets it.
         */
        final AtomicInteger rollOverCount = new AtomicInteger();

        private long gcCount;
        /**
         * Histogram indexed by bucket length, with slot 0 counting empty buckets; it grows on
         * demand during a sweep.
         */
        private int[] listSizeCount = new int[8];

        private GarbageCollectorMXBean[] systemCollectors;

        {
            if (RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR) {
                List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();
                systemCollectors = new GarbageCollectorMXBean[beans.size()];
                int i = 0;
                for (GarbageCollectorMXBean bean : beans) {
                    systemCollectors[i++] = bean;
                }
            }
        }

        /**
         * Sums the collection counts of all JVM collectors into an int; it stays 0 when the flag
         * is off, so it is only compared when the flag is on.
         */
        private int getSystemCollectionCount() {
            int count = 0;
            if (RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR) {
                for (GarbageCollectorMXBean bean : systemCollectors) {
                    count += bean.getCollectionCount();
                }
            }
            return count;
        }

        /**
         * Loops for the life of the thread; waitForGC blocks, and a sweep runs only when it
         * reports that one is needed.
         */
        public final void run() {
            for (; ; ) {
                if (!waitForGC()) {
                    runFullGC();
                }
            }
        }

        // Returns true when the full GC cycle can be skipped
        private final boolean waitForGC() {
            // Snapshots the eviction position and system GC count before waiting so the checks
            // after the wait can tell what happened meanwhile.
            int evictIndex = NEXT_EVICTION_INDEX.get();
            int systemCollectionCount = getSystemCollectionCount();
            rollOverCount.set(0);
            boolean requested;
            synchronized (this) {
                if (!requestedToGC) {
                    waitingToGC = true;
                    try {
                        // With an interval of 0 this waits until notified; interrupts and other
                        // throwables are swallowed so the loop keeps going.
                        wait(TRACE_COLLECTOR_INTERVAL);
                    } catch (Throwable t) {
                    }
                    waitingToGC = false;
                }
                // Reading and resetting the flag inside the lock pairs with requestFullGC, so a
                // request made before the wait is seen here rather than lost.
                requested = requestedToGC;
                requestedToGC = false;
            }
            if (!requested) {
                int rollOvers = rollOverCount.get();
                // Skips the sweep when the queue has wrapped twice, or wrapped once and come back
                // to or past its starting slot, since then every slot has been overwritten and
                // each entry present before the wait was already evicted by addTaintData.
                if (rollOvers > 0 && !RUN_TRACE_COMPACTION && (rollOvers >= 2 || NEXT_EVICTION_INDEX.get() >= evictIndex)) {
                    return true;
                }
                // No system collection since the wait started means no weak referent could have
                // been cleared, so a sweep would find nothing.
                if (RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR && getSystemCollectionCount() == systemCollectionCount) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Visits every bucket, calling gc() on each entry to clear those whose object is gone;
         * with compaction on it also relinks only the live entries and empties the queue slots of
         * the dead ones, yielding the CPU now and then.
         */
        private void runFullGC() {
            int totalListeObjects = 0;
            int totalGarbageObjects = 0;
            int totalLists = 0;
            int totalForcedYields = 0;
            long totalYieldTimeNanos = 0;
            int prevIndex = 0;
            int prevHashedObjects = 0;
            // The histogram field is reused across sweeps, so it is zeroed first.
            Arrays.fill(listSizeCount, 0, listSizeCount.length, 0);
            long startMillis = System.currentTimeMillis();
            // Published before the walk starts so concurrent inserts stop running their own
            // partial sweeps on lists being relinked here.
            runningFullGC = true;

            for (int i = 0; i < TRACE_CACHE.length; i++) {
                TraceInfo bucket = TRACE_CACHE[i];

                int listSize = 0;

                if (bucket != null) {
                    totalLists++;
                    TraceInfo head = null;
                    TraceInfo current = null;
                    TraceInfo next = bucket;
                    do {
                        listSize++;
                        totalListeObjects++;
                        TraceInfo gc = next;
                        totalGarbageObjects += gc.gc();
                        if (RUN_TRACE_COMPACTION) {
                            if (gc.taintedObject != null) {
                                if (head == null) {
                                    head = gc;
                                } else if (current.next != gc) {
                                    current.next = gc;
                                    gc.prev = current;
                                }
                                current = gc;
                            } else {
                                // Frees the dead entry's queue slot only if it still holds this
                                // entry, so a newer entry that already took the slot is left in
                                // place.
                                UNSAFE.compareAndSwapObject(EVICT_QUEUE, TRACE_INFO_ARRAY_BASE_OFFSET + gc.evictIndex * TRACE_INFO_ARRAY_INDEX_SCALE, gc, null);
                            }
                        }
                        next = next.next;
                    } while (next != null);

                    if (RUN_TRACE_COMPACTION) {
                        // Update the head if it was updated
                        if (head != bucket) {
                            UNSAFE.compareAndSwapObject(TRACE_CACHE, TRACE_INFO_ARRAY_BASE_OFFSET + i * TRACE_INFO_ARRAY_INDEX_SCALE, bucket, head);
                        }

                        // Ensure new list is null terminated
                        if (current != null && current.next != null) {
                            current.next = null;
                        }
                    }
                }

                // update list size
                if (listSize >= listSizeCount.length) {
                    listSizeCount = ArraysUtils.copyOf(listSizeCount, listSize * 2);
                }
                listSizeCount[listSize]++;

                // yield?
                if ((i - prevIndex) + (totalListeObjects - prevHashedObjects) >= TRACE_COLLECTOR_YIELD) {
                    totalForcedYields++;
                    prevIndex = i;
                    prevHashedObjects = totalListeObjects;
                    long start = System.nanoTime();
                    try {
                        // An interval of 0 only offers the CPU; any other value sleeps that many
                        // milliseconds.
                        if (TRACE_COLLECTOR_YIELD_INTERVAL == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(TRACE_COLLECTOR_YIELD_INTERVAL);
                        }
                    } catch (InterruptedException e) {
                    }
                    totalYieldTimeNanos += (System.nanoTime() - start);
                }
            }
            runningFullGC = false;
            gcCount++;
            long elapsed = (System.currentTimeMillis() - startMillis);
            if (LOG_TRACE_COLLECTOR) {
                logFullGC(totalLists, totalListeObjects, totalGarbageObjects, totalForcedYields, totalYieldTimeNanos, elapsed, listSizeCount);
            }
        }

        private void logFullGC(int totalLists, int totalListeObjects, int totalGarbageObjects, int totalForcedYields, long totalYieldTimeNanos, long elapsed, int[] listSizes) {
            // Nanoseconds become milliseconds with two decimals, so 1500000 ns prints as 1.50.
            String totalYieldTime = String.format("%.2f", ((float) totalYieldTimeNanos / (1000 * 1000)));

            StringBuilder sb = new StringBuilder(512);
            sb.append("Obnonex debug (LogTraceCollector): ");
            sb.append("full GC cycle " + gcCount + " for trace cache");
            sb.append(" completed in " + elapsed + "ms over " + totalLists + " lists; ");
            sb.append(totalListeObjects + " traces scanned, ");
            sb.append(totalGarbageObjects + " traces " + (RUN_TRACE_COMPACTION ? "compacted, " : "cleared, "));
            sb.append(totalForcedYields + " voluntary yields totaling " + totalYieldTime + "ms.  Lists histogram:");

            sb.append("\n    null lists: " + listSizes[0]);
            // Percentages are of all buckets, so 1000 empty lists out of 262144 buckets print as
            // 0%.
            float pctNull = ((float) listSizes[0] / (float) TRACE_CACHE_CAPACITY) * 100;
            sb.append(" (" + String.format("%.0f", pctNull) + "%)");

            for (int i = 1; i < listSizes.length; i++) {
                int count = listSizes[i];
                if (count != 0) {
                    sb.append("\n    list size " + i + ": ");
                    sb.append(count);
                    float pct = ((float) count / (float) TRACE_CACHE_CAPACITY) * 100;
                    sb.append(" (" + String.format("%.0f", pct) + "%)");
                }
            }
            System.out.println(sb.toString());
        }

        /**
         * Returns at once if a request is already pending, so repeated calls take the lock only
         * once per sweep.
         */
        final void requestFullGC() {
            if (requestedToGC) {
                return;
            }

            synchronized (this) {
                requestedToGC = true;

                // Notifies only a thread that is inside wait; otherwise the flag alone makes the
                // next waitForGC return without waiting.
                if (waitingToGC) {
                    waitingToGC = false;
                    notify();
                }
            }
        }
    }

    /**
     * Clears dead entries along one list from the given entry, toward older entries when forward
     * is true and toward newer ones otherwise; the entry must be non-null, and the walk is skipped
     * while a full sweep runs.
     */
    private static void runMicroGC(TraceInfo microGC, boolean forward) {
        TraceCollector c = TRACE_COLLECTOR;
        if (c == null || !c.runningFullGC) {
            do {
                microGC.gc();
                microGC = forward ? microGC.next : microGC.prev;
            } while (microGC != null);
        }
    }

    /**
     * Does nothing when no collector thread was started.
     */
    public static void requestFullGC() {
        TraceCollector collector = TRACE_COLLECTOR;
        if (collector != null) {
            collector.requestFullGC();
        }
    }

    private static void notifyTraceCollectorOfRollOver() {
        TraceCollector c = TRACE_COLLECTOR;
        if (c != null) {
            c.rollOverCount.getAndIncrement();
        }
    }

    /**
     * One bucket entry: prev points to the newer neighbour and next to the older one, cacheIndex
     * is its bucket and evictIndex its queue slot, so eviction can unlink it from either side.
     */
    static final class TraceInfo {
        Object taintedObject; // can be a WeakReference
        volatile TraceInfo prev;
        volatile TraceInfo next;
        TaintData[] taintData;
        final int cacheIndex;
        int evictIndex;
        Object snapshot;

        TraceInfo(Object taintedObject, TaintData[] taintData, int cacheIndex, Object snapshot) {
            // With weak references the entry never keeps the object alive; getTaintedObject and gc
            // unwrap it again.
            if (USE_WEAK_REFERENCES) {
                taintedObject = new WeakReference(taintedObject);
            }
            this.taintedObject = taintedObject;
            this.taintData = taintData;
            this.cacheIndex = cacheIndex;
            this.snapshot = snapshot;
        }

        /**
         * Returns null once the referent is gone and clears the entry at the same time, so a
         * lookup both skips and frees dead entries.
         */
        final Object getTaintedObject() {
            Object toTainted = taintedObject;
            if (USE_WEAK_REFERENCES) {
                if (toTainted != null) {
                    toTainted = ((WeakReference) toTainted).get();
                    if (toTainted == null) {
                        clear();
                    }
                }
            }
            return toTainted;
        }

        /**
         * Drops the payload but leaves the links and indices, so the entry stays in its list until
         * eviction or a compacting sweep unlinks it.
         */
        final void clear() {
            taintedObject = null;

            taintData = null;
            snapshot = null;
        }

        /**
         * Returns 1 only when it clears an entry whose referent was collected, letting the full
         * sweep count the garbage it found.
         */
        final int gc() {
            if (USE_WEAK_REFERENCES) {
                Object to = taintedObject;
                if (to != null && ((WeakReference) to).get() == null) {
                    clear();
                    return 1;
                }
            }
            return 0;
        }
    }

    /**
     * The cache is only consulted when FastObjectHeaderAccess.isMaybeHashed accepts the object;
     * otherwise the object is reported as untainted.
     */
    public static boolean isTainted(Object obj) {
        if (FastObjectHeaderAccess.isMaybeHashed(obj)) {
            TaintData[] taintData = getTaintDataImpl(obj);
            return taintData != null;
        }
        return false;
    }

    public static TaintData[] getTaintData(Object obj) {
        if (FastObjectHeaderAccess.isMaybeHashed(obj)) {
            return getTaintDataImpl(obj);
        }
        return null;
    }

    private static TaintData[] getTaintDataImpl(Object obj) {
        TraceInfo traceInfo = getTraceInfoImpl(obj);
        if (traceInfo != null) {
            return traceInfo.taintData;
        }
        return null;
    }

    /**
     * Claims a queue slot with a compare-and-set loop, retrying when another thread moved the
     * index or the weak CAS fails; with a 32768-slot queue, index 32767 is returned, the counter
     * wraps to 0 and the collector is told of a rollover.
     */
    private static int nextEvictIndex() {
        int evictIndex;
        do {
            int nextEvictionIndex = evictIndex = NEXT_EVICTION_INDEX.get();
            int newIndex = nextEvictionIndex + 1;
            if (newIndex >= EVICT_QUEUE_SIZE) {
                newIndex = 0;
            }
            if (NEXT_EVICTION_INDEX.weakCompareAndSet(evictIndex, newIndex)) {
                if (USE_WEAK_REFERENCES && newIndex == 0) { // Roll over
                    notifyTraceCollectorOfRollOver();
                }
                break;
            }
        } while (true);

        return evictIndex;
    }

    /**
     * Each cleared entry stops matching the object, so the loop moves on to older entries for the
     * same object and ends when none match.
     */
    public static void clearTaintData(Object obj) {
        if (FastObjectHeaderAccess.isMaybeHashed(obj)) {
            TraceInfo traceInfo;
            while ((traceInfo = getTraceInfoImpl(obj)) != null) {
                traceInfo.clear();
            }
        }
    }

    /**
     * A null object is ignored, and null taint data removes any existing taint instead of storing
     * an entry.
     */
    public static void setTaintData(Object obj, TaintData[] taintData) {
        if (obj != null) {
            if (taintData != null) {
                addTaintData(obj, taintData, null);
            } else {
                clearTaintData(obj);
            }
        }
    }

    private static int computeHashIndex(Object obj) {
        return System.identityHashCode(obj) >>> INDEX_SHIFT;
    }

    /**
     * Lets the array variants look up an entry, applying the same isMaybeHashed gate as the public
     * getters.
     */
    static TraceInfo getTraceInfo(Object obj) {
        if (FastObjectHeaderAccess.isMaybeHashed(obj)) {
            return getTraceInfoImpl(obj);
        }
        return null;
    }

    /**
     * Compares by identity from the bucket head, so the most recently added entry for an object
     * wins over older ones left in the list.
     */
    private static TraceInfo getTraceInfoImpl(Object obj) {
        final int hashIndex = computeHashIndex(obj);
        TraceInfo ti = TRACE_CACHE[hashIndex];
        while (ti != null) {
            if (ti.getTaintedObject() == obj) {
                return ti;
            }
            ti = ti.next;
        }
        return null;
    }

    /**
     * Pushes the new entry as the bucket head, then takes the next eviction slot and unlinks the
     * entry found there; because newer entries sit before older ones, cutting the link from its
     * prev also drops anything older behind it.
     */
    private static void addTaintData(Object obj, TaintData[] taintData, Object snapshot) {
        final int hashIndex = computeHashIndex(obj);
        TraceInfo ti = new TraceInfo(obj, taintData, hashIndex, snapshot);
        do {
            TraceInfo t = TRACE_CACHE[hashIndex];
            ti.next = t;
            if (USE_ATOMIC_TRACING) { // Atomic version
                // A failed CAS means another insert changed the head, so the loop rereads it and
                // relinks before retrying.
                if (!UNSAFE.compareAndSwapObject(TRACE_CACHE, TRACE_INFO_ARRAY_BASE_OFFSET + hashIndex * TRACE_INFO_ARRAY_INDEX_SCALE, t, ti)) {
                    continue;
                }
            } else { // Non atomic version - quicker but can lose data
                TRACE_CACHE[hashIndex] = ti;
            }
            if (t != null) {
                // Links the old head back to the new one so later eviction can cut the list from
                // the newer side.
                t.prev = ti;
                // Only run micro GC at this point
                if (USE_WEAK_REFERENCES) {
                    // Sweeps the older entries after the new head, since this list was just
                    // touched.
                    runMicroGC(t, true);
                }
            }
            break;
        } while (true);

        int evictIndex = nextEvictIndex();
        TraceInfo evict = EVICT_QUEUE[evictIndex];
        EVICT_QUEUE[evictIndex] = ti;
        ti.evictIndex = evictIndex;
        if (evict != null) {
            TraceInfo e = evict.prev;
            // The evicted entry has a newer neighbour, so setting that neighbour's next to null
            // removes it and everything older from the list.
            if (e != null) { // Removing an element from a bucket so need to fix up link
                e.next = null;
                // Only run micro GC at this point
                if (USE_WEAK_REFERENCES) {
                    // Sweeps back toward the head from the cut point.
                    runMicroGC(e, false);
                }
            } else { // Need to remove the entire entry in the bucket (already evicted)
                int cacheIndex = evict.cacheIndex;
                if (USE_ATOMIC_TRACING) {
                    // It may fail to set the object in the cache (but this is okay as it is just overwriting something that has just been evicted)
                    UNSAFE.compareAndSwapObject(TRACE_CACHE, TRACE_INFO_ARRAY_BASE_OFFSET + cacheIndex * TRACE_INFO_ARRAY_INDEX_SCALE, evict, null);
                } else {
                    TRACE_CACHE[cacheIndex] = null;
                }
            }
            if (USE_TRACE_COLLECTOR) {
                // Only with a collector are evicted entries cleared here, so the sweep cannot see
                // their payload through a stale link.
                if (evict.taintedObject != null) { // In the collector or bucket wasn't compacted
                    evict.clear();
                }
            }
        }
    }

    public static void setTaintData(byte[] array, TaintData[] taintData) {
        setTaintData(array, taintData, null);
    }

    /**
     * A caller-supplied snapshot is stored as is; otherwise one is built from the array's current
     * contents.
     */
    public static void setTaintData(byte[] array, TaintData[] taintData, byte[] snapshot) {
        if (array != null) {
            if (taintData != null) {
                setTaintDataImpl(array, taintData, snapshot);
            } else {
                clearTaintData(array);
            }
        }
    }

    private static void setTaintDataImpl(byte[] array, TaintData[] taintData, byte[] snapshot) {
        if (snapshot == null) {
            // Reuses the buffer of an existing entry for this array, refreshing it in place
            // instead of allocating a new copy; that buffer is then shared by the old and the new
            // entry.
            if (FastObjectHeaderAccess.isMaybeHashed(array)) {
                TraceInfo traceInfo = getTraceInfo(array);
                if (traceInfo != null) {
                    snapshot = (byte[]) traceInfo.snapshot;
                }
            }
            if (snapshot != null) {
                System.arraycopy(array, 0, snapshot, 0, array.length);
            } else {
                snapshot = ArraysUtils.copyOf(array, array.length);
            }
        }
        addTaintData(array, taintData, snapshot);
    }

    public static TaintData[] getTaintData(byte[] array) {
        if (FastObjectHeaderAccess.isMaybeHashed(array)) {
            return getTaintDataImpl(array);
        }
        return null;
    }

    /**
     * Compares each tainted position with the snapshot and nulls the taint in the stored array
     * where the value changed; taintData is indexed in parallel with the array, so it must not be
     * longer than it, and a missing snapshot or taint array yields null.
     */
    private static TaintData[] getTaintDataImpl(byte[] array) {
        TraceInfo traceInfo = getTraceInfoImpl(array);
        if (traceInfo != null) {
            byte[] snapshot = (byte[]) traceInfo.snapshot;
            if (snapshot != null) {
                TaintData[] taintData = traceInfo.taintData;
                if (taintData != null) {
                    for (int i = 0; i < taintData.length; i++) {
                        TaintData td = taintData[i];
                        // For example, an array stored as {1,2,3} with taint at index 0 and later
                        // set to {9,2,3} loses the taint at index 0 on this read and keeps it on
                        // later ones.
                        if (td != null && array[i] != snapshot[i]) {
                            // Array has changed - suppress the taint
                            taintData[i] = null;
                        }
                    }
                    return taintData;
                }
            }
        }
        return null;
    }

    public static void setTaintData(char[] ca, TaintData[] taintData) {
        setTaintData(ca, taintData, null);
    }

    public static void setTaintData(char[] ca, TaintData[] taintData, char[] snapshot) {
        if (ca != null) {
            if (taintData != null) {
                setTaintDataImpl(ca, taintData, snapshot);
            } else {
                clearTaintData(ca);
            }
        }
    }

    /**
     * Same snapshot handling as the byte[] variant, using the existing entry's char buffer when
     * there is one.
     */
    private static void setTaintDataImpl(char[] ca, TaintData[] taintData, char[] snapshot) {
        if (snapshot == null) {
            if (FastObjectHeaderAccess.isMaybeHashed(ca)) {
                TraceInfo traceInfo = getTraceInfo(ca);
                if (traceInfo != null) {
                    snapshot = (char[]) traceInfo.snapshot;
                }
            }
            if (snapshot != null) {
                System.arraycopy(ca, 0, snapshot, 0, ca.length);
            } else {
                snapshot = ArraysUtils.copyOf(ca, ca.length);
            }
        }
        addTaintData(ca, taintData, snapshot);
    }

    public static TaintData[] getTaintData(char[] ca) {
        if (FastObjectHeaderAccess.isMaybeHashed(ca)) {
            return getTaintDataImpl(ca);
        }
        return null;
    }

    /**
     * Same position-by-position check as the byte[] variant, so a changed char drops its taint
     * permanently from the stored array.
     */
    private static TaintData[] getTaintDataImpl(char[] ca) {
        TraceInfo traceInfo = getTraceInfoImpl(ca);
        if (traceInfo != null) {
            char[] snapshot = (char[]) traceInfo.snapshot;
            if (snapshot != null) {
                TaintData[] taintData = traceInfo.taintData;
                if (taintData != null) {
                    for (int i = 0; i < taintData.length; i++) {
                        TaintData td = taintData[i];
                        if (td != null && ca[i] != snapshot[i]) {
                            // Array has changed - suppress the taint
                            taintData[i] = null;
                        }
                    }
                    return taintData;
                }
            }
        }
        return null;
    }
}
