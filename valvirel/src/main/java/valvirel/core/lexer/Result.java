package valvirel.core.lexer;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.tainting.TaintData;

/**
 * This class is used to capture minimal amount of data which we need to store from
 * each inspection.
 */
@Inaccessible
public class Result {

    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    public final static Result PASS = new Result(true, false) {
        @Override
        public String toString() {
            return "PASS";
        }
    };

    public final static Result INCOMPLETE = new Result(false, true) {
        @Override
        public String toString() {
            return "INCOMPLETE";
        }
    };

    public final boolean pass;
    public final boolean incomplete;
    private final boolean syntaxMutation;
    private final DataWrapper data;

    /**
     * Used only to build the PASS and INCOMPLETE singletons. Neither holds data, so isModified()
     * and isSyntaxMutation() are false for both.
     */
    private Result(boolean pass, boolean incomplete) {
        // PASS is null while PASS is being built, and INCOMPLETE is null while INCOMPLETE is being
        // built. This check therefore fails only on a third call, after both are assigned.
        if (PASS != null && INCOMPLETE != null)
            throw new IllegalStateException("Already initialized!");
        // Exactly one of pass and incomplete must be true.
        if ((pass && incomplete) || (!pass & !incomplete))
            throw new IllegalArgumentException("Should be either pass or incomplete!");
        this.pass = pass;
        this.incomplete = incomplete;
        syntaxMutation = false;
        this.data = null;
    }

    /**
     * Results that carry data always have pass and incomplete false, which keeps them apart from
     * the two singletons.
     */
    private Result(boolean syntaxMutation, DataWrapper data) {
        pass = false;
        incomplete = false;
        this.syntaxMutation = syntaxMutation;
        this.data = data;
    }

    public final boolean isSyntaxMutation() {
        return syntaxMutation;
    }

    public final boolean isModified() {
        return data != null && !syntaxMutation;
    }

    public String getLexedData() {
        if (data != null)
            return data.getLexedData();
        return null;
    }

    public TaintData[] getTaintData() {
        if (data == null)
            return null;
        return data.getTaintData();
    }

    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder();
        str.append(isModified() ? "MODIFIED[" : "SYNTAX_MUTATION[").append(data == null ? "null" : data.toString(data.offset, data.end)).append(']');
        if (data != null) {
            str.append(" ").append(data.debugString());
        }
        return str.toString();
    }

    /**
     * Use to indicate that this inspection have found a syntax mutation.
     * @param dataWrapper Data wrapper with the result.
     * @param syntaxMutationFoundAt Index into a string where a syntax mutation was found.
     * @return New instance of Result.
     */
    public static Result syntaxMutation(DataWrapper dataWrapper, int syntaxMutationFoundAt) {
        // The offset set here records where the mutation was found. The debug trace below logs the
        // caller's wrapper, not dw.
        DataWrapper dw = dataWrapper.clone();
        dw.offset = syntaxMutationFoundAt;
        if (IS_DEBUG) {
            VMLog.debug(LogCategory.XSS, "Syntax mutation found");
            VMLog.debugWithTrace(LogCategory.XSS, new Throwable(dataWrapper.debugString()));
        }
        return new Result(true, dw);
    }

    /**
     * Use to capture inspection which hasn't seen the whole input.
     * @param dataWrapper Data wrapper with the result.
     * @param start The start of the bounds of interest.
     * @param end The end of the bounds of interest.
     * @return New instance of Result.
     */
    static Result getPartialCompleted(DataWrapper dataWrapper, int start, int end) {
        DataWrapper dw = dataWrapper.clone();
        // Bounds run from start to end, with start also passed as the third argument.
        dw.setBounds(start, end, start);
        return new Result(false, dw);
    }

    /**
     * Use for modifying tainting data structure which is owned by this data wrapper.
     * @param dataWrapper Data wrapper with the result.
     * @return New instance of Result.
     */
    static Result makeModified(DataWrapper dataWrapper) {
        // Unlike the other factories, this changes the given wrapper in place. The old offset
        // becomes the second bound, and start is passed again as the third.
        dataWrapper.setBounds(dataWrapper.start, dataWrapper.offset, dataWrapper.start);
        return new Result(false, dataWrapper);
    }


    /**
     * The new result shares result.data and is never a syntax mutation. It is therefore modified
     * only when result.data is non-null, and never when result is PASS or INCOMPLETE.
     */
    public static Result makeNotMutationWithClonedData(Result result) {
        return new Result(false, result.data);
    }

}
