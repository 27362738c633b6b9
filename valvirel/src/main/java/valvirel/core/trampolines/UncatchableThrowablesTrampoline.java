package valvirel.core.trampolines;

/**
 * Base of the implementation that keeps the agent's own throwables from being swallowed by
 * application catch blocks. No hook of it exists yet; its implementation registers with the others.
 */
public abstract class UncatchableThrowablesTrampoline extends BootstrapTrampoline {
}
