package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;
import java.lang.invoke.StringConcatFactory;

import valvirel.core.trampolines.StringConcatFactoryTrampoline;

/**
 * Taint for string concatenation compiled to invokedynamic (Java 9+): StringConcatFactoryConsumer
 * points the call sites at the trampoline's bootstrap methods, whose call sites hand every
 * concatenation to the trampoline with its arguments collected in an Object[]. An untainted
 * concatenation runs the JDK's own call site; a tainted one is built here, argument by argument
 * after the recipe, so the result carries the taint of each argument at its position.
 */
public final class StringConcatFactoryTrampolineImpl extends StringConcatFactoryTrampoline {

    /**
     * Recipe tags, as in StringConcatFactory: an argument, a constant.
     */
    private static final char TAG_ARG = '\u0001';
    private static final char TAG_CONST = '\u0002';

    private static final MethodHandle CONCAT_WITH_CONSTANTS;
    private static final MethodHandle CONCAT;

    static {
        try {
            final MethodHandles.Lookup lookup = MethodHandles.lookup();
            CONCAT_WITH_CONSTANTS = lookup.findStatic(StringConcatFactoryTrampoline.class, "concatWithConstants",
                    MethodType.methodType(String.class, MethodHandle.class, String.class, Object[].class, MethodType.class, Object[].class));
            CONCAT = lookup.findStatic(StringConcatFactoryTrampoline.class, "concat",
                    MethodType.methodType(String.class, MethodHandle.class, MethodType.class, Object[].class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    protected CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup lookup, String name, MethodType args, String recipe,
                                                   Object[] constants) throws StringConcatException {
        final MethodHandle concat = StringConcatFactory.makeConcatWithConstants(lookup, name, args, recipe, constants).getTarget();
        return callSite(MethodHandles.insertArguments(CONCAT_WITH_CONSTANTS, 0, spread(concat, args), recipe, constants, args), args);
    }

    @Override
    protected CallSite makeConcatImpl(MethodHandles.Lookup lookup, String name, MethodType args) throws StringConcatException {
        final MethodHandle concat = StringConcatFactory.makeConcat(lookup, name, args).getTarget();
        return callSite(MethodHandles.insertArguments(CONCAT, 0, spread(concat, args), args), args);
    }

    /**
     * The JDK's concatenation taking its arguments as one Object[], the type the trampoline's fast
     * path invokes exactly.
     */
    private static MethodHandle spread(MethodHandle concat, MethodType args) {
        return concat.asSpreader(Object[].class, args.parameterCount())
                .asType(MethodType.methodType(String.class, Object[].class));
    }

    /**
     * A call site of the call's type whose arguments are boxed into the Object[] that target, a
     * (Object[])String handle, takes.
     */
    private static CallSite callSite(MethodHandle target, MethodType args) {
        return new ConstantCallSite(target.asCollector(Object[].class, args.parameterCount()).asType(args));
    }

    @Override
    protected String concatWithConstantsImpl(MethodHandle mh, String recipe, Object[] constants, MethodType args, Object[] obj) {
        final StringBuilder result = new StringBuilder();
        TaintData[] taintData = null;
        int arg = 0;
        int constant = 0;
        for (int i = 0; i < recipe.length(); i++) {
            final char c = recipe.charAt(i);
            if (c == TAG_ARG) {
                taintData = append(result, obj[arg++], taintData);
            } else if (c == TAG_CONST) {
                result.append(constants[constant++]);
            } else {
                result.append(c);
            }
        }
        return toTaintedString(result, taintData);
    }

    @Override
    protected String concatImpl(MethodHandle mh, MethodType args, Object[] obj) {
        final StringBuilder result = new StringBuilder();
        TaintData[] taintData = null;
        for (Object value : obj) {
            taintData = append(result, value, taintData);
        }
        return toTaintedString(result, taintData);
    }

    /**
     * Appends the value as the JDK's concatenation does, stringified once, and its taint, if any,
     * at its position.
     *
     * @return the taint of result so far, null while nothing is tainted
     */
    private static TaintData[] append(StringBuilder result, Object value, TaintData[] taintData) {
        final TaintData[] valueTaint = value instanceof String ? TaintBackend.getTaintData((String) value)
                : value instanceof StringBuilder ? TaintBackend.getTaintData((StringBuilder) value)
                : value instanceof StringBuffer ? TaintBackend.getTaintData((StringBuffer) value) : null;
        final int start = result.length();
        result.append(String.valueOf(value));
        if (valueTaint != null) {
            taintData = TaintBackend.resize(taintData, result.length());
            // A builder's taint covers its capacity; only its length was appended.
            System.arraycopy(valueTaint, 0, taintData, start, Math.min(valueTaint.length, result.length() - start));
        }
        return taintData;
    }

    private static String toTaintedString(StringBuilder result, TaintData[] taintData) {
        final String string = result.toString();
        if (taintData != null) {
            TaintBackend.setTaintDataDeprecated(string, TaintBackend.resize(taintData, string.length()));
        }
        return string;
    }
}
