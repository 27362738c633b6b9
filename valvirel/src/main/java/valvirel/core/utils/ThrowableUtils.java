package valvirel.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtils {

    private ThrowableUtils() {}

    /**
     * Throws the throwable as it is, checked or not, without wrapping it; the compiler sees only an
     * unchecked throw. It never returns normally.
     */
    public static void rethrowAsUncheckedException(Throwable throwable) {
        ThrowableUtils.<RuntimeException>throwAs(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwAs(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The text printStackTrace writes: the throwable, its frames and its causes.
     */
    public static String toString(Throwable throwable) {
        final StringWriter out = new StringWriter();
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
