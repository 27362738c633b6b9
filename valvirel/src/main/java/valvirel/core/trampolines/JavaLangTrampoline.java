package valvirel.core.trampolines;

/**
 * Base of the implementation of hooks on java.lang APIs. No hook of it exists yet; its
 * implementation registers with the others.
 */
public abstract class JavaLangTrampoline extends BootstrapTrampoline {
}
