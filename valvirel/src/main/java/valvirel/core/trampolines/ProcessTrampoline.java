package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.recompiler.EnterHookFor;

/**
 * Process start. Runtime.exec starts its processes through ProcessBuilder.start as well; the hook
 * throws when the implementation refuses the program.
 */
public abstract class ProcessTrampoline extends BootstrapTrampoline {

    private static ProcessTrampoline impl;

    protected ProcessTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void startImpl(ProcessBuilder builder) throws IOException;

    @EnterHookFor(method = "java/lang/ProcessBuilder.start()Ljava/lang/Process;")
    public static Object start(Object action, ProcessBuilder builder) throws IOException {
        impl.startImpl(builder);
        return null;
    }
}
