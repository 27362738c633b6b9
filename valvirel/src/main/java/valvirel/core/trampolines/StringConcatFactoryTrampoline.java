/*
 * Replaces the JDK string-concatenation bootstrap methods and their runtime entry points so a
 * subclass can propagate taint through compiled string concatenation. makeConcat and
 * makeConcatWithConstants delegate call-site creation to the subclass. concat and
 * concatWithConstants scan the argument values and invoke the plain handle directly when none of
 * the checked ones is tainted, otherwise handing the whole call to the Impl method. The first
 * constructed instance is kept in impl and used by every hook.
 */
package valvirel.core.trampolines;

import static valvirel.core.trampolines.TaintTrampoline.STRING_BUFFER_CLASS;
import static valvirel.core.trampolines.TaintTrampoline.STRING_BUILDER_CLASS;
import static valvirel.core.trampolines.TaintTrampoline.STRING_CLASS;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@KeepClass
public abstract class StringConcatFactoryTrampoline extends BootstrapTrampoline {

    private static StringConcatFactoryTrampoline impl;

    protected StringConcatFactoryTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected final StringConcatFactoryTrampoline getImpl() {
        return impl;
    }

    protected abstract String concatWithConstantsImpl(MethodHandle mh, String recipe, Object[] constants, MethodType args, Object[] obj) throws Throwable;

    protected abstract CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name, MethodType args, String recipe, Object[] constants) throws StringConcatException;

    protected abstract String concatImpl(MethodHandle mh, MethodType args, Object[] obj) throws Throwable;

    protected abstract CallSite makeConcatImpl(MethodHandles.Lookup lookup, String name, MethodType args) throws StringConcatException;

    ///////////////////////////
    //////// Hooks ////////////
    ///////////////////////////

    @KeepClassMember
    public static CallSite makeConcatWithConstants(MethodHandles.Lookup lookup, String name, MethodType args, String recipe, Object[] constants) throws StringConcatException {
        // Call-site construction is delegated entirely, so the implementation decides how the site
        // ends up reaching concatWithConstants.
        return impl.makeConcatWithConstantsImpl(lookup, name, args, recipe, constants);
    }

    @KeepClassMember
    public static String concatWithConstants(MethodHandle mh, String recipe, Object[] constants, MethodType args, Object[] obj) throws Throwable {
        // invokeExact requires mh to have exactly the type (Object[])String, so the handle
        // produced by the implementation must match that shape.
        if (!isTainted(args, obj)) {
            return (String) mh.invokeExact(obj);
        } else {
            return impl.concatWithConstantsImpl(mh, recipe, constants, args, obj);
        }
    }

    /**
     * Walks the declared parameter types and reads obj at the same index, so obj must be at least
     * as long as the parameter count. Only String, StringBuilder and StringBuffer positions are
     * tested; primitives and other objects are skipped. For example, with types (String, int) and
     * values ("a", 5), only index 0 is checked, and the loop stops at the first tainted value.
     */
    private static boolean isTainted(MethodType args, Object[] obj) {
        final int len = args.parameterCount();

        TaintTrampoline impl = TaintTrampoline.impl;

        for (int i = 0; i < len; i++) {

            Class c = args.parameterType(i);

            if (c == STRING_CLASS) {
                if (TaintTrampoline.isTainted((String) obj[i])) {
                    return true;
                }
            } else if (c == STRING_BUILDER_CLASS) {
                if (TaintTrampoline.isTainted((StringBuilder) obj[i])) {
                    return true;
                }
            } else if (c == STRING_BUFFER_CLASS) {
                if (TaintTrampoline.isTainted((StringBuffer) obj[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    @KeepClassMember
    public static CallSite makeConcat(MethodHandles.Lookup lookup, String name, MethodType args) throws StringConcatException {
        // Delegated just like makeConcatWithConstants, for the bootstrap variant without a recipe
        // or constants.
        return impl.makeConcatImpl(lookup, name, args);
    }

    @KeepClassMember
    public static String concat(MethodHandle mh, MethodType args, Object[] obj) throws Throwable {
        // Same fast path as concatWithConstants: clean arguments go straight to the handle, and
        // only tainted ones reach concatImpl.
        if (!isTainted(args, obj)) {
            return (String) mh.invokeExact(obj);
        } else {
            return impl.concatImpl(mh, args, obj);
        }
    }
}
