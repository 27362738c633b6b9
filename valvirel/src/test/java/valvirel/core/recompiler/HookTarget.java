package valvirel.core.recompiler;

/**
 * The class {@link MethodHookConsumerTest} hooks.
 */
public class HookTarget {

    public static String trimmed(String s) {
        return s.trim();
    }

    public int twice(int x) {
        return 2 * x;
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
