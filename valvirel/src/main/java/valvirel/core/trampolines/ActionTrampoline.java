/*
 * Routes static calls to a single implementation object, held in a static field that the first
 * subclass constructor fills in. isReturn short-circuits on a sentinel object that the same
 * constructor records. The replace overloads return their value unchanged when the interpreter is
 * null and otherwise delegate. The return methods always delegate, so an instance must be
 * constructed before they are called.
 */
package valvirel.core.trampolines;

import jdk.internal.vm.annotation.Stable;

import valvirel.core.env.KeepClassMember;

/**
 * Static entry points that forward to the first registered implementation.
 */
public abstract class ActionTrampoline extends BootstrapTrampoline {

    // the first instance created becomes the implementation; its argument is the NOP sentinel
    protected ActionTrampoline(Object nop) {
        // Later instances skip this block, so impl and NOP keep the values from the first
        // construction; if that first argument was null, NOP stays null.
        if (impl == null) {
            impl = this;
            NOP = nop;
        }
    }


    // always false for the NOP sentinel, otherwise decided by the implementation
    @KeepClassMember
    public static boolean isReturn(Object interpreter) {
        // Compares by identity, not equals, so only the exact sentinel object short-circuits.
        // Before any instance exists NOP is null: isReturn(null) returns false, while any other
        // argument reaches the null impl and throws NullPointerException.
        if (interpreter != NOP)
            return impl.isReturnImpl(interpreter);
        else
            return false;
    }
    protected abstract boolean isReturnImpl(Object interpreter);

    // without an interpreter the given value is passed through unchanged
    @KeepClassMember public static boolean replace(Object invm, int line, boolean z) {
        // The guard tests for null, not for NOP: replace(null, 7, 42) returns 42 without touching
        // impl, but passing the NOP sentinel itself is forwarded to the implementation.
        if (invm != null)
            return impl.replaceImpl(invm, line, z);
        else
            return z;
    }
    /**
     * Implementations receive only non-null interpreters from the static overloads; the same null
     * check is repeated for each primitive type and Object, so values are never boxed on the way
     * through.
     */
    protected abstract boolean replaceImpl(Object invm, int line, boolean x);
    @KeepClassMember public static byte replace(Object invm, int line, byte b) {
        if (invm != null)
            return impl.replaceImpl(invm, line, b);
        else
            return b;
    }
    protected abstract byte replaceImpl(Object invm, int line, byte x);
    @KeepClassMember public static short replace(Object invm, int line, short s) {
        if (invm != null)
            return impl.replaceImpl(invm, line, s);
        else
            return s;
    }
    protected abstract short replaceImpl(Object invm, int line, short x);
    @KeepClassMember public static char replace(Object invm, int line, char ch) {
        if (invm != null)
            return impl.replaceImpl(invm, line, ch);
        else
            return ch;
    }
    protected abstract char replaceImpl(Object invm, int line, char x);
    @KeepClassMember public static int replace(Object invm, int line, int i) {
        if (invm != null)
            return impl.replaceImpl(invm, line, i);
        else
            return i;
    }
    protected abstract int replaceImpl(Object invm, int line, int x);
    @KeepClassMember public static float replace(Object invm, int line, float f) {
        if (invm != null)
            return impl.replaceImpl(invm, line, f);
        else
            return f;
    }
    protected abstract float replaceImpl(Object invm, int line, float x);
    @KeepClassMember public static long replace(Object invm, int line, long l) {
        if (invm != null)
            return impl.replaceImpl(invm, line, l);
        else
            return l;
    }
    protected abstract long replaceImpl(Object invm, int line, long x);
    @KeepClassMember public static double replace(Object invm, int line, double d) {
        if (invm != null)
            return impl.replaceImpl(invm, line, d);
        else
            return d;
    }
    protected abstract double replaceImpl(Object invm, int line, double x);
    @KeepClassMember public static Object replace(Object invm, int line, Object ref) {
        if (invm != null)
            return impl.replaceImpl(invm, line, ref);
        else
            return ref;
    }
    protected abstract Object replaceImpl(Object interpreter, int line, Object ref);



    /**
     * Unlike replace and isReturn there is no null or sentinel guard here or in the other return
     * methods; the argument goes straight to the implementation, and a call before any subclass is
     * constructed throws NullPointerException.
     */
    @KeepClassMember public static boolean returnBoolean(Object invm) {
        return impl.returnBooleanImpl(invm);
    }
    protected abstract boolean returnBooleanImpl(Object invm);
    @KeepClassMember public static byte returnByte(Object invm) {
        return impl.returnByteImpl(invm);
    }
    protected abstract byte returnByteImpl(Object invm);
    @KeepClassMember public static short returnShort(Object invm) {
        return impl.returnShortImpl(invm);
    }
    protected abstract short returnShortImpl(Object invm);
    @KeepClassMember public static char returnChar(Object invm) {
        return impl.returnCharImpl(invm);
    }
    protected abstract char returnCharImpl(Object invm);
    @KeepClassMember public static int returnInt(Object invm) {
        return impl.returnIntImpl(invm);
    }
    protected abstract int returnIntImpl(Object invm);
    @KeepClassMember public static float returnFloat(Object invm) {
        return impl.returnFloatImpl(invm);
    }
    protected abstract float returnFloatImpl(Object invm);
    @KeepClassMember public static long returnLong(Object invm) {
        return impl.returnLongImpl(invm);
    }
    protected abstract long returnLongImpl(Object invm);
    @KeepClassMember public static double returnDouble(Object invm) {
        return impl.returnDoubleImpl(invm);
    }
    protected abstract double returnDoubleImpl(Object invm);
    @KeepClassMember public static Object returnObject(Object invm) {
        return impl.returnObjectImpl(invm);
    }
    protected abstract Object returnObjectImpl(Object interpreter);



    @Stable private static ActionTrampoline impl;
    /**
     * Read only by isReturn as an identity marker; the replace and return methods never consult
     * it.
     */
    @Stable private static Object NOP ;
}
