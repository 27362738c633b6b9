package valvirel.core.env;

import java.lang.instrument.Instrumentation;

/**
 * Defects of the host VM that matter to the agent, checked before anything is rewritten. None of
 * the VMs in the supported range is known to carry one, so there is nothing to refuse and nothing
 * to work around.
 */
public final class JVMBugs {

    private JVMBugs() {
    }

    /**
     * @return true when the host VM has a defect the agent cannot run with
     */
    public static boolean hasFatalBugs() {
        return false;
    }

    public static void applyWorkarounds(Instrumentation inst) {
    }
}
