package valvirel.core.java.lang;

import valvirel.core.trampolines.JavaLangTrampoline;

/**
 * Implementation of {@link JavaLangTrampoline}, registered at startup with the other trampolines;
 * the trampoline declares no hook yet.
 */
public final class JavaLangTrampolineImpl extends JavaLangTrampoline {
}
