/*
 * Records where a taint came from (a TaintSource) and a TaintDescription, and offers static
 * helpers that query arrays of such records against a set of approved sources. Arrays come from
 * TaintBackend for a payload string, and a null array means no taint data at all. Each helper
 * treats an array slot as tainted only when it is non-null and its source is in the approved set,
 * so getTaintData(array, index, sources) underlies isTainted and both range checks.
 */
package valvirel.core.tainting;

import drlvm.unsafe.Inaccessible;

import java.util.Set;

import valvirel.core.config.Flag;

/**
 * Taint data: the source of a taint together with its description.
 */
@Inaccessible
public class TaintData {
    public final static boolean IS_DISABLED_TAINT_METADATA = Flag.getBoolean("com.obnonex.ReduceTaintMetadata");

    public final TaintSource source;
    public final TaintDescription taintDescription;

    /**
     * Fetches the backend's array for the payload and filters it, so the caller receives null or
     * an array with only approved entries.
     */
    public static TaintData[] getTaintData(final String payload, final Set<TaintSource> approvedSources) {
        return filterBySources(TaintBackend.getTaintData(payload), approvedSources);
    }

    public static boolean isTaintedWithAnyOfTaintSources(String payload, Set<TaintSource> sources) {
        TaintData[] taintMetaData = TaintBackend.getTaintData(payload);

        // The null check is needed because hasAnyOfTaintSouces iterates without guarding against a
        // null array.
        if (taintMetaData != null) {
            if (hasAnyOfTaintSouces(taintMetaData, sources)) {
                return true;
            }
        }

        return false;
    }

    // Return a new array where only data from an approved TaintSource is transferred
    public static TaintData[] filterBySources(final TaintData[] taintData, final Set<TaintSource> approvedSources) {
        if (taintData == null) {
            return null;
        }

        TaintData[] result = new TaintData[taintData.length];

        for (int i = 0; i < taintData.length; i++) {
            TaintData data = taintData[i];

            if (data != null && approvedSources.contains(data.source)) {
                result[i] = data;
            }
        }

        return result;
    }

    public static boolean hasAnyOfTaintSouces(final TaintData[] taintData, final Set<TaintSource> approvedSources) {
        for (TaintData data : taintData) {
            if (data != null && approvedSources.contains(data.source)) {
                return true;
            }
        }

        return false;
    }

    public static TaintData getTaintData(final TaintData[] taintData, final int index, final Set<TaintSource> approvedSources) {
        // An index at or past the end yields null rather than an exception, so range checks may
        // run beyond the array and simply report untainted.
        if (taintData != null && taintData.length > index) {
            TaintData data = taintData[index];
            if (data != null) {
                if (approvedSources.contains(data.source)) {
                    return data;
                }
            }
        }

        return null;
    }

    public static boolean isTainted(final TaintData[] taintData, final int index, final Set<TaintSource> approvedSources) {
        return getTaintData(taintData, index, approvedSources) != null;
    }

    public static boolean checkAtLeastOneTainted(final TaintData[] taintData, int from, int to, final Set<TaintSource> approvedSources) {
        if (taintData != null) {
            // The range is half-open, from inclusive and to exclusive; an empty range returns
            // false.
            for (; from < to; from++) {
                if (isTainted(taintData, from, approvedSources)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean checkFullyTainted(final TaintData[] taintData, final Set<TaintSource> approvedSources) {
        return taintData != null && checkFullyTainted(taintData, 0, taintData.length, approvedSources);
    }

    /**
     * A non-null array with an empty range counts as fully tainted, while any slot that is null,
     * unapproved or past the end makes the result false.
     */
    public static boolean checkFullyTainted(final TaintData[] taintData, int from, int to, final Set<TaintSource> approvedSources) {
        if (taintData == null) {
            return false;
        }

        for (; from < to; from++) {
            if (!isTainted(taintData, from, approvedSources)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Built through the private constructor, which skips the null checks.
     */
    public static TaintData createTestInstance() {
        return new TaintData(TaintDescription.fromLabel("BuiltInSelfTest.TAINTING: the quick brown fox jumped over the lazy dog"),
                TaintSource.BUILT_IN_SELF_TEST);
    }

    // Rejects a null source or description.
    public TaintData(final TaintSource source, final TaintDescription taintDescription) {
        if (source == null) {
            throw new IllegalArgumentException("TaintSource should never be null");
        }

        if (taintDescription == null) {
            throw new IllegalArgumentException("TaintDescription should never be null");
        }

        this.source = source;
        this.taintDescription = taintDescription;
    }

    // Private constructor without null checks
    private TaintData(final TaintDescription taintDescription, final TaintSource source) {
        this.source = source;
        this.taintDescription = taintDescription;
    }

    public boolean equals(Object o) {
        if (o instanceof TaintData) {
            TaintData that = (TaintData) o;
            // Sources are compared by reference, and descriptions with equals.
            return this.source == that.source && this.taintDescription.equals(that.taintDescription);
        }
        return false;
    }

    public int hashCode() {
        return 31 * (source == null ? 0 : source.hashCode()) + taintDescription.hashCode();
    }

    public String toString() {
        return TaintDebugger.toString(this);
    }

    /**
     * The new instance holds the same source and description references as this one.
     */
    public TaintData copy() {
        return new TaintData(taintDescription, source);
    }
}
