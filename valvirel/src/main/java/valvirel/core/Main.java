package valvirel.core;

import java.lang.instrument.Instrumentation;

import valvirel.core.agent.AgentEnvironment;

/**
 * Entry point of core.jar. The launcher loads this class in the core.jar class loader and calls
 * startAgent reflectively; anything thrown halts the VM there.
 */
public final class Main {

    private static Instrumentation instrumentation;

    private Main() {
    }

    static void startAgent(Instrumentation inst) throws Exception {
        instrumentation = inst;
        AgentEnvironment.start(inst);
    }

    /**
     * The Instrumentation the agent was started with, for the boot steps that are not handed it
     * (the trampoline jar, the module opens).
     */
    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }
}
