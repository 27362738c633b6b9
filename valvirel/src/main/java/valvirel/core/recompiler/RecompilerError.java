package valvirel.core.recompiler;

/**
 * The exceptions the recompiler throws on a misuse, made here for the caller to throw.
 */
public final class RecompilerError {

    private RecompilerError() {
    }

    public static RuntimeException invalidState() {
        return new IllegalStateException("invalid state");
    }

    public static UnsupportedOperationException unsupportedOperation() {
        return new UnsupportedOperationException();
    }

    public static UnsupportedOperationException unsupportedOperation(String message) {
        return new UnsupportedOperationException(message);
    }
}
