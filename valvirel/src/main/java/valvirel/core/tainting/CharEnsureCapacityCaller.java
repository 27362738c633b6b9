/*
 * Each overload reads two fields of the passed builder through raw Unsafe offsets: the backing
 * char[] at valueOffset and the used length at countOffset. It then forwards them, with its own
 * arguments unchanged, to the TaintTrampoline.ensureCapacity overload of matching shape. Append
 * forms take (payload, taint_sb) and insert forms take (at, payload, taint_sb). Nothing changes
 * after construction, so one instance can serve every builder whose class the offsets were taken
 * from.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Hands a builder's backing char array and used length to TaintTrampoline so taint can be sized
 * before an append or insert. The offsets are raw field offsets. Unsafe does no checking, so they
 * must belong to the class of every taint_sb passed in.
 */
public final class CharEnsureCapacityCaller extends EnsureCapacityCaller{
    /**
     * Shared Unsafe instance used for every field read in this class.
     */
    private static Unsafe UNSAFE = UnsafeUtils.UNSAFE;

    /**
     * Raw offset of the builder field holding the backing char[]. Every overload casts the object
     * read here to char[].
     */
    private final long valueOffset;
    /**
     * Raw offset of the builder's int count, the number of chars in use, which may be less than
     * the array length.
     */
    private final long countOffset;
    /**
     * Raw offset of the builder's coder field, stored with the other two as supplied.
     */
    private final long coderOffset;

    /**
     * Offsets are stored as given, with no validation. The constructor is package-private, so only
     * code in this package can supply them.
     */
    CharEnsureCapacityCaller(
                long valueOffset,
                long countOffset,
                long coderOffset
    ) {
        this.valueOffset = valueOffset;
        this.countOffset = countOffset;
        this.coderOffset = coderOffset;
    }

    /**
     * A String argument binds to this overload at compile time rather than the CharSequence one,
     * so the trampoline's String overload receives it.
     */
    @Override
    public final void ensureCapacity(
                String s,
                Object taint_sb
    ) {
        // Both fields are read at call time, so the trampoline sees the array and count as they
        // are before this call returns. The cast throws ClassCastException if the field at
        // valueOffset does not hold a char[].
        TaintTrampoline.ensureCapacity(
                    s,
                    taint_sb,
                    (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                    UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                CharSequence s,
                Object taint_sb
    ) {
        // Same two reads as the String form. getObject and getInt are plain, not volatile, reads,
        // so the array and count form a matching pair only if no other thread changes the builder
        // in between.
        TaintTrampoline.ensureCapacity(
                s,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    /**
     * start and end are forwarded as given, with no range check here.
     */
    @Override
    public final void ensureCapacity(
                CharSequence s,
                int start,
                int end,
                Object taint_sb
    ) {
        // The arguments go out in the order s, start, end, then the builder state, mirroring this
        // method's parameters. For example, start 2 and end 5 reach the trampoline as 2 and 5.
        TaintTrampoline.ensureCapacity(
                s, start, end,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                char[] s,
                Object taint_sb
    ) {
        // A whole-array append: s is passed by reference with no length or null check here.
        TaintTrampoline.ensureCapacity(
                s,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                char[] s,
                int start,
                int end,
                Object taint_sb
    ) {
        // The range form of the char[] append. Like the CharSequence range form, start and end are
        // forwarded without being checked against s.length.
        TaintTrampoline.ensureCapacity(
                s, start, end,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    /**
     * The primitive is passed as is, without being turned into text here. Its character length is
     * the trampoline's concern.
     */
    @Override
    public final void ensureCapacity(
                boolean z,
                Object taint_sb
    ) {
        TaintTrampoline.ensureCapacity(
                z, taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                char c,
                Object taint_sb
    ) {
        // A char argument selects this overload and keeps its char type, so the trampoline's char
        // overload is chosen rather than the int one.
        TaintTrampoline.ensureCapacity(
                c, taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                int i,
                Object taint_sb
    ) {
        // Each primitive overload passes its own static type, so Java picks the trampoline
        // overload with the exact same type rather than a widened one.
        TaintTrampoline.ensureCapacity(
                i, taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                long j,
                Object taint_sb
    ) {
        // The long value is passed as is; selection happens at compile time, as with the int form.
        TaintTrampoline.ensureCapacity(
                j, taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                float f,
                Object taint_sb
    ) {
        // The float form is kept separate from the double form so the trampoline gets the float
        // value, not one widened to double.
        TaintTrampoline.ensureCapacity(
                f, taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                double d,
                Object taint_sb
    ) {
        // The double form is the widest primitive append; like the others it only forwards, so
        // sizing for the value's text happens downstream.
        TaintTrampoline.ensureCapacity(
                d, taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    /**
     * Insert overloads put the position 'at' first and forward it unchanged. Any bounds check is
     * left to the trampoline.
     */
    @Override
    public final void ensureCapacity(
                int at,
                String s,
                Object taint_sb
    ) {
        TaintTrampoline.ensureCapacity(
                at, s,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                int at,
                CharSequence s,
                Object taint_sb
    ) {
        // The same insert shape as the String form, but for any CharSequence. 'at' comes first,
        // ahead of the payload.
        TaintTrampoline.ensureCapacity(
                at, s,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                int at,
                CharSequence s,
                int start,
                int end,
                Object taint_sb
    ) {
        // The insert position comes before the payload's start and end, so a call such as (3, s,
        // 0, 2) reaches the trampoline in that same order.
        TaintTrampoline.ensureCapacity(
                at, s, start, end,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                int at,
                char[] s,
                Object taint_sb
    ) {
        // The whole-array insert: s is forwarded without copying or checking here.
        TaintTrampoline.ensureCapacity(
                at, s,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                int at,
                char[] s,
                int start,
                int end,
                Object taint_sb
    ) {
        // This insert form carries three ints, at, start and end, which are easy to swap. They are
        // passed through in parameter order.
        TaintTrampoline.ensureCapacity(
                at, s, start, end,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                int at,
                boolean z,
                Object taint_sb
    ) {
        // A boolean insert: the value keeps its primitive type and the trampoline's (int, boolean)
        // overload receives it.
        TaintTrampoline.ensureCapacity(
                at, z,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                int at,
                char c,
                Object taint_sb
    ) {
        // The char insert is kept distinct from the int insert, so a char payload is not treated
        // as a number.
        TaintTrampoline.ensureCapacity(
                at, c,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                int at,
                int i,
                Object taint_sb
    ) {
        // The (int at, int i) insert differs from the (int i) append by arity, so the two never
        // clash even though both start with an int.
        TaintTrampoline.ensureCapacity(
                at, i,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                int at,
                long j,
                Object taint_sb
    ) {
        // The long insert forwards at and j unchanged, with the builder state read at call time.
        TaintTrampoline.ensureCapacity(
                at, j,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                int at,
                float f,
                Object taint_sb
    ) {
        // The float insert mirrors the float append, with the position prepended.
        TaintTrampoline.ensureCapacity(
                at, f,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }

    @Override
    public final void ensureCapacity(
                int at,
                double d,
                Object taint_sb
    ) {
        // The double insert is the last overload. Like every other one, it reads the builder's
        // array and count afresh before forwarding.
        TaintTrampoline.ensureCapacity(
                at, d,
                taint_sb,
                (char[]) UNSAFE.getObject(taint_sb, valueOffset),
                UNSAFE.getInt(taint_sb, countOffset));
    }
}
