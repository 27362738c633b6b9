package valvirel.core.trampolines;

/**
 * Base of every trampoline. The trampolines are loaded by the bootstrap class loader, so rewritten
 * code in any loader can call their static hooks; each forwards to the first instance of its
 * implementation, which lives in the agent's loader. A trampoline therefore refers to JDK types only.
 */
public abstract class BootstrapTrampoline {

    protected BootstrapTrampoline() {
    }
}
