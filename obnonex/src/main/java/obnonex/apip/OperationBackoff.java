package obnonex.apip;

/**
 * Waits that double from one second up to one minute.
 */
final class OperationBackoff {
    private static final int FIRST_WAIT_MS = 1000;
    private static final int MAX_WAIT_MS = 60 * 1000;

    private int wait = FIRST_WAIT_MS;

    /**
     * @return the next wait in milliseconds
     */
    int next() {
        final int current = wait;
        wait = Math.min(wait * 2, MAX_WAIT_MS);
        return current;
    }
}
