package valvirel.core.cache;

/**
 * Per-thread agent state kept by an environment that supports it (see
 * {@link valvirel.core.env.Environment#getThreadState(Thread)}).
 */
public interface ThreadState {
}
