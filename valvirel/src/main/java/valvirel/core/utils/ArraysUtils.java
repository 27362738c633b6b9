package valvirel.core.utils;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Array copies and fills for the agent's own code, so that taint bookkeeping never depends on the
 * helpers of the classes it rewrites.
 */
public final class ArraysUtils {

    private ArraysUtils() {}

    /**
     * A copy of the first newLength elements, padded with zeros or nulls when newLength is larger.
     */
    public static byte[] copyOf(byte[] original, int newLength) {
        final byte[] copy = new byte[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    public static char[] copyOf(char[] original, int newLength) {
        final char[] copy = new char[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    public static int[] copyOf(int[] original, int newLength) {
        final int[] copy = new int[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    /**
     * The copy has the component type of original, not Object[].
     */
    public static <T> T[] copyOf(T[] original, int newLength) {
        return copyOfRange(original, 0, newLength);
    }

    /**
     * Elements [from, to) of original; positions past its end stay null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] copyOfRange(T[] original, int from, int to) {
        final T[] copy = (T[]) Array.newInstance(original.getClass().getComponentType(), to - from);
        System.arraycopy(original, from, copy, 0, Math.min(original.length - from, to - from));
        return copy;
    }

    /**
     * Sets elements [from, to) to value.
     */
    public static void fill(Object[] array, int from, int to, Object value) {
        for (int i = from; i < to; i++) {
            array[i] = value;
        }
    }

    public static String toString(Object[] array) {
        return Arrays.toString(array);
    }

    /**
     * True when at least one element is not null.
     */
    public static boolean containsElements(Object[] array) {
        for (Object element : array) {
            if (element != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * first followed by the last tailLength elements of array: ["C:\Program", "Files\app.exe", "-x"]
     * with "C:\Program Files\app.exe" and 1 gives ["C:\Program Files\app.exe", "-x"].
     */
    public static String[] shrink(String[] array, String first, int tailLength) {
        final String[] shrunk = new String[tailLength + 1];
        shrunk[0] = first;
        System.arraycopy(array, array.length - tailLength, shrunk, 1, tailLength);
        return shrunk;
    }
}
