package valvirel.core.exception;

import valvirel.core.trampolines.UncatchableThrowablesTrampoline;

/**
 * Implementation of {@link UncatchableThrowablesTrampoline}, registered at startup with the other
 * trampolines; the trampoline declares no hook yet.
 */
public final class UncatchableThrowablesTrampolineImpl extends UncatchableThrowablesTrampoline {
}
