package renlera.patch;

/**
 * The frame of the patched function at the patch location, handed to the patch code. Values are
 * read and set boxed (an int argument is an Integer); a value set must fit the type the function
 * declares, else the setter throws IllegalArgumentException. A frame is valid while the patch it
 * was handed to runs.
 */
public interface Frame {

    int getArgumentCount();

    /**
     * @param index the position of the argument, from 0
     */
    Object getArgument(int index);

    /**
     * Sets the value the function goes on with; at exit the function is done with its arguments.
     */
    void setArgument(int index, Object value);

    /**
     * @return at exit, the value the function returns (null for no value); null elsewhere
     */
    Object getReturnValue();

    /**
     * Changes the value the function returns. Only at exit, and not for a function without a
     * value: else IllegalStateException.
     */
    void setReturnValue(Object value);

    /**
     * Makes the function throw the exception, in place of going on, once the patch returns.
     */
    void raiseException(Throwable exception);
}
