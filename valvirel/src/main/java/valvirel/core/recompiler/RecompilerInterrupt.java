package valvirel.core.recompiler;

/**
 * Thrown while a class is processed to put it back at the end of its thread's queue, so that the
 * classes queued after it are processed first.
 *
 * @see ReentrantQueue
 */
public final class RecompilerInterrupt extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
