package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;

import valvirel.core.trampolines.ProcessTrampoline;

/**
 * Checks the program of each process started against the process rules, resolved in the
 * process's own environment and directory.
 */
@Inaccessible
public final class ProcessTrampolineImpl extends ProcessTrampoline {

    @Override
    protected void startImpl(ProcessBuilder builder) throws IOException {
        FileRuleExecUtils.checkExecRule(builder.command(), EnvironmentPropertiesContainer.from(builder.environment()),
                builder.directory());
    }
}
